/*
 * Asks the panel to append content, and enables itself only while a panel is attached and reports
 * reading as enabled.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class AppendAction extends AbstractSketchAction  {

	private static final long serialVersionUID = -6655959725362338417L;
	
	public AppendAction(SketchPanel panel) {
		super(panel);
		init();
	}
	
	public AppendAction() {
		
	}
	
	/**
	 * Recomputing here means a panel attached after construction still gets the isReadEnabled
	 * check.
	 */
	public void setSketchPanel(SketchPanel panel) {
		super.setSketchPanel(panel);
		init();
	}

	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doAppend();
		}
	}
	
	private void init() {
		setEnabled(getPanel() != null && getPanel().isReadEnabled());
	}
	
}
