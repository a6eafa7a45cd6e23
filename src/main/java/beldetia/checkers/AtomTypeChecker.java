package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CheckerInfo(name = "Atom Type Checker",
             localMenuName = "Atom Type",
             description = "Detects atoms with the given types",
             noErrorMessage = "No atom found with the given type",
             oneErrorMessage = "atom of the given type found",
             moreErrorMessage = "atoms of the given type found",
             editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.AtomTypeCheckerEditor")
@PublicAPI
public class AtomTypeChecker extends AtomChecker {
    /**
     * Property key for {@link #types}.
     */
    public static final String PROPERTY_KEY_TYPES = "types";

    /**
     * Compared against atom symbols with exact, case-sensitive matching in check().
     */
    @Persistent
    protected List<String> types = new ArrayList<>();

    protected AtomTypeChecker(StructureCheckerErrorType type) {
        super(type);
    }

    /**
     * Creates an AtomTypeChecker with an empty list of atom types
     */
    public AtomTypeChecker() {
        super(StructureCheckerErrorType.ATOM_TYPE);
    }

    /**
     * Creates an AtomTypeChecker, and sets the atom types
     * The keys of the Map, and the corresponding parameters: <br>
     * {@link #PROPERTY_KEY_TYPES}, a String which could be a single atom symbol, or 
     * a comma separated list of atom symbols. <br>
     * @param parameters Map of properties
     * @see #PROPERTY_KEY_TYPES
     */
    public AtomTypeChecker(Map<String, String> parameters) {
        super(StructureCheckerErrorType.ATOM_TYPE);

        // Without the key the list stays empty, so no atom is flagged.
        if (parameters.containsKey(PROPERTY_KEY_TYPES)) {
            // Each comma-separated entry is trimmed; an empty entry such as the one from "C,,N"
            // adds "" to the list.
            final String[] data = parameters.get(PROPERTY_KEY_TYPES).split(",");
            for (String string : data) {
                this.types.add(string.trim());
            }
        }
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // Exact list membership of the atom symbol; duplicate entries in the list have no effect.
        return this.types.contains(component.getSymbol());
    }

    /**
     * Gets the types which would be checked
     * @return the types
     */
    public List<String> getTypes() {
        return types;
    }

    /**
     * Sets the types which should be checked
     * @param types the types to set
     */
    public void setTypes(List<String> types) {
        // The caller's list is kept as given, not copied, so later changes to it change what is
        // checked without firing an event.
        final List<String> oldValue = this.types;
        this.types = types;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPES, oldValue, types);
    }
}
