/*
 * Configures JPEG output. The writer parameter gets explicit compression with a quality from 0 to
 * 100, and the image is redrawn without alpha. Dimension info goes into the JFIF segment of the
 * native JPEG tree as whole dots per inch. That step runs only when the base class adds metadata,
 * which happens when a mol source is set.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.Element;

public final class JpegEncoder extends ImageEncoder {

    private int quality = 90;

    public JpegEncoder() {
        super();
        this.writerFormatStr = JPEG_FORMAT_NAME;
    }

    protected ImageWriteParam createImageWriterParam() throws IOException {
        final ImageWriteParam wparam = super.createImageWriterParam();
        if (wparam.canWriteCompressed()) {
            wparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality maps linearly onto the writer's 0 to 1 range, so the default 90 becomes 0.9.
            wparam.setCompressionQuality((float) getQuality() / 100f);

            // A compression type is passed on only if setCompressionType accepted one; otherwise
            // the writer's default type remains.
            if (getCompressionType() != null) {
                wparam.setCompressionType(getCompressionType());
            }
        }
        return wparam;
    }

    protected IIOMetadata createIIOMetaData() throws IOException {
        return createIIOMetaData(false);
    }

    /**
     * Sets the compression quality parameter.
     * The value must be a a range of [0..100]. The highest value (100) means
     * the best quality. The defoult value is 90.
     *
     * @param q compression quality parameter;
     */
    public void setQuality(int q) {
        if (q < 0 || q > 100)
            throw new IllegalArgumentException("The quality value set to JPEGExport is not between 0 and 100.");
        else {
            this.quality = q;
        }
    }

    public int getQuality() {
        return quality;
    }

    public BufferedImage createImage(final BufferedImage image) {
        // Drawing onto a fresh RGB image drops alpha, so fully transparent pixels come out black.
        BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.drawImage(image, 0, 0, null);
        return img;
    }

    //Metadata Part

    protected String getHorizontalDPIName() {
        return "Xdensity";
    }

    protected String getVerticalDPIName() {
        return "Ydensity";
    }

    protected String getDimensionNodeName() {
        return "app0JFIF";
    }

    protected String getNativeFormatName() {
        return "javax_imageio_jpeg_image_1.0";
    }


    protected void addDimensionInfo(IIOMetadata meta) throws IIOInvalidTreeException {
        final Element tree = (Element) meta.getAsTree(getNativeFormatName());
        final Element jfif = (Element) tree.getElementsByTagName(getDimensionNodeName()).item(0);
        // Densities are truncated to whole numbers, so the default scale gives 72; resUnits 1
        // marks them as dots per inch in JFIF.
        jfif.setAttribute(getHorizontalDPIName(), Integer.toString((int) getDpiToScale()));
        jfif.setAttribute(getVerticalDPIName(), Integer.toString((int) getDpiToScale()));
        jfif.setAttribute("resUnits", "1");
        // The edited copy reaches the metadata only through this merge.
        meta.mergeTree(getNativeFormatName(), tree);
    }

}
