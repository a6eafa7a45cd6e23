/*
 * Records atom selection requests so they can be replayed on a molecule later. selectAtom stores
 * either an all-atoms flag or per-index entries in a selected list and an unselected list. apply
 * first applies the flag to every atom of the graph union, then the listed atoms, so individual
 * entries override the flag.
 */
package beldetia.marvin.common;

import beldetia.common.util.IntVector;
import beldetia.struc.MoleculeGraph;

/**
 * To save or process the atom selection.<br>
 * It can handle IntVector of atoms to select/unselect as well as ALL of them.
 */
public class AtomSelectionHandler {

    /**
     * Index passed to selectAtom to mean every atom; it clears both lists and keeps only the flag.
     */
    public static final int ALL = -2;

    private static final int ALL_SELECT = 1;
    private static final int ALL_UNSELECT = 2;

    private IntVector iv;
    private IntVector unv;
    private int allField = 0;

    public AtomSelectionHandler() {
        iv = null;
        unv = null;
    }

    public final void selectAtom(int idx, boolean state) {
        IntVector sel = iv;
        IntVector unsel = unv;

        if (idx == ALL) {
            iv = null;
            unv = null;
            allField = state ? ALL_SELECT : ALL_UNSELECT;
        } else if (state) {
            // When all atoms are already marked selected, the index is not listed, but it is still
            // taken out of the unselected list below. Example: select ALL, unselect 3, then select
            // 3 leaves both lists null and only the flag.
            if (allField != ALL_SELECT) { // if all is selected yet to not put into iv
                if (sel == null) {
                    iv = sel = new IntVector();
                }
                int sidx = sel.indexOf(idx);
                if (sidx < 0) {
                    sel.add(idx);
                }
            }
            if (unsel != null) {
                int usidx = unsel.indexOf(idx);
                if (usidx >= 0) {
                    unsel.remove(usidx);
                    // An emptied list is dropped to null, so apply skips it.
                    if (unsel.size() == 0) {
                        unv = null;
                    }
                }
            }
        } else {
            if (allField != ALL_UNSELECT) { // if all is unselected yet to not put into unv
                if (unsel == null) {
                    unv = unsel = new IntVector();
                }
                int usidx = unsel.indexOf(idx);
                if (usidx < 0) {
                    unsel.add(idx);
                }
            }
            if (sel != null) {
                int sidx = sel.indexOf(idx);
                if (sidx >= 0) {
                    sel.remove(sidx);
                    if (sel.size() == 0) {
                        iv = null;
                    }
                }
            }
        }

    }

    public final void apply(MoleculeGraph mol) {
        int acount = mol.getGraphUnion().getAtomCount();
        IntVector sel = iv;
        IntVector unsel = unv;

        // Zero means no all-atoms request is stored.
        if (allField != 0) {
            boolean on = allField == ALL_SELECT;
            for (int i = 0; i < acount; i++) {
                apply(mol.getGraphUnion(), i, on);
            }
        }
        if (sel != null) {
            for (int i = 0; i < sel.size(); i++) {
                int idx = sel.get(i);
                apply(mol.getGraphUnion(), idx, true);
            }
        }
        if (unsel != null) {
            for (int i = 0; i < unsel.size(); i++) {
                int idx = unsel.get(i);
                apply(mol.getGraphUnion(), idx, false);
            }
        }
    }

    /**
     * Per-atom hook used by apply; it is not final, so a subclass can change how one atom's state
     * is set.
     */
    public void apply(MoleculeGraph mol, final int idx, final boolean state) {
        mol.getAtom(idx).setSelected(state);
    }

}
