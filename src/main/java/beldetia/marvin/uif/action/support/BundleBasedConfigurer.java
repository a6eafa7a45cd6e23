package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.Utils;

import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Reads action properties from a ResourceBundle using keys built from the action id, a property
 * name and a context suffix.
 */
public class BundleBasedConfigurer implements PropertiesConfigurer {

    /**
     * The default name key to look for in the resource bundle as "[actionname].name".
     */
    public static final String NAME = "name";
    /**
     * The default icon key to look for in the resource bundle as "[actionname].icon".
     */
    public static final String ICON = "icon";
    /**
     * The default large icon key to look for in the resource bundle as "[actionname].largeicon".
     */
    public static final String LARGE_ICON = "largeicon";
    /**
     * The default tooltip key to look for in the resource bundle as "[actionname].tooltip".
     */
    public static final String SHORT_DESCRIPTION = "tooltip";
    /**
     * The default helptext key to look for in the resource bundle as "[actionname].helptext"
     * or in case if it is missing the name of the action is used.
     */
    public static final String LONG_DESCTIPTION = "helptext";
    /**
     * The default accelerator key name for an action.
     */
    public static final String ACCELERATOR = "accelerator";
    /**
     * The name pattern key name.
     */
    public static final String NAME_PATTERN = "namepattern";
    private final ResourceBundle bundle;

    public BundleBasedConfigurer(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Loads the <code>ActionProperties</code> of the specified action from
     * the {@code ResourceBundle}.
     * @param id the id of the action
     * @param context the context of the action
     * @param properties the {@code ActionProperties} to be loaded
     */
    @Override
    public void configure(String id, String context, ActionProperties properties) {
        DefaultActionProperties p = loadFromBundle(id, context);
        PropertiesUtil.copy(p, properties);
    }

    /**
     * Loads the <code>ActionProperties</code> of the specified action from
     * the {@code ResourceBundle}.
     * @param prefix the id of the action as a prefix
     * @param suffix the context of the action as a suffix
     */
    private DefaultActionProperties loadFromBundle(String prefix, String suffix) {
        DefaultActionProperties result = new DefaultActionProperties();
        // Without a bundle, empty properties are returned, so every target value is set to null.
        if (bundle == null) {
            return result;
        }
        String nameStr = Utils.getString(bundle, prefix, NAME, suffix, null);
        // The name string is handed to PropertiesUtil.configure, which may set more than the name.
        PropertiesUtil.configure(result, nameStr);
        result.setNamePattern(Utils.getString(bundle, prefix, NAME_PATTERN, suffix, null));
        // Tooltip and help text fall back to the name, so the name must be set first.
        result.setShortDescription(Utils.getString(bundle, prefix, SHORT_DESCRIPTION, suffix, result.getName()));
        result.setLongDescription(Utils.getString(bundle, prefix, LONG_DESCTIPTION, suffix, result.getName()));
        // Missing icon keys produce a null string for LazyIcon.createIcon.
        result.setSmallIcon(LazyIcon.createIcon(Utils.getString(bundle, prefix, ICON, suffix, null)));
        result.setLargeIcon(LazyIcon.createIcon(Utils.getString(bundle, prefix, LARGE_ICON, suffix, null)));
        result.setAccelerator(getAccelerator(Utils.getString(bundle, prefix, ACCELERATOR, suffix, null)));
        return result;
    }

    private static KeyStroke getAccelerator(String acceleratorString) {
        if (acceleratorString == null) {
            return null;
        }
        // Text that cannot be parsed produces a null KeyStroke, so no accelerator is set.
        return KeyStroke.getKeyStroke(acceleratorString);
    }
}
