/*
 * Checks MolPrinter's painting into a Graphics2D rectangle at the scale maxScale chooses. The
 * drawing must stay inside the rectangle, fill most of it, and put the N label where
 * molToScreenCoords maps the atom. A document with no structure must paint without throwing, and
 * spacefill balls must match a fresh painter after a rescale. Pixel checks rely on a white
 * background painted first and on the molecule and colour-search helpers of ImageExportTest.
 */
package beldetia.marvin;

import beldetia.marvin.io.image.exporter.ImageExportTest;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MolPrinter paints a molecule into a rectangle of a Graphics2D, scaled to fit it.
 */
class MolPrinterTest {

    @Test
    void paintsFittedIntoTheRectangle() throws Exception {
        Molecule m = ImageExportTest.mol();
        MolPrinter p = new MolPrinter(m);
        Rectangle r = new Rectangle(50, 40, 300, 200);
        // maxScale gives the largest scale at which the molecule fits r, and it must be set before
        // painting.
        p.setScale(p.maxScale(r));

        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 300);
        p.paint(g, r);
        g.dispose();
        // after painting, the bounds are in the rectangle's coordinates
        Rectangle b = p.getBoundingRectangle(new MoleculeGraph[] {m});
        assertTrue(b.x >= 0 && b.y >= 0 && b.x + b.width <= r.width && b.y + b.height <= r.height, "bounds " + b);
        // Fitting is bound by one side, so only one dimension needs to come near the rectangle's
        // size.
        assertTrue(b.width > r.width * 0.8 || b.height > r.height * 0.8, "the molecule fills the rectangle " + b);
        int outside = 0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                // getRGB returns ARGB, so the mask drops alpha; any non-white pixel outside r
                // counts.
                if (!r.contains(x, y) && (img.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    outside++;
                }
            }
        }
        assertEquals(0, outside, "nothing painted outside the rectangle");
        // the N atom's screen point (relative to the rectangle) lies in its painted label
        Point2D n = new Point2D.Double();
        p.molToScreenCoords(m.getAtom(0).getLocation(), n);
        // Index 0 of the result is used as a pixel count, and indices 1 and 2 as the x and y
        // checked against the atom's point within 20 pixels.
        double[] blue = ImageExportTest.pixels(img, 0x333399, 0);
        assertTrue(blue[0] > 50, "N label painted");
        assertEquals(r.x + n.getX(), blue[1], 20);
        assertEquals(r.y + n.getY(), blue[2], 20);
    }

    @Test
    void aDocumentWithoutStructureIsPaintedEmpty() throws Exception {
        // This test passes as long as painting a structureless CML document throws nothing.
        MolPrinter p = new MolPrinter();
        p.setMol("<cml></cml>");
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        p.paint(g, new Rectangle(0, 0, 100, 100));
        g.dispose();
    }

    @Test
    void spacefillBallsAreRedrawnForTheNewScale() throws Exception {
        MolPrinter zoomed = new MolPrinter(ImageExportTest.mol());
        zoomed.setRendering("Spacefill");
        // Painting at 60 pixels first leaves the painter with state from a small scale.
        paintFitted(zoomed, 60);
        MolPrinter fresh = new MolPrinter(ImageExportTest.mol());
        fresh.setRendering("Spacefill");
        // The whole 300-pixel image must match pixel for pixel, so any ball kept at the small size
        // would show.
        assertArrayEquals(paintFitted(fresh, 300), paintFitted(zoomed, 300), "same balls as a painter that never drew small");
    }

    private static int[] paintFitted(MolPrinter p, int size) {
        Rectangle r = new Rectangle(0, 0, size, size);
        p.setScale(p.maxScale(r));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        p.paint(g, r);
        g.dispose();
        // Returns the pixels row by row, size values per row.
        return img.getRGB(0, 0, size, size, null, 0, size);
    }
}
