/*
 * Regroups the reactant, product and agent components of a reaction so that each side ends with no
 * more components than its plus signs plus one. Each component gets an axis-aligned bounding box.
 * Pairs are first merged closest gap first, as long as their joint box encloses no plus sign or
 * NoStructure location. If boxes still outnumber plus signs plus one, pairs that involve a box
 * enclosing a plus sign are merged by an atom-distance score. The surviving boxes become groups of
 * component indices, and each group replaces its components with one fused molecule.
 */
package beldetia.marvin.modules.reaction;

import beldetia.common.util.IntVector;
import beldetia.core.builders.ReactionBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.util.moleculeutil.RxnMoleculeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Various component merging strategies.
 * If a fragmented component is enclosed between two plus signs in a reaction,
 * then this component will be merged into a single component.
 * If the number of components exeeds the number of plus signs plus one (so no
 * clear rule cen be used to determine which components to merge), a heuristic
 * decides which component pair to merge.
 */
class ReactionComponentMerger {
    /**
     * Participant molecules of one type; box and grouping indices refer to positions in this
     * array.
     */
    private Molecule[] fComponents;
    /**
     * Plus signs on this side only; their count sets how many merges are needed.
     */
    private List<DPoint3> plusSignLocations;
    /**
     * Starts with one box per component, in component order, and shrinks as boxes are merged.
     * BoxPair indices point into this list as it stands when the pair is built.
     */
    private List<ComponentBox> boxes;
   
    /**
     * Axis-aligned 3D box given by its minimum and maximum corners.
     */
    private static class Box {
        DPoint3 minVertex;
        DPoint3 maxVertex;
       
        Box(DPoint3 minVertex, DPoint3 maxVertex) {
            this.minVertex = minVertex;
            this.maxVertex = maxVertex;
        }
       
        /**
         * Bounds are inclusive, so a point on a face counts as inside.
         */
        boolean contains(DPoint3 point) {
            return point.x >= minVertex.x && point.x <= maxVertex.x &&
                   point.y >= minVertex.y && point.y <= maxVertex.y &&
                   point.z >= minVertex.z && point.z <= maxVertex.z;
        }
       
        /**
         * Smallest box covering both, built from the per-axis minima and maxima. It is used to
         * test whether merging two components would enclose a plus sign.
         */
        static Box getEnclosingBox(Box box1, Box box2) {
            double x0 = Math.min(box1.minVertex.x, box2.minVertex.x);
            double y0 = Math.min(box1.minVertex.y, box2.minVertex.y);
            double z0 = Math.min(box1.minVertex.z, box2.minVertex.z);
            double x1 = Math.max(box1.maxVertex.x, box2.maxVertex.x);
            double y1 = Math.max(box1.maxVertex.y, box2.maxVertex.y);
            double z1 = Math.max(box1.maxVertex.z, box2.maxVertex.z);
            return new Box(new DPoint3(x0, y0, z0), new DPoint3(x1, y1, z1));
        }
    }
        
    /**
     * Bounding box of a group of merged components, with the original component indices it holds
     * and their summed atom count.
     */
    private class ComponentBox {
        Box boundingBox;   
        IntVector containedComponents;
        int atomCount;
       
        ComponentBox(Box box, int componentIndex) {
            boundingBox = box;
            containedComponents = new IntVector();
            containedComponents.add(componentIndex);
            atomCount = fComponents[componentIndex].getAtomCount();           
        }
       
        /**
         * Squared gap between the boxes: each axis adds the space between them, or 0 where they
         * overlap. For example, x ranges [0,1] and [3,4] give an x gap of 2, and with y and z
         * overlapping the result is 4.
         */
        double distanceSquareTo(ComponentBox other) {
            DPoint3 min1 = boundingBox.minVertex;
            DPoint3 max1 = boundingBox.maxVertex;
            DPoint3 min2 = other.boundingBox.minVertex;
            DPoint3 max2 = other.boundingBox.maxVertex;
            double xDist = (min1.x > max2.x) ? min1.x - max2.x : (min2.x > max1.x) ? min2.x - max1.x : 0.0;
            double yDist = (min1.y > max2.y) ? min1.y - max2.y : (min2.y > max1.y) ? min2.y - max1.y : 0.0;
            double zDist = (min1.z > max2.z) ? min1.z - max2.z : (min2.z > max1.z) ? min2.z - max1.z : 0.0;
            return xDist * xDist + yDist * yDist + zDist * zDist;
        }        
       
