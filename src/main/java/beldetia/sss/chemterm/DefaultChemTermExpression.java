/*
 * Evaluates a chemical term expression string against molecules by compiling it into a ChemJEP and
 * running it on a SearchContext that holds the target, and optionally the query and hit.
 * Compilations without a config are cached per thread, keyed by the expression text; with a
 * config, each evaluation compiles anew. A ParseException raised while compiling or evaluating is
 * sorted by its message text into a more specific ChemTermEvaluationException subtype or a
 * LicenseException, so callers can tell a missing hit apart from other failures.
 */
package beldetia.sss.chemterm;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.license.LicenseException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public final class DefaultChemTermExpression implements ChemTermExpression {
	/**
	 * Each thread gets its own map, so a cached ChemJEP is only reused by the thread that compiled
	 * it.
	 */
	private static ThreadLocal<Map<String, ChemJEP>> chemJEPCache = new ThreadLocal<Map<String, ChemJEP>>() {
		@Override
		protected Map<String, ChemJEP> initialValue() {
			return new HashMap<String, ChemJEP>() ;
		}
	};

	private final String chemTermExpression ;
	private final String chemTermConfig ;

	public DefaultChemTermExpression(String expression, String config) {		
		// The expression is required; a null config selects the cached compilation path in
		// getChemJEP.
		Preconditions.checkNotNull(expression) ;
		
		chemTermExpression = expression ;
		chemTermConfig = config ;
	}

	/* (non-Javadoc)
	 * @see beldetia.sss.chemterm.ChemTermExpression#evaluate(beldetia.struc.Molecule)
	 */
	@Override
	public boolean evaluate(Molecule target)
			throws ChemTermEvaluationException {
		SearchContext searchContext = new SearchContext() ;
		searchContext.setTarget(target) ;
		
		try {
			// Only the target is set, so an expression that refers to the query or hit fails here
			// with a parse error.
			return getChemJEP(chemTermExpression, chemTermConfig).evaluate_boolean(searchContext) ;
		} catch (ParseException e) {
			handleParseException(e) ;
			// Unreachable because handleParseException throws on every branch; the return exists
			// only for Java's definite-return rule.
			return true ;
		}
	}

	/* (non-Javadoc)
	 * @see beldetia.sss.chemterm.ChemTermExpression#evaluate(beldetia.struc.Molecule, beldetia.struc.Molecule)
	 */
	@Override
	public boolean evaluate(Molecule query, Molecule target)
			throws ChemTermEvaluationException {
		SearchContext context = new SearchContext() ;
		context.setQuery(query) ;
		context.setTarget(target) ;
		try {
			return getChemJEP(chemTermExpression, chemTermConfig).evaluate_boolean(context) ;
		} catch (ParseException e) {
			handleParseException(e) ;
			return true ;
		}
	}

	/* (non-Javadoc)
	 * @see beldetia.sss.chemterm.ChemTermExpression#evaluate(beldetia.struc.Molecule, beldetia.struc.Molecule, int[])
	 */
	@Override
	public boolean evaluate(Molecule query, Molecule target, int[] hit)
			throws ChemTermEvaluationException {
		// Unlike the other overloads, a null hit is rejected up front with a NullPointerException.
		Preconditions.checkNotNull(hit) ;
		SearchContext context = new SearchContext() ;
		context.setQuery(query) ;
		context.setTarget(target) ;
		context.setHit(hit) ;
		
		try {
			return getChemJEP(chemTermExpression, chemTermConfig).evaluate_boolean(context) ;
		} catch (ParseException e) {
			handleParseException(e) ;
			return true ;
		}
	}
	
	/**
	 * The tests run in a fixed order: missing hit, then license, then evaluation error, else
	 * generic. A message matching several tests gets the first one.
	 */
	private void handleParseException(ParseException e) throws ChemTermEvaluationException {
		if(isMissingHitException(e)) 
			throw new MissingHitArgumentException(e) ;
		else if(isLicenseException(e)) 
			throw new LicenseException(e.getMessage()) ;
		else if(isEvaluationError(e))
			throw new EvaluationErrorException(e) ;
		else
			throw new ChemTermEvaluationException(e) ;		
	}
	
	private static boolean isLicenseException(ParseException e) {
		return e.getMessage().toLowerCase().indexOf("license") != -1 ;
	}
	
	/**
	 * Example: a message with "Undefined symbols" and a lone h counts, but one naming only hcount
	 * does not, since h is not a whole word there and neither hit nor hm appears.
	 */
	private static boolean isMissingHitException(ParseException e) {
		String message = e.getMessage() ;
		// Any message that says undefined symbols counts if it names the hit; the last test
		// matches h only as a whole symbol name.
		return message.contains("Undefined symbols") && (message.contains("hit") || message.contains("hm") || message.matches("(?s).*\\bh\\b.*")) ;
	}
	
	/**
	 * Relies on this exact message prefix; any other wording falls through to the generic
	 * ChemTermEvaluationException.
	 */
	private static boolean isEvaluationError(ParseException e) {
		return e.getMessage().startsWith("Error while evaluating expression:") ;
	}

	private ChemJEP getChemJEP(String chemTermExpression, String config) throws ParseException {
		Map<String, ChemJEP> cache = chemJEPCache.get() ;
		ChemJEP chemJEP = null ;
		
		// The cache key is the expression text only, so results compiled with a config are not
		// stored and are rebuilt on every call.
		if(config == null) {
			chemJEP = cache.get(chemTermExpression) ;
			if(chemJEP == null) {
				Evaluator evaluator = new Evaluator() ;
				chemJEP = evaluator.compile(chemTermExpression, SearchContext.class) ;
				cache.put(chemTermExpression, chemJEP) ;
			}			
		} else {
			Evaluator evaluator = new Evaluator(config, null) ;
			chemJEP = evaluator.compile(chemTermExpression, SearchContext.class) ;
		}
		
		return chemJEP ;
	}

	@Override
	public String toString() {
		// Returns the expression text only, without the config.
		return chemTermExpression;
	}
	
	
}
