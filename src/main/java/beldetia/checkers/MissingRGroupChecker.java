/*
 * Reports R-groups that are referenced but have no members. The exception is a pair of bridged
 * groups that are both empty, which is accepted. Each offending group is marked invalid and its
 * atoms are collected. The result is built from the invalid group ids that RgroupInfo gathers from
 * the same collection. expandMolecule returns the input unchanged and convertResult does nothing,
 * so the atoms in the result belong to the molecule that was passed in.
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
import java.util.List;
import java.util.Map;

@CheckerInfo(name = "Missing R-group Checker",
        localMenuName = "Missing R-group Checker",
        description = "Detects molecules containing missing R-group definition errors",
        noErrorMessage = "No missing R-group definition found",
        oneErrorMessage = "missing R-group definition error",
        moreErrorMessage = "missing R-group definition errors",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "missingrgroup,missingrgroupreference",
        helpText = "Checker detects missing R-group definitions"
)
@PublicAPI
public class MissingRGroupChecker extends AbstractStructureChecker {

    public MissingRGroupChecker() {
        super(StructureCheckerErrorType.MISSING_RGROUP);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        Collection<RgroupInfo> rgroups = RgroupInfo.collectRgroups(molecule);
        // A null collection means there is nothing to check, so no result is returned.
        if (rgroups == null) {
            return null;
        }
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (RgroupInfo group : rgroups) {
            if (group.getMembers().isEmpty()) {
                boolean emptyBridgedRgroup = isEmptyBridgedRgroup(group, rgroups);
                if (!emptyBridgedRgroup) {
                    // The marking is done before collectInvalidRgroupIds reads the same RgroupInfo
                    // objects below.
                    group.setValid(false);
                    atoms.addAll(group.getAtoms());
                }
            }
        }
        if (!atoms.isEmpty()) {
            // The error count and description use the number of invalid ids, not the number of
            // collected atoms.
            List<Integer> rgroupIds = RgroupInfo.collectInvalidRgroupIds(rgroups);
            return new RgroupCheckerResult(
                    this, StructureCheckerErrorType.MISSING_RGROUP, atoms, null, rgroupIds, molecule,
                    getErrorDescription(rgroupIds.size()),
                    getName(), getLocalMenuName(), getHelpText(), getIcon(),
                    rgroupIds.size()
            );
        } else {
            return null;
        }
    }

    /**
     * Uses the first bridge that refers to this group by identity. It returns true only when both
     * groups on that bridge are empty, and false when no bridge refers to the group.
     */
    private boolean isEmptyBridgedRgroup(RgroupInfo group, Collection<RgroupInfo> rgroups) {
        for(RgroupInfo bridge : rgroups) {
            if (bridge.isBridge() && (bridge.getBridgedRgroup1() == group || bridge.getBridgedRgroup2() == group)) {
                return bridge.getBridgedRgroup1().getMembers().isEmpty() && bridge.getBridgedRgroup2().getMembers().isEmpty();
            }
        }
        return false;
    }

    @Override
    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule, StructureCheckerResult result, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // do nothing
    }

    @Override
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        return molecule;
    }

}
