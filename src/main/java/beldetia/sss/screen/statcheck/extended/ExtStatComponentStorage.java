/*
 * Holds per-element, per-bond-environment quantity ranges, with one IntQuantityStat for each
 * listed element plus one shared slot for every other element. A static table converts atomic
 * numbers to slot indexes, and increase, increaseMax and setRangeForAllEnv go through it. sumWith,
 * unionWith and acceptSSS combine or compare two storages slot by slot after checking that slot
 * counts and environment counts match.
 */
package beldetia.sss.screen.statcheck.extended;

import beldetia.sss.screen.statcheck.IntQuantityStat;
import beldetia.sss.screen.statcheck.QuantityStat;
import beldetia.sss.screen.statcheck.StatComponentStorage;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtStatComponentStorage extends StatComponentStorage<ExtStatComponentStorage> {
    Log log = LogFactory.getLog(ExtStatComponentStorage.class);
    private IntQuantityStat[] stats;

    /**
     * Listed order does not matter: the static block sorts this array in place, and slot indexes
     * follow the sorted order.
     */
    final static int[] atNoHandled = new int[] {
        7, // N
        8, // O
        5, // B
        6, // C
        9, // F
        15, // P
        16, // S
        34, // Se
        35, // Br
        17, // Cl
        53, // I
        14, // Si
        13 }; // Al

    static final int[] atNo2StatIndex;

    static {
        Arrays.sort(atNoHandled);
        // Covers atomic numbers 0 to 118; larger or negative numbers passed to increase,
        // increaseMax or setRangeForAllEnv throw ArrayIndexOutOfBoundsException.
        atNo2StatIndex = new int[119];
        for (int i = 0; i < atNo2StatIndex.length; i++) {
            int index = Arrays.binarySearch(atNoHandled, i);
            // Example: sorted, the array is 5,6,7,8,9,13,14,15,16,17,34,35,53, so carbon (6) maps
            // to slot 1 and any unlisted number such as 1 maps to slot 13, the shared last slot.
            atNo2StatIndex[i] = (index >= 0) ? index : atNoHandled.length;
        }
    }

    public ExtStatComponentStorage() {
        if (log.isDebugEnabled())
            log.debug("Constructed, atno stored: " + Arrays.toString(atNoHandled));
        // One slot per listed element plus the shared slot, each sized to the number of bond
        // environments.
        this.stats = new IntQuantityStat[ExtStatComponentStorage.atNoHandled.length + 1];
        for (int i = 0; i < this.stats.length; i++)
            this.stats[i] = new IntQuantityStat(BondEnvironmentHandler.getEnvironmentCount());
    }

    @Override
    protected ExtStatComponentStorage clone() throws CloneNotSupportedException {
        ExtStatComponentStorage copy = super.clone();
        // Slots are cloned individually so the copy can be changed without affecting this storage.
        copy.stats = new IntQuantityStat[this.stats.length];
        for (int i = 0; i < this.stats.length; i++)
            copy.stats[i] = this.stats[i].clone();
        return copy;
    }
    
    @Override
    public void sumWith(ExtStatComponentStorage other) {
        checkSizeCompatibility(this, other);
        for (int i = 0; i < this.stats.length; i++)
            this.stats[i].sumWith(other.stats[i]);
    }
    
    @Override
    public void unionWith(ExtStatComponentStorage other) {
        checkSizeCompatibility(this, other);
        for (int i = 0; i < this.stats.length; i++)
            this.stats[i].unionWith(other.stats[i]);
    }

    /**
     * Both the slot count and each slot's environment count must match; otherwise
     * IllegalArgumentException is thrown before any slot is changed.
     */
    private static void checkSizeCompatibility(ExtStatComponentStorage left, ExtStatComponentStorage right) throws IllegalArgumentException {
        if (left.stats.length != right.stats.length) {
            throw new IllegalArgumentException("The given statistics has different size.");
        }
        for (int i = 0; i < left.stats.length; i++) {
            if (left.stats[i].size() != right.stats[i].size()) {
                throw new IllegalArgumentException("The given statistics has different size.");
            }
        }
    }
    
    @Override
    public int getRawDataSize() {
        throw new UnsupportedOperationException("ExtStatComponentStorage.getRawDataSize() not implemented yet.");
    }

    @Override
    public int toRawData(byte[] data, int offset) {
        throw new UnsupportedOperationException("ExtStatComponentStorage.toRawData() not implemented yet.");
    }

    @Override
    public int fromRawData(byte[] data, int offset) throws IllegalArgumentException {
        throw new UnsupportedOperationException("ExtStatComponentStorage.fromRawData() not implemented yet.");
    }

    @Override
    public boolean acceptSSS(ExtStatComponentStorage targetStat) {
        checkSizeCompatibility(this, targetStat);
        // Stops at the first slot that QuantityStat.acceptSSS rejects; every slot must accept for
        // the result to be true.
        for (int i = 0; i < this.stats.length; i++) {
            if (!QuantityStat.acceptSSS(this.stats[i], targetStat.stats[i]))
                return false;
        }
        return true;
    }
        
    public void increase(int atno, int envIndex) {
        this.stats[atNo2StatIndex[atno]].increase(envIndex);
    }
    
    public void increaseMax(int atno, int envIndex) {
        this.stats[atNo2StatIndex[atno]].increaseMax(envIndex);
    }
    
    public void setRangeForAllEnv(int atNo, int min, int max) {
        for (int i = 0; i < this.stats[atNo2StatIndex[atNo]].size(); i++)
            this.stats[atNo2StatIndex[atNo]].setRange(i, min, max);
    }

}
