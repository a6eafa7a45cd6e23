package beldetia.marvin.common.swing;

import java.awt.Window;

/**
 * The about dialog of the applications. The implementation is loaded as a module
 * ("common.swing.AboutDialogImpl"), set up through these setters and then shown.
 */
public interface AboutDialog {

    /** Sets the window the dialog belongs to. */
    void setParent(Window parent);

    /** Sets the URL of the product icon shown in the header. */
    void setIconURL(String url);

    /** Sets the program name shown in the header. */
    void setProgramName(String name);

    /** Sets the product version shown in the header and the data rows. */
    void setVersion(String version);

    /** Sets the description of the graphics environment shown among the data rows. */
    void setGraphicsData(String data);

    /** Builds and shows the dialog. */
    void show();
}
