/*
 * Dialog that shows a ToolBarView over a ToolBarManagerModel with a close-only button bar. Both
 * constructors run init to set the title from the shared dialog bundle and keep the model, and
 * close releases that model after the inherited close has run.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.ToolBarManagerModel;
import beldetia.marvin.uif.dialog.view.ToolBarView;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class ToolBarDialog extends AbstractDialog {
	private ResourceBundle bundle;
	private ToolBarManagerModel model;
	
	public ToolBarDialog(Frame owner, ToolBarManagerModel model) {
		super(owner);
		init(model);
	}

	public ToolBarDialog(Dialog owner, ToolBarManagerModel model) {
		super(owner);
		init(model);
	}
	
	/**
	 * A missing ToolBarDialog.title key makes getString throw MissingResourceException, which
	 * fails construction.
	 */
	private void init(ToolBarManagerModel model) {
		bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
		setTitle(bundle.getString("ToolBarDialog.title"));
		this.model = model;
	}

	public void close() {
		super.close();
		model.release();
	}
	
	protected JComponent buildContentPanel() {
		return new ToolBarView(model).getComponent();
	}
	
	protected JComponent buildButtonBar() {
		return buildCloseButtonBar();
	}
}
