/*
 * Draws the S-group decorations of a molecule onto a Graphics2D: attachment-point labels, corner
 * brackets with their subscript and superscript, repeating-unit scripts and the text of data
 * S-groups. paintBrackets is the entry point for everything except attachment points. It sends
 * R-group molecules through their members and root, and other molecules straight to the
 * per-molecule loop. That loop draws brackets for S-groups whose brackets are visible and data
 * text for each DataSgroup. Positions come from Calculations in molecule coordinates and are
 * mapped to screen pixels by the shared MolPainterTransformations, while fonts and colors come
 * from the GlobalPainterContext given at construction.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.AttachmentpointsAtomCollector;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.SGroupAttachmentPointContext;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.paint.AttachmentPointPainter;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.position.calculation.AttachmentPointPositionCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SgroupPainter {

    private final GlobalPainterContext painterContext;
    private final MoleculeStates moleculeStates;
    private final Calculations calculations;
    private final MolPainterCommon common;
    private final PaintSettings paintSettings;
    private final MolPainterTransformations transformations;
    private final TextPainter textPainter;

    /**
     * The context, settings and transformations fetched here are kept for the painter's lifetime,
     * so later changes in the context object are seen only if those getters return shared
     * instances.
     */
    SgroupPainter(GlobalPainterContext painterContext, MoleculeStates moleculeStates, Calculations calculations) {
        this.painterContext = painterContext;
        this.moleculeStates = moleculeStates;
        this.calculations = calculations;
        this.common = painterContext.getCommon();
        this.paintSettings = painterContext.getPaintSettings();
        this.transformations = painterContext.getTransformations();
        this.textPainter = new TextPainter(painterContext);
    }

    /**
     * Does nothing unless attachment points are visible. It draws on a copy of the graphics, so
     * the font set here does not leak to the caller, and disposes that copy at the end.
     */
    void paintSGroupAttachmentPoints(Graphics2D graphics, MoleculeGraph moleculeGraph) {
        if (common.areAttachmentPointsVisible()) {
            final Graphics2D localGraphics = (Graphics2D) graphics.create();
            final Font font = painterContext.getFontSettings(localGraphics).getFont();
            localGraphics.setFont(font);

            // Maps each atom that carries attachment points to the list of its attachment-point
            // numbers.
            final Map<MolAtom, List<Integer>> atomsWithAttachmentPoint = new AttachmentpointsAtomCollector(moleculeGraph).getAtoms();

            final SGroupAttachmentPointContext context = new SGroupAttachmentPointContext(
                    localGraphics,
                    paintSettings,
                    common,
                    transformations,
                    moleculeGraph
            );

            final AttachmentPointPositionCalculator positionCalculator = new AttachmentPointPositionCalculator(context);
            final AttachmentPointPainter attachmentPointPainter = new AttachmentPointPainter(painterContext, context, positionCalculator);

            for (Map.Entry<MolAtom, List<Integer>> entry : atomsWithAttachmentPoint.entrySet()) {
                final MolAtom atom = entry.getKey();
                final List<Integer> attachmentPoints = entry.getValue();
                final Area atomArea = calculations.createAtomLabelArea(atom, moleculeGraph.getDocument());
                // The calculator and the painter read the same context object, so it must be
                // updated with this atom's label area and point list before paintTo; otherwise the
                // previous atom's values would be used.
                context.updateContext(atomArea, attachmentPoints);
                attachmentPointPainter.paintTo(new LabelingSubject(atom));
            }

            localGraphics.dispose();
        }
    }

    /**
     * The RgMolecule test must come first because an RgMolecule also passes as a Molecule and
     * would otherwise skip its R-group members.
     */
    void paintBrackets(final Graphics2D g, final Molecule molecule) {
        if (molecule instanceof RgMolecule) {
            paintSgroupBracketsForRgroup(g, (RgMolecule) molecule);
        } else if (molecule.getSgroupCount() > 0) {
            paintSgroupBrackets(g, molecule);
        }
    }

    /**
     * Member graphs are visited from the last R-group and last member backwards, and only those
     * that are Molecule instances are painted. The root is painted even when R-group definitions
     * are hidden.
     */
    private void paintSgroupBracketsForRgroup(final Graphics2D g, final RgMolecule rgMolecule) {
        if (common.isRgDefinitionVisible()) {
            for (int i = rgMolecule.getRgroupCount() - 1; i >= 0; --i) {
                for (int j = rgMolecule.getRgroupMemberCount(i) - 1; j >= 0; --j) {
                    final MoleculeGraph memberGraph = rgMolecule.getRgroupMemberG(i, j);

                    if (memberGraph instanceof Molecule) {
                        final Molecule molecule = (Molecule) memberGraph;
                        if (molecule.getSgroupCount() >= 0) {
                            paintSgroupBrackets(g, molecule);
                        }
                    }
                }
            }
        }
        if (rgMolecule.getRoot().getSgroupCount() >= 0) {
            paintSgroupBrackets(g, rgMolecule.getRoot());
        }
    }

    private void paintSgroupBrackets(final Graphics2D g, final Molecule m) {
        final int n = m.getSgroupCount();
        if (n > 0) {
            // The foreground color is set once on the caller's graphics and stays in effect for
            // every S-group drawn in this loop.
            g.setColor(paintSettings.getColors().getForeground());
            for (int i = 0; i < n; ++i) {
                Sgroup sgroup = m.getSgroup(i);
                if (sgroup.isBracketVisible()) {
                    paintSgroupBrackets(g, sgroup);
                }
                // Data text is drawn independently of bracket visibility, so a data S-group with
                // hidden brackets still shows its data.
                if (sgroup instanceof DataSgroup) {
                    paintDataSgroup(g, (DataSgroup) sgroup);
                }
            }
        }
    }

    private void paintSgroupBrackets(final Graphics2D g, final Sgroup sg) {
        int x1 = 0, x2 = 0, y1 = 0, y2 = 0;

        if (!sg.hasBrackets()) {
            return;
        }

        // An S-group with no atoms gets nothing drawn, which also guards the bounds and script
        // lookups below.
        int idx = sg.getAtomCount() - 1;

        if (idx < 0) {
            return;
        }

        // A visible repeating unit only gets its subscript and superscript at the script position
        // of its stored brackets; the rest of this method is skipped.
        if (sg instanceof RepeatingUnitSgroup && sg.isVisible()) {
            paintSruScript(g, (RepeatingUnitSgroup) sg);
        } else {

            // Because && binds tighter than ||, this reads as: no stored brackets, or a MULTIPLE
            // group whose XState is 1. In either case the brackets are drawn around the children's
            // screen bounds.
            if (sg.getBracketCount() == 0
                    || sg.getSgroupType().equals(SgroupType.MULTIPLE)
                    && sg.getXState() == 1
            ) {
                Rectangle2D bounds;

                bounds = calculations.preCalcBoundsOfSgroupFromChildren(g, sg);
                if (bounds == null) {
                    return;
                }

                x1 = (int) bounds.getMinX();
                y1 = (int) bounds.getMinY();
                x2 = (int) bounds.getMaxX();
                y2 = (int) bounds.getMaxY();

                // The tick length is a tenth of the shorter side. For example, bounds 80 wide and
                // 40 high give dx = 4.
                final int dx = (int) Math.min(
                        bounds.getWidth() / 10.0,
                        bounds.getHeight() / 10.0
                );

                // The box is widened by 2 px on the left and 1 px on the other sides so the
                // brackets do not touch the enclosed drawing.
                x1 -= 2;
                y1--;
                x2 += 1;
                y2 += 1;

                // Three lines form the left bracket (top tick, vertical, bottom tick) and three
                // form the right one, with ticks pointing inward by dx.
                g.drawLine(x1 + dx, y1, x1, y1);
                g.drawLine(x1, y1, x1, y2);
                g.drawLine(x1, y2, x1 + dx, y2);
                g.drawLine(x2 - dx, y1, x2, y1);
                g.drawLine(x2, y1, x2, y2);
                g.drawLine(x2, y2, x2 - dx, y2);

            } else {

                // With stored brackets, only the script anchors are needed. x2 and y2 come from
                // the subscript point shifted 2 px right, and y1 from the superscript point raised
                // 1 px. A missing point leaves its coordinates at 0.
                final DPoint3 subp = DrawingUtil.getSubScriptPosition(sg);
                final DPoint3 superp = DrawingUtil.getSuperscriptPosition(sg);

                if (subp != null) {
                    transformations.transform(subp);
                    x2 = (int) subp.x + 2;
                    y2 = (int) subp.y;
                }

                if (superp != null) {
                    transformations.transform(superp);
                    y1 = (int) superp.y - 1;
                }
            }

            // The small font is set on the caller's graphics, not on a copy, so it stays in effect
            // after this call.
            g.setFont(painterContext.getFontSettings(g).getSmallFont());

            boolean circledCharge = common.isChargeWithCircle();

            // The superscript is an Area built at the origin. It is translated to just right of
            // and below the right bracket's top corner, (x2 + 1, y1 + 1), before filling.
            Area superScript = calculations.getSuperScript(sg, circledCharge, g);

            if (!(sg instanceof SuperatomSgroup)) {
                // paint the superscript (e.g. the charge) next to the bracket
                if (!superScript.isEmpty() && sg.isVisible()) {
                    g.fill(
                            calculations.getSuperScript(sg, circledCharge, g).createTransformedArea(
                                    AffineTransform.getTranslateInstance(
                                            x2 + 1,
                                            y1 + 1
                                    )
                            )
                    );
                }
            }

            String sgSubscript = calculations.getSgSubscriptForBracket(sg);

            if (sg instanceof AminoAcidSgroup) {
                MolAtom ma = ((AminoAcidSgroup) sg).getSuperAtom();
                sgSubscript = AtomLabeller.fixPeptideSymbol(sgSubscript, ma, common);
            }

            // Emptiness is tested on the S-group's own subscript with carets removed, while the
            // drawn text is the possibly adjusted bracket subscript.
            if (GeomUtil.removeCaret(sg.getSubscript()).length() != 0 && sg.isVisible()) {

                // The text is left-aligned and vertically centred on (x2 + 1, y2 - 1), just right
                // of the bracket's lower end.
                int al = Alignment.HALIGN_LEFT.getValue() | Alignment.VALIGN_CENTER.getValue();

                boolean clearBackground = !moleculeStates.isTransparent();

                // Superatom subscripts are parsed as SimpleTeX so their formatting is rendered;
                // all other types are drawn as plain text.
                if (sg instanceof SuperatomSgroup) {
                    SimpleTeXDocument doc = new SimpleTeXDocument(sgSubscript);
                    textPainter.drawText(g, x2 + 1, y2 - 1, al, sgSubscript, clearBackground, doc);
                } else {
                    textPainter.drawTextWithoutFormatting(g, x2 + 1, y2 - 1, al, sgSubscript, clearBackground);
                }
            }
        }
    }

    /**
     * Picks one of four placements in priority order: detached location, the first bracket's
     * second point, each atom position, and otherwise the parent's data location. A detached
     * setting wins even when brackets exist.
     */
    private void paintDataSgroup(final Graphics2D g, final DataSgroup dsg) {
        // store string or atom location temporarily
        DPoint3 p = new DPoint3();

        // use the parent sgroup when the data sgroup has no atoms
        final Sgroup sgroup = dsg.getAtomCount() == 0 && dsg.getParentSgroup() != null ? dsg.getParentSgroup() : dsg;

        if (dsg.isDataDetached()) {
            p = DataSgroupPaintingUtil.calcDataLocation(dsg);
            drawDataSgroupData(g, p, dsg); // detached mode
        } else if (sgroup.getBracketCount() != 0) {
            p = sgroup.getBrackets().get(0).getPoint(1).getLocation();
            drawDataSgroupData(g, p, dsg); // 'bracket' mode
        } else if (dsg.isVisible()) {
            // In attached mode the same text is drawn once per atom. The atoms come from the
            // parent S-group when the data group has none of its own.
            for (int i = 0; i < sgroup.getAtomCount(); i++) {
                final MolAtom atom = sgroup.getAtom(i);
                p.x = atom.getX();
                p.y = atom.getY();
                drawDataSgroupData(g, p, dsg); // 'attached' mode
            }
        } else {
            p = DataSgroupPaintingUtil.getParentDataLocation(dsg);
            if (p != null) {
                drawDataSgroupData(g, p, dsg); // paint non-visible 'bracket' mode
            }
        }
    }

    private void drawDataSgroupData(final Graphics2D g, final DPoint3 p, final DataSgroup dsg) {
        // The text is drawn on a copy in the regular font and in black, independent of the
        // foreground color set by the caller.
        final Graphics2D g2 = (Graphics2D) g.create();

        g2.setFont(painterContext.getFontSettings(g).getFont());
        g2.setColor(Color.BLACK);

        // The point is converted to screen coordinates in place and then advanced per line, so the
        // caller's DPoint3 is changed.
        transformations.transform(p);

        // A displayed-line limit of 0 means all lines. For example, 5 data lines with a limit of 3
        // draw 3.
        int i = dsg.getDataLineCount();
        int lim = dsg.getDisplayedLines();

        if (lim != 0 && i > lim) {
            i = lim;
        }

        for (int j = 0; j < i; ++j) {
            String s = dsg.getLineOnScreen(j);

            if (s.length() > 0) {
                s = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), s);
                final TeXGraphicsConfiguration tgc = new TeXGraphicsConfiguration(
                        null,
                        s,
                        painterContext.getFontSettings(g),
                        LabelPosition.CENTER
                );

                final TeXGraphics tg = TeXGraphicsFactory.getTeXGraphics(tgc);
                // The TeX-rendered height of the line is measured so that the baseline can be
                // placed half a line height below the current point.
                final double h = (tg.getBounds2D(new Point2D.Double())).getHeight();

                final double y = p.y + h / 2.0;

                textPainter.drawTextWithoutFormatting(
                        g2,
                        p.x,
                        y,
                        Alignment.HALIGN_LEFT.getValue(),
                        s,
                        false
                );
            }
            // The point moves down by one line height even for empty lines, so blank lines keep
            // their vertical spacing.
            p.y += painterContext.getFontSettings(g).getHeight(
                    s,
                    FontType.Normal
            );
        }

        g2.dispose();

    }

    /**
     * Among the script positions of all brackets, keeps the pair whose first point has the largest
     * x + y, which is the one furthest right and down on screen. For example, (80, 90) with a sum
     * of 170 beats (100, 50) with a sum of 150. The subscript is drawn at the first point and the
     * superscript at the second, each shifted 2 px right.
     */
    private void paintSruScript(final Graphics2D g,
                                final RepeatingUnitSgroup sg
    ) {
        int j;
        DPoint3 sc[], maxsc[] = null;
        ArrayList<MBracket> brackets = sg.getBrackets();

        for (j = brackets.size() - 1; j >= 0; --j) {
            sc = calculations.calcScriptPositions(
                    g,
                    brackets.get(j),
                    sg);
            if (maxsc == null) {
                maxsc = sc;
            } else if (sc != null && sc[0].x + sc[0].y > maxsc[0].x + maxsc[0].y) {
                maxsc = sc;
            }

        }
        if (maxsc != null) {
            final Graphics2D g2 = (Graphics2D) g.create();

            g2.setFont(painterContext.getFontSettings(g).getSmallFont());
            textPainter.drawString(
                    g2,
                    GeomUtil.removeCaret(sg.getSubscript()),
                    (int) (maxsc[0].x + 2),
                    (int) maxsc[0].y
            );
            g2.fill(calculations.getSuperScript(
                    sg,
                    common.isChargeWithCircle(),
                    g
                    ).createTransformedArea(
                    AffineTransform.getTranslateInstance(
                            maxsc[1].x + 2,
                            maxsc[1].y
                    )
                    )
            );

            g2.dispose();
        }

    }

}