        void mergeWith(ComponentBox other) {
            // A self-merge must do nothing, or the component list and atom count would be doubled.
            if (this == other) return;
            boundingBox = Box.getEnclosingBox(boundingBox, other.boundingBox);
            containedComponents.addAll(other.containedComponents);
            atomCount += other.atomCount;
        }
    }
   
    /**
     * Candidate merge of the boxes at two indices of boxes; the squared gap is fixed when the pair
     * is built.
     */
    private class BoxPair implements Comparable<BoxPair> {
        int left;
        int right;
        double distanceSquare;
       
        BoxPair(int left, int right) {
            this.left = left;
            this.right = right;
            this.distanceSquare = boxes.get(left).distanceSquareTo(boxes.get(right));
        }
       
        @Override
        public int compareTo(BoxPair other) {
            // Orders by squared box gap. Pairs at exactly equal distance are ordered by their
            // indices, so a TreeSet keeps all of them.
            int result = (int) Math.signum(distanceSquare - other.distanceSquare);
            if (result != 0) return result;
            if (left != other.left) return Integer.compare(left, other.left);
            return Integer.compare(right, other.right);
        }
       
        /**
         * Minimal atom distance minus the right box's components per atom, so fragmented boxes
         * with few atoms rank earlier. For example, a distance of 1.5 with a right box of 2
         * components and 4 atoms scores 1.5 - 0.5 = 1.0.
         */
        public double heuristicDistance() {
            ComponentBox rightBox = boxes.get(right);
            return minimalAtomAtomDistance() - (double) rightBox.containedComponents.size() / rightBox.atomCount;
        }
       
        /**
         * Closest atom pair over every left component against every right component; stays
         * Double.MAX_VALUE when either side has no atoms.
         */
        private double minimalAtomAtomDistance() {
            IntVector leftComponents = boxes.get(left).containedComponents;
            IntVector rightComponents = boxes.get(right).containedComponents;
            double minDist = Double.MAX_VALUE;
            for (int i = 0; i < leftComponents.size(); i++) {
                Molecule mol1 = fComponents[leftComponents.get(i)];
                for (int j = 0; j < rightComponents.size(); j++) {
                    Molecule mol2 = fComponents[rightComponents.get(j)];
                    double dist = minimalAtomicDistance(mol1, mol2);
                    if (dist < minDist) minDist = dist;
                }
            }
            return minDist;
        }
    }
   
    /**
     * Only built through mergeComponentsByType, after that method has found too many components.
     */
    private ReactionComponentMerger(Molecule[] components, List<DPoint3> plusSignLocations) {
        this.fComponents = components;
        this.plusSignLocations = plusSignLocations;
        initComponentBoxes();       
    }
   
    private void initComponentBoxes() {
        boxes = new ArrayList<ComponentBox>();
        for (int i = 0; i < fComponents.length; i++) {
            if (!fComponents[i].isEmpty()) {
                DPoint3[] bounds = fComponents[i].getEnclosingCube();
                ComponentBox box = new ComponentBox(new Box(bounds[0], bounds[1]), i);
                boxes.add(box);               
            } else {
                // An empty component gets a zero-size box at its location, so box index still
                // equals component index in the first merge pass.
                boxes.add(new ComponentBox(new Box(fComponents[i].getLocation(), fComponents[i].getLocation()), i));
            }                
        }
    }
   
