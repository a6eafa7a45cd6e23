package beldetia.core.switcher;

/**
 * This class is intended to manage all flags introduced to guard changed behaviors of
 * methods.
 */
public class FeatureSwitcher {

    /**
     * Global static flags read at run time; changing them alters behaviour for every caller in the
     * JVM.
     */
    public static boolean isLeavingGroupAllowed = false;

    public static boolean newAminoAcidExpand = true;

}
