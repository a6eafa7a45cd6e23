package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeListener;
import java.util.Properties;

/**
 * The settings of one image export: the properties passed to the image exporter
 * ({@link beldetia.util.ImageExportUtil#createImageExporterParameter}), of which the keys below
 * can be edited in an {@link ImageExportDialog}. A change of an editable key is told to the
 * listeners, with the key as property name and string values.
 */
public interface ImageExportData {

    /**
     * These values are the property names handed to the image exporter, so renaming one changes
     * what the exporter receives.
     */
    String WIDTH = "width";
    String HEIGHT = "height";
    String TRANSPARENT = "transbg";
    String NO_SOURCE = "nosource";
    String BITRATE = "bitrate";
    String COMPRESSION_LEVEL = "compressionLevel";
    String USE_COMPRESSION = "useCompression";

    /** The keys that the dialogs edit. */
    String[] KEYS = {WIDTH, HEIGHT, TRANSPARENT, NO_SOURCE, BITRATE, COMPRESSION_LEVEL, USE_COMPRESSION};

    /** Returns all the export properties. */
    Properties getProperties();

    /** Returns the value of an export property, or null. */
    String getProperty(String key);

    /** Sets (or, with null, removes) an export property and tells the listeners. */
    void setProperty(String key, String value);

    /**
     * Turns on the transparent background, or removes the key to turn it off.
     */
    void setTransparent(boolean transparent);

    /**
     * Adds a listener, which is told the current values of the editable keys at once.
     */
    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
