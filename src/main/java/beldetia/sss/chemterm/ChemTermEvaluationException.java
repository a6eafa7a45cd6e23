/*
 * Checked exception for failures while evaluating a chemical term expression, optionally wrapping
 * the underlying cause.
 */
package beldetia.sss.chemterm;

public class ChemTermEvaluationException extends Exception {
	private static final long serialVersionUID = 7176475406282364253L;

	public ChemTermEvaluationException() {}
	
	public ChemTermEvaluationException(Throwable cause) {
		super(cause);
	}
}
