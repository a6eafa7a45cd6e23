/*
 * Sketch-mode action for drawing one kind of bond, set by bond flags or a BondType. It keeps the
 * template bond together with a separate one-bond molecule built from the same flags; the molecule
 * is used to ask the editor whether the bond may be added. The action offers itself as its only
 * menu item when the bond is allowed, and no items otherwise.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction2;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Action;

/**
 * BondModeAction is an AbstractSketchModeAction that is enabled only if a Bond could be added to
 * the currently edited structure.
 * 
 */
public class BondModeAction extends AbstractSketchModeAction implements DynamicMenuProvider, EnumeratedAction2<BondType> {

    /**
     * Shared empty result returned by getMenuItems() when the bond is not allowed.
     */
    private static final Action[] NULL_ACTION = new Action[0];

    private MolBond bond;
    private Molecule mol;

    public BondModeAction() {
    }

    public BondModeAction(SketchPanel panel, int flags) {
        this(panel, createBond(flags));
    }

    public BondModeAction(SketchPanel panel, MolBond bond) {
        super(panel);
        init(bond);
    }

    @Override
    public Class<BondType> getType() {
    	return BondType.class;
    }

    @Override
    public void setValue(BondType type) {
        // Switching the enumerated value rebuilds both bond and mol from the type's flag value.
        init(createBond(type.getValue()));
    }

    private void init(MolBond bond) {
        this.bond = bond;
        // The molecule is built again from the flags, so it is a separate object from the molecule
        // that createBond() took the bond from.
        mol = BondSM.createBondMol(bond.getFlags());
    }

    private static MolBond createBond(int flags) {
        Molecule m = BondSM.createBondMol(flags);
        return m.getBond(0);
    }

    @Override
    protected boolean isModeSelected() {
        if (super.isModeSelected()) {
            return true;
        }
        EditorTool mode = getPanel().getTool();
        // The class must match exactly, so subclasses of BondSM are never treated as this mode.
        if (mode != null && mode.getClass() == BondSM.class) {
            BondSM currentMode = (BondSM) getPanel().getTool();
            MolBond currentBond = currentMode.getMol().getBond(0);
            try {
                return Utils.equals(bond, currentBond);
            } catch (NullPointerException e) {
                throw e;
            }
        }
        return false;

    }

    @Override
    protected EditorTool createSketchMode() {
        return new BondSM(getEditor(), getPanel(), bond);
    }

    @Override
    protected void update() {
        super.update();
        setEnabled(isAllowed());
    }

    private boolean isAllowed() {
        // Bits 0x30 select the wedge part: SINGLE_UP (17) masks to 16 and SINGLE_DOWN (33) masks
        // to 32, so both are rejected in 3D clean mode, while SINGLE_EITHER (49) masks to 48 and
        // passes.
        if (((bond.getFlags() & 0x30) == 16
                || (bond.getFlags() & 0x30) == 32)
                && getPanel().getCleanDim() == 3) {
            return false;
        }
        return getEditor().isAllowed(mol);
    }

    @Override
    public Action[] getMenuItems() {
        // A disallowed bond contributes no menu entry rather than a disabled one.
        if (!isAllowed()) return NULL_ACTION;
        return new Action[] {this};
    }
}
