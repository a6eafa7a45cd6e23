/*
 * Signals that the expression needs a hit mapping that was not supplied, wrapping the cause.
 */
package beldetia.sss.chemterm;

public class MissingHitArgumentException extends
	ChemTermEvaluationException {
	private static final long serialVersionUID = 195277571093547704L;

	public MissingHitArgumentException() { 
		super() ;
	}
	
	public MissingHitArgumentException(Throwable e) {
		super(e) ;
	}
}
