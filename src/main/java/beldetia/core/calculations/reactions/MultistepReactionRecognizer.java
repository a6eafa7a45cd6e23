/*
 * Splits a drawing of a multistep reaction into one RxnMolecule per arrow, or returns a cloned
 * copy when the input already is a reaction. The document's arrows are collected, the main
 * molecule graph is cloned and split into fragments, and each fragment is placed only by the x
 * coordinate of its center. For each arrow, fragments behind the tail up to the nearest other
 * arrow become reactants, those between tail and head become agents, and those past the head up to
 * the nearest other arrow become products. Non-structure graphics in the same x bands are added to
 * the step's own document.
 */
package beldetia.core.calculations.reactions;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * All methods are static and there are no fields, so each helper gets the arrows, fragments and
 * centers it needs as arguments.
 */
public class MultistepReactionRecognizer {

    /**
     * Decomposes a molecule that is a multistep reaction scheme into several single step reactions.
     * A RxnMolecule is returned as a single cloned step.
     * Does the reverse of {@code MultistepReactionComposer#compose(java.util.List)}.
     */
    public static List<RxnMolecule> recognize(Molecule molecule) {
        List<RxnMolecule> singleStepsReactions;
        if (molecule instanceof RxnMolecule) {
            singleStepsReactions = new ArrayList<RxnMolecule>();
            singleStepsReactions.add((RxnMolecule) molecule.cloneMoleculeWithDocument());
        } else {
            // Any other molecule is split by reading its document's objects, so it needs a
            // document; a document with no arrows gives an empty list.
            singleStepsReactions = resolveHorizontalReactionStepsBasedOnArrow(molecule.getDocument());
        }
        return singleStepsReactions;
    }

    /**
     * If the reaction steps are horizontal to each other, and the agent is between the reactants and products.
     */
    private static List<RxnMolecule> resolveHorizontalReactionStepsBasedOnArrow(MDocument mdoc) {

        return resolveReactionSteps(mdoc, true);

    }

    /**
     * the agents are above or below the arrow.
     */
    private static List<RxnMolecule> resolveReactionPathWays(MDocument mdoc) {

        return resolveReactionSteps(mdoc, false);

    }

    private static List<RxnMolecule> resolveReactionSteps(MDocument mDocument, boolean linear) {

        // One step is built per arrow in this list's order, so that order is the order of the
        // returned steps.
        List<MPolyline> arrows = getArrows(mDocument);

        List<RxnMolecule> singleStepReactions = new ArrayList<RxnMolecule>();

        // Fragments are taken from a clone of the main graph rather than the graph itself;
        // molecules[i] and the center computed below at index i describe the same fragment.
        Molecule[] molecules = mDocument.getMainMoleculeGraph().clone().findFrags(Molecule.class, 1);

        DPoint3[] moleculeCenterOfMass = getMoleculeCenterOfMasses(molecules);

        // Placement uses x only, so one fragment can land in two steps: with arrows at x 10 to 14
        // and 20 to 24, a center at x 17 is a product of the first step and a reactant of the
        // second, and the same Molecule object is handed to both.
        for (int i = 0; i < arrows.size(); i++) {
            RxnMolecule reactionStep = new RxnMolecule();
            // attaches a new document to the reaction step
            new MDocument(reactionStep);
            // Each phase works out its own x band from the arrow list, and reactant, agent and
            // product fragments go into reactionStep with roles 0, 2 and 1.
            handleReactants(arrows, linear, molecules, moleculeCenterOfMass, i, reactionStep, mDocument);
            handleAgents(arrows.get(i), mDocument, molecules, moleculeCenterOfMass, i, reactionStep);
            handleProducts(arrows, linear, molecules, moleculeCenterOfMass, i, reactionStep, mDocument);
            singleStepReactions.add(reactionStep);
        }
        return singleStepReactions;
    }

    /**
     * The bounds are computed here for the fragments and again inside addReactantObjects from the
     * same arrow, so both selections use the same band.
     */
    private static void handleReactants(List<MPolyline> arrows, boolean linear, Molecule[] molecules, DPoint3[] moleculeCenterOfMass, int i, RxnMolecule reactionStep, MDocument mDocument) {
        double[] bounds = getBoundsForReactant(i, arrows);
        addReactants(arrows, molecules, moleculeCenterOfMass, i, reactionStep, bounds);
        addReactantObjects(mDocument, i, reactionStep, arrows);
    }

