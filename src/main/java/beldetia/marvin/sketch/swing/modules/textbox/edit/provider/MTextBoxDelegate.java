/*
 * Gives the providers narrow read access to one text box. Section lookups go to the text document
 * fetched once in the constructor, while the base font and current foreground are read from the
 * box on each call.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.provider;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;

class MTextBoxDelegate {

    private final MTextDocument textDocument;
    private final MTextBox textBox;

    MTextBoxDelegate(MTextBox textBox) {
        this.textBox = textBox;
        this.textDocument = textBox.getTextDocument();
    }
    int getSectionCount() {
        return textDocument.getSectionCount();
    }

    MTextDocument.Section getSection(int sectionIndex) {
        return textDocument.getSection(sectionIndex);
    }
    public MFont getBaseFont() {
        return textBox.getBaseFont();
    }
    public Color getCurrentForeground() {
        return textBox.getCurrentForeground();
    }

}
