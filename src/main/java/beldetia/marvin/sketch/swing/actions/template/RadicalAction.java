/*
 * Offers atom-drawing choices as pairs of a radical code and an electron property value. setValue
 * turns a pair into one atom with atomic number 0 and a molecule holding it. createSketchMode
 * hands that atom to an AtomSM tool. isAllowed asks the editor about the molecule. isModeSelected
 * compares the tool's atom with this one. FreeRadicalAction reuses all of this with other pairs.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class RadicalAction extends AbstractSketchModeAction implements EnumeratedAction<int[]> {

    protected MolAtom atom;
    protected Molecule mol;

    /**
     * Each entry is {radical code, electron property}. For example, {1, -2} gives radical code 1
     * and electron property -2.
     */
    @Override
    public int[][] getValues() {
        return new int[][]{
            new int[]{1, -2},
            new int[]{0, -3},
            new int[]{1, -3},
        };
    }

    @Override
    public void setValue(int[] value) {
        atom = createRadical(value[0]);
        atom.setElectronProp(value[1]);
        mol = new Molecule();
        mol.add(atom);
    }

    /**
     * The code is converted through AtomProperty.Radical.forIntValue. The atom has atomic number
     * 0, so it carries only the radical and no element.
     */
    protected static MolAtom createRadical(int flags) {
        MolAtom atom = new MolAtom(0);
        atom.setRadicalValue(AtomProperty.Radical.forIntValue(flags));
        return atom;
    }
    
    @Override
    protected EditorTool createSketchMode() {
        return new AtomSM(getEditor(), getPanel(), atom);
    }
    
    @Override
    protected void update() {
        super.update();
        setEnabled(isAllowed());
    }

    private boolean isAllowed() {
        return getEditor().isAllowed(mol);
    }
    
    /**
     * Utils.equals already covers charge, atomic number, radical and alias. The explicit valence,
     * query-flag and electron checks make two choices that share a radical code but differ in
     * electron property, such as {1, -2} and {1, -3}, count as different.
     */
    @Override
    protected boolean isModeSelected() {
        EditorTool editorMode = getPanel().getTool();
        if (!(editorMode instanceof AtomSM)) {
            return false;
        }
        MolAtom atom2 = ((AtomSM) editorMode).getAtom();
        return Utils.equals(atom2, atom)
                && atom.getValenceProp() == atom2.getValenceProp()
                && atom.hasQProps() == atom2.hasQProps()
                && atom.getRadicalValue().equals(atom2.getRadicalValue()) 
                && atom.getElectronProp() == atom2.getElectronProp();
    }
    
}
