/*
 * An unchecked exception for contradictory molecule data, thrown by setEnhancedStereo when stereo
 * groups already exist, so callers need no throws clause.
 */
package beldetia.struc.builders;

public class InconsistentMoleculeException extends RuntimeException {

    public InconsistentMoleculeException() {
    }

    public InconsistentMoleculeException(String message, Throwable cause) {
        super(message, cause);
    }

    public InconsistentMoleculeException(String message) {
        super(message);
    }

    public InconsistentMoleculeException(Throwable cause) {
        super(cause);
    }

}
