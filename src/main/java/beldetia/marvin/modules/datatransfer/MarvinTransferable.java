/*
 * Base for format-specific transferables that move one molecule to or from the clipboard in a
 * single DataFlavor. The last setter called sets the direction: setMolecule selects put and
 * setTransfer selects get. getTransferData then dispatches to the matching abstract method, and
 * throws IllegalStateException if neither setter was called. Subclasses must assign flavor and
 * format before use, because flavor checks and import parsing read them. The protected helpers
 * fetch the clipboard object as a stream via IOUtil and parse it into a molecule, returning null
 * on failure.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolImportHelper;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extends java.awt.datatransfer.Transferable adding
 * some extra functionality, but essentially it is Transferable
 * to be used as a parent or a template for implementing transferables
 * for new formats.
 */
@PublicAPI
public abstract class MarvinTransferable implements MTransferable {
    private static Logger LOG = LoggerFactory.getLogger(MarvinTransferable.class);
    /**
     * Must be set by a subclass; while it is null, isDataFlavorSupported throws
     * NullPointerException.
     */
    protected DataFlavor flavor = null;
    protected String format = null;
    protected int clipboardOperation = MTransferable.CLIPBOARD_OPERATION_UNDEFINED;
    protected Molecule molecule = null;
    protected Properties properties = null;
    protected Transferable transfer = null;  // Source of the data read from the clipboard
    protected DataFlavor extraFlavor = null; // Stream export might have extraflavors
        
    @Override
    public Object getTransferData(DataFlavor flv) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flv)) {
            throw new UnsupportedFlavorException(flv);
        } 
        if (clipboardOperation == CLIPBOARD_OPERATION_PUT) {
            return getDataToClipboard(flv);
        } else if (clipboardOperation == CLIPBOARD_OPERATION_GET) {
                return getDataFromClipboard(flv);
        } else {
            throw new IllegalStateException("MarvinDataTransfer initialization failure");
        }
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flv) {
        return flavor.equals(flv);
    }
    
    protected abstract Object getDataToClipboard(DataFlavor flv);
    
    protected abstract Object getDataFromClipboard(DataFlavor flv) throws IOException;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Always exactly one flavor, the same one isDataFlavorSupported accepts.
        DataFlavor[] ret = new DataFlavor[1];
        ret[0] = flavor;
        return ret;
    }
   
    @Override
    public void registerNativeNames() {
     // No native names by default
    }

    @Override
    public void setMolecule(Molecule mol) {
        clipboardOperation = CLIPBOARD_OPERATION_PUT;
        this.molecule = mol;
    }
    
    @Override
    public void setProperties(Properties props) {
       this.properties = props;
    }

    @Override
    public boolean isInputAvailable() {
        // By default input is reported as available; subclasses can override this.
        return true;
    }

    @Override
    public void setTransfer(Transferable transfer) {
        clipboardOperation = CLIPBOARD_OPERATION_GET;
        this.transfer = transfer;
    }
    
    protected Object createMoleculeFromInputStream(InputStream is) {
        MolInputStream mis = null;
        Object retmol = null;
        try {
        	final String informat;
            final String encoding = "UTF-8";

            // The text before the first colon picks the reader, e.g. "mol:V3" gives "mol" and
            // "smiles" stays "smiles". source and file pass null so the stream detects the format
            // itself. A null format throws here and ends in the catch below, which returns null.
            if ("source".equals(format) || "file".equals(format)) {
                informat = null;
            } else {
                informat = this.format.substring(0, this.format.contains(":") ? this.format.indexOf(":") : this.format.length());
            }

            MFileFormat isformat;
            try {
                if (is instanceof MolInputStream) {
                    mis = (MolInputStream)is;                    
                } else {
                	mis = new MolInputStream(is, informat, encoding);
                }
                // The detected format wins, and the hint is used only when detection finds none.
                isformat = MFileFormatUtil.getFormat(mis.getFormat());
                if (isformat == null && informat != null) {
                	isformat = MFileFormatUtil.getFormat(informat);            	
                }
            } catch (final MolFormatException e) { // retry with format autodetection
            	mis = new MolInputStream(is, null, encoding);
                isformat = MFileFormatUtil.getFormat(mis.getFormat());
            }

            if (!MFileFormat.PDB.equals(isformat)) {
                String opts = null;
                if (this.properties != null && this.properties.getProperty("imageImportServiceURL") != null && !this.properties.getProperty("imageImportServiceURL").isEmpty()){
                    // Colons in the service URL are escaped to %3A before the value is passed as
                    // the importer option, e.g. a:b becomes a%3Ab.
                    opts = "imageImportServiceURL=" + this.properties.getProperty("imageImportServiceURL").replace(":", "%3A");
				}
				final MRecordImporter mii = new MolImportHelper().createMRecordImporter(mis, opts);
                retmol = mii.readMol(null);
            } else { // PDB input is read with PDBReader
                final PDBReader pr = new PDBReader();
                pr.setInput(mis);
                pr.setFixBondTypes(true);
                // hydrogenize the imported structure
                pr.setHydrogenize(39);
                retmol = pr.read();
            }
        } catch (final Throwable ex) {
        	LOG.debug("Molecule import error", ex);
        } finally {
            // The wrapping stream is closed in every case, and a failure to close is ignored.
            if (mis != null) {
                try {
                    mis.close();
                } catch (final IOException ignore) {}
            }
        }

        return retmol;
    }
    
    protected InputStream getInputStreamFromClipboard() {
        Object data = null;
        try {
            // An extra flavor, when it is set and offered by the source, takes precedence over
            // flavor. transfer must have been set through setTransfer, and a flavor error leaves
            // data null, so the result is null.
            if (extraFlavor != null && transfer.isDataFlavorSupported(extraFlavor)) {
                data = transfer.getTransferData(extraFlavor);
            } else {
                data = transfer.getTransferData(flavor);
            }
        } catch (final UnsupportedFlavorException e) {
            // do nothing except null check
        } catch (final IOException e) {
            // do nothing except null check
        }
        return IOUtil.getInputStreamFromClipboardObject(data);
    }
    
    @Override
    public String toString() {
        return format;
    }
}
