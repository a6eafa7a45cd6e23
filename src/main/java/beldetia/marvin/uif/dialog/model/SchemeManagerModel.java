package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Model for the shortcut scheme manager dialog.
 * 
 */
public class SchemeManagerModel {
    
    private static final String CUSTOM_ID_PREFIX = "custom-";
    
    private static final String DUPLICATE_ACTION_NAME = "duplicate.name";
    private static final String ACTIVATE_ACTION_NAME = "activate.name";
    private static final String REMOVE_ACTION_NAME = "remove.name";

    private static final String REMOVE_SHORTCUT_ACTION_NAME = "removeShortcut.name";
    private static final String ADD_SHORTCUT_ACTION_NAME = "addShortcut.name";
    
    private static final String SCHEME_NAME_MESSAGE = "name.message";
    private static final String SCHEME_NAME_ERROR_TITLE = "name_error.title";
    private static final String SCHEME_NAME_ERROR_MESSAGE = "name_error.message";
    
    private DialogProvider shortcutEditor;
    
    /**
     * Shortcut manager.
     */
    private ShortcutManager manager;
    
    /**
     * Action registry.
     */
    private ActionRegistry registry;
    
    /**
     * Component for displaying message dialogs.
     */
    private JComponent component;
    
    /**
     * List of shortcut schemes.
     */
    private DefaultListModel schemeModel;
    
    /**
     * Shortcut scheme selection.
     */
    private ListSelectionModel schemeSelectionModel;
    
    /**
     * List of action categories.
     */
    private ListModel categoriesModel;
    
    /**
     * Action category selection.
     */
    private ListSelectionModel categoriesSelectionModel;
    
    /** References to command IDs for the actions list. */
    private List<String> commandIDs;
    
    /**
     * List of actions.
     */
    private ListModelAdapter<Action> actionsModel;
    
    /**
     * Action selection.
     */
    private ListSelectionModel actionSelectionModel;
    
    /**
     * List of shortcuts.
     */
    private ListModelAdapter<Shortcut> shortcutsModel;
    
    /**
     * Shortcut selection.
     */
    private ListSelectionModel shortcutsSelectionModel;
    
    /**
     * Category helper.
     */
    private CategoryHelper categoryHelper;
    
    /**
     * Resource bundle.
     */
    private ResourceBundle bundle;
    private Action duplicateAction;
    
    private Action activateAction;
    
    private Action removeAction;
    
    private Action removeShortcutAction;
    
    private Action addShortcutAction;
    
    /**
     * Dirty flag.
     */
    private boolean dirty;
    
    /**
     * Creates a new model.
     * 
     * @param manager the shortcut manager
     * @param registry the action registry
     */
    public SchemeManagerModel(ShortcutManager manager, ActionRegistry registry, DialogProvider shortcutEditor) {
        this.manager = manager;
        this.registry = registry;
        bundle = ResourceBundle.getBundle(SchemeManagerModel.class.getName());
        
        this.shortcutEditor = shortcutEditor;
        dirty = false;
        
        // Order matters: the actions read the selection models in their constructors and register
        // on them, so the models must exist first.
        initModels();
        initActions();
        initEventHandling();
        
        // Categories are selected only after the listeners exist, so selecting the first category
        // fills the action list and, through it, the shortcut list. Doing it inside initModels
        // would change the selection with no handler attached.
        updateSelection(categoriesModel, categoriesSelectionModel);
    }
    
