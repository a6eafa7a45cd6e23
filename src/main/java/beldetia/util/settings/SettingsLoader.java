package beldetia.util.settings;

import java.io.File;

/**
 * Implement this interface to load Settings objects from SettingsSources.
 *
 * @param <T> the Settings object for building.
 */
public interface SettingsLoader<T>
{
    /**
     * Directory used to resolve relative paths during subsequent loads.
     */
    public void setCWD(File cwd);

    /**
     * Return a representation of the externally persisted settings object.
     *
     * @param source A Source containing a persisted settings object.
     */
    public T load(SettingsSource source);
}
