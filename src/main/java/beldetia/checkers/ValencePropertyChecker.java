/*
 * Reports atoms that carry a valence property value, split by whether that value matches the
 * element's default valence. check works on a single atom. It skips atoms whose property is -1,
 * takes the absolute value of oxstateOf(atomic number, 0) as the default, and applies the two
 * search flags. Those flags are persisted, can be changed through setters that fire
 * property-change events, and take part in equals and hashCode.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Map;

@CheckerInfo(name = "Valence Property Checker", localMenuName = "Valence Property", description = "Detects valence properties", noErrorMessage = "No valence property found", oneErrorMessage = "valence property found", moreErrorMessage = "valence properties found", 
		actionStringToken = "valenceproperty", editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.ValencePropertyCheckerEditor",
		helpText = "Checker detects atoms with marked default and non-default valence properties "
		+ "<table>"
		+ "<tr><td>&loz; Default valence properties</td></tr>"
		+ "<tr><td>&loz; Non-default valence properties</td></tr>"
		+ "<tr><td>&loz; All non-default valence properties</td></tr>"
		+ "</table>"
		)
@PublicAPI
public class ValencePropertyChecker extends AtomChecker {

    public static final String PROPERTY_KEY_DEFAULT_VALENCE = "defaultValence";
    public static final String PROPERTY_KEY_NON_DEFAULT_VALENCE = "nonDefaultValence";
    public static final String PROPERTY_KEY_SEARCH_DEFAULT_VALENCE = "searchDefaultValence";
    public static final String PROPERTY_KEY_SEARCH_NON_DEFAULT_VALENCE = "searchNonDefaultValence";
    @Persistent(alias = PROPERTY_KEY_DEFAULT_VALENCE)
    private boolean searchDefaultValence = true;
    @Persistent(alias = PROPERTY_KEY_NON_DEFAULT_VALENCE)
    private boolean searchNonDefaultValence = true;

    public ValencePropertyChecker() {
        super(StructureCheckerErrorType.VALENCE_PROPERTY);
    }
    
    /**
     * Unlike the no-argument constructor, which leaves both flags true, this one sets both from
     * the map. A missing key gives Boolean.parseBoolean(null), which is false, so an empty map
     * turns both searches off.
     */
    public ValencePropertyChecker(Map<String, String> params) {
    	super(StructureCheckerErrorType.VALENCE_PROPERTY);
        this.searchDefaultValence = Boolean.parseBoolean(params.get(PROPERTY_KEY_DEFAULT_VALENCE));
        this.searchNonDefaultValence = Boolean.parseBoolean(params.get(PROPERTY_KEY_NON_DEFAULT_VALENCE));
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        boolean result = false;
        int vp = component.getValenceProp();
        // Atoms whose valence property is -1 are never reported, whatever the flags say.
        if (vp != -1) {
            // The absolute value is taken, so if oxstateOf returned -3 the default would be 3 and
            // a property of 3 would count as default.
            int dv = Math.abs(MolAtom.oxstateOf(component.getAtno(), 0));
            // With both flags true, every atom whose property is not -1 is reported; with both
            // false, none is.
            if (searchDefaultValence && vp == dv) {
                result = true;
            }
            if (searchNonDefaultValence && vp != dv) {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
    	if(!super.equals(obj)) {
    		return false;
    	}
    	ValencePropertyChecker other = (ValencePropertyChecker) obj;
    	// Two checkers equal each other only if super.equals holds and both search flags match.
    	return searchDefaultValence == other.searchDefaultValence && searchNonDefaultValence == other.searchNonDefaultValence;
    }
    
    @Override
    public int hashCode() {
    	// The two flags add 31 and 62, so the four flag combinations shift the base hash by 0, 31,
    	// 62 or 93.
    	return super.hashCode() + 31 * (searchDefaultValence? 1 : 0) + 31 * (searchNonDefaultValence? 2 : 0);
    }

    public boolean isSearchDefaultValence() {
        return searchDefaultValence;
    }

    public boolean isSearchNonDefaultValence() {
        return searchNonDefaultValence;
    }

    public void setSearchDefaultValence(boolean value) {
        boolean oldValue = searchDefaultValence;
        searchDefaultValence = value;
        // Listeners receive the key along with the old and new values, so they can tell a real
        // change from a repeat.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_DEFAULT_VALENCE, oldValue, value);
    }

    public void setSearchNonDefaultValence(boolean value) {
        boolean oldValue = searchNonDefaultValence;
        searchNonDefaultValence = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_NON_DEFAULT_VALENCE, oldValue, value);
    }
    
}
