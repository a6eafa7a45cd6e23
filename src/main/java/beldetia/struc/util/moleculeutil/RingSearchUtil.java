package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Ring search related helper methods.<br>
 */
public class RingSearchUtil {

    /**
     * Determines SSSR of aromatic rings. Uses Kekul√© structure for
     * the identification of rings.
     *
     * @param mol    scanned molecule
     * @param AROTYPE type of aromatizition, see MoleculeGraph.AROMATIZATION_*
     * @return int[][] aromatic rings array
     */
    public static int[][] getAromaticSSSR(MoleculeGraph mol, int AROTYPE)
    {
        return getAromaticOrAliphaticSSSROrCSSR(false, true, mol, AROTYPE);
    }

    /**
     * Determines CSSR of aromatic rings. Uses Kekul√© structure for
     * the identification of rings.
     * See {@link #getAromaticSSSR(MoleculeGraph, int)} method for details.
     *
     * @param mol    scanned molecule
     * @param AROTYPE type of aromatizition, see MoleculeGraph.AROMATIZATION_*
     * @return int[][] aromatic cycles array
     */
    public static int[][] getAromaticCSSR(MoleculeGraph mol, int AROTYPE)
    {
        return getAromaticOrAliphaticSSSROrCSSR(true, true, mol, AROTYPE);
    }

    /**
     * Determines the SSSR of aliphatic cycles.
     * See the {@link #getAromaticSSSR(MoleculeGraph, int)} method for details.
     *
     * @param mol    scanned molecule
     * @param AROTYPE type of aromatizition, see MoleculeGraph.AROMATIZATION_*
     * @return int[][] aliphatic rings array
     */
    public static int[][] getAliphaticSSSR(MoleculeGraph mol, int AROTYPE) {
        return getAromaticOrAliphaticSSSROrCSSR(false, false, mol, AROTYPE);
    }

    /**
     * Determines CSSR of aliphatic rings. Uses Kekul√© structure for
     * the identification of rings.
     * See method {@link #getAliphaticSSSR(MoleculeGraph, int)} method for details.
     *
     * @param mol    scanned molecule
     * @param AROTYPE type of aromatizition, see MoleculeGraph.AROMATIZATION_*
     * @return int[][] aliphatic rings array
     */
    public static int[][] getAliphaticCSSR(MoleculeGraph mol, int AROTYPE) {
        return getAromaticOrAliphaticSSSROrCSSR(true, false, mol, AROTYPE);
    }
    
    /**
     * Returns array containing the aromatic/aliphatic SSSR or CSSR array.
     * @param isCSSR determines whether CSSR or SSSR is handled
     * @param selectAromaticRings determines whether aromatic or aliphatic
     *          rings are returned
     * @param mol scanned molecule
     * @param AROTYPE type of aromatizition, see MoleculeGraph.AROMATIZATION_*
     * @return the selected rings
     */
    private static int[][] getAromaticOrAliphaticSSSROrCSSR(
                            boolean isCSSR, boolean selectAromaticRings, 
                            MoleculeGraph mol, int AROTYPE
    ) {
        // Ring atom indices come from the original molecule; they stay valid on the clone because
        // cloning keeps atom order.
        final int[][] rings = isCSSR ? mol.getCSSR() : mol.getSSSR();
        if (rings.length == 0) {
            // Molecules with no rings skip the clone and aromatization.
            return rings;
        }
        // Aromatization runs on a copy so the caller's molecule keeps its bond types.
        final MoleculeGraph cloneMol = mol.clone();
        cloneMol.aromatize(AROTYPE);
        final int[][] selectedSSSR = new int[rings.length][];
        int selectedRingCount = 0;
        // select either aromatic or aliphatic rings
        for (int i=0; i<rings.length; i++) {
            int j;
            for (j=0; j<rings[i].length; j++) {
                final MolAtom atom = cloneMol.getAtom(rings[i][j]);
                // A ring counts as aromatic only if every ring atom has some aromatic bond; the
                // bond need not lie in this ring, so a fused neighbour can make an atom pass.
                if (!atom.hasAromaticBond()) {
                    break;
                }
            }
            if (selectAromaticRings) { // retrieve aromatic rings
                // j reaching the ring length means no atom broke the loop, so the ring is
                // aromatic; any earlier stop marks it aliphatic, making the two selections
                // complementary.
                if (j == rings[i].length) { // aromatic only
                    selectedSSSR[selectedRingCount++] = rings[i];
                }
            } else { // retrieve aliphatic rings
                if (j < rings[i].length) { // non aromatic
                    selectedSSSR[selectedRingCount++] = rings[i];
                }
            }
        }
        // Trims the array to the rings actually selected; the result may be empty.
        return Arrays.copyOf(selectedSSSR, selectedRingCount);
    }
    
}
