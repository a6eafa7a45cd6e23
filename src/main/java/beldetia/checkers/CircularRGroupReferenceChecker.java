/*
 * Finds R-groups that contain themselves, either directly or through a chain of parent R-groups or
 * bridges. check1 takes each group's direct parents and calls findReference to climb further up.
 * When a group sits on such a cycle, its atoms are collected and its RgroupInfo is marked invalid.
 * The reported ids come from RgroupInfo.collectInvalidRgroupIds. Expansion and result conversion
 * are no-ops, so the atoms belong to the molecule as given.
 */
package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.util.rgmol.RgroupInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@CheckerInfo(
        name = "Circular R-group Reference Checker",
        localMenuName = "Circular R-group Reference Checker",
        description = "Detects molecules containing circular R-group reference errors",
        noErrorMessage = "No circular R-group reference found",
        oneErrorMessage = "circular R-group reference found",
        moreErrorMessage = "circular R-group references found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "circularrgroup,circularrgroupreference",
        helpText = "Checker detects circular R-group references"
)
@PublicAPI
public class CircularRGroupReferenceChecker extends AbstractStructureChecker {

    public CircularRGroupReferenceChecker() {
        super(StructureCheckerErrorType.CIRCULAR_RGROUP_REFERENCE);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        final Collection<RgroupInfo> rgroups = RgroupInfo.collectRgroups(molecule);
        final List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (RgroupInfo group : rgroups) {
            // Groups with a negative id are never searched from, though they can still be visited
            // as parents of other groups.
            if (group.getId() < 0) {
                continue;
            }
            for (RgroupInfo parent : group.getParentRgroups()) {
                if (parent != null) {
                    // Each parent gets a new visited set, so one search cannot hide branches from
                    // the next. The break adds a group's atoms only once, even if several parents
                    // lead back to it.
                    if (findReference(group, parent, new HashSet<RgroupInfo>())) {
                        atoms.addAll(group.getAtoms());
                        group.setValid(false);
                        break;
                    }
                }
            }
        }

        if (!atoms.isEmpty()) {
            final List<Integer> rgroupIds = RgroupInfo.collectInvalidRgroupIds(rgroups);
            // The count is the number of invalid ids rather than atoms, so a five-atom group
            // counts once.
            return new RgroupCheckerResult(this, StructureCheckerErrorType.CIRCULAR_RGROUP_REFERENCE, atoms, null, rgroupIds, molecule, getErrorDescription(rgroupIds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), rgroupIds.size());
        }
        return null;
    }

    /**
     * Climbs from container through its parents and reports whether group can be reached. A bridge
     * parent that bridges group also counts as a match. Example: if R1 sits in R2 and R2 sits in
     * R1, then findReference(R1, R2, {}) finds R1 among R2's parents and returns true. The visited
     * set ends the search on cycles that do not include group.
     */
    private static boolean findReference(final RgroupInfo group, final RgroupInfo container, final Set<RgroupInfo> visited) {
        if (group == container) {
            return true;
        }
        for (final RgroupInfo parent : container.getParentRgroups()) {
            if (parent != null && !visited.contains(parent)) {
                visited.add(parent); // avoid looking into a branch twice
                if (parent.isBridge() && (parent.getBridgedRgroup1() == group || parent.getBridgedRgroup2() == group)) {
                    return true;
                }
                if (group == parent) {
                    return true;
                }
                if (findReference(group, parent, visited)) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    protected Molecule expandMolecule(final Molecule molecule, final Map<MolAtom, MolAtom> atomMap, final Map<MolBond, MolBond> bondMap){
        return molecule;
    }

    @Override
    protected void convertResult(final Molecule originalMolecule, final Molecule expandedMolecule, final StructureCheckerResult result, final Map<MolAtom, MolAtom> atomMap, final Map<MolBond, MolBond> bondMap){
        // do nothing
    }
}
