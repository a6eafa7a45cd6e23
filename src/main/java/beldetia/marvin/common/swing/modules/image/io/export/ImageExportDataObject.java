/*
 * Stores the settings in the given Properties and reports every setProperty through a
 * PropertyChangeSupport. A listener added later is at once sent the current values of the editable
 * keys. A dialog can therefore fill its fields without a separate load step.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * Image export settings held in a {@link Properties} object.
 */
public class ImageExportDataObject implements ImageExportData {

    private final Properties properties;
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    /**
     * @param properties the export properties; they are used (and changed) in place
     */
    public ImageExportDataObject(Properties properties) {
        // A null argument gives a fresh, empty set, so getProperties never returns null.
        this.properties = properties != null ? properties : new Properties();
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        String old = properties.getProperty(key);
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        // PropertyChangeSupport sends no event when the old and new values are equal and non-null,
        // so setting a key to its current value tells nobody.
        support.firePropertyChange(key, old, value);
    }

    public void setTransparent(boolean transparent) {
        // False removes the key rather than storing "false", so a missing key means an opaque
        // background.
        setProperty(TRANSPARENT, transparent ? "true" : null);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
        // The stored values are sent only to the new listener, in the order of KEYS, with a null
        // old value. Keys that are not set are skipped.
        for (String key : KEYS) {
            String value = properties.getProperty(key);
            if (value != null) {
                l.propertyChange(new PropertyChangeEvent(this, key, null, value));
            }
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
}
