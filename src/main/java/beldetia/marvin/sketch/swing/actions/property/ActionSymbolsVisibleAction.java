/*
 * A check toggle for atom symbol visibility that mirrors the panel's flag. It is usable only when
 * the panel's clean dimension is 3. It refreshes on both the "atomSymbolsVisible" and "mol"
 * properties, so loading a different molecule can also change its enabled state.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ActionSymbolsVisibleAction extends AbstractPropertyAction {
    /**
     * The "mol" entry makes a molecule change re-run propertyChanged and re-check the dimension.
     */
    private static final String[] ATOM_SYMBOLS_VISIBLE = {"atomSymbolsVisible", "mol"};

    public ActionSymbolsVisibleAction() {
        super(ATOM_SYMBOLS_VISIBLE);
        init();
    }

    public ActionSymbolsVisibleAction(SketchPanel panel){
        super(panel, ATOM_SYMBOLS_VISIBLE);
        init();
        propertyChanged();
    }

    private void init(){
        AbstractExtendedAction.setRadio(this, false);
    }

    @Override
    protected void propertyChanged() {
        // For example, a clean dimension of 2 disables it, while the check state below still
        // follows the flag.
        setEnabled(getPanel().getCleanDim() == 3);
        AbstractExtendedAction.setSelected(this, getPanel().isAtomSymbolsVisible());
    }

    public void actionPerformed(ActionEvent e){
        // The new value is the inverse of the panel's current flag.
        getPanel().setAtomSymbolsVisible(!getPanel().isAtomSymbolsVisible());
    }

}
