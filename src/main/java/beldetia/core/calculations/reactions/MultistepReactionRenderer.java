/*
 * Lays out a sequence of reaction elements as one molecule whose document also holds arrows and
 * plus signs. render walks the elements in order and places each reactant to the right of the
 * element before it on the current line. Agents are collected until the next arrow, which places
 * them above itself and grows to fit them. Placement relies on per-line state (the last element,
 * the last reactant's center and bounds, the last arrow), which is reset whenever the line grows
 * past the length limit after an arrow. Each finished line is shifted below the lines already
 * gathered and fused into the result.
 */
package beldetia.core.calculations.reactions;

import beldetia.core.util.GeomUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import java.util.ArrayList;
import java.util.List;

class MultistepReactionRenderer {

    private static final double PLUS_SIGN_HEIGHT = 1.4;
    private static final double PLUS_SIGN_WIDTH = 0.6;
    /**
     * Bond-length unit as an x-offset vector; its x value of 1.54 is the gap added between
     * neighbouring elements and the scale for both line length and line spacing.
     */
    private static final DPoint3 BONDLENGTH = new DPoint3(1.54, 0, 0);
    /**
     * Arrow length when there are no agents: two bond lengths, 3.08 along x.
     */
    private static final DPoint3 ARROW_BASE_LENGTH = new DPoint3(1.54 * 2, 0, 0);
    /**
     * Decimal places used when rounding reactant centers and arrow starting points.
     */
    private static final int COORDINATE_PRECISION = 2;
    /**
     * Line length limit in bond lengths; the default of 40 allows 61.6 along x before a line
     * break.
     */
    private int lineLength = 40;
    /**
     * Gap between lines in bond lengths; the default of 3 adds 4.62 of vertical space.
     */
    private int lineSpace = 3;
    private Molecule multistepReaction;
    private Molecule currentLine;
    /**
     * Placement state for the current line. initLine clears it, so the first element of each new
     * line is placed as if it started the reaction.
     */
    private ReactionElement lastElement;
    private double[][] lastBoundingRect;
    private DPoint3 lastCenter;
    private Molecule lastReactant;
    private MPolyline lastArrow;
    /**
     * Agents seen since the last arrow; the next arrow consumes them and clears the list.
     */
    private List<Molecule> agents = new ArrayList<>();


    /**
     * Returns the {@link beldetia.struc.Molecule} instance which represents the
     * structure of the multi-step reaction from a list of
     * {@link ReactionElement ReactionElements}.
     */
    public Molecule render(List<ReactionElement> elements) {
        init();
        for (ReactionElement reactionElement : elements) {
            switch (reactionElement.getType()) {
                case REACTANT:
                    addReactant(reactionElement);
                    lastElement = reactionElement;
                    break;
                // addArrow sets lastElement itself before it may start a new line. Setting it
                // here, after the call, would overwrite the null left by a line break.
                case ARROW:
                    addArrow(reactionElement);
                    break;
                case PLUS_SIGN:
                    addPlusSign(reactionElement);
                    lastElement = reactionElement;
                    break;
                // Agents are not placed yet; they wait for the arrow that follows them.
                case AGENT:
                    agents.add(MultistepReactionUtil.getCleanedMolecule(reactionElement));
                    lastElement = reactionElement;
                    break;
            }
        }
        // checkLineSize never fuses the last line, so it is fused here.
        fuseCurrentLineToResult();

        return multistepReaction;
    }

