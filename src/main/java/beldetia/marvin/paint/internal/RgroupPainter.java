/*
 * Draws the R-group decorations of a structure and measures the room all labels need. For one
 * R-group it draws a bracket around the atoms of its members, a bold label ending in " =" to the
 * bracket's left, and a highlight box behind that label. One instance covers one R-group, and its
 * member list and the label taken from its first member are fixed at construction. The bracket
 * rectangle comes from the members' atom positions in screen coordinates, padded by a scale-based
 * margin. Bracket painting and label placement both recompute it from the same list, so the label
 * lines up with the bracket.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MBracket;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class RgroupPainter {

    private static final String RGROUP_LABEL_SUFFIX = " " + "=";

    private final List<MoleculeGraph> rgroupMolecule;
    private final Graphics2D graphics;
    private final MolPainterTransformations transformations;
    private final MolPainterCommon common;
    private final String rgroupDisplayLabel;

    public RgroupPainter(List<MoleculeGraph> rgroupMolecule, Graphics2D graphics,
            MolPainterTransformations transformations, MolPainterCommon common) {
        this.rgroupMolecule = rgroupMolecule;
        this.graphics = graphics;
        this.transformations = transformations;
        this.common = common;
        // The label depends only on the first member. An empty list leaves it null, and the label
        // methods check the list before using it.
        if (!rgroupMolecule.isEmpty()) {
            rgroupDisplayLabel = getRgroupDisplayLabel(rgroupMolecule.get(0));
        } else {
            rgroupDisplayLabel = null;
        }
    }

    public static List<MoleculeGraph> getRgroupMoleculeList(RgMolecule rgMolecule, int rgroupIndex) {
        List<MoleculeGraph> rgroupMolecules = new ArrayList<MoleculeGraph>();
        // Null members are skipped, so the returned list may be shorter than the member count.
        for (int i = 0; i < rgMolecule.getRgroupMemberCount(rgroupIndex); i++) {
            Molecule rgroupMember = rgMolecule.getRgroupMember(rgroupIndex, i);
            if (rgroupMember != null) {
                rgroupMolecules.add(rgroupMember);
            }
        }
        return rgroupMolecules;
    }


    static void showRgroupLabels(Graphics2D g, GlobalPainterContext painterContext, RgMolecule rgmol) {
        // A separate painter is built for each R-group index, so each label is placed against its
        // own group's bracket.
        for (int rgroupIndex = 0; rgroupIndex < rgmol.getRgroupCount(); rgroupIndex++) {
            // get the next rgroup attachment structure
            RgroupPainter rgroupPainter = new RgroupPainter(getRgroupMoleculeList(rgmol, rgroupIndex), g,
                    painterContext.getTransformations(), painterContext.getCommon());
            rgroupPainter.showRgroupLabel();
        }
    }

    /**
     * Displays the Rgroup label beside the Rgroup bracket.
     */
    void showRgroupLabel() {
        if (!rgroupMolecule.isEmpty()) {
            LabelCoordinates labelCoordinates = getLabelCoordinates(rgroupDisplayLabel);
            // Drawing on a copy keeps the bold font change out of the caller's Graphics2D; the
            // copy is disposed afterwards.
            Graphics2D graphics2D = (Graphics2D) this.graphics.create();
            graphics2D.setFont(common.getFontSettingsFor(transformations.getTransformScale(), graphics2D).getBoldFont());
            graphics2D.drawString(rgroupDisplayLabel, labelCoordinates.x, labelCoordinates.y);
            graphics2D.dispose();
        }
    }

    /**
     * Displays Rgroup bracket.
     *
     * @param doc the document passed to the bracket painter
     */
    public void paintBracket(MDocument doc) {
        // The corners are found in screen coordinates and mapped back to model coordinates with
        // invTransform before the MBracket is built. The bracket takes the current graphics color
        // and is painted with the same transformations and a PaintSettings at the current scale.
        BracketCoordinates bracketCoordinates = getBracketCoordinates(this.transformations);
        MBracket bracket = new MBracket(new MPoint(transformations.invTransform(bracketCoordinates.getTopLeft())),
                new MPoint(transformations.invTransform(bracketCoordinates.getBottomRight())), graphics.getColor());
        bracket.setType(1);
        MObjectPainter painter = createMObjectPainter();
        painter.paint(graphics, doc, new PaintSettings(transformations.getTransformScale()), common, transformations,
                bracket,
                false);
    }

    /**
     * Highlights the Rgroup label of the Rgroup bracket.
     */
    public void highlightRgroupLabel() {
        if (!rgroupMolecule.isEmpty() && rgroupDisplayLabel != null) {
            LabelCoordinates labelCoordinates = getLabelCoordinates(rgroupDisplayLabel);
            // The rectangle's top is the baseline minus the ascent, so it covers text drawn at the
            // same coordinates. It uses whatever color the graphics currently has.
            graphics.fillRect(labelCoordinates.x, labelCoordinates.y - labelCoordinates.ascent, labelCoordinates.width,
                    labelCoordinates.height);
        }
    }

    /**
     * Returns the size needed for the Rgroup labels of the molecule.
     */
    public static Rectangle2D getRgroupBounds(RgMolecule mol, FontSettings fontSettings) {
        Rectangle2D bounds = new Rectangle2D.Double();
        for (int rgroupIndex = 0; rgroupIndex < mol.getRgroupCount(); rgroupIndex++) {
            // An R-group with no non-null member yields a null first member and an empty
            // label. Labels that resolve to empty are skipped.
            List<MoleculeGraph> rgmembers = getRgroupMoleculeList(mol, rgroupIndex);
            MoleculeGraph rgfirst = rgmembers.isEmpty() ? null : rgmembers.get(0);
            String rgroupDisplayLabel = getRgroupDisplayLabel(rgfirst);
            if (!rgroupDisplayLabel.isEmpty()) {
                Rectangle2D b = fontSettings.getBounds(rgroupDisplayLabel, FontType.Bold);
                bounds.add(b);
            }
        }
        // Unions the bold bounds of all non-empty labels and adds 16 units to the width as
        // spacing. The union starts from an empty rectangle at the origin, so the origin is part
        // of the measured area.
        return new Rectangle2D.Double(0, 0, bounds.getWidth() + 16.0, bounds.getHeight());
    }

    /**
     * Separate factory method; overriding it changes the painter that paintBracket uses.
     */
    MObjectPainter createMObjectPainter() {
        return new MObjectPainter();
    }

    private BracketCoordinates getBracketCoordinates(MolPainterTransformations transformations) {
        Point2D bottomRight = null;
        Point2D topLeft = null;
        // Tracks the minimum and maximum transformed x and y over every atom of every member. Both
        // corners stay null when no member has atoms.
        for (MoleculeGraph molecule : rgroupMolecule) {
            for (MolAtom atom : molecule.atoms()) {
                Point2D transformedLocation = transformations.transform(atom.getLocation());
                if (bottomRight == null) {
                    bottomRight = transformedLocation;
                    // topLeft is a copy, so updating one corner never alters the other; each later
                    // change writes its coordinates into a new point.
                    topLeft = new Point2D.Double(transformedLocation.getX(), transformedLocation.getY());
                }
                if (bottomRight.getX() < transformedLocation.getX()) {
                    bottomRight = new Point2D.Double(transformedLocation.getX(), bottomRight.getY());
                }
                if (topLeft.getX() > transformedLocation.getX()) {
                    topLeft = new Point2D.Double(transformedLocation.getX(), topLeft.getY());
                }
                if (bottomRight.getY() < transformedLocation.getY()) {
                    bottomRight = new Point2D.Double(bottomRight.getX(), transformedLocation.getY());
                }
                if (topLeft.getY() > transformedLocation.getY()) {
                    topLeft = new Point2D.Double(topLeft.getX(), transformedLocation.getY());
                }
            }
        }

        if (topLeft != null && bottomRight != null) {
            // The padding grows with scale and is truncated to whole units. At scale 28, e = (int)
            // 23.8 = 23, so each side moves out by 23.
            int e = (int) (transformations.getTransformScale() * 0.85);
            topLeft.setLocation(topLeft.getX() - e, topLeft.getY() - e);
            bottomRight.setLocation(bottomRight.getX() + e, bottomRight.getY() + e);
        }
        return new BracketCoordinates(topLeft, bottomRight);
    }

    private LabelCoordinates getLabelCoordinates(String rgroupLabel) {
        BracketCoordinates bracketCoordinates = getBracketCoordinates(this.transformations);
        // The label is vertically centered on the bracket and right-aligned to its left edge with
        // a gap of (int)(scale * 0.2), which is 5 at scale 28.
        int centerY = ((int) (bracketCoordinates.bottomRight.getY() + bracketCoordinates.topLeft.getY())) / 2;
        int bracketX = ((int) bracketCoordinates.topLeft.getX());

        double scale = transformations.getTransformScale();

        int labelWidth = (int) common.getFontSettingsFor(scale, graphics).getBounds(rgroupLabel, FontType.Bold).getWidth();
        int labelHeight = (int) common.getFontSettingsFor(scale, graphics).getHeight(rgroupLabel, FontType.Bold);
        int ascent = (int) common.getFontSettingsFor(scale, graphics).getAscent(rgroupLabel, FontType.Bold);
        int descent = (int) common.getFontSettingsFor(scale, graphics).getDescent(rgroupLabel, FontType.Bold);
        int labelX = bracketX - labelWidth - (int) (scale * 0.2);
        // The baseline is derived from the center: with centerY 100, ascent 12 and descent 3,
        // labelY = 100 + 6 - 3 = 103.
        int labelY = centerY + ascent / 2 - descent;
        return new LabelCoordinates(labelX, labelY, ascent, labelWidth, labelHeight);
    }

    private static String getRgroupDisplayLabel(MoleculeGraph molecule) {
        String rgroupLabel = "";
        // Returns "" for a null molecule, a molecule without atoms, or an atom whose R-group index
        // is negative. Otherwise it returns the display label with " =" appended.
        if (molecule == null) {
            return rgroupLabel;
        }
        if (!molecule.atoms().isEmpty()) {
            MolAtom atom = molecule.getAtom(0);
            // The owning RgMolecule is found through the first atom, and the index of that atom's
            // R-group selects the label.
            RgMolecule rgMolecule = new AtomPO(atom).getRgMolecule();
            if (rgMolecule != null) {
                int rgroupIndexOfAtom = rgMolecule.rgroupIndexOf(atom);
                if (rgroupIndexOfAtom >= 0) {
                    rgroupLabel = rgMolecule.getRgroupDisplayLabel(rgroupIndexOfAtom) + RGROUP_LABEL_SUFFIX;
                }
            }
        }
        return rgroupLabel;
    }

    /**
     * Integer layout of one label: x and y are the baseline start, and ascent lets
     * highlightRgroupLabel find the top of the text.
     */
    private class LabelCoordinates {

        private final int x;
        private final int y;
        private final int ascent;
        private final int width;
        private final int height;

        public LabelCoordinates(int x, int y, int ascent, int width, int height) {
            super();
            this.x = x;
            this.y = y;
            this.ascent = ascent;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Screen-space corners of the padded bracket; both are null when the R-group has no atoms.
     */
    private class BracketCoordinates {

        private final Point2D topLeft;
        private final Point2D bottomRight;

        public BracketCoordinates(Point2D topLeft, Point2D bottomRight) {
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;
        }

        public Point2D getTopLeft() {
            return topLeft;
        }

        public Point2D getBottomRight() {
            return bottomRight;
        }
    }
}
