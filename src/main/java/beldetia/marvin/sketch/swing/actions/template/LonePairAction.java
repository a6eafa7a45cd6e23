/*
 * Offers a choice of six electron property values, -1 through 4. The chosen value is placed on an
 * atom with atomic number 0, and an AtomSM tool draws with that atom. setValue builds the atom and
 * a one-atom molecule. createSketchMode and isAllowed then read them, so setValue must run before
 * either.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class LonePairAction extends AbstractSketchModeAction implements EnumeratedAction<Integer> {

    private MolAtom atom;
    private Molecule mol;


    @Override
    public Integer[] getValues() {
        return new Integer[]{
            Integer.valueOf(-1),
            Integer.valueOf(0),
            Integer.valueOf(1),
            Integer.valueOf(2),
            Integer.valueOf(3),
            Integer.valueOf(4),
        };
    }

    @Override
    public void setValue(Integer value) {
        atom = createLonePair(value);
        mol = new Molecule();
        mol.add(atom);
    }

    /**
     * Atomic number 0 makes an empty atom. Utils.equals therefore also compares valence and query
     * properties for it.
     */
    private static MolAtom createLonePair(int flags) {
        MolAtom atom = new MolAtom(0);
        atom.setElectronProp(flags);
        return atom;
    }
    
    @Override
    protected EditorTool createSketchMode() {
        return new AtomSM(getEditor(), getPanel(), atom);
    }
    
    @Override
    public void stateChanged(SketchChangeEvent e) {
        // Only events of type 7 refresh the enabled state. All other sketch changes are ignored.
        if (e.getType() == 7) {
            update();
        }
    }
    
    @Override
    protected void update() {
        super.update();
        setEnabled(isAllowed());
    }
    
    
    /**
     * Three conditions must all hold: the editor must allow the one-atom molecule, bit 24 of the
     * painter's display options must be set, and bit 27 must be clear.
     */
    private boolean isAllowed() {
        return (getEditor().isAllowed(mol) 
                && ((getEditor().getPainter().getCommon().getDispopts() & (1 << 24)) != 0) 
                && ((getEditor().getPainter().getCommon().getDispopts() & (1 << 27)) == 0));
    }

    @Override
    protected boolean isModeSelected() {
        EditorTool editorMode = getPanel().getTool();
        if (!(editorMode instanceof AtomSM)) {
            return false;
        }
        MolAtom smAtom = ((AtomSM) editorMode).getAtom();
        // Utils.equals does not compare electron properties, so this extra test keeps lone-pair
        // choices with different values apart. For example, an atom set to 2 does not match an
        // atom set to 3.
        return Utils.equals(smAtom, atom) && atom.getElectronProp() == smAtom.getElectronProp();
    }
}
