/*
 * Wraps the molecule graphs of an R-group so hit feedback can highlight them. paintMarker works on
 * a copy of the graphics: for each molecule it fills a disc at every atom and highlights every
 * bond through BondPO, then lets RgroupPainter draw the bracket and highlight the label with the
 * same prepared graphics.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.RgroupPainter;
import beldetia.marvin.paint.internal.canvas.layers.HighlightDisplayConstants;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Context class for Rgroups
 */
public class RgroupPO extends PointedObject {
    /**
     * Stored as given; equals and hashCode delegate to the list, so they follow its elements in
     * order.
     */
    private final List<MoleculeGraph> rgroupMolecule;

    public RgroupPO(List<MoleculeGraph> rgroupMolecule) {
        this.rgroupMolecule = rgroupMolecule;
    }

    @Override
    public List<MoleculeGraph> getContainedObject() {
        return rgroupMolecule;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        return null;
    }

    @Override
    public void paintMarker(Graphics2D baseGraphics, MolPainterCommon common, MolPainterTransformations trans, MDocument currentDoc) {
        // A copy of the graphics keeps the stroke and colour set below from leaking back to the
        // caller.
        final Graphics2D g = (Graphics2D) baseGraphics.create();
        // The stroke width scales with the view; at scale 30 it is about 3.08 pixels.
        final float lineWidth = (float) (0.10266666666666667 * trans.getTransformScale());
        g.setStroke(new BasicStroke(lineWidth));

        g.setColor(HighlightDisplayConstants.RGROUP_HIGHLIGHT_COLOR);

        // Atoms are painted before bonds for each molecule, so bond highlights land on top of the
        // atom discs.
        for (MoleculeGraph molecule : rgroupMolecule) {
            highlightRgroupMoleculeAtoms(molecule, g, trans);
            highlightRgroupMoleculeBonds(molecule, g, common, trans);
        }

        // The bracket and label are painted once, after all molecules, and receive the graphics
        // already set to the highlight colour and stroke.
        RgroupPainter rgroupPainter = new RgroupPainter(rgroupMolecule,
                g,
                trans,
                common);
        rgroupPainter.paintBracket(currentDoc);
        rgroupPainter.highlightRgroupLabel();


        // Only the copy is released; baseGraphics stays usable by the caller.
        g.dispose();
    }

    private void highlightRgroupMoleculeAtoms(MoleculeGraph molecule, Graphics2D g, MolPainterTransformations trans) {
        // The disc radius scales with the view; at scale 30 it is 0.308 * 30 = 9.24 pixels.
        final double r = 0.308 * trans.getTransformScale();

        for (MolAtom atom : molecule.atoms()) {
            final Point2D point = trans.transform(atom.getLocation());
            g.fill(new Ellipse2D.Double(point.getX() - r, point.getY() - r, 2 * r, 2 * r));
        }
    }

    private void highlightRgroupMoleculeBonds(MoleculeGraph molecule, Graphics2D g, MolPainterCommon common, MolPainterTransformations trans) {
        // Each bond gets a temporary BondPO so its bond highlighting is reused with the same
        // graphics and transformation.
        for (MolBond bond : molecule.bonds()) {
            (new BondPO(bond)).highlightBond(g, common, trans);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RgroupPO rgroupPO = (RgroupPO) o;

        return rgroupMolecule != null ? rgroupMolecule.equals(rgroupPO.rgroupMolecule) : rgroupPO.rgroupMolecule == null;

    }

    @Override
    public int hashCode() {
        return rgroupMolecule != null ? rgroupMolecule.hashCode() : 0;
    }
}
