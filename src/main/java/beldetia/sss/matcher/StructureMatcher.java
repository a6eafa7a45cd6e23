package beldetia.sss.matcher;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.transformation.Transformer;

/**
 * The atom-by-atom matching of a query in a target, as the search classes drive it.
 */
public interface StructureMatcher {

    /**
     * @param query the query molecule
     * @param excludedQueryAtoms query atoms left out of the matching, or null
     */
    void setQuery(Molecule query, int[] excludedQueryAtoms);

    /**
     * @param target the target
     * @param excludedTargetAtoms target atoms no query atom may match, or null
     */
    void setTarget(ChemicalStructure target, int[] excludedTargetAtoms);

    /**
     * @param transformer applied to the targets (and its aromatization to the query), or null
     */
    void setTransformer(Transformer transformer);

    /**
     * Whether the query has at least one hit in the target.
     */
    boolean isMatching() throws SearchException;

    /**
     * Starts the hit enumeration over and returns its first hit, or null when there is none.
     */
    SearchHit findFirstHit() throws SearchException;

    /**
     * The hit after the last one returned, or null once the hits are used up or the search was
     * stopped.
     */
    SearchHit findNextHit() throws SearchException;

    /** Interrupts a running search; it then returns no more hits. */
    void stop();

    /** Removes the pre-mapped atom pairs. */
    void clearMatch();

    /**
     * Pre-maps a query atom on a target atom; every hit will contain the pair.
     *
     * @param queryAtomIndex the query atom
     * @param targetAtomIndex the target atom
     */
    void addMatch(int queryAtomIndex, int targetAtomIndex);

    /**
     * The environment string handed to the license check.
     */
    void setLicenseEnvironment(String env);

    /**
     * @param origTargetMayBeMarkush whether the original target may be handled as Markush
     */
    void setOrigTargetMayBeMarkush(boolean origTargetMayBeMarkush);
}
