/*
 * Tests the hit display tool and the similarity display. A substructure query is matched into a
 * target, matched atoms get set sequence 1 and the rest 0 when coloring is on, and the target is
 * moved so its hit atoms lie like the query's. The fixture places phenol on a unit hexagon and
 * ethylphenol's ring elsewhere, turned by 90 degrees, so alignment is checked by comparing bond
 * vectors or offsets. Options come either from setters or from a parsed option string.
 */
package beldetia.hitdisplay;

import beldetia.formats.MolImporter;
import beldetia.hitdisplay.similarity.SimilaritySearchDisplay2;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Hit display: the hit atoms colored, the target aligned to the query.
 */
class HitDisplayTest {

    /** Phenol on a unit hexagon, and ethylphenol with its ring turned by 90 degrees elsewhere. */
    private static Molecule[] molecules() throws Exception {
        Molecule q = MolImporter.importMol("c1ccccc1O", "smiles");
        Molecule t = MolImporter.importMol("CCc1ccccc1O", "smiles");
        q.setDim(2);
        t.setDim(2);
        // Query atom i sits at angle 60i degrees on a unit circle around the origin; target ring
        // atom i + 2 sits at angle 60i + 90 around (5, 3). For i = 0 that is query (1, 0) and
        // target (5, 4).
        for (int i = 0; i < 6; i++) {
            q.getAtom(i).setXY(Math.cos(Math.PI / 3 * i), Math.sin(Math.PI / 3 * i));
            double a = Math.PI / 3 * i + Math.PI / 2;
            t.getAtom(i + 2).setXY(5 + Math.cos(a), 3 + Math.sin(a));
        }
        q.getAtom(6).setXY(2, 0);
        t.getAtom(8).setXY(5, 5);
        // The two ethyl carbons are placed at (5, 0) and (5, 1), away from the ring.
        t.getAtom(0).setXY(5, 0);
        t.getAtom(1).setXY(5, 1);
        return new Molecule[] {q, t};
    }

    @Test
    void hitAtomsAreColoredAndTheTargetIsRotatedOntoTheQuery() throws Exception {
        Molecule[] m = molecules();
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        o.setColoringEnabled(true);
        o.setAlignmentMode(HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE);
        HitDisplayTool tool = new HitDisplayTool(o, new MolSearchOptions(2), m[0]);
        tool.setTarget(m[1]);
        // Hits are taken one at a time from getNextHit after setTarget.
        Molecule hit = tool.getNextHit();
        int[] seq = new int[hit.getAtomCount()];
        for (int i = 0; i < seq.length; i++) {
            seq[i] = hit.getAtom(i).getSetSeq();
        }
        // Ethyl carbons 0 and 1 are not matched and get sequence 0; the seven atoms 2 to 8 are the
        // hit and get 1.
        assertArrayEquals(new int[] {0, 0, 1, 1, 1, 1, 1, 1, 1}, seq);
        // The first hit's target atom indexes are 2 to 8.
        assertArrayEquals(new int[] {2, 3, 4, 5, 6, 7, 8}, tool.getHitIndexes().get(0));
        // each ring bond of the aligned hit points the way the matching query bond does
        for (int i = 0; i < 6; i++) {
            // j wraps so the sixth bond runs from atom 5 back to atom 0.
            int j = (i + 1) % 6;
            double qx = m[0].getAtom(j).getX() - m[0].getAtom(i).getX();
            double qy = m[0].getAtom(j).getY() - m[0].getAtom(i).getY();
            double tx = hit.getAtom(j + 2).getX() - hit.getAtom(i + 2).getX();
            double ty = hit.getAtom(j + 2).getY() - hit.getAtom(i + 2).getY();
            // Equal bond vectors within 1e-6 mean the 90-degree turn has been undone; a shift
            // alone would leave every vector rotated.
            assertEquals(qx, tx, 1e-6);
            assertEquals(qy, ty, 1e-6);
        }
        // Phenol matches this target once here, so the next call returns null.
        assertNull(tool.getNextHit());
    }

    @Test
    void withoutSearchSettingsTheHitIsStillColored() throws Exception {
        Molecule[] m = molecules();
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        o.setColoringEnabled(true);
        o.setAlignmentMode(HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE);
        // The null is cast to pick the SearchSettings constructor; getHit matches one target
        // directly, without setTarget.
        Molecule hit = new HitDisplayTool(o, (SearchSettings) null, m[0], null).getHit(m[1]);
        // Atom 8 is the target oxygen, inside the hit; atom 0 is an ethyl carbon, outside it.
        assertEquals(1, hit.getAtom(8).getSetSeq());
        assertEquals(0, hit.getAtom(0).getSetSeq());
    }

