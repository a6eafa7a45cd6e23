/*
 * Context action that adds a new substituent through the panel's doAddNewSubstituent. It is
 * disabled for reactions and for R-group molecules that already define R-groups, and enabled
 * otherwise. The state is set in the panel constructor and refreshed on type 0 sketch change
 * events.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.RgMolecule;

import java.awt.event.ActionEvent;

public class NewSubstituentAction extends AbstractContextAction{

    private static final long serialVersionUID = 5149783388586757351L;

    public NewSubstituentAction() {
        
    }
    
    public NewSubstituentAction(SketchPanel panel) {
        super(panel);
        update();
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		getPanel().doAddNewSubstituent();
	}

	@Override
	public void stateChanged(SketchChangeEvent e) {
        // The null check lets callers pass no event without failing.
        if(e != null && e.getType() == 0) {
            update();
        }
	}
	
	private void update() {
	    // Reactions are ruled out first, before any R-group test.
	    if (getPanel().getMol().isReaction()) {
	        setEnabled(false);
	        return;
        }
        if (getPanel().getMol() instanceof RgMolecule) {
            // Enabled only while the R-group count is 0 or less; with 2 R-groups the action is
            // disabled.
            setEnabled(((RgMolecule) getPanel().getMol()).getRgroupCount() <= 0);
            return;
        }
	    setEnabled(true);
	}

}
