package beldetia.core.calculations.reactions;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;

class MultistepReactionUtil {

    /**
     * Makes cleaning within a Molecule if it's dimension is 0
     *
     * @param molecule target object
     */
    static void cleanIfNeeded(Molecule molecule) {
        if (molecule.getDim() == 0) {
            // Only structures without coordinates are cleaned, in 2D. Existing coordinates are
            // kept as they are.
            Cleaner.clean(molecule, 2);
        }
    }

    /**
     * @param reactionElement   the source ReactionElement
     * @param startingPoint     starting point of the arrow to create
     * @param length            length of the arrow, from the start point
     * @return the newly created Arrow object
     */
    static MPolyline createArrow(ReactionElement reactionElement, DPoint3 startingPoint, DPoint3 length) {
        // The element must hold an MRArrow, or the cast fails.
        MRArrow mArrow = (MRArrow) reactionElement.getElement();
        MPolyline arrow = new MPolyline();
        arrow.setArrow(true);
        int type = mArrow.getType();
        // Arrow types 1 to 3 get a head at the end point, and types 2 and 3 get extra flags at the
        // start point.
        if (type == 1 || type == 2 || type == 3) {
            arrow.setArrowFlags(0, 1);
        }
        if (type == 3) {
            arrow.setArrowFlags(1, 16);
        }
        if (type == 2) {
            arrow.setArrowFlags(1, 8);
        }
        arrow.setArrowLength(1, mArrow.getArrowLength(1));
        arrow.setArrowLength(0, mArrow.getArrowLength(0));
        arrow.setArrowWidth(1, mArrow.getArrowWidth(1));
        arrow.setArrowWidth(0, mArrow.getArrowWidth(0));

        // The arrow is a straight two-point polyline. Point 1, the head, is read back when the
        // next reactant is placed.
        MPoint[] points = {new MPoint(startingPoint), new MPoint(DPoint3.add(startingPoint, length))};
        arrow.setPoints(points);
        return arrow;
    }

    static MTextBox createPlusSign(ReactionElement reactionElement) {
        MReactionSign reactionSign = (MReactionSign) reactionElement.getElement();
        MTextBox plusSign = new MTextBox();
        // A "+" text box is used instead of the reaction sign, copying only its style and font.
        plusSign.setAutoSize(true);
        plusSign.setTOption(1);
        plusSign.setFontScale(reactionSign.getFontScale());
        plusSign.setBaseFontStyle(reactionSign.getBaseFontStyle());
        plusSign.setBaseFontFamily(reactionSign.getBaseFontFamily());
        plusSign.setColor(reactionSign.getColor());
        plusSign.setLineColor(reactionSign.getLineColor());
        plusSign.setText("+");
        plusSign.getTextDocument().setDefaultFont(reactionSign.getTextDocument().getDefaultFont());
        plusSign.setVerticalAlignment(1);
        plusSign.setHorizontalAlignment(1);
        return plusSign;
    }

    /**
     * Creates a {@link Molecule} object from the stored object
     * within a ReactionElement and cleans the molecule if it's
     * dimension is 0
     *
     * @param reactionElement the source ReactionElement
     * @return cleaned molecule
     */
    static Molecule getCleanedMolecule(ReactionElement reactionElement) {
        // The element's molecule is cloned, so cleaning and moving never change the input
        // reaction.
        Molecule molecule = ((Molecule) reactionElement.getElement()).clone();
        MultistepReactionUtil.cleanIfNeeded(molecule);
        return molecule;
    }
}
