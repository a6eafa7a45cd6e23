package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Provides a basic MolHandler implementation.
 */
@Beta
public class MolHandlerBase extends ErrorHandler {

    /**
     * A positive line count is prefixed as "Line N: " so the message points into the input; zero
     * or less yields only the exception text.
     */
    private static MolFormatException toMolFormatException(Exception ex, int lineCount) {
        StringBuffer msg = new StringBuffer();
        if (lineCount > 0) {
            msg.append("Line " + lineCount);
            msg.append(": ");
        }
        msg.append(ex.toString());
        return new MolFormatException(msg.toString());
    }

    protected Molecule mol = null;

    protected boolean queryMode = false;

    /**
     * Creates a new, empty MoleculeHandler. The queryMode is turned off.
     */
    public MolHandlerBase() {}

    /**
     * Creates a new MolHandler.
     *
     * @param  molecule  the molecule string to instantiate the handler with
     * @param  queryMode flag to set the "queryMode" on the moleculehandler
     * @throws MolFormatException
     *             if the string does not represent a known structure format
     */
    public MolHandlerBase(String molecule, boolean queryMode)
            throws MolFormatException {
        // Query mode is set before parsing because importMol reads it when configuring the
        // importer.
        setQueryMode(queryMode);
        setMolecule(molecule);
    }

    /**
     * Returns the Molecule this handler is instantiated with.
     * @return the Molecule structure
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Sets the Molecule of the handler from an input String.
     * The input String should represent a chemical structure in any of the
     * known formats.
     * @param molecule the input String
     * @throws MolFormatException if the string does not represent a known
     *     structure format
     */
    public void setMolecule(String molecule) throws MolFormatException {
        // The string is converted with the platform default charset. An empty string gives an
        // empty Molecule rather than an error.
        mol = importMol(molecule.getBytes());
        // A null result means the importer found no structure; this is turned into a format error
        // so callers never get a null molecule from here.
        if (mol == null) {
            throw new MolFormatException("Can't read molecule from input.");
        }

    }

    /**
     * Imports a byte[] into a Molecule.
     *
     * @param bytes a byte[] containing the exported 'molecule'.
     * @return the imported 'molecule'
     * @throws MolFormatException if not able to import the structure from the byte[]
     */
    protected Molecule importMol(byte bytes[]) throws MolFormatException {
        // Null input returns null instead of throwing; setMolecule relies on this to report a
        // format error.
        if (bytes == null) {
            return null;
        }
        // Empty input yields an empty Molecule without invoking the importer.
        if (bytes.length == 0) {
            return new Molecule();
        }
        MolInputStream mis = null;
        try {
            // auto detect input format
            mis = new MolInputStream(new ByteArrayInputStream(bytes));
            Molecule molecule;
            try {
                MolImporter mi = new MolImporter(mis);
                // The inner finally closes the importer first, then the outer one closes the
                // stream, so both are released even when read fails.
                try {
                    mi.setQueryMode(queryMode);
                    molecule = mi.read();
                } finally {
                    mi.close();
                }
            } finally {
                mis.close();
            }
            return molecule;
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex0) {
            ex0.printStackTrace();
            // The stream is null if its constructor threw, so no line position is known and the
            // message gets no line prefix.
            int lineCount = mis == null ? 0 : mis.getLineCount();
            throw toMolFormatException(ex0, lineCount);
        }
    }

    /**
     * Sets the queryMode in the handler, used on the next import of a
     * structure.
     * @param mode the boolean queryMode
     */
    public void setQueryMode(boolean mode) {
        queryMode = mode;
    }

}
