package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Calculates the graphical bounds of what is painted and keeps the painter's corner, scale and
 * screen so that a molecule fits into it.
 */
public interface MoleculeBoundProvider {

    /** The register whose reserved label places count in the bounds. */
    void setLabelRegister(LabelRegister labelRegister);

    /**
     * Whole document bounds come as an integer rectangle, unlike the double-precision bounds of a
     * single molecule.
     */
    Rectangle getBoundsFor(MDocument doc);

    Rectangle2D getBoundsFor(MoleculeGraph mol);

    Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph mol);

    Rectangle2D getSimpleBoundsFor(MoleculeGraph mol, BoundCalculationSettings settings);

    double[] preCalcBounds(MoleculeGraph mol, boolean issg);

    void setCorner(Point2D point);

    void setCentralized(boolean value);

    void setScale(double newScale);

    void setScreen(Dimension size);

    void updateBounds();

    void setBoundsFor(MoleculeGraph mol, boolean inToolbar);

    double getMaxScaleFor(Dimension d);

    Rectangle2D getBounds();

    Point2D getCorner();

    MolPainterCommon getMolPainterCommon();

    /**
     * Each returned entry is one piece of the extra label text, with its colour and centre. The
     * scale is passed in rather than taken from the provider.
     */
    List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String extraLabels, ColorCollection colors,
            Rectangle2D symGraphBounds, FontSettings fontSettings, double scale);
}
