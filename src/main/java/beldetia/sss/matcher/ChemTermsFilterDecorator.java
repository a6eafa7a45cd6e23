/*
 * Wraps another structure matcher so that only hits passing a chemical term filter are returned.
 * Each hit request first evaluates the filter on the query and the whole target. A false result
 * ends the request with no hit. A MissingHitArgumentException instead switches to pulling hits
 * from the wrapped matcher one by one and testing the filter on each mapping. setQuery and
 * setTarget must be called before searching, because the filter reads the stored query and target.
 */
package beldetia.sss.matcher;

import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.ChemTermExpression;
import beldetia.sss.chemterm.ChemTermExpressionFactory;
import beldetia.sss.chemterm.EvaluationErrorException;
import beldetia.sss.chemterm.MissingHitArgumentException;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

import java.util.Arrays;

/**
 * A search delegator class that decorates {@link StructureMatcher}s.
 * The ChemTermsFilterDecorator filters hits using a {@link ChemTermExpression}
 * on the final result.
 *
 */
public class ChemTermsFilterDecorator extends ForwardingStructureMatcher {
	private StructureMatcher matcher ;
	private ChemTermExpression filter ;
	private Molecule query ;
	private ChemicalStructure target ;
	private ChemTermsFilterOption searchOptions ;
	/**
	 * Search type from the options; only the value 6 makes hits be inverted before filtering.
	 */
	private int searchType ;
	
	
	public ChemTermsFilterDecorator(StructureMatcher decorated, ChemTermsFilterOption chemTermsFilterOption,
			int searchType) throws SearchException {
		matcher = decorated ;
		searchOptions = chemTermsFilterOption ;
		this.searchType = searchType ;
		// The factory may return the always-true null expression when the option holds no filter
		// text.
		filter = ChemTermExpressionFactory.createFilter(chemTermsFilterOption) ;
	}


	public StructureMatcher delegate() {
		return matcher ;
	}

	public boolean isMatching() throws SearchException {
		// Goes through findFirstHit, so it restarts hit enumeration on the wrapped matcher and
		// applies the same filtering.
		return findFirstHit() != null;
	}

	public SearchHit findFirstHit() throws SearchException {
		return filterHits(new FindFirstHitProvider(matcher)) ;
	}

	public SearchHit findNextHit() throws SearchException {
		return filterHits(new FindNextHitProvider(matcher)) ;
	}

	private SearchHit filterHits(HitProvider hitProvider) throws SearchException {
		boolean chemTermFilterNeedsHit = false;

		try {
			// The filter is evaluated again on every call, including findNextHit. Without a hit
			// argument, an expression that needs one raises MissingHitArgumentException instead of
			// giving an answer.
			if(!filter.evaluate(query, target.asMolecule())) {
				return null ;
			}
		} catch (MissingHitArgumentException e) {
			chemTermFilterNeedsHit = true ;
		} catch (ChemTermEvaluationException e) {
			handleChemTermException(e) ;
			return null ;
		}

		SearchHit result = null ;
		if(chemTermFilterNeedsHit) {
			SearchHit hitBeingFiltered = null ;
			// Skips rejected hits until one passes, or until the wrapped matcher returns null once
			// it runs out.
			while(true) {
				hitBeingFiltered = hitProvider.getNextHit() ;
				if(hitBeingFiltered == null)
					break ;

				if(applyChemTermFilter(hitBeingFiltered)) {
					result = hitBeingFiltered ;
					break ;
				}
			}
		} else {
			// The whole-molecule filter passed and needs no hit, so the next hit is returned
			// without further checks.
			result = hitProvider.getNextHit() ;
		}

		return result ;
	}

	protected boolean applyChemTermFilter(SearchHit hit) throws SearchException {
		// A null hit counts as passing.
		if(hit == null) {
			return true ;
		}

		int[] hitForChemTermFilter = transformHitForChemTermFilter(hit) ;
		try {
			return filter.evaluate(query, target.asMolecule(), hitForChemTermFilter) ;
		} catch (ChemTermEvaluationException e) {
			handleChemTermException(e) ;
			return false ;
		}
	}

	private int[] transformHitForChemTermFilter(SearchHit hit) {
		int[] singleHit = hit.getSingleHit() ;
		int[] result ;
		// search type 6: the hit is inverted to map query atoms
		if(searchType == 6) {
			//transform hit array
			int[] invSingleHit = new int[query.getAtomCount()];
			// Query atoms with no mapped target atom keep MAX_VALUE. Example: with singleHit {-1,
			// 0, 2} and three query atoms, the result is {1, MAX_VALUE, 2}.
			Arrays.fill(invSingleHit, Integer.MAX_VALUE);
			for (int i = 0; i < singleHit.length; ++i) {
				// Negative entries mark unmapped positions and are skipped; every other value must
				// be below the query atom count.
				if (singleHit[i] >= 0) {
					invSingleHit[singleHit[i]] = i;
				}
			}

			result = invSingleHit;
		} else {
			// Other search types pass the array exactly as getSingleHit returns it.
			result = singleHit;
		}

		return result;
	}

	private void handleChemTermException(ChemTermEvaluationException e) throws SearchException {
		// When exceptions are not ignored, only EvaluationErrorException is escalated; other
		// failures return normally, and callers treat them as a rejection.
		if(!searchOptions.isIgnoreCTExceptions()) {
			if(e instanceof EvaluationErrorException)
				throw new SearchException(e) ;
		}
	}

	@Override
	public void setQuery(Molecule query, int[] excludedQueryAtoms) {
		// Both setters keep the reference for the filter and forward the call to the wrapped
		// matcher.
		this.query = query ;
		matcher.setQuery(query, excludedQueryAtoms);
	}

	@Override
	public void setTarget(ChemicalStructure target, int[] excludedTargetAtoms) {
		this.target = target ;
		matcher.setTarget(target, excludedTargetAtoms) ;
	}


	private static interface HitProvider {
		SearchHit getNextHit() throws SearchException ;
	}

	/**
	 * Always asks for the next hit, continuing the wrapped matcher's current enumeration.
	 */
	private static class FindNextHitProvider implements HitProvider {
		private StructureMatcher matcher ;

		public FindNextHitProvider(StructureMatcher matcher) {
			this.matcher = matcher ;
		}

		@Override
		public SearchHit getNextHit() throws SearchException {
			return matcher.findNextHit() ;
		}

	}

	private static class FindFirstHitProvider implements HitProvider {
		private StructureMatcher matcher ;
		/**
		 * Sends the first request to findFirstHit and all later ones to findNextHit, so the
		 * skipping loop in filterHits continues on from the first hit.
		 */
		private boolean firstProvided ;

		public FindFirstHitProvider(StructureMatcher matcher) {
			this.matcher = matcher ;
			firstProvided = false ;
		}

		@Override
		public SearchHit getNextHit() throws SearchException {
			if(firstProvided) {
				return matcher.findNextHit() ;				
			} else {
				firstProvided = true ;
				return matcher.findFirstHit() ;
			}
		}
	}
}
