/*
 * Turns reported double bonds with a crossed or wiggly mark into plain double bonds. A crossed
 * mark is recognised in the bond's own flags and cleared there. Any other bond goes to the helper,
 * which clears the wiggly bits on neighbouring bonds that start at either end atom.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

@Fixes({StructureCheckerErrorType.DOUBLE_BOND_STEREO})
@FixerInfo(
        name = "Convert to Plain Double Bond",
        description = "Converts non-stereo double bonds with invalid stereo mark (crossed, wiggly) to plain double bonds.",
        actionStringToken = "converttoplaindoublebond"
)
@PublicAPI
public class ConvertToPlainDoubleBondFixer extends AbstractStructureFixer {

    /**
     * Removes any specified or unspecified double bond representation
     * 
     * @param result the error to be fixed
     * @return <tt>true</tt>
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        final List<MolBond> bonds = result.getBonds();
        // As in the crossed-bond fixer, only the first bond's type is tested; an empty list or a
        // non-double first bond changes nothing, yet the method still returns true.
        if (!bonds.isEmpty() && bonds.get(0).getType() == MolBond.DOUBLE) {
            for (MolBond molBond : bonds) {
                // crossed double bond
                if ((molBond.getFlags() & 0x1c0) == 192) {
                    // 0x1c0 equals 448, so the test above and this reset use the same bit mask.
                    molBond.setFlags(0, 448);
                } else {
                    convertWigglyDoubleBondToPlainDoubleBond(molBond);
                }
            }
        }
        return true;
    }

    private static void convertWigglyDoubleBondToPlainDoubleBond(MolBond b) {
        // Checked again per bond, because the caller's type test covered only the first bond in
        // the list.
        if (b.getType() == MolBond.DOUBLE) {
            MolAtom a1 = b.getAtom1();
            int bondCount = a1.getBondCount();
            for (int j = 0; j < bondCount; ++j) {
                MolBond lb = a1.getBond(j);
                // Only bonds whose first atom is a1 are changed, and only when both bits of 0x30
                // (48) are set.
                if (lb.getAtom1() == a1 && (lb.getFlags() & 0x30) == 48) {
                    lb.setFlags(0, 48);
                }
            }
            MolAtom a2 = b.getAtom2();
            bondCount = a2.getBondCount();
            for (int j = 0; j < bondCount; ++j) {
                MolBond lb = a2.getBond(j);
                if (lb.getAtom1() == a2 && (lb.getFlags() & 0x30) == 48) {
                    lb.setFlags(0, 48);
                }
            }
        }
    }
}
