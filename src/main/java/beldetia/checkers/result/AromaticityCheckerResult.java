/*
 * Records an aromaticity problem by adding an integer aromata type to the atom, bond and molecule
 * data kept by DefaultStructureCheckerResult. The type takes part in both equality and hashing, so
 * two results that flag the same atoms but report different types are distinct.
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
 * An aromaticity checker result.
 */
@PublicAPI
public class AromaticityCheckerResult extends DefaultStructureCheckerResult {
    private final int aromataType;

    public AromaticityCheckerResult(StructureChecker source,
            List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule,
            String description, int aromataType, String name, String localMenuName,
            String helpText, Icon icon) {
        // The error count passed up is the number of flagged bonds, or 0 when the bond list is
        // null; the atom list does not affect it.
        super(source, atoms, bonds, StructureCheckerErrorType.AROMATICITY, molecule, description,
                name, localMenuName, helpText, icon, bonds == null ? 0 : bonds.size());
        this.aromataType = aromataType;
    }

    /**
     * Returns the accurate aromata type.
     *
     * @return the accurate aromata type
     */
    public int getAromataType() {
        return aromataType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the type into the parent hash: a parent hash of 10 and a type of 2 give 31 * 10 +
        // 2 = 312.
        result = (prime * result) + aromataType;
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
        // Uses an exact class comparison rather than instanceof, so a subclass instance never
        // equals an instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AromaticityCheckerResult other = (AromaticityCheckerResult) obj;
        if (aromataType != other.aromataType) {
            return false;
        }
        return true;
    }
}
