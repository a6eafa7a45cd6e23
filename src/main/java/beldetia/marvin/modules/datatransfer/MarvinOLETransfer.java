/*
 * Exchanges molecules with the Windows clipboard through an OLE server reached via Jacob. Putting
 * data writes MOL, MRV and an EMF picture to an OLEDocument, and reading parses MRV text back into
 * a molecule. Both paths call ensureState first, which tries to keep one OLELibInfo alive in a
 * static field shared by every instance so the server survives between copies. If that reference
 * cannot be created or returns no version, the static flag is cleared and stays cleared, because
 * nothing sets it back to true. Writing needs the package-private constructor, because it reads
 * both molecule and properties.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MDoubleProp;
import beldetia.util.ImageExportUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MarvinOLETransfer class handles the data exchange via OLE.
 */
public class MarvinOLETransfer {
    private static final Logger LOG = LoggerFactory.getLogger(MarvinOLETransfer.class.getName());

    private Molecule molecule = null;
    private Properties properties = null;
    /**
     * Shared by all instances; once it is false, ensureState and createLibInfo stop creating the
     * static reference for the rest of the class's lifetime.
     */
    private static boolean permanentOLESupported = true;
    private static OLELibInfo OLEReferenceHolder = null;

    /**
     * Constructor
     */
    public MarvinOLETransfer() throws IOException {
        super();
        init() ;
    }
    
    /**
     * Constructor
     * @param mol the molecule to copy
     * @param props to be appended to the OLE block
     */
    MarvinOLETransfer(Molecule mol, Properties props) throws IOException {
        super();
        init();
        this.molecule = mol;
        this.properties = props;
    }

    /**
     * This function disables the usage of the permanent OLE server and
     * releases the already existing one.
     */
    public static void disablePermanentOLE() {
        LOG.info("Disable permanent OLE support. A separated OLE server will start for every copy from now on.");
        permanentOLESupported = false;
        removeOLEReference();
        LOG.info("Permanent OLE support disabled.");
    }

    /**
     * Release the already existing OLE server and remove the reference to it.
     * Note that the next copy will start a new OLE server automatically if
     * the permanent OLE is not disabled.
     */
    public static void removeOLEReference() {
        LOG.debug("Removing OLE reference holder, and release currently held OLE server.");
        if (OLEReferenceHolder != null) {
            LOG.debug("OLEReferenceHolder is not null release resources.");
            // The held server is released before the reference is cleared; with the flag still
            // true, the next ensureState creates a new one.
            OLEReferenceHolder.release();
            OLEReferenceHolder = null;
        }
        LOG.debug("OLE server released, OLE reference removed.");
    }



    /**
     * Initializes the MarvinOLETransfer object.
     * @throws IOException
     */
    private void init() throws IOException {
        LOG.debug("Start init");
        // Construction fails early, before any server reference is made: an IOException when Jacob
        // is unsupported, and an unchecked MissingResourceException when the OLE document is
        // unusable.
        if (!Jacob.getInstance().isSupported()) {
            throw new IOException("Jacob is not suported on this platform.");
        }
        if (!Jacob.getInstance().getOLEDocument().isUsable()) {
            throw new MissingResourceException("Cannot create CmarvinOLEServerDoc: marvinOLEServer.exe may be not registered", "MarvinOLEServer", "");
        }
        
        ensureState();

        LOG.debug("End init");
    }

    /**
     * Tells whether OLE is supported on this platform.
     * @return true if Jacob is supported
     */
    public static boolean isOLESupported() {
        return Jacob.getInstance().isSupported();
    }

    /**
     * Call the marvinOLEServer, with marvinOLEServerDoc.
     * 1. call oleToClipboard with emfData and mrvData oleStorageType.
     * @return true
     */
    boolean getDataToClipboard() {
        OLEDocument serverDoc;
        boolean state = false;

        try {
            ensureState() ;
            byte[] emfData = createEMFData() ;

            // The body runs at most once, because state becomes true at its end; if the document
            // is not usable the body is skipped and true is still returned.
            while(!state && Jacob.getInstance().getOLEDocument().isUsable()) {
                serverDoc =  Jacob.getInstance().getOLEDocument();
                serverDoc.setMOLData(MolExporter.exportToFormat(molecule, "mol"));


                // The MRV exporter takes its encoding from the sun.jnu.encoding system property.
                MolExportModule em = MFileFormatUtil.createExportModule("MRV", System.getProperty("sun.jnu.encoding"));

                // Only a molecule that belongs to a document receives the GUI properties and a
                // scale property taken from the imageScale entry of properties.
                if (molecule.getDocument() != null) {
                    em.setGlobalGUIProperties(molecule.getDocument().getGUIPropertyContainer());
                    molecule.getDocument().properties().set("scale", new MDoubleProp(properties.getProperty("imageScale")));
                }

                // open, convert and close are joined in that order to form one complete MRV
                // document string.
                final StringBuilder sb = new StringBuilder();
                sb.append(em.open("mrv"));
                sb.append(em.convert(molecule));
                sb.append(em.close());


                serverDoc.setMrvData(sb.toString());
                serverDoc.setEMFPictureStream(emfData);
                serverDoc.oleToClipboard();

                state = true ;
            }
            return true;

        } catch (MolExportException e) {
            throw new IllegalArgumentException("The given Molecule cannot be exported", e);
        } catch (IOException e) {
            throw new IllegalStateException("IO operation failed", e);
        }

    }

