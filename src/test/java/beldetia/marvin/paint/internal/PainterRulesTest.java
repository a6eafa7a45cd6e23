package beldetia.marvin.paint.internal;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.image.exporter.ImageExportTest;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.bondoffset.DoubleBondOffsetCalculator;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The painter's rules: which side an atom label grows to, where the second line of a double bond
 * goes and how far it is shortened, and the circle of an aromatic ring.
 */
class PainterRulesTest {

    /** atoms: {atno, x, y}...; bonds: {i, j, order}... */
    private static Molecule mol(double[][] atoms, int[][] bonds) {
        // All atoms get z = 0 and the molecule is marked two-dimensional.
        Molecule m = new Molecule();
        for (double[] a : atoms) {
            m.add(new MolAtom((int) a[0], a[1], a[2], 0));
        }
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b[2]));
        }
        m.setDim(2);
        return m;
    }

    /** A hexagon of carbons with a bond at its top, vertical sides at x = +-1.334. */
    private static Molecule ring(int... orders) {
        double[][] atoms = new double[6][];
        int[][] bonds = new int[6][];
        for (int i = 0; i < 6; i++) {
            // Radius 1.54 at 90 + 60i degrees puts atom 0 at the top, (0, 1.54), and atom 1 at
            // (-1.334, 0.77), since 1.54 * cos 30 = 1.334. Bond i joins atoms i and i + 1.
            double phi = Math.toRadians(90 + 60 * i);
            atoms[i] = new double[] {6, 1.54 * Math.cos(phi), 1.54 * Math.sin(phi)};
            bonds[i] = new int[] {i, (i + 1) % 6, orders[i]};
        }
        return mol(atoms, bonds);
    }

    @Test
    void labelGrowsAwayFromTheBonds() {
        // In nLeft the N has its bond on the right, so its label grows left; nRight is the mirror
        // case.
        AtomLabeller labeller = new AtomLabeller(new MolPainterCommon());
        Molecule nLeft = mol(new double[][] {{7, 0, 0}, {6, 1.54, 0}}, new int[][] {{0, 1, 1}});
        Molecule nRight = mol(new double[][] {{6, 0, 0}, {7, 1.54, 0}}, new int[][] {{0, 1, 1}});
        assertEquals(LabelPosition.LEFT, labeller.calculateLabelPosition(nLeft.getAtom(0), new CTransform3D()), "H2N-");
        assertEquals(LabelPosition.RIGHT, labeller.calculateLabelPosition(nRight.getAtom(1), new CTransform3D()), "-NH2");
        nLeft.getAtom(0).putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString(), "CENTER");
        assertEquals(LabelPosition.CENTER, labeller.calculateLabelPosition(nLeft.getAtom(0), new CTransform3D()),
                "a stored alignment wins");
    }

    @Test
    void doubleBondLinePlacementAndShortening() {
        Molecule hexene = ring(2, 1, 1, 1, 1, 1);
        MolBond ringBond = hexene.getBond(0);
        // the centre (0, 0) is on the left of the bond from atom 0 (top) to atom 1 (upper left)
        DoubleBondAlignment.Value side = DoubleBondAlignment.getAlignmentOf(ringBond, false, false);
        assertEquals(DoubleBondAlignment.Value.ALIGN_LEFT, side, "second line inside the ring");

        MolPainterCommon common = new MolPainterCommon();
        BondConfigurer conf = new BondConfigurer(28, common, null, null, null, null);
        double[] off = new DoubleBondOffsetCalculator(ringBond, side, conf).getOffsets();
        // the inner line ends where it meets the 120 degree neighbours: tan(30) * spacing, plus half a line
        double inner = Math.tan(Math.PI / 6) * conf.getLineSpacing() + conf.getLineWidth(ringBond) / 2;
        assertArrayEquals(new double[] {inner, inner, 0, 0}, off, 1e-6, Arrays.toString(off));

        // C=O of a ketone: centred, and its labelled O end is not shortened
        Molecule ketone = mol(new double[][] {{6, 0, 0}, {6, 1.334, 0.77}, {6, 1.334, -0.77}, {8, -1.54, 0}},
                new int[][] {{0, 1, 1}, {0, 2, 1}, {0, 3, 2}});
        MolBond co = ketone.getBond(2);
        assertEquals(DoubleBondAlignment.Value.ALIGN_CENTER, DoubleBondAlignment.getAlignmentOf(co, false, true));
        off = new DoubleBondOffsetCalculator(co, DoubleBondAlignment.Value.ALIGN_CENTER, conf).getOffsets();
        assertEquals(0, off[1], 1e-9);
        assertEquals(0, off[3], 1e-9);
        co.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString(), "ALIGN_RIGHT");
        assertEquals(DoubleBondAlignment.Value.ALIGN_RIGHT, DoubleBondAlignment.getAlignmentOf(co, false, true),
                "a stored alignment wins");
    }

    @Test
    void aromaticCircleInsideTheRingAndNotInSpacefill() throws Exception {
        Molecule benzene = ring(4, 4, 4, 4, 4, 4);
        // The 300x300 image has the ring centre at (150, 150).
        BufferedImage img = ImageExportTest.decode(MolExporter.exportToBinFormat(benzene, "png:w300,h300,nosource"));
        // from the centre to the right: the circle, a gap, then the vertical bond of the hexagon
        int runs = 0;
        boolean ink = false;
        for (int x = 150; x < 300; x++) {
            // A blue channel below 128 counts as ink; runs counts each start of a dark stretch
            // along the row to the right edge.
            boolean dark = (img.getRGB(x, 150) & 0xff) < 128;
            runs += dark && !ink ? 1 : 0;
            ink = dark;
        }
        assertEquals(0xffffff, img.getRGB(150, 150) & 0xffffff, "the centre is empty");
        assertEquals(2, runs, "circle and bond apart");

        // spacefill draws no bonds, so an aromatic ring looks like a saturated one
        String fmt = "png:w200,h200,spacefill,nosource";
        BufferedImage arom = ImageExportTest.decode(MolExporter.exportToBinFormat(benzene, fmt));
        BufferedImage sat = ImageExportTest.decode(MolExporter.exportToBinFormat(ring(1, 1, 1, 1, 1, 1), fmt));
        // Every pixel must match, not just a sample.
        assertArrayEquals(sat.getRGB(0, 0, 200, 200, null, 0, 200), arom.getRGB(0, 0, 200, 200, null, 0, 200));
    }

    @Test
    void crossingBondsArePaintedOnAGraphicsWithoutClip() {
        // an X of two bonds: the first gets a gap where the second crosses it
        Molecule cross = mol(new double[][] {{6, 0, 0}, {6, 3, 3}, {6, 0, 3}, {6, 3, 0}}, new int[][] {{0, 1, 1}, {2, 3, 1}});
        MolPainter painter = new MolPainter(new MolPainterCommon());
        Dimension d = new Dimension(200, 200);
        painter.setScreen(d);
        // The largest scale that fits the molecule into the 200x200 screen.
        painter.setScale(painter.maxScale(d));
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        painter.paintDocument(g, new MDocument(cross));
        // The graphics object came without a clip, so the painter has to leave it that way after
        // using one.
        assertNull(g.getClip(), "the clip is put back");
        g.dispose();
        assertTrue(ImageExportTest.pixels(img, 0x000000, 100)[0] > 200, "both bonds drawn");
    }

    @Test
    void textOfABottomAlignedTextBoxIsAtTheBottom() throws Exception {
        MDocument doc = new MDocument(new Molecule());
        MTextBox box = new MTextBox();
        box.setText("Hello");
        box.setAutoSize(false);
        // A fixed 6 x 6 box; with auto size off its corners stay as given.
        box.setCorners(new MPoint(0, 6, 0), new MPoint(6, 0, 0));
        box.setVerticalAlignment(MTextBox.ALIGN_BOTTOM);
        doc.addObject(box);
        BufferedImage img = ImageExportTest.decode(MolExporter.exportToBinFormat(doc, "png:w300,h300,nosource"));
        double[] ink = ImageExportTest.pixels(img, 0x000000, 100);
        assertTrue(ink[0] > 50 && ink[2] > 200, "text near the bottom of the box: " + Arrays.toString(ink));
    }
}
