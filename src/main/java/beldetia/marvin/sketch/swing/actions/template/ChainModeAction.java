/*
 * Adds a sketch-mode action that switches the panel to a chain-drawing tool in either its curved
 * or its straight form. The chosen form lives in one boolean flag, set by the constructor or by
 * setValue. setValue also builds a one-bond molecule that the editor checks before the action is
 * enabled.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.ChainSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.Molecule;

import javax.swing.Action;

public class ChainModeAction extends AbstractSketchModeAction implements DynamicMenuProvider, EnumeratedAction<Integer> {

    private static final long serialVersionUID = -8205394414970452964L;
    private boolean curvedhainTool;
    private Molecule mol;

    public ChainModeAction() {
    }
    
    /**
     * A flags value of 1 selects the curved tool. Any other value, including 0 or 2, selects the
     * straight tool.
     */
    public ChainModeAction(SketchPanel panel, int flags) {
        super(panel);
        this.curvedhainTool = flags == 1;
    }
    
    @Override
    protected EditorTool createSketchMode() {
        return new ChainSM(getEditor(), getPanel(), curvedhainTool);
    }
    
    @Override
    protected boolean isModeSelected() {
        EditorTool mode = getPanel().getTool();
        // The class must match exactly, so a subclass of ChainSM never counts as selected. The
        // mode is selected only when the tool's boolean equals this action's form, so the curved
        // and straight actions are never both selected.
        if (mode != null && mode.getClass() == ChainSM.class) {
            ChainSM currentMode = (ChainSM) getPanel().getTool();
            boolean tool = currentMode.getTool();
            return tool == curvedhainTool;
        } else {
            return false;
        }
    }
    
    @Override
    protected void update() {
        super.update();
        setEnabled(isAllowed());
    }

    private boolean isAllowed() {
        return getEditor().isAllowed(mol);
    }

    @Override
    public Integer[] getValues() {
        return new Integer[]{Integer.valueOf(0), Integer.valueOf(1)};
    }

    /**
     * Maps 1 to curved and every other value to straight, the same rule the constructor uses. It
     * rebuilds mol as a single-bond molecule, which isAllowed then passes to the editor's
     * permission check.
     */
    @Override
    public void setValue(Integer value) {
        curvedhainTool = value == 1;
        mol = BondSM.createBondMol(1);
    }

    @Override
    public Action[] getMenuItems() {
        // The action is its own, and only, menu entry.
        return new Action[]{this};
    }

}
