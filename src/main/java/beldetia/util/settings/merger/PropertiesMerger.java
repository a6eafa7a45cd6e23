/*
 * Combines two Properties sets by writing the override entries into a new Properties that falls
 * back to the defaults, so getProperty checks overrides first.
 */
package beldetia.util.settings.merger;

import beldetia.util.settings.SettingsMerger;

import java.util.Properties;

public class PropertiesMerger implements SettingsMerger<Properties> {

    @Override
    public Properties merge(Properties defaults, Properties overrideWith) {
        if (defaults == null && overrideWith == null) {
            return new Properties();
        } else if (overrideWith == null) {
            return new Properties(defaults);
        } else {
            Properties merged = new Properties(defaults);
            // Only String keys with String values are copied, including keys inherited from the
            // override's own defaults.
            for (String key : overrideWith.stringPropertyNames()) {
                merged.setProperty(key, overrideWith.getProperty(key));
            }
            return merged;
        }
    }
}
