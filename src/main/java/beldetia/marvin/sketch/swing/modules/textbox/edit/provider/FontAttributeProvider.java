/*
 * Finds the font family, style or size that every section of the text boxes in an array shares.
 * Each public query builds a FontWrappingStrategy for one attribute and wraps each section's base
 * font, so that equality and hashing compare only that attribute. The wrappers from all boxes go
 * into one set. A section whose wrapper equals the wrapper of a null font uses the box's base font
 * instead. One distinct wrapper yields its font, or the current style's font when that font is
 * null; anything else yields null.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.provider;

import beldetia.marvin.sketch.swing.modules.textbox.edit.strategy.FontWrappingStrategy;
import beldetia.marvin.sketch.swing.modules.textbox.edit.strategy.MFontWrapper;
import beldetia.marvin.sketch.swing.modules.textbox.edit.strategy.Strategies;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyle;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyleRepository;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class FontAttributeProvider {
    /**
     * Returns -1 when the boxes mix styles or there is no text box or section, because
     * evaluateSectionFonts then gives null.
     */
    int getBaseFontStyle(MObject[] objects) {
        FontWrappingStrategy fontWrappingStrategy = new FontWrappingStrategy(Strategies.FontStyle);
        MFont mFont = getFont(objects, fontWrappingStrategy);
        if (mFont == null) {
            return -1;
        } else {
            return mFont.getStyle();
        }
    }
    /**
     * Uses the same -1 sentinel as getBaseFontStyle; the size is read as a double, which matches
     * how FontSizeStrategy compares sizes.
     */
    public double getFontSize(MObject[] objects) {
        FontWrappingStrategy fontWrappingStrategy = new FontWrappingStrategy(Strategies.FontSize);
        MFont mFont = getFont(objects, fontWrappingStrategy);
        if (mFont == null) {
            return -1;
        } else {
            return mFont.getSizeDouble();
        }
    }

    /**
     * The default font is read from the current text style on every call, but it is used only when
     * the single wrapper in the set holds no font.
     */
    private MFont getFont(MObject[] objects, FontWrappingStrategy fontWrappingStrategy) {
        TextStyleRepository textStyleRepository = TextStyleRepository.getInstance();
        TextStyle currentStyle = textStyleRepository.getCurrentStyle();
        MFont defaultFont = currentStyle.getFont();

        Set<MFontWrapper> fontsPresentBySections = getFonts(objects, fontWrappingStrategy);

        return evaluateSectionFonts(fontsPresentBySections, defaultFont);
    }

    private Set<MFontWrapper> getFonts(MObject[] objects, FontWrappingStrategy fontWrappingStrategy) {
        Set<MFontWrapper> fontsPresentBySections = new HashSet<>();

        for (MObject object : objects) {
            boolean isTextBox = object instanceof MTextBox;

            if (isTextBox) {
                MTextBox textBox = (MTextBox) object;

                MTextBoxDelegate textBoxDelegate = new MTextBoxDelegate(textBox);

                Set<MFontWrapper> textBoxSectionFonts = getTextBoxSectionFonts(textBoxDelegate, fontWrappingStrategy);
                fontsPresentBySections.addAll(textBoxSectionFonts);
            }
        }

        return Collections.unmodifiableSet(fontsPresentBySections);
    }

    String getBaseFontFamilyForTextBoxes(MObject[] objects) {
        FontWrappingStrategy fontWrappingStrategy = new FontWrappingStrategy(Strategies.FontFamily);
        MFont mFont = getFont(objects, fontWrappingStrategy);
        return mFont == null ? null : mFont.getFamily();
    }

    /**
     * Example with the family strategy: section A has no base font, section B has an Arial font,
     * and the box's base font is Arial. A's wrapper equals wrap(null), so the box font is added in
     * its place; both keys are then Arial and the set holds one element.
     */
    Set<MFontWrapper> getTextBoxSectionFonts(MTextBoxDelegate textBoxDelegate, FontWrappingStrategy fontWrappingStrategy) {
        int sectionCount = textBoxDelegate.getSectionCount();
        HashSet<MFontWrapper> fontsPresentBySections = new HashSet<>();

        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            MTextDocument.Section section = textBoxDelegate.getSection(sectionIndex);
            MTextAttributes sectionAttributes = section.getAttributes();
            MFont sectionAttributesBaseFont = sectionAttributes.getBaseFont();

            MFontWrapper fontWrapper = fontWrappingStrategy.wrap(sectionAttributesBaseFont);
            MFontWrapper unformattedSectionFont = fontWrappingStrategy.wrap(null);
            MFontWrapper textBoxBaseFont = fontWrappingStrategy.wrap(textBoxDelegate.getBaseFont());

            if (unformattedSectionFont.equals(fontWrapper)) {
                fontsPresentBySections.add(textBoxBaseFont);
            } else {
                fontsPresentBySections.add(fontWrapper);
            }

        }

        return Collections.unmodifiableSet(fontsPresentBySections);
    }

    /**
     * HashSet keeps the first of several equal wrappers, so the returned font is the font of the
     * earliest section added. Its chosen attribute equals that of every other section, but its
     * other attributes may differ.
     */
    MFont evaluateSectionFonts(Set<MFontWrapper> fontsPresentBySections, MFont defaultFont) {
        boolean textBoxHasOnlyOneAvailableFontAttribute = fontsPresentBySections.size() == 1;

        if (textBoxHasOnlyOneAvailableFontAttribute) {
            ArrayList<MFontWrapper> fontWrappers = new ArrayList<>(fontsPresentBySections);
            MFontWrapper fontWrapper = fontWrappers.get(0);

            MFont font = fontWrapper.getFont();

            boolean fontIsPresent = font != null;
            if (fontIsPresent) {
                return font;
            } else {
                return defaultFont;
            }
        } else {

            return null;
        }
    }
}
