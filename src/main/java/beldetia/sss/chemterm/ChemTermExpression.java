package beldetia.sss.chemterm;

import beldetia.struc.Molecule;

/**
 * Filter evaluated per search; every overload returns true when the structure passes and false
 * when it must be dropped. The three overloads differ only in how much of the search context
 * (query, target, hit) the expression can see.
 */
public interface ChemTermExpression {
	/**
	 * Evaluates the parsed chemterm expression on the target molecule.
	 * 
	 * @param target the molecule to be evaluated on
	 * 
	 * @return the boolean result of the evaluation
	 * @throws ChemTermEvaluationException if there was an error during the evaluation
	 */
	boolean evaluate(Molecule target) throws ChemTermEvaluationException ;
	
	/**
	 * Evaluates the parsed chemterm expression on the target molecule, where the query
	 * part is changed to another query.
	 * 
	 * @param query a query molecule to be used in place of the original query. 
	 * @param target the molecule to be evaluated on
	 * 
	 * @return the boolean result of the evaluation
	 * @throws ChemTermEvaluationException if there was an error during the evaluation
	 */
	boolean evaluate(Molecule query, Molecule target) throws ChemTermEvaluationException ;
	
	/**
	 * Evaluates the parsed chemterm expression on the target molecule, using the
	 * query and hit specified.
	 * 
	 * @param query the query molecule to use (in place of the original)
	 * @param target the target molecule to use (in place of the original)
	 * @param hit the current hit (if hitM, atom mapping from target to query indices) 
	 * 
	 * @return the boolean result of the evaluation
	 * @throws ChemTermEvaluationException if there was an error during the evaluation
	 */
	boolean evaluate(Molecule query, Molecule target, int[] hit) throws ChemTermEvaluationException ;
}
