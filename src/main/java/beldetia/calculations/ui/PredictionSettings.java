package beldetia.calculations.ui;

import java.awt.Color;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 
 * User specific prediction settings.
 * 
 * The basic functionality manages loading/saving settings in a properties file,
 * on top of the defaults read from a bundled resource.
 * 
 * Subclasses must implement getPropertyFile() and getDefaultPropertyFile().
 *  
 */
abstract public class PredictionSettings {

	private Properties properties;
	
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	
	/**
	 * Calls load(), which calls the abstract getters before any subclass fields are initialised;
	 * overrides must not rely on subclass state.
	 */
	public PredictionSettings() {
		properties = new Properties();
		load();
	}
	
	public abstract File getPropertyFile();
	
	public abstract String getDefaultPropertyFile();
	
	/**
	 * Restore default values
	 */
	public void restoreDefaultSettings() {
		try {
			this.properties = new Properties();
			// A missing resource gives a null stream, which Properties.load rejects with a
			// NullPointerException that is not caught here.
			properties.load(PredictionSettings.class.getResourceAsStream(getDefaultPropertyFile()));
			// A null property name tells listeners that all settings may have changed.
			changeSupport.firePropertyChange(null, null, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get property change support for the object.
	 * 
	 * @return Property change support
	 */
	public PropertyChangeSupport getPropertyChangeSupport() {
		return changeSupport;
	}
	
	/**
	 * Loads the default settings, then overrides them from the property file if it exists.
	 */
	public final void load() {
		try {
			properties = new Properties();
			// Defaults are loaded first so that user file entries with the same key override them,
			// while keys missing from the file keep their defaults.
			properties.load(PredictionSettings.class.getResourceAsStream(getDefaultPropertyFile()));
			if (getPropertyFile().exists()) {
				// The stream is never closed.
				properties.load(new FileInputStream(getPropertyFile()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Save settings to the default location. 
	 */
	public final void save() {
		try {
			File propertyDirectory = getPropertyFile().getParentFile();
			if (!propertyDirectory.exists()) {
				propertyDirectory.mkdirs();
			}
			// Only the merged defaults and user values are written, so the file ends up holding
			// every key.
			properties.store(new FileOutputStream(getPropertyFile()), "Prediction properties");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	protected Properties getProperties() {
		return properties;
	}
	
	/**
	 * Drops the alpha byte of the ARGB hex string, so 0xFF3366CC gives "#3366cc". An alpha below
	 * 0x10 gives a shorter hex string, and the cut then eats into the colour digits.
	 */
	protected String colorToString(Color color) {
		String rgb = Integer.toHexString(color.getRGB());
		rgb = "#" + rgb.substring(2, rgb.length());
		return rgb;
	}
}
