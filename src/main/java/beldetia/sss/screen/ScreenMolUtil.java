package beldetia.sss.screen;

import beldetia.struc.Molecule;

/**
 * Fingerprint helpers of the screens.
 */
public class ScreenMolUtil {

    /**
     * Static helpers only; no instances.
     */
    private ScreenMolUtil() {
    }

    /**
     * The path fingerprint of {@link ScreenMol} for screening: in query mode the paths through
     * query atoms and bonds are left out, so a target containing the query has all its bits.
     *
     * @param mol the molecule
     * @param lengthBytes the fingerprint length in bytes
     * @param pathLength the largest number of bonds in a path pattern
     * @param bitCount the number of bits a pattern switches on
     * @param ringSizeLimit the largest ring size taken as a ring pattern, -1 for 18
     * @param aromatize whether the patterns are taken from a generally aromatized copy
     * @param queryMode whether the molecule is a query
     * @return the fingerprint
     */
    public static byte[] getExploratoryFingerprint(Molecule mol, int lengthBytes, int pathLength,
            int bitCount, int ringSizeLimit, boolean aromatize, boolean queryMode) {
        // The same fingerprint as ScreenMol.fingerprint, but with the query mode chosen by the
        // caller; the public ScreenMol overload always passes false.
        return ScreenMol.fingerprint(mol, lengthBytes, pathLength, bitCount, ringSizeLimit,
                aromatize, queryMode);
    }
}
