/*
 * Records an S-group problem through the list of Sgroup objects involved, and the size of that
 * list becomes the error count. The list joins the parent's data in equality and hashing. The
 * convert method first lets the parent convert its own state, then swaps each group for its
 * counterpart from the conversion data.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * {@link StructureCheckerResult} extension for sgroup checks
 */
@PublicAPI
public class SgroupCheckerResult extends DefaultStructureCheckerResult {

    /**
     * The constructor overwrites this initial empty list, so a null argument leaves the field
     * null.
     */
    private List<Sgroup> groups = new ArrayList<Sgroup>();

    public SgroupCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description,
            List<Sgroup> groups, String name, String localMenuName, String helpText, Icon icon) {
        // Counts groups, not atoms or bonds; a null list gives 0.
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName,
              helpText, icon, groups == null ? 0 : groups.size());
        this.groups = groups;
    }

    public List<Sgroup> getSgroups() {
        return groups;
    }

    public void setSrgoups(List<Sgroup> groups) {
        this.groups = groups;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = (prime * result) + ((groups == null) ? 0 : groups.hashCode());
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
        final SgroupCheckerResult other = (SgroupCheckerResult) obj;
        if (groups == null) {
            if (other.groups != null) {
                return false;
            }
        } else if (!groups.equals(other.groups)) {
            return false;
        }
        return true;
    }

    @Override
    public void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData) {
        super.convert(molecule, convertData);
        List<Sgroup> groups = new ArrayList<Sgroup>();
        // Looks up the old-to-new group mapping under the "sgroupSgroupMap" key with an unchecked
        // cast; the group order is kept, and a group missing from the map yields a null entry.
        Map<Sgroup, Sgroup> sgroupSgroupMap = (Map<Sgroup, Sgroup>) convertData.get("sgroupSgroupMap"); //NOI18N
        for (Sgroup group : getSgroups()) {
            groups.add(sgroupSgroupMap.get(group));
        }
        // Installs a fresh list rather than editing the old one, so a list obtained earlier from
        // getSgroups still holds the old groups.
        setSrgoups(groups);
    }
}
