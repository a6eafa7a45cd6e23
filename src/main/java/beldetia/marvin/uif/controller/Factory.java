package beldetia.marvin.uif.controller;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * An object that is used for creating top level controller implementations.
 * <p/>
 * A top level controller is the object that maintains and handles a {@link ItemGroup}
 * object that represents the UI component.
 * It also keeps track of the related GUI resources like icons and labels and
 * handles their changes.
 * <p/>
 * Swing components related to the top level controller can be quickly
 * updated after a change without the need of rebuilding parts of the component tree
 * i.e.: a look and feel change.
 * It is recommended to use the tools that this factory is suppose to create to have a better
 * compatibility between the different look and feel implementation.
 * <p/>
 * The factory itself is not thread safe.
 *
 */
public interface Factory {
    
    /**
     * Sets the registry used for the created controllers.
     *
     * @param registry the registry instance
     */
    public void setRegistry(ActionRegistry registry);
    
    /**
     * Sets the button factory used for the created controllers.
     *
     * @param factory the button factory instance
     */
    public void setButtonFactory(ButtonFactory factory);
    
    /**
     * Creates a new menu bar controller.
     *
     * @param menu a group representing the menu bar.
     * @return new menu bar controller instance
     */
    public TopLevelController<JMenuBar> createMenuBar(ItemGroup menu);
    
    /**
     * Sets the menu factory that is suppose to create menu components.
     *
     * @param factory the menu factory
     */
    public void setMenuFactory(MenuFactory factory);
    
    /**
     * Creates a new pop-up menu controller.
     *
     * @param menu a group representing the pop-up menu
     * @return new pop-up controller instance
     */
    public TopLevelController<JPopupMenu> createPopup(ItemGroup menu);
    
    /**
     * Creates a new tool bar controller.
     *
     * @param resource a group representing the tool bar.
     * @return new tool bar controller instance
     */
    public StyledController<JToolBar> createToolBar(ToolBarGroup resource);
}
