/*
 * Declares a dialog taking naming and index settings, shown for an MDocument.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.struc.MDocument;

public interface FormatDialog {
  public void setNaming(boolean naming);
  public void setIndex(int index);
  public void show(MDocument mdoc);
}
