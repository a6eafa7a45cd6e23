package beldetia.common.util;

import java.io.File;

/**
 * Supplies the directories used for system-wide and per-user settings.
 */
public interface SystemInfo {

    /**
     * Returns a directory where system wide settings could be stored.
     *
     * @return directory where system wide settings could be stored
     *
     */
    File getSystemSettingsDir();

    /**
     * Returns a directory where user specific settings could be stored.
     *
     * @return directory where user specific settings could be stored
     *
     */
    File getUserSettingsDir();
}