    /**
     * Role 0 is passed to addComponent for each fragment in the reactant band, in fragment order.
     */
    private static void addReactants(List<MPolyline> arrows, Molecule[] molecules, DPoint3[] moleculeCenterOfMass, int i, RxnMolecule reactionStep, double[] bounds) {
        List<Molecule> reactants = getReactants(i, moleculeCenterOfMass, molecules, bounds);
        for (Molecule m : reactants) {
            // 0: reactant
            reactionStep.addComponent(m, 0);
        }
    }

    /**
     * Graphics whose first point lies in the reactant band are added to the step's document;
     * MChemicalStruct objects are skipped, since structures enter the step as fragments through
     * addReactants.
     */
    private static void addReactantObjects(MDocument mdoc, int i, RxnMolecule reactionStep, List<MPolyline> arrows) {
        double[] bounds = getBoundsForReactant(i, arrows);
        List<MObject> graphicalObjects = getReactantGraphicalObjects(i, bounds, mdoc.getAllObjects());
        for (MObject obj : graphicalObjects) {
            MDocument singleDoc = reactionStep.getDocument();
            if (!(obj instanceof MChemicalStruct)) {
                singleDoc.addObject(obj);
            }
        }
    }

    /**
     * bounds[0] is the tail x and bounds[1] the nearest arrow point behind it, so for a
     * left-to-right arrow the test keeps centers strictly between them. Example: bounds {10, 4}
     * accept a center at 7, but a center at exactly 10 is not a reactant; it counts as an agent
     * instead.
     */
    private static List<Molecule> getReactants(int idx, DPoint3[] moleculeCenterOfMass, Molecule[] molecules, double[] bounds) {
        List<Molecule> moleculeList = new LinkedList<Molecule>();
        for (int i = 0; i < moleculeCenterOfMass.length; i++) {
            double x = moleculeCenterOfMass[i].x;
            if (x < bounds[0] && bounds[1] < x) {
                moleculeList.add(molecules[i]);
            }
        }
        return moleculeList;
    }

    /**
     * Keeps centers in the half-open span from tail x to head x; a center exactly at head x is
     * neither an agent nor a product, because products need x strictly above the head.
     */
    private static List<Molecule> getAgents(int idx, double[] arrowBounds, DPoint3[] moleculeCenterOfMass, Molecule[] molecules) {
        List<Molecule> moleculeList = new LinkedList<Molecule>();

        for (int i = 0; i < moleculeCenterOfMass.length; i++) {
            double x = moleculeCenterOfMass[i].x;
            if (isBetween(x, arrowBounds)) {
                moleculeList.add(molecules[i]);
            }
        }
        return moleculeList;
    }

    /**
     * Keeps centers strictly between head x and the nearest arrow point ahead of it; when no arrow
     * lies ahead the upper limit is Double.MAX_VALUE, so everything past the head qualifies.
     */
    private static List<Molecule> getProducts(int idx, List<MPolyline> arrows, DPoint3[] moleculeCenterOfMass, Molecule[] molecules, double[] bounds) {
        List<Molecule> moleculeList = new LinkedList<Molecule>();

        for (int i = 0; i < moleculeCenterOfMass.length; i++) {
            double x = moleculeCenterOfMass[i].x;
            if (bounds[0] < x && x < bounds[1]) {
                moleculeList.add(molecules[i]);
            }
        }
        return moleculeList;
    }

    /**
     * The arrow vector is reversed so getClosestArrowEnd looks behind the tail. Example: tail
     * (10,0) and head (14,0) give direction x -4; another arrow with points at x 0 and 4 scores
     * (0-10)/-4 = 2.5 and (4-10)/-4 = 1.5, so x 4 wins and the bounds are {10, 4}.
     */
    private static double[] getBoundsForReactant(int idx, List<MPolyline> arrows) {

        MPolyline arrow = arrows.get(idx);

        DPoint3 head = getArrowHead(arrow).getLocation();
        DPoint3 tail = getArrowTail(arrow).getLocation();

        DPoint3 direction = head.clone();
        direction.subtract(tail);

        direction.scale(-1);
        DPoint3 nextArrowPoint = getClosestArrowEnd(tail, direction, idx, arrows);

        // With no arrow behind this one, the band reaches to -Double.MAX_VALUE, so every fragment
        // behind the first tail is a reactant.
        if (nextArrowPoint == null) {
            nextArrowPoint = new DPoint3(-Double.MAX_VALUE, 0, 0);
        }

        // Only x values are kept; y plays no part, so items stacked above or below each other in
        // the band all count.
        double[] bounds = new double[]{tail.x, nextArrowPoint.x};

        return bounds;
    }

