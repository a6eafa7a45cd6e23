package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.view.ItemMoveView;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * An implementation of the dialog for editing the content of menu.
 * @see ItemMoveView
 */
public class MenuMoveDialog extends AbstractDialog {
	/**
	 * Casts the untyped model to ItemGroupModel, so passing any other model type fails with a
	 * ClassCastException when the dialog is created.
	 */
	static final DialogProvider PROVIDER = new DialogProvider() {
		public AbstractDialog create(Window window, Object model) {
			return  MenuMoveDialog.create(window, (ItemGroupModel)model);
		}
	};
	private ResourceBundle bundle;
	private ItemGroupModel model;

	/**
	 * Constructor.
	 * @param owner Dialog owner.
	 * @param model Menu model
	 */
	public MenuMoveDialog(Dialog owner, ItemGroupModel model) {
		super(owner);
		init(model);
	}
	/**
	 * Constructor.
	 * @param owner Dialog owner.
	 * @param model Menu model
	 */
	public MenuMoveDialog(Frame owner, ItemGroupModel model) {
		super(owner);
		init(model);
	}

	/**
	 * Factory method to create an appropriate dialog for <code>owner</code>.
	 * @param owner the owner window for the dialog. It can be any Frame or Dialog instance.
	 * @param model Menu model
	 * @return An instance of {@link MenuMoveDialog}.
	 */
	public static MenuMoveDialog create(Window owner, ItemGroupModel model) {
		// Any owner that is not a Frame is cast to Dialog, so another Window subtype or null fails
		// here with a ClassCastException.
		if (owner instanceof Frame) {
			return new MenuMoveDialog((Frame)owner, model);
		} else {
			return new MenuMoveDialog((Dialog)owner, model);		
		}
	}

	private void init(ItemGroupModel model) {
		this.model = model;
		// The bundle is looked up by this class's fully qualified name, unlike the sibling dialogs
		// that share one bundle.
		bundle = ResourceBundle.getBundle(MenuMoveDialog.class.getName());
		// getString throws MissingResourceException if the key is absent; there is no fallback
		// title.
		setTitle(bundle.getString("dialog.title"));
	}

	protected JComponent buildButtonBar() {
		return buildCloseButtonBar();
	}

	protected JComponent buildContentPanel() {
		return new ItemMoveView(model).getComponent();
	}
}