    private void fuseCurrentLineToResult() {
        // The first line stays where it was laid out; only later lines are moved down.
        if (!multistepReaction.isEmpty()) {
            double[][] mainRectangle = GeomUtil.calculateBoundingRectangle(multistepReaction.getAtomArray());
            DPoint3 mainCenter = multistepReaction.calcCenter();
            double[][] lineRectangle = GeomUtil.calculateBoundingRectangle(currentLine.getAtomArray());
            DPoint3 center = currentLine.calcCenter();
            // The downward shift adds four parts: the distance from the gathered block's center to
            // its lower y bound, the distance from the line's upper y bound to its center, the gap
            // between the two centers, and lineSpace bond lengths (4.62 by default).
            double y = Math.abs(mainRectangle[1][0] - mainCenter.y) + //
                    Math.abs(lineRectangle[1][1] - center.y) + //
                    Math.abs(mainCenter.y - center.y) + //
                    getLineSpace() * BONDLENGTH.x;
            DPoint3 vector = new DPoint3(0, -y, 0);
            transformMolecule(currentLine, vector);
        }
        multistepReaction.fuse(currentLine);
        // Arrows and plus signs are document objects, so each non-structure object in the line's
        // document is added to the result's document.
        for (MObject o : currentLine.getDocument().getAllObjects()) {
            if (!(o instanceof MChemicalStruct)) {
                multistepReaction.getDocument().addObject(o);
            }
        }
    }

    private void addReactant(ReactionElement reactionElement) {
        Molecule molecule = MultistepReactionUtil.getCleanedMolecule(reactionElement);
        // The molecule is translated first so that the stored bounds and center describe its final
        // position. The next element is measured against that position.
        transformMolecule(molecule);
        lastBoundingRect = GeomUtil.calculateBoundingRectangle(molecule.getAtomArray());
        lastCenter = molecule.calcCenter();
        lastCenter.roundTo(COORDINATE_PRECISION);
        lastReactant = molecule;
        currentLine.fuse(molecule);
    }

    private void checkLineSize() {
        double[][] boundingRectangle = GeomUtil.calculateBoundingRectangle(currentLine.getAtomArray());
        // Width is the x extent of everything fused into the line so far. It is checked only after
        // an arrow, so a line always ends right after an arrow.
        double length = Math.abs(boundingRectangle[0][1] - boundingRectangle[0][0]);
        if (length > getLineLength() * BONDLENGTH.x) {
            fuseCurrentLineToResult();
            initLine();
        }
    }

    private void addArrow(ReactionElement reactionElement) {
        // With no previous reactant on this line, the arrow starts at the origin.
        DPoint3 startingPoint = lastReactant == null ? DPoint3.ZERO_VECTOR : calculateStartingPointFromLastReactant();
        DPoint3 lengthOfArrow;
        // With agents, the arrow grows by their total width; for example, agents 5 wide give 3.08
        // + 5 = 8.08.
        if (agents.isEmpty()) {
            lengthOfArrow = ARROW_BASE_LENGTH;
        } else {
            double widthOfBoundingRectangle = addAgents(startingPoint);
            lengthOfArrow = DPoint3.add(ARROW_BASE_LENGTH, new DPoint3(widthOfBoundingRectangle, 0, 0));
        }
        MPolyline arrow = MultistepReactionUtil.createArrow(reactionElement, startingPoint, lengthOfArrow);
        lastArrow = arrow;
        // The collected agents belong only to this arrow.
        agents.clear();
        addGraphicalElement(arrow);
        lastElement = reactionElement;
        checkLineSize();
    }

    private double addAgents(DPoint3 startingPoint) {
        List<ReactionElement> agentList = new ArrayList<>();
        for (Molecule agent : agents) {
            agentList.add(new ReactionElement(ReactionElementType.REACTANT, agent));
        }
        // A separate renderer lays the agents out in a row as reactants, with no plus signs, since
        // only REACTANT elements are passed. The result is then moved above the arrow.
        Molecule allAgents = new MultistepReactionRenderer().render(agentList);
        double[][] boundingRectangle = GeomUtil.calculateBoundingRectangle(allAgents.getAtomArray());
        DPoint3 vector = calculateAgentTransformationVector(startingPoint, allAgents, boundingRectangle);
        transformMolecule(allAgents, vector);
        currentLine.fuse(allAgents);
        // Returns the agents' x extent, measured before the move; a translation does not change
        // it.
        return Math.abs(boundingRectangle[0][1] - boundingRectangle[0][0]);
    }

