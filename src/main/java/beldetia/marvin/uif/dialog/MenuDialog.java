package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.MenuManagerModel;
import beldetia.marvin.uif.dialog.view.MenuView;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Dialog for showing <code>MenuManagerModel</code> data by <code>MenuView</code> implementation.
 */
public class MenuDialog extends AbstractDialog{
    /**
     * The menus for showing.
     */
    private MenuManagerModel model;
    /**
     * Resource bundle containing the dialog's references to the localizable items.
     */
    private ResourceBundle bundle;
    /**
     * Simply using the superclass constructor, and with it initializes the member variables.
     * 
     * @param dialog the dialog's parent component, may be <code>null</code>
     * @param model the data of the menu-bar
     */
    public MenuDialog(Dialog dialog, MenuManagerModel model) {
        super(dialog);
        init(model);
    }
    /**
     * Simply using the superclass constructor, and with it initializes the member variables.
     * 
     * @param frame the dialog's parent component, may be <code>null</code>
     * @param model the data of the menu-bar
     */
    public MenuDialog(Frame frame, MenuManagerModel model) {
        super(frame);
        init(model);
    }
    /**
     * Releasing the models which maintains the data displayed by this dialog.
     */
    public void close() {
        // The model is released only after the window has closed, while the view may still use it.
        super.close();
        model.release();
    }
    /**
     * Initializing the member variables.
     * 
     * @param model the menu data for the <code>MenuView</code>
     */
    private void init(MenuManagerModel model){
        bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
        setTitle(bundle.getString("MenuDialog.title"));
        this.model = model;
    }
    /**
     * Builds only a close button to the dialog.
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildButtonBar()
     */
    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }
    /**
     * Builds the UI for the dialog content.
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildContentPanel()
     */
    protected JComponent buildContentPanel() {
        MenuView view = new MenuView(model);
        return view.getComponent();
    }
}
