package beldetia.checkers.util;

import beldetia.core.util.GeomUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;
import java.util.Map;

/**
 * Utility class with mainly SGroup handling related methods.
 */
public final class SGroupUtil {

    /**
     * Changes every XState 3 S-group in a clone of the given molecule to XState 2 and
     * initializes the maps which contain the cloned and original
     * MolAtoms and MolBonds mappings.
     * Returns the original molecule if it is not necessary to clone it.
     *
     * @param originalMolecule The molecule whose SGroups are to be changed.
     * @param atomMap Map to initialize with cloned-atom to original-atom mappings.
     * @param bondMap Map to initialize with cloned-bond to original-bond mappings.
     * @return a clone of the original molecule if there are any XState 3 S-groups, otherwise the original molecule.
     */
    public static Molecule formatGroupsForModelViewChecking(final Molecule originalMolecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // The maps are cleared first. When the original molecule is returned they stay empty,
        // which marks that no clone was made.
        atomMap.clear();
        bondMap.clear();

        if (!hasSGroupInState(originalMolecule, 3)) {
            return originalMolecule;
        }

        Molecule clonedMolecule = cloneAndCreateAtomAndBondMap(originalMolecule, atomMap, bondMap);
        // Only state 3 groups change. Groups already in state 1 or 2 keep their state.
        changeSGroupState(clonedMolecule, 3, 2);

        return clonedMolecule;
    }

    /**
     * Pairs clone and original atoms and bonds by index, keyed by the clone. This relies on
     * clone() keeping atom and bond order.
     */
    private static Molecule cloneAndCreateAtomAndBondMap(final Molecule originoriginalMolecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        Molecule originalMolecule = originoriginalMolecule.clone();

        for (int i = 0; i < originoriginalMolecule.getAtomCount(); i++) {
            atomMap.put(originalMolecule.getAtom(i), originoriginalMolecule.getAtom(i));

        }
        for (int i = 0; i < originoriginalMolecule.getBondCount(); i++) {
            bondMap.put(originalMolecule.getBond(i), originoriginalMolecule.getBond(i));
        }
        return originalMolecule;
    }

    private static void changeSGroupState(Molecule molecule, int fromState, int toState) {
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            if (molecule.getSgroup(i).getXState() == fromState) {
                molecule.getSgroup(i).setXState(toState);
            }
        }
    }

    private static boolean hasSGroupInState(Molecule molecule, int XState) {
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            if (molecule.getSgroup(i).getXState() == XState) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes XState 2 and 3 s-groups to 1 and returns a clone of the given molecule. Also fills up the given maps with the clone MolAtom and MolBond to original MolAtom MolBond 
     * mappings.
     * Returns the original molecule if it is not necessary to clone it.
     *
     * @param originalMolecule The molecule whose SGroups states will change.
     * @param atomMap Map to initialize with cloned-atom to original-atom mappings.
     * @param bondMap Map to initialize with cloned-bond to original-bond mappings.
     * @return The clone of the given molecule. Or the original input molecule if there is no state 2 or 3 SGroups.
     */
    public static Molecule formatGroupsForChemicalStructureChecking(final Molecule originalMolecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        atomMap.clear();
        bondMap.clear();

        // No clone is made unless some S-group is in state 2 or 3.
        if (!hasSGroupInState(originalMolecule, 2) && !hasSGroupInState(originalMolecule, 3)) {
            return originalMolecule;
        }

        Molecule clonedMolecule = cloneAndCreateAtomAndBondMap(originalMolecule, atomMap, bondMap);

        //Contracting the clone.
        changeSGroupState(clonedMolecule, 3, 1);
        // Both states end at 1, so the order of these two calls does not matter.
        changeSGroupState(clonedMolecule, 2, 1);

        return clonedMolecule;
    }

    /**
     * Copies the coordinates of the atoms from the graph to the molecule and arranges S-group brackets.
     * Collapsed S-groups are handled too.
     *
     * @param fixed Graph with correct real coordinates.
     * @param calced Molecule with atoms to reposition.
     * @return True if the atoms of the given molecule (including the collapsed S-groups) were correctly repositioned.
     */
    public static boolean copyAtomCoordinates(MoleculeGraph fixed, Molecule calced) {
        // The same object already holds its own coordinates.
        if (fixed == calced) {
            return true;
        }

        // Remembers the contracted state so the molecule can be contracted again before returning.
        boolean hasContractedSgroup = calced.hasContractedSgroup();
        // Expanding makes the atom count and indices line up with the expanded graph.
        calced.expandSgroups(2);

        // On a count mismatch no coordinates are copied, and contraction is restored before
        // returning false.
        if (fixed.getAtomCount() != calced.getAtomCount()) {
            if (hasContractedSgroup) {
                calced.contractSgroups(2);
            }
            return false;
        }

        // Coordinates are copied by index, so both graphs must list atoms in the same order.
        for (int i = 0; i < calced.getAtomCount(); i++) {
            MolAtom fixedAtom = fixed.getAtom(i);
            calced.getAtom(i).setXYZ(fixedAtom.getX(), fixedAtom.getY(), fixedAtom.getZ());
        }

        if (hasContractedSgroup) {
            calced.contractSgroups(2);

            // After contracting again, each superatom is placed on its single attachment atom.
            for (int i = 0; i < calced.getAtomCount(); i++) {
                MolAtom atom = calced.getAtom(i);
                // 135 is the atomic number of a superatom S-group atom
                if (atom.getAtno() == 135) {
                    SuperatomSgroup sgroup = ((SgroupAtom) atom).getSgroup();
                    List<AttachmentPoint> aps = sgroup.getAttachmentPoints();
                    if (aps.size() != 1) {
                        // A superatom with zero or several attachment points gives false. Earlier
                        // atoms have already moved, and the brackets are not arranged.
                        return false;
                    }
                    MolAtom calcAp = aps.get(0).getAtom();
                    atom.setXYZ(calcAp.getX(), calcAp.getY(), calcAp.getZ());
                }
            }
        }

        // Brackets are arranged last, once the final atom positions are set.
        GeomUtil.arrangeSgBrackets(calced);
        return true;
    }
}
