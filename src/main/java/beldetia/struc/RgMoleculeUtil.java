package beldetia.struc;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.util.Map;

/**
 * Provides R-group related functionality.
 */
public class RgMoleculeUtil {

    /**
     * @deprecated
     * @see #hasRlogic(RgMolecule)
     */
    @Deprecated
    public static boolean hasNonDefaultRLogic(RgMolecule rgMol) {
        // Checks every R-group without stopping early; the result matches hasRlogic(RgMolecule).
        boolean hasRLogic = false;

        for (int i = 0; i < rgMol.getRgroupCount(); i++) {
            // Bit 31 is the rest-H flag and bits 16 to 30 hold the dependency mask, the same
            // fields that isRestH and getDependency read.
            if (hasSpecificRange(rgMol, i) || (rgMol.getRlogic(i) & 0x80000000) != 0 ||
                (rgMol.getRlogic(i) & 0x7fff0000) >> 16 != 0) {
                hasRLogic = true;
            }
        }

        return hasRLogic;
    }

    /**
     * Returns the H range flag of this rgroup label.
     *
     * @param rgmol the R-group query molecule
     * @param rgroupIndex index of the R-group to test
     * @return true if the flag is set
     */
    public static boolean isRestH(RgMolecule rgmol, int rgroupIndex) {
        // Tests bit 31, the sign bit of the R-logic int, so any negative R-logic value reports the
        // flag as set.
        return (rgmol.getRlogic(rgroupIndex) & 0x80000000) != 0;
    }

    /**
     * Returns the RGroup dependencies of this rgroup label returned as a bit mask.
     *
     * @param rgmol the R-group query molecule
     * @param rgroupIndex index of the R-group to test
     * @return the dependencies bit mask. 0 if no dependencies.
     */
    public static int getDependency(RgMolecule rgmol, int rgroupIndex) {
        // Masking off bit 31 before the shift keeps the result non-negative; for example R-logic
        // 0x00050000 gives dependency mask 5.
        return (rgmol.getRlogic(rgroupIndex) & 0x7fff0000) >> 16;
    }

    /**
     * Returns whether this rgroup label has RGroup dependency or not.
     *
     * @param rgmol the R-group query molecule
     * @param rgroupIndex index of the R-group to test
     * @return true if this rgroup label has dependency. false otherwise.
     */
    public static boolean hasDependency(RgMolecule rgmol, int rgroupIndex) {
        return getDependency(rgmol, rgroupIndex) > 0;
    }

    /**
     * Returns whether this rgroup label has specific range or not.
     *
     * @param rgmol the R-group query molecule
     * @param rgroupIndex index of the R-group to test
     * @return true if this rgroup label has specific range. false otherwise.
     */
    public static boolean hasSpecificRange(RgMolecule rgmol, int rgroupIndex) {
        // A null or empty range means no specific range.
        return rgmol.getRlogicRange(rgroupIndex) != null && !"".equals(rgmol.getRlogicRange(rgroupIndex));
    }

    /**
     * Returns whether this rgroup label has RLogic flags set.
     *
     * @param rgmol the R-group query molecule
     * @param rgroupIndex index of the r-group to test
     * @return true if RLogic flags are set for this rgroup
     */
    public static boolean hasRlogic(RgMolecule rgmol, int rgroupIndex) {
        return hasSpecificRange(rgmol, rgroupIndex)
                || isRestH(rgmol, rgroupIndex)
                || hasDependency(rgmol, rgroupIndex);
    }

    public static boolean hasRlogic(RgMolecule rgmol) {
        // Stops at the first R-group with R-logic set.
        for (int i = 0, count = rgmol.getRgroupCount(); i < count; i++) {
            if (hasRlogic(rgmol, i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @deprecated Use {@link #hasRgroups(MoleculeGraph)} instead.
     */
    @Deprecated
    @SubjectToRemoval(date = RemovalDate.JAN_01_2022)
    public static boolean hasRGroups(MoleculeGraph molg) {
        return hasRgroups(molg);
    }

    public static boolean hasRgroups(MoleculeGraph molg) {
        // False for null graphs, for graphs that are not R-group graphs, and for R-group graphs
        // with no R-groups.
        return molg != null && molg instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) molg).getRgroupCount() > 0;
    }

    /**
     * @deprecated Use {@link #getRgroupGraphArray(int, beldetia.struc.RgMolecule)}
     */
    @Deprecated
    @SubjectToRemoval(date = RemovalDate.JAN_01_2022)
    public static MoleculeGraph[] getRGroupGraphArray(int rgroupId, RgMolecule rgmol) {
        return getRgroupGraphArray(rgroupId, rgmol);
    }

    /**
     * Returns an array of all member graphs of the specified RGroup.
     *
     * @param rgroupId rgroup ID
     * @param rgmol    rgroup molecule
     * @return RGroup member MoleculeGraph array. Null, in case no rgroup was found with the specified Id.
     */
    public static MoleculeGraph[] getRgroupGraphArray(int rgroupId, RgMolecule rgmol) {
        // Returns null, not an empty array, when the ID is unknown; an R-group with no members
        // gives an empty array.
        int index = rgmol.findRgroupIndex(rgroupId);
        if (index == -1) {
            return null;
        }
        MoleculeGraph[] mg = new MoleculeGraph[rgmol.getRgroupMemberCount(index)];
        for (int j = 0; j < mg.length; j++) {
            mg[j] = rgmol.getRgroupMemberG(index, j);
        }
        return mg;
    }

    /**
     * Adds a bridging reference between two different r-groups.
     *
     * @param rgMol      the r-group graph
     * @param rgIndex    the target r-group's index
     * @param bridgeId   the bridge reference containing the source r-group ID
     * @throws IllegalArgumentException on an attempt to add a bridging connection which already exists
     */
    public static void addRgroupBridgeReference(RgMolecule rgMol, int rgIndex, RgroupBridgeId bridgeId) {
        // The container is created lazily on the first bridge that is added.
        if (rgMol.rgroupContainer == null) {
            rgMol.rgroupContainer = new RgroupContainer();
        }

        Map<RgroupBridgeId, Integer> bridgeMap = rgMol.rgroupContainer.rgroupBridgeMap;

        // Each bridge ID and each target index may appear only once, so the map is one-to-one; an
        // index already used by another bridge is rejected too.
        if (bridgeMap.containsKey(bridgeId) || bridgeMap.containsValue(rgIndex)) {
            throw new IllegalArgumentException("R-group bridge reference conflicts with an existing reference.");
        }

        bridgeMap.put(bridgeId, rgIndex);
    }

    /**
     * Removes a bridging reference.
     *
     * @param rgMol      the r-group graph
     * @param bridgeId   the bridge id, whose reference needs to be removed
     * @throws IllegalArgumentException when the bridge reference does not exist
     */
    public static void removeRgroupBridgeReference(RgMolecule rgMol, RgroupBridgeId bridgeId) {
        // Assumes a container exists; if no bridge was ever added, rgroupContainer is still null
        // and this throws NullPointerException.
        Map<RgroupBridgeId, Integer> bridgeMap = rgMol.rgroupContainer.rgroupBridgeMap;

        if (!bridgeMap.containsKey(bridgeId)) {
            throw new IllegalArgumentException("R-group bridge reference does not exist.");
        }

        bridgeMap.remove(bridgeId);
    }
}
