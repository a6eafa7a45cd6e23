/*
 * Renders one hand-built molfile and a small reaction to raster images through MolExporter format
 * strings such as "png:w400,h300", decodes the bytes with ImageIO and finds the atom labels by
 * their colour. The pixels helper counts the pixels near a given colour and returns their
 * centroid, so the tests compare amounts and positions of ink instead of exact images. Other tests
 * change one display option at a time on the same molecule and write two molecules through one
 * exporter stream. They also read the PNG back through PngImport and add a compressed text chunk
 * by hand to check that it is not taken as source. The last test checks the exact error messages
 * for bad options.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.importer.PngImport;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Raster image export through MolExporter: where the painted atoms land, the display options and
 * the option errors.
 */
public class ImageExportTest {

    /** H3N+ (left), a stereocentre with a wedge to CH3 and a hash to F (upper left), an ester O and a contracted Ph. */
    private static final String CHARGED_STEREO_ABBREV = "test\n  handmade 2D\n\n"
            + " 13 13  0  0  1  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145    0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145    1.2375    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4289    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4289   -0.8250    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.1434    0.4125    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.8579    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    3.5724    0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    4.2868    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    4.2868   -0.8250    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    3.5724   -1.2375    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.8579   -0.8250    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.1000    1.0000    0.0000 F   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0\n  2  3  1  1\n  2  4  1  0\n  4  5  2  0\n  4  6  1  0\n  6  7  1  0\n"
            + "  7  8  2  0\n  8  9  1  0\n  9 10  2  0\n 10 11  1  0\n 11 12  2  0\n 12  7  1  0\n"
            + "  2 13  1  6\n"
            + "M  CHG  1   1   1\nM  STY  1   1 SUP\nM  SAL   1  6   7   8   9  10  11  12\n"
            + "M  SBL   1  1   6\nM  SMT   1 Ph\nM  END\n";

    /**
     * These label colours are matched exactly, with tolerance 0, in the PNG tests as the colours
     * of N, O and F under default colouring.
     */
    static final int N_BLUE = 0x333399;
    static final int O_RED = 0xff0000;
    static final int F_BROWN = 0x996600;

