package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.view.CategoriesView;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Dialog for showing <code>CategoriesModel</code> data by <code>CategoriesView</code> implementation.
 */
public class CategoriesDialog extends AbstractDialog{
    
    /**
     * Lets other dialogs open this one from a generic model; the model must be a CategoriesModel
     * or the cast fails.
     */
    static DialogProvider PROVIDER = new DialogProvider() {
        
        public AbstractDialog create(Window window, Object model){
            return CategoriesDialog.create(window, (CategoriesModel)model);
        }
    };
    /**
     * The categories for showing.
     */
    private CategoriesModel model;
    /**
     * Resource bundle containing the dialog's references to the localizable items.
     */
    private ResourceBundle bundle;

    /**
     * Simply initializing the dialog and its model.
     * 
     * @param dialog the parent of the dialog
     * @param model the categories and their category
     */
    public CategoriesDialog(Dialog dialog, CategoriesModel model) {
        super(dialog);
        init(model);
    }
    /**
     * Simply initializing the dialog and its model.
     * 
     * @param frame the parent of the dialog, may be <code>null</code>
     * @param model the categories and their category
     */
    public CategoriesDialog(Frame frame, CategoriesModel model) {
        super(frame);
        init(model);
    }
    /**
     * Creates the dialog with using the parent window type.
     * 
     * @param window may be <code>null</code>
     * @param model the model to show
     * @return the newly created <code>CategoriesDialog</code>
     */
    public static CategoriesDialog create(Window window, CategoriesModel model){
        // A null window is not a Frame, so it goes to the Dialog constructor as a null parent.
        if (window instanceof Frame) {
            return new CategoriesDialog((Frame)window, model);
        } else {
            return new CategoriesDialog((Dialog)window, model);
        }
    }
    /**
     * Initializing the instance variables.
     * 
     * @param model the model for displaying by <code>CategoriesView</code>
     */
    private void init(CategoriesModel model){
        bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
        // Falls back to an empty title when the bundle has no entry for this key.
        setTitle(Utils.getString(bundle, "CategoriesDialog.title", ""));
        this.model = model;
    }

    /**
     * Builds a simple closing button.
     */
    protected JComponent buildButtonBar() {
        return buildCloseButtonBar(false);
    }
    /**
     * Builds the view with the model.
     * <p>
     * {@inheritDoc}
     */
    protected JComponent buildContentPanel() {
        CategoriesView view = new CategoriesView(model);
        // Enter in the dialog presses the view's default button.
        getRootPane().setDefaultButton(view.getDefaultButton());
        return view.getComponent();
    }
}