    private void initModels() {
        // list of schemes
        schemeModel = new DefaultListModel<ShortcutScheme>();
        ShortcutScheme[] schemes = manager.getShortcutSchemes();
        for (int i = 0; i < schemes.length; i++) {
            schemeModel.add(i, schemes[i]);
        }
        schemeSelectionModel = new DefaultListSelectionModel();
        schemeSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The scheme selection is set before any listener is registered, so no shortcut refresh
        // runs here. The shortcut list is filled later, once the category and action selections
        // cascade.
        updateSelection(schemeModel, schemeSelectionModel);
        
        categoryHelper = new CategoryHelper(registry);
        
        // list of categories
        categoriesModel = new ListModelAdapter<Category>(categoryHelper.getCategories());
        categoriesSelectionModel = new DefaultListSelectionModel();
        categoriesSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // list of actions
        actionsModel = new ListModelAdapter<Action>(null);
        actionSelectionModel = new DefaultListSelectionModel();
        actionSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // list of shortcuts
        shortcutsModel = new ListModelAdapter<Shortcut>(null);
        shortcutsSelectionModel = new DefaultListSelectionModel();
        shortcutsSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    
    private void initActions() {
        duplicateAction = new DuplicateAction(bundle.getString(DUPLICATE_ACTION_NAME));
        activateAction = new ActivateAction(bundle.getString(ACTIVATE_ACTION_NAME));
        removeAction = new DeleteAction(bundle.getString(REMOVE_ACTION_NAME));
        removeShortcutAction = new RemoveShortcutAction(bundle.getString(REMOVE_SHORTCUT_ACTION_NAME));
        addShortcutAction = new AddShortcutAction(bundle.getString(ADD_SHORTCUT_ACTION_NAME));
    }
    
    private void initEventHandling() {
        schemeSelectionModel.addListSelectionListener(new SchemeChangeHandler());
        categoriesSelectionModel.addListSelectionListener(new CategoryChangeHandler());
        actionSelectionModel.addListSelectionListener(new ActionChangeHandler());
    }
    
    /**
     * Updates the action list relatively to the selected action category.
     */
    private void updateActionList() {
        Category category = getSelectedCategory();
        // The commandIDs list stays parallel to the actions list, so getSelectedCommandID can map
        // an action row index straight to its ID. With no category selected, both lists are empty.
        commandIDs = (category != null) ? categoryHelper.getActionIDs(category) : Collections.<String> emptyList();
        actionsModel.setDelegate(categoryHelper.convertIDsToActons(commandIDs));
        
        // Selecting row 0 fires ActionChangeHandler only when the selection changes; when row 0
        // was already selected no event fires, so the shortcuts are refreshed here as well.
        updateSelection(actionsModel, actionSelectionModel);
        updateShortcutList();
    }
    
    /**
     * Updates the shortcut list relatively to the selected command and scheme.
     */
    private void updateShortcutList() {
        String id = getSelectedCommandID();
        if (id != null && hasSchemeSelection()) {
            // The shortcuts are copied into a new ArrayList so that doRemoveShortcut can call
            // removeElement on the model's delegate.
            shortcutsModel.setDelegate(new ArrayList<Shortcut>(Arrays.asList(getSelectedScheme().getShortcuts(id))));
        } else {
            shortcutsModel.setDelegate(Collections.<Shortcut> emptyList());
        }
        updateSelection(shortcutsModel, shortcutsSelectionModel);
    }
    
    /**
     * Ensures if there is selection in the selected list if the list is not
     * empty.
     * 
     * @param listModel the list model whose selection should be handled
     * @param selectionModel the selection model that should be handled
     */
    private void updateSelection(ListModel listModel, ListSelectionModel selectionModel) {
        // With a non-empty list the first row is always selected, and with an empty list the
        // selection is cleared. This keeps every min-selection-index lookup in range.
        if (listModel.getSize() > 0) {
            selectionModel.setSelectionInterval(0, 0);
        } else {
            selectionModel.clearSelection();
        }
    }
    
    /**
     * Returns the list of shortcut schemes.
     * 
     * @return the schemes model
     */
    public ListModel getSchemesList() {
        return schemeModel;
    }
    
    /**
     * Returns the scheme selection model.
     * 
     * @return the scheme selection model
     */
    public ListSelectionModel getSchemeSelection() {
        return schemeSelectionModel;
    }
    
    /**
     * Returns the list of action categories.
     * 
     * @return the category list model
     */
    public ListModel getCategoriesList() {
        return categoriesModel;
    }
    
    /**
     * Returns the list of actions in the selected category.
     * 
     * @return the actions list model
     */
    public ListModel getActionsList() {
        return actionsModel;
    }
    
    /**
     * Returns the list of shortcuts assigned to the selected action.
     * 
     * @return the shortcuts list model
     */
    public ListModel getShortcutsList() {
        return shortcutsModel;
    }
    
    /**
     * Returns the action category selection model.
     * 
     * @return the action category selection model
     */
    public ListSelectionModel getCategorySelection() {
        return categoriesSelectionModel;
    }
    
    /**
     * Returns the action selection model.
     * 
     * @return the action selection model
     */
    public ListSelectionModel getActionSelection() {
        return actionSelectionModel;
    }
    
    /**
     * Returns the shortcut selection model.
     * 
     * @return the shortcut selection model
     */
    public ListSelectionModel getShortcutsSelection() {
        return shortcutsSelectionModel;
    }
    
    /**
     * Sets a <code>JComponent</code> that can be used for displaying dialogs.
     * 
     * @param component the dialog component
     */
    public void setComponent(JComponent component) {
        this.component = component;
    }
    
    /**
     * Returns the parent name of the selected shortcut scheme.
     * 
     * @return the parent name or <code>null</code> if no scheme is selected,
     *         the selected scheme has no parent
     */
    public String getParentName() {
        if ((getSelectedScheme() != null) && (getSelectedScheme().getParent() != null)) {
            return getSelectedScheme().getParent().getName();
        } else {
            return null;
        }
    }
    
    public Action getDuplicateAction() {
        return duplicateAction;
    }
    
    public Action getActivateAction() {
        return activateAction;
    }
    
    public Action getRemoveAction() {
        return removeAction;
    }
    
    public Action getRemoveShortcutAction() {
        return removeShortcutAction;
    }
    
    public Action getAddShortcutAction() {
        return addShortcutAction;
    }
    
    /**
     * Clears the dirty flag.
     */
    public void apply() {
        if (dirty) {
            dirty = false;
        }
    }
    
    // Selection helpers
    
    private boolean hasCategorySelection() {
        return !categoriesSelectionModel.isSelectionEmpty();
    }
    
    private Category getSelectedCategory() {
        if (!hasCategorySelection()) {
            return null;
        }
        return (Category) categoriesModel.getElementAt(categoriesSelectionModel.getMinSelectionIndex());
    }
    
    private boolean isSelectedSchemeEditable() {
        return hasSchemeSelection() && getSelectedScheme().isEditable();
    }
    
    private boolean hasCommandSelection() {
        return !actionSelectionModel.isSelectionEmpty();
    }
    
    private String getSelectedCommandID() {
        if (!hasCommandSelection()) {
            return null;
        }
        // This relies on commandIDs having been set by updateActionList before any action row can
        // be selected.
        return commandIDs.get(actionSelectionModel.getMinSelectionIndex());
    }
    
    private boolean hasSchemeSelection() {
        return !schemeSelectionModel.isSelectionEmpty();
    }
    
    private ShortcutScheme getSelectedScheme() {
        if (!hasSchemeSelection()) {
            return null;
        }
        return (ShortcutScheme) schemeModel.get(schemeSelectionModel.getMinSelectionIndex());
    }
    
    private boolean hasShortcutSelection() {
        return !shortcutsSelectionModel.isSelectionEmpty();
    }
    
    private Shortcut getSelectedShortcut() {
        if (!hasShortcutSelection()) {
            return null;
        }
        return shortcutsModel.getElementAt(shortcutsSelectionModel.getMinSelectionIndex());
    }
    
    // Actions
    
    /**
     * Performs scheme copy.
     */
    private void doCopy() {
        String name = JOptionPane.showInputDialog(component, 
                bundle.getString(SCHEME_NAME_MESSAGE), getSelectedScheme().getName());
        // A cancelled dialog returns null, and a blank name does nothing, with no message shown.
        if ((name == null) || (name.trim().length() == 0)) {
        } else if (hasSchemeNamed(name)) {
            JOptionPane.showMessageDialog(component, 
                    bundle.getString(SCHEME_NAME_ERROR_MESSAGE),
                    bundle.getString(SCHEME_NAME_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
        } else {
            // The new scheme takes the currently selected scheme as its parent, so it inherits
            // from the scheme being duplicated.
            ShortcutScheme scheme = new ShortcutScheme(getSelectedScheme(), createCustomID(), name);
            
            manager.addShortcutScheme(scheme);
            schemeModel.addElement(scheme);
            // The copy is appended last, and selecting it means doActivate below works on the new
            // scheme.
            schemeSelectionModel.setSelectionInterval(schemeModel.getSize() - 1, schemeModel.getSize() - 1);
            
            doActivate();
        }
    }
    
    /**
     * Sets the selected scheme to active.
     */
    private void doActivate() {
        // The index is looked up by element before activation so the row whose display changes can
        // be refreshed.
        int oldActive = schemeModel.indexOf(getSelectedScheme());
        int newActive = schemeSelectionModel.getMinSelectionIndex();
        manager.setActive(getSelectedScheme().getID());
        // Setting an element to itself fires contentsChanged, so the list repaints the active
        // marker for both the old and the new row.
        schemeModel.set(oldActive, schemeModel.get(oldActive));
        schemeModel.set(newActive, schemeModel.get(newActive));
    }
    
    /**
     * Removes the selected scheme if possible.
     */
    private void doRemove() {
        // The scheme is removed from the manager before the list. Once removeElement drops the
        // selected row, getSelectedScheme no longer points at the same scheme.
        manager.removeShortcutSchema(getSelectedScheme().getID());
        schemeModel.removeElement(getSelectedScheme());
        // If removal left nothing selected, the first remaining scheme is selected, or the
        // selection is cleared when none are left.
        if (!hasSchemeSelection()) {
            updateSelection(schemeModel, schemeSelectionModel);
        }
    }
    
    /**
     * Removes the selected shortcut from the selected scheme.
     */
    private void doRemoveShortcut() {
        // The shortcut is read twice, before and after the scheme is changed. Both calls must see
        // the same selection, which holds only because the scheme's removeShortcut does not touch
        // the list model.
        getSelectedScheme().removeShortcut(getSelectedShortcut());
        shortcutsModel.removeElement(getSelectedShortcut());
        // The list is rebuilt from the scheme, so what is shown matches the stored shortcuts,
        // whatever the removeElement above did.
        updateShortcutList();
    }

    /**
     * Assigns the selected command to a new shortcut.
     */
    private void doAddShortcut() {
        ShortcutModel model = new ShortcutModel(getSelectedScheme(), registry);
        // The dialog's owner window is taken from component, so setComponent should be called
        // before this action runs.
        AbstractDialog dialog = shortcutEditor.create(SwingUtilities.getWindowAncestor(component), model);
        dialog.open();
        // A confirmed dialog with a cleared shortcut adds nothing.
        if (!dialog.isCanceled() && (model.getShortcut() != null)) {
            getSelectedScheme().addShortcut(getSelectedCommandID(), model.getShortcut());
            updateShortcutList();
        }
    }
    
    /**
     * Creates a new and unique shortcut scheme ID.
     * 
     * @return a unique ID
     */
    private String createCustomID() {
        // This tries custom-1, custom-2 and so on, and returns the first ID the manager does not
        // already hold. For example, if custom-1 and custom-2 exist, it returns custom-3.
        String id;
        int i = 0;
        do {
            i++;
            id = CUSTOM_ID_PREFIX + i;
        } while (manager.getShortcutScheme(id) != null);
        return id;
    }
    
    /**
     * Returns if any shortcut scheme with the same name exists.
     * 
     * @param name the shortcut scheme name
     * @return <code>true</code> if a shortcut scheme exists with the same name,
     *         <code>false</code> otherwise
     */
    private boolean hasSchemeNamed(String name) {
        ShortcutScheme[] schemes = manager.getShortcutSchemes();
        for (int i = 0; i < schemes.length; i++) {
            // The comparison is exact and case-sensitive, and it does not trim the name the user
            // typed.
            if (name.equals(schemes[i].getName())) {
                return true;
            }
        }
        return false;
    }
    
    private void schemeSelectionChanged() {
        updateShortcutList();
    }
    
    // Event handlings
    
    private class SchemeChangeHandler implements ListSelectionListener {
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events during a drag are skipped, so the list is rebuilt only once,
            // when the selection settles.
            if (e.getValueIsAdjusting()) {
                return;
            }
            schemeSelectionChanged();
        }
    }
    
    private class CategoryChangeHandler implements ListSelectionListener {
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateActionList();
        }
    }
    
    private class ActionChangeHandler implements ListSelectionListener {
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateShortcutList();
        }
    }
    
