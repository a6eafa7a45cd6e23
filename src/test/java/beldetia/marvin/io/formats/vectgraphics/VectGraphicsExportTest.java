/*
 * Exports the test molecule from ImageExportTest to SVG, PDF and EMF and checks each output's
 * header or markup. The PDF and EMF bytes are then rendered back to a raster image with PDFBox and
 * FreeHEP. assertMoleculeDrawn looks for pixels near the label and bond colours, so a file with a
 * valid header but no drawing still fails.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.image.exporter.ImageExportTest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SVG, PDF and EMF export of a molecule: the file headers, and the content drawn back.
 */
class VectGraphicsExportTest {

    /**
     * Each check asks ImageExportTest.pixels for one colour within tolerance 60 and compares the
     * first value with a threshold. Bonds need a higher threshold than the labels.
     */
    private static void assertMoleculeDrawn(BufferedImage img, String what) {
        assertTrue(ImageExportTest.pixels(img, 0xff0000, 60)[0] > 20, what + ": red O labels");
        assertTrue(ImageExportTest.pixels(img, 0x333399, 60)[0] > 20, what + ": blue N label");
        assertTrue(ImageExportTest.pixels(img, 0x000000, 60)[0] > 100, what + ": bonds");
    }

    @Test
    void svg() throws Exception {
        String svg = MolExporter.exportToFormat(ImageExportTest.mol(), "svg:w400,h300");
        assertTrue(svg.startsWith("<?xml"));
        assertTrue(svg.contains("<svg") && svg.contains("width=\"400\"") && svg.contains("height=\"300\""));
        assertTrue(svg.contains("<path") && svg.contains("fill=\"red\""), "bond and label outlines, O in red");
        assertTrue(svg.contains("MolSource:") && svg.contains("<molecule"), "mrv source in the comment");
        // The headless option starts the output at the svg element without the XML declaration.
        // The nosource option leaves out the MolSource comment.
        String headless = MolExporter.exportToFormat(ImageExportTest.mol(), "svg:headless,nosource");
        assertTrue(headless.startsWith("<svg") && !headless.contains("MolSource"));
    }

    @Test
    void pdf() throws Exception {
        byte[] pdf = MolExporter.exportToBinFormat(ImageExportTest.mol(), "pdf");
        // The first five bytes must be the PDF magic. ISO-8859-1 maps each byte to one char, so
        // the comparison is byte for byte.
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
        // try-with-resources closes the loaded document after page 0 has been rendered.
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            assertMoleculeDrawn(new PDFRenderer(doc).renderImage(0), "pdf");
        }
    }

    @Test
    void emf() throws Exception {
        byte[] emf = MolExporter.exportToBinFormat(ImageExportTest.mol(), "emf:w400,h300");
        // EMF fields are little-endian, so the buffer reads ints in that order at absolute
        // offsets.
        ByteBuffer bb = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, bb.getInt(0), "EMR_HEADER record first");
        assertEquals(0x464D4520, bb.getInt(40), "\" EMF\" signature");
        EMFRenderer r = new EMFRenderer(new EMFInputStream(new ByteArrayInputStream(emf)));
        Dimension d = r.getSize();
        // A new TYPE_INT_RGB image starts black, so it is filled white first. Otherwise the
        // background would count as bond pixels.
        BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, d.width, d.height);
        r.paint(g);
        g.dispose();
        assertMoleculeDrawn(img, "emf");
    }
}
