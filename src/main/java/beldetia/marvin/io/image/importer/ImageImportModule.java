package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.image.importer.osrtool.OSRTool;
import beldetia.marvin.io.image.importer.osrtool.OSRTools;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class to extend in different modules. It will process every
 * image file and import the structure from there. It will take the structure
 * source from the image and delegate the file type import to the appropriate
 * MolImportModule.
 */
public class ImageImportModule extends MolImportModule {

    private static final String SERVICE_URL_PARAM_NAME = "imageImportServiceURL";
    /**
     * molecule delegate importer.
     */
    private MolImportModule importer = null;

    /**
     * url for online file upload
     */
    private String serviceURL = null;

    /**
     * Initialized state
     */
    private boolean initialized = false;

    /**
     * Reads the next molecule through the delegate importer.
     *
     * @see beldetia.marvin.io.MolImportModule#readMol(beldetia.struc.Molecule)
     */
    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        return (importer != null && importer.readMol(m));
    }

    /**
     * Create a new molecule.
     *
     * @see beldetia.marvin.io.MolImportModule#createMol()
     */
    @Override
    public Molecule createMol() {
        return importer == null ? new Molecule() : importer.createMol();
    }

    /**
     * Set the options for the delegate too.
     *
     * @see beldetia.marvin.io.MolImportModule#setOptions(java.lang.String)
     */
    @Override
    public void setOptions(String optionsString) throws IllegalArgumentException {
        String options = optionsString;
        if (options != null && options.contains(SERVICE_URL_PARAM_NAME)) {
            int idx = options.indexOf(SERVICE_URL_PARAM_NAME);
            int endIdx = options.indexOf(",", idx);
            StringBuilder builder = new StringBuilder();
            builder.append(options.substring(0, idx));
            if (endIdx != -1 && endIdx < (options.length() - 1)) {
                builder.append(options.substring(endIdx + 1));
            }
            serviceURL = options.substring(idx + SERVICE_URL_PARAM_NAME.length() + 1, endIdx == -1 ? options.length() : endIdx);

            // the colon arrives encoded in the option string
            serviceURL = serviceURL.replace("%3A", ":");
            options = builder.toString();
        }
        if (importer != null && options != null && !options.isEmpty()) {
            importer.setOptions(options);
        }
    }

    /**
     * Initializes the import from the raw bytes of the record, or from its string content.
     *
     * @see beldetia.marvin.io.MolImportModule#initMolImport(beldetia.marvin.io.MRecord, java.lang.String)
     */
    public void initMolImport(MRecord record, String fname) throws IOException, MolFormatException {
        String dataStr = record.getString();
        String enc = record.getEncoding();
        byte[] moldata = record.getMolBytes() != null ? record.getMolBytes()
                : (enc != null ? dataStr.getBytes(record.getEncoding()) : dataStr.getBytes());
        InputStream bais = new ByteArrayInputStream(moldata);
        initMolImport(new MolInputStream(bais, record.getFormat(), enc, fname));
    }

    /**
     *
     * @throws MolFormatException
     * @see beldetia.marvin.io.MolImportModule#initMolImport(beldetia.formats.MolInputStream)
     */
    @Override
    public synchronized void initMolImport(MolInputStream is) throws IOException, MolFormatException {
        // initialize only once
        if (initialized) {
            return;
        }
        MolInputStream molSourceStream = null;
        List<String> availableFormats = Arrays.asList("osraimage", "jpeg", "png", "svg");
        if (availableFormats.contains(is.getFormat())) {
            byte[] molSource = null;
            IOException ex = null;
            if (!is.getFormat().equals("osraimage")) {
                try {
                    molSource = readSourceFromImage(is);
                } catch (IOException e) {
                    ex = e;
                }
            }
            if (molSource == null || molSource.length == 0) {
                List<OSRTool> tools = new ArrayList<OSRTool>(2);
                setupAvailableTools(is, tools);
                if (tools.isEmpty()) {
                    ex = new IOException("There are not any Optical Structure Recognizer tool (e.g.: OSRA) available in your envrionment.", ex);
                } else {
                    for (OSRTool tool : tools) {
                        if (tool.isAvailable() && (molSource == null || molSource.length == 0)) {
                            byte[] streamData = getStreamData(is);
                            molSource = tool.getStructureRepresentation(streamData);
                            ex = tool.getException();
                        }
                    }
                }
            }
            if (molSource == null || ex != null || molSource.length == 0) {
                if (ex != null) {
                    throw ex;
                }
                throw new MolFormatException("Molecule could not be imported from this image:" + is.getPath() + " the image recognition returned empty structure.");
            }
            molSourceStream = new MolInputStream(new ByteArrayInputStream(molSource));
            importer = MFileFormatUtil.getFormat(molSourceStream.getFormat()).createImportModule();
        }
        if (importer != null) {
            importer.initMolImport(molSourceStream);
        }
        initialized = true;
    }

    private void setupAvailableTools(MolInputStream is, List<OSRTool> tools) throws IOException {
        String fileName = "";
        if (is.getPath() != null) {
            String path = is.getPath().replace("\\", "/");
            if (path.lastIndexOf("/") != -1) {
                fileName = path.substring(path.lastIndexOf("/") + 1);
            } else {
                fileName = path;
            }
        }
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = URLConnection.guessContentTypeFromStream(is);
        }
        OSRTool tool = OSRTools.getOSRTool(serviceURL, fileName, mimeType);
        if (tool.isAvailable()) {
            tools.add(tool);
        }
        tool = OSRTools.getOSRTool();
        if (tool.isAvailable()) {
            tools.add(tool);
        }
    }

    /**
     * Read the source format of the molecule from the image. Override this
     * method for every image type!
     *
     * @param stream the stream to read the data from
     * @return the molecule source, in a loadable format (mol, skc ...)
     * @throws IOException in case of IOProblem
     */
    protected byte[] readSourceFromImage(InputStream stream) throws IOException {
        return null;
    }

    /**
     *
     * @see beldetia.marvin.io.MolImportModule#isDocumentImporter()
     */
    @Override
    public boolean isDocumentImporter() {
        return importer != null && importer.isDocumentImporter();
    }

    /**
     *
     * @see beldetia.marvin.io.MolImportModule#readDocument(beldetia.struc.MDocument)
     */
    @Override
    public MDocument readDocument(MDocument doc)
            throws IOException {
        return importer == null ? null : importer.readDocument(doc);
    }

    /**
     *
     * @see beldetia.marvin.io.MolImportModule#getLineCount()
     */
    @Override
    public int getLineCount() {
        return (importer == null ? 0 : importer.getLineCount());
    }

    /**
     * Read all data from the stream.
     *
     * @param inputStream input stream to read.
     * @return all data from the input stream
     */
    protected byte[] getStreamData(InputStream inputStream) throws IOException {
        InputStream stream = inputStream;
        ByteVector v = new ByteVector();
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        stream.mark(Integer.MAX_VALUE);
        byte[] buf = new byte[100];
        int num;
        while ((num = stream.read(buf)) != -1) {
            v.addElements(buf, 0, num);
        }
        stream.reset();
        return v.toArray();
    }
}
