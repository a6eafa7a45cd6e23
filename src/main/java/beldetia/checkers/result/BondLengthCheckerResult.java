/*
 * Carries a bond-length problem together with the WrongLengthBonds object from the fixer. Beyond
 * the parent's check, equality compares the flagged bonds by their index positions in each
 * result's own molecule. Results built on different molecule objects can therefore still match
 * when the same bond positions are flagged.
 */
package beldetia.checkers.result;

import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

/**
 * {@link StructureCheckerResult} extension for {@link StructureCheckerErrorType#BOND_LENGTH}.
 */
@PublicAPI
public class BondLengthCheckerResult extends DefaultStructureCheckerResult {
    private final MoleculeCheckerFixer.WrongLengthBonds wrongLengthBonds;

    public BondLengthCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            Molecule molecule, MoleculeCheckerFixer.WrongLengthBonds wrongLengthBonds, String description, String name,
            String localMenuName, String helpText, Icon icon) {
        super(source, atoms, bonds, StructureCheckerErrorType.BOND_LENGTH, molecule, description, name,
              localMenuName, helpText, icon, atoms == null ? 0 : atoms.size());
        this.wrongLengthBonds = wrongLengthBonds;
    }

    /**
     * Returns the measured lengths.
     *
     * @return the measured lengths
     */
    public MoleculeCheckerFixer.WrongLengthBonds getWrongLengthBonds() {
        return wrongLengthBonds;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BondLengthCheckerResult)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Compares index arrays rather than MolBond objects; if either the molecule or the bond
        // list is null its array is null, and Arrays.equals treats two nulls as equal but a null
        // and a non-null array as unequal.
        return Arrays.equals(getBondIndexArray(getMolecule(), getBonds()),
                getBondIndexArray(((BondLengthCheckerResult) obj).getMolecule(), ((BondLengthCheckerResult) obj).getBonds()));
    }

    /**
     * Maps each bond to its index in mol and keeps list order, so bonds at positions 4 and 7 give
     * [4, 7]; returns null when either argument is null.
     */
    private static int[] getBondIndexArray(Molecule mol, List<MolBond> bonds) {
        if (mol == null || bonds == null) {
            return null;
        }
        int[] indexes = new int[bonds.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = mol.indexOf(bonds.get(i));
        }
        return indexes;
    }

    @Override
    public int hashCode() {
        // Hashes only the bond count, which equal results share because equal index arrays have
        // the same length.
        return super.hashCode() + 31 * getBonds().size();
    }
}
