package beldetia.sss.chemterm;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.util.StringUtil;

public class ChemTermExpressionFactory {

	/**
	 * Creates a chemical term expression filter from the given options.
	 * 
	 * @param chemTermsFilterOption the chemterm filter options to be used
	 * 
	 * @return a chemical filter implementation for the given options
	 * 
	 * @throws SearchException when the chemical term expression contains error
	 */
	public static ChemTermExpression createFilter(
			ChemTermsFilterOption chemTermsFilterOption) throws SearchException {
		// Never returns null: an empty or null expression yields the shared pass-everything
		// instance, so callers need no null check.
		ChemTermExpression result = null;
		
		String chemTermsFilterExpression = chemTermsFilterOption.getChemTermsFilter() ;
		String chemTermConfig = chemTermsFilterOption.getChemTermsFilterConfig() ;
		// Only the expression decides; a config given without an expression is ignored.
		if(StringUtil.isNullOrEmpty(chemTermsFilterExpression)) {
			result = NullChemTermExpression.INSTANCE ;
		} else {
			result = new DefaultChemTermExpression(chemTermsFilterExpression, chemTermConfig);
		}
		
		return result ;
	}

}
