/*
 * Builds and shows a dialog of type T tied to a given SketchPanel.
 */
package beldetia.marvin.sketch.swing;

public interface DialogFactory<T> {

    void setSketchPanel(SketchPanel sketchPanel);
    T createDialog();
    void showDialog();

}
