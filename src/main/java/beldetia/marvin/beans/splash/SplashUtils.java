package beldetia.marvin.beans.splash;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

/**
 * Screen and image helpers of the splash screens and the application windows.
 */
public final class SplashUtils {

    /**
     * The products that have a splash image, with the image file next to this class.
     */
    public enum Product {
        MarvinSketch("msketch.png");

        private final String imageName;

        Product(String imageName) {
            this.imageName = imageName;
        }
    }

    /**
     * Settings of the splash image; the defaults show the product's own image.
     */
    public static class SplashConfig {
    }

    private SplashUtils() {
    }

    /**
     * @return the screen under the mouse pointer, or the default screen if it is not known
     */
    public static GraphicsDevice getActiveScreenDevice() {
        PointerInfo pointer = MouseInfo.getPointerInfo();
        // The pointer or its device may not be known; the default screen is used then.
        if (pointer != null && pointer.getDevice() != null) {
            return pointer.getDevice();
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    }

    /**
     * Places the window in the middle of the screen it is on.
     */
    public static void center(Window w) {
        GraphicsConfiguration gc = w.getGraphicsConfiguration();
        // A window that is not yet shown may have no configuration; the screen under the pointer
        // is used then.
        Rectangle screen = gc != null ? gc.getBounds()
                : getActiveScreenDevice().getDefaultConfiguration().getBounds();
        // Math.max keeps the top-left corner on screen when the window is larger than the screen.
        // A 1920-wide screen and an 800-wide window give x = screen.x + 560.
        int x = screen.x + Math.max(0, (screen.width - w.getWidth()) / 2);
        int y = screen.y + Math.max(0, (screen.height - w.getHeight()) / 2);
        w.setLocation(x, y);
    }

    /**
     * @return the splash image of the product, or null if it is missing
     */
    public static Image getSplashImage(Product product, SplashConfig config) {
        // A name without a leading slash is resolved in this class's package.
        URL url = SplashUtils.class.getResource(product.imageName);
        // The toolkit loads the image asynchronously, so it may not be complete when returned.
        return url != null ? Toolkit.getDefaultToolkit().getImage(url) : null;
    }
}
