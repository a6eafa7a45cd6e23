/*
 * Keeps a Swing list of a module configuration's registries in step with that configuration and
 * supplies the actions a configuration list offers: activate, rename, copy, delete or reset, edit,
 * import and export. The constructor fills the list in registry ID order, selects the active
 * registry, and then builds the actions. Every action except import listens to the
 * single-selection model and enables itself from it. Each do-method changes the configuration
 * first and then writes the affected entry back into the list, so list listeners see the change.
 * The component given to setComponent is the parent of every dialog.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.ExceptionDialog;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.SneakyThrows;

/**
 * Provides a ListModel to display the configurations available in the configuration registry.
 * Also provides actions for the configuration types list.
 * 
 * @see GUIRegistry
 */

public class ConfigurationModel {
    private static final String EXPORT_NAME = "export.name";
    private static final String IMPORT_NAME = "import.name";
    private static final String EDIT_NAME = "edit.name";
    private static final String COPY_NAME = "copy.name";
    private static final String DELETE_NAME = "delete.name";
    private static final String RESET_NAME = "reset.name";
    private static final String RENAME_NAME = "rename.name";
    private static final String NAME_DIALOG_MESSAGE = "nameDialog.message";
    private static final String MAKE_DEFAULT_NAME = "makeDefault.name";
    /**
     * Passed to Utils.createUniqueID when a copied registry gets its new ID.
     */
    private static final String CUSTOM_REGISTRY_PREFIX = "custom-";

    /**
     * Loaded from the bundle named after this class; createFilter also builds keys from it, such
     * as filter.name and filter.ext.
     */
    private ResourceBundle bundle;

    /**
     * Holds GUIRegistry objects, at first in the order of getRegistryIDs; its indices are the
     * indices used by the selection model.
     */
    private DefaultListModel listModel;
    /**
     * Single selection, so its minimum index is the one selected entry, or -1 when nothing is
     * selected.
     */
    private ListSelectionModel configurationSelection;

    private GUIModule module;

    private ModuleConfiguration configuration;

    private JComponent component;

    private Action makeDefaultAction;
    private Action editAction;
    private Action renameAction;
    private Action deleteAction;
    private Action copyAction;
    private Action importAction;
    private Action exportAction;
    private MouseListener doubleClickHandler;

    /**
     * Supplies the dialog that the edit action opens for the module.
     */
    private DialogProvider customizeDialog;

    /**
     * The order matters: the configuration and bundle must be set before initModels and
     * initActions read them, and the models must exist before the actions, because each BaseAction
     * registers on the selection model and ActivateAction also registers on the list model.
     */
    public ConfigurationModel(GUIModule module, DialogProvider customizeDialog) {
        this.configuration = module.getModuleConfiguration();
        this.customizeDialog = customizeDialog;
        this.module = module;
        bundle = ResourceBundle.getBundle(ConfigurationModel.class.getName());
        initModels();
        initActions();
    }

    private void initModels() {
        listModel = createConfigurationList();
        configurationSelection = createSelectionModel();
    }

    private void initActions() {
        makeDefaultAction = new ActivateAction();
        renameAction = new RenameAction();
        copyAction = new CopyAction();
        doubleClickHandler = new DoubleClickHandler();
        deleteAction = new DeleteOrResetAction();
        editAction = new EditAction();
        exportAction = new ExportAction();
        importAction = new ImportAction();
    }

    private DefaultListModel createConfigurationList() {
        DefaultListModel result = new DefaultListModel();
        String[] ids = configuration.getRegistryIDs();
        for (int i = 0; i < ids.length; i++) {
            result.addElement(configuration.getRegistry(ids[i]));
        }
        return result;
    }

    private ListSelectionModel createSelectionModel() {
        ListSelectionModel result = new DefaultListSelectionModel();
        result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selects the entry equal to the active registry when the list starts.
        result.setSelectionInterval(getActiveItemIndex(), getActiveItemIndex());
        return result;
    }

    public ListModel getConfigurations() {
        return listModel;
    }

    public ListSelectionModel getConfigurationSelection() {
        return configurationSelection;
    }

