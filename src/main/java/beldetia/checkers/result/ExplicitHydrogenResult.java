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
 * {@link StructureCheckerResult} extension for {@link StructureCheckerErrorType#EXPLICIT_H}
 */
@PublicAPI
public class ExplicitHydrogenResult extends DefaultStructureCheckerResult {

    private final int implicitizeFlag;

    public ExplicitHydrogenResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule,
            String description, int implicitizeFlag, String name, String localMenuName, String helpText, Icon icon) {
        // The error count is the number of flagged atoms, or 0 for a null list.
        super(source, atoms, bonds, StructureCheckerErrorType.EXPLICIT_H, molecule, description,
                name, localMenuName, helpText, icon, atoms == null ? 0 : atoms.size());
        this.implicitizeFlag = implicitizeFlag;
    }

    /**
     * Returns the coding flags that described what explicit Hs can be converted to implicit Hs
     *
     * @return the coding flags that described what explicit Hs can be converted to implicit Hs
     */
    public int getImplicitizeFlag() {
        return implicitizeFlag;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast relies on super.equals having rejected objects of other types.
        return implicitizeFlag == ((ExplicitHydrogenResult) obj).implicitizeFlag;
    }

    @Override
    public int hashCode() {
        // The flag is added to the base hash, matching the extra check in equals.
        return super.hashCode() + 31 * implicitizeFlag;
    }
}
