/*
 * Produces PNG output whose pixel layout follows a chosen bit depth of 1, 2, 4, 8, 24 or 32.
 * createImage converts the source into an indexed image over a built-in palette for depths up to 8
 * and into RGB for 24, and passes it through for 32. createIIOMetaData then writes the matching
 * IHDR header into the native PNG tree, plus a tRNS transparent color when one is set. The base
 * class has already added the mol source as a zip-marked text entry, and iTXt entries are
 * normalized before the tree is stored. The converted image is cached, so setBitDepth should come
 * before getImage's first call and also before setTransparentColor.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Encodes an image as PNG with a configurable bit depth and an optional
 * transparent color.
 */
public class PngEncoder extends ImageEncoder {
    public static final String nativeMetadataFormatName = "javax_imageio_png_1.0";
    protected static final String nativeMetadataFormatClassName = "com.sun.imageio.plugins.png.PNGMetadataFormat";

    // Constants dedicated to the PNGMetadata IIOMetadata handling
    public final static int PNG_COLOR_GRAY = 0;
    public final static int PNG_COLOR_RGB = 2;
    public final static int PNG_COLOR_PALETTE = 3;
    public final static int PNG_COLOR_GRAY_ALPHA = 4;
    public final static int PNG_COLOR_RGB_ALPHA = 6;
    private final static String PNG_META_FORMAT_STR = "javax_imageio_png_1.0";

    /**
     * Indexed by PNG color type code, so 0, 2, 3, 4 and 6 give names and codes 1 and 5 stay null.
     */
    public final static String[] IHDR_colorTypeNames = {"Grayscale", null, "RGB", "Palette", "GrayAlpha", null, "" +
            "RGBAlpha"};

    /**
     * With the default 32, createImage passes the source through and the header declares 8 bits
     * per sample with alpha.
     */
    private int bitDepth = 32;
    /**
     * Packed as 0xRRGGBB and meaningful only while transparentColorPresent is true.
     */
    private int transColor;
    private boolean transparentColorPresent = false;


    public PngEncoder() {
        super();
        this.writerFormatStr = PNG_FORMAT_NAME;
    }