    /**
     * Mirrors the reactant bounds forward from the head: with head x 14, direction x 4 and a next
     * arrow at x 20 and 24, the scores 1.5 and 2.5 pick x 20, giving {14, 20}.
     */
    private static double[] getBoundsForProduct(int idx, List<MPolyline> arrows) {
        MPolyline arrow = arrows.get(idx);

        DPoint3 head = getArrowHead(arrow).getLocation();
        DPoint3 tail = getArrowTail(arrow).getLocation();

        DPoint3 direction = head.clone();
        direction.subtract(tail);

        DPoint3 nextArrowPoint = getClosestArrowEnd(head, direction, idx, arrows);

        // With no arrow ahead, the product band of the last step runs to Double.MAX_VALUE.
        nextArrowPoint = nextArrowPoint == null ? new DPoint3(Double.MAX_VALUE, 0, 0) : nextArrowPoint;

        return new double[]{head.x, nextArrowPoint.x};
    }

    /**
     * Agents and their graphics use only this arrow's own tail-to-head span; the other arrows do
     * not affect it.
     */
    private static void handleAgents(MPolyline arrow, MDocument mdoc, Molecule[] molecules, DPoint3[] moleculeCenterOfMass, int i, RxnMolecule reactionStep) {
        double[] arrowBounds = getArrowBounds(arrow);
        addAgents(molecules, moleculeCenterOfMass, i, reactionStep, arrowBounds);
        addAgentObjects(mdoc, i, reactionStep, arrow);
    }

    private static void handleProducts(List<MPolyline> arrows, boolean linear, Molecule[] molecules, DPoint3[] moleculeCenterOfMass, int i, RxnMolecule reactionStep, MDocument mdoc) {

        double[] boundsForProduct = getBoundsForProduct(i, arrows);
        addProducts(arrows, molecules, moleculeCenterOfMass, i, reactionStep, boundsForProduct);
        addProductObjects(mdoc, i, reactionStep, boundsForProduct);
    }

    private static void addProductObjects(MDocument mdoc, int i, RxnMolecule reactionStep, double[] bounds) {
        List<MObject> graphicalObjects = getProductGraphicalObjects(i, bounds, mdoc.getAllObjects());
        for (MObject obj : graphicalObjects) {
            MDocument singleDoc = reactionStep.getDocument();
            if (!(obj instanceof MChemicalStruct)) {
                singleDoc.addObject(obj);
            }

        }
    }

    private static void addProducts(List<MPolyline> arrows, Molecule[] molecules, DPoint3[] moleculeCenterOfMass, int i, RxnMolecule reactionStep, double[] boundsForProduct) {
        List<Molecule> products = getProducts(i, arrows, moleculeCenterOfMass, molecules, boundsForProduct);
        for (Molecule m : products) {
            // 1: product
            reactionStep.addComponent(m, 1);
        }
    }

    private static void addAgents(Molecule[] molecules, DPoint3[] moleculeCenterOfMass, int i, RxnMolecule reactionStep, double[] arrowBounds) {
        List<Molecule> agents = getAgents(i, arrowBounds, moleculeCenterOfMass, molecules);
        for (Molecule m : agents) {
            // 2: agent
            reactionStep.addComponent(m, 2);
        }
    }

    private static void addAgentObjects(MDocument mdoc, int i, RxnMolecule reactionStep, MPolyline arrow) {
        double[] arrowBounds = getArrowBounds(arrow);
        List<MObject> agentObjects = getAgentGraphicalObjects(i, arrowBounds, mdoc.getAllObjects());
        for (MObject obj : agentObjects) {
            MDocument singleDoc = reactionStep.getDocument();
            // The arrow itself must be left out: its first point is the tail, which sits exactly
            // on the closed lower end of the agent band and would otherwise be added to the step.
            if (!(obj instanceof MChemicalStruct) && obj != arrow) {
                singleDoc.addObject(obj);
            }

        }
    }

    /**
     * Gives {tail x, head x}, which is an ascending range for a left-to-right arrow, as isBetween
     * needs.
     */
    private static double[] getArrowBounds(MPolyline arrow) {
        DPoint3 head = getArrowHead(arrow).getLocation();
        DPoint3 tail = getArrowTail(arrow).getLocation();

        double[] arrowBounds = new double[]{tail.x, head.x};
        return arrowBounds;
    }