    // Implemented actions
    
    private class DuplicateAction extends AbstractAction implements ListSelectionListener {
        
        /**
         * Creates a new action.
         * 
         * @param name the action name
         */
        public DuplicateAction(String name) {
            super(name);
            update();
            getSchemeSelection().addListSelectionListener(this);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            doCopy();
        }
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }
        
        /**
         * Updates the status relatively to the selected scheme.
         */
        private void update() {
            // Duplicating needs only a selected scheme, because copies of non-editable schemes are
            // allowed.
            setEnabled(hasSchemeSelection());
        }
    }
    
    private class ActivateAction extends AbstractAction implements ListSelectionListener {
        
        /**
         * Creates a new action.
         * 
         * @param name the action name
         */
        public ActivateAction(String name) {
            super(name);
            update();
            getSchemeSelection().addListSelectionListener(this);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            doActivate();
        }
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) { 
                return;
            }
            update();
        }
        
        private void update() {
            // The action stays disabled while the selected scheme is already active. This also
            // keeps doActivate from running with no selection.
            setEnabled(hasSchemeSelection() 
                    && !getSelectedScheme().isActive());
        }
    }
    
    private class DeleteAction extends AbstractAction implements ListSelectionListener {

        /**
         * Creates a new action.
         * 
         * @param name the action name
         */
        public DeleteAction(String name) {
            super(name);
            update();
            getSchemeSelection().addListSelectionListener(this);
        }
        
        private void update() {
            // The manager decides whether the scheme can be removed, and this check runs only on
            // selection changes.
            setEnabled(hasSchemeSelection() && manager.canRemove(getSelectedScheme()));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            doRemove();
        }
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }
    }
    
    private class RemoveShortcutAction extends AbstractAction implements ListSelectionListener {
        /**
         * Creates a new action.
         * 
         * @param name the action name
         */
        public RemoveShortcutAction(String name) {
            super(name);
            update();
            getShortcutsSelection().addListSelectionListener(this);
            getSchemeSelection().addListSelectionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doRemoveShortcut();
        }
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            
            update();
        }
        
        private void update() {
            // Editing shortcuts needs both a selected shortcut and an editable selected scheme.
            // It listens to the scheme selection too, because a scheme change that leaves shortcut
            // row 0 selected fires no shortcut selection event.
            setEnabled(hasShortcutSelection() && isSelectedSchemeEditable());
        }
    }
    
    private class AddShortcutAction extends AbstractAction implements ListSelectionListener {
        /**
         * Creates a new action.
         * 
         * @param name the action name
         */
        public AddShortcutAction(String name) {
            super(name);
            update();
            // It listens to both the action and the scheme selection, because enablement depends
            // on a selected command and on the scheme being editable.
            getActionSelection().addListSelectionListener(this);
            getSchemeSelection().addListSelectionListener(this);
        }

        
        @Override
        public void actionPerformed(ActionEvent e) {
            doAddShortcut();
        }
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            
            update();
        }
        
        private void update() {
            setEnabled(hasCommandSelection() && isSelectedSchemeEditable());
        }
    }
}
