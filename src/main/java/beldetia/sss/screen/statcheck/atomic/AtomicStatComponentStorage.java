/*
 * Per-element count ranges for one atom class, backed by a byte statistic that holds only the
 * elements listed in a fixed table. The static block assigns compact indices, in ascending atomic
 * number, to atomic numbers 1 to 35 except noble gases, plus 53. Every accessor goes through
 * IS_STORED and ATNO_MAP, so elements outside the table read as 0 and writes to them are dropped.
 * Merging, serialization and the substructure acceptance test are passed straight to the backing
 * statistic.
 */
package beldetia.sss.screen.statcheck.atomic;

import beldetia.sss.screen.statcheck.QuantityStat;
import beldetia.sss.screen.statcheck.StatComponentStorage;
import beldetia.sss.screen.statcheck.UnsignedByteQuantityStat;
import beldetia.struc.PeriodicSystem;

import java.util.Arrays;

public class AtomicStatComponentStorage extends StatComponentStorage<AtomicStatComponentStorage> {
  
  private static final int STORAGE_SIZE;
  /**
   * Indexed by atomic number, so valid inputs run from 0 to 118; a larger number throws
   * ArrayIndexOutOfBoundsException from these lookups.
   */
  private static final boolean[] IS_STORED = new boolean[119];
  private static final int[] ATNO_MAP = new int[119];
  
  static {
    Arrays.fill(IS_STORED, false);
    Arrays.fill(ATNO_MAP, -1);
    
    // The index order fixes where each element sits in serialized data, so changing which elements
    // are stored changes the byte layout.
    int index = 0;
    
    for (int atno=1; atno<= 35; atno++) {
      if (!PeriodicSystem.isNobleGas(atno)) {
        IS_STORED[atno] = true;
        ATNO_MAP[atno] = index++;
      }
    }
    
    IS_STORED[53] = true;
    ATNO_MAP[53] = index++;
    
    STORAGE_SIZE = index;
  }
  
  
  private UnsignedByteQuantityStat stat;


  public AtomicStatComponentStorage() {
    stat = new UnsignedByteQuantityStat(STORAGE_SIZE);
  }
  

  @Override
  public AtomicStatComponentStorage clone() throws CloneNotSupportedException {
    AtomicStatComponentStorage copy = super.clone();
    // super.clone shares the stat reference with this object, so a separate copy is taken for the
    // clone here.
    copy.stat = stat.clone();
    return copy;
  }
  
  
  public int size() {
    // Returns the length of the atomic-number table, not the count of stored elements, so a loop
    // from 0 to size()-1 may pass any valid atomic number.
    return IS_STORED.length;
  }
  
  
  public int getMin(int atno) {
    return IS_STORED[atno] ? stat.getMin(ATNO_MAP[atno]) : 0;
  }
  
  
  public int getMax(int atno) {
    return IS_STORED[atno] ? stat.getMax(ATNO_MAP[atno]) : 0;
  }
  
  
  public void setRange(int atno, int min, int max) throws IllegalArgumentException {
    if (IS_STORED[atno]) {
      stat.setRange(ATNO_MAP[atno], min, max);
    }
  }
  
  
  public void setUnboundedRange(int atno, int min) {
    if (IS_STORED[atno]) {
      stat.setUnboundedRange(ATNO_MAP[atno], min);
    }
  }
  
  
  public void increase(int atno) {
    if (IS_STORED[atno]) {
      stat.increase(ATNO_MAP[atno]);
    }
  }
  
  
  public void increaseMax(int atno) {
    if (IS_STORED[atno]) {
      stat.increaseMax(ATNO_MAP[atno]);
    }
  }


  @Override
  public void sumWith(AtomicStatComponentStorage other) {
    stat.sumWith(other.stat);
  }


  @Override
  public void unionWith(AtomicStatComponentStorage other) {
    stat.unionWith(other.stat);
  }


  @Override
  public int getRawDataSize() {
    return stat.getRawDataSize();
  }


  @Override
  public int toRawData(byte[] data, int offset) throws IllegalArgumentException {
    return stat.toRawData(data, offset);
  }


  @Override
  public int fromRawData(byte[] data, int offset) throws IllegalArgumentException {
    return stat.fromRawData(data, offset);
  }


  @Override
  public boolean acceptSSS(AtomicStatComponentStorage targetStat) {
    return QuantityStat.acceptSSS(stat, targetStat.stat);
  }
  
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("\tAtNo.\tRange\n");
    
    for (int atno=1; atno<IS_STORED.length; atno++) {
      if (IS_STORED[atno]) {
        int index = ATNO_MAP[atno];
        // Elements whose maximum is 0 are left out of the listing.
        if (stat.getMax(index) > 0) {
          sb.append('\t').append(atno);
          sb.append('\t').append(stat.toString(index));
          sb.append('\n');
        }
      }
    }
    
    return sb.toString();
  }
}
