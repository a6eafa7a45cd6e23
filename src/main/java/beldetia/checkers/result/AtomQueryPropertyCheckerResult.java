package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

import javax.swing.Icon;

/**
 * {@link StructureCheckerResult} extension for {@link StructureCheckerErrorType#ATOM_QUERY_PROPERTY}
 */
@PublicAPI
public class AtomQueryPropertyCheckerResult extends DefaultStructureCheckerResult {
    private final List<String> properties;

    public AtomQueryPropertyCheckerResult(StructureChecker source, List<MolAtom> atoms,
            Molecule molecule, String description, List<String> properties,
            String name, String localMenuName, String helpText, Icon icon) {
        // No bonds are passed on; the error count is the number of flagged atoms, or 0 for a null
        // list.
        super(source, atoms, null, StructureCheckerErrorType.ATOM_QUERY_PROPERTY, molecule, description,
                name, localMenuName, helpText, icon, atoms == null ? 0 : atoms.size());
        this.properties = properties;
    }

    /**
     * Returns a list of the name of the not supported query properties
     *
     * @return a list of the name of the not supported query properties
     */
    public List<String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test comes after super.equals, so the cast is only reached for the same
        // kind of result.
        if (super.equals(obj) && obj instanceof AtomQueryPropertyCheckerResult) {
            // Assumes properties is non-null; a null list throws here and in hashCode.
            return properties.equals(((AtomQueryPropertyCheckerResult) obj).properties);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode() + 31 * properties.hashCode();
    }
}
