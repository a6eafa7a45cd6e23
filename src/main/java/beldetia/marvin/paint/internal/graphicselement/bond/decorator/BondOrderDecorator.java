/*
 * Paints a small numbered circle on bonds of atoms with atomic number 134 that have more than one
 * bond, showing the bond's position in that atom's bond array. decorateBond filters the bond, and
 * paintOrderIfNeeded checks each end atom against the configurer's switches, the molecule's
 * R-group definitions and a comma-separated molecule property. paintOrder then picks the number,
 * colors and placement, and the public static paintBondOrder draws them. All drawing goes to a
 * copy of the Graphics2D that is disposed afterwards.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * This class contains the logic to paint the ligand order on bonds of R-atoms.
 */
public class BondOrderDecorator extends AbstractBondDecorator {

    /**
     * Border stroke width as a fraction of the small font size; a 10 pt font gives a border 0.6
     * wide.
     */
    private static float BORDER_WIDTH_FACTOR = 0.06f;

    @Override
    public boolean isApplicableTo(MolBond bond) {
        // Only atomic number 134 at either end is checked here; the bond-count condition comes
        // later in decorateBond, so such an atom with one bond still gets this decorator but
        // paints nothing.
        return bond.getAtom1().getAtno() == 134 ||
               bond.getAtom2().getAtno() == 134;
    }

    @Override
    public void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics) {
        if (!isRatomWithMultipleBonds(bond.getAtom1()) && !isRatomWithMultipleBonds(bond.getAtom2())) {
            return;
        }
        // Works on a copy so color, stroke and font changes cannot leak to the caller; the finally
        // block disposes it even if painting throws.
        Graphics2D newGraphics = (Graphics2D) graphics.create();
        try {
            MoleculeGraph mol = bond.getParent().getDocument().getMainMoleculeGraph();
            // Both ends are tried because either atom, or both, may need a number, and each number
            // is placed from its own atom's end.
            paintOrderIfNeeded(mol, bond, config, newGraphics, bond.getAtom1());
            paintOrderIfNeeded(mol, bond, config, newGraphics, bond.getAtom2());
        } finally {
            newGraphics.dispose();
        }
    }

    private static boolean isRatomWithMultipleBonds(MolAtom atom) {
        return atom.getAtno() == 134 && atom.getBondCount() > 1;
    }

    private void paintOrderIfNeeded(
            MoleculeGraph mol,
            MolBond bond,
            BondConfigurer config,
            Graphics2D newGraphics,
            MolAtom atom) {
        if (atom.getAtno() == 134) {
            int rgId = atom.getRgroup();
            boolean forcedByProperty = isVisibleOrderForcedByProperty(mol, rgId);
            // Shown when undefined orders are switched on, when orders are switched on and the
            // molecule defines this R-group, or when the property lists the id, whatever the
            // configurer says.
            boolean isOrderVisible = config.isLigandOrderVisibleForUndefined() || (config.isLigandOrderVisible() && hasRgroupDefinition(mol, rgId)) || forcedByProperty;
            if (isOrderVisible) {
                paintOrder(bond, config, newGraphics, atom, forcedByProperty);
            }
        }
    }

    private static boolean hasRgroupDefinition(MoleculeGraph mol, int rgId) {
        return mol instanceof RgMolecule &&  ((RgMolecule) mol).findRgroupIndex(rgId) >= 0;
    }

    private static boolean isVisibleOrderForcedByProperty(MoleculeGraph mol, int rgId) {
        String prop = MPropHandler.convertToString(mol.properties(), NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString());
        // The property is a comma-separated id list matched by whole tokens, so "12" does not
        // match id 1, and a space after a comma stops the match.
        return prop != null && Arrays.asList(prop.split(",")).contains(String.valueOf(rgId));
    }

    private void paintOrder(MolBond bond, BondConfigurer config, Graphics2D newGraphics, MolAtom atom, boolean forcedByProperty) {
        List<MolBond> atomBonds = Arrays.asList(atom.getBondArray());
        if (atomBonds.size() > 1) {
            // The number is the 1-based position in the atom's bond array, so the second bond gets
            // 2.
            int order = atomBonds.indexOf(bond)+1;
            MoleculeGraph mol = bond.getParent().getDocument().getMainMoleculeGraph();
            // Limit for valid numbers: the atom's own bond count when forced by property, so no
            // error is shown then; else the R-group's maximum attachment point order, or 0 when
            // the molecule is not an RgMolecule.
            int rgOrder = forcedByProperty ? atom.getBondCount() : (mol instanceof RgMolecule) ? ((RgMolecule)mol).getMaxAttachmentPointOrder(atom.getRgroup()) : 0;
            Point2D[] points = config.getEndingPoints(bond);
            // Point order is swapped when the atom is the bond's second end, so the circle is
            // always measured from the atom the number belongs to.
            Function<Ellipse2D, Shape> transformation = bond.getAtom1().equals(atom) ? (circle -> getTransformedShapeToThirdWayOnLine(circle, points[0], points[1])) :
                    (circle -> getTransformedShapeToThirdWayOnLine(circle, points[1], points[0]));
            // With 3 bonds and a limit of 2, the third bond gives 3 > 2 and is drawn with a pink
            // border and red digits.
            boolean hasError = rgOrder < atom.getBondCount() && order > rgOrder;
            Color borderColor = hasError ? Color.PINK : Color.GRAY;
            Color textColor = hasError ? Color.RED : Color.BLACK;
            paintBondOrder(newGraphics, config.getFontSettings(), Color.WHITE, borderColor, textColor, order, transformation);
        }
    }

    /**
     * The transformation maps a circle centered on the origin to its place; the caller's color,
     * stroke and font are restored in finally.
     */
    public static void paintBondOrder(Graphics2D g, FontSettings fontSettings, Color fillColor, Color borderColor, Color textColor, int order, Function<Ellipse2D, Shape> transformation) {
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        Font oldFont = g.getFont();

        try {
            String str = String.valueOf(order);
            Rectangle2D orderBounds = fontSettings.getBounds(str, FontType.Small);
            double ascent = fontSettings.getAscent(str, FontType.Small);
            double descent = fontSettings.getDescent(str, FontType.Small);
            float fontSize = fontSettings.getSmallFont().getSize2D();

            float borderWidth = fontSize*BORDER_WIDTH_FACTOR;
            // Half the font size plus half the border, so the stroke's inner edge lies at half the
            // font size; a 10 pt font gives r = 5 + 0.3 = 5.3.
            float r = fontSize/2 + borderWidth/2;

            Ellipse2D circle = new Ellipse2D.Double(-r, -r, 2*r, 2*r);
            Shape shape = transformation.apply(circle);

            g.setColor(fillColor);
            g.fill(shape);

            g.setColor(borderColor);
            g.setStroke(new BasicStroke(borderWidth));
            g.draw(shape);

            // x moves left by half the string width, and y moves the baseline down by half of
            // ascent minus descent, which centers the digits on the shape.
            double orderX = shape.getBounds2D().getCenterX();
            double orderY = shape.getBounds2D().getCenterY();
            orderX -= orderBounds.getWidth()/2;
            orderY += (ascent - descent)/2;
            g.setColor(textColor);
            g.setFont(fontSettings.getSmallFont());
            g.drawString(str, (float)orderX, (float)orderY);
        } finally {
            g.setColor(oldColor);
            g.setStroke(oldStroke);
            g.setFont(oldFont);
        }
    }
}