    /**
     * Plus signs are first split between the reactant and product sides of the arrow. Agents get
     * none, so their merge target is a single component.
     */
    public static void mergeRelatedComponents(RxnMolecule rxmol, List<DPoint3> plusSignLocations) {
        List<DPoint3> reactantPlusSignLocations = new ArrayList<DPoint3>();
        List<DPoint3> productPlusSignLocations = new ArrayList<DPoint3>();
        splitPlusSignsByType(rxmol, plusSignLocations, reactantPlusSignLocations,productPlusSignLocations);
        // component types: 0 = reactants, 1 = products, 2 = agents
        mergeComponentsByType(rxmol, 0, reactantPlusSignLocations);
        mergeComponentsByType(rxmol, 1, productPlusSignLocations);
        mergeComponentsByType(rxmol, 2, Collections.<DPoint3>emptyList());
    }
   
    private static void mergeComponentsByType(RxnMolecule rxmol, int type,
            List<DPoint3> plusSignLocations) {
        // Nothing happens unless the type has more components than plus signs plus one: 3
        // reactants with 2 plus signs are left alone, while 4 are merged. This also guarantees at
        // least two components, so containsPlusSign can read fComponents[0].
        if (rxmol.getComponentCount(type) > plusSignLocations.size() + 1) {
            Molecule[] components = getParticipant(rxmol, type);
            ReactionComponentMerger merger = new ReactionComponentMerger(components, plusSignLocations);
            mergeComponentsInRxnMolecule(rxmol, type, merger.mergeComponents());
        }            
    }

    private static Molecule[] getParticipant(RxnMolecule reaction, int type) {
        // Any code other than 0, 1 or 2 throws IllegalArgumentException.
        switch (type) {
        case 0 : return reaction.getReactants();
        case 1 : return reaction.getProducts();
        case 2 : return reaction.getAgents();
        default : throw new IllegalArgumentException("Unknown participant");
        }
    }

    private static void mergeComponentsInRxnMolecule(RxnMolecule rxmol, int type,
            int[][] componentGrouping) {
        // All components are copied out first, because removing them changes the indices that
        // getComponent uses.
        Molecule[] components = new Molecule[rxmol.getComponentCount(type)];
        for (int i = 0; i < components.length; i++)
            components[i] = rxmol.getComponent(type, i);
        // Removal runs from the last index down, so each remaining index stays valid.
        for (int i = components.length - 1; i >= 0 ; i--)
            rxmol.removeComponent(type, i);
        // Groups are added in box order. Each fused molecule takes the location of its group's
        // first index, which is the component its box was created from.
        for (int[] component : componentGrouping) {
            Molecule merged = new Molecule();
            for (int componentIdx : component)
                merged.fuse(components[componentIdx], false);
            merged.setLocation(components[component[0]].getLocation());
            rxmol.addComponent(merged, type);
        }
    }

    private static void splitPlusSignsByType(RxnMolecule rxmol, List<DPoint3> plusSignLocations,
            List<DPoint3> reactantPlusSignLocations, List<DPoint3> productPlusSignLocations) {
        // The reaction must have an arrow; its two end points decide the side of each plus sign.
        MRArrow arrow = rxmol.getItsArrow();
        DPoint3[] arrowEndPoints = new DPoint3[]{
                arrow.getPoint(0).getLocation(), arrow.getPoint(1).getLocation()};
        for (DPoint3 plusLocation : plusSignLocations) {
            ReactionBuilder.ComponentType type = RxnMoleculeUtil.determineType(
                    plusLocation, arrowEndPoints);
           
            // Any type other than REACTANT puts the plus sign on the product side.
            if (type == ReactionBuilder.ComponentType.REACTANT) {
                reactantPlusSignLocations.add(plusLocation);
            } else {
                productPlusSignLocations.add(plusLocation);
            }
        }        
    }
   
    private int[][] mergeComponents() {
        // Plus-free merging runs first. The heuristic pass is only a fallback when that pass could
        // not reach plus signs plus one boxes.
        mergeWithNoPlusSignEnclosure();
        if (boxes.size() > plusSignLocations.size() + 1) {
            mergeWithHeuristics();
        }
        // One row per remaining box, listing original component indices in the order they were
        // merged.
        int[][] componentGrouping = new int[boxes.size()][];
        int i = 0;
        for (ComponentBox box : boxes)
            componentGrouping[i++] = box.containedComponents.toArray();
        return componentGrouping;
    }
   
