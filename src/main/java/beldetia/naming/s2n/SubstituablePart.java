package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Part that has substituent prefixes
 */
abstract class SubstituablePart extends Part {

    /** SubstituablePart which copies properties from molecule */
    SubstituablePart(Molecule m) {
        super(m);
    }

    /** SubstituablePart which is based on a part of the molecule */
    SubstituablePart(MolAtom root) {
        super(root);
    }

    void addSubstituents(List<Part> substituents) {
        if (substituents == null) {
            return;
        }
        addSubstituents(substituents.toArray(new Part[substituents.size()]));
    }

    /**
     * Sets this part as parent of every new substituent and appends them after any existing ones;
     * the prefix name is reset because it depends on them.
     */
    void addSubstituents(Part[] newSubstituents) {
        var i = newSubstituents.length;
        while (--i >= 0) {
            newSubstituents[i].setParent(this);
        }
        if (substituents == null) {
            substituents = newSubstituents;
        } else {
            var oldSubstituents = substituents;
            substituents = new Part[oldSubstituents.length + newSubstituents.length];
            System.arraycopy(oldSubstituents, 0, substituents, 0, oldSubstituents.length);
            System.arraycopy(newSubstituents, 0, substituents, oldSubstituents.length, newSubstituents.length);
        }
        resetPrefixName();
    }

    private static final Part[] NO_SUBSTITUENTS = new Part[0];

    /**
     * Returns a shared empty array rather than null when there are no substituents.
     */
    Part[] getSubstituents() {
        return substituents == null ? NO_SUBSTITUENTS : substituents;
    }

    /** Attaches the substituent to this part; the root is not used. */
    @Override
    void addSubstituent(Part substituent, int root) {
        addSubstituents(new Part[] { substituent });
    }

    Part[] substituents;

}
