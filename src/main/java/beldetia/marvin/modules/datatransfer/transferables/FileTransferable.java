package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a molecule from a file list on the clipboard. Writing is not supported, because
 * getDataToClipboard returns null.
 */
public class FileTransferable extends MarvinTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(FileTransferable.class);

    public FileTransferable() {
        super();
        flavor = DataFlavor.javaFileListFlavor;
        format = "file";
    }

    @Override
    protected Object getDataFromClipboard(final DataFlavor flv) {
        // try to read a file / create a molecule and return it as an Molecule object
        InputStream is = getInputStreamFromClipboard();

        if (is != null) {
            Object ret = createMoleculeFromInputStream(is);
            if (ret instanceof Molecule) {
                // Only Molecule results get the ClipboardOriginIsFile=true property, which marks
                // that they came from a file.
                addPropertyToMol((Molecule) ret, "ClipboardOriginIsFile", "true");
            }
            return ret;
        }

        return null;
    }

    private void addPropertyToMol(Molecule mol, String key, String val) {
        mol.properties().setString(key, val);
    }

    @Override
    protected Object getDataToClipboard(final DataFlavor flv) {
        // This transferable never supplies data to the clipboard.
        return null;
    }

    @Override
    protected InputStream getInputStreamFromClipboard() {
        // try to read a file / create a molecule and return an InputStream from it
        Object data = null;
        InputStream is = null;

        try {
            // get List of Files from system
            data = this.transfer.getTransferData(this.flavor);
        } catch (UnsupportedFlavorException e) {
            // Fetch failures are only logged. data stays null, so null is returned.
            LOG.error("getInputStreamFromClipboard()", e);
        } catch (IOException e) {
            LOG.error("getInputStreamFromClipboard()", e);
        }

        if (data instanceof List<?>) {
            List<?> list = (List<?>) data;
            //file list can contain multiple files,
            //we dont support this, so we work with the first only
            Object o = list.get(0);
            // Only the first list entry is read. If it is not a File, the result is null.
            if (o instanceof File) {
                File f = (File) o;
                try {
                    is = new MolInputStream(new FileInputStream(f), null, null, f.getAbsolutePath());
                } catch (IOException ex) {
                    // An unreadable file results in a null stream.
                    System.err.println("cannot read file " + f.getPath());
                }
            }
        }

        return is;
    }

}
