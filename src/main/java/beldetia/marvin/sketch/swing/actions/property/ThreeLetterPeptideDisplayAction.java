/*
 * A radio-style action that picks the "3-letter" peptide display type on the panel; it is selected
 * when getPeptideDisplayType equals that string, and triggering always sets the type instead of
 * toggling it.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ThreeLetterPeptideDisplayAction extends AbstractPropertyAction {

    public ThreeLetterPeptideDisplayAction() {
        super("peptideDisplayType");
        AbstractExtendedAction.setRadio(this, true);
    }

    public ThreeLetterPeptideDisplayAction(String propertyName) {
        // Wraps the given name in a one-element array for the base constructor that takes an
        // array.
        super(new String[]{propertyName});
        AbstractExtendedAction.setRadio(this, true);
    }

    public ThreeLetterPeptideDisplayAction(SketchPanel panel, String propertyName) {
        super(panel, new String[]{propertyName});
        // This constructor does not call propertyChanged, so the selected state is not read from
        // the panel at construction.
        AbstractExtendedAction.setRadio(this, true);
    }

    public void actionPerformed(ActionEvent ae) {
        this.getPanel().setPeptideDisplayType("3-letter");
    }

    protected void propertyChanged() {
        // The comparison is exact: "1-letter" gives false, so in a radio group only one of the two
        // peptide actions ends up selected.
        boolean selected = this.getPanel().getPeptideDisplayType().equals("3-letter");
        AbstractExtendedAction.setSelected(this, selected);
    }
}
