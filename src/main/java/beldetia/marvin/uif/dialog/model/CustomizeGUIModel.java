package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;

/**
 * Model that holds the various models for a customize gui dialog.
 */
public class CustomizeGUIModel {

    // model
    private GUIRegistry guiRegistry;
    private ActionRegistry actionRegistry;
    private ShortcutManager shortcutManager;

    // component models
    private ToolBarManagerModel toolBarManagerModel;
    private PopupManagerModel popupManagerModel;
    private MenuManagerModel menuManagerModel;
    private SchemeManagerModel schemeManagerModel;

    // tab availability
    private boolean editToolBars;
    private boolean editMenuBar;
    private boolean editPopups;
    private boolean editShortcuts;

    /**
     * Constructs a new model.
     * It allows to specifiy a DialogProvider for selecting the categories.
     * The menuMove DialogProvider is used for the customization of the
     * menuBar.
     *
     * @param guiRegistry   the GUIRegistry that holds model.
     * @param actionRegistry the ActionRegistry that provides the Actions for
     *                      the UI elements.
     * @param shortcutManager manager of the shortcuts that can be assigned to
     *                      actions.
     * @param categories    manages the popup dialog for the category selection
     * @param menuMove      manages the popup dialog component used by the
     *                      menu bar customization.
     * @param shortcutEditor manages the dialog for editing shortcuts.
     */
    public CustomizeGUIModel(GUIRegistry guiRegistry,
                             ActionRegistry actionRegistry,
                             ShortcutManager shortcutManager,
                             DialogProvider categories,
                             DialogProvider menuMove,
                             DialogProvider shortcutEditor) {
        this.guiRegistry = guiRegistry;
        this.actionRegistry = actionRegistry;
        this.shortcutManager = shortcutManager;
        // All tabs are requested by default; the can* methods also require matching content to
        // exist.
        this.editToolBars = true;
        this.editPopups = true;
        this.editMenuBar = true;
        this.editShortcuts = true;
        initModels(categories, menuMove, shortcutEditor);
    }

    /**
     * Initializes the various models
     *
     * @param categories manages the popup dialog for the category selection
     * @param menuMove   manages the popup dialog used by the menu bar
     *                   customization.
     * @param shortcutEditor manages the dialog for editing shortcuts.
     */
    private void initModels(DialogProvider categories, DialogProvider menuMove, DialogProvider shortcutEditor) {
        // The same category dialog provider is shared by the toolbar, popup and menu models.
        toolBarManagerModel = new ToolBarManagerModel(guiRegistry,
                actionRegistry, categories);
        popupManagerModel = new PopupManagerModel(guiRegistry,
                actionRegistry, categories);
        // getMenuBar may return null (see hasMenuBar); canEditMenuBar keeps the menu tab out in
        // that case.
        menuManagerModel = new MenuManagerModel(guiRegistry.getMenuBar(),
                actionRegistry, categories, menuMove);
        schemeManagerModel = new SchemeManagerModel(shortcutManager,
                actionRegistry, shortcutEditor);
    }

    /**
     * Returns <code>true</code> if the menu bar is defined.
     *
     * @return <code>true</code> if the menu bar is defined.
     */
    private boolean hasMenuBar() {
        return guiRegistry.getMenuBar() != null;
    }

    /**
     * Returns <code>true</code> if any popup menu is defined.
     *
     * @return <code>true</code> if any popup menu is defined.
     */
    private boolean hasPopups() {
        // An empty ID array means no popups, so the popup tab is not created.
        return guiRegistry.getPopupIDs().length != 0;
    }

    /**
     * Returns <code>true</code> if any toolbar is defined.
     *
     * @return <code>true</code> if any toolbar is defined.
     */
    private boolean hasToolBars() {
        return guiRegistry.getToolBarIDs().length != 0;
    }

    /**
     * Returns <code>true</code> if any shortcut scheme is defined.
     *
     * @return <code>true</code> if any shortcutscheme is defined.
     */
    private boolean hasShortcuts() {
        // With no shortcut schemes the shortcuts tab is not created, whatever editShortcuts says.
        return shortcutManager.getShortcutSchemes().length != 0;
    }

    /**
     * Returns <code>true</code> if toolbars can be added and deleted.
     *
     * @return <code>true</code> if toolbars can be added and deleted.
     */
    public boolean getCanAddDeleteToolbar() {
        // The add/delete flag is stored in the toolbar model, not in this class.
        return toolBarManagerModel.getCanAddDelete();
    }

    /**
     * Sets whether toolbars can be added and deleted.
     *
     * @param canAddDeleteToolbar toolbars can be added and deleted if true.
     */
    public void setCanAddDeleteToolbar(boolean canAddDeleteToolbar) {
        toolBarManagerModel.setCanAddDelete(canAddDeleteToolbar);
    }

    /**
     * Returns <code>true</code> if the menu bar tab should be created.
     *
     * @return <code>true</code> if the menu bar tab should be created.
     */
    public boolean canEditMenuBar() {
        return editMenuBar && hasMenuBar();
    }

    /**
     * Sets the availability of the menuBar tab.
     *
     * @param editMenuBar tab is availible if true.
     */
    public void setEditMenuBar(boolean editMenuBar) {
        this.editMenuBar = editMenuBar;
    }

    /**
     * Returns <code>true</code> if the popup tab should be created.
     *
     * @return <code>true</code> if the popup tab should be created.
     */
    public boolean canEditPopups() {
        return editPopups && hasPopups();
    }

    /**
     * Returns <code>true</code> if the shortcuts tab should be created.
     *
     * @return <code>true</code> if the shortcuts tab should be created.
     */
    public boolean canEditShortcuts() {
        return editShortcuts && hasShortcuts();
    }

    /**
     * Sets the availability of the popups tab.
     *
     * @param editPopups tab is availible if true.
     */
    public void setEditPopups(boolean editPopups) {
        this.editPopups = editPopups;
    }

    /**
     * Returns <code>true</code> if the toolbar tab should be created.
     *
     * @return <code>true</code> if the toolbar tab should be created.
     */
    public boolean canEditToolBars() {
        // The toolbar tab is offered even with no toolbars when toolbars may be added, so one can
        // be created.
        return editToolBars && (hasToolBars() || getCanAddDeleteToolbar());
    }

    /**
     * Sets the availability of the toolbars tab.
     *
     * @param editToolBars tab is availible if true.
     */
    public void setEditToolBars(boolean editToolBars) {
        this.editToolBars = editToolBars;
    }

    /**
     * Sets the availability of the shortcuts tab.
     *
     * @param editShortcuts tab is availible if true.
     */
    public void setEditShortcuts(boolean editShortcuts) {
        this.editShortcuts = editShortcuts;
    }

    /**
     * Releases the models.
     */
    public void release() {
        menuManagerModel.release();
        toolBarManagerModel.release();
        popupManagerModel.release();
    }

    /**
     * Returns the menu mananager model.
     *
     * @return the menu mananager model.
     */
    public MenuManagerModel getMenuModel() {
        return menuManagerModel;
    }

    /**
     * Returns the popup mananager model.
     *
     * @return the popup mananager model.
     */
    public PopupManagerModel getPopupModel() {
        return popupManagerModel;
    }

    /**
     * Returns the toolbar mananager model.
     *
     * @return the toolbar mananager model.
     */
    public ToolBarManagerModel getToolBarModel() {
        return toolBarManagerModel;
    }

    /**
     * Returns the shortcut scheme mananager model.
     *
     * @return the shortcut scheme mananager model.
     */
    public SchemeManagerModel getSchemeModel() {
        return schemeManagerModel;
    }
}
