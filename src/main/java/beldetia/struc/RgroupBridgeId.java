package beldetia.struc;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

/**
 * Identifier class of a bridging r-group with exactly 2 members. These are special larger r-groups with 4 or
 * more attachment positions and the following structural criteria must at the same time be met:
 * <p>
 * <ol>
 * <li>Two of the attachment points share the same structural position in an urnary way.</li>
 * <li>The two attachment positions belong to different r-groups.</li>
 * <li>The two attachment positions are connected to one another.</li>
 * <li>The atoms of these two positions have an exactly equal set of neighbour atoms,
 *     including atom types and aromaticity, without any link to the r-group attachment atoms themselves.</li>
 * <li>Except the two attachment positions, none of the other attachment positions meet any of the previous
 *     criteria</li>
 * </ol>
 * </p>
 * Using this class guarantees natural ordering of the r-group id values.
 */
@Beta
public class RgroupBridgeId implements Comparable<RgroupBridgeId> {

    /**
     * Always holds the smaller of the two IDs and rgroupId2 the larger, so swapping the arguments
     * gives an equal instance.
     */
    private final int rgroupId1;
    private final int rgroupId2;

    /**
     * Initializer method. The order the two r-group id values are ordered.
     *
     * @param rgroupId1 first r-group id
     * @param rgroupId2 second r-group id
     * @throws IndexOutOfBoundsException if either of the id values is negative or greater than 32767
     * @throws IllegalArgumentException if the two id values are the same
     */
    public RgroupBridgeId(final int rgroupId1, final int rgroupId2) {
        // Accepts 0 to 32767, which keeps each ID within 15 bits so that intValue cannot collide
        // or overflow.
        Preconditions.checkPositionIndex(rgroupId1, Short.MAX_VALUE, "First R-group ID");
        Preconditions.checkPositionIndex(rgroupId2, Short.MAX_VALUE, "Second R-group ID");
        // A bridge needs two distinct R-groups; equal IDs throw IllegalArgumentException.
        Preconditions.checkArgument(rgroupId1 != rgroupId2,
                "R-group bridges are supported only between two different R-group IDs.");

        this.rgroupId1 = Math.min(rgroupId1, rgroupId2);
        this.rgroupId2 = Math.max(rgroupId1, rgroupId2);
    }

    public int getRgroupId1() {
        return rgroupId1;
    }

    public int getRgroupId2() {
        return rgroupId2;
    }

    /**
     * @return unique integer value for the two r-group identifiers of this bridge id
     */
    private int intValue() {
        // Packs the smaller ID into the high 16 bits and the larger into the low 16; for example
        // R1 and R3 give 0x00010003, or 65539. It is unique for any two valid IDs.
        return (rgroupId1 << 16) | rgroupId2;
    }

    @Override
    public int hashCode() {
        return intValue();
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        return ((RgroupBridgeId) other).intValue() == intValue();
    }

    @Override
    public int compareTo(final RgroupBridgeId other) {
        // Since the smaller ID is in the high bits, bridges sort by first ID and then by second,
        // consistent with equals.
        return Integer.valueOf(this.intValue()).compareTo(other.intValue());
    }

    @Override
    public String toString() {
        return String.format("R%d+R%d", rgroupId1, rgroupId2);
    }
}
