/*
 * Carries a bond-angle problem and keeps the WrongAngleBonds object produced by the fixer
 * alongside the shared atom, bond and molecule data. The error count handed to the parent is the
 * number of flagged atoms. The invalid bond indexes inside the angle result decide equality and
 * hashing.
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
 * {@link StructureCheckerResult} extension for {@link StructureCheckerErrorType#BOND_ANGLE}.
 */
@PublicAPI
public class BondAngleCheckerResult extends DefaultStructureCheckerResult {
    /**
     * Dereferenced without a null check on every equals and hashCode call, and its invalid-bond
     * list feeds the hash, so that list should not change while the result sits in a hash-based
     * collection.
     */
    private final MoleculeCheckerFixer.WrongAngleBonds angleCheckerResult;

    public BondAngleCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
            Molecule molecule, MoleculeCheckerFixer.WrongAngleBonds angleCheckerResult, String description, String name,
            String localMenuName, String helpText, Icon icon) {
        super(source, atoms, bonds, StructureCheckerErrorType.BOND_ANGLE, molecule, description, name,
              localMenuName, helpText, icon, atoms == null ? 0 : atoms.size());
        this.angleCheckerResult = angleCheckerResult;
    }

    /**
     * Returns the measured angles.
     *
     * @return the measured angles
     */
    public MoleculeCheckerFixer.WrongAngleBonds getAngleCheckerResult() {
        return angleCheckerResult;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // Both invalid-bond lists are copied to Integer arrays and compared element by element, so
        // the order of indexes matters: [2, 5] and [5, 2] are not equal.
        return Arrays.equals(angleCheckerResult.getAngleResult().getInvalidBonds().toArray(
                        new Integer[angleCheckerResult.getAngleResult().getInvalidBonds().size()]),
                ((BondAngleCheckerResult) obj).angleCheckerResult.getAngleResult().getInvalidBonds().toArray(
                        new Integer[angleCheckerResult.getAngleResult().getInvalidBonds().size()]));
    }

    @Override
    public int hashCode() {
        // Hashes the same ordered index array that equals compares, so results that compare equal
        // also share a hash code.
        return super.hashCode() + 31 * Arrays.hashCode(angleCheckerResult.getAngleResult().getInvalidBonds().toArray(
                new Integer[angleCheckerResult.getAngleResult().getInvalidBonds().size()]));
    }
}
