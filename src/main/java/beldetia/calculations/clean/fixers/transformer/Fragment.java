package beldetia.calculations.clean.fixers.transformer;

import beldetia.calculations.clean.fixers.util.SetWithBitSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Fragment is a sub-part of a structure. Its most important characteristic is that all its
 * bonds have new appropriate coordinates.
 */
public final class Fragment implements Comparable<Fragment> {
    private static final double BOND_VS_RING_COUNT_SCALE = 1.3;

    private final Collection<Integer> bondReferences;
    private final int[][] rings;

    private Fragment(Builder builder) {
        // The collection is kept as given, not copied, so later changes to it show through
        // getBondReferences.
        bondReferences = builder.bondReferences;
        // The rings list is copied into an array sized to it; the ring arrays themselves are
        // shared.
        rings = new int[builder.rings.size()][];
        builder.rings.toArray(rings);
    }

    public Collection<Integer> getBondReferences() {
        return bondReferences;
    }

    public int[][] getRings() {
        return rings;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * If either fragment has no rings, the one with rings is greater, and two fragments
     * without rings are compared by their bond counts. Otherwise a fragment is greater if it has
     * more than BOND_VS_RING_COUNT_SCALE times as many bonds as the other; if neither does, the
     * ring counts decide, and at equal ring counts the bond counts.
     * @param other The fragment to compare with.
     * @return positive if this fragment is greater, negative if it is smaller, otherwise the
     * difference of the bond counts.
     */
    @Override
    public int compareTo(Fragment other) {
        final int bondCount = bondReferences.size();
        final int selectedBondCount = other.bondReferences.size();

        final int ringCount = rings.length;
        final int selectedRingCount = other.rings.length;

        if (selectedRingCount == 0) {
            if (ringCount == 0) {
                // With neither side having rings, bond counts alone decide; equal counts give 0.
                return bondCount - selectedBondCount;
            }

            // Any ringed fragment outranks a ringless one, whatever the bond counts.
            return 1;
        }
        if (ringCount == 0) {
            return -1;
        }

        // A fragment with more than 1.3 times the other's bond count wins regardless of rings,
        // e.g. 14 bonds beat 10 bonds even with fewer rings.
        if (bondCount > BOND_VS_RING_COUNT_SCALE * selectedBondCount) {
            return 1;
        }
        if (selectedBondCount > BOND_VS_RING_COUNT_SCALE * bondCount) {
            return -1;
        }
        if (ringCount > selectedRingCount) {
            return 1;
        }
        if (selectedRingCount > ringCount) {
            return -1;
        }

        return bondCount - selectedBondCount;
    }

    static class Builder {
        /**
         * Defaults to an empty set, so a fragment built without setOKBonds has no bonds.
         */
        private Collection<Integer> bondReferences = new SetWithBitSet();
        private List<int[]> rings = new ArrayList<>();


        void setOKBonds(Collection<Integer> bondReferences) {
            this.bondReferences = bondReferences;
        }

        void addContainedRing(int[] ring) {
            rings.add(ring);
        }

        Fragment build() {
            return new Fragment(this);
        }
    }
}
