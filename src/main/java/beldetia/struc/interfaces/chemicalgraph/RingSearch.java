/*
 * Declares ring queries that return the SSSR as index arrays or BitSets, plus a per-index
 * ring-bond test.
 */
package beldetia.struc.interfaces.chemicalgraph;

import java.util.BitSet;

public interface RingSearch {
    int[][] getSSSR();
    int[][] getSSSRBonds();
    BitSet[] getSSSRBondsAsBitSet();
    boolean isRingBond(int i);
}