    /**
     * Create a IIOMetadata object for the produced image.
     */
    protected IIOMetadata createIIOMetaData() throws IOException {
        // The true flag marks the base class text entry with zip compression; the base dimension
        // step also runs when a mol source is set.
        IIOMetadata meta = super.createIIOMetaData(true);
        // From here on the native PNG tree is edited and then written back whole with setFromTree.
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(PNG_META_FORMAT_STR);

        IIOMetadataNode ihdrNode;
        NodeList ihdr = root.getElementsByTagName("IHDR");

        // An existing IHDR node is reused so its other attributes stay; otherwise a new one is
        // created.
        if (ihdr == null || ihdr.getLength() == 0) {
            ihdrNode = new IIOMetadataNode("IHDR");
            root.appendChild(ihdrNode);
        } else {
            ihdrNode = (IIOMetadataNode) ihdr.item(0);
        }


        // 24 and 32 bit images are written with 8 bits per sample
        int depth = getBitDepth();
        // PNG bit depth counts bits per sample, so 24-bit RGB and 32-bit RGBA both become 8.
        if (depth == 24) depth = 8;
        if (depth == 32) depth = 8;

        ihdrNode.setAttribute("bitDepth", Integer.toString(depth));


        ihdrNode.setAttribute("filterMethod", "adaptive");
        ihdrNode.setAttribute("compressionMethod", "deflate");

        // Width and height come from the converted, cached image.
        ihdrNode.setAttribute("width", Integer.toString(getImage().getWidth()));
        ihdrNode.setAttribute("height", Integer.toString(getImage().getHeight()));

        // find the (color type) text
        int IHDR_colorType;
        if (getBitDepth() == 1 && getBitDepth() == 8)
            IHDR_colorType = PNG_COLOR_GRAY;
        else if (getBitDepth() <= 8) {
            IHDR_colorType = PNG_COLOR_PALETTE;

        } else if (getBitDepth() == 24)
            IHDR_colorType = PNG_COLOR_RGB;
        else
            IHDR_colorType = PNG_COLOR_RGB_ALPHA;


        // With the tests above, depths 1, 2, 4 and 8 give Palette, 24 gives RGB, and 32 gives
        // RGBAlpha.
        ihdrNode.setAttribute("colorType", IHDR_colorTypeNames[IHDR_colorType]);

        // A tRNS chunk is considered only for types without alpha and only when a transparent
        // color is set; RGBAlpha already carries alpha per pixel.
        if (IHDR_colorType != PNG_COLOR_RGB_ALPHA && transparentColorPresent) {
            IIOMetadataNode tRNS_node = new IIOMetadataNode("tRNS");
            if (IHDR_colorType == PNG_COLOR_RGB) {
                IIOMetadataNode tRNS_RGB = new IIOMetadataNode("tRNS_RGB");
                int red = 0, green = 0, blue = 0;
                // Splits the packed color; for example, 0x336699 gives red 51, green 102 and blue
                // 153.
                red |= (transColor & 0xff0000) >> (16);
                green |= (transColor & 0xff00) >> 8;
                blue |= (transColor & 0xff);
                tRNS_RGB.setAttribute("red", Integer.toString(red));
                tRNS_RGB.setAttribute("green", Integer.toString(green));
                tRNS_RGB.setAttribute("blue", Integer.toString(blue));
                tRNS_node.appendChild(tRNS_RGB);
            } else if (IHDR_colorType == PNG_COLOR_PALETTE) {
                IIOMetadataNode tRNS_Palette = new IIOMetadataNode("tRNS_PaletteEntry");
                // The color must match a palette entry exactly; -1 means no match.
                int index = getIndexOfTransParentColor();
                // Only indices 0 to 15 produce an entry, so a match above 15 at depth 8, or no
                // match at all, leaves tRNS empty.
                if (index >= 0 && index <= 15) {
                    tRNS_Palette.setAttribute("index", Integer.toString(index));
                    tRNS_Palette.setAttribute("alpha", Integer.toString(0));
                    tRNS_node.appendChild(tRNS_Palette);
                }
            }
            // An empty tRNS node is left out of the tree.
            if (tRNS_node.hasChildNodes()) root.appendChild(tRNS_node);
        }

        ihdrNode.setAttribute("interlaceMethod", "none");
        root.appendChild(ihdrNode);
        // Runs just before setFromTree so that every iTXt entry carries a compressionFlag spelled
        // true or false.
        hackForMrvGui1031(root);
        meta.setFromTree(PNG_META_FORMAT_STR, root);

        return meta;
    }


    private void hackForMrvGui1031(Node root) throws IIOInvalidTreeException {


        Node node = root;

        // Any other root name throws IIOInvalidTreeException through fatal.
        if (!node.getNodeName().equals(PngEncoder.PNG_META_FORMAT_STR))
            fatal(node, "Root must be " + PngEncoder.PNG_META_FORMAT_STR);

        // Loop over children of root
        for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {

            String name = node.getNodeName();

            if (name.equals("iTXt")) {
                // Loop over iTXtEntry children
                Node iTXt_node = node.getFirstChild();
                while (iTXt_node != null) {

                    // A child other than iTXtEntry fails the whole tree, and the error names the
                    // iTXt node.
                    if (!iTXt_node.getNodeName().equals("iTXtEntry"))
                        fatal(node, "Only an iTXtEntry may be a child of an iTXt!");
                    // The flag is required here, so an entry without it throws.
                    hackCompressionFlagAttribute(iTXt_node, "compressionFlag", false, true);//throws IIOInvalidTreeException
                    iTXt_node = iTXt_node.getNextSibling();
                }
            }
        }
    }

    private void fatal(Node node, String reason) throws IIOInvalidTreeException {
        throw new IIOInvalidTreeException(reason, node);
    }

