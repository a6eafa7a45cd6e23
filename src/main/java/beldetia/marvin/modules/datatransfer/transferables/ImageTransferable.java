/*
 * Moves a molecule through the clipboard as a picture. On copy, it renders the molecule with
 * MolExporter in the current format, using a String-only copy of the properties with width and
 * height rescaled, and returns either a decoded image or the raw encoded bytes. On paste, it gives
 * the clipboard bytes to an image-recognition importer, going through a temporary file when a
 * service URL is configured, and falls back to OSRA when the importer returns no molecule.
 * Subclasses change format, extraFlavor and imageImporterFormatName to target one image type.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.util.OSRA;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

public class ImageTransferable extends MarvinTransferable {
    /**
     * Name of the importer format used when reading image data from the clipboard.
     */
    protected String imageImporterFormatName;

    public ImageTransferable() {
        // Defaults are the Java image flavor for decoded images, JPEG as the export format and the
        // osraimage format for import; no extra flavor is set here.
        super();
        flavor = DataFlavor.imageFlavor;
        format = "jpeg";
        imageImporterFormatName = "osraimage";
    }

    /**
     * Not only default DataFlavor is accepted
     * @param flv
     */
    public boolean isDataFlavorSupported(DataFlavor flv) {
        // extraFlavor is optional, so it is compared only when a subclass has set it.
        if (extraFlavor != null) {
            return extraFlavor.equals(flv) || super.isDataFlavorSupported(flv);
        }
        return super.isDataFlavorSupported(flv);
    }

    /**
     * Returns the default flavor, followed by the extra flavor if it is set.
     */
    public DataFlavor[] getTransferDataFlavors() {
        // The array has one or two entries: slot 0 always holds the default flavor, and slot 1
        // holds the extra flavor when one is present.
        int count = 1;
        if (extraFlavor != null) {
            count++;
        }
        DataFlavor[] ret = new DataFlavor[count];
        ret[0] = flavor;
        if (extraFlavor != null) {
            ret[1] = extraFlavor;
        }
        return ret;
    }

    /**
     * Creates an InputStream with any image format which is supported by the export service
     * @param fmt
     */
    public ByteArrayInputStream createGraphicsStream(String fmt) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Scaling works on a copy, so the width and height in the stored properties are left
        // unchanged.
        Properties props = copyProperties(properties);

        scalePropertiesToScreenSize(props);
        String params = ImageExportUtil.createImageExporterParameter(props, fmt, molecule.getDocument());
        try {
            // Export errors are printed and swallowed, so the caller then gets a stream over
            // whatever bytes were written, possibly none.
            MolExporter exporter = new MolExporter(outputStream, params);
            exporter.write(molecule);
            exporter.close();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = outputStream.toByteArray();
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        return null;
    }

    //while copying, properties are ensured to contain only String objects
    private Properties copyProperties(Properties properties) {
        // Every key and value is stored through toString, so Double or Integer values become text;
        // a null source gives an empty Properties.
        Properties props = new Properties();
        if (properties != null) {
            for (Object o : properties.keySet()) {
                props.setProperty(o.toString(), properties.get(o).toString());
            }
        }
        return props;
    }

    //scale size paramteres from marvin paint scale to screen
    private void scalePropertiesToScreenSize(Properties properties) {
        scalePixels("width", properties);
        scalePixels("height", properties);
    }

    /**
     * A present value is read through getDoubleFromProperties, multiplied by DEFAULT_PAINT_SCALE /
     * 18, truncated toward zero by the int cast and stored back as a String; with a paint scale of
     * 27, a width of 200 becomes 300.
     */
    private void scalePixels(String key, Properties properties) {
        if (properties.get(key) != null) {
		    double pixels = getDoubleFromProperties(key);
			pixels *= MolPainterCommon.DEFAULT_PAINT_SCALE / 18.0;
            properties.setProperty(key, String.valueOf((int)pixels)); //getDouble returns double
        }
    }

    //get properties with any of these keys, convert value to double if is not double value
    double getDoubleFromProperties(String key) {
        // Accepts Double, numeric String or Integer values; any other type or a missing key gives
        // 0.0, and a non-numeric String throws NumberFormatException.
        Object object = this.properties.get(key);
        if (object instanceof Double)
            return ((Double) object).doubleValue();
        else if (object instanceof String)
            return Double.parseDouble((String) object);
        else if (object instanceof Integer)
            return ((Integer) object).intValue();
		return 0.0;
    }

    protected Object getDataToClipboard(DataFlavor flv) {
        // The image is rendered again on every call. The extra flavor receives the encoded bytes
        // as a stream and the default flavor receives them decoded by ImageIO. Any other flavor,
        // or an IOException while decoding, ends in an empty stream.
        ByteArrayInputStream stream = createGraphicsStream(format);
        if (flv.equals(extraFlavor)) {
            return stream;
        } else if (flv.equals(flavor)) {
            try {
                return ImageIO.read(stream);
            } catch (IOException e) {
            }
        }
        return new ByteArrayInputStream(new byte[0]);
    }

    protected Object getDataFromClipboard(DataFlavor flv) throws IOException {
        Molecule mol = null;
        if (flv.equals(extraFlavor) || flv.equals(flavor)) {
            try {
                // The options start with the import format name. A service URL is appended after a
                // colon with its own colons written as %3A, because a colon already separates the
                // format name from its options.
                String opts = imageImporterFormatName;
                MolImporter importer;
                if (properties != null && properties.getProperty("imageImportServiceURL") != null && !properties.getProperty("imageImportServiceURL").isEmpty()) {
                    opts += ":"+"imageImportServiceURL=" + properties.getProperty("imageImportServiceURL").replace(":", "%3A");
                    // With a service URL, the clipboard bytes are first copied into a temporary
                    // file, and the importer reads from that file.
                    File f = File.createTempFile("marvin_clipboard", "tempmol");
                    copy(getInputStreamFromClipboard(), new FileOutputStream(f));
                    importer = new MolImporter(f, opts);
                } else {
                    importer = new MolImporter(getInputStreamFromClipboard(), opts);
                }

                mol = importer.read();

                importer.close();
                // When the importer gives no molecule and OSRA is available, the clipboard stream
                // is fetched again and the SDF text that OSRA returns is imported instead.
                if (mol == null && OSRA.isAvailable()) {
                    mol = MolImporter.importMol(OSRA.readSDFFromStream(getInputStreamFromClipboard()));
                }
            } catch (MolFormatException e) {
                // A format error gives null, while any other IOException reaches the caller.
                return null;
            }
        }
        return mol;
    }

    /**
     * Copies all bytes of the input stream to the output stream.
     *
     * @param in  InputStream
     * @param out OutputStream
     * @throws IOException Output error
     */
    public static void copy(InputStream in, OutputStream out)
            throws IOException {

        // Reads 1 KB chunks until read returns -1; neither stream is closed here, so the caller
        // owns both.
        byte[] buf = new byte[1024];
        int len = 0;

        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }

    }

}
