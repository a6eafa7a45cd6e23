package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

/**
 * Listens to the edits of an {@link ImageExportDialog} and writes them into the export
 * settings. Other property changes of the dialog (it is a window) are ignored.
 */
public class ImageExportDataHandler implements PropertyChangeListener {

    protected final ImageExportData data;

    public ImageExportDataHandler(ImageExportData data) {
        this.data = data;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String key = evt.getPropertyName();
        // The dialog, being a window, fires other property changes too; only the export keys are
        // written.
        if (Arrays.asList(ImageExportData.KEYS).contains(key)) {
            Object v = evt.getNewValue();
            // A null new value stays null, which removes the key.
            setValue(key, v != null ? v.toString() : null);
        }
    }

    /**
     * Subclasses override this to change the value or to set related keys as well.
     */
    protected void setValue(String key, String value) {
        data.setProperty(key, value);
    }
}
