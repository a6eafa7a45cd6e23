package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Cuts the selection to the clipboard; does nothing without a panel.
 */
public class CutAction extends AbstractClipboardAction {

	private static final long serialVersionUID = 8360961674940233404L;
	
	public CutAction(){}
	
	public CutAction(SketchPanel panel) {
		super(panel);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doCut();
		}
		
	}

}
