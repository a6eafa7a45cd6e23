/*
 * Wraps one molecule and its document, creating a document when the molecule has none, and adds
 * score text, framing rectangles and labels to that document, recolors and resizes atom sets 3 and
 * 4, and translates a second molecule beside a first. The scaled font size and bounding box are
 * measured once in the constructor and are not recomputed, so every later placement uses the
 * coordinates the molecule had at construction.
 */
package beldetia.hitdisplay.similarity;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.util.Locale;

/**
 * Class for performing operations on MDocument
 */
class MolDocOperator {

    private static final double ASSUMED_DEFAULT_FONT_SIZE = 12.0;
    private static final String ASSUMED_DEFAULT_FONT_FAMILY = "SansSerif";
    private static final double LABEL_WIDTH = 1.6;
    private static final double LABEL_PADDING_LEFT = 0.1;
    private static final int FONT_SIZE_DIVISOR = 12;


    private final Molecule mol;
    private final MDocument mDocument;
    private final double fontSize;
    private final BoundingBox2 box;


    MolDocOperator(Molecule m){
        this.mol = m;

        MDocument doc = mol.getDocument();
        if (doc == null) {
            doc = new MDocument(mol);
        }
        mDocument = doc;

        fontSize = getMoleculeFontSize();

        box = new BoundingBox2(mol);
    }

    /**
     * Takes the largest font over all atom sets, counting a set without a font as 12, and divides
     * by 12 so the default font gives 1.0; fonts of 12 and 18 give 1.5, and a document with no
     * atom sets gives 0.
     */
    private double getMoleculeFontSize(){
        double fontsize = 0;
        for (int setIndex = 0; setIndex < mDocument.getAtomSetSize(); setIndex++) {
            MFont font = mDocument.getAtomSetFont(setIndex);
            if (font != null) {
                fontsize = Math.max(fontsize, font.getSizeDouble());
            } else {
                fontsize = Math.max(fontsize, ASSUMED_DEFAULT_FONT_SIZE);
            }
        }

        return fontsize / FONT_SIZE_DIVISOR;
    }

    /**
     * The query's value goes to the right of its box and the target's to the left; with fontSize 1
     * and xMin 0 the target's text starts at x = -2.7.
     */
    void attachValueAsText(boolean displayQuery,
                           boolean displayLabelsAndBoxes,
                           float val,
                           String type){
        final MTextBox textBox = new MTextBox();

        double left = displayQuery
                ? box.getxMax() + fontSize
                : box.getxMin() - 2.7 * fontSize;

        final double top = box.getyMax() + fontSize;

        // The framing rectangle spans 1.7 font sizes in x and one font size in y above top; the
        // label text sits inside it, inset by the left padding.
        if (displayLabelsAndBoxes) {
            /* Draw the Score: label onto the molecule */
            drawRectangle(left,
                    top + fontSize,
                    0,
                    left + fontSize * (LABEL_WIDTH + LABEL_PADDING_LEFT),
                    top,
                    0);
            drawLabel(left + LABEL_PADDING_LEFT * fontSize,
                    left + LABEL_WIDTH * fontSize,
                    top + fontSize,
                    fontSize,
                    "Score");
        }

        final MPoint topLeft = new MPoint(left + LABEL_PADDING_LEFT * fontSize, top + fontSize);
        final MPoint bottomRight = new MPoint(left + LABEL_WIDTH * fontSize, top);

        textBox.setCorners(topLeft, bottomRight);
        textBox.setHorizontalAlignment(displayQuery ? 0 : 2);
        textBox.setVerticalAlignment(0);
        textBox.setAutoSize(true);

        // An English locale keeps a dot as the decimal mark whatever the default locale is; 0.8567
        // becomes "0.857", and that same string is stored as the molecule property named by type.
        String value = String.format(Locale.ENGLISH, "%.3f", val);
        textBox.setText(value);

        mDocument.addObject(textBox);

        mol.setProperty(type, value);
    }

    /**
     * Places second to the lower right of first, with a gap of both font sizes on each axis, and
     * moves second so its largest z is 0; first gets a z shift only when its largest z is not
     * already 0. With first.xMax 5, second.xMin -2 and a font-size sum of 2, shiftX is 9.
     */
    static void alignMolecule(MolDocOperator first, MolDocOperator second) {
        double sumFontSize = first.fontSize + second.fontSize;

        double shiftX = first.box.getxMax() - second.box.getxMin() + sumFontSize;
        double shiftY = first.box.getyMin() - second.box.getyMax() - sumFontSize;
        double shiftZ = -second.box.getzMax();

        CTransform3D translation2 = new CTransform3D();
        translation2.setTranslation(shiftX, shiftY, shiftZ);
        second.mDocument.transform(translation2);

        if (first.box.getzMax() != 0) {
            CTransform3D tz = new CTransform3D();
            tz.setTranslation(0, 0, -first.box.getzMax());
            first.mDocument.transform(tz);
        }
    }

    /**
     * Scales the default size of 12 by ratio, so ratio 0.5 gives a 6-point font, and applies one
     * shared font to the same two atom sets that setColors colors.
     */
    void resizeSmallQueryFonts(double ratio) {
        final double newFontSize = ratio * ASSUMED_DEFAULT_FONT_SIZE;
        final MFont resizedFont = new MFont(ASSUMED_DEFAULT_FONT_FAMILY, 0, newFontSize);
        final int[] set = new int[] { 4, 3 };
        for (int i = 0; i <= 1; i++) {
            mDocument.setAtomSetFont(set[i], resizedFont);
        }
    }

    void setColors(int hitColor, int nonHitColor){
        mDocument.setAtomSetRGB(4, hitColor);
        mDocument.setAtomSetRGB(3, nonHitColor);

        mDocument.setBondSetRGB(4, hitColor);
        mDocument.setBondSetRGB(3, nonHitColor);
    }

    /**
     * Frames the whole box padded by one font size on every axis and puts the label in a strip one
     * font size high directly above that frame.
     */
    void drawLabelAndBox(String label){
        drawRectangle(box.getxMin() - fontSize,
                box.getyMin() - fontSize,
                box.getzMin() - fontSize,
                box.getxMax() + fontSize,
                box.getyMax() + fontSize,
                box.getzMax() + fontSize);

        drawLabel(box.getxMin() - fontSize,
                box.getxMax() + fontSize,
                box.getyMax() + fontSize,
                fontSize,
                label);
    }

    private void drawRectangle(double xMin,
                               double yMin,
                               double zMin,
                               double xMax,
                               double yMax,
                               double zMax){
        final MRectangle mrect = new MRectangle(new MPoint(xMin, yMin, zMin),
                new MPoint(xMax, yMax, zMax));

        // 2/64 gives a line thickness of 0.03125 in document units.
        mrect.setThickness(2.0 / 64.0);
        mDocument.addObject(mrect);
    }

    private void drawLabel(double left,
                           double right,
                           double top,
                           double fontsize,
                           String label){
        final MTextBox tbox = new MTextBox();

        // The text box runs from top up to top + fontsize, so callers pass the lower edge of the
        // strip the label occupies.
        final MPoint topLeft = new MPoint(left, top + fontsize);
        final MPoint bottomRight = new MPoint(right, top);

        tbox.setCorners(topLeft, bottomRight);
        tbox.setHorizontalAlignment(1);
        tbox.setVerticalAlignment(0);
        tbox.setAutoSize(true);
        tbox.setText(label);

        mDocument.addObject(tbox);
    }
}
