/*
 * Turns each incoming fragment into one fragment per enumerated form of its query. For each
 * upstream fragment, the target is standardized in place and the new-to-old atom order is stored.
 * Every query enumerant is then standardized too and placed on a semiClone.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.enumeration.SearchEnumerator;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

public class XQueryEnumerator extends AbstractPipelineEnumeratorElement<HitFragment> {
    /**
     * Starts with bit 8 set, and the constructor ORs in the options derived from the search
     * settings.
     */
    private int enumeratedFeatures = 8;
    private SearchEnumerator enumerator;
    private Standardizer standardizer;

    XQueryEnumerator(SearchSettings searchSettings, Standardizer standardizer) {
        boolean isTautomerEnumeration = searchSettings.isTautomerEnumerationNeeded();
        // Equality comparison applies when a tautomer transformation mode is set and the search
        // type is not 2; in that case the vague bond level is forced to 0.
        boolean isTautomerEqualityComparison = searchSettings.getTautomerSearchTransformationMode() != null &&
            searchSettings.getSearchOptions().getSearchType() != 2;
        int vagueBondLevel = isTautomerEqualityComparison ? 0 : searchSettings.getSearchOptions().getVagueBondLevel();

        enumeratedFeatures |= SearchUtil.getEnumerationOption(
            searchSettings.getSearchOptions().isExactQueryAtomMatching(),
            searchSettings.getSearchOptions().isExactBondMatching(),
            isTautomerEnumeration,
            vagueBondLevel);

        this.standardizer = standardizer;
    }

    @Override
    protected HitFragment loadNextElement() {

        try {
            // Loads upstream fragments until one has an enumerator with elements left, so a
            // fragment whose query yields no enumerant is skipped.
            while ((enumerator == null || !enumerator.hasMoreElements()) && source.hasNext()) {
                baseHit = source.getNext();
                int[] standOrder = standardizeTarget(baseHit.getTarget());
                baseHit.setStandOrder(standOrder);
                enumerator = new SearchEnumerator(enumeratedFeatures, baseHit.getQuery());
            }
            if(enumerator == null || !enumerator.hasMoreElements()) {
                return null;
            }
            Molecule m = enumerator.nextElement();
            standardizer.standardize(m);
            assert m != null;

            HitFragment h = baseHit.semiClone();
            h.setQuery(m);
            return h;

        } catch (SearchException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected int[] standardizeTarget(Molecule mol) throws SearchException {
        standardizer.standardize(mol);
        return standardizer.getNewToOld();
    }

}