    private DPoint3 calculateAgentTransformationVector(DPoint3 startingPoint, Molecule molecule, double[][] boundingRectangleOfAgents) {
        DPoint3 centerOfAgents = molecule.calcCenter();
        DPoint3 centerToZero = DPoint3.subtract(DPoint3.ZERO_VECTOR, centerOfAgents);

        // Places the agents' left edge one bond length right of startingPoint.x and their lower y
        // bound one bond length above startingPoint.y, because the center terms cancel against
        // centerToZero.
        DPoint3 vector = DPoint3.add(startingPoint, new DPoint3(Math.abs(centerOfAgents.x - boundingRectangleOfAgents[0][0]),
                Math.abs(centerOfAgents.y - boundingRectangleOfAgents[1][0]) + BONDLENGTH.x, 0));
        vector.add(centerToZero);
        vector.add(BONDLENGTH);
        return vector;
    }

    private DPoint3 calculateStartingPointFromLastReactant() {
        DPoint3 center = lastReactant.calcCenter();
        double[][] rectangle = GeomUtil.calculateBoundingRectangle(lastReactant.getAtomArray());
        // Half-width from the center to the right edge. For example, center x 2 and right bound
        // 3.5 give a start at 3.5 + 1.54 = 5.04.
        double radius = Math.abs(rectangle[0][1] - center.x);
        DPoint3 startingPoint = DPoint3.add(center, new DPoint3(radius, 0, 0));
        startingPoint.add(BONDLENGTH);
        startingPoint.roundTo(COORDINATE_PRECISION);
        return startingPoint;
    }

    private void addPlusSign(ReactionElement reactionElement) {
        MTextBox plusSign = MultistepReactionUtil.createPlusSign(reactionElement);
        // The box starts one bond length right of the last reactant, the same point an arrow would
        // start from. lastCenter is left unchanged, so the next reactant still measures from that
        // reactant.
        DPoint3 centerPoint = calculateStartingPointFromLastReactant();
        DPoint3 topLeft = centerPoint;
        DPoint3 bottomRight = DPoint3.add(topLeft, new DPoint3(PLUS_SIGN_WIDTH, -PLUS_SIGN_HEIGHT, 0));

        CTransform3D transform = new CTransform3D();
        transform.setScale(1800.0 / 4);
        transform.setTranslation(4000, 2000, 0);
        double scale = 99.0 / 40;
        plusSign.wrapTextAndSetActualPoints(transform, scale);

        // Raises the top corner by half the 1.4 height, 0.7, before the box corners are set.
        topLeft = DPoint3.add(topLeft, new DPoint3(0, (topLeft.y - bottomRight.y) / 2, 0));
        bottomRight = DPoint3.add(bottomRight, new DPoint3(0, (topLeft.y - bottomRight.y) / 2, 0));
        plusSign.setCorners(new MPoint(topLeft), new MPoint(bottomRight));
        plusSign.wrapTextAndSetActualPoints(transform, scale);

        addGraphicalElement(plusSign);
    }

    private DPoint3 calculateTransformationVectorForReactant(Molecule molecule) {
        DPoint3 center = molecule.calcCenter();
        center.roundTo(2);
        double[][] boundingRectangle = GeomUtil.calculateBoundingRectangle(molecule.getAtomArray());
        DPoint3 vector;
        // For the first element of a line, the vector moves the left edge to x 0 and the center to
        // y 0: minus the center plus (center.x - left) leaves -left in x.
        if (lastElement == null) {
            vector = DPoint3.subtract(DPoint3.ZERO_VECTOR, center);
            double x = Math.abs(center.x - boundingRectangle[0][0]);
            vector.add(new DPoint3(x, 0, 0));
        } else if (lastElement.getType() == ReactionElementType.REACTANT) {
            vector = adjustMoleculeToMolecule(molecule, center, boundingRectangle);
        } else if (lastElement.getType() == ReactionElementType.ARROW) {
            vector = adjustMoleculeToArrow(molecule, center, boundingRectangle);
        } else if (lastElement.getType() == ReactionElementType.PLUS_SIGN) {
            vector = adjustMoleculeToMolecule(molecule, center, boundingRectangle);
            vector.add(BONDLENGTH);
            vector.x = vector.x + PLUS_SIGN_WIDTH;
        } else {
            vector = DPoint3.ZERO_VECTOR;
        }

        return vector;
    }

