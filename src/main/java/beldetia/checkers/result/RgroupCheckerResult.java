/*
 * Records an R-group problem by the integer ids of the R-groups involved. The error count is
 * whatever the caller passes, and the id list joins the parent's data in equality and hashing.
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
 * A checker result for r-group problems
 */
@PublicAPI
public class RgroupCheckerResult extends DefaultStructureCheckerResult {
    private final List<Integer> rgroupIds;

    public RgroupCheckerResult(StructureChecker source, StructureCheckerErrorType type,
            List<MolAtom> atoms, List<MolBond> bonds, List<Integer> rgroups,
            Molecule molecule, String description, String name, String localMenuName,
            String helpText, Icon icon, int errorCount) {
        super(source, atoms, bonds, type, molecule, description, name,
                localMenuName, helpText, icon, errorCount);
        // Stored as given under a different name than the parameter; null is allowed, because
        // hashCode and equals both check for it.
        this.rgroupIds = rgroups;
    }

    public List<Integer> getRgroupIds() {
        return rgroupIds;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null id list counts as 0, so a parent hash of 2 gives 62.
        result = (prime * result) + ((rgroupIds == null) ? 0 : rgroupIds.hashCode());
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
        // The exact class comparison keeps subclass instances from matching.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RgroupCheckerResult other = (RgroupCheckerResult) obj;
        if (rgroupIds == null) {
            if (other.rgroupIds != null) {
                return false;
            }
        } else if (!rgroupIds.equals(other.rgroupIds)) {
            return false;
        }
        return true;
    }
}
