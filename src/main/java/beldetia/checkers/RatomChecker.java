package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checker looks for R-atoms Checker can be configured to check various types of
 * r-atoms:
 * <ul>
 * <li> all
 * <li> disconnected
 * <li> generic
 * <li> linker
 * <li> nested
 * </ul>
 * 
 */
@CheckerInfo(name = "R-atom Checker", localMenuName = "R-atom", description = "Detects molecules containing R-atoms", noErrorMessage = "No R-atom found", oneErrorMessage = "R-atom found", moreErrorMessage = "R-atoms found", actionStringToken = "ratom", editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.RatomCheckerEditor", helpText = "Checker searches for R-atoms:"
        + "<table><tr><td>&loz; All</td><td>&loz; Disconnected</td><td>&loz; Generic</td></tr><tr><td>&loz; Linker</td><td>&loz; Nested</td></tr></table>")
@PublicAPI
public class RatomChecker extends AbstractStructureChecker {
    /** property key for "generic" */
    private static final String PROPERTY_KEY_GENERIC = "generic";
    /** property key for "nested" */
    private static final String PROPERTY_KEY_NESTED = "nested";
    /** property key for "linker" */
    private static final String PROPERTY_KEY_LINKER = "linker";
    /** property key for "disconnected" */
    private static final String PROPERTY_KEY_DISCONNECTED = "disconnected";
    /** property key for "all" */
    private static final String PROPERTY_KEY_ALL = "all";

    /**
     * These names are fired as property change events by the setters. They differ from the short
     * aliases used to persist the fields and to read constructor parameters.
     */
    public static final String PROPERTY_KEY_SEARCH_ALL = "searchAll";
    public static final String PROPERTY_KEY_SEARCH_DISCONNECTED = "searchDisconnected";
    public static final String PROPERTY_KEY_SEARCH_GENERIC = "searchGeneric";
    public static final String PROPERTY_KEY_SEARCH_LINKER = "searchLinker";
    public static final String PROPERTY_KEY_SEARCH_NESTED = "searchNested";

    /**
     * The default constructor keeps all five modes on. Because of searchAll, every atom with
     * atomic number 134 is then reported.
     */
    @Persistent(alias = PROPERTY_KEY_ALL)
    private boolean searchAll = true;
    @Persistent(alias = PROPERTY_KEY_DISCONNECTED)
    private boolean searchDisconnected = true;
    @Persistent(alias = PROPERTY_KEY_GENERIC)
    private boolean searchGeneric = true;
    @Persistent(alias = PROPERTY_KEY_LINKER)
    private boolean searchLinker = true;
    @Persistent(alias = PROPERTY_KEY_NESTED)
    private boolean searchNested = true;

    /**
     * Constructs a new r-atom checker instance. Configures the checker to check
     * for 'all' r-atoms.
     */
    public RatomChecker() {
        super(StructureCheckerErrorType.RATOM);
    }

    /**
     * Keys are the short aliases. A missing key or any value other than "true" (case ignored)
     * turns that mode off, so an empty map disables every mode.
     */
    public RatomChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.RATOM);
        searchAll = Boolean.parseBoolean(params.get(PROPERTY_KEY_ALL));
        searchDisconnected = Boolean.parseBoolean(params.get(PROPERTY_KEY_DISCONNECTED));
        searchLinker = Boolean.parseBoolean(params.get(PROPERTY_KEY_LINKER));
        searchNested = Boolean.parseBoolean(params.get(PROPERTY_KEY_NESTED));
        searchGeneric = Boolean.parseBoolean(params.get(PROPERTY_KEY_GENERIC));
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        // With every mode off no atom can match, so the scan is skipped.
        if (!searchAll && !searchDisconnected && !searchLinker && !searchNested && !searchGeneric) {
            return null;
        }

        List<MolAtom> atoms = new ArrayList<>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            // Top-level atoms are checked with nested off, so the nested mode never matches them.
            if (checkAtom(atom, false)) {
                atoms.add(atom);
            }
        }

        // Atoms of R-group members are checked as well. Only here can the nested mode match.
        if (molecule instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)molecule;
            for (int i = 0; i < rmol.getRgroupCount(); i++) {
                for (int j = 0; j < rmol.getRgroupMemberCount(i); j++) {
                    Molecule rmember = rmol.getRgroupMember(i, j);
                    checkMemberAtoms(atoms, rmember);
                }
            }
        }

        if (!atoms.isEmpty()) {
            // The result lists only atoms; the bond list is always empty. The error count equals
            // the number of matched atoms.
            return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), StructureCheckerErrorType.RATOM,
                    molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(),
                    getIcon(), atoms.size());
        }
        return null;
    }

    private void checkMemberAtoms(List<MolAtom> atoms, Molecule rmember) {
        for (int k = 0; k < rmember.getAtomCount(); k++) {
            MolAtom atom = rmember.getAtom(k);
            if (checkAtom(atom, true)) {
                atoms.add(atom);
            }
        }
    }

    /**
     * Only atoms with atomic number 134 qualify. The modes are ORed, so any one enabled mode that
     * matches is enough. For example, with only linker on, an atom with two bonds is reported and
     * one with a single bond is not.
     */
    private boolean checkAtom(MolAtom atom, boolean checkNested) {
        if (atom.getAtno() == 134) {
            if ((searchAll) || (searchDisconnected && atom.getBondCount() == 0) || (searchLinker && atom.getBondCount() > 1) || (searchGeneric && atom.getRgroup() == 0) ||
                    (checkNested && searchNested)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true, if the checker is in search all mode.
     */
    public boolean isSearchAll() {
        return searchAll;
    }

    /**
     * @return true, if the checker is in search disconnected mode.
     */
    public boolean isSearchDisconnected() {
        return searchDisconnected;
    }

    /**
     * @return true, if the checker is in search generic mode.
     */
    public boolean isSearchGeneric() {
        return searchGeneric;
    }

    /**
     * @return true, if the checker is in search linker mode.
     */
    public boolean isSearchLinker() {
        return searchLinker;
    }

    /**
     * @return true, if the checker is in search nested mode.
     */
    public boolean isSearchNested() {
        return searchNested;
    }

    /**
     * Sets the search all mode of the checker.
     * 
     * @param value
     *            value of the search all parameter.
     */
    public void setSearchAll(boolean value) {
        boolean oldValue = this.searchAll;
        this.searchAll = value;
        // The event fires under the public key. No event is delivered when the value does not
        // change.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_ALL, oldValue, value);
    }

    /**
     * Sets the search disconnected mode of the checker.
     * 
     * @param value
     *            value of the search disconnected parameter.
     */
    public void setSearchDisconnected(boolean value) {
        boolean oldValue = this.searchDisconnected;
        this.searchDisconnected = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_DISCONNECTED, oldValue, value);
    }

    /**
     * Sets the search generic mode of the checker.
     * 
     * @param value
     *            value of the search generic parameter.
     */
    public void setSearchGeneric(boolean value) {
        boolean oldValue = this.searchGeneric;
        this.searchGeneric = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_GENERIC, oldValue, value);
    }

    /**
     * Sets the search linker mode of the checker.
     * 
     * @param value
     *            value of the search linker parameter.
     */
    public void setSearchLinker(boolean value) {
        boolean oldValue = this.searchLinker;
        this.searchLinker = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_LINKER, oldValue, value);
    }

    /**
     * Sets the search nested mode of the checker.
     * 
     * @param value
     *            value of the search nested parameter.
     */
    public void setSearchNested(boolean value) {
        boolean oldValue = this.searchNested;
        this.searchNested = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_NESTED, oldValue, value);
    }
}