    /**
     * Closed at the lower end and open at the upper: with bounds {10, 14}, the value 10 passes and
     * 14 fails.
     */
    private static boolean isBetween(double x, double[] bounds) {
        return bounds[0] <= x && x < bounds[1];
    }

    /**
     * Each object is placed by its first point alone, so a shape that starts in the band is taken
     * even if it extends past it; both limits are strict, with arrowBounds[1] as the lower one, as
     * in getReactants.
     */
    private static List<MObject> getReactantGraphicalObjects(int idx, double[] arrowBounds, List<MObject> mObjects) {
        List<MObject> mObjectList = new LinkedList<MObject>();
        for (int i = 0; i < mObjects.size(); i++) {
            MObject mObject = mObjects.get(i);
            double x = mObject.getPoint(0).getLocation().x;
            if (x < arrowBounds[0] && x > arrowBounds[1]) {
                mObjectList.add(mObject);
            }
        }
        return mObjectList;
    }

    private static List<MObject> getProductGraphicalObjects(int idx, double[] arrowBounds, List<MObject> mObjects) {
        List<MObject> mObjectList = new LinkedList<MObject>();
        for (int i = 0; i < mObjects.size(); i++) {
            MObject mObject = mObjects.get(i);
            double x = mObject.getPoint(0).getLocation().x;
            // The strict upper limit keeps the next arrow out of this step's objects, because that
            // arrow's nearest point, normally its first point, sits exactly on the limit.
            if (arrowBounds[0] < x && x < arrowBounds[1]) {
                mObjectList.add(mObject);
            }
        }
        return mObjectList;
    }

    private static List<MObject> getAgentGraphicalObjects(int idx, double[] arrowBounds, List<MObject> mObjects) {
        List<MObject> mObjectList = new LinkedList<MObject>();
        for (int i = 0; i < mObjects.size(); i++) {
            MObject mObject = mObjects.get(i);
            double x = mObject.getPoint(0).getLocation().x;
            if (isBetween(x, arrowBounds)) {
                mObjectList.add(mObject);
            }
        }
        return mObjectList;
    }

