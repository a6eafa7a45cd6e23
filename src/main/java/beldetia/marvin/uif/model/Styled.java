package beldetia.marvin.uif.model;

/**
 * An item with a button style: 0 icon only, 1 text only, 2 icon and text.
 */
public interface Styled {

  /**
   * One of 0, 1 or 2, as listed for the interface.
   */
  public int getButtonStyle();

  public void setButtonStyle(int style);
}
