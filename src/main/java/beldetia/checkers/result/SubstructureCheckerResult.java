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
 * A checker result for substructure problems
 */
@PublicAPI
public class SubstructureCheckerResult extends DefaultStructureCheckerResult {
    /**
     * Each int array marks one structure that caused the problem; their number sets the error
     * count.
     */
    private final List<int[]> structures;
    private final String reactionSmarts;

    public SubstructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, String name,
            String localMenuName, String helpText, Icon icon, List<int[]> theStructures,
            String reactionSmarts) {
        // Null structures give an error count of 0, but hashCode and equals throw on that null.
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName,
                helpText, icon, theStructures == null ? 0 : theStructures.size());
        this.structures = theStructures;
        this.reactionSmarts = reactionSmarts;
    }

    /**
     * Returns the list of structures causing the problem
     */
    public List<int[]> getStructures() {
        return structures;
    }

    /**
     * Returns the reaction smarts for solving the problem. It might be null in case the checker does not provide any
     * solution for the problem.
     *
     * @return the reaction smarts for solving the problem
     */
    public String getReactionSmarts() {
        return reactionSmarts;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Lists of int arrays compare arrays by identity, so equal contents in separate arrays
        // neither match nor hash alike.
        result = (prime * result) + structures.hashCode();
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
        // reactionSmarts plays no part in equality or the hash.
        SubstructureCheckerResult other = (SubstructureCheckerResult) obj;
        if (!structures.equals(other.structures)) {
            return false;
        }
        return true;
    }
}
