package beldetia.marvin.modules;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * A set of methods generating images.
 * 
 */
public class CreateImage {

    /**
     * Creates an empty image filled with the given color which acts as a background for other image
     * drawing operations.
     * @param dim Size of the image in pixels.
     * @param rgbColor ARGB value of the background color
     * @return An empty background image.
     */
    public static Image createEmptyBackground(Dimension dim, int rgbColor) {
        return createBackground(dim.width, dim.height, rgbColor);
    }

    private static Image createBackground(int w, int h, int rgba) {
        // One row of pixels is filled once and then copied into each of the h rows.
        int[] pixels = new int[w];
        for (int x = 0; x < pixels.length; x++) {
            pixels[x] = rgba;
        }
        // Image creation fails for a width or height of zero or less.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            img.setRGB(0, y, w, 1, pixels, 0, w);
        }
        return img;
    }
}
