/*
 * Reports R-group definitions that the R-group molecule never references. It takes the set of
 * referenced R-group indexes, then walks every R-group definition and marks each one whose index
 * is missing from that set as invalid. It collects all atoms and bonds of the members of those
 * definitions for highlighting. The overridden expansion hooks keep the molecule as given, so the
 * check runs on the R-group structure itself.
 */
package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.util.rgmol.RgroupInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Checks if there are unused R-group definitions
 * in the molecule.
 * </p>
 */
@CheckerInfo(name = "Unused R-group Checker", localMenuName = "Unused R-group Checker", description = "Detects molecules containing unused R-group definitions", noErrorMessage = "No unused R-group definintions found", oneErrorMessage = "unused R-group definintion", moreErrorMessage = "unused R-group definintions", severity = CheckerSeverity.WARNING, actionStringToken = "unusedrgroup,unusedrgroupreference", helpText = "Checker detects unused R-group definitions")
@PublicAPI
public class UnusedRGroupChecker extends AbstractStructureChecker {

    public UnusedRGroupChecker() {
        super(StructureCheckerErrorType.UNUSED_RGROUP);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        // Only R-group molecules can hold R-group definitions. Every other molecule yields no
        // result.
        if (!((Object) molecule instanceof RgMolecule)) {
            return null;
        }
        RgMolecule rgMol = (RgMolecule) (Object) molecule;
        Set<Integer> usedRgIndexes = ExpansionUtil.getReferencedRgroupIndexes(rgMol);
        // Returns early when the number of referenced indexes equals the number of definitions,
        // which skips collecting the groups.
        if (usedRgIndexes.size() == rgMol.getRgroupCount()) {
            return null;
        }
        Collection<RgroupInfo> rgroups = RgroupInfo.collectRgroups(molecule);
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();
        int errorCount = 0;
        for (RgroupInfo group : rgroups) {
            // Maps the group id to the index space used by the referenced-index set, so the two
            // can be compared.
            int rgIndex = rgMol.findRgroupIndex(group.getId());
            if (!usedRgIndexes.contains(rgIndex)) {
                errorCount++;
                // Marking the group invalid is what lets collectInvalidRgroupIds list its id in
                // the result.
                group.setValid(false);
                // Highlights every member of an unused definition in full. For example, with R1
                // and R2 defined but only R1 referenced, all atoms and bonds of the R2 members are
                // added and errorCount is 1.
                for (Molecule member : group.getMembers()) {
                    for (int i = 0; i < member.getAtomCount(); i++) {
                        atoms.add(member.getAtom(i));
                    }
                    for (int j = 0; j < member.getBondCount(); j++) {
                        bonds.add(member.getBond(j));
                    }
                }
            }
        }
        return new RgroupCheckerResult(this, StructureCheckerErrorType.UNUSED_RGROUP,
                atoms,
                bonds,
                RgroupInfo.collectInvalidRgroupIds(rgroups),
                molecule,
                getErrorDescription(errorCount),
                getName(),
                getLocalMenuName(),
                getHelpText(),
                getIcon(),
                errorCount);
    }

    /**
     * Returns the molecule as given instead of an expanded copy, and leaves both maps untouched.
     */
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap,
            Map<MolBond, MolBond> bondMap) {
        return molecule;
    }

    /**
     * Leaves the result as it is. When the molecule being checked is the one expandMolecule
     * returned, its atoms and bonds already belong to the original.
     */
    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule,
            StructureCheckerResult result, Map<MolAtom, MolAtom> atomMap,
            Map<MolBond, MolBond> bondMap) {
    }

}
