package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

@PublicAPI
public interface MTransferable extends Transferable{
    /**
     * Values for clipboardOperation; setMolecule switches it to PUT and setTransfer switches it to
     * GET.
     */
    public static final int CLIPBOARD_OPERATION_UNDEFINED = 0; // Unknown
    public static final int CLIPBOARD_OPERATION_PUT = 1; // Put data to clipboard
    public static final int CLIPBOARD_OPERATION_GET = 2; // Get data from clipboard
    
    /**
     * Property key naming a marker that the clipboard content came from a file.
     */
    public static final String CLIPBOARD_ORIGIN_IS_FILE = "ClipboardOriginIsFile";
    
    /**
     * Set a molecule which will be written to the clipboard
     * @param mol
     */
    public void setMolecule(Molecule mol);
    
    /**
     * Set some properties for the molecule
     * @param props properties
     */
    public void setProperties(Properties props);

    /**
     * Register native names
     */
    public void registerNativeNames();
    
    /**
     * Check if there is any input ready on the clipboard
     * @return true if input available
     */
    public boolean isInputAvailable();

    /**
     * Set the transferables in the clipboard
     * @param transfer Transferable
     */
    public void setTransfer(Transferable transfer);
}
