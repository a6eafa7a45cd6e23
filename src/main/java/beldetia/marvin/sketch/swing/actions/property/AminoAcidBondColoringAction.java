/*
 * A check toggle for amino acid bond coloring that mirrors and flips the panel's setting. It
 * listens to the "aminoAcidBondColoring" property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Coloring amino acids toggle button.
 */
public class AminoAcidBondColoringAction extends AbstractPropertyAction {
    public AminoAcidBondColoringAction(SketchPanel panel) {
        super(panel, "aminoAcidBondColoring");
        init();
        // Only this constructor syncs the check state right away; the no-arg form leaves it until
        // the next refresh.
        propertyChanged();
    }

    public AminoAcidBondColoringAction() {
        super("aminoAcidBondColoring");
        init();
    }

    private void init(){
        // False keeps this a plain toggle rather than a radio member.
        AbstractExtendedAction.setRadio(this, false);
    }



    public void actionPerformed(ActionEvent e){
        getPanel().setAminoAcidBondColoring(!getPanel().isAminoAcidBondColoringEnabled());
        // The check state is refreshed directly after the toggle instead of waiting for a property
        // notification.
        propertyChanged();
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isAminoAcidBondColoringEnabled());
    }

}
