/*
 * Dialog that shows a PopupView built over a PopupManagerModel, titled from the shared dialog
 * bundle, with a close-only button bar. Both constructors funnel into init, and closing the dialog
 * also releases the model.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.PopupManagerModel;
import beldetia.marvin.uif.dialog.view.PopupView;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class PopupDialog extends AbstractDialog {
	private PopupManagerModel model;	
	private ResourceBundle bundle;
	
	public PopupDialog(Dialog owner, PopupManagerModel model) {
		super(owner);
		init(model);
	}
	
	public PopupDialog(Frame owner, PopupManagerModel model) {
		super(owner);
		init(model);
	}

	public void close() {
		super.close();
		model.release();
	}	
	
	/**
	 * Loads the shared dialog bundle; getString throws MissingResourceException when the
	 * MenuDialog.title key is absent, so construction fails in that case.
	 */
	private void init(PopupManagerModel model) {
		bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
		setTitle(bundle.getString("MenuDialog.title"));
		this.model = model;
	}
	
	protected JComponent buildButtonBar() {		
		return buildCloseButtonBar();		
	}
	
	protected JComponent buildContentPanel() {
		return new PopupView(model).getComponent();
	}	
}
