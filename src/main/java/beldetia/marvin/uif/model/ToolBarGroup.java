package beldetia.marvin.uif.model;

/**
 * A toolbar: a group of leaf items with a button style and a place (anchor, row, index) in the
 * toolbar area of the window.
 */
public interface ToolBarGroup extends ItemGroup, Styled {

  /**
   * Row and index order the toolbars that share the same anchor.
   */
  public String getAnchor();

  public void setAnchor(String anchor);

  public int getRow();

  public void setRow(int row);

  public int getIndex();

  public void setIndex(int index);
}
