package beldetia.marvin.paint.internal.bond;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics.RingData;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics.RingDataCalculator;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Draws the aromatic rings of a molecule, the smallest rings all of whose bonds are aromatic, as
 * polygons of single lines with a circle inside. The bonds of these rings are marked with the
 * aromatic ring bond property, so that the other painters of bonds draw them as single lines too.
 */
public class AromaticRingPainter {

    private final MolPainterCommon common;
    private final double scale;
    private final GraphicalPointCalculator gpCalc;
    private final ColorCollection colors;
    private final FogCalculator fogCalculator;
    private final Set<MolBond> ringBonds = new HashSet<>();
    private final List<List<MolBond>> rings = new ArrayList<>();
    private final List<List<DPoint3>> ringVertexes = new ArrayList<>();

    public AromaticRingPainter(MoleculeGraph molgraph, MolPainterCommon common, double scale,
            GraphicalPointCalculator gpCalc, ColorCollection colors, FogCalculator fogCalculator) {
        this.common = common;
        this.scale = scale;
        this.gpCalc = gpCalc;
        this.colors = colors;
        this.fogCalculator = fogCalculator;
        // A null or empty molecule leaves all sets empty, so paintRings draws nothing and no bond
        // property is touched.
        if (molgraph != null && !molgraph.isEmpty()) {
            findAromaticRings(molgraph);
        }
    }

    private void findAromaticRings(MoleculeGraph molgraph) {
        // Each ring is a cycle of atom indexes; the last atom also bonds back to the first.
        for (int[] ring : molgraph.getSSSR()) {
            List<MolBond> bonds = new ArrayList<>();
            List<DPoint3> vertexes = new ArrayList<>();
            for (int i = 0; i < ring.length; i++) {
                vertexes.add(molgraph.getAtom(ring[i]).getLocation());
                // The index wraps to 0, so a ring of n atoms checks n bonds, the closing one
                // included.
                MolBond bond = findBond(molgraph.getAtom(ring[i]), molgraph.getAtom(ring[(i + 1) % ring.length]));
                // One missing or non-aromatic bond rejects the whole ring; partial rings are never
                // stored.
                if (bond == null || bond.getType() != MolBond.AROMATIC) {
                    bonds = null;
                    break;
                }
                bonds.add(bond);
            }
            // rings and ringVertexes are added together, so index r refers to the same ring in
            // both.
            if (bonds != null) {
                rings.add(bonds);
                ringVertexes.add(vertexes);
                ringBonds.addAll(bonds);
            }
        }
        // Every bond is visited, so a mark left by an earlier run is removed once the bond is no
        // longer in such a ring.
        for (MolBond bond : molgraph.getBondArray()) {
            String key = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_AROMATIC_RING_BOND.toString();
            if (ringBonds.contains(bond)) {
                bond.putProperty(key, Boolean.TRUE);
            } else if (bond.getProperty(key) != null) {
                bond.removeProperty(key);
            }
        }
    }

    /**
     * Returns the first bond of a1 that leads to a2, or null.
     */
    private static MolBond findBond(MolAtom a1, MolAtom a2) {
        for (int i = 0; i < a1.getBondCount(); i++) {
            if (a1.getBond(i).getOtherAtom(a1) == a2) {
                return a1.getBond(i);
            }
        }
        return null;
    }

    /** @return whether the bond belongs to a ring drawn with a circle */
    public boolean isRingBond(MolBond bond) {
        return ringBonds.contains(bond);
    }

    /**
     * Paints the circles of the rings; none in spacefill style, which draws no bonds.
     *
     * @param flatness the flattening tolerance of the circles' outline, in pixels
     */
    public void paintRings(Graphics2D g, double flatness) {
        if (rings.isEmpty() || common.getRenderingStyle() == RenderingStyle.SPACEFILL) {
            return;
        }
        // Stroke and paint are set on a copy, so the caller's graphics keeps its own.
        Graphics2D graphics = (Graphics2D) g.create();
        double lineThickness = common.getLineThicknessForScale(scale);
        for (int r = 0; r < rings.size(); r++) {
            List<MolBond> ring = rings.get(r);
            Stack<MolBond> bonds = new Stack<>();
            // The calculator takes one bond off the stack for the document, so it is given twice.
            bonds.addAll(ring);
            bonds.push(ring.get(0));
            RingData data = new RingDataCalculator(gpCalc, bonds, ringVertexes.get(r), colors, common, fogCalculator)
                    .getRingData();
            // A thickness from the ring data is in scale units and converted here; otherwise the
            // normal line thickness is used.
            double width = data.getThickness() != null ? data.getThickness() * scale : lineThickness;
            graphics.setPaint(data.isSelected() ? colors.getSelectionColor() : data.getColor());
            graphics.setStroke(new BasicStroke((float) width));
            Path2D.Double circle = new Path2D.Double();
            // The floor keeps the tolerance positive; a negative flatness makes the flattening
            // iterator throw.
            circle.append(data.getEllipse(common.getBondSpacing(), lineThickness).getPathIterator(null, Math.max(flatness, 0.01)), false);
            graphics.draw(circle);
        }
        graphics.dispose();
    }
}
