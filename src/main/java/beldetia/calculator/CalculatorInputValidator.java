/*
 * Checks a molecule against a caller-chosen list of error kinds and returns the ones that apply. A
 * null or atom-less molecule counts as empty: for it only NOINPUT can be reported, and the other
 * checks run only on molecules with atoms. The valence check is loaded by class name on each use,
 * and if that class cannot be loaded or built the check reports no error.
 */
package beldetia.calculator;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks calculator inputs against a list of possible errors.
 */
public final class CalculatorInputValidator {

    /**
     * The valence checker of the calculations (CriticalErrorCalculation), used when present.
     */
    private static final String VALENCE_CHECKER = "beldetia.calculations.CriticalErrorCalculation";

    /**
     * Each constant carries the message that getMessage returns.
     */
    public enum CalculatorError {
        NOINPUT("No input molecule."),
        QUERY("The molecule contains query atoms or bonds."),
        PSEUDOATOM("The molecule contains pseudo atoms."),
        REACTION("The input is a reaction."),
        RGROUP("The molecule contains R-groups."),
        SRUSGROUP("The molecule contains SRU S-groups."),
        VALENCE("The molecule contains valence errors.");

        private final String message;

        CalculatorError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private CalculatorInputValidator() {
    }

    /**
     * No input, query and pseudo atoms.
     */
    public static List<CalculatorError> getDefaultCheckList() {
        // A new mutable list is returned on each call, so a caller can add checks such as VALENCE
        // without changing what later calls get.
        return new ArrayList<CalculatorError>(Arrays.asList(
                CalculatorError.NOINPUT, CalculatorError.QUERY, CalculatorError.PSEUDOATOM));
    }

    /**
     * The errors of the check list that the molecule has, in check list order. A missing molecule
     * gives NOINPUT only (if it is checked).
     */
    public static List<CalculatorError> getErrorList(Molecule mol, List<CalculatorError> checkList) {
        List<CalculatorError> errors = new ArrayList<CalculatorError>();
        boolean empty = mol == null || mol.getAtomCount() == 0;
        for (CalculatorError check : checkList) {
            // NOINPUT holds exactly when the molecule is empty, and every other check is skipped
            // for an empty molecule, so hasError never sees null; a null molecule with the list
            // [NOINPUT, QUERY] gives [NOINPUT].
            if (check == CalculatorError.NOINPUT ? empty : !empty && hasError(mol, check)) {
                errors.add(check);
            }
        }
        return errors;
    }

    private static boolean hasError(Molecule mol, CalculatorError check) {
        switch (check) {
            case QUERY:
                return mol.isQuery();
            case PSEUDOATOM:
                for (MolAtom atom : mol.getAtomArray()) {
                    if (atom.isPseudo()) {
                        return true;
                    }
                }
                return false;
            case REACTION:
                return mol.isReaction();
            case RGROUP:
                // R-groups are found in two ways: R-group definitions on an RgMolecule, or atoms
                // whose atomic number is MolAtom.RGROUP.
                if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
                    return true;
                }
                for (MolAtom atom : mol.getAtomArray()) {
                    if (atom.getAtno() == MolAtom.RGROUP) {
                        return true;
                    }
                }
                return false;
            case SRUSGROUP:
                for (int i = 0; i < mol.getSgroupCount(); i++) {
                    if (mol.getSgroup(i).getSgroupType() == SgroupType.SRU) {
                        return true;
                    }
                }
                return false;
            case VALENCE:
                // A new checker is made for each VALENCE check; when none can be made, the check
                // gives false.
                CalculatorValenceChecker checker = getValenceChecker();
                return checker != null && checker.check(mol);
            default:
                return false;
        }
    }

    private static CalculatorValenceChecker getValenceChecker() {
        try {
            // The class is loaded and built through its no-argument constructor; a missing class,
            // a missing constructor or a link failure gives null.
            return (CalculatorValenceChecker) Class.forName(VALENCE_CHECKER).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
