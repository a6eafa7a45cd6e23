/*
 * Quantity statistic that stores each minimum and maximum in one byte and reads it back as
 * unsigned, so values span 0 to 255.
 */
package beldetia.sss.screen.statcheck;

public class UnsignedByteQuantityStat extends ByteQuantityStat {


  public UnsignedByteQuantityStat() {
    super();
  }


  public UnsignedByteQuantityStat(int size) {
    super(size);
  }


  @Override
  public UnsignedByteQuantityStat clone() throws CloneNotSupportedException {
    return (UnsignedByteQuantityStat)super.clone();
  }


  @Override
  public int getHighestPossibleValue() {
    return 0xFF;
  }


  @Override
  public int getMin(int i) {
    // Masking with 0xFF removes the sign of the stored byte: setMin(i, 200) stores (byte) -56, and
    // this method returns 200.
    return minValues[i] & 0xFF;
  }


  @Override
  public int getMax(int i) {
    return maxValues[i] & 0xFF;
  }


  @Override
  protected void setMin(int i, int min) {
    // The cast keeps only the low eight bits, so a value of 256 would be stored as 0.
    minValues[i] = (byte) min;
  }


  @Override
  protected void setMax(int i, int max) {
    maxValues[i] = (byte) max;
  }
}