    /**
     * Scores every point of every other arrow by its x offset from location divided by
     * direction.x, which is its distance ahead in units of the arrow's x extent. Only positive
     * scores count and the smallest wins. Every polyline point is tried, not just the ends, and y
     * plays no part; the result is null when no other arrow lies ahead.
     */
    private static DPoint3 getClosestArrowEnd(DPoint3 location, DPoint3 direction, int idx, List<MPolyline> arrows) {
        DPoint3 closestPoint = null;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < arrows.size(); i++) {
            if (i != idx) {
                for (MPoint arrowPoint : arrows.get(i).getPoints()) {
                    DPoint3 point = arrowPoint.getLocation();
                    double distance = (point.x - location.x) / direction.x;
                    if (distance > 0 && distance < minDistance) {
                        minDistance = distance;
                        closestPoint = point;
                    }
                }
            }
        }
        return closestPoint;
    }

    /**
     * Point 0 is taken as the tail and point 1 as the head, even when the polyline has more
     * points.
     */
    private static MPoint getArrowTail(MPolyline arrow) {
        return arrow.getPoint(0);
    }

    private static MPoint getArrowHead(MPolyline arrow) {
        return arrow.getPoint(1);
    }

    /**
     * The calcCenter result for fragment i goes to index i, keeping the two arrays aligned for
     * every band test.
     */
    private static DPoint3[] getMoleculeCenterOfMasses(Molecule[] molecules) {
        DPoint3[] cm = new DPoint3[molecules.length];
        for (int i = 0; i < molecules.length; i++) {
            cm[i] = molecules[i].calcCenter();
        }
        return cm;
    }

    /**
     * Collects the arrow polylines in the order getAllObjects returns them; other polylines and
     * other object types are skipped.
     */
    private static List<MPolyline> getArrows(MDocument m) {
        List<MPolyline> arrows = new ArrayList<MPolyline>();
        for (MObject o : m.getAllObjects()) {
            if (o instanceof MPolyline) {
                MPolyline polyline = (MPolyline) o;
                if (polyline.isArrow()) {
                    arrows.add(polyline);
                }
            }
        }
        return arrows;
    }

    /**
     * Picks fragments whose center lies in a wedge behind the tail. The arrow vector is reversed
     * and tripled, then rotated by +45° and -45° about the z axis, and the two tips are shifted to
     * the tail. Example: tail (10,0) and head (14,0) give threshold (-12,0), and the tips land
     * near (1.51, ±8.49), a 90° apex at the tail.
     */
    private static Molecule[] getReactantsPathWay(int idx, List<MPolyline> arrows, DPoint3[] moleculeCenterOfMass, Molecule[] molecules) {
        List<Molecule> moleculeList = new LinkedList<Molecule>();
        MPolyline arrow = arrows.get(idx);

        DPoint3 head = getArrowHead(arrow).getLocation();
        DPoint3 tail = getArrowTail(arrow).getLocation();

        DPoint3 direction = head.clone();
        direction.subtract(tail);

        DPoint3 threshold = direction.clone();
        threshold.scale(-3);

        DPoint3 A = tail;

        CTransform3D t1 = new CTransform3D();
        t1.setRotation(0, 0, 1, Math.PI / 4);
        DPoint3 B = threshold.clone();
        t1.transform(B);
        B.add(tail);

        DPoint3 C = threshold.clone();
        CTransform3D t2 = new CTransform3D();
        t2.setRotation(0, 0, 1, -Math.PI / 4);
        t2.transform(C);
        C.add(tail);

        DPoint3[] triangle = new DPoint3[]{A, B, C};

        for (int i = 0; i < moleculeCenterOfMass.length; i++) {
            if (isPointInTriangle(moleculeCenterOfMass[i], triangle)) {
                moleculeList.add(molecules[i]);
            }
        }

        Molecule[] molArray = new Molecule[moleculeList.size()];
        molArray = moleculeList.toArray(molArray);

        return molArray;
    }

    /**
     * Uses the same wedge as getReactantsPathWay but builds it forward from the head with three
     * times the arrow vector; head (14,0) and direction (4,0) put the tips near (22.49, ±8.49).
     */
    private static Molecule[] getProductsPathWay(int idx, List<MPolyline> arrows, DPoint3[] moleculeCenterOfMass, Molecule[] molecules) {
        List<Molecule> moleculeList = new LinkedList<Molecule>();

        MPolyline arrow = arrows.get(idx);

        DPoint3 head = getArrowHead(arrow).getLocation();
        DPoint3 tail = getArrowTail(arrow).getLocation();

        DPoint3 direction = head.clone();
        direction.subtract(tail);

        DPoint3 threshold = direction.clone();
        threshold.scale(3);

        DPoint3 A = head;

        CTransform3D t1 = new CTransform3D();
        t1.setRotation(0, 0, 1, Math.PI / 4);
        DPoint3 B = threshold.clone();
        t1.transform(B);
        B.add(head);

        DPoint3 C = threshold.clone();
        CTransform3D t2 = new CTransform3D();
        t2.setRotation(0, 0, 1, -Math.PI / 4);
        t2.transform(C);
        C.add(head);

        DPoint3[] triangle = new DPoint3[]{A, B, C};

        for (int i = 0; i < moleculeCenterOfMass.length; i++) {
            if (isPointInTriangle(moleculeCenterOfMass[i], triangle)) {
                moleculeList.add(molecules[i]);
            }
        }

        Molecule[] molArray = new Molecule[moleculeList.size()];
        molArray = moleculeList.toArray(molArray);

        return molArray;

    }

    /**
     * Computes the barycentric weights of p without dividing by det: a and b for vertices 0 and 1,
     * and c = det - a - b for vertex 2. Each must lie between 0 and det, whichever is smaller, so
     * either winding order works and points on an edge count as inside. Example: triangle (0,0),
     * (4,0), (0,4) and p (1,1) give det 16, a 8, b 4 and c 4, all in [0, 16].
     */
    private static boolean isPointInTriangle(DPoint3 p, DPoint3[] triangle) {
        double x3 = triangle[2].x;
        double y3 = triangle[2].y;
        double y23 = triangle[1].y - y3, x32 = x3 - triangle[1].x;
        double y31 = y3 - triangle[0].y, x13 = triangle[0].x - x3;
        double det = (y23 * x13 - x32 * y31);
        double minD = Math.min(det, 0);
        double maxD = Math.max(det, 0);
        double dx = p.x - x3, dy = p.y - y3;
        double a = y23 * dx + x32 * dy;
        // The method returns as soon as one weight is out of range, without computing the rest;
        // when det is 0, only weights of exactly 0 pass.
        if (a < minD || a > maxD) {
            return false;
        }
        double b = y31 * dx + x13 * dy;
        if (b < minD || b > maxD) {
            return false;
        }
        double c = det - a - b;
        if (c < minD || c > maxD) {
            return false;
        }
        return true;
    }
}
