/*
 * Gathers the geometric work the painters need while painting. It converts between molecule and
 * graphical coordinates, gives bounds of molecules and Sgroups, and gives the places, text and
 * areas of atom labels, extra labels, lone pairs and bracket scripts. Methods that take a
 * Graphics2D use it for text measurement or drawing, so the caller must pass the graphics it
 * paints with.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.bounds.BoundCalculationSettings;
import beldetia.marvin.paint.internal.bounds.ExtraLabelData;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The calculations the painters ask for while painting: coordinates, bounds, label places and
 * areas, lone pairs and bracket scripts.
 */
interface Calculations {

    Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph moleculeGraph);

    Image getBallImage(MolAtom atom, MoleculeGraph molg, double mag);

    /** Molecule coordinates of a graphical point. */
    DPoint3 calcMolP(int x, int y);

    /**
     * Returns nothing, so its results reach the painter only through the graphics, the areas
     * passed in or the implementation's own state.
     */
    void calculateLonePairs(Graphics2D graphics, MoleculeGraph moleculeGraph, MolAtom atom, Area atomLabelArea,
            Area chargeSignArea);

    /** Graphical point of molecule coordinates. */
    Point getGraphicalIntCoordinates(double x, double y, double z);

    List<MolAtom[]> findIncipientBonds(MDocument doc);

    Rectangle2D preCalcBoundsOfSgroupFromChildren(Graphics2D graphics, Sgroup sgroup);

    String getSgSubscriptForBracket(Sgroup sgroup);

    DPoint3[] calcScriptPositions(Graphics2D graphics, MBracket bracket, RepeatingUnitSgroup repeatingUnitSgroup);

    double getBallRadiusOfAtom(MolAtom atom);

    Area getSuperScript(Sgroup sgroup, boolean circledCharge, Graphics2D graphics);

    /**
     * One form takes a point already in screen coordinates and the other takes an atom and its
     * document.
     */
    Area createAtomLabelArea(DPoint3 screenCoordinate);

    Area createAtomLabelArea(MolAtom atom, MDocument doc);

    void alignNameTextBox(Graphics2D graphics, MDocument doc);

    LabelPosition calculateLabelPosition(MolAtom atom);

    /**
     * Returns one ExtraLabelData for each piece of the extra label text that is to be drawn.
     */
    List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String extraLabel, ColorCollection colors,
            Rectangle2D bounds2D, FontSettings fontSettings, double scale);

    Rectangle2D calculateSimpleBoundsFor(MoleculeGraph moleculeGraph, BoundCalculationSettings settings);
}
