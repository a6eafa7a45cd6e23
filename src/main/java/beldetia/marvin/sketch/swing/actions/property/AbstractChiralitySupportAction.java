/*
 * A radio action bound to one chirality support value. When clicked, it writes that value to the
 * panel. It shows as checked when the panel's chirality support equals the value, and it refreshes
 * on the "chiralitySupport" property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractChiralitySupportAction extends AbstractPropertyAction{
    private int value;

    public AbstractChiralitySupportAction(SketchPanel panel, int value) {
        super(panel, "chiralitySupport");
        init(value);
        // Only the panel constructor syncs at once, because propertyChanged reads the panel with
        // no null check.
        propertyChanged();
    }

    public AbstractChiralitySupportAction(int value) {
        super("chiralitySupport");
        init(value);
    }

    private void init(int value) {
        this.value = value;
        AbstractExtendedAction.setRadio(this, true);
    }


    @Override
    protected void propertyChanged() {
        // For example, an action built with value 1 is checked only while getChiralitySupport
        // returns 1.
        AbstractExtendedAction.setSelected(this, getPanel().getChiralitySupport() == this.value);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().setChiralitySupport(this.value);
    }

}
