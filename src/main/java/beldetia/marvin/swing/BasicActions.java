/*
 * Collects common application actions and menus backed by one resource bundle. The add methods
 * create copy, cut, paste, select-all and window-close actions from RESOURCES and register them in
 * the inherited action list. They also keep each action for the getters, which return null until
 * the matching add method has run. The static factories build menus through SwingUtil from the
 * same bundle. getResourceBundle loads other bundles with the locale list found under LOCALES in
 * RESOURCES.
 */
package beldetia.marvin.swing;

import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.swing.action.CopyAction;
import beldetia.marvin.swing.action.CutAction;
import beldetia.marvin.swing.action.PasteAction;
import beldetia.marvin.swing.action.SelectAllAction;
import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.LocaleUtil;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * Basic Application Actions.
 */
public class BasicActions extends Collaction {
	
	/**
	 * Initialized by getResourceBundle while RESOURCES is still null, so this first load passes
	 * null locales; later loads use its LOCALES entry.
	 */
	public static final ResourceBundle RESOURCES = getResourceBundle(BasicActions.class.getName());
	
	/**
	 * Also set as the component name of the file menu, so the menu can be found by name.
	 */
	public static final String FILE_MENU_NAME = "file";
	public static final String RECENT_FILE_MENU_NAME = "recentfiles";
	
    private MAction copyAction;
    private MAction cutAction;
    private MAction pasteAction;
    private MAction selectAllAction;
    private MAction closeWindowAction;
    
    /**
     * All three actions share one listener. Calling again replaces the stored references while the
     * earlier actions stay in the inherited list.
     */
    public void addCCCPActions(CCCPListener listener) {
        add(copyAction   = new CopyAction(RESOURCES, listener));
        add(cutAction    = new CutAction(RESOURCES, listener));
        add(pasteAction  = new PasteAction(RESOURCES, listener));
    }
    
    public void addSelectAllAction(SelectAllListener listener) {
        add(selectAllAction = new SelectAllAction(RESOURCES, listener));
    }
    
    /**
     * Binds the close action to the given window and listener.
     */
    public void addWindowCloseAction(Window window, 
                                     WindowListener listener) {
        add(closeWindowAction = new WindowCloseAction(RESOURCES, window, listener));
    }
    
    public MAction getCopyAction() {
        return copyAction;
    }
    
    public MAction getCutAction() {
        return cutAction;
    }
    
    public MAction getPasteAction() {
        return pasteAction;
    }
    
    public MAction getSelectAllAction() {
        return selectAllAction;
    }
    public MAction getWindowCloseAction() {
        return closeWindowAction;
    }

    public static JMenu createFileMenu() {
        JMenu filemenu = SwingUtil.createMenu(RESOURCES, FILE_MENU_NAME);
        filemenu.setName(FILE_MENU_NAME);
        return filemenu;
    }

    /**
     * Creates the Edit menu
     */
    public static JMenu createEditMenu(boolean mnemo) {
        return SwingUtil.createMenu(RESOURCES, "edit", mnemo);
    }

    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    /**
     * Creates the Structure menu
     */
    public static JMenu createStructureMenu(boolean mnemo) {
        return SwingUtil.createMenu(RESOURCES, "structure", mnemo);
    }

    /**
     * Creates New menu
     * 
     * @return New menu
     */
    public static JMenu createNewMenu() {
        return SwingUtil.createMenu(RESOURCES, "new");
    }

    /**
     * Creates the menu to show the recent file list
     */
    public static JMenu createRecentFileListMenu() {
        JMenu menu = SwingUtil.createMenu(RESOURCES, RECENT_FILE_MENU_NAME);
        menu.setName(RECENT_FILE_MENU_NAME);
        return menu;
    }

    public static ResourceBundle getResourceBundle(String resourceClassName) {
    	String locales = null;
    	// While RESOURCES is unset, and when the LOCALES key is missing, locales stays null.
    	if (RESOURCES != null) {
    		try {
				locales = RESOURCES.getString("LOCALES");
			} catch (MissingResourceException e) {
			}
    	}

		return LocaleUtil.getResourceBundle(resourceClassName, locales);
    }

    /** 
     * @return the ResourceBundle for beldetia.marvin.common.swing.action.CommonActions
     */
    public static ResourceBundle getResourceBundle() {
    	// Loads the bundle named after CommonActions rather than this class.
    	return getResourceBundle(CommonActions.class.getName());
    }
    
    
    
    /**
     * Cut, Copy, Paste Actions.
     */
	public interface CCCPListener {
	    public void doCopy();
	    public void doCut();
	    public void doPaste();
	}

    /**
     * Action selectAll listener.
     */
	public interface SelectAllListener {
	    public void doSelectAll();
	}

}
