package beldetia.core.calculations.valencecheck;

/**
 * This exception is thrown if the valence calculator cannot handle the given input.
 * 
 * @see ValenceCalculator#calculateFreeValenceElectronCount(MoleculeWithValence, Object)
 * 
 */
public class ValenceException extends Exception {
	/**
	 * Checked base type for every failure the valence calculator reports.
	 */
	public ValenceException() { }

	public ValenceException(String message) {
		super(message);
	}

	public ValenceException(Throwable cause) {
		super(cause);
	}

	public ValenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