    private void mergeWithNoPlusSignEnclosure() {
        // Sorted by squared gap, with the index tie-breaks from BoxPair.compareTo.
        SortedSet<BoxPair> pairSet = new TreeSet<BoxPair>();
        for (int i = 0; i < fComponents.length; i++)
            addNoPlusEnclosurePairs(pairSet, i);
        mergeClosestNonPlusContainingPairs(pairSet);
    }

    private void mergeClosestNonPlusContainingPairs(SortedSet<BoxPair> pairSet) {
        int mergeCount = 0;
        // Merges needed to reach plus signs plus one boxes: 5 components and 2 plus signs need 2
        // merges, leaving 3. The target is fixed here because boxes shrinks during the loop.
        int requiredMergeCount = boxes.size() - plusSignLocations.size() - 1;
        // Maps each original component index to the box now holding it. This works because boxes
        // still has exactly one entry per component, in component order.
        ComponentBox[] componentToMergedBox = new ComponentBox[boxes.size()];
        int boxIndex = 0;
        for (ComponentBox box: boxes)
            componentToMergedBox[boxIndex++] = box;
        Iterator<BoxPair> setIterator = pairSet.iterator();
        while (setIterator.hasNext() && mergeCount < requiredMergeCount) {
            BoxPair pair = setIterator.next();
            ComponentBox box1 = componentToMergedBox[pair.left];
            ComponentBox box2 = componentToMergedBox[pair.right];
            // The plus test is repeated on the current, possibly grown boxes, since a pair clear
            // at the start may now span a plus sign. The first component of each box must also be
            // non-empty.
            if (box1 != box2 &&
                    !containsPlusSign(Box.getEnclosingBox(box1.boundingBox, box2.boundingBox)) &&
                    !fComponents[box1.containedComponents.get(0)].isEmpty() &&
                    !fComponents[box2.containedComponents.get(0)].isEmpty()) {
                box1.mergeWith(box2);
                boxes.remove(box2);
                // Only box2's components need redirecting; those already in box1 point there.
                for (int i = 0; i < box2.containedComponents.size(); i++) {
                    componentToMergedBox[box2.containedComponents.get(i)] = box1;
                }
                mergeCount++;
            }
        }       
    }

    private void addNoPlusEnclosurePairs(Set<BoxPair> pairSet, int componentIndex) {
        // Only pairs with i < j are added, so each unordered pair appears once; pairs with an
        // empty component are skipped.
        for (int j = componentIndex + 1; j < fComponents.length; j++) {
            if (!fComponents[j].isEmpty() && !fComponents[componentIndex].isEmpty()) {
                Box enclosingBox = Box.getEnclosingBox(
                        boxes.get(componentIndex).boundingBox, boxes.get(j).boundingBox);
                if (!containsPlusSign(enclosingBox)) {
                    pairSet.add(new BoxPair(componentIndex, j));
                }
            }
        }
    }

    /**
     * A NoStructure object in the components' document blocks merging just like a plus sign, and
     * both use the inclusive Box.contains test.
     */
    private boolean containsPlusSign(Box box) {
        for (DPoint3 plus : plusSignLocations)
            if (box.contains(plus))
                return true;
        for (NoStructure noStructure : NoStructure.getAllFromDocument(fComponents[0].getDocument())) {
            if (box.contains(noStructure.getLocation()))
                return true;            
        }
        return false;
    }
   
