/*
 * Atom-mode action built by passing 0 and +1 to AtomModeAction.
 */
package beldetia.marvin.sketch.swing.actions.template;

public class IncreaseChargeAction extends AtomModeAction {
    
    public IncreaseChargeAction() {
        super(0, +1);
    }
    
}
