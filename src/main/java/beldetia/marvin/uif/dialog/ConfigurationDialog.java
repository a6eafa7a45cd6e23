package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.view.ConfigurationView;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Dialog which builds a <code>ConfigurationView</code> by a <code>ConfigurationModel</code>,
 * whose model has initialized by a <code>GUIModule</code>.
 */
public class ConfigurationDialog extends AbstractDialog{
    /**
     * Handled parent module for the presentation of configurations.
     */
    private GUIModule module;
    /**
     * Simply using simple init method and with them sets the member data.
     * 
     * @param frame the parent frame
     * @param module the handled module
     */
    public ConfigurationDialog(Frame frame, GUIModule module){
        super(frame);
        init(module);
    }
    /**
     * Simply using simple init method and with them sets the member data.
     * 
     * @param dialog the parent dialog
     * @param module the handled module
     */
    public ConfigurationDialog(Dialog dialog, GUIModule module) {
        super(dialog);
        init(module);
    }
    /**
     * Creates and shows the dialog.
     * 
     * @param owner the parent, may be <code>null</code>
     * @param module the module for the process
     */
    public static void showDialog(Window owner, GUIModule module){
        AbstractDialog dialog;
        // A null owner, or a Window that is neither a Frame nor a Dialog, gets a dialog with no
        // parent.
        if (owner instanceof Frame) {
            dialog = new ConfigurationDialog((Frame) owner, module);
        }else if (owner instanceof Dialog) {
            dialog = new ConfigurationDialog((Dialog)owner, module);
        }else {
            dialog = new ConfigurationDialog((Dialog)null, module);
        }
        dialog.open();
    }
    /**
     * Stores the module to a member and sets the title.
     */
    private void init(GUIModule module) {
        this.module = module;
        ResourceBundle bundle = ResourceBundle.getBundle(ConfigurationDialog.class.getName());
        // Unlike CategoriesDialog, a missing key here throws instead of falling back.
        setTitle(bundle.getString("ConfigurationDialog.title"));
    }
    /**
     * Creates a <code>ConfigurationView</code> with a <code>ConfigurationModel</code> whose one from a
     * <code>GUIModule</code> created for this case.
     */
    protected JComponent buildContentPanel() {
        // The model gets the customize dialog provider so the view can open CustomizeDialog for a
        // module.
        return new ConfigurationView(new ConfigurationModel(module, CustomizeDialog.PROVIDER)).getComponent();
    }
    /**
     * Returns with a simple close <code>JPanel</code> only containing a plain <code>Close</code> button.
     */
    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

}
