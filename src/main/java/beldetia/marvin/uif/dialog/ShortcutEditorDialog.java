package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ShortcutModel;
import beldetia.marvin.uif.dialog.view.ShortcutEditorView;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * An implementation of the dialog for editing keyboard shortcuts.
 * @see ShortcutEditorView
 */
public class ShortcutEditorDialog extends AbstractDialog {
	/**
	 * Casts the untyped model to ShortcutModel, so passing any other model type fails with a
	 * ClassCastException.
	 */
	public static final DialogProvider PROVIDER = new DialogProvider() {		
		public AbstractDialog create(Window owner, Object model) {
			return ShortcutEditorDialog.create(owner, (ShortcutModel)model);
		}
	};
	private ShortcutModel model;	
	private ResourceBundle bundle;
	
	/**
	 * Constructor.
	 * @param owner Dialog owner.
	 * @param model Shortcut model
	 */
	public ShortcutEditorDialog(Dialog owner, ShortcutModel model) {
		super(owner);
		init(model);
	}

	/**
	 * Constructor.
	 * @param owner Dialog owner.
	 * @param model Shortcut model
	 */
	public ShortcutEditorDialog(Frame owner, ShortcutModel model) {
		super(owner);
		init(model);
	}

	/**
	 * Factory method to create an appropriate dialog for <code>owner</code>.
	 * @param owner the owner window for the dialog. It can be any <code>Frame</code> or <code>Dialog</code> instance.
	 * @param model Shortcut model
	 * @return An instance of {@link ShortcutEditorDialog}.
	 */
	public static ShortcutEditorDialog create(Window owner, ShortcutModel model) {
		// Any owner that is not a Frame is cast to Dialog, so another Window subtype or null fails
		// here with a ClassCastException.
		if (owner instanceof Frame) {
			return new ShortcutEditorDialog((Frame)owner, model);
		} else {
			return new ShortcutEditorDialog((Dialog)owner, model);
		}
	}
	
	private void init(ShortcutModel model) {
		bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
		// Unlike the other dialogs, a missing title key falls back to an empty title through
		// Utils.getString instead of failing.
		setTitle(Utils.getString(bundle, "ShortcutDialog.title", ""));
		this.model = model;
	}
	

	
	protected JComponent buildButtonBar() {		
		// This dialog uses OK and Cancel buttons, whereas the menu, popup and toolbar dialogs only
		// offer Close.
		return buildOKCancelButtonBar();		
	}
	
	protected JComponent buildContentPanel() {
		return new ShortcutEditorView(model).getComponent();
	}
}