    /**
     * Fails the test with a message instead of returning null when ImageIO finds no reader for the
     * bytes.
     */
    public static BufferedImage decode(byte[] b) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
        assertNotNull(img, "not a readable image");
        return img;
    }

    /**
     * Imports the molfile again on every call, so each export starts from an unchanged molecule.
     */
    public static Molecule mol() throws IOException {
        return MolImporter.importMol(CHARGED_STEREO_ABBREV);
    }

    /** {count, mean x, mean y} of the opaque pixels whose colour is within tol of rgb. */
    public static double[] pixels(BufferedImage img, int rgb, int tol) {
        // n counts the matching pixels, and sx and sy sum their coordinates for the centroid.
        double n = 0, sx = 0, sy = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                // A pixel matches when its alpha is above 128 and each of its red, green and blue
                // values differs from rgb's by at most tol. For example, 0x333399 with tol 0 needs
                // exactly 51, 51 and 153, while black with tol 60 accepts any channel value up to
                // 60. Any alpha bits in rgb are ignored.
                if ((c >>> 24) > 128 && Math.abs(((c >> 16) & 255) - ((rgb >> 16) & 255)) <= tol
                        && Math.abs(((c >> 8) & 255) - ((rgb >> 8) & 255)) <= tol && Math.abs((c & 255) - (rgb & 255)) <= tol) {
                    n++;
                    sx += x;
                    sy += y;
                }
            }
        }
        // With no match the centroid is -1, -1, so a position check must first require a positive
        // count.
        return new double[] {n, n > 0 ? sx / n : -1, n > 0 ? sy / n : -1};
    }

    @Test
    void pngShowsLabelsWhereTheAtomsAre() throws Exception {
        // The w and h options fix the image at 400 by 300, and the pixel thresholds below are
        // chosen for that size.
        BufferedImage img = decode(MolExporter.exportToBinFormat(mol(), "png:w400,h300"));
        assertEquals(400, img.getWidth());
        assertEquals(300, img.getHeight());
        // With alpha masked off, the corner pixel must be white when no background option is
        // given.
        assertEquals(0xffffff, img.getRGB(0, 0) & 0xffffff);
        double[] n = pixels(img, N_BLUE, 0);
        double[] o = pixels(img, O_RED, 0);
        double[] f = pixels(img, F_BROWN, 0);
        double[] ink = pixels(img, 0x000000, 0);
        // These minimum counts ensure that the centroids checked next are real positions and not
        // the -1 of an empty match.
        assertTrue(n[0] > 200 && o[0] > 200 && f[0] > 100 && ink[0] > 1000, "labels and bonds painted");
        // N sits at molfile x 0 and the O atoms at about 1.43 to 2.14, so the N centroid must fall
        // in the left 150 of 400 pixels and the O centroid right of 200.
        assertTrue(n[1] < 150 && o[1] > 200, "H3N+ on the left, the O atoms right of it");
        // Screen y grows downwards, so F, at molfile y 1.0, must be at least 30 pixels higher than
        // N and within 60 pixels of it horizontally.
        assertTrue(f[2] < n[2] - 30 && Math.abs(f[1] - n[1]) < 60, "F above N");
        // The black ink comes from the bonds and the labels to the right of N, so its centroid
        // must lie more than 50 pixels further right.
        assertTrue(ink[1] > n[1] + 50, "bonds, CH3 and Ph right of N");
    }

    @Test
    void reactionToJpegAndTiff() throws Exception {
        // Each side of this reaction, ethanol and acetaldehyde, has one O, which gives red ink on
        // both sides of the arrow.
        Molecule rxn = MolImporter.importMol("OCC>>CC=O");
        for (String fmt : new String[] {"jpeg:w400,h200", "tiff:w400,h200"}) {
            BufferedImage img = decode(MolExporter.exportToBinFormat(rxn, fmt));
            assertEquals(400, img.getWidth(), fmt);
            // The 400-pixel width is split into a left part of 150, a middle band of 100 and a
            // right part of 150. Tolerances of 100 for red and 60 for black allow for the colour
            // shifts of lossy JPEG.
            double[] red = pixels(img.getSubimage(0, 0, 150, 200), O_RED, 100);
            double[] redRight = pixels(img.getSubimage(250, 0, 150, 200), O_RED, 100);
            double[] dark = pixels(img.getSubimage(150, 0, 100, 200), 0x000000, 60);
            assertTrue(red[0] > 20 && redRight[0] > 20, fmt + ": reactant and product O");
            assertTrue(dark[0] > 30, fmt + ": the arrow between them");
        }
    }

    @Test
    void displayOptionsChangeThePicture() throws Exception {
        // The plain rendering is the baseline for the ink and label ratios below.
        BufferedImage plain = decode(MolExporter.exportToBinFormat(mol(), "png:w400,h300"));
        BufferedImage mono = decode(MolExporter.exportToBinFormat(mol(), "png:w400,h300,mono"));
        // With mono, not one pixel may be exactly the O red.
        assertEquals(0, pixels(mono, O_RED, 0)[0], "mono paints no element colours");
        BufferedImage numbered = decode(MolExporter.exportToBinFormat(mol(), "png:w400,h300,anum"));
        // Colour 0 with tolerance 0 counts only pure black pixels, and atom numbering must add
        // more than 100 of them.
        assertTrue(pixels(numbered, 0, 0)[0] > pixels(plain, 0, 0)[0] + 100, "atom numbers add ink");
        // Passes only if the blue N ink, taken relative to the brown F ink, drops by more than 40
        // percent compared with the plain image.
        BufferedImage noH = decode(MolExporter.exportToBinFormat(mol(), "png:w400,h300,H_off"));
        // measured against the F label, as the molecule is scaled to the image
        assertTrue(pixels(noH, N_BLUE, 0)[0] / pixels(noH, F_BROWN, 0)[0]
                < 0.6 * pixels(plain, N_BLUE, 0)[0] / pixels(plain, F_BROWN, 0)[0], "H_off drops the H3 of H3N");
        // A #rrggbb option sets the background, and only the RGB part of the corner pixel is
        // compared.
        BufferedImage bg = decode(MolExporter.exportToBinFormat(mol(), "png:w400,h300,#ffffcc"));
        assertEquals(0xffffcc, bg.getRGB(0, 0) & 0xffffff);
        // With transbg the corner pixel must be fully transparent, with alpha 0.
        BufferedImage trans = decode(MolExporter.exportToBinFormat(mol(), "png:w400,h300,transbg"));
        assertEquals(0, trans.getRGB(0, 0) >>> 24);
        // Without w and h the size follows the scale, so going from 40 to 80 must double the
        // width. A ratio of 1.96 passes the 0.05 tolerance, while 1.9 fails.
        BufferedImage scaled = decode(MolExporter.exportToBinFormat(mol(), "png:scale40"));
        BufferedImage doubled = decode(MolExporter.exportToBinFormat(mol(), "png:scale80"));
        assertEquals(2.0, (double) doubled.getWidth() / scaled.getWidth(), 0.05, "without w/h the size follows the scale");
    }

    @Test
    void eachMoleculeWrittenIsFittedToTheImage() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // One exporter writes successive PNG images one after another into the same stream.
        MolExporter me = new MolExporter(bos, "png:w200,h200");
        me.write(MolImporter.importMol("CC", "smiles"));
        // The stream size after the first write marks where the second image's bytes begin, and
        // that byte range is decoded as an image on its own.
        int first = bos.size();
        me.write(MolImporter.importMol("c1ccc2cc3ccccc3cc2c1CCCCCCCCCC", "smiles"));
        me.close();
        BufferedImage second = decode(Arrays.copyOfRange(bos.toByteArray(), first, bos.size()));
        // A long chain on a fused ring system still leaves more than 100 dark pixels in the 200 by
        // 200 image, and the test takes this as the second molecule having been fitted anew.
        assertTrue(pixels(second, 0x000000, 60)[0] > 100, "the second, larger molecule is drawn");
    }

    @Test
    void pngIsReadBackAsOneRecordAndItsSourceOnlyFromTheMolSourceText() throws Exception {
        byte[] png = MolExporter.exportToBinFormat(mol(), "png:w200,h200");
        // The anonymous subclass wraps readSourceFromImage in a method that takes a byte array, so
        // it can be called on two different images below.
        var imp = new PngImport() {
            byte[] source(byte[] b) throws IOException {
                return readSourceFromImage(new ByteArrayInputStream(b));
            }
        };
        // The record reader returns the PNG as one record. Its format is set to png before
        // initMolImport, which reads from that record.
        MRecord record = MFileFormatUtil.createRecordReader(new ByteArrayInputStream(png), "png").nextRecord();
        record.setFormat("png");
        imp.initMolImport(record, null);
        // Equal SMILES show that the structure read back from the image is the one that was
        // exported.
        assertEquals(mol().toFormat("smiles"), imp.readDocument(null).getPrimaryMolecule().toFormat("smiles"));
        // The source embedded in the exported PNG is text that contains a molecule element.
        assertTrue(new String(imp.source(png), StandardCharsets.UTF_8).contains("<molecule"));
        // an image without source but with a compressed comment after the header
        byte[] plain = MolExporter.exportToBinFormat(mol(), "png:w200,h200,nosource");
        // The chunk buffer holds the type zTXt, the keyword Comment, its null terminator and a
        // compression method byte of 0, followed by the deflated text. Under the PNG standard the
        // CRC covers the type and the data but not the length.
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write("zTXtComment\0\0".getBytes(StandardCharsets.ISO_8859_1));
        try (DeflaterOutputStream z = new DeflaterOutputStream(chunk)) {
            z.write("drawn by hand".getBytes(StandardCharsets.ISO_8859_1));
        }
        CRC32 crc = new CRC32();
        crc.update(chunk.toByteArray());
        // The 8-byte signature plus the IHDR chunk (4 length, 4 type, 13 data and 4 CRC bytes)
        // make 33, so the new chunk goes right after the header. Its length field leaves out the 4
        // type bytes, and the total grows by the chunk plus 8 bytes for the length and the CRC.
        ByteBuffer commented = ByteBuffer.allocate(plain.length + chunk.size() + 8).put(plain, 0, 33).putInt(chunk.size() - 4)
                .put(chunk.toByteArray()).putInt((int) crc.getValue()).put(plain, 33, plain.length - 33);
        // The changed PNG must still decode, while readSourceFromImage must find no source in it,
        // so a compressed comment is not taken as molecule source.
        assertNotNull(decode(commented.array()));
        assertNull(imp.source(commented.array()));
    }

    @Test
    void badImageOptionsGiveTheExportersError() throws Exception {
        // Each bad option must raise MolExportException with an exact message: first an unknown
        // key, then a five-digit colour, then a scale of 0.
        MolExportException e = assertThrows(MolExportException.class,
                () -> MolExporter.exportToBinFormat(mol(), "png:w400,foo"));
        assertEquals("Unknown option(s) \"foo\"", e.getMessage());
        e = assertThrows(MolExportException.class, () -> MolExporter.exportToBinFormat(mol(), "jpeg:#12345"));
        assertEquals("Invalid color specification \"#12345\"", e.getMessage());
        e = assertThrows(MolExportException.class, () -> MolExporter.exportToBinFormat(mol(), "png:scale0"));
        assertEquals("Bad scale parameter \"0\"", e.getMessage());
    }
}
