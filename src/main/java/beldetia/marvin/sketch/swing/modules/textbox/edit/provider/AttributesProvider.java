/*
 * Reports the one font family, style, size or color that every section of the text boxes in an
 * array shares, passing the work to a font provider and a color provider. Each call rescans the
 * array, and a result of null or -1 means there is no single shared value.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.provider;

import beldetia.struc.MObject;

import java.awt.Color;

public class AttributesProvider {
    private final ColorProvider colorProvider = new ColorProvider();
    private final FontAttributeProvider fontAttributeProvider = new FontAttributeProvider();
    public String getBaseFontFamilyForTextBoxes(MObject[] mObjects) {
        return fontAttributeProvider.getBaseFontFamilyForTextBoxes(mObjects);
    }

    public int getBaseFontStyle(MObject[] mObjects) {
        return fontAttributeProvider.getBaseFontStyle(mObjects);
    }

    public double getFontSize(MObject[] mObjects) {
        return fontAttributeProvider.getFontSize(mObjects);
    }

    public Color getColor(MObject[] mObjects) {
        return colorProvider.getColor(mObjects);
    }

}