    /**
     * Uses the list model's indexOf, which compares with equals; it gives -1 when the active
     * registry is not in the list.
     */
    public int getActiveItemIndex() {
        return listModel.indexOf(configuration.getActiveRegistry());
    }

    public Action getActivateAction() {
        return makeDefaultAction;
    }

    public Action getDeleteAction() {
        return deleteAction;
    }

    public Action getEditAction() {
        return editAction;
    }

    public Action getCopyAction() {
        return copyAction;
    }

    public Action getRenameAction() {
        return renameAction;
    }

    public Action getImportAction() {
        return importAction;
    }

    public Action getExportAction() {
        return exportAction;
    }

    public MouseListener getDoubleClickHandler() {
        return doubleClickHandler;
    }

    public void setComponent(JComponent component) {
        this.component = component;
    }

    /**
     * Gives null without a selection; doMakeActive, doRename and doCopy call it without a check,
     * so they need a selected entry.
     */
    private GUIRegistry getSelectedRegistry() {
        if (!hasSelection()) {
            return null;
        }
        return (GUIRegistry) getConfigurations().getElementAt(getSelectedIndex());
    }

    private String getSelectedRegistryID() {
        if (!hasSelection()) {
            return null;
        }
        return getSelectedRegistry().getID();
    }

    private int getSelectedIndex() {
        return getConfigurationSelection().getMinSelectionIndex();
    }

    private boolean hasSelection() {
        return !getConfigurationSelection().isSelectionEmpty();
    }

    /**
     * Putting the same object back into its slot does not change the list contents, but
     * DefaultListModel.set fires contentsChanged, so the entry repaints and ActivateAction checks
     * canActivate again.
     */
    private void doMakeActive() {
        configuration.setActive(getSelectedRegistry().getID());
        listModel.set(getSelectedIndex(), getSelectedRegistry());
    }

    private void doRename() {
        String name = JOptionPane.showInputDialog(
                component, bundle.getString(NAME_DIALOG_MESSAGE));
        // Cancel gives null and an empty entry gives "", and both leave the name unchanged.
        if (name == null || name.equals("")) {
            return;
        }
        getSelectedRegistry().setDisplayName(name);
        listModel.set(getSelectedIndex(), getSelectedRegistry());
    }

    /**
     * Lombok's SneakyThrows lets a checked exception from the body, such as one from clone,
     * propagate without a throws clause.
     */
    @SneakyThrows
    private void doCopy() {
        String name = JOptionPane.showInputDialog(
                component, bundle.getString(NAME_DIALOG_MESSAGE));
        if (name == null || name.equals("")) {
            return;
        }
        String parentID = getSelectedRegistry().getID();
        GUIRegistry registry =
                configuration.getRegistry(parentID).clone();
        // The new ID is made from the prefix and all IDs that exist at this point, before the copy
        // is added, so it differs from each of them.
        registry.setID(Utils.createUniqueID(
                CUSTOM_REGISTRY_PREFIX, Arrays.asList(configuration.getRegistryIDs())));
        registry.setParentID(parentID);
        registry.setDisplayName(name);
        configuration.addRegistry(registry, false);
        // addToModel selects the new last entry, so doMakeActive then activates the copy and not
        // its parent.
        addToModel(registry);
        doMakeActive();
    }

    private void addToModel(GUIRegistry registry) {
        listModel.addElement(registry);
        // Selecting the appended entry fires a selection event, and the BaseAction listeners
        // update their enabled state for it.
        configurationSelection.setSelectionInterval(
                listModel.getSize() - 1, listModel.getSize() - 1);
    }

    private void doDelete() {
        String id = getSelectedRegistryID();
        // A registry that has defaults is never removed here; DeleteOrResetAction resets it
        // instead.
        if (configuration.getRegistryDefaults(id) != null) {
            return;
        }
        // The new index is taken before removal, while the selection still points at the removed
        // entry: deleting index 3 selects 2 afterwards, and deleting index 0 keeps 0, which is now
        // the entry that moved up.
        int index = Math.max(getSelectedIndex() - 1, 0);
        configuration.removeRegistry(id);
        // getSelectedIndex still returns the old index here because the selection is changed only
        // on the next line.
        listModel.removeRange(getSelectedIndex(), getSelectedIndex());
        configurationSelection.setSelectionInterval(index, index);
        // If the deleted registry was the active one, the neighbour now selected becomes active;
        // otherwise that entry is set back in place so listeners get a contentsChanged event.
        if (configuration.getActive() == null) {
            doMakeActive();
        } else {
            listModel.set(getSelectedIndex(), getSelectedRegistry());
        }
    }

