package beldetia.struc.graphics;

import beldetia.struc.graphics.analysis.FormulaFormatter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The sub/superscript level of text attributes is written and read under the name the other
 * writers of the text format use ("subL", e.g. the formula of an analysis box).
 */
class MTextAttributesTest {

    @Test
    void formulaSubscriptsAreReadAndWrittenBack() {
        MTextDocument doc = new MTextDocument();
        doc.readFromString(new FormulaFormatter().format("C2H4O2"));
        assertEquals("C 2_ H 4_ O 2_ ", levels(doc));

        MTextDocument copy = new MTextDocument();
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
}
