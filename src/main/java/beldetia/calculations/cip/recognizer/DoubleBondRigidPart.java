/*
 * A rigid part made of a single bond, stored as a bond index and resolved against the molecule on
 * each call. Atom membership, the opposite atom and its location all come from the bond's two
 * ends, and transform leaves coordinates unchanged.
 */
package beldetia.calculations.cip.recognizer;

import beldetia.struc.DPoint3;
import beldetia.struc.MoleculeGraph;

class DoubleBondRigidPart implements RigidPart {
    private MoleculeGraph molecule;
    private int bondIndex;

    public DoubleBondRigidPart(int bondIndex, MoleculeGraph molecule) {
        this.bondIndex = bondIndex;
        this.molecule = molecule;
    }

    @Override
    public int getOppositeAtom(int atomIndex) {
        // Returns -1 when atomIndex is not on the bond or when the other end has no bond besides
        // this one; for bond 3-5 with atom 5 bonded only to 3, asking for atom 3 gives -1.
        int facingAtomIdx = atomIndex == getAtomIndex1() ? getAtomIndex2() : (atomIndex == getAtomIndex2() ? getAtomIndex1() : -1);
        return facingAtomIdx > -1 && molecule.getAtom(facingAtomIdx).getBondCount() > 1 ? facingAtomIdx : -1;
    }

    private int getAtomIndex2() {
        return molecule.indexOf(molecule.getBond(bondIndex).getAtom2());
    }

    private int getAtomIndex1() {
        return molecule.indexOf(molecule.getBond(bondIndex).getAtom1());
    }

    @Override
    public boolean containsAtom(int atomIndex) {
        return getAtomIndex1() == atomIndex || getAtomIndex2() == atomIndex;
    }

    /**
     * Moving coordinates has no effect on this part.
     */
    @Override
    public void transform(DPoint3 vector, int fromAtomIndex, int toAtomIndex) {
    }

    @Override
    public boolean containsBond(int bondIndex) {
        return this.bondIndex == bondIndex;
    }

    @Override
    public boolean hasCommonBond(RigidPart rigidPart) {
        // Two parts share a bond exactly when the other part contains this part's single bond.
        return rigidPart.containsBond(bondIndex);
    }

    @Override
    public DPoint3 getAxisOtherEndLocation(int atomIndex) {
        return molecule.getAtom(getOppositeAtom(atomIndex)).getLocation();
    }

    @Override
    public String toString() {
        return "bond: " + bondIndex;
    }
}
