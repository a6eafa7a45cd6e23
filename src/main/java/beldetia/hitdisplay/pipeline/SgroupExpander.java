/*
 * Expands a molecule's S-groups after recording each one's expansion state, and can later restore
 * those states.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

public class SgroupExpander {
    private Molecule molecule;
    private int sgCount;
    private int[] sgStates;

    public SgroupExpander(Molecule molecule) {
        this.molecule = molecule;
    }

    public final void expandSgroup() {
        sgCount = molecule.getSgroupCount();
        sgStates = new int[sgCount];

        for (int sgIndex = 0; sgIndex < sgCount; sgIndex++) {
            sgStates[sgIndex] = molecule.getSgroup(sgIndex).getXState();
        }
        molecule.expandSgroups();
    }

    /**
     * Must follow expandSgroup, because before it sgCount is zero and nothing is restored. Each
     * S-group is set to state 2 before its saved state is written back.
     */
    public final void collapseSgroups() {
        for (int sgIndex = 0; sgIndex < sgCount; sgIndex++) {
            Sgroup sgroup = molecule.getSgroup(sgIndex);
            sgroup.setXState(2);
            sgroup.setXState(sgStates[sgIndex]);
        }
    }

    public void arrangeComponents() {
        CleanUtil.arrangeComponents(molecule);
    }

}
