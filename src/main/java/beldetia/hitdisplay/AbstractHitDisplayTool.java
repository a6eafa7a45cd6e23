/*
 * Base class for hit display tools. Each tool produces display molecules one hit at a time through
 * getNextHit. The tools share a standardizer, a searcher and a list of hit index arrays that grows
 * as hits are produced. Licensing calls are passed on to the searcher, so a subclass must assign
 * it before they are used.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.license.Licensable;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public abstract class AbstractHitDisplayTool implements Licensable {
    protected Molecule target;
    protected Standardizer standardizer;
    protected BaseMolSearch searcher = null;
    /**
     * Starts empty. HitDisplayToolWithGraphSearchNotMarkush appends one extended atom index array
     * for each hit it returns.
     */
    protected ArrayList<int[]> hitIndexes = new ArrayList<int[]>();

    public AbstractHitDisplayTool(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    protected void standardizeQuery(Molecule mol) throws SearchException {
        standardizer.standardize(mol);
    }

    /**
     * Standardizes mol in place and returns the standardizer's new-to-old atom index map, which
     * callers use to translate hit indexes back to the unstandardized atom order.
     */
    protected int[] standardizeTarget(Molecule mol) throws SearchException {
        standardizer.standardize(mol);
        return standardizer.getNewToOld();
    }

    public abstract Molecule getNextHit() throws SearchException, SupergraphException;

    public abstract int getADeprecatedMaxHitCountValue();

    public boolean isLicensed() {
        return searcher.isLicensed();
    }

    public void setLicenseEnvironment(String env) {
        // One named environment string is redirected to a different environment. Every other value
        // is passed to the searcher unchanged.
        if (env.equalsIgnoreCase("InstantJChemLicenseEnvironment")) {
            searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        } else {
            searcher.setLicenseEnvironment(env);
        }
    }

    /**
     * Returns the atom indexes of the hits.
     * This method is normally called after getNextHit().
     * @return a list of hit index arrays
     */
    public ArrayList<int[]> getHitIndexes() {
        return hitIndexes;
    }

    public void setHitIndexes(ArrayList<int[]> hitIndexes) {
        this.hitIndexes = hitIndexes;
    }
}
