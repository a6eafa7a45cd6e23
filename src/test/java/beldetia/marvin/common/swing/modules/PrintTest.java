/*
 * Tests the print module and the viewer's PDF export. printedPages sends a Print to a PostScript
 * stream service and counts showpage operators, showing no page without a molecule and one with
 * it. The PDF tests need a display: they show a viewer panel with atom 1 marked, run Print2Pdf in
 * a background future while the test thread finds the file chooser and message dialogs by polling
 * open windows, answer them on the event thread, and then check that atom 1 is still marked.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.Components;
import beldetia.marvin.modules.print.Print2Pdf;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.view.swing.PrintMode;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.print.StreamPrintService;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The print module prints the molecule on one page of a file printer; the viewer's PDF export
 * leaves the atom mark of the panel as it was.
 */
class PrintTest {

    private static int printedPages(Print print) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first PostScript stream service found writes into the byte buffer, not a real
        // printer.
        StreamPrintService file = PrinterJob.lookupStreamPrintServices("application/postscript")[0].getPrintService(out);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(file);
        job.setPrintable(print, new PageFormat());
        job.print();
        file.dispose();
        // Each page ends with a showpage operator after a line feed; splitting with limit -1 keeps
        // trailing pieces, so pieces minus one counts pages, e.g. two pieces for one page.
        return out.toString(StandardCharsets.ISO_8859_1).split("\nshowpage", -1).length - 1;
    }

    @Test
    void printsTheMoleculeOnOnePage() throws Exception {
        Print print = new Print();
        // With no molecule set, no page is printed.
        assertEquals(0, printedPages(print));
        print.setMol(MolImporter.importMol("ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.6000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n"));
        assertEquals(1, printedPages(print));
    }

    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /** The first showing dialog that holds a component of the class, waited for up to 20 s. */
    private static <T extends Component> T awaitDialogWith(Class<T> kind) throws InterruptedException {
        // 200 tries 100 ms apart make the 20 s limit.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs count, and the first component of the kind found in them is
                // taken.
                T found = w instanceof Dialog && w.isShowing() ? Components.find(w, kind, x -> true) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + kind.getSimpleName());
    }

    /** A shown viewer panel of the given SMILES with atom 1 of the first cell marked, as a click marks it. */
    private static ViewPanel markedPanel(JFrame frame, String... smiles) throws Exception {
        ViewPanel[] vp = new ViewPanel[1];
        // Built and shown on the event thread; the one-element array hands the panel out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> {
            vp[0] = new ViewPanel(null, 2, null);
            vp[0].init();
            vp[0].setAtomMarkAndHighlightEnabled(true);
            for (int i = 0; i < smiles.length; i++) {
                try {
                    Molecule m = MolImporter.importMol(smiles[i], "smiles");
                    // Cleaned in 2D so the molecule has coordinates to draw.
                    m.clean(2, null);
                    vp[0].setM(i, m);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            frame.add(vp[0]);
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
        // The cell takes its molecule when it is first painted, and only then can an atom be marked.
        for (int i = 0; i < 100 && markedAtom(vp[0]) != 1; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                vp[0].setSelectedCellIndex(0);
                vp[0].getCanvas(0).markAtom(1);
            });
        }
        return vp[0];
    }

    private static int markedAtom(ViewPanel vp) throws Exception {
        int[] m = new int[1];
        // Read on the event thread, where the panel is changed.
        SwingUtilities.invokeAndWait(() -> m[0] = vp.getMarkedAtom());
        return m[0];
    }

    /**
     * Cancelling the file chooser, or refusing to overwrite, leaves the marked atom of the cell. A name
     * typed without the suffix is asked about when the file with the suffix exists.
     */
    @Test
    void pdfExportOfOneCellThatIsCancelledKeepsTheMarkedAtom() throws Exception {
        // Skipped without a display, because real dialogs are shown.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        TestLicenses.grant("Marvin Beans");
        JFrame frame = new JFrame();
        File existing = File.createTempFile("print", ".pdf");
        existing.deleteOnExit();
        // The temp file's path without .pdf: the name typed into the chooser, whose suffixed file
        // already exists.
        String typed = existing.getPath().substring(0, existing.getPath().length() - ".pdf".length());
        try {
            ViewPanel vp = markedPanel(frame, "c1ccncc1");
            assertEquals(1, markedAtom(vp));
            // The first pass cancels the chooser; the second types the name and refuses to
            // overwrite.
            for (boolean refuseOverwrite : new boolean[] {false, true}) {
                Print2Pdf pdf = new Print2Pdf(vp);
                // initSettings runs off the test thread because it blocks while its dialogs are
                // open; a cancel leaves it as a wrapped CancelPrintException.
                CompletableFuture<Void> init = CompletableFuture.runAsync(() -> {
                    try {
                        pdf.initSettings(PrintMode.SINGLE_CELL);
                    } catch (CancelPrintException e) {
                        throw new RuntimeException(e);
                    }
                });
                JFileChooser chooser = awaitDialogWith(JFileChooser.class);
                if (refuseOverwrite) {
                    SwingUtilities.invokeLater(() -> {
                        chooser.setSelectedFile(new File(typed));
                        chooser.approveSelection();
                    });
                    JOptionPane confirm = awaitDialogWith(JOptionPane.class);
                    // The question ends with the existing file's full path, suffix included.
                    assertTrue(String.valueOf(confirm.getMessage()).endsWith(existing.getAbsolutePath()));
                    SwingUtilities.invokeLater(() -> confirm.setValue(JOptionPane.NO_OPTION));
                } else {
                    SwingUtilities.invokeLater(chooser::cancelSelection);
                }
                ExecutionException e = assertThrows(ExecutionException.class, () -> init.get(20, TimeUnit.SECONDS));
                // get reports the RuntimeException thrown in the lambda as its cause, and that one
                // holds the CancelPrintException.
                assertInstanceOf(CancelPrintException.class, e.getCause().getCause());
                assertEquals(1, markedAtom(vp), refuseOverwrite ? "after refusing to overwrite" : "after cancel");
            }
            // Refusing to overwrite leaves the existing file in place.
            assertTrue(existing.exists());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * A PDF export of the visible cells does not hide the marked atom, so it does not take it away;
     * one of a single cell hides it and marks it again.
     */
    @Test
    void pdfExportKeepsTheMarkedAtom() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        TestLicenses.grant("Marvin Beans");
        JFrame frame = new JFrame();
        try {
            // Two molecules give the panel two cells.
            ViewPanel vp = markedPanel(frame, "c1ccncc1", "CCO");
            assertEquals(1, markedAtom(vp));
            for (PrintMode mode : new PrintMode[] {PrintMode.SINGLE_PAGE, PrintMode.SINGLE_CELL}) {
                File out = File.createTempFile("print", ".pdf");
                // The temp file is deleted so the chosen name does not exist yet and no overwrite
                // question comes up.
                assertTrue(out.delete());
                out.deleteOnExit();
                Print2Pdf pdf = new Print2Pdf(vp);
                CompletableFuture<Void> export = CompletableFuture.runAsync(() -> {
                    try {
                        pdf.initSettings(mode);
                        pdf.doPrint();
                    } catch (CancelPrintException e) {
                        throw new RuntimeException(e);
                    }
                });
                JFileChooser chooser = awaitDialogWith(JFileChooser.class);
                SwingUtilities.invokeLater(() -> {
                    chooser.setSelectedFile(out);
                    chooser.approveSelection();
                });
                JOptionPane done = awaitDialogWith(JOptionPane.class);
                assertTrue(String.valueOf(done.getMessage()).startsWith("Printing into PDF format was successful."));
                // Answering the success message lets doPrint return and the future finish.
                SwingUtilities.invokeLater(() -> done.setValue(JOptionPane.OK_OPTION));
                export.get(20, TimeUnit.SECONDS);
                assertTrue(out.length() > 1000, "the PDF is written");
                assertEquals(1, markedAtom(vp), mode.toString());
            }
        } finally {
            // Disposed on the event thread even when an assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
