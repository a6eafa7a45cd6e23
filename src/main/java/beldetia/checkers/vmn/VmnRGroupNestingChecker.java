/*
 * Reports R-groups nested more than MAX_RGROUP_NESTING levels below the scaffold of a Markush
 * molecule. collectRGroupDepthMap walks breadth-first from the scaffold key. At each R-group it
 * gathers the member fragments and reads which R-groups those fragments reference, including
 * bridge R-groups whose two ends are both referenced. Each group found is given the depth of its
 * parent plus one. check1 keeps the ids deeper than the limit, counts one error per such R-group
 * and highlights all atoms of their members. Molecules that are not RgMolecule are skipped.
 */
package beldetia.checkers.vmn;

import beldetia.checkers.AbstractStructureChecker;
import beldetia.checkers.CheckerInfo;
import beldetia.checkers.CheckerSeverity;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

@CheckerInfo(
        name = "VMN R-group Nesting Checker",
        localMenuName = "VMN R-group Nesting Checker",
        description = "Detects Markush structures in which R-group nesting limit of VMN format is exceeded",
        noErrorMessage = "No R-group nesting errors found",
        oneErrorMessage = "R-group exceeds the nesting limit",
        moreErrorMessage = "R-groups exceed the nesting limit",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "rgroupnestingerror",
        helpText = "Checker detecting VMN Markush R-group nesting errors."
)
public class VmnRGroupNestingChecker extends AbstractStructureChecker {

    public static final int MAX_RGROUP_NESTING = 5;
    /**
     * This key stands for the scaffold in the depth map; collectFragments turns it into the root
     * molecule.
     */
    private static final int SCAFFOLD_ID = -1;

    public VmnRGroupNestingChecker() {
        super(StructureCheckerErrorType.VMN_RGROUP_NESTING);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (!(molecule instanceof RgMolecule)) {
            return null;
        }
        RgMolecule markush = (RgMolecule) molecule;
        Map<Integer, Integer> depthMap = collectRGroupDepthMap(markush);
        // The scaffold has depth 0, so it is never reported.
        List<Integer> illegalRGroups = depthMap.keySet().stream()
                .filter(rgId -> depthMap.get(rgId) > MAX_RGROUP_NESTING)
                .collect(Collectors.toList());
        if (illegalRGroups.isEmpty()) {
            return null;
        }
        int errorCount = illegalRGroups.size();
        List<MolAtom> atoms = collectAtomsOfRGroups(markush, illegalRGroups);
        return new RgroupCheckerResult(this, getErrorType(), atoms, new ArrayList<MolBond>(), illegalRGroups,
                molecule, getErrorDescription(errorCount), getName(), getLocalMenuName(),
                getHelpText(), getIcon(), errorCount);
    }

    /**
     * The ids are distinct map keys, so each R-group's member atoms are added once.
     */
    private static List<MolAtom> collectAtomsOfRGroups(RgMolecule markush, List<Integer> rGroupIds) {
        return rGroupIds.stream()
                .flatMap(rgId -> collectFragments(markush, rgId).stream())
                .flatMap(mol -> mol.atoms().stream())
                .collect(Collectors.toList());
    }

    static Map<Integer, Integer> collectRGroupDepthMap(RgMolecule markush) {
        Map<Integer, Integer> depthMap = new HashMap<Integer, Integer>();
        depthMap.put(SCAFFOLD_ID, 0);
        Queue<Integer> queue = new ArrayDeque<Integer>();
        queue.add(SCAFFOLD_ID);
        while (!queue.isEmpty()) {
            // Depths are read at poll time, not stored in the queue, and put overwrites earlier
            // values, so a group keeps the depth of the last path that reached it. Example: the
            // scaffold uses R1 and R2, and R1 uses R2. The scaffold sets R1=1 and R2=1, then R1
            // raises R2 to 2, so R2 ends at 2.
            int rGroupId = queue.poll();
            int depth = depthMap.get(rGroupId);
            // a depth this large is only reached when R-groups reference each other in a cycle
            if (depth >= Math.max(depthMap.size(), MAX_RGROUP_NESTING + 1)) {
                continue;
            }
            Set<Integer> usedRGroups = collectUsedRGroups(markush, rGroupId);
            usedRGroups.forEach(rgId -> depthMap.put(rgId, depth + 1));
            queue.addAll(usedRGroups);
        }
        return depthMap;
    }

    private static Set<Integer> collectUsedRGroups(RgMolecule markush, int rGroupId) {
        Set<Integer> usedRGroups = new HashSet<Integer>();
        List<Molecule> fragments = collectFragments(markush, rGroupId);
        for (Molecule fragment : fragments) {
            Set<Integer> rgIds = collectUsedRGroupIds(fragment);
            usedRGroups.addAll(rgIds);
            // When one fragment references both R-groups joined by a bridge, the bridge's own
            // R-group id counts as used at the next level.
            if (markush.getRgroupBridgeCount() > 0) {
                for (RgroupBridgeId bridgeId : markush.getRgroupBridgeIds()) {
                    if (rgIds.contains(bridgeId.getRgroupId1()) && rgIds.contains(bridgeId.getRgroupId2())) {
                        usedRGroups.add(markush.getRgroupId(bridgeId));
                    }
                }
            }
        }
        return usedRGroups;
    }

    /**
     * A set is returned, so repeated references to the same R-group within one fragment count
     * once.
     */
    private static Set<Integer> collectUsedRGroupIds(Molecule fragment) {
        // atomic number 134 marks R-group reference atoms
        return fragment.atoms().stream()
                .filter(atom -> atom.getAtno() == 134)
                .map(MolAtom::getRgroup)
                .collect(Collectors.toSet());
    }

    private static List<Molecule> collectFragments(RgMolecule markush, int rGroupId) {
        if (rGroupId == SCAFFOLD_ID) {
            return Collections.singletonList(markush.getRoot());
        }
        int rgIndex = markush.findRgroupIndex(rGroupId);
        List<Molecule> fragments = new ArrayList<Molecule>();
        // An id with no R-group definition has a negative index and gives no fragments. It still
        // gets a depth, but it has no children and no atoms to highlight.
        if (rgIndex >= 0) {
            int count = markush.getRgroupMemberCount(rgIndex);
            for (int i = 0; i < count; i++) {
                fragments.add(markush.getRgroupMember(rgIndex, i));
            }
        }
        return fragments;
    }

    @Override
    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule, StructureCheckerResult result,
            Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // no conversion necessary here
    }

    /**
     * The molecule is returned as is, so the member atoms collected in check1 need no mapping in
     * convertResult.
     */
    @Override
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // no expansion necessary here
        return molecule;
    }
}