    /**
     * Call the marvinOLEServer, with marvinOLEServerDoc.
     * 1. call oleFromClipboard and get the mrv data which were stored earlier using oleToClipboard with oleStorageType
     * @return the imported molecule or null
     */
    public Object getDataFromClipboard() {

        OLEDocument serverDoc;

        ensureState() ;

        serverDoc = Jacob.getInstance().getOLEDocument();

        String mrvData = serverDoc.oleFromClipboard();

        // A null answer from the server, an IO failure or a parse error all give null; the errors
        // are logged at debug level only.
        if (mrvData != null) {
            try {
                byte[] bytes = mrvData.getBytes("UTF-8");
                ByteArrayInputStream is = new ByteArrayInputStream(bytes);

                MolInputStream mis = new MolInputStream(is, null);

                MRecordImporter mii = new MRecordImporter(mis, null);

                return mii.readMol(null);



            } catch (IOException | MRecordParseException e) {
                LOG.debug("returning null", e);
                return null;
            }
        }

        return null;
    }

    /**
     * Create an EMF format from the molecule.
     * @return the EMF data
     * @throws IOException
     * @throws NullPointerException if no emf is available
     */
    private byte[] createEMFData() throws IOException, NullPointerException {

        // This writes transbg=true into the caller's Properties object, so the change stays
        // visible to whoever passed it in.
        properties.setProperty("transbg", "true") ;
        String params = ImageExportUtil.createImageExporterParameter(properties, "emf:ole,", molecule.getDocument());

        byte[] emfData = null;
        // On Windows the molecule goes through MRV to the native EMF builder. Elsewhere, or when
        // that builder gives null or no bytes, the molecule exporter writes EMF with the same
        // parameters.
        if (BasicEnvironment.isWindows()) {
            final String mrvSource = MolExporter.exportToFormat(molecule, "mrv");
            emfData = ImageExportUtil.createEMF(mrvSource, params);
        }

        if (emfData == null || emfData.length == 0) {    // fall back to the molecule exporter
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            MolExporter mewriter = new MolExporter(outputStream, params);
            mewriter.write(molecule);
            mewriter.close();
            emfData = outputStream.toByteArray();
        }

        if (emfData == null) {
            throw new NullPointerException("emf array is empty");
        }


        return emfData ;
    }

    /**
     * Ensures that the OLE server is alive and available.
     */
    private void ensureState() {

        LOG.debug("Start OLE server init");
        try {

            // With permanent OLE disabled, the method returns without touching the static
            // reference.
            if (!permanentOLESupported) {
                LOG.info("Permanent OLE not supported not storing a reference on it.");
                return;
            }

            String version = null;

            // When createLibInfo finds the object unusable, it clears the flag and nulls the
            // holder. getVersion then throws NullPointerException, and the catch calls
            // createLibInfo, which now does nothing. The checks below then leave permanent OLE
            // disabled.
            if (OLEReferenceHolder == null) {
                LOG.debug("OLE reference holder is null.");
                createLibInfo();

                try {
                    version = OLEReferenceHolder.getVersion();
                    LOG.debug("Reference is stored.");
                } catch (Exception e) {
                    LOG.error("Error during reference storage", e);
                    createLibInfo();
                }
            } else {
                LOG.debug("OLEReference is available.");

                try {
                    version = OLEReferenceHolder.getVersion();
                    LOG.debug("Reference stores valid value.");
                } catch (Exception e) {
                    LOG.error("Reference is invalid", e);
                    LOG.error("Recreating OLEServer.");
                    createLibInfo();
                }
            }

            // A last probe checks the reference, which may have been recreated above; a throwing
            // probe or a null version disables permanent OLE, so later calls skip all of this.
            if (OLEReferenceHolder != null) {
                try {
                    version = OLEReferenceHolder.getVersion();
                } catch (Exception e) {
                    permanentOLESupported = false;
                    OLEReferenceHolder = null;
                }
            }

            if (version == null) {
                LOG.debug("Permanent OLE cannot be started. Disabling for next time.");
                permanentOLESupported = false;
                OLEReferenceHolder = null;
            }
        } finally {
            LOG.debug("End OLE server init");
        }
    }

    /**
     * Creates and store a reference on OLELibInfo document.
     */
    private void createLibInfo() {
        LOG.debug("Start lib info creation");
        // Does nothing once the flag is cleared, so the retry paths in ensureState cannot recreate
        // a reference after it has been disabled.
        if (permanentOLESupported) {
            LOG.debug("Permanent OLE supported creating and store reference.");

            OLEReferenceHolder = Jacob.getInstance().getOLELibInfo();

            if (!OLEReferenceHolder.isUsable()) {
                LOG.debug("Permanent OLE LibInfo object cannot be created. Disabling for next time.");
                permanentOLESupported = false;
                OLEReferenceHolder = null;
            }
        }
        LOG.debug("End lib info creation");
    }

}
