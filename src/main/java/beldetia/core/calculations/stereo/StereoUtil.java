/*
 * Gathers atoms that the CIP recognizer reports as tetrahedral centers or as ring-held cis/trans
 * ends, optionally filtered by local parity, and adjusts molecules in place: checkAbsolute turns
 * per-atom absolute stereo groups into the molecule-wide absolute flag, and
 * replaceDoublePhosphateBond rewrites P=O bonds. getPossibleAtomCenteredStereoAtomsWithNoParity
 * builds on getPossibleAtomCenteredStereoAtoms, while the two mutating methods stand alone and
 * share no state.
 */
package beldetia.core.calculations.stereo;

import beldetia.common.util.IntVector;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoActivePart;
import beldetia.struc.StereoType;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class StereoUtil {

    public static int[] getPossibleAtomCenteredStereoAtoms(MoleculeGraph m) {
        BitSet bs = new BitSet();
        Collection<CIPStereoDescriptorIface> c = CIPStereoRecognizer.calculateCIPStereoDescriptors(m,
                EnumSet.of(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL, CIPStereoDescriptorIface.CIPType.CISTRANS));
        // Results go into a BitSet, so an atom reported by several descriptors is listed once.
        for (CIPStereoDescriptorIface desc : c) {
            if (desc.getType().equals(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL)) {
                StereoActivePart[] sap = desc.getStereoActiveParts();
                for (int i = 0; i < sap.length; i++) {
                    bs.set(sap[i].getStereoActiveAtom());
                }
            } else if (desc.getType().equals(CIPStereoDescriptorIface.CIPType.CISTRANS)) {
                StereoActivePart[] sap = desc.getStereoActiveParts();
                // Only the first two stereo-active parts of a cis/trans descriptor are read, as
                // its two end atoms.
                int index1 = sap[0].getStereoActiveAtom();
                int index2 = sap[1].getStereoActiveAtom();

                // Both ends must be ring atoms, and they are kept only when they are not directly
                // bonded or their bond is single; a double bond between them leaves both out.
                if (m.isAtomInRing(m.getAtom(index1)) && m.isAtomInRing(m.getAtom(index2))) {
                    MolBond mb = m.getAtom(index1).getBondTo(m.getAtom(index2));
                    if (mb == null || mb.getType() == 1) {
                        bs.set(index1);
                        bs.set(index2);
                    }
                }
            }
        }
        // The indices come back ascending, as the BitSet orders them.
        return toIntArray(bs);
    }

    private static int[] toIntArray(BitSet bs) {
        int[] r = new int[bs.cardinality()];
        int index = 0;
        // nextSetBit walks the set bits in order; for example, bits {2, 5} give the array [2, 5].
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
            r[index] = i;
            index++;
        }
        return r;
    }


    public static int[] getPossibleAtomCenteredStereoAtomsWithNoParity(MoleculeGraph m) {
        IntVector result = new IntVector();
        int[] active = StereoUtil.getPossibleAtomCenteredStereoAtoms(m);
        // Only candidates whose local parity is 0 or 3 are kept; any other parity value drops the
        // atom.
        int p = 3;
        for (int i = 0; i < active.length; i++) {
            int par = m.getLocalParity(active[i]);
            if (par == 0 || par == p) {
                result.add(active[i]);
            }
        }
        return result.toArray();
    }


    public static void checkAbsolute(Molecule molecule) {
        // The absolute flag is set only if the whole molecule is absolute,
        // and the molecule contains at least one stereocenter.
        // If there are no absolute atoms, then it is NOT an absolute molecule.

        Set<MolAtom> stereoAtoms = new HashSet<MolAtom>();
        // Any atom with a nonzero stereo group type other than 1 aborts the method before anything
        // is changed, since all changes happen after both scans.
        for (MolAtom atom : molecule.atoms()) {
            if (atom.getStereoGroupType() == 1) {
                stereoAtoms.add(atom);
            } else if (atom.getStereoGroupType() != 0) {
                return;
            }
        }

        for (Sgroup sgroup : molecule.getSgroupArray()) {
            // Atoms of contracted superatom groups are scanned too, and there an atom with an UP
            // or DOWN wedge bond also counts as a stereo atom.
            if (sgroup instanceof SuperatomSgroup && ((SuperatomSgroup) sgroup).isContracted()) {
                for (MolAtom atom : sgroup.getAtomArray()) {
                    if (atom.getStereoGroupType() == 1) {
                        stereoAtoms.add(atom);
                    } else if (atom.getStereoGroupType() != 0) {
                        return;
                    } else {
                        // atoms with a wedge bond count as stereo atoms
                        for (int i = 0; i < atom.getBondCount(); i++) {
                            MolBond bond = atom.getBond(i);
                            if ((bond.getFlags() & StereoType.UP.getFlag()) != 0 || (bond.getFlags() & StereoType.DOWN.getFlag()) != 0) {
                                stereoAtoms.add(atom);
                            }
                        }
                    }
                }
            }
        }

        // With no collected atoms the flag is left as it was.
        if (!stereoAtoms.isEmpty()) {
            molecule.setAbsStereo(true);
        }

        // The collected atoms lose their group type once the whole molecule carries the absolute
        // flag.
        for (MolAtom atom : stereoAtoms) {
            atom.setStereoGroupType(0);
        }
    }

    /**
     * Replaces the P=O double bond of a phosphate group by a single bond if the
     * phosphorus also has a terminal single-bonded oxygen of the same isotope.
     *
     * @param molecule the molecule to modify
     */
    public static void replaceDoublePhosphateBond(MoleculeGraph molecule) {
        // Molecules of four or fewer atoms are skipped entirely.
        if (molecule.getAtomCount() <= 4) {
            return;
        }

        for (MolAtom atom : molecule.atoms()) {
            if (atom.getAtno() == 15 && atom.getBondCount() == 4) {
                boolean hasHydroxylGroup = false;

                MolBond doubleBondToOxygen = null;
                MolAtom doubleBondendOxygen = null;
                // If a phosphorus has several double-bonded oxygens, only the last one found is
                // rewritten.
                for (MolAtom ligand : atom.getLigands()) {
                    if (isDoubleBondedOxygen(atom, ligand)) {
                        doubleBondToOxygen = atom.getBondTo(ligand);
                        doubleBondendOxygen = ligand;
                    }
                }

                if (doubleBondToOxygen != null) {
                    for (MolAtom ligand : atom.getLigands()) {
                        // The partner oxygen must be single-bonded, have exactly one non-hydrogen
                        // neighbour and share the mass number of the double-bonded oxygen.
                        if (isSingleBondedOxygen(atom, ligand) && isTerminal(ligand) && isTheSameIsotope(doubleBondendOxygen, ligand)) {
                            hasHydroxylGroup = true;
                        }
                    }
                    if (hasHydroxylGroup) {
                        // The double bond becomes single and the phosphorus valence property is
                        // set to 4 to match.
                        doubleBondToOxygen.setType(1);
                        atom.setValenceProp(4);
                    }
                }
            }
        }
    }

    private static boolean isTheSameIsotope(MolAtom doubleBondendOxygen, MolAtom singleBondedOxygen) {
        return doubleBondendOxygen.getMassno() == singleBondedOxygen.getMassno();
    }

    private static boolean isSingleBondedOxygen(MolAtom atom, MolAtom ligand) {
        // getBondTo is dereferenced directly, which holds because the ligand comes from the atom's
        // own ligand list.
        return ligand.getAtno() == 8 && atom.getBondTo(ligand).getType() == 1;
    }

    private static boolean isDoubleBondedOxygen(MolAtom atom, MolAtom ligand) {
        return ligand.getAtno() == 8 && atom.getBondTo(ligand).getType() == 2;
    }

    private static boolean isTerminal(MolAtom atom) {
        // Explicit hydrogen neighbours are ignored, so an oxygen bonded to the phosphorus and one
        // explicit H still counts as terminal.
        return countNonHydrogenLigands(atom) == 1;
    }

    private static int countNonHydrogenLigands(MolAtom atom) {
        int nonHLigands = 0;
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand.getAtno() != 1) {
                nonHLigands++;
            }
        }
        return nonHLigands;
    }

}
