/*
 * Validates R-group bridges in an RgMolecule and reports the R-group IDs that end up invalid.
 * check1 gathers the R-group infos and keeps those flagged as bridges. It then runs three passes
 * over them, and each pass only marks offending groups invalid and appends their atoms to the
 * shared atoms list. Afterwards the invalid IDs are read back from all R-groups, and a result is
 * built only when that list is non-empty.
 */
package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.util.MolBreadthFirstSearch;
import com.beldetia.search.util.rgmol.RgroupInfo;
import com.google.common.annotations.Beta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The RgroupBridgeRatomChecker checks if
 * <ul>
 * <li>each bridged R-group is used by one bridge only
 * <li>bridge ID is used only between bridged R-atoms
 * <li>R-atoms in a bridge are paired and far enough from each other
 * </ul>
 *
 */
@CheckerInfo(name = "R-group Bridge R-atom Checker",
             localMenuName = "R-group Bridge R-atom Error",
             description = "Detects errors related to R-atoms that form R-group bridges.",
             noErrorMessage = "No bridge R-atom errors found",
             oneErrorMessage = "Bridge R-atom has error",
             moreErrorMessage = "Bridge R-atoms have errors",
             severity = CheckerSeverity.ERROR,
             actionStringToken = "rgroupbridgeratomerror")
@PublicAPI
@Beta
public class RgroupBridgeRatomChecker extends AbstractStructureChecker {

    /**
     * Atoms to highlight in the result; recreated at the start of each bridged check and appended
     * to by every pass, so one atom can be added more than once.
     */
    List<MolAtom> atoms;
    List<MolBond> bonds;

    public RgroupBridgeRatomChecker() {
        super(StructureCheckerErrorType.RGROUP_BRIDGE_RATOM);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // Plain molecules and R-group molecules without bridges have nothing to check and yield no
        // result.
        boolean containsBridge = mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupBridgeCount() > 0;
        if (!containsBridge) {
            return null;
        }

        atoms = new ArrayList<MolAtom>();
        bonds = new ArrayList<MolBond>();
        Collection<RgroupInfo> rgroups = RgroupInfo.collectRgroups(mol);

        List<RgroupInfo> bridgeGroups = collectBridges(rgroups);
        checkBridgeCollision(bridgeGroups);
        checkOrdinaryRgroupWithBridgeId(bridgeGroups);
        checkBridgedRatomPairs(bridgeGroups);
        // The passes above report errors only through setValid(false), and the IDs are collected
        // here from every R-group, not just bridges.
        List<Integer> rgroupIds = RgroupInfo.collectInvalidRgroupIds(rgroups);
        if (rgroupIds.isEmpty()) {
            return null;
        } else {
            return new RgroupCheckerResult(this, StructureCheckerErrorType.RGROUP_BRIDGE_RATOM, atoms, bonds, rgroupIds, mol,
                    getErrorDescription(rgroupIds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), rgroupIds.size());
        }
    }

    private List<RgroupInfo> collectBridges(Collection<RgroupInfo> rgroups) {
        List<RgroupInfo> bridgeGroups = new ArrayList<RgroupInfo>();
        for (RgroupInfo rgroupInfo : rgroups) {
            if (rgroupInfo.isBridge()) {
                bridgeGroups.add(rgroupInfo);
            }
        }
        return bridgeGroups;
    }

    /**
     * Finds bridged R-groups that are used by more than one bridge.
     * @param bridges the collection of bridges to check
     */
    private void checkBridgeCollision(List<RgroupInfo> bridges) {
        // HashSet.add returns false for a group already seen, so the first bridge to claim a group
        // stays valid and each later one is invalidated; e.g. bridges A(R1,R2) then B(R2,R3) leave
        // A valid, mark B and add R2's atoms.
        Set<RgroupInfo> usedRgroups = new HashSet<RgroupInfo>();
        for (RgroupInfo group : bridges) {
            if (!usedRgroups.add(group.getBridgedRgroup1())) {
                group.setValid(false);
                atoms.addAll(group.getBridgedRgroup1().getAtoms());
            }
            if (!usedRgroups.add(group.getBridgedRgroup2())) {
                group.setValid(false);
                atoms.addAll(group.getBridgedRgroup2().getAtoms());
            }
        }
    }

    /**
     * Finds ordinary R-groups that use a bridge ID.
     *
     * @param bridges the collection of bridges to check
     */
    private void checkOrdinaryRgroupWithBridgeId(List<RgroupInfo> bridges) {
        for (RgroupInfo rgroup : bridges) {
            // A bridge R-group that itself has R-atoms in the structure is marked invalid and
            // those atoms are highlighted.
            if (!rgroup.getAtoms().isEmpty()) {
                rgroup.setValid(false);
                atoms.addAll(rgroup.getAtoms());
            }
        }
    }

    /**
     * Checks if each atom pair in a bridge is connected by a path of atoms,
     * and path length is greater than 2.
     *
     * @param bridges the collection of bridges to check
     */
    private void checkBridgedRatomPairs(List<RgroupInfo> bridges) {
        for (RgroupInfo group : bridges) {
            List<MolAtom> atoms1 = group.getBridgedRgroup1().getAtoms();
            List<MolAtom> atoms2 = group.getBridgedRgroup2().getAtoms();

            // Atoms are paired one-to-one, so both bridged groups need equal R-atom counts; 2
            // against 3 invalidates the bridge.
            if (atoms1.size() != atoms2.size()) {
                invalidateBridge(group);
                return;
            }

            for (MolAtom atom1 : atoms1) {
                MoleculeGraph parent = atom1.getParent();
                // The partner of atom1 must be the single atom of the second group in the same
                // graph; zero or several candidates leave the pairing undefined.
                List<MolAtom> candidates = collectAtomsWithParent(atoms2, parent);
                if (candidates.size() != 1) {
                    invalidateBridge(group);
                    return;
                }
                MolAtom atom2 = candidates.get(0);
                MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(parent);
                boolean reached = bfs.run(atom1, atom2);
                // Distance is counted in bonds, so a partner two bonds away is too close while
                // three bonds passes; an unreachable partner also fails.
                if (!reached || bfs.getDistance(atom2).get() < 3) {
                    invalidateBridge(group);
                    return;
                }
            }
        }
    }

    /**
     * Both sides are highlighted because the error concerns the pair, not one group.
     */
    private void invalidateBridge(RgroupInfo group) {
        group.setValid(false);
        atoms.addAll(group.getBridgedRgroup1().getAtoms());
        atoms.addAll(group.getBridgedRgroup2().getAtoms());
    }

    private static List<MolAtom> collectAtomsWithParent(List<MolAtom> atoms, MoleculeGraph parent) {
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (MolAtom atom : atoms) {
            // Parents are compared by reference, so only atoms of the very same graph object
            // match.
            if (atom.getParent() == parent) {
                result.add(atom);
            }
        }
        return result;
    }
}
