/*
 * Turns terminal pseudo atoms whose alias names a known abbreviated group into that group. The
 * group's contracted SgroupAtom takes over the pseudo atom's position, its neighbour and its bond
 * flags, and then the pseudo atom is deleted. Pseudo atoms with no alias, no matching group or
 * other than one bond stay as they are, and the method returns true even if nothing changed.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerHelper;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.PSEUDO)
@FixerInfo(
        name = "Convert Pseudo Atom to Group",
        description = "Converts pseudo atoms to abbreviated groups.",
        actionStringToken = "pseudotogroup",priority=75
)
@PublicAPI
public class ConvertPseudoToGroupFixer extends AbstractStructureFixer {

    /**
     * The default abbreviated groups, fetched on the first call and reused afterwards by this
     * instance.
     */
    private AbbrevGroupStorage abbrevGroups;

    @Override
    public boolean fix(final StructureCheckerResult result) {
        if (abbrevGroups == null) {
            abbrevGroups = StructureCheckerHelper.getDefaultAbbrevgroups();
        }

        Molecule mol = result.getMolecule();
        int count = mol.getAtomCount();
        // Walks indices downward because removeAtom shortens the atom list; the SgroupAtom
        // appended in an iteration lies past count and is never examined.
        for (int i = count - 1; i >= 0; --i) {
            MolAtom atom = mol.getAtom(i);
            if (!atom.isPseudo()) {
                continue;
            }
            if (atom.getBondCount() != 1) {//if not attached to exactly one atom
                continue;
            }
            if (atom.getAliasstr() == null) {
                continue;
            }
            if (abbrevGroups.getAbbrevGroup(atom.getAliasstr()) == null) {
                continue;
            }
            Molecule abbrevGroupMol = abbrevGroups.getAbbrevGroup(atom.getAliasstr()).clone();
            //The dimensionality of the groups should match
            //and fix the coordinates based on the actual position
            if (mol.getDim() != 0 && abbrevGroupMol.getDim() != mol.getDim()) {
                // Runs only for a molecule with a nonzero dimension that differs from the group's
                // dimension; otherwise the stored coordinates are used as they are.
                Cleaner.clean(abbrevGroupMol, mol.getDim(), null);
            }
            abbrevGroupMol.contractSgroups();
            abbrevGroupMol.setGUIContracted(true);
            SgroupAtom sgroupAtom = (SgroupAtom) abbrevGroupMol.getAtom(0);
            mol.add(sgroupAtom);//Add the new group node to molecule.
            mol.add(new MolBond(sgroupAtom, atom.getLigand(0), atom.getBond(0).getFlags()));
            // Placed at the removed pseudo atom's coordinates, so the group node sits where that
            // atom was drawn.
            sgroupAtom.setLocation(atom.getLocation());
            mol.removeBond(atom.getBond(0));
            mol.removeAtom(atom);
        }

        return true;
    }
}
