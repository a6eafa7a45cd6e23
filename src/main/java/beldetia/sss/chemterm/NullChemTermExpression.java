/*
 * Filter used when no expression is set: every evaluate overload accepts any molecules and hit and
 * returns true without throwing.
 */
package beldetia.sss.chemterm;

import beldetia.struc.Molecule;

public final class NullChemTermExpression implements ChemTermExpression {

	/**
	 * Shared singleton; the class holds no per-instance state, so one instance serves all callers.
	 */
	public static final NullChemTermExpression INSTANCE = new NullChemTermExpression() ;
	
	@Override
	public boolean evaluate(Molecule query, Molecule target)
			throws ChemTermEvaluationException {
		return true;
	}

	@Override
	public boolean evaluate(Molecule query, Molecule target, int[] hit)
			throws ChemTermEvaluationException {
		return true;
	}

	@Override
	public boolean evaluate(Molecule target)
			throws ChemTermEvaluationException {
		return true;
	}
	
	
}
