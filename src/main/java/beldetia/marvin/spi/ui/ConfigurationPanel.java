/*
 * A preferences tab that can be activated and deactivated, ordered and named, and that builds its
 * component from the user settings and the shared dialog actions.
 */
package beldetia.marvin.spi.ui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.swing.DelegatingAction;

import java.util.Map;

import javax.swing.JComponent;

/**
 * Implementing classes provide a component of the configuration (preferences) panel.
 */
public interface ConfigurationPanel extends Activatable, OrderedUIElement, NamedUIElement {
    /**
     * Order values for the built-in tabs, numbered from 0 upward.
     */
    public static final int TABORDER_DISPLAY_PANEL = 0;
    public static final int TABORDER_BONDS_PANEL = 1;
    public static final int TABODER_STRUCTURE_PANEL = 2;
    public static final int TABORDER_CHECKERS_PANEL = 3;
    public static final int TABORDER_SERVICES_PANEL = 4;
    public static final int TABORDER_LOADSAVE_PANEL = 5;
    public static final int TABORDER_OLESERVER_PANEL = 6;
    
    /**
     * Keys into the uiActions map; ACTION_COUNT matches the four ids 0 to 3.
     */
    public static final int ACTION_COUNT = 4;
    public static final Integer ACTION_ID_OK = 0;
    public static final Integer ACTION_ID_CANCEL = 1;
    public static final Integer ACTION_ID_RESTOREDEFAULTS = 2;
    public static final Integer ACTION_ID_HELP = 3;
    
    JComponent createAndInitializeComponent(UserSettings settings, Map<Integer, DelegatingAction> uiActions);
}
