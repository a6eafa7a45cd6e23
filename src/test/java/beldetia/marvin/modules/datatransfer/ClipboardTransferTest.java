/*
 * Tests ClipboardHandler in both directions: getTransferableFor builds a transferable for a named
 * format, and getObjectFromTransferable reads a molecule back, which is compared by its formula.
 * Other tests cover a background copy to a private Clipboard that must finish once background work
 * is switched off. They also check the plain-text flavour of a text box, the PNG and image
 * flavours of an image copy, and a DnD object that still reaches its handler after Java
 * serialisation. The clipboard and the background flag are set through static calls, so the
 * background test sets the clipboard back to null when it ends.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.DnDHandler;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextDocument;

import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Copy puts the transferable of the chosen format on the clipboard; paste reads a molecule from
 * whatever the clipboard offers.
 */
class ClipboardTransferTest {

    /**
     * Ethanol as a molfile, with C, C and O joined by two single bonds, so C2H6O is the expected
     * formula for every paste.
     */
    private static Molecule ethanol() throws Exception {
        return MolImporter.importMol("ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.6000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n");
    }

    /**
     * Turns whatever is read from the clipboard into one string: the formula for a molecule,
     * otherwise String.valueOf, which gives "null" for null. A failed paste therefore shows up as
     * a mismatch instead of an exception.
     */
    private static String pasted(Transferable t) throws Exception {
        Object o = ClipboardHandler.getObjectFromTransferable(t);
        return o instanceof Molecule ? ((Molecule) o).getFormula() : String.valueOf(o);
    }

    @Test
    void copiedStructureIsPastedBack() throws Exception {
        Molecule mol = ethanol();
        // The null format tests the default choice of getTransferableFor. The format is also the
        // assertion message, so a failure names the format that failed.
        for (String fmt : new String[] {"MRV", "SMILES", null}) {
            assertEquals("C2H6O", pasted(ClipboardHandler.getTransferableFor(mol, new Properties(), fmt)), fmt);
        }
        // text copied from elsewhere
        assertEquals("C2H6O", pasted(new StringSelection("CCO")));
    }

    /** Stopping background copying, as closing the last window does, lets a pending copy finish. */
    @Test
    void pendingBackgroundCopyFinishesWhenBackgroundWorkStops() throws Exception {
        Molecule mol = ethanol();
        // A private named Clipboard keeps the system clipboard out of the test.
        Clipboard clipboard = new Clipboard("test");
        ClipboardHandler.setClipboard(clipboard);
        // The 30-second limit turns a hang into a failure. The test expects
        // setWorkOnBackground(false), called right after the copy, to let the pending copy finish.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            ClipboardHandler.setWorkOnBackground(true);
            ClipboardHandler.putMoleculeToClipboard(mol, new Properties(), "SMILES");
            ClipboardHandler.setWorkOnBackground(false);
        });
        // getContents with a null requestor returns what the background copy put on the clipboard.
        assertEquals("C2H6O", pasted(clipboard.getContents(null)));
        // Resets the handler's clipboard so later tests do not write to this one.
        ClipboardHandler.setClipboard(null);
    }

    /** A copied text box pastes into plain-text programs as its text. */
    @Test
    void copiedTextBoxGivesItsPlainText() throws Exception {
        Transferable t = new MTextDocumentTransferable(new MTextDocument("Hello"));
        assertEquals("Hello", t.getTransferData(DataFlavor.stringFlavor));
    }

    @Test
    void copiedImageIsARenderedPicture() throws Exception {
        // For "PNG Image" the transferable provides the image/png flavour as an InputStream, which
        // is closed after decoding.
        Transferable t = ClipboardHandler.getTransferableFor(ethanol(), new Properties(), "PNG Image");
        DataFlavor png = new DataFlavor("image/png");
        BufferedImage img;
        try (InputStream in = (InputStream) t.getTransferData(png)) {
            img = ImageIO.read(in);
        }
        assertTrue(img.getWidth() > 10 && img.getHeight() > 10);
        assertTrue(t.getTransferData(DataFlavor.imageFlavor) instanceof BufferedImage);
        // The corner pixel is taken as the background colour. Scanning stops at the first pixel
        // that differs from it, and that pixel counts as drawn content.
        int background = img.getRGB(0, 0);
        boolean drawn = false;
        for (int x = 0; x < img.getWidth() && !drawn; x++) {
            for (int y = 0; y < img.getHeight() && !drawn; y++) {
                drawn = img.getRGB(x, y) != background;
            }
        }
        assertTrue(drawn);
    }

    /** Drag and drop that was saved and read back still hands the drag to its handler. */
    @Test
    void dragAndDropReadBackStillReachesItsHandler() throws Exception {
        // The DnD, holding a MarkingHandler and a new JPanel, is written through Java
        // serialisation and read back, so the drop target below belongs to the restored copy.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new DnD(new MarkingHandler(), new JPanel(), null, null, DnD.DROP, null, 0));
        }
        DnD dnd = (DnD) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The dragOver event is delivered directly to the drop target of the restored component,
        // with copy as both the drop action and the source action.
        DropTarget target = dnd.getComponent().getDropTarget();
        target.dragOver(new DropTargetDragEvent(target.getDropTargetContext(), new Point(),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
        // Only MarkingHandler sets this name, so finding it proves that the event reached the
        // handler.
        assertEquals("dragged over", dnd.getComponent().getName());
    }

    /**
     * Serializable so that it can be written as part of a DnD. Only dragOver does anything: it
     * renames the target component.
     */
    private static class MarkingHandler implements DnDHandler, Serializable {
        public void dragOver(DropTargetDragEvent e) { e.getDropTargetContext().getComponent().setName("dragged over"); }
        public void dragGestureRecognized(DragGestureEvent e) { }
        public void dragDropEnd(DragSourceDropEvent e) { }
        public void drop(DropTargetDropEvent e) { }
        public void setDnD(DnD dnd) { }
    }
}