    private void doReset() {
        configuration.resetRegistry(getSelectedRegistryID());
        // The slot gets the object the configuration now returns for this ID, not the object the
        // list held before the reset.
        listModel.set(getSelectedIndex(),
                configuration.getRegistry(getSelectedRegistryID()));
    }

    /**
     * The selected registry becomes active before the customize dialog opens, and the window
     * holding component owns that dialog.
     */
    private void doEdit() {
        if (canActivate()) {
            doMakeActive();
        }
        customizeDialog.create(SwingUtilities.getWindowAncestor(component),
                module).open();
    }

    private void doExport() {
        JFileChooser chooser = new JFileChooser();
        // With the accept-all filter turned off, the only filters are the two added here, so the
        // selected filter decides the format.
        chooser.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter defaultFilter = createFilter("filter");
        FileNameExtensionFilter serFilter = createFilter("serFilter");
        chooser.addChoosableFileFilter(defaultFilter);
        chooser.addChoosableFileFilter(serFilter);
        chooser.setFileFilter(defaultFilter);

        int choice = chooser.showSaveDialog(component);
        if (choice != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // append the extension of the selected filter if the name has none
        if (file.getName().split("\\.").length == 1 &&
                chooser.getFileFilter() instanceof FileNameExtensionFilter) {
            // For example, "report" gets a dot and the first extension of the selected filter
            // appended, while "report.old" is kept as it is.
            file = new File(file.getPath() + "." +
                    ((FileNameExtensionFilter) chooser.getFileFilter())
                            .getExtensions()[0]);
        }
        // This check runs on the path after any extension was appended, so it asks about the file
        // that will really be written.
        if (file.exists()) {
            int confirm = JOptionPane.showConfirmDialog(component,
                    MessageFormat.format(
                            bundle.getString("overwrite.message"), file.getName()),
                    bundle.getString("overwrite.title"),
                    JOptionPane.YES_NO_OPTION);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The third argument is true only when the serFilter instance made above is selected;
        // FileNotFoundException is caught first because it is an IOException, and it goes to the
        // exception dialog while other I/O errors show a message box.
        try {
            module.getModuleConfiguration().exportConfiguration(
                    new FileOutputStream(file),
                    getSelectedRegistryID(),
                    chooser.getFileFilter() == serFilter);
        } catch (FileNotFoundException e) {
            handleError(e);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(component,
                    e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    /**
     * Unlike export, the accept-all filter stays available; if it is chosen, the comparison with
     * serFilter is false and the default format is used.
     */
    private void doImport() {
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter defaultFilter = createFilter("filter");
        FileNameExtensionFilter serFilter = createFilter("serFilter");
        chooser.addChoosableFileFilter(defaultFilter);
        chooser.addChoosableFileFilter(serFilter);
        chooser.setFileFilter(defaultFilter);

        int choice = chooser.showOpenDialog(component);
        if (choice != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // A selected name that does not exist ends the import with no message.
        if (!chooser.getSelectedFile().exists()) {
            return;
        }
        try {
            String id = module.getModuleConfiguration().importConfiguration(
                    new FileInputStream(chooser.getSelectedFile()),
                    chooser.getFileFilter() == serFilter);
            // A null ID means the configuration rejected the stream; otherwise the imported
            // registry is appended and selected but not made active.
            if (id != null) {
                addToModel(module.getModuleConfiguration().getRegistry(id));
            } else {
                JOptionPane.showMessageDialog(component,
                        "Import failed. Not a valid configuration.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (FileNotFoundException e) {
            handleError(e);
        } catch (IOException e) {
            handleError(e);
        }
    }

    private void handleError(Throwable e) {
        ExceptionDialog.showErrorDialog(SwingUtilities.getWindowAncestor(component),
                "Error", e);
    }

    /**
     * For the id "filter" this reads filter.name as the description and filter.ext as the only
     * extension.
     */
    private FileNameExtensionFilter createFilter(String id) {
        return new FileNameExtensionFilter(
                bundle.getString(id + ".name"),
                bundle.getString(id + ".ext"));
    }

    /**
     * Compares by reference: true only when something is selected and that object is not the
     * active registry object.
     */
    private boolean canActivate() {
        return !configurationSelection.isSelectionEmpty() &&
                getSelectedRegistry() != configuration.getActiveRegistry();
    }

    /**
     * Registers itself on the selection model when built; the default update enables the action
     * whenever any entry is selected, and subclasses override update for other rules.
     */
    private abstract class BaseAction extends AbstractAction
            implements ListSelectionListener {
        protected BaseAction(String name) {
            super(name);
            getConfigurationSelection().addListSelectionListener(this);
        }

        protected void update() {
            setEnabled(hasSelection());
        }

        public void valueChanged(ListSelectionEvent e) {
            // Events sent while a selection is still changing, such as during a drag, are skipped;
            // only the final one triggers update.
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }
    }

    /**
     * Also listens to the list model because doMakeActive and others call set, which changes the
     * active registry without a selection event; added and removed intervals are ignored.
     */
    private class ActivateAction extends BaseAction implements ListDataListener {
        private ActivateAction() {
            super(bundle.getString(MAKE_DEFAULT_NAME));
            listModel.addListDataListener(this);
            update();
        }

        protected void update() {
            setEnabled(canActivate());
        }

        public void actionPerformed(ActionEvent e) {
            doMakeActive();
        }

        public void contentsChanged(ListDataEvent e) {
            update();
        }

        public void intervalAdded(ListDataEvent e) {
        }

        public void intervalRemoved(ListDataEvent e) {
        }
    }

    private class RenameAction extends BaseAction {
        private RenameAction() {
            super(bundle.getString(RENAME_NAME));
            update();
        }

        public void actionPerformed(ActionEvent e) {
            doRename();
        }
    }

    private class CopyAction extends BaseAction {
        private CopyAction() {
            super(bundle.getString(COPY_NAME));
            update();
        }

        public void actionPerformed(ActionEvent e) {
            doCopy();
        }
    }

    private class DeleteOrResetAction extends BaseAction {
        private DeleteOrResetAction() {
            super(bundle.getString(DELETE_NAME));
            update();
        }

        /**
         * A registry with defaults is reset rather than deleted, and the label and the chosen
         * operation both follow this test.
         */
        private boolean canReset() {
            return (configuration.getRegistryDefaults(getSelectedRegistryID()) != null);
        }

        protected void update() {
            setEnabled(hasSelection());
            // When nothing is selected, the label from the last selection is kept.
            if (!isEnabled()) {
                return;
            }
            String name;
            if (canReset()) {
                name = bundle.getString(RESET_NAME);
            } else {
                name = bundle.getString(DELETE_NAME);
            }
            putValue(Action.NAME, name);
        }

        public void actionPerformed(ActionEvent e) {
            if (canReset()) {
                doReset();
            } else {
                doDelete();
            }
        }
    }

    /**
     * No update call in the constructor, so the action starts enabled, as AbstractAction does,
     * until the first selection event.
     */
    private class ExportAction extends BaseAction {
        private ExportAction() {
            super(bundle.getString(EXPORT_NAME));
        }

        public void actionPerformed(ActionEvent e) {
            doExport();
        }
    }

    /**
     * Not a BaseAction, because importing needs no selection; it is never disabled here.
     */
    private class ImportAction extends AbstractAction {
        private ImportAction() {
            super(bundle.getString(IMPORT_NAME));
        }

        public void actionPerformed(ActionEvent e) {
            doImport();
        }
    }

    /**
     * Like ExportAction, it starts enabled until the first selection event calls update.
     */
    private class EditAction extends BaseAction {
        private EditAction() {
            super(bundle.getString(EDIT_NAME));
        }

        public void actionPerformed(ActionEvent e) {
            doEdit();
        }
    }

    private class DoubleClickHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Only a double click acts, and only when the selected entry is not already active.
            if (e.getClickCount() == 2 && canActivate()) {
                doMakeActive();
            }

        }
    }
}
