/*
 * Gathers the reaction-arrow candidates from the document of a molecule graph once, at
 * construction, and returns the leftmost one on request. Dedicated MRArrow objects take priority,
 * and plain polylines are used only when the document holds no MRArrow.
 */
package beldetia.marvin.modules.reaction;

import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.List;

public class ArrowCollection {
    private final MoleculeGraph mGraph;
    private final List<MPolyline> arrows;
    private final List<MRArrow> mrArrows;

    public ArrowCollection(MoleculeGraph mg) {
        mGraph = mg;
        arrows = new ArrayList<MPolyline>();
        mrArrows = new ArrayList<MRArrow>();
        collectArrows();
    }

    private void collectArrows() {
        MDocument md = mGraph.getDocument();
        // With no document, both lists stay empty and getFirstArrow returns null.
        if (md == null) {
            return;
        }
        for (MObject mo : md.getAllObjects()) {
            // The MRArrow test must come first: an MRArrow is also an MPolyline (it is added to an
            // MPolyline list below), so it would otherwise be filed as a plain polyline.
            if (mo instanceof MRArrow) {
                mrArrows.add((MRArrow) mo);
            } else if ((mo instanceof MPolyline) && couldBeReactionArrow((MPolyline) mo)) {
                arrows.add((MPolyline) mo);
            }
        }
    }

    public MPolyline getFirstArrow() {

        if (mrArrows.size() != 0) {
            return findFirstArrow(new ArrayList<MPolyline>(mrArrows));
        }

        return findFirstArrow(arrows);
    }

    /** have to iterate all arrows, if we want to ensure the "true" first arrow */
    private MPolyline findFirstArrow(List<MPolyline> arrows) {
        if (arrows.size() == 0) {
            return null;
        }
        MPolyline first = arrows.get(0);
        for (int i = 1; i < arrows.size(); i++) {
            MPolyline toCheck = arrows.get(i);
            // The leftmost arrow is judged only by the x of each arrow's first point. On equal x,
            // the earlier arrow in the list is kept.
            if (toCheck.getPoint(0).getLocation().x < first.getPoint(0).getLocation().x) {
                first = toCheck;
            }
        }
        return first;
    }

    public static boolean couldBeReactionArrow(MPolyline mp) {

        ArrowRepresentation representation = ArrowRepresentationFactory.createFor(mp);
        return representation != null && representation.isAvailableForReaction();
    }
}
