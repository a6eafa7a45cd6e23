package beldetia.structurechecker.factory;

import com.google.common.annotations.Beta;

/**
 * Class and method names that are referenced by reflection.
 */
@Beta
public class ModuleDependencyConstants {

    /**
     * Names are used through reflection so this package compiles and runs without the UserSettings
     * module; renaming the target breaks lookup silently.
     */
    public static final String USER_SETTINGS_CLASS_NAME =
                               "beldetia.marvin.common.UserSettings";
    public static final String USER_SETTINGS_EXTERNAL_CHECKER_CONFIG_URL_GETTER_NAME =
                               "getExternalCheckerConfigURL";
}
