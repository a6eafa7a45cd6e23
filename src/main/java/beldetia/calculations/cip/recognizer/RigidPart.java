/*
 * A rigid group of atoms, queried by atom and bond index for membership, for the atom across its
 * axis and for that atom's location.
 */
package beldetia.calculations.cip.recognizer;

import beldetia.struc.DPoint3;

interface RigidPart {
    int getOppositeAtom(int atomIndex);
    boolean containsAtom(int atomIndex);
    boolean containsBond(int bondIndex);
    void transform(DPoint3 vector, int beginAtomIndex, int endAtomIndex);

    boolean hasCommonBond(RigidPart rigidPart);

    DPoint3 getAxisOtherEndLocation(int atomIndex);
}
