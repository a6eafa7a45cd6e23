/*
 * Prepares images for the BMP writer: the format name set in the constructor selects the ImageIO
 * writer, and createImage redraws the source into a new RGB image before encoding. The text and
 * dimension metadata hooks are empty, so createIIOMetaData passes the writer's default metadata on
 * unchanged.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;

public class BmpEncoder extends ImageEncoder {

    public BmpEncoder() {
        super();
        this.writerFormatStr = BMP_FORMAT_NAME;
    }

    @Override
    public BufferedImage createImage(final BufferedImage image) {
        // The new raster has no alpha and starts as all zeros, so drawing onto it drops
        // transparency and fully transparent source pixels come out black.
        BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.drawImage(image, 0, 0, null);
        return img;
    }

    protected void appendSourceAsText(IIOMetadata meta, String compressionMethodName) throws UnsupportedEncodingException, IIOInvalidTreeException {
        ;
    }

    protected void addDimensionInfo(IIOMetadata meta) throws IIOInvalidTreeException {
        ;
    }

    protected String getHorizontalDPIName() {
        return "X";
    }

    protected String getVerticalDPIName() {
        return "Y";
    }

    protected String getDimensionNodeName() {
        return "PixelsPerMeter";
    }

    protected String getNativeFormatName() {
        return "com.sun.imageio.plugins.bmp.BMPMetadataFormat";
    }

}
