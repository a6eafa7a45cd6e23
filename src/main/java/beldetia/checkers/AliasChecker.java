package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Checker detects atom aliases in structure
 */
@CheckerInfo(name = "Alias Checker", localMenuName = "Atom Alias", description = "Detects atom aliases",
        noErrorMessage = "No atom alias found",
        oneErrorMessage = "atom alias found",
        moreErrorMessage = "atom aliases found",
        actionStringToken = "alias",
        helpText = "Checker detects atom aliases in structure")
@PublicAPI
public class AliasChecker extends AtomChecker {

    public AliasChecker() {
        super(StructureCheckerErrorType.ALIAS);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // Pseudo atoms are skipped even when they carry an alias string.
        return !atom.isPseudo() && atom.getAliasstr() != null;
    }

    /**
     * The result type is:
     * <ul>
     * <li>{@link StructureCheckerErrorType#ALIAS}, if at least one alias could be converted to atom label and at least one could be converted to abbreviation group
     * <li>{@link StructureCheckerErrorType#ALIAS_ATOM}, if at least one alias could be converted to atom label and none could be converted to abbreviation group
     * <li>{@link StructureCheckerErrorType#ALIAS_GROUP}, if at least one alias could be converted to abbreviation group and none could be converted to atom label
     * <li>{@link StructureCheckerErrorType#ALIAS_NONE}, if no alias could be converted neither to atom label nor to abbreviation group
     * </ul>
     */
    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> atoms) {
        // No flagged atoms means no error, and the default abbreviation groups are not even
        // loaded.
        if (atoms.isEmpty()) {
            return null;
        }

        AbbrevGroupStorage defaultAbbrevgroups = StructureCheckerHelper.getDefaultAbbrevgroups();

        boolean hasAliasCouldBeConvertedToAtom = false;
        boolean hasAliasCouldBeConvertedToGroup = false;

        for (MolAtom molAtom : atoms) {
            try {
                // "*" counts as convertible to an atom label. The lookup may throw for some alias
                // strings; that is treated as not convertible, and the group lookup below still
                // runs.
                if (molAtom.getAliasstr().equals("*") || PeriodicSystem.findAtomicNumber(molAtom.getAliasstr()) != -1) {
                    hasAliasCouldBeConvertedToAtom = true;
                }
            } catch (IllegalArgumentException ignore) {
            }
            // One alias may count both as atom and as group, which gives the ALIAS type on its
            // own.
            if (defaultAbbrevgroups.getAbbrevGroup(molAtom.getAliasstr()) != null) {
                hasAliasCouldBeConvertedToGroup = true;
            }
        }
        StructureCheckerErrorType errorType;
        if (hasAliasCouldBeConvertedToAtom && !hasAliasCouldBeConvertedToGroup) {
            errorType = StructureCheckerErrorType.ALIAS_ATOM;
        } else if (hasAliasCouldBeConvertedToGroup && !hasAliasCouldBeConvertedToAtom) {
            errorType = StructureCheckerErrorType.ALIAS_GROUP;
        } else if (hasAliasCouldBeConvertedToAtom && hasAliasCouldBeConvertedToGroup) {
            errorType = StructureCheckerErrorType.ALIAS;
        } else {
            errorType = StructureCheckerErrorType.ALIAS_NONE;
        }
        return new DefaultStructureCheckerResult(this, atoms, new ArrayList<>(), errorType,
                molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(),
                atoms.size());
    }
}
