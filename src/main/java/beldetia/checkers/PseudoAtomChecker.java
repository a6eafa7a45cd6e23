/*
 * Marks pseudo atoms whose symbol is not in a configurable excluded label set. The set can come
 * from the excluded key of a parameter map, from setExcluded, or from persisted state under the
 * same alias. setExcluded notifies listeners of both the new set and any change in validity. After
 * the per-atom check, createResult chooses between two error types depending on whether any marked
 * atom's alias string names a default abbreviation group.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.AtomLabels;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detects pseudo atoms whose symbol is not among the excluded labels.
 */
@CheckerInfo(
    name = "Pseudo Atom Checker",
    localMenuName = "Pseudo Atom",
    description = "Detects pseudo atoms",
    noErrorMessage = "No pseudo atom found",
    oneErrorMessage = { "Pseudo atom found" },
    moreErrorMessage = { "Pseudo atoms found" },
    actionStringToken = "pseudoatom",
    editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.PseudoAtomCheckerEditor",
    helpText = "Checker detects pseudo atoms"
)
@PublicAPI
public class PseudoAtomChecker extends AtomChecker {

    // Serves as both the parameter-map key and the persistence alias; the property change event
    // for the set uses the separate searchExcluded key.
    public static final String PROPERTY_KEY_EXCLUDED = "excluded";
    public static final String PROPERTY_KEY_SEARCH_EXCLUDED = "searchExcluded";

    @Persistent(alias = PROPERTY_KEY_EXCLUDED)
    private AtomLabels excluded = new AtomLabels();

    public PseudoAtomChecker() {
        super(StructureCheckerErrorType.PSEUDO);
    }

    public PseudoAtomChecker(final Map<String, String> params) {
        super(StructureCheckerErrorType.PSEUDO);
        // Without the key, the AtomLabels constructed in the field initializer is kept.
        if (params.containsKey(PROPERTY_KEY_EXCLUDED)) {
            excluded = AtomLabels.parse(params.get(PROPERTY_KEY_EXCLUDED));
        }
    }

    public AtomLabels getExcluded() {
        return excluded;
    }

    public void setExcluded(final AtomLabels searchCriteria) {
        // The old value and validity are captured before assigning, so the two events can report
        // the transition; the VALID event compares isValid before and after.
        final AtomLabels oldValue = this.excluded;
        final boolean oldValid = isValid();
        this.excluded = searchCriteria;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_EXCLUDED, oldValue, searchCriteria);
        propertyChangeSupport.firePropertyChange("VALID", oldValid, isValid());
    }

    @Override
    public boolean isValid() {
        // A null excluded set makes the checker invalid, and setExcluded(null) reports that
        // through the VALID event.
        return super.isValid() && excluded != null;
    }

    @Override
    protected boolean check(Molecule queryMol, MolAtom atom) {
        // Matching is by symbol, so excluding a label hides every pseudo atom with that symbol.
        return atom.isPseudo() && !this.excluded.contains(atom.getSymbol());
    }

    @Override
    protected StructureCheckerResult createResult(Molecule queryMol, final List<MolAtom> resultAtoms) {
        // An empty atom list yields null, the same pass signal the other checkers use.
        if (resultAtoms.isEmpty()) {
            return null;
        } else {
            //if one or more atom can be converted to group use default type
            AbbrevGroupStorage defaultAbbrevgroups = StructureCheckerHelper.getDefaultAbbrevgroups();
            boolean hasAtomCanBeConvertedToGroup = false;
            // The group lookup uses the alias string, not the symbol tested in check. A single
            // match is enough to report PSEUDO for the whole result; PSEUDO_NO_GROUP is used only
            // when no atom matches.
            for (MolAtom atom : resultAtoms) {
                if (defaultAbbrevgroups.getAbbrevGroup(atom.getAliasstr()) != null) {
                    hasAtomCanBeConvertedToGroup = true;
                }
            }
            StructureCheckerErrorType errorType;
            if (hasAtomCanBeConvertedToGroup) {
                errorType = StructureCheckerErrorType.PSEUDO;
            } else {
                errorType = StructureCheckerErrorType.PSEUDO_NO_GROUP;
            }
            return new DefaultStructureCheckerResult(this, resultAtoms, new ArrayList<MolBond>(),
                    errorType, queryMol,
                    getErrorDescription(resultAtoms.size()),
                    getName(), getLocalMenuName(), getHelpText(), getIcon(), resultAtoms.size());
        }
    }

}
