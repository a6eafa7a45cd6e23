package beldetia.marvin.paint.internal.bounds;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.moleculeutil.RingSearchUtil;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for deciding where and what should be painted when
 * calculating the place for the atom extra (elemental or sgroup) label see {@link ExtraLabelData}
 *
 * It calculates a position that avoids the bonds of the atom and the rings
 */
class ExtraLabelCalculator {

    private final MolPainterCommon         common;

    /**
     * For transforming the ring atom locations to graphical coordinates
     */
    private final MolPainterTransformations transformations;

    /**
     * for speeding up the calculation of the position of atom extra labels
     * we store the area of all rings once
     */
    private Area    moleculeArea;

    ExtraLabelCalculator(MolPainterCommon common, MolPainterTransformations transformations) {
        this.common = common;
        this.transformations = transformations;
        moleculeArea = null;
    }

    /**
     * Calculates the where this atom extra label should be painted see {@link ExtraLabelData} for details on
     * how this location is calculated
     *
     * @param atom
     *            atom to be painted, which has ExtraLabel or Element Label
     * @param extraLabels
     *            actual text of extra label
     * @param colors
     *            color store for default colors, are overwritten by extra label
     *            specific color if set
     * @param symGraphBounds
     *            the bounding box on the symbolic graph surrounding the
     *            graphical representation of the atom (without the possible
     *            extra/element label)
     * @param scale
     *            is needed for the calculation of the correctly BallStick
     *            location for the extra label
     */
    public List<ExtraLabelData> calculateExtraLabelsToPaint(final MolAtom atom, final String extraLabels,
                                                            final ColorCollection colors,
                                                            final Rectangle2D symGraphBounds,
                                                            final FontSettings fontSettings, final double scale) {
        final List<ExtraLabelData> list = new ArrayList<>();

        // Extra labels are drawn at 80% of the atom font size. For example, a 12pt font gives
        // 9.6pt.
        final FontSettings smallerFontSettings =
            FontSettingsFactory.buildFromGraphicalFonts(fontSettings.getFont().deriveFont(fontSettings.getFont().getSize2D()*0.8f), null);


        final TeXGraphicsConfiguration labeCoreConf = new TeXGraphicsConfiguration(atom, extraLabels, smallerFontSettings, LabelPosition.CENTER);
        final TeXGraphics labCoreGraphics = TeXGraphicsFactory.getTeXGraphics(labeCoreConf);
        final DPoint3 labCenter = new DPoint3(symGraphBounds.getCenterX(), symGraphBounds.getCenterY(), 0);
        final Point2D extraLabelCenterPosition = getAtomExtraLabelPoisiton(atom, symGraphBounds, labCoreGraphics.getBounds2D(new Point2D.Double()), labCenter, scale);

        final String extraLabelOnly = atom.getExtraLabel();
        // The label is split only when the text is empty or consists exactly of the atom's own
        // extra label wrapped in the TeX braces "\{…}". Any other text is drawn as one block in
        // the scheme color.
        if (extraLabels.equals("") || extraLabels.equals("\\{" + extraLabelOnly + "}")) {
            // simple case: the extra label is only the atom's own extra label
            if (extraLabelOnly != null && !"".equals(extraLabelOnly)) {
                if (extraLabelOnly.indexOf("|") == -1) {
                    // No alternating segments in the extra label; simply print
                    // the label
                    final TeXGraphicsConfiguration labText1Conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabelOnly + "}", smallerFontSettings, LabelPosition.CENTER);

                    // for this config get the own color of this part out from atom
                    final Color c = getExtraLabelColor(atom, 0, colors);

                    list.add(new ExtraLabelData(labText1Conf, c, extraLabelCenterPosition));
                } else { // if the extra label contains the '|' character the text is alternating
                    // There are alternating segments in the extra label; first of all, print them separately
                    final int idx = extraLabelOnly.indexOf("|");

                    // 1st letterstring
                    final TeXGraphicsConfiguration labText1Conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabelOnly.substring(0, idx) + "}", smallerFontSettings, LabelPosition.CENTER);
                    // for this config get the own color of this part out from atom
                    Color c = getExtraLabelColor(atom, 0, colors);
                    list.add(new ExtraLabelData(labText1Conf, c, extraLabelCenterPosition));
                    // ;
                    final TeXGraphicsConfiguration labText2Conf = new TeXGraphicsConfiguration(atom, "\\{;}", smallerFontSettings, LabelPosition.CENTER);

                    final double label1_width = TeXGraphicsFactory.getTeXGraphics(labText1Conf).getBounds2D(new Point2D.Double()).getWidth();
                    final double label2_width = TeXGraphicsFactory.getTeXGraphics(labText2Conf).getBounds2D(new Point2D.Double()).getWidth();

                    // The separator is centered right after the first segment, half of each width
                    // from the shared center. For example, widths 20 and 6 put it 13 units to the
                    // right.
                    final Point2D labText2Loc = new Point2D.Double(extraLabelCenterPosition.getX() + label1_width / 2.0 + label2_width / 2.0, extraLabelCenterPosition.getY());

                    list.add(new ExtraLabelData(labText2Conf, colors.getForeground(), labText2Loc));

                    // 2nd letterstring
                    final TeXGraphicsConfiguration labText3Conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabelOnly.substring(idx + 1) + "}", smallerFontSettings, LabelPosition.CENTER);
                    // for this config get the own color of this part out from atom
                    c = getExtraLabelColor(atom, 1, colors);

                    final double label3Width = TeXGraphicsFactory.getTeXGraphics(labText3Conf).getBounds2D(new Point2D.Double()).getWidth();

                    // The second segment follows the separator, plus a fixed gap of 10.
                    final Point2D labText3Loc = new Point2D.Double(extraLabelCenterPosition.getX() + label1_width / 2.0 + label2_width + label3Width/ 2.0 + 10, extraLabelCenterPosition.getY());
                    list.add(new ExtraLabelData(labText3Conf, c, labText3Loc));
                }
            }
        } else {
            // the extra label has other content: it is painted as a whole
            list.add(new ExtraLabelData(labeCoreConf, getExtraLabelColor(colors), extraLabelCenterPosition));
        }

        return list;
    }

    private Color getExtraLabelColor(final ColorCollection colors) {
        final String colorScheme = common.getColorScheme();
        // The "mono" color scheme selects the monochrome extra-label color.
        if (colorScheme.equals("mono")) {
            return colors.getExtraLabelColorMonochrome();
        } else {
            return colors.getExtraLabelColor();
        }
    }

    private Color getExtraLabelColor(final MolAtom atom, final int labelNumber, final ColorCollection colors) {
        final int extraLabelColor = atom.getExtraLabelColor(labelNumber);
        // A color value of 0 means the atom has no color of its own, so the scheme color is used
        // instead.
        if (extraLabelColor == 0) {
            return getExtraLabelColor(colors);
        } else {
            return new Color(extraLabelColor);
        }
    }

    private Point2D getAtomExtraLabelPoisiton(MolAtom atom, Rectangle2D atomLabelRect, Rectangle2D atomExtraLabelRect, DPoint3 atomPosition, double scale) {

        double toPaintPositionX = atomPosition.x;
        double toPaintPositionY = atomPosition.y;
        double realAngle = 0.0;


        if (atom.getBondCount() > 0) {
            final double atomLabelHeight = 0.6 * atomLabelRect.getHeight();
            final double atomLabelWidth = 0.6 * atomLabelRect.getWidth();

            final double atomExtraLabelHeight = atomExtraLabelRect.getHeight();
            final double atomExtraLabelWidth = atomExtraLabelRect.getWidth();

            // get an angle where we could paint the extra label to avoid bonds
            // from the atom
            final double[] angleWithLargestDiff = GeomUtil.getLargestBondAngle2D(atom);
            final double largestBondAngle = angleWithLargestDiff[0];
            final double largestBondAngleDiff = angleWithLargestDiff[1];

            // The label is aimed at the middle of the widest gap between bonds. If there are free
            // attachment points, it is pushed a further quarter of the gap onward.
            realAngle = largestBondAngle + largestBondAngleDiff / 2.0;
            if (!SgroupUtilShadow.getFreeAttachmentPoints(atom).isEmpty()) {
                realAngle = realAngle + largestBondAngleDiff / 4.0;
            }
            // this is the distance from the atom center (the ellipse will be a bit bigger)
            final double radiusOval = (atomLabelHeight * atomLabelWidth) / (Math.sqrt(Math.pow(atomLabelWidth, 2.0) * Math.pow(Math.sin(realAngle), 2.0) + Math.pow(atomLabelHeight, 2.0) * Math.pow(Math.cos(realAngle), 2.0)));

            final double defaultRadius = atomExtraLabelHeight * 0.5;
            final double radius = Math.max(defaultRadius, radiusOval);

            // the initial angle
            double ringCheckedAngle = Double.NEGATIVE_INFINITY;
            // Each retry turns by a full circle divided by the bond count. For example, 3 bonds
            // give 120° steps, and the angle is kept within (-π, π].
            final double shift = 2 * Math.PI / atom.getBondCount();
            final double defToX = toPaintPositionX;
            final double defToY = toPaintPositionY;

            // The ring area is built once and kept until reset. It is in graphical coordinates, so
            // it must be reset when the molecule or the transformation changes.
            if (moleculeArea == null) {
                moleculeArea = getMoleculeArea(atom.getParent());
            }

            // limits the number of tried angles while the label falls into a ring
            int ringCheckLimit = 6;
            // The first pass always runs. Further passes run only while the label center falls
            // inside a ring and the angle differs from the start angle by more than 0.1, and there
            // are at most 6 tries. If all of them fail, the last position is used.
            while ((ringCheckedAngle == Double.NEGATIVE_INFINITY || (moleculeArea.contains(toPaintPositionX + atomExtraLabelRect.getCenterX(), toPaintPositionY + atomExtraLabelRect.getCenterY()) && Math.abs(ringCheckedAngle - realAngle) > 0.1)) && ringCheckLimit > 0) {
                toPaintPositionX = defToX;
                toPaintPositionY = defToY;
                if (ringCheckedAngle == Double.NEGATIVE_INFINITY) {
                    ringCheckedAngle = realAngle;
                }

                toPaintPositionX = toPaintPositionX + radius * Math.cos(ringCheckedAngle);
                toPaintPositionX +=  calcHorizontalDelta(atomExtraLabelWidth, ringCheckedAngle);
                toPaintPositionY += calcVerticalDelta(atomExtraLabelHeight, ringCheckedAngle);
                toPaintPositionY = toPaintPositionY - radius * Math.sin(ringCheckedAngle);


                ringCheckedAngle = ringCheckedAngle + shift;
                if (ringCheckedAngle > Math.PI) {
                    ringCheckedAngle = ringCheckedAngle - 2 * Math.PI;
                }

                ringCheckLimit--;
            }
        } else { // bond number is 0
            // An atom with no bonds puts its label one label height below the atom center.
            toPaintPositionY = atomPosition.y + atomExtraLabelRect.getHeight();
        }

        // Ball-and-stick mode pushes the label out by half the scaled ball radius along realAngle.
        // For an atom with no bonds, realAngle is 0, so the shift goes to the right.
        if (RenderingStyle.get(common.getDispopts()).equals(RenderingStyle.BALLSTICK)) {
            // if atom is ballsticked the label is moved out of the ball:
            // the radius of the ball is added along the label angle
            final double spaceFillRadius = (common.getBallRadius() * scale) / 2;
            // setting this diff to the original coordinates
            toPaintPositionX = toPaintPositionX + Math.cos(realAngle) * spaceFillRadius;
            toPaintPositionY = toPaintPositionY - Math.sin(realAngle) * spaceFillRadius;
        }

        return new Point2D.Double(toPaintPositionX, toPaintPositionY);
    }

    /**
     * The vertical offset is zero on the diagonals and reaches half the label height along the
     * axes. It moves up for angles in the upper half-plane.
     */
    private double calcVerticalDelta(double atomExtraLabelHeight, double angle) {
        final boolean up = Math.sin(angle) > 0.0;
        if (up) {
            return -0.5 * atomExtraLabelHeight * Math.abs(Math.abs(Math.sin(angle + Math.PI/4.0)) - Math.abs(Math.cos(angle + Math.PI/4.0)));
        } else {
            return 0.5 * atomExtraLabelHeight * Math.abs(Math.abs(Math.sin(angle + Math.PI/4.0)) - Math.abs(Math.cos(angle + Math.PI/4.0)));
        }
    }

    /**
     * The horizontal offset moves the label away from the atom by half its width, weighted by
     * |cos(angle)|.
     */
    private double calcHorizontalDelta(double atomExtraLabelWidth, double angle) {
        final boolean right = Math.cos(angle) > 0.0;
        if (right) {
            return 0.5 * atomExtraLabelWidth * Math.abs(Math.cos(angle));
        } else {
            return -(0.5 * atomExtraLabelWidth * Math.abs(Math.cos(angle)));
        }
    }

    private Area getMoleculeArea(MoleculeGraph molecule) {
        final Area area = new Area();
        // The ring search runs on a clone of the molecule.
        final MoleculeGraph mol = molecule.clone();
        int[][] ringSet = RingSearchUtil.getAromaticSSSR(mol, 1);
        area.add(getAreaForRingSet(mol, ringSet));
        ringSet = RingSearchUtil.getAliphaticSSSR(mol, 1);
        area.add(getAreaForRingSet(mol, ringSet));
        return area;
    }

    private Area getAreaForRingSet(MoleculeGraph fragment, int[][] ringSet) {
        final Area area = new Area();
        for (final int[] ring : ringSet) {
            // for each ring get an path!
            final Path2D path = new GeneralPath();
            for (final int atomIdx : ring) {
                final DPoint3 graphicalLocation = new DPoint3(fragment.getAtom(atomIdx).getLocation());
                transformations.transform(graphicalLocation);
                // The first ring atom starts the path and the rest are joined by lines. Area
                // closes each path implicitly.
                if (path.getCurrentPoint() != null) {
                    path.lineTo(graphicalLocation.x, graphicalLocation.y);
                } else {
                    path.moveTo(graphicalLocation.x, graphicalLocation.y);
                }
            }
            area.add(new Area(path));
        }
        return area;
    }

    public void reset() {
        moleculeArea = null;
    }

}
