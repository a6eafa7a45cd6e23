package beldetia.calculations.cip;

import beldetia.formats.MolImporter;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * CIP labels of molecules read from MOL files: R/S from a wedge or from 3D coordinates, E/Z from
 * the drawing.
 */
class CIPStereoCalculatorTest {

    /**
     * MOL header: an empty name line, a program line and an empty comment line.
     */
    private static final String HEAD = "\n  test\n\n";

    /**
     * A stereocentre (atom 1) with substituents at 90, 210 and 330 degrees, the first on a wedge,
     * and two more atoms: the implicit H points back, so a > b > c in priority reads S.
     */
    private static String centre(String a, String b, String c, String rest, String bonds) {
        // Six atoms and five bonds, so rest must supply atoms 5 and 6 and bonds must supply two
        // bonds. Stereo 1 on bond 1–2 is a wedge; 6 makes it a hash.
        return HEAD + "  6  5  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n"
                + "    0.0000    1.5000    0.0000 " + a + "\n"
                + "   -1.2990   -0.7500    0.0000 " + b + "\n"
                + "    1.2990   -0.7500    0.0000 " + c + "\n"
                + rest + "  1  2  1  1\n  1  3  1  0\n  1  4  1  0\n" + bonds + "M  END\n";
    }

    private static List<String> labels(Molecule m) {
        List<String> l = new ArrayList<>();
        for (CIPStereoDescriptorIface d : CIPStereoCalculator.calculateCIPStereoDescriptors(m)) {
            l.add(d.getStereoValue().toString());
        }
        return l;
    }

    private static List<String> labels(String mol) throws Exception {
        return labels(MolImporter.importMol(mol, "mol"));
    }

    @Test
    void rsFromAWedgeAndFromCoordinates() throws Exception {
        // alanine: N > COOH > CH3
        String ala = centre("N   0  0", "C   0  0", "C   0  0",
                "   -2.5981    0.0000    0.0000 O   0  0\n   -1.2990   -2.2500    0.0000 O   0  0\n",
                "  3  5  2  0\n  3  6  1  0\n");
        assertEquals(List.of("S"), labels(ala));
        // As a hash, N points back and the label turns to R.
        assertEquals(List.of("R"), labels(ala.replace("  1  2  1  1", "  1  2  1  6")));
        // glyceraldehyde: OH > CHO (O, O, H by the duplicated O) > CH2OH (O, H, H)
        String gly = centre("O   0  0", "C   0  0", "C   0  0",
                "   -2.5981    0.0000    0.0000 O   0  0\n    2.5981    0.0000    0.0000 O   0  0\n",
                "  3  5  2  0\n  4  6  1  0\n");
        assertEquals(List.of("S"), labels(gly));
        // the same drawing in 3D, the hydrogen given: the mirror image is R
        Molecule m = MolImporter.importMol(ala, "mol");
        m.setDim(3);
        // The hydrogen sits 1.09 below the centre. Clearing the wedge flag leaves the coordinates
        // alone to decide.
        MolAtom h = new MolAtom(1, 0, 0, -1.09);
        m.add(h);
        m.add(new MolBond(m.getAtom(0), h));
        m.getBond(0).setFlags(0, MolBond.STEREO1_MASK);
        // Atoms 1 to 5 are lifted opposite the hydrogen, which matches the wedge drawing, so the
        // label is S again.
        for (int i = 1; i < 6; i++) {
            m.getAtom(i).setZ(0.5);
        }
        assertEquals(List.of("S"), labels(m));
        // Negating every z gives the mirror image.
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setZ(-m.getAtom(i).getZ());
        }
        assertEquals(List.of("R"), labels(m));
    }

    @Test
    void ezFollowsPriorityNotTheChain() throws Exception {
        String butene = HEAD + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n"
                + "    1.2990    0.7500    0.0000 C   0  0\n"
                + "    2.5981    0.0000    0.0000 C   0  0\n"
                + "    3.8971    0.7500    0.0000 C   0  0\n"
                + "  1  2  1  0\n  2  3  2  0\n  3  4  1  0\nM  END\n";
        assertEquals(List.of("E"), labels(butene));
        // C4 is moved below C3, onto the same side of the double bond as C1.
        assertEquals(List.of("Z"), labels(butene.replace("3.8971    0.7500", "2.5981   -1.5000")));
        // a chlorine on C2, on the side of C4: the chain stays trans, the label turns Z
        Molecule m = MolImporter.importMol(butene, "mol");
        MolAtom cl = new MolAtom(17, 1.299, 2.25, 0);
        m.add(cl);
        m.add(new MolBond(m.getAtom(1), cl));
        assertEquals(List.of("Z"), labels(m));
    }
}
