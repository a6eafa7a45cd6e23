/*
 * Draws the fixed text "Absolute" next to molecules flagged as absolute-stereo. showAbsStereoLabel
 * is the entry point: it sends reactions, R-group structures and plain molecules to the pieces
 * that should be labelled. Each labelled piece goes through paintAbsStereoLabel, which asks
 * getStereoLabelRectangle for a position and hands the text to the shared StringPainter. Bounds
 * come from the shared Calculations, and the margin setting in MolPainterCommon is changed and
 * then restored around that call.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.bounds.BoundCalculationSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class AbsStereoPainter {

    private final MolPainterCommon common;
    private final StringPainter stringPainter;
    private final Calculations calculations;

    /**
     * Text drawn for every labelled piece; getStereoLabelRectangle measures it wrapped in
     * \bold{...}, so the measured size is that of the bold form.
     */
    public static final String ABS_STEREO_LABEL = "Absolute";

    AbsStereoPainter(MolPainterCommon mpc, StringPainter sp, Calculations calculations) {
        this.common = mpc;
        this.stringPainter = sp;
        this.calculations = calculations;
    }

    /**
     * Dispatch order matters: a molecule that belongs to a reaction is handled as the whole
     * reaction, even if it also implements the R-group interface. Plain molecules are labelled
     * only when they are non-empty and flagged, and neither the reaction path nor the plain path
     * consults a visibility setting.
     */
    void showAbsStereoLabel(FontSettings fontSettings, Graphics2D g, MoleculeGraph mol) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            showAbsStereoLabelForReaction(fontSettings, g, rxmol);
        } else {
            if (mol instanceof RgMoleculeGraphIface) {
                RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)mol;
                showAbsStereoLabelForRgMolecule(fontSettings, g, rgmol);
            } else if (!mol.isEmpty()) {
                if (mol.isAbsStereo()) {
                    paintAbsStereoLabel(fontSettings, g, mol);
                }
            }
        }
    }

    private void showAbsStereoLabelForReaction(FontSettings fontSettings, Graphics2D g, RxnMolecule rxmol) {
        // Walks component groups 0, 1 and 2 of the reaction; empty components are skipped before
        // the flag test.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < rxmol.getComponentCount(i); j++) {
                Molecule m = rxmol.getComponent(i, j);
                if (!m.isEmpty()) {
                    if (m.isAbsStereo()) {
                        paintAbsStereoLabel(fontSettings, g, m);
                    }
                }
            }
        }
    }

    private void showAbsStereoLabelForRgMolecule(FontSettings fontSettings, Graphics2D g, RgMoleculeGraphIface rgmol) {
        // Nothing is drawn for an R-group structure unless the absolute label is enabled; the root
        // goes back through showAbsStereoLabel, so its own kind decides how it is handled.
        if (common.isAbsLabelVisible()) {
            showAbsStereoLabel(fontSettings, g, rgmol.getRootG());
            if (common.isRgDefinitionVisible()) {
                showAbsStereoLabelForRGroups(fontSettings, g, rgmol);
            }
        }
    }

    private void showAbsStereoLabelForRGroups(FontSettings fontSettings, Graphics2D g, RgMoleculeGraphIface rgmol) {
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                MoleculeGraph m = rgmol.getRgroupMemberG(i, j);
                // Members are filtered by the flag here and then re-enter showAbsStereoLabel,
                // which tests the flag again for plain members.
                if (m.isAbsStereo()) {
                    showAbsStereoLabel(fontSettings, g, m);
                }
            }
        }
    }

    private void paintAbsStereoLabel(FontSettings fontSettings, Graphics2D g, MoleculeGraph mol) {
        Rectangle2D rect = getStereoLabelRectangle(fontSettings, mol);
        // Only the rectangle's corner is used, and the int casts truncate, so an x of 20.7 becomes
        // 20.
        stringPainter.drawString(g, ABS_STEREO_LABEL, (int) rect.getX(), (int) rect.getY());
    }

    Rectangle2D getStereoLabelRectangle(FontSettings fontSettings, MoleculeGraph mol) {
        // Margin is zeroed so the bounds fit the structure tightly, then set back to its previous
        // value once the bounds are known.
        double oldMargin = common.getMarginSize();
        common.setMarginSize(0.0);
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(false);
        settings.setCalcAbs(false);
        Rectangle2D r = calculations.calculateSimpleBoundsFor(mol, settings);
        common.setMarginSize(oldMargin);

        TeXGraphicsConfiguration tgc = new TeXGraphicsConfiguration(null, "\\bold{" + ABS_STEREO_LABEL + "}", fontSettings, LabelPosition.CENTER);
        TeXGraphics txg = TeXGraphicsFactory.getTeXGraphics(tgc);
        Rectangle2D bounds = txg.getBounds2D(new Point2D.Double());

        // Right-aligns the text with the structure's right edge and places it one text height
        // before the top edge: bounds x 10..50, y 20..60 with a 30 by 8 text give x 20, y 12.
        double xPos = r.getMaxX() - bounds.getWidth();
        double yPos = r.getMinY() - bounds.getHeight();

        // Only x and y depend on the text; width and height are copied from the structure bounds.
        Rectangle2D rect = new Rectangle2D.Double(xPos, yPos, r.getWidth(), r.getHeight());
        return rect;
    }

}
