package beldetia.marvin.modelling.mm.mmff94;

/**
 * Thrown when the MMFF94 force field cannot be set up for a molecule.
 */
public class MMFF94Exception extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message gives the reason the setup failed.
     */
    public MMFF94Exception(String message) {
        super(message);
    }
}
