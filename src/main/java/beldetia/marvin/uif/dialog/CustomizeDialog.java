package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.dialog.model.CustomizeGUIModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.view.CustomizeView;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * This class represents the dialog for the customization window. The user can set the visibility of the menus, menu
 * items, toolbars, toolbar items.
 */
public class CustomizeDialog extends AbstractDialog {
    
    static final DialogProvider PROVIDER = new DialogProvider(){

        public AbstractDialog create(Window window, Object model){
            return CustomizeDialog.create(window, (GUIModule)model);
        }
    };
    /**
     * Resource bundle containing the localizable entries of this dialog.
     */
    private ResourceBundle bundle;
    /**
     * Model for handling customizable elements.
     */
    private CustomizeGUIModel model;
    /**
     * Copy of the active registry taken when the dialog was created, restored on reset.
     */
    private GUIRegistry guiRegistryClone;
    /**
     * For dealing on updates of the components.
     */
    private ModuleConfiguration moduleConf;
    /**
     * Creates window for hiding menus, toolbar items from the GUI.
     * 
     * @param dialog parent component of the customize dialog
     * @param model model of the dialog
     */
    public CustomizeDialog(Dialog dialog, CustomizeGUIModel model) {
        this(dialog, model, null);
    }
    /**
     * Creates window for hiding menus, toolbar items from the GUI.
     * 
     * @param frame parent component of the customize dialog
     * @param model model of the dialog
     */
    public CustomizeDialog(Frame frame, CustomizeGUIModel model) {
        this(frame, model, null);
    }
    /**
     * Creates window for hiding menus, toolbar items from the GUI.
     * 
     * @param dialog parent component of the customize dialog
     * @param model model of the dialog
     */    
    public CustomizeDialog(Dialog dialog, CustomizeGUIModel model, ModuleConfiguration modulConfig) {
        super(dialog);
        // The registry copy is taken before the user changes anything, so reset can bring back the
        // state at opening.
        initMemento(modulConfig);
        init(model);
    }
    /**
     * Creates window for hiding menus, toolbar items from the GUI.
     * 
     * @param frame parent component of the customize dialog
     * @param model model of the dialog
     */    
    public CustomizeDialog(Frame frame, CustomizeGUIModel model, ModuleConfiguration modulConfig){
        super(frame);
        initMemento(modulConfig);
        init(model);
    }
    /**
     * Creates <code>CustomizeDialog</code> with the actual elements of the given module.
     * 
     * @param window the parent
     * @param modul the handled module
     * @return the newly created dialog
     */
    public static CustomizeDialog create(Window window, GUIModule modul){
        return create(window, modul.getGUIRegistry(), modul.getActions(), modul.getShortcutManager(), modul.getModuleConfiguration());
    }

    public static CustomizeDialog create(Window window, CustomizeGUIModel model, ModuleConfiguration modulConfig){
        if (window instanceof Frame) {
            return new CustomizeDialog((Frame) window, model, modulConfig);
        }
        // A null window or a non-Frame window is cast to Dialog; any Window other than a Frame or
        // a Dialog fails the cast.
        return new CustomizeDialog((Dialog) window, model, modulConfig);
    }

    /**
     * @see #create(Window, CustomizeGUIModel, ModuleConfiguration)
     */
    @Deprecated
    public static CustomizeDialog create(Window window, CustomizeGUIModel model){
        return create(window, model, null);
    }
    
    public static CustomizeDialog create(Window window, GUIRegistry registry, ActionRegistry actionRegistry, ShortcutManager shortcuts, ModuleConfiguration mc){
        return create(window, new CustomizeGUIModel(registry,
                                                    actionRegistry,
                                                    shortcuts,
                                                    CategoriesDialog.PROVIDER,
                                                    MenuMoveDialog.PROVIDER,
                                                    ShortcutEditorDialog.PROVIDER),
                      mc);
    }
    /**
     * @see #create(Window, GUIRegistry, ActionRegistry, ShortcutManager, ModuleConfiguration)
     */
    @Deprecated
    public static CustomizeDialog create(Window window, GUIRegistry registry, ActionRegistry actionRegistry, ShortcutManager shortcuts){
        return create(window, registry, actionRegistry, shortcuts, null);
    }
    
    private void initMemento(ModuleConfiguration mc){
        try {
               // Without a module configuration no copy is taken, and reset only releases the
               // model.
               if (null != mc) {
                    moduleConf = mc;
                    guiRegistryClone = moduleConf.getActiveRegistry().clone();
               }
            } catch (Throwable e) {
                // Whatever clone throws, checked exceptions included, is passed on unchanged
                // instead of being wrapped.
                throw rethrow(e);
            }
    }
    /**
     * Initializes local variables, sets the title
     * 
     * @param model model of the dialog
     */
    private void init(CustomizeGUIModel model) {
        bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
        setTitle(bundle.getString("CustomizeDialog.title"));
        this.model = model;
    }

    /**
     * Deactivates customize dialog.
     */
    public void apply() {
        model.release();
    }
    /**
     * Restores the saved registry, if any, and releases the model.
     */
    public void reset() {
        // Only restores when a copy was taken in initMemento.
        if (null != moduleConf) {
            addMementoRegistry();
        }
        model.release();
    }
    /**
     * Re-adds the registry copy saved when the dialog was created.
     */
    private void addMementoRegistry(){
        moduleConf.reAddRegistry(guiRegistryClone);
    }
    /**
     * {@inheritDoc}
     */
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }
    /**
     * {@inheritDoc}
     */
    protected JComponent buildContentPanel() {
        return new CustomizeView(model).getComponent();
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to a type variable lets a checked throwable escape without a throws
        // clause; the return type only lets callers write throw.
        throw (T) thrown;
    }

}
