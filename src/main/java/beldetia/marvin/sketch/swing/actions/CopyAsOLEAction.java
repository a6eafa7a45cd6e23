/*
 * Puts the molecule on the clipboard through the panel's putMoleculeAsOLEoClipboard, and skips the
 * call if no panel is attached.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.Environment;

import java.awt.event.ActionEvent;

public class CopyAsOLEAction extends AbstractClipboardAction {

	private static final long serialVersionUID = 8587002235086331462L;
	
	public CopyAsOLEAction() {}
	
	public CopyAsOLEAction(SketchPanel panel) {
		super(panel);
	}
	
	public void actionPerformed(ActionEvent e) {
		SketchPanel panel = getPanel();
		if (panel != null) {
			panel.putMoleculeAsOLEoClipboard();
		}
	}

	/**
	 * Keeps the action disabled whenever Environment reports no OLE support, whatever the
	 * clipboard state is; otherwise the superclass decides.
	 */
	protected void propertyChanged() {
        if (!Environment.isOLESupported()) {
            setEnabled(false);
        } else {
        	super.propertyChanged();
        }
    }
	
		
}
