/*
 * Checks the text model of the graphics package: sub/superscript levels surviving the text format,
 * pasted text replacing a selection, the vertical shift of a leading subscript, and Java
 * serialization of the corner arcs of a rounded rectangle.
 */
package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.graphics.analysis.FormulaFormatter;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The sub/superscript level of text attributes is written and read under the name the other
 * writers of the text format use ("subL", e.g. the formula of an analysis box).
 */
class MTextAttributesTest {

    @Test
    void formulaSubscriptsAreReadAndWrittenBack() {
        MTextDocument doc = new MTextDocument();
        doc.readFromString(new FormulaFormatter().format("C2H4O2"));
        // Element symbols and counts fall into separate sections, with the counts subscript: six
        // sections for C2H4O2.
        assertEquals("C 2_ H 4_ O 2_ ", levels(doc));

        MTextDocument copy = new MTextDocument();
        // toString writes the same text format that readFromString reads, so the levels must
        // survive a round trip.
        copy.readFromString(doc.toString());
        assertEquals("C 2_ H 4_ O 2_ ", levels(copy));
    }

    /** The sections, each followed by "_" if subscript. */
    private static String levels(MTextDocument doc) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < doc.getSectionCount(); k++) {
            MTextDocument.Section s = doc.getSection(k);
            sb.append(s.getString()).append(s.getAttributes().getSubLevel() < 0 ? "_ " : " ");
        }
        return sb.toString();
    }

    @Test
    void pastingOverASelectionReplacesIt() {
        MTextBox box = new MTextBox();
        box.setText("Hello World");
        box.setCursorPos(0, false);
        // Moving to 5 with true extends the selection from 0, selecting "Hello". The paste
        // replaces it and leaves the cursor after "Bye", at 3.
        box.setCursorPos(5, true);
        box.insertDocument(new MTextDocument("Bye"));
        assertEquals("Bye World", box.getText());
        assertEquals(3, box.getCursorPos());
    }

    @Test
    void aSubscriptAtTheStartIsShiftedDown() {
        MTextDocument doc = new MTextDocument("2x");
        // Only the first character gets these attributes, so "2" is split off into section 0.
        doc.setAttributes(0, 1, new MTextAttributes(1023, -1, null, doc.getDefaultFont(), 0.7, 0, -0.6));
        assertEquals("2", doc.getSection(0).getString());
        assertNotEquals(0.0, doc.getSectionShiftY(0));
    }

    @Test
    void aRoundedRectangleKeepsItsCornersWhenWrittenAndReadBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Arc width and height differ, so swapping the two on reading would fail the test.
            out.writeObject(new MRoundedRectangle(new MPoint(0, 0, 0), new MPoint(4, 2, 0), 0.5, 0.3));
        }
        MRoundedRectangle copy = (MRoundedRectangle) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(0.5, copy.getArcWidth());
        assertEquals(0.3, copy.getArcHeight());
    }
}