    private boolean hackCompressionFlagAttribute(Node node,

                                                 String name,
                                                 boolean defaultValue, boolean required) throws IIOInvalidTreeException {
        // Returns the parsed flag and rewrites the attribute in place to its canonical spelling.
        Node attr = node.getAttributes().getNamedItem(name);
        if (attr == null) {
            // When the attribute is missing and required, fatal throws; otherwise defaultValue is
            // returned and the node is left as it is.
            if (required) fatal(node, "Required attribute " + name + " not present!");
            else return defaultValue;
        }
        String value = attr.getNodeValue();
        // This section is 'liberal in what it accepts'
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            attr.setNodeValue("true");
            return true;
        } else if (value.equalsIgnoreCase("false") || value.equals("0")) {
            attr.setNodeValue("false");
            return false;
        } else {
            fatal(node, "Attribute " + name + " must be 'true' or 'false'!");
        }
        // Never get here
        return false;
    }


    //Methods for the Image creation

    protected BufferedImage createImage(final BufferedImage image) {

        // Depth 32 keeps the source as given, alpha included.
        if (getBitDepth() > 24) return image;

        BufferedImage img;


        if (getBitDepth() <= 8) { // 1, 2, 4, 8
            final byte[][] arrs = getColorArrays();
            // The color model has 2^depth entries taken from getColorArrays, for example 16 for
            // depth 4.
            final IndexColorModel cm = new IndexColorModel(getBitDepth(), 1 << getBitDepth(), arrs[0], arrs[1], arrs[2]);


            // TYPE_BYTE_BINARY packs several pixels per byte and accepts only 2, 4 or 16 colors,
            // which fits depths 1, 2 and 4; depth 8 needs TYPE_BYTE_INDEXED.
            if (getBitDepth() <= 4) {
                img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY, cm);
            } else {
                img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
            }
        } else {
            // It won't be 8 anyway
            img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        }

        // drawImage converts each source pixel into the target's color model, so indexed images
        // hold palette colors only.
        img.getGraphics().drawImage(image, 0, 0, null);
        return img;
    }


    public int getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(final int depth) {
        // Only the six listed depths are accepted; any other value throws and keeps the old one.
        if (depth == 1 || depth == 2 || depth == 4 || depth == 8 || depth == 24 || depth == 32) {
            this.bitDepth = depth;
        } else
            throw new IllegalArgumentException("Bad color depth value given for PNG export. Valid values are: 1, 2, 4, 8, " +
                    "24, 32");
    }

    public int getTransparentColor() {
        // Throws until setTransparentColor has stored a color, and again after
        // removeTransparentColor.
        if (!transparentColorPresent)
            throw new IllegalStateException("Transparent color has not been set yet, or was deleted since it has been set.");
        return transColor;
    }

    public void setTransparentColor(final int rgb) {
        // At depth 1 the call only prints a message and stores nothing, so the bit depth must be
        // set first.
        if (getBitDepth() == 1) {
            System.err.println("With color depth 1 the transparency is not supported.");
        } else {
            transColor = rgb;
            transparentColorPresent = true;
        }
    }

    public void removeTransparentColor() {
        // The stored color stays in the field but is no longer written or returned.
        transparentColorPresent = false;
    }

    private int getIndexOfTransParentColor() {
        byte[][] arr = getColorArrays();
        // Reached only for the palette color type, depth 8 or less, where getColorArrays returns
        // arrays of 2^depth entries; the first exact match wins.
        for (int i = 0; i < 1 << getBitDepth(); i++) {

            if (arr[0][i] == (byte) ((transColor & 0xff0000) >> 16) &&
                    arr[1][i] == (byte) ((transColor & 0xff00) >> 8) &&
                    arr[2][i] == (byte) ((transColor & 0xff)))
                return i;
        }
        return -1;
    }

    private byte[][] getColorArrays() {
        // Depths above 8 have no palette and get null.
        if (getBitDepth() > 8) return null;
        byte[] r = new byte[1 << getBitDepth()];
        byte[] g = new byte[1 << getBitDepth()];
        byte[] b = new byte[1 << getBitDepth()];
        switch (getBitDepth()) {
            case 8:
                byte[] reds = new byte[]{(byte) 0x0, (byte) 0x22, (byte) 0x44, (byte) 0x66, (byte) 0x88, (byte) 0xAA,
                        (byte) 0xCC, (byte) 0xFF};
                byte[] greens = new byte[]{(byte) 0x0, (byte) 0x33, (byte) 0x66, (byte) 0x99, (byte) 0xCC, (byte) 0xFF};
                byte[] blues = new byte[]{(byte) 0x0, (byte) 0x44, (byte) 0x77, (byte) 0xAA, (byte) 0xFF};

                // RGB in this order:
                int index = 255;
                // 8 reds times 6 greens times 5 blues give 240 colors, stored from index 255 down
                // to 16 with blue varying fastest.
                for (byte red : reds) {
                    for (byte green : greens) {
                        for (byte blue : blues) {
                            r[index] = red;
                            g[index] = green;
                            b[index] = blue;
                            index--;
                        }
                    }
                }

            // There is no break before this case: depth 8 falls through and also fills indices 15
            // to 0, depth 4 falls into 2, and 2 into 1, so each depth fills all 2^depth entries.
            case 4: // 16 colors
                r[15] = (byte) 0x80;
                b[15] = (byte) 0x00;
                g[15] = (byte) 0x00;
                b[14] = (byte) 0x00;
                r[14] = (byte) 0x00;
                g[14] = (byte) 0x80;
                g[13] = (byte) 0x80;
                r[13] = (byte) 0x80;
                b[13] = (byte) 0x00;
                g[12] = (byte) 0x00;
                r[12] = (byte) 0x00;
                b[12] = (byte) 0x80;
                b[11] = (byte) 0x80;
                r[11] = (byte) 0x80;
                g[11] = (byte) 0x00;
                r[10] = (byte) 0x00;
                b[10] = (byte) 0x80;
                g[10] = (byte) 0x80;
                b[9] = (byte) 0x00;
                r[9] = (byte) 0x00;
                b[9] = (byte) 0xFF;
                r[8] = (byte) 0xFF;
                b[8] = (byte) 0x00;
                g[8] = (byte) 0x00;
                r[7] = (byte) 0x00;
                b[7] = (byte) 0xFF;
                g[7] = (byte) 0xFF;
                b[6] = (byte) 0xFF;
                r[6] = (byte) 0xFF;
                g[6] = (byte) 0x00;
                b[5] = (byte) 0x00;
                r[5] = (byte) 0x00;
                g[5] = (byte) 0xFF;
                g[4] = (byte) 0xFF;
                r[4] = (byte) 0xFF;
                b[4] = (byte) 0x00;
            case 2: // 4 colors
                b[3] = (byte) 0x80;
                g[3] = (byte) 0x80;
                r[3] = (byte) 0x80;
                b[2] = (byte) 0xC0;
                g[2] = (byte) 0xC0;
                r[2] = (byte) 0xC0;
            case 1: // mono
                b[1] = (byte) 0xFF;
                g[1] = (byte) 0xFF;
                r[1] = (byte) 0xFF;
                b[0] = (byte) 0x00;
                g[0] = (byte) 0x00;
                r[0] = (byte) 0x00;
                break;
            default:
                break;
        }
        // The arrays are returned as red, green and blue in that order, which is how createImage
        // and getIndexOfTransParentColor index them.
        return new byte[][]{r, g, b};
    }


    /**
     * These names match the base class, and getNativeFormatName is not overridden here, so the
     * dimension info goes into the standard tree.
     */
    protected String getVerticalDPIName() {
        return "VerticalPixelSize";
    }

    protected String getHorizontalDPIName() {
        return "HorizontalPixelSize";
    }

    protected String getDimensionNodeName() {
        return "Dimension";
    }

    public String getMolSource() {
        // Newlines are dropped from the text stored by appendSourceAsText, while other characters,
        // carriage returns included, pass through; the emptiness check in createIIOMetaData reads
        // the field, not this getter.
        return molSource.replace("\n", "");
    }


}
