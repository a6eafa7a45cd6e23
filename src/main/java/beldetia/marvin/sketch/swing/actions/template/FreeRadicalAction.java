/*
 * Radical action with a larger set of choices. Each pair holds a radical code, then an electron
 * property value, and is applied exactly as RadicalAction does.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.struc.Molecule;

public final class FreeRadicalAction extends RadicalAction {

    @Override
    public int[][] getValues() {
        return new int[][] {
            new int[]{1, -4},
            new int[]{0, -3},
            new int[]{1, -3},
            new int[]{2, -3},
            new int[]{11, -3},
            new int[]{4, -3}
        };
    }
    
    @Override
    public void setValue(int[] value) {
        atom = createRadical(value[0]);
        atom.setElectronProp(value[1]);
        mol = new Molecule();
        mol.add(atom);
    }
}
