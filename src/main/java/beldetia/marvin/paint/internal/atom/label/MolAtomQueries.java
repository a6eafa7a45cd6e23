/*
 * Answers bond-shape questions about one atom's connections to its ligands. Each query looks up
 * the bond from this atom to the given ligand. It then reads that bond's bold flag, its bond type,
 * or its stereo flag bits compared with the stereo value seen from this atom. A missing bond
 * counts as not bold, not a wedge start, and single.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.google.common.base.Preconditions;

class MolAtomQueries {

    private final MolAtom atom;

    MolAtomQueries(MolAtom atom) {
        Preconditions.checkNotNull(atom, "'atom' must be not null!");
        this.atom = atom;
    }

    boolean hasOnlyBoldLigandsAround() {
        MolAtom[] ligands = atom.getLigands();

        if (ligands.length > 0) {
            // The result is seeded from whether the first ligand is bold, so the first ligand must
            // be bold while every other may be bold or a wide bond start; no ligands gives false.
            boolean hasOnlyBondLigandsAround = isBoldBond(ligands[0]);

            for (MolAtom ligand : ligands) {
                hasOnlyBondLigandsAround &= isBoldBond(ligand) || hasWiderBondStart(ligand);
            }

            return hasOnlyBondLigandsAround;

        } else return false;
    }

    boolean hasWiderBondStart(MolAtom atom) {
        MolBond bondTo = this.atom.getBondTo(atom);

        if (bondTo == null) {
            return false;
        }

        // stereo flag bits: 16 and 32
        int flags = bondTo.getFlags();
        // True only when flag bit 16 is set and getStereo1 for this atom returns 32, or bit 32 is
        // set and it returns 16.
        boolean isUp = (flags & 16) == 16;
        boolean upDown = (flags & 32) == 32;
        int wedgeBondType = bondTo.getStereo1(this.atom);

        if (isUp && 32 == wedgeBondType) {
            return true;
        }

        if (upDown && 16 == wedgeBondType) {
            return true;
        }

        return false;
    }

    boolean isBondWiderThanSingle(MolAtom ligandAtom) {
        BondType bondType = getBondType(ligandAtom);

        boolean boldBond = isBoldBond(ligandAtom);

        // A bold bond counts as wider even when its type is single.
        if (BondType.DOUBLE.equals(bondType)
                || BondType.TRIPLE.equals(bondType)
                || BondType.SINGLE_OR_AROMATIC.equals(bondType)
                || BondType.SINGLE_OR_DOUBLE.equals(bondType)
                || BondType.DOUBLE_OR_AROMATIC.equals(bondType)
                || boldBond) {

            return true;

        } else {

            return false;
        }
    }

    private BondType getBondType(MolAtom atom) {
        MolBond bondTo = this.atom.getBondTo(atom);

        if (bondTo == null) {
            return BondType.SINGLE;
        }

        return bondTo.getBondType();
    }

    boolean isBoldBond(MolAtom atom) {
        MolBond bondTo = this.atom.getBondTo(atom);
        return bondTo != null && bondTo.isBold();
    }

    /**
     * Finds the first ligand whose direction lies within 90 degrees of the predefined angle and
     * returns whether its bond is bold or wider than single.
     */
    boolean hasWiderLigandAround(double angleAsDegree) {
        for (MolAtom ligandAtom : this.atom.getLigands()) {
            double angle = getLigandAtomAngle(ligandAtom);
            // getLigandAtomAngle measures from the ligand to this atom; adding π turns that into
            // the direction from this atom to the ligand, expressed in degrees within 0..360.
            double ligandAtomAngle = Math.toDegrees(Angles.normalizeAngle(angle + Math.PI));

            // Open window of 90 degrees on each side, compared on unwrapped values: a ligand at
            // 350 and a query of 10 do not match, because 350 − 90 = 260 is not below 10.
            if (ligandAtomAngle + 90 > angleAsDegree && ligandAtomAngle - 90 < angleAsDegree) {

                // The first ligand inside the window decides the result; later ligands are not
                // examined.
                return this.isBoldBond(ligandAtom) || this.isBondWiderThanSingle(ligandAtom);
            }
        }
        return false;
    }

    private double getLigandAtomAngle(MolAtom ligandAtom) {
        DPoint3 atomLocation = this.atom.getLocation();
        atomLocation.subtract(ligandAtom.getLocation());
        return Math.atan2(atomLocation.y, atomLocation.x);
    }
}
