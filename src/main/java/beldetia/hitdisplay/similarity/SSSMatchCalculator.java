/*
 * Finds a substructure match of the standardized query in the standardized target, giving the atom
 * mapping that the base class builds its match from. Both molecules are cloned before the search,
 * and a SearchException is rethrown unchecked as IllegalStateException.
 */
package beldetia.hitdisplay.similarity;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;

/**
 * Class computes a match according to a SSS-type search algorithm.
 */
class SSSMatchCalculator extends SimilarityMatchCalculator {

    public SSSMatchCalculator(SimilarityStandardizer qs,
                              SimilarityStandardizer ts) {
        super(qs, ts);
    }

    /** {@inheritDoc} */
    @Override
    int[] calculateHit() {
        MolSearch ms = new MolSearch();
        ms.setSearchOptions(new MolSearchOptions(2));

        ms.setQuery(querySource.getStandardMol().cloneMoleculeWithDocument());

        ms.setTarget(targetSource.getStandardMol().cloneMoleculeWithDocument());

        try {
            return ms.findFirst();
        } catch (SearchException se){
            throw new IllegalStateException(se);
        }
    }
}
