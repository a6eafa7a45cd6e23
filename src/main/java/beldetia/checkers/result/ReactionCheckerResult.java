/*
 * Records a reaction problem by the identifiers of the reaction components involved, alongside the
 * shared checker data. The two constructors differ only in the error count they hand to the
 * parent. The id list takes part in equality and hashing.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

import javax.swing.Icon;

/**
 * {@link StructureCheckerResult} extension for reaction checking.
 */

@PublicAPI
public class ReactionCheckerResult extends DefaultStructureCheckerResult {
    private final List<Long> componentIds;


    /**
     * @deprecated Use constructor with error count parameter.
     */
    @Deprecated
    public ReactionCheckerResult(StructureChecker source, List<MolAtom> atoms,
            List<MolBond> bonds, List<Long> componentIds, StructureCheckerErrorType type,
            Molecule molecule, String description, String name, String localMenuName,
            String helpText, Icon icon) {
        // Derives the error count from the number of component ids, or 0 when the list is null.
        super(source, atoms, bonds, type, molecule, description, name, localMenuName,
              helpText, icon, componentIds == null ? 0 : componentIds.size());
        this.componentIds = componentIds;
    }

    public ReactionCheckerResult(StructureChecker source, List<MolAtom> atoms,
            List<MolBond> bonds, List<Long> componentIds, StructureCheckerErrorType type,
            Molecule molecule, String description, String name, String localMenuName,
            String helpText, Icon icon, int errorCount) {
        // Passes the caller's count through unchanged, so it need not match the size of
        // componentIds.
        super(source, atoms, bonds, type, molecule, description, name, localMenuName,
                helpText, icon, errorCount);
        this.componentIds = componentIds;
    }

    public List<Long> getComponentIds() {
        return componentIds;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the parent hash with the hash of the id list and counts null as 0; a parent
        // hash of 5 with a null list gives 155.
        result = (prime * result) + ((componentIds == null) ? 0 : componentIds.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReactionCheckerResult other = (ReactionCheckerResult) obj;
        // A null list equals only another null list; otherwise List.equals compares the ids in
        // order, so [3, 1] differs from [1, 3].
        if (componentIds == null) {
            if (other.componentIds != null) {
                return false;
            }
        } else if (!componentIds.equals(other.componentIds)) {
            return false;
        }
        return true;
    }
}
