/*
 * Encodes a BufferedImage into a byte array through an ImageIO writer chosen by the format string
 * that each subclass sets. encode gets the writer from getImageWriter, which caches it after the
 * first lookup. It builds an IIOImage from getImage, which converts the source once through
 * createImage and keeps that result until setImage is called again. Metadata starts from the
 * writer's defaults. When a mol source is set, the source is added as a text entry and pixel-size
 * entries are merged in, using node and format names that subclasses override for their own
 * formats.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ImageEncoder {
    private final Logger LOG = LoggerFactory.getLogger(ImageEncoder.class.getName());


    public static final String JPEG_FORMAT_NAME = "jpg";
    public static final String PNG_FORMAT_NAME = "png";
    public static final String BMP_FORMAT_NAME = "bmp";

    /**
     * Default is 18.0, which getDpiToScale turns into 72; setScale changes it for every later
     * encode.
     */
    private double scale = 2.5 * 7.2;
    /**
     * Set by each subclass constructor and used as the ImageIO format name when the writer is
     * looked up.
     */
    protected String writerFormatStr = "";

    private BufferedImage image = null;
    /**
     * An empty string means no source, and createIIOMetaData then leaves the default metadata
     * untouched.
     */
    protected String molSource = "";
    /**
     * Stays null until setCompressionType accepts a name the writer lists; subclasses read it
     * through getCompressionType.
     */
    private String compressionType = null;

    /**
     * Filled by createImageWriter; once set, the same writer serves every later encode and
     * parameter query.
     */
    private ImageWriter writer = null;


    public ImageEncoder() {
        super();
    }

    public final byte[] encode() throws IOException {

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final ImageOutputStream imgStream = ImageIO.createImageOutputStream(stream);
        try {
            // The writer's output is rebound to a fresh in-memory stream on each call, so one
            // encoder can encode repeatedly.
            ImageWriter w = getImageWriter();
            w.setOutput(imgStream);
            // Each getIIOImage call builds a new IIOImage with freshly built metadata; the first
            // call supplies the stream metadata argument, the second the image itself.
            w.write(getIIOImage().getMetadata(), getIIOImage(), createImageWriterParam());
            // Flushing pushes buffered bytes into the byte array before it is copied; both streams
            // are closed only afterwards, in finally.
            imgStream.flush();

            return stream.toByteArray();
        } finally {
            imgStream.close();
            stream.close();
        }
    }


    /**
     * Result of createImage for the current image, filled lazily by getImage and cleared by
     * setImage.
     */
    private BufferedImage cachedImage;

    /*
     * Converts the source image before encoding; returns it unchanged by default.
     */
    protected BufferedImage createImage(final BufferedImage img) {
        return img;
    }

    public BufferedImage getImage() {
        // The conversion runs once per image, so settings changed later, such as a PNG bit depth,
        // have no effect until setImage is called again.
        if (cachedImage == null)
            cachedImage = createImage(image);
        return cachedImage;
    }

    public void setImage(final BufferedImage img) {
        this.image = img;
        this.cachedImage = null;
    }

    public void setMolSource(final String source) {
        this.molSource = source;
    }

    public String getMolSource() {
        return this.molSource;
    }


    public List<String> getCompressionTypes() {
        try {
            // If the writer lookup fails, the IOException is logged and null is returned;
            // setCompressionType treats that as an invalid type.
            return Arrays.asList(getImageWriter().getDefaultWriteParam().getCompressionTypes());
        } catch (IOException e) {
            LOG.error("image writer problem", e);
            return null;
        }
    }


    public void setCompressionType(String type) {
        final List<String> types = getCompressionTypes();
        // Only names listed by the writer are accepted; an unlisted name, or any name when the
        // list is null, raises IllegalArgumentException and keeps the previous value.
        if (types != null && types.contains(type))
            compressionType = type;
        else
            throw new IllegalArgumentException("The compressionType " + type + " is invalid for " + writerFormatStr + ".");
    }

    public String getCompressionType() {
        return compressionType;
    }

    /**
     * Method which creates an image writer for a given format.
     * The ImageWriter will later be to write the file. Override this method
     * to create custom ImageWriters.
     *
     * @param formatName Image format in which we save the image.
     * @return The created image writer
     */
    protected ImageWriter createImageWriter(final String formatName) throws IOException {
        // The first writer ImageIO lists for the format is taken and stored in the writer field,
        // so getImageWriter skips the lookup afterwards.
        final Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(formatName);
        if (iter.hasNext()) {
            writer = iter.next();
            return writer;
        } else {
            throw new IOException("The writer for " + formatName + " coud not be created.");
        }
    }

    protected ImageWriter getImageWriter() throws IOException {
        if (writer != null) {
            return writer;
        }
        return createImageWriter(writerFormatStr);
    }

    protected ImageWriteParam createImageWriterParam() throws IOException {
        // Returns the writer's default parameter; JpegEncoder overrides this to add quality and
        // compression settings.
        return getImageWriter().getDefaultWriteParam();
    }


    protected IIOMetadata createIIOMetaData() throws IOException {
        // Without compression, any text entry gets the compression name none.
        return createIIOMetaData(false);
    }

    protected IIOMetadata createIIOMetaData(final boolean useCompression) throws IOException {
        // The defaults are derived from the converted image's type, so they follow whatever
        // createImage produced.
        IIOMetadata meta = getImageWriter().getDefaultImageMetadata(
                ImageTypeSpecifier.createFromRenderedImage(getImage()), createImageWriterParam());

        // Text and dimension entries are added only when a mol source is set; with an empty source
        // the defaults are returned as they are.
        if (meta == null || molSource.equals("")) {
            return meta;
        } else {
            // The flag only picks the text entry's compression attribute: zip when true, none when
            // false.
            appendSourceAsText(meta, useCompression ? "zip" : "none");
            addDimensionInfo(meta);
            return meta;
        }
    }


    /**
     * This method can be used to append the source mol to the metadata
     *
     * @param meta the metadata of an image as an IIOMetadata instance
     */
    protected void appendSourceAsText(IIOMetadata meta, String compressionMethodName) throws UnsupportedEncodingException, IIOInvalidTreeException {

        // Works on the standard, format-independent tree, so it applies to any writer whose
        // metadata supports that format.
        IIOMetadataNode metaroot = (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0");

        for (int i = 0; i < metaroot.getChildNodes().getLength(); i++)
            if (!metaroot.getChildNodes().item(i).getNodeName().equals("Text"))
                metaroot.removeChild(metaroot.getChildNodes().item(i));

        // An existing Text node is reused and otherwise one is created, so each call adds exactly
        // one entry under the first Text node.
        NodeList textNodes = metaroot.getElementsByTagName("Text");
        Node textNode;

        if (textNodes == null || textNodes.getLength() == 0) {
            textNode = new IIOMetadataNode("Text");
            metaroot.appendChild(textNode);
        } else {
            textNode = textNodes.item(0);
        }

        IIOMetadataNode textEntry = new IIOMetadataNode("TextEntry");
        textEntry.setAttribute("keyword", "molSource");
        // The value comes from getMolSource, so a subclass override of that getter, such as
        // PngEncoder's, changes the stored text.
        textEntry.setAttribute("value", new String(getMolSource().getBytes("UTF-8")));
        textEntry.setAttribute("encoding", "UTF-8");
        textEntry.setAttribute("language", "EN-US");
        textEntry.setAttribute("compression", compressionMethodName);
        textNode.appendChild(textEntry);

        // setFromTree discards the metadata's previous state in the standard format and takes this
        // edited tree instead.
        meta.setFromTree("javax_imageio_1.0", metaroot);
    }

    protected String getNativeFormatName() {
        // The base returns the standard format name; subclasses return their plugin's native name,
        // so mergeToRoot and addDimensionInfo target that tree.
        return "javax_imageio_1.0";
    }

    protected String getDimensionNodeName() {
        return "Dimension";
    }

    protected String getVerticalDPIName() {
        return "VerticalPixelSize";
    }

    protected String getHorizontalDPIName() {
        return "HorizontalPixelSize";
    }

    private static final double inchesToCentimeter = 2.54;  //A inch-e 2,54 centimeterrel egyenlo
    private static final double pointsToInches = 72;       // A point 72-ed resze az angol hüvelyk.

    protected double getDpiToScale() {
        // With the default scale of 18.0 this yields 18.0 / 18.0 * 72 = 72; a scale of 36 yields
        // 144.
        return scale / 18.0 * pointsToInches;
    }

    public void setScale(double s) {
        this.scale = s;
    }

    /*
     * Converts a dots per inch value to dots per millimeter.
     */
    protected static double getDotPerMiliMeter(final double dpi) {
        // For example, 72 dpi gives 72 / 2.54 = 28.35 dots per centimeter, which becomes about
        // 2.835 per millimeter.
        double dotPerCentiMeter = dpi / inchesToCentimeter;
        return dotPerCentiMeter / 10;
    }

    protected List<? extends BufferedImage> getThumbnails() {
        // No thumbnails by default; the null goes straight into the IIOImage.
        return null;
    }

    private IIOImage getIIOImage() throws IOException {
        // A new IIOImage, with newly built metadata, is made on every call.
        return new IIOImage(getImage(), getThumbnails(), createIIOMetaData());
    }

    protected void appendSimpleNode(final IIOMetadataNode parent, final String name, final String attName, final String attValue) {
        final IIOMetadataNode node = new IIOMetadataNode(name);
        node.setAttribute(attName, attValue);
        parent.appendChild(node);
    }

    protected void mergeToRoot(IIOMetadata meta, Node node) throws IIOInvalidTreeException {
        // mergeTree expects a root named after the format, so the node is first wrapped in a fresh
        // root with that name.
        IIOMetadataNode root = new IIOMetadataNode(getNativeFormatName());
        root.appendChild(node);
        meta.mergeTree(getNativeFormatName(), root);
    }


    protected Node createDimensionNode(IIOMetadata meta) throws IIOInvalidTreeException {

        // Called only when getDimensionNode finds no such node; it is merged into the metadata at
        // once and then returned so the caller can append pixel sizes to it.
        final Node dimensionNode = new IIOMetadataNode(getDimensionNodeName());
        appendSimpleNode((IIOMetadataNode) dimensionNode, "PixelAspectRatio", "value", "1");
        appendSimpleNode((IIOMetadataNode) dimensionNode, "ImageOrientation", "value", "Normal");
        mergeToRoot(meta, dimensionNode);
        return dimensionNode;
    }

    protected void addDimensionInfo(final IIOMetadata meta) throws IIOInvalidTreeException {
        // The tree is read in the format given by getNativeFormatName, so a subclass that renames
        // the format and node also decides where the pixel sizes go.
        final IIOMetadataNode metaroot = (IIOMetadataNode) meta.getAsTree(getNativeFormatName());
        final Node dimensionNode = getDimensionNode(meta, metaroot);
        // Both axes get the same value; with the default scale that is 72 dpi, written as about
        // 2.835.
        appendSimpleNode((IIOMetadataNode) dimensionNode, getHorizontalDPIName(), "value", String.valueOf(ImageEncoder.getDotPerMiliMeter(getDpiToScale())));
        appendSimpleNode((IIOMetadataNode) dimensionNode, getVerticalDPIName(), "value", String.valueOf(ImageEncoder.getDotPerMiliMeter(getDpiToScale())));
        // The node belongs to a detached copy of the tree, so the pixel sizes reach the metadata
        // only through this merge.
        mergeToRoot(meta, dimensionNode);
    }

    protected IIOMetadataNode getDimensionNode(IIOMetadata meta, IIOMetadataNode metaroot) throws IIOInvalidTreeException {

        NodeList nl = metaroot.getChildNodes();
        Node dimensionNode = null;
        boolean dimensionNodeFound = false;

        // Only direct children of the root are searched, and the loop stops at the first match.
        for (int i = 0; i < nl.getLength() && !dimensionNodeFound; i++)
            if (nl.item(i).getNodeName().equals(getDimensionNodeName())) {
                dimensionNode = nl.item(i);
                dimensionNodeFound = true;
            }

        if (!dimensionNodeFound)
            dimensionNode = createDimensionNode(meta);

        return (IIOMetadataNode) dimensionNode;
    }

}
