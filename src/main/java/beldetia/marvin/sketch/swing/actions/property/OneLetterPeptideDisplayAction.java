/*
 * A radio-style action that picks the "1-letter" peptide display type on the panel; it is selected
 * when getPeptideDisplayType equals that string, and triggering always sets the type instead of
 * toggling it.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class OneLetterPeptideDisplayAction extends AbstractPropertyAction{

    public OneLetterPeptideDisplayAction() {
        super("peptideDisplayType");
        AbstractExtendedAction.setRadio(this, true);
    }

    public OneLetterPeptideDisplayAction(String propertyName) {
        // Wraps the given name in a one-element array for the base constructor that takes an
        // array.
        super(new String[]{propertyName});
        AbstractExtendedAction.setRadio(this, true);
    }

    public OneLetterPeptideDisplayAction(SketchPanel panel, String propertyName) {
        super(panel, new String[]{propertyName});
        // This constructor does not call propertyChanged, so the selected state is not read from
        // the panel at construction.
        AbstractExtendedAction.setRadio(this, true);
    }

    public void actionPerformed(ActionEvent ae) {
        this.getPanel().setPeptideDisplayType("1-letter");
    }

    protected void propertyChanged() {
        // The comparison is exact and case-sensitive: "3-letter" gives false, and only "1-letter"
        // gives true.
        boolean selected = this.getPanel().getPeptideDisplayType().equals("1-letter");
        AbstractExtendedAction.setSelected(this, selected);
    }
}
