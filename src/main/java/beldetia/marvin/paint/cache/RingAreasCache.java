package beldetia.marvin.paint.cache;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Holds, for the atom being painted, the area of the rings (smallest set of smallest rings) it is
 * part of, in graphical coordinates, so that its small labels can be kept out of the rings. The
 * state belongs to the painting thread: {@link #updateRingArea} is called before each atom and
 * {@link #remove()} after the atoms of a paint.
 */
public final class RingAreasCache {

    private static final RingAreasCache INSTANCE = new RingAreasCache();

    /**
     * State is per thread, so concurrent painters do not share ring areas. remove() stops a pooled
     * thread from keeping a graph alive.
     */
    private final ThreadLocal<State> state = ThreadLocal.withInitial(State::new);

    private static final class State {
        private MoleculeGraph graph;
        private long grinvCC;
        private int[][] rings;
        private Area ringArea = new Area();
    }

    private RingAreasCache() {
    }

    public static RingAreasCache getInstance() {
        return INSTANCE;
    }

    /**
     * Calculates the ring area of the atom with the current transformations of the painter
     * context.
     */
    public void updateRingArea(GlobalPainterContext painterContext, MolAtom atom) {
        State s = state.get();
        // A fresh area on each call means an atom in no ring, or without a parent, never gets the
        // previous atom's area.
        s.ringArea = new Area();
        MoleculeGraph graph = atom.getParent();
        if (graph == null) {
            return;
        }
        // The rings are recomputed only when the graph object or its getGrinvCC value differs from
        // the stored one.
        if (s.graph != graph || s.grinvCC != graph.getGrinvCC()) {
            s.graph = graph;
            s.grinvCC = graph.getGrinvCC();
            s.rings = graph.getSSSR();
        }
        int atomIndex = graph.indexOf(atom);
        MolPainterTransformations transformations = painterContext.getTransformations();
        for (int[] ring : s.rings) {
            if (contains(ring, atomIndex)) {
                // This is a union, so an atom shared by fused rings gets all of its rings.
                s.ringArea.add(new Area(polygon(graph, ring, transformations)));
            }
        }
    }

    /**
     * @return the area of the rings of the last atom given to {@link #updateRingArea}; empty if
     *         it is in no ring
     */
    public Area getRingArea() {
        // This is the stored Area itself, so a caller that changes it changes what later callers
        // see until the next update.
        return state.get().ringArea;
    }

    /**
     * Forgets the state of the painting thread.
     */
    public void remove() {
        // After this, the next access on this thread starts from a new, empty state.
        state.remove();
    }

    private static boolean contains(int[] ring, int atomIndex) {
        for (int i : ring) {
            if (i == atomIndex) {
                return true;
            }
        }
        return false;
    }

    private static Path2D polygon(MoleculeGraph graph, int[] ring, MolPainterTransformations transformations) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < ring.length; i++) {
            // The vertex order follows the order of the atom indexes in the ring.
            Point2D p = transformations.transform(new DPoint3(graph.getAtom(ring[i]).getLocation()));
            if (i == 0) {
                path.moveTo(p.getX(), p.getY());
            } else {
                path.lineTo(p.getX(), p.getY());
            }
        }
        // Closing joins the last ring atom back to the first.
        path.closePath();
        return path;
    }
}
