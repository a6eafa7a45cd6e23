/*
 * Finds the foreground color that every section of the text boxes in an array shares, skipping
 * other objects. Each section's color comes from the section's own foreground, then the box's
 * current foreground, then the current text style's font color. The colors from all boxes go into
 * one set, and the size of that set decides the answer.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.provider;

import beldetia.marvin.sketch.swing.modules.textstyle.TextStyle;
import beldetia.marvin.sketch.swing.modules.textstyle.TextStyleRepository;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class ColorProvider {
    /**
     * Because colors from all boxes share one set, one red box and one blue box give two elements
     * and so null, while red sections spread over several boxes collapse to one.
     */
    Color getColor(MObject[] objects) {
        Set<Color> colorsPresentBySections = new HashSet<>();

        for (MObject object : objects) {
            boolean isTextBox = object instanceof MTextBox;

            if (isTextBox) {
                MTextBox textBox = (MTextBox) object;

                MTextBoxDelegate textBoxDelegate = new MTextBoxDelegate(textBox);

                Set<Color> textBoxSectionColors = getTextBoxSectionColors(textBoxDelegate);


                colorsPresentBySections.addAll(textBoxSectionColors);
            }
        }

        return evaluateColor(colorsPresentBySections);
    }

    /**
     * A color is returned only when exactly one distinct color was seen; an empty set (no text
     * boxes or no sections) and a mixed set both give null.
     */
    Color evaluateColor(Set<Color> colorsPresentBySections) {
        if (colorsPresentBySections.size() == 1) {
            return new ArrayList<>(colorsPresentBySections).get(0);
        } else {
            return null;
        }
    }

    private Set<Color> getTextBoxSectionColors(MTextBoxDelegate textBoxDelegate) {
        int sectionCount = textBoxDelegate.getSectionCount();
        HashSet<Color> fontsPresentBySections = new HashSet<>();

        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            MTextDocument.Section section = textBoxDelegate.getSection(sectionIndex);
            MTextAttributes sectionAttributes = section.getAttributes();

            Color color = getColor(textBoxDelegate, sectionAttributes);

            fontsPresentBySections.add(color);
        }

        return Collections.unmodifiableSet(fontsPresentBySections);
    }

    private Color getColor(MTextBoxDelegate textBoxDelegate, MTextAttributes sectionAttributes) {
        TextStyleRepository textStyleRepository = TextStyleRepository.getInstance();
        TextStyle currentStyle = textStyleRepository.getCurrentStyle();
        Color defaultForegroundColor = currentStyle.getFontColor();
        return getColor(textBoxDelegate, sectionAttributes.getForeground(), defaultForegroundColor);
    }

    /**
     * Example: a section with no foreground of its own, in a box whose current foreground is null,
     * resolves to the style's font color; a section with its own foreground keeps it whatever the
     * box holds.
     */
    Color getColor(MTextBoxDelegate textBoxDelegate, Color sectionForegroundColor, Color defaultForegroundColor) {
        if (sectionForegroundColor == null) {
            if (textBoxDelegate.getCurrentForeground() == null) {
                return defaultForegroundColor;
            } else {
                return textBoxDelegate.getCurrentForeground();
            }
        } else {
            return sectionForegroundColor;
        }
    }
}
