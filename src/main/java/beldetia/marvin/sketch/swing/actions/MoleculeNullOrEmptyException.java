/*
 * Checked exception for a molecule that is null or empty, offering the four standard Exception
 * constructor forms for message and cause.
 */
package beldetia.marvin.sketch.swing.actions;

public class MoleculeNullOrEmptyException extends Exception {
	private static final long serialVersionUID = 1L;

	public MoleculeNullOrEmptyException() {
		
	}
	
	public MoleculeNullOrEmptyException(String message) {
		super(message);
	}
	
	public MoleculeNullOrEmptyException(Throwable cause) {
		super(cause);
	}
	
	public MoleculeNullOrEmptyException(String message, Throwable cause) {
		super(message, cause);
	}
}
