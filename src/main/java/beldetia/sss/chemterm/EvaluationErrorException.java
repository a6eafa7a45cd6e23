/*
 * Signals that the expression failed during evaluation, wrapping the cause.
 */
package beldetia.sss.chemterm;

public class EvaluationErrorException extends ChemTermEvaluationException {
	private static final long serialVersionUID = -1199925144758573017L;

	public EvaluationErrorException(Throwable cause) {
		super(cause);
	}
}