    @Test
    void withColoringOffNoAtomIsColored() throws Exception {
        Molecule[] m = molecules();
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        o.setColoringEnabled(false);
        o.setAlignmentMode(HitColoringAndAlignmentOptions.ALIGNMENT_OFF);
        HitDisplayTool tool = new HitDisplayTool(o, new MolSearchOptions(2), m[0]);
        // Matching still happens with coloring off, since a hit comes back; only the set sequences
        // stay 0.
        Molecule hit = tool.getHit(m[1]);
        for (int i = 0; i < hit.getAtomCount(); i++) {
            assertEquals(0, hit.getAtom(i).getSetSeq());
        }
        // A target without a ring holds no phenol, so getHit returns null.
        assertNull(tool.getHit(MolImporter.importMol("CCN", "smiles")));
    }

    /** Options from a string: the partial clean lays the hit out as the query, in the colors given. */
    @Test
    void optionStringPartialCleanAndColors() throws Exception {
        Molecule[] m = molecules();
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        // Space-separated tokens: coloring on, align:p for partial clean, and the hit and non-hit
        // colors in hex.
        HitColoringAndAlignmentOptions.setOptions(o, "coloring align:p hitColor:#ff0000 nonHitColor:#00ff00");
        assertEquals(HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN, o.getAlignmentMode());
        Molecule hit = new HitDisplayTool(o, new MolSearchOptions(2), m[0]).getHit(m[1]);
        // The colors come back with full alpha: set 1 holds the hit color, set 0 the non-hit one.
        assertEquals(0xffff0000, hit.getDocument().getAtomSetRGB(1));
        assertEquals(0xff00ff00, hit.getDocument().getAtomSetRGB(0));
        assertEquals(1, hit.getAtom(8).getSetSeq());
        assertEquals(0, hit.getAtom(0).getSetSeq());
        // the hit atoms lie as the query atoms do, shifted
        for (int i = 1; i < 7; i++) {
            // Offsets from the first ring atom are compared, so the cleaned hit may sit anywhere
            // as long as its shape matches the query's.
            assertEquals(m[0].getAtom(i).getX() - m[0].getAtom(0).getX(), hit.getAtom(i + 2).getX() - hit.getAtom(2).getX(), 1e-6);
            assertEquals(m[0].getAtom(i).getY() - m[0].getAtom(0).getY(), hit.getAtom(i + 2).getY() - hit.getAtom(2).getY(), 1e-6);
        }
    }

    /** Similarity display of a structure against itself written in another atom order, turned by 90 degrees. */
    @Test
    void anIdenticalTargetIsRotatedOntoTheQueryInTheSimilarityDisplay() throws Exception {
        Molecule q = MolImporter.importMol("NCO", "smiles");
        Molecule t = MolImporter.importMol("C(O)N", "smiles");
        q.setDim(2);
        t.setDim(2);
        double[][] xy = {{0, 0}, {1, 0.5}, {2, 0}};
        // C(O)N lists C, O, N where NCO lists N, C, O, so target atoms 0, 1, 2 stand for query
        // atoms 1, 2, 0.
        int[] same = {1, 2, 0}; // the query atom of each target atom
        for (int i = 0; i < 3; i++) {
            q.getAtom(i).setXY(xy[i][0], xy[i][1]);
            // Each target atom gets its query atom's point turned by 90 degrees, (x, y) to (-y,
            // x), and shifted by (5, 3); for the nitrogen, query (0, 0), that gives (5, 3).
            t.getAtom(i).setXY(5 - xy[same[i]][1], 3 + xy[same[i]][0]);
        }
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        o.setAlignmentMode(HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE);
        o.setQueryDisplay(false);
        Molecule hit = new SimilaritySearchDisplay2().getTargetWithQuery(q, t, o, null);
        // Result atom i is compared with the point of its query atom, so the result keeps the
        // target's atom order while lying on the query.
        for (int i = 0; i < 3; i++) {
            assertEquals(xy[same[i]][0], hit.getAtom(i).getX(), 1e-6);
            assertEquals(xy[same[i]][1], hit.getAtom(i).getY(), 1e-6);
        }
    }
}
