package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Determines saturation and unsaturation of parts, including the positions
 * of the latter, and records them as modifiers.
 */
abstract class SaturationAnalyser {
    static final int saturated = 1;
    static final int unsaturated = 2;


    /**
     * Determines the modifications to be applied to the part's base;
     * depending on the part, either all bonds or only saturated atoms and
     * stereo bonds are recorded.
     *
     * @param atomIndexMap Converts atom indices of the original molecule
     *                     to the indices of the final part.
     * @param exclude List of atoms which should not be regarded as
     *                saturation defects.
     */
    static void analyse(SimplePart part, int[] atomIndexMap, IntVector exclude,
                        Modifiers modifiers) {
        Molecule m = part.originalMolecule;
        boolean findBonds;
        boolean stereoOnly;
        // Parts that do not print bonds as suffixes record saturated atoms and, at most, stereo
        // bonds; the other parts record every non-single bond.
        if (!part.printBondsAsSuffixes()) {
            addSaturatedAtoms(part.originalMolecule, part.hasSaturatedBase(),
                              exclude, atomIndexMap, modifiers);
            findBonds = part.printBondStereochemistry();
            stereoOnly = true;
        } else {  // need all bonds
            findBonds = true;
            stereoOnly = false;
        }
        if (findBonds) {
            findBonds(m, atomIndexMap,
                      modifiers, stereoOnly);
        }
    }

    /** As above, without index mapping and excluded atoms. */
    static void analyse(SimplePart part, Modifiers modifiers) {
        Molecule m = part.originalMolecule;

        boolean findBonds;
        boolean stereoOnly;
        if (!part.printBondsAsSuffixes()) {
            addSaturatedAtoms(m, part.hasSaturatedBase(), null, null,
                              modifiers);
            findBonds = part.printBondStereochemistry();
            stereoOnly = true;
        } else {  // need all bonds
            findBonds = true;
            stereoOnly = false;
        }
        if (findBonds) {
            findBonds(m, null, modifiers, stereoOnly);
        }
    }


    /**
     * Checks whether a molecule is fully saturated.
     *
     * @return {@link #saturated} for molecules containing single bonds only;
     *         {@link #unsaturated} <i>otherwise</i>.
     */
    static int saturation(Molecule m) {
        // The value 1 equals saturated, so a molecule with no bonds counts as saturated.
        int res = 1;
        for (int i = m.getBondCount(); --i >= 0; ) {
            MolBond b = m.getBond(i);
            final int type = b.getType();
            if (type != 1) {  // non-single bond found
                res = unsaturated;
            }
        }
        return res;
    }


    /** Checks whether the molecule contains only single and double bonds,
        without two consecutive bonds of the same type between atoms of
        at most two bonds each. */
    static boolean isMancude(Molecule m) {
        int last = -1;  // type of bond processed most recently
        int type = -1;  // type of current bond
        for (int i = m.getBondCount(); --i >= 0; ) {
            MolBond b = m.getBond(i);
            type = b.getType();
            if (type != 1 && type != 2) {
                return false;
            }
            // Two consecutive bonds of the same type count against the molecule only when both
            // atoms are chain-like, with at most two bonds and a valence other than 2.
            // "Consecutive" means adjacent in bond index order, not adjacent in the structure.
            if (last != -1  // not first bond
                    && b.getAtom1().getValence() != 2
                    && b.getAtom1().getBondCount() <= 2
                    && b.getAtom2().getValence() != 2
                    && b.getAtom2().getBondCount() <= 2
                    && type == last) {
                return false;
            }
            last = type;
        }
        return true;
    }

    static boolean isSaturated(Molecule m) {
        for (int i = m.getBondCount(); --i >= 0; ) {
            MolBond b = m.getBond(i);
            if (b.getType() != 1) {
                return false;
            }
        }
        return true;
    }

    static boolean hasTripleBond(Molecule m) {
        for (int i = m.getBondCount(); --i >= 0; ) {
            MolBond b = m.getBond(i);
            if (b.getType() == 3) {
                return true;
            }
        }
        return false;
    }


    /**
     * Finds the atoms of <i>m</i> which are saturated (bearing only single
     * bonds and having implicit hydrogens, a radical or an ionic state),
     * and the atoms bearing a triple bond.
     *
     * @param exclude Indices of atoms to be ignored, or <i>null</i>.
     * @param atomIndexMap Converts indices of <i>m</i> to the indices of
     *                     the final part, or <i>null</i>.
     */
    private static void addSaturatedAtoms(Molecule m, boolean saturatedBase,
                                          IntVector exclude, int[] atomIndexMap,
                                          Modifiers modifiers)
    {
        // A saturated base on a molecule with only single bonds has nothing to report.
        if (saturatedBase && isSaturated(m)) {
            return;
        }

        IntVector saturated = new IntVector();
        IntVector desaturated = new IntVector();
        atom:
        for (int i = m.getAtomCount(); --i >= 0; ) {
            if (exclude != null && exclude.contains(i)) {
                continue;
            }
            MolAtom a = m.getAtom(i);

            for (int e = a.getBondCount(); --e >= 0; ) {
                MolBond b = a.getBond(e);
                // An atom with a triple bond is recorded as desaturated even if it has other
                // multiple bonds, because the triple bond ends the scan as soon as it is found.
                if (b.getType() == 3) {
                    desaturated.add(i);
                    continue atom;
                } else if (b.getType() != 1) {
                    // An atom with a double or aromatic bond is neither saturated nor desaturated.
                    continue atom;
                }
            }

            // The ionic type is read before the atom may be swapped for its original, but the
            // hydrogen count and the radical check use the swapped atom.
            final int ionicType = Chem.getIonicType(a);
            if (!State.getOptions().indicateSubstitutedHydrogens) {
                a = SubmoleculeBuilder.originalAtom(a);
            }
            if (a.getImplicitHcount() == 0 && !Chem.isRadical(a)
                    && (ionicType == 0 || ionicType == 2)) {
                continue;
            }

            saturated.add(i);
        }

        if (!saturated.isEmpty()) {
            int[] sat = saturated.toArray();
            if (atomIndexMap != null) {
                sat = Util.apply(atomIndexMap, sat);
            }
            modifiers.addSaturatedAtoms(sat);
        }
        if (!desaturated.isEmpty()) {
            int[] desat = desaturated.toArray();
            if (atomIndexMap != null) {
                desat = Util.apply(atomIndexMap, desat);
            }
            modifiers.addDesaturatedAtoms(desat);
        }
    }


    private static void findBonds(Molecule m, int[] map,
                                  Modifiers modifiers,
                                  boolean stereoOnly)
    {
        for (int i = m.getBondCount(); --i >= 0; ) {
            MolBond bond = m.getBond(i);
            if (stereoOnly && !hasSpecificStereochemitry(bond)) {
                continue;
            }
            final int type = bond.getType();
            // skip single bonds and bonds with the 0x800 stereo flag
            if (type == 1 || (bond.getFlags() & 0xc00) == 2048) {
                continue;
            }

            int atom1 = m.indexOf(bond.getAtom1());
            int atom2 = m.indexOf(bond.getAtom2());
            if (map != null) {
                // The map converts original-molecule indices to part indices, so it has to cover
                // every atom that a bond in m touches.
                atom1 = map[atom1];
                atom2 = map[atom2];
            }
            modifiers.addBond(type, atom1, atom2);
        }
    }

    private static boolean hasSpecificStereochemitry(MolBond bond) {
        return Modifiers.getBondStereo(bond) != 0;
    }
}
