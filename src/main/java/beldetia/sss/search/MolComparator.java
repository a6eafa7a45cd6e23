package beldetia.sss.search;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * A user defined comparator that the search consults, after its own checks, for each pair of
 * query and target atoms and bonds it would match. Subclasses override the checks they need.
 */
@PublicAPI
public abstract class MolComparator {

    /**
     * Null until setQuery and setTarget are called; the checks receive only indexes, so subclasses
     * look up atoms and bonds through these molecules.
     */
    protected Molecule query;
    protected Molecule target;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /**
     * @param queryAtom the query atom index
     * @param targetAtom the target atom index
     * @return whether the atoms may match
     */
    public boolean compareAtoms(int queryAtom, int targetAtom) {
        // Accepting every pair by default lets a subclass override only the check it needs.
        return true;
    }

    /**
     * @param queryBond the query bond index
     * @param targetBond the target bond index
     * @return whether the bonds may match
     */
    public boolean compareBonds(int queryBond, int targetBond) {
        return true;
    }
}
