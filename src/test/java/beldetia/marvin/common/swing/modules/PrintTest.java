package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolImporter;

import org.junit.jupiter.api.Test;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.print.StreamPrintService;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The print module prints the molecule on one page of a file printer.
 */
class PrintTest {

    private static int printedPages(Print print) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Index 0 needs at least one PostScript stream service installed; the job writes into the
        // byte array instead of a printer.
        StreamPrintService file = PrinterJob.lookupStreamPrintServices("application/postscript")[0].getPrintService(out);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(file);
        job.setPrintable(print, new PageFormat());
        job.print();
        file.dispose();
        // Each page ends in a "showpage" line, so the page count is the number of pieces minus
        // one; limit -1 keeps a trailing empty piece, so a file that ends right after the last
        // showpage still counts that page.
        return out.toString(StandardCharsets.ISO_8859_1).split("\nshowpage", -1).length - 1;
    }

    @Test
    void printsTheMoleculeOnOnePage() throws Exception {
        Print print = new Print();
        // With no molecule set, nothing is printed.
        assertEquals(0, printedPages(print));
        // A molfile of ethanol: three atoms and two single bonds.
        print.setMol(MolImporter.importMol("ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.6000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n"));
        assertEquals(1, printedPages(print));
    }
}