    private DPoint3 adjustMoleculeToMolecule(Molecule molecule, DPoint3 center, double[][] boundingRectangle) {
        DPoint3 vector = DPoint3.subtract(lastCenter, molecule.calcCenter());
        vector.add(BONDLENGTH);
        double lastRadius = Math.abs(lastBoundingRect[0][1] - lastCenter.x);
        double currentRadius = Math.abs(center.x - boundingRectangle[0][0]);
        // The center-to-center step is the last right half-width plus the new left half-width plus
        // 1.54. For example, a last center x of 2 with right bound 3.5 and a new left half-width
        // of 1 put the new center at 2 + 1.5 + 1 + 1.54 = 6.04, on the same y.
        vector.add(new DPoint3(lastRadius + currentRadius, 0, 0));
        return vector;
    }

    private DPoint3 adjustMoleculeToArrow(Molecule molecule, DPoint3 center, double[][] boundingRectangle) {
        // Measured from the arrow's end point, so the molecule's left edge lands one bond length
        // past the arrow tip, with its center on the arrow's y.
        DPoint3 vector = DPoint3.subtract(lastArrow.getPoints()[1].getLocation(), molecule.calcCenter());
        double currentRadius = Math.abs(center.x - boundingRectangle[0][0]);
        vector.add(new DPoint3(currentRadius, 0, 0));
        vector.add(BONDLENGTH);
        return vector;
    }

    private void transformMolecule(Molecule molecule) {
        DPoint3 vector = calculateTransformationVectorForReactant(molecule);
        transformMolecule(molecule, vector);
    }

    private void transformMolecule(Molecule molecule, DPoint3 vector) {
        CTransform3D cTransform3D = new CTransform3D();
        cTransform3D.setTranslation(vector);
        molecule.transform(cTransform3D);
        // Arrows and plus signs are document objects rather than atoms, so they are moved by the
        // same translation. A molecule without a document moves only its atoms.
        MDocument document = molecule.getDocument();
        if (document != null) {
            for (MObject o : document.getAllObjects()) {
                if (!(o instanceof MChemicalStruct)) {
                    o.transform(cTransform3D, 0, null);
                }
            }
        }
    }

    private void init() {
        multistepReaction = new Molecule();
        // Gives the result a document, to which fuseCurrentLineToResult adds graphic objects.
        new MDocument(multistepReaction);
        initLine();
    }

    private void initLine() {
        lastElement = null;
        lastCenter = null;
        lastReactant = null;
        lastArrow = null;
        currentLine = new Molecule();
        // Each line gets its own document to collect arrows and plus signs until the line is
        // fused.
        new MDocument(currentLine);
    }

    private void addGraphicalElement(MObject mObject) {
        currentLine.getDocument().addObject(mObject);
    }

    /**
     * Gets the maximum length of a single line of the multi-step reaction in its unit length.
     */
    public double getLineLength() {
        return lineLength;
    }

    /**
     * Sets the maximum length of a single line of the multi-step reaction in its unit length.
     * The new structure lines will be stored in the same document as the previous lines
     * @throws IllegalArgumentException when line length is lower than 1
     */
    public void setLineLength(int lineLength) {
        checkValue(lineLength);
        this.lineLength = lineLength;
    }

    private void checkValue(int lineLength) {
        // Both setters use this check; zero and negative values are rejected.
        if (lineLength <= 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Gets the space distance which separate single reaction step lines.
     */
    public double getLineSpace() {
        return lineSpace;
    }

    /**
     * Sets the space distance which separate single reaction step lines.
     * @throws IllegalArgumentException when space is lower than 1
     */
    public void setLineSpace(int lineSpace) {
        checkValue(lineSpace);
        this.lineSpace = lineSpace;
    }

}
