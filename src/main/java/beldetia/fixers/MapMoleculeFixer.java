/*
 * Numbers the molecule's atoms with consecutive atom maps starting at 1, in atom index order,
 * skipping atoms that isRealAtom rejects.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Fixes the missing atom map by mapping the atoms of the molecule.
 */
@FixerInfo(
        name = "Map Atoms",
        description = "Maps the atoms of the structure.",
        actionStringToken = "mapmolecule",
        priority = 25)
@PublicAPI
@Fixes({ StructureCheckerErrorType.MISSING_ATOM_MAP})
public class MapMoleculeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        int map = 1;

        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);

            // Skipped atoms keep their existing map and do not use up a number: atoms real,
            // non-real, real get 1, unchanged, 2. All atoms are renumbered, not only those the
            // checker reported.
            if (StructureCheckerUtility.isRealAtom(atom)) {
                atom.setAtomMap(map++);
            }
        }
        return true;
    }
}
