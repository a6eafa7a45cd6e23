/*
 * Decides whether an atom-index label is drawn for an atom, and hides it while the user is working
 * on that atom. The static check reads pointer and mouse state from CalculationPromoter, so its
 * answer depends on UI state at call time rather than on the instance. AtomMappingStateChecker
 * reuses the same check.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state;

import beldetia.marvin.paint.internal.atom.label.StateChecker;
import beldetia.marvin.sketch.swing.CalculationPromoter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class AtomIndexStateChecker implements StateChecker {

    /**
     * A value above zero turns the label on; zero or a negative value turns it off for every atom.
     */
    private final int atomNumberingType;

    public AtomIndexStateChecker(int atomNumberingType) {
        this.atomNumberingType = atomNumberingType;
    }

    /**
     * Returns true in three cases: the atom is pointed at while the mouse is held; it is an end of
     * the pointed bond, whatever the mouse state; or it is selected while the mouse is held during
     * a selection.
     */
    public static boolean check(MolAtom atom) {
        boolean mousePressing = CalculationPromoter.isMousePressing();

        if (CalculationPromoter.isPointingToAtomPO()) {
            MolAtom pointedAtom = CalculationPromoter.getAtom();
            boolean atomPointed = atom.equals(pointedAtom);

            if (atomPointed && mousePressing) {
                return true;
            }
        }

        if (CalculationPromoter.isPointingToBondPO()) {
            MolBond pointedBond = CalculationPromoter.getBond();

            if (atom.equals(pointedBond.getAtom1()) || atom.equals(pointedBond.getAtom2())) {
                return true;
            }
        }

        boolean atomSelected = atom.isSelected();

        if (atomSelected && mousePressing && CalculationPromoter.isSelecting()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isVisibleFor(MolAtom atom) {
        // The interaction check comes before the numbering setting, so the label disappears while
        // the atom is being worked on even when numbering is on.
        if (check(atom)) {
            return false;
        }

        return atomNumberingType > 0;
    }
}
