/*
 * Opens the R-logic editor for the molecule currently held, or shows an information message when
 * there is nothing to edit. setMol keeps the molecule only when it is an RgMolecule, so show
 * treats any other graph like one without R-groups. The inner dialog wraps an RlogicComponent
 * built from that molecule. OK goes through only while the component reports valid input, and
 * applying records a history step on the sketch editor only when some row actually changed.
 */
package beldetia.marvin.sketch.swing.modules.rlogic;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.RlogicDialog;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Window;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DefaultRlogicDialog implements RlogicDialog, Serializable {

    private static final String NO_RLOGIC_TO_SET = "There is no R-group definitions in this molecule";
    private static final String DIALOG_TITLE = "R-logic";

    private final SketchPanel sketchPanel;
    private RgMolecule rmol;

    public DefaultRlogicDialog(SketchPanel sketchPanel, MoleculeGraph mol) {
        this.sketchPanel = sketchPanel;
        setMol(mol);
    }

    public void show() {
        // A null molecule and a count of zero both end here; with zero R-groups the grid would
        // hold only its header line.
        if (rmol == null || rmol.getRgroupCount() <= 0) {
            JOptionPane.showMessageDialog(
                    sketchPanel, NO_RLOGIC_TO_SET, DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
        } else {
            RlogicDispayDialog rlo = new RlogicDispayDialog(SwingUtilities.getWindowAncestor(sketchPanel), DIALOG_TITLE, true, rmol);
            rlo.open();
        }
    }

    public void setMol(MoleculeGraph mg) {
        rmol = (mg instanceof RgMolecule) 
                	? (RgMolecule)mg
                    : null;
    }

    private class RlogicDispayDialog extends AbstractDialog {

        private final RlogicComponent rgComponent;

        public RlogicDispayDialog(Window window, String title, boolean modal, RgMolecule rmol) {
            super(window, title, modal);
            rgComponent = new RlogicComponent(rmol);
        }

        @Override
        protected JComponent buildButtonBar() {
            return buildOKCancelButtonBar();
        }

        @Override
        protected JComponent buildContentPanel() {
            return (JComponent) rgComponent.getComponent();
        }
        
        @Override
        public void apply() {
        	// historize is called only when at least one row wrote a change, so an OK with nothing
        	// edited adds no history entry.
        	if(rgComponent.applyChanges()) {
        		sketchPanel.getEditor().historize(false);
        	}
        }

        @Override
        public void doOk() {
            if (rgComponent.isValid()) {
                super.doOk();
            }
        }
    }
}