    private void mergeWithHeuristics() {
        // Only pairs involving a box that encloses a plus sign or NoStructure location are
        // candidates. Their indices refer to boxes as left by the first pass.
        List<Integer> boxesWithPlusSign = findBoxIndexesWithPlusSign();
        // Heuristic ordering sets pair rank by the minimal atom distance, recomputed on each
        // comparison; ties fall back to the box gap and indices, so the TreeSet keeps them all.
        SortedSet<BoxPair> pairSet = new TreeSet<BoxPair>(new Comparator<BoxPair>() {
            @Override
            public int compare(BoxPair boxPair1, BoxPair boxPair2) {
                // The signum cast maps any nonzero difference to -1 or 1, so even tiny score
                // differences decide the order.
                int result = (int) Math.signum(boxPair1.heuristicDistance() - boxPair2.heuristicDistance());
                return result != 0 ? result : boxPair1.compareTo(boxPair2);
            }
        });
        for (Integer boxIndex : boxesWithPlusSign) {
            addCloseEnoughBoxPairs(pairSet, boxIndex);
        }
        mergeHeuristicallyClosestPairs(pairSet);
    }

    private void addCloseEnoughBoxPairs(Set<BoxPair> pairSet, int boxWithPlusIndex) {
        // A squared-gap limit: boxes whose gap exceeds about 1.755 are never paired.
        final double MIN_DISTANCE_SQUARE = 3.08;
        int otherBoxIndex = 0;
        ComponentBox box = boxes.get(boxWithPlusIndex);
        for (ComponentBox otherBox:boxes) {
            // The plus box is always the left of the pair, so the components-per-atom term of
            // heuristicDistance looks at the other box. Two plus boxes can appear as a pair in
            // both orders.
            if (otherBoxIndex != boxWithPlusIndex && box.distanceSquareTo(otherBox) <= MIN_DISTANCE_SQUARE) {
                pairSet.add(new BoxPair(boxWithPlusIndex, otherBoxIndex));
            }
            otherBoxIndex++;
        }
    }

    private List<Integer> findBoxIndexesWithPlusSign() {
        List<Integer> boxesWithPlus = new ArrayList<Integer>();
        int boxIndex = 0;
        for (ComponentBox box: boxes) {
            if (containsPlusSign(box.boundingBox)) {
                boxesWithPlus.add(boxIndex);
            }
            boxIndex++;
        }
        return boxesWithPlus;
    }

    private void mergeHeuristicallyClosestPairs(SortedSet<BoxPair> pairSet) {
        int mergeCount = 0;
        // Computed from the boxes left after the first pass: for example, 4 boxes and 1 plus sign
        // need 2 more merges.
        int requiredMergeCount = boxes.size() - plusSignLocations.size() - 1;
        // Indexed by position in boxes as it was when the pairs were built, not by component
        // index.
        ComponentBox[] originalBoxToMergedBox = new ComponentBox[boxes.size()];
        int boxIndex = 0;
        for (ComponentBox box: boxes)
            originalBoxToMergedBox[boxIndex++] = box;
        Iterator<BoxPair> setIterator = pairSet.iterator();
        while (setIterator.hasNext() && mergeCount < requiredMergeCount) {
            BoxPair pair = setIterator.next();
            ComponentBox box1 = originalBoxToMergedBox[pair.left];
            ComponentBox box2 = originalBoxToMergedBox[pair.right];
            if (box1 != box2) {
                box1.mergeWith(box2);
                boxes.remove(box2);
                // Every entry pointing at box2 is redirected, because box2 may already stand for
                // boxes it absorbed earlier.
                for (int i = 0; i < originalBoxToMergedBox.length; i++) {
                    if (originalBoxToMergedBox[i] == box2)
                        originalBoxToMergedBox[i] = box1;
                }
                mergeCount++;
            }
        }
    }

    /**
     * Brute-force closest pair over all atom combinations, costing the product of the two atom
     * counts. It returns Double.MAX_VALUE if either molecule has no atoms.
     */
    private static double minimalAtomicDistance(Molecule mol1, Molecule mol2) {
        double minDist = Double.MAX_VALUE;
        MolAtom[] mol1Atoms = mol1.getAtomArray();
        MolAtom[] mol2Atoms = mol2.getAtomArray();
        for (MolAtom atom1 : mol1Atoms) {
            for (MolAtom atom2 : mol2Atoms) {
                double dist = atom1.getLocation().distance(atom2.getLocation());
                if (dist < minDist)
                    minDist = dist;
            }            
        }
        return minDist;
    }

}
