/*
 * Changes the text formatting of an MTextBox by building MTextAttributes and applying them to
 * ranges of its MTextDocument through the inner MTextDocumentDelegate. Foreground color, font
 * family and font size are applied to the whole plain text, from position 0 to its length. Font
 * style is applied section by section, so each section keeps its own family and size when it has a
 * non-default base font. Each public method wraps the box's document in a new delegate and passes
 * it, with the values it needs, to a package-private overload.
 */
package beldetia.marvin.sketch;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.graphics.MTextDocument.Section;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TextBoxEditor {

    /**
     *  Sets the foreground color of a <code>MTextBox</code> object.
     *
     *  @param textBox the <code>MTextBox</code> object to be modified.
     *  @param selectedColor the new color to be set.
     */
    public void setTextBoxForegroundColor(MTextBox textBox, Color selectedColor) {
        MTextDocument textDocument = textBox.getTextDocument();
        MTextDocumentDelegate textDocumentDelegate = new MTextDocumentDelegate(textDocument);
        setTextDocumentForegroundColor(textDocumentDelegate, selectedColor);
       
    }

    /**
     * Covers the whole text; an empty document gives length 0, so the call spans no characters.
     */
    void setTextDocumentForegroundColor(MTextDocumentDelegate textDocumentDelegate, Color selectedColor) {
        int selectionStartPos = 0;
        String selectedString = textDocumentDelegate.getPlainText();
        int length = selectedString.length();
        MTextAttributes newTextAttributes = 
            createDefaultTextAttributes(selectedColor);
        textDocumentDelegate.setAttributes(selectionStartPos, length, newTextAttributes);
    }

    /**
     * Builds attributes that carry only the color: the font is null, the scale is 1 and both
     * shifts are 0. The leading constant 2 is the part that differs in each builder.
     */
    MTextAttributes createDefaultTextAttributes(Color selectedColor) {
        int theSubOrSuperscriptLevel = 0;
        MFont font = null;
        int fontScale = 1;
        int xShift = 0;
        int yShift = 0;
        return new MTextAttributes(2, theSubOrSuperscriptLevel, 
                selectedColor, font, fontScale, xShift, yShift);
    }

    /**
     *  Sets the font family of a <code>MTextBox</code> object.
     * 
     * @param textBox the text box to be modified.
     * @param selectedFontFamily the new font family.
     */
    public void setTextBoxFontFamily(MTextBox textBox, String selectedFontFamily) {
        MTextDocument textDocument = textBox.getTextDocument();
        MFont textBoxBaseFont = textBox.getBaseFont();
        MTextDocumentDelegate textDocumentDelegate = new MTextDocumentDelegate(textDocument);
        setTextBoxFontFamily(selectedFontFamily, textBoxBaseFont, textDocumentDelegate);
    }

    /**
     * Keeps the style and size of the text box base font and swaps in the new family, so
     * textBoxBaseFont must not be null; the new font is then set from position 0 to the end of the
     * plain text.
     */
    void setTextBoxFontFamily(String selectedFontFamily, MFont textBoxBaseFont,
            MTextDocumentDelegate textDocumentDelegate) {
        MFont font = new MFont(selectedFontFamily, textBoxBaseFont.getStyle(), textBoxBaseFont.getSizeDouble());
        // setting it to the whole text
        MTextAttributes textAttributes = createTextAttributesForFontFamily(font);
        textDocumentDelegate.setAttributes(0, textDocumentDelegate.getPlainText().length(), textAttributes);
    }

    /**
     * Like the color builder, but with a null color and the given font. The family, size and style
     * builders differ only in their leading constant.
     */
    private MTextAttributes createTextAttributesForFontFamily(MFont font) {
        int theSubOrSuperscriptLevel = 0;
        int fontScale = 1;
        int xShift = 0;
        int yShift = 0;
        return new MTextAttributes(8, theSubOrSuperscriptLevel,
                null, font, fontScale, xShift, yShift);
    }
    
    private MTextAttributes createTextAttributesForFontSize(MFont font) {
        int theSubOrSuperscriptLevel = 0;
        int fontScale = 1;
        int xShift = 0;
        int yShift = 0;
        return new MTextAttributes(16, theSubOrSuperscriptLevel,
                null, font, fontScale, xShift, yShift);
    }
    
    private MTextAttributes createTextAttributesForFontStyle(MFont font) {
        int theSubOrSuperscriptLevel = 0;
        int fontScale = 1;
        int xShift = 0;
        int yShift = 0;
        return new MTextAttributes(4, theSubOrSuperscriptLevel,
                null, font, fontScale, xShift, yShift);
    }
    
    /**
     * Picks the family and size that the restyled font keeps. It uses the text box base font when
     * the section has no attributes, no base font or default attributes, and the section's own
     * base font otherwise. For example, a section whose base font has size 14 yields a size-14
     * font in the selected style, even if the box's base font is size 10.
     */
    private MFont createFontWithNewFontStyle(MFont baseFont, Section section, int selectedFontStyle) {
        MTextAttributes sectionAttributes = section.getAttributes();
        if (sectionAttributes == null || sectionAttributes.getBaseFont() == null || sectionAttributes.isDefault()) {
            return new MFont(baseFont.getFamily(), selectedFontStyle, baseFont.getSizeDouble());
        } else {
            MFont sectionBaseFont = sectionAttributes.getBaseFont();
            return new MFont(sectionBaseFont.getFamily(), selectedFontStyle, sectionBaseFont.getSizeDouble());
        }
    }

    /** 
     * 
     * Sets the font style of the text box.
     * 
     * @param textBox the text box to be modified
     * @param selectedStyle the new font style
     */
    public void setTextBoxFontStyle(MTextBox textBox, int selectedStyle) {
        MFont textBoxBaseFont = textBox.getBaseFont();
        MTextDocument textDocument = textBox.getTextDocument();
        MTextDocumentDelegate textDocumentDelegate = new MTextDocumentDelegate(textDocument);
        setTextBoxFontStyle(textDocumentDelegate, textBoxBaseFont, selectedStyle);
    }

    /**
     * Each section gets its own font from createFontWithNewFontStyle and is styled over its own
     * range only.
     */
    void setTextBoxFontStyle(MTextDocumentDelegate textDocumentDelegate,
            MFont textBoxBaseFont, int selectedStyle) {
        // The sections are copied into a list before any attributes are set, so the loop runs over
        // the sections as they were read at the start.
        List<Section> sections = getSections(textDocumentDelegate);
        for (Section section : sections) {
            MFont font = createFontWithNewFontStyle(textBoxBaseFont, section, selectedStyle);
            setTextDocumentFontStyle(textDocumentDelegate, section, font);
        }
    }

    private List<Section> getSections(MTextDocumentDelegate textDocumentDelegate) {
        List<Section> sections = new ArrayList<Section>();
        for(int sectionIndex = 0; sectionIndex < textDocumentDelegate.getSectionCount(); sectionIndex++) {
            sections.add(textDocumentDelegate.getSection(sectionIndex));
        }
        return sections;
    }

    /**
     * The range starts at the section's position and spans the length of its string; for example,
     * a section at 5 with string "abc" covers positions 5 to 7.
     */
    private void setTextDocumentFontStyle(MTextDocumentDelegate textDocumentDelegate, Section section, MFont font) {
        int selectionStartPos = section.getPosition();
        String selectedString = section.getString();
        int length = selectedString.length();
        MTextAttributes newTextAttributes = createTextAttributesForFontStyle(font);
        textDocumentDelegate.setAttributes(selectionStartPos, length, newTextAttributes);
    }

    /**
     * Follows the same whole-text pattern as the family change, but the new font keeps the base
     * font's family and style and takes the selected size.
     */
    public void setTextBoxFontSize(MTextBox textBox, double selectedSize) {
        MTextDocument textDocument = textBox.getTextDocument();
        MFont font = createFontWithNewFontSize(textBox, selectedSize);
        MTextAttributes textAttributes = createTextAttributesForFontSize(font);
        // setting it to the whole text
        MTextDocumentDelegate textDocumentDelegate = new MTextDocumentDelegate(textDocument);
        String text = textDocumentDelegate.getPlainText();
        textDocumentDelegate.setAttributes(0, text.length(), textAttributes);
    }

    private MFont createFontWithNewFontSize(MTextBox textBox, double selectedFontSize) {
        MFont textBoxBaseFont = textBox.getBaseFont();
        return new MFont(textBoxBaseFont.getFamily(), textBoxBaseFont.getStyle(), selectedFontSize);
    }
    
    /**
     * Non-static inner class that forwards each call unchanged to the wrapped MTextDocument. The
     * editor reaches the document only through these four methods.
     */
    class MTextDocumentDelegate implements Serializable {
        
        private final MTextDocument textDocument;
        
        MTextDocumentDelegate(MTextDocument textDocument) {
            this.textDocument = textDocument;
        }
        
        void setAttributes(int selectionStartPos, int length,
                MTextAttributes newTextAttributes) {
            textDocument.setAttributes(selectionStartPos, length, newTextAttributes);
        }
        
        String getPlainText() {
            return textDocument.getPlainText();
        }
        
        int getSectionCount() {
            return textDocument.getSectionCount();
        }
        
        Section getSection(int sectionIndex) {
            return textDocument.getSection(sectionIndex);
        }
    }
}
