package beldetia.marvin.util;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.struc.MoleculeGraph;

/**
 * Valence check helpers for the panels.
 */
public final class ValenceUtil {

    private ValenceUtil() {
    }

    /**
     * Switches on the full valence check of the molecule (aromatic atoms are checked as well,
     * traditional nitrogen valence allowed) and checks every atom.
     */
    public static void applyFullValenceCheck(MoleculeGraph m) {
        m.setValenceCheckOptions(new ValenceCheckOptions(false, true));
        // The options are set first so that this check runs with them.
        m.valenceCheck();
    }
}
