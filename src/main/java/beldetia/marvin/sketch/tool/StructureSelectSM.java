/*
 * Selection mode that works on whole fragments. After a rectangle selection ends, or when the mode
 * is notified, each fragment that is only partly selected has all of its atoms unselected. A
 * fragment therefore stays selected only when all of its atoms were. A release without the
 * modifier mask 17 and not over an S-group calls selectFragment. With that exact mask, a press on
 * an atom or bond calls selectFragment; other presses use the inherited handling.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.tool.selection.RectangleSelectHelper;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

public class StructureSelectSM extends AbstractSelectSM {

    public StructureSelectSM(MolEditor e, ToolOwner owner) {
        super(e, owner);
    }

    @Override
    protected void beginSelection() {
        // A fresh helper is made for every selection.
        selectHelper = new RectangleSelectHelper(editor);
        selectHelper.beginSelection();
    }

    @Override
    protected int endSelection(int modifiers) {
        // The inherited handling runs first so the rectangle's picks exist before partial
        // fragments are pruned.
        super.endSelection(modifiers);
        clearSelection();
        return 1;
    }

    @Override
    public void setNotifiy() {
        super.setNotifiy();
        clearSelection();
    }

    private void clearSelection() {
        // Fragments are read and unselected while holding the molecule's lock. Any other code that
        // synchronizes on the same lock can't change the molecule mid-loop.
        synchronized (editor.getMol().getLock()) {
            Molecule mol = editor.getMol();
            MoleculeGraph[] tmp = mol.getGraphUnion().findFrags(SelectionMolecule.class, 1);
            SelectionMolecule[] frags = new SelectionMolecule[tmp.length];
            // System.arraycopy checks each element's type here, so findFrags must return only
            // SelectionMolecule instances or an ArrayStoreException follows.
            System.arraycopy(tmp, 0, frags, 0, tmp.length);

            for (final SelectionMolecule frag : frags) {
                if (isPartiallySelected(frag)) {
                    clearSelection(frag);
                }
            }
        }
    }

    private void clearSelection(final SelectionMolecule fragment) {
        MolAtom[] atoms = fragment.getAtomArray();
        for (final MolAtom atom : atoms) {
            editor.unselectAtom(atom);
        }
    }

    /**
     * Returns true only when the fragment has at least one selected and one unselected atom. The
     * loop stops as soon as both are seen, and an empty fragment gives false.
     */
    private boolean isPartiallySelected(SelectionMolecule fragment) {
        boolean hasSelected = false;
        boolean hasUnselected = false;
        for (int i = 0; i < fragment.getAtomCount(); i++) {
            // An atom counts as selected when it appears in the selection document's main graph.
            final boolean selected = ((SelectionMolecule) editor.getSelectionDoc()
                                                                .getMainMoleculeGraph()).indexOf(
                                                                                                fragment
                                                                                                        .getAtom(i))
                                         != -1;
            hasSelected = hasSelected || selected;
            hasUnselected = hasUnselected || !selected;
            if (hasSelected && hasUnselected) {
                break;
            }
        }
        return hasSelected && hasUnselected;
    }

    @Override
    protected boolean isSelecting() {
        return selectHelper.isSelecting();
    }

    @Override
    protected void handleButtonRelease(int modifiers) {
        if (!isShiftButton1(modifiers) && !(editor.getPointedObject() instanceof SgroupPO)) {
            selectFragment();
        } else {
            super.handleButtonRelease(modifiers);
        }
    }

    @Override
    protected void buttonDownOnAtom(MolAtom a, int modifiers) {
        if (isShiftButton1(modifiers)) {
            selectFragment();
        } else {
            super.buttonDownOnAtom(a, modifiers);
        }
    }

    @Override
    protected void buttonDownOnBond(MolBond b, int modifiers) {
        if (isShiftButton1(modifiers)) {
            selectFragment();
        } else {
            super.buttonDownOnBond(b, modifiers);
        }
    }

    private boolean isShiftButton1(int modifiers) {
        // Exact equality, so any additional modifier bit makes this false.
        return modifiers == 17;
    }

}
