/*
 * Groups a molecule's superatom sgroups into chains by following each element's left and right
 * neighbour groups, then orders and splits each chain for layout. buildChainFromSgroup walks left
 * from a seed sgroup, then walks right unless the left walk already came back to the seed, which
 * marks the chain cyclic. analyse then rotates the element list so the left end comes first. It
 * ranks sgroups through a priority queue of SgroupStereoInformation built from their superatom
 * locations, which are transformed when a transform is set. It gives each sgroup a lane index from
 * the turn angles between consecutive elements, and setTransform reruns analyse so order and lanes
 * follow the new transform.
 */
package beldetia.core.calculations;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class DefaultSGroupChain implements SGroupChain {
    /**
     * Elements in chain order, with the left end first once analyse has run; setElements appends
     * to this list rather than replacing it.
     */
    List<SGroupChainElement> elements;
    /**
     * Set when either neighbour walk in buildChainFromSgroup returns to its seed sgroup; it
     * decides whether the ends are found by element flags or by the longest bond.
     */
    boolean cyclic = false;
    /**
     * Optional transform applied to superatom coordinates in analyse and
     * calculateSgroupLaneDifference; null means raw coordinates are used.
     */
    private CTransform3D transform;
    /**
     * Sgroups in priority-queue order; getOrder returns an index into this list, or -1 for a
     * sgroup outside the chain.
     */
    private List<Sgroup> sgroupsInOrder;
    /**
     * Lane per sgroup, shifted by analyse so the smallest value is 0.
     */
    private Map<Sgroup, Integer> sgroupLanes;

    public DefaultSGroupChain() {
        this.elements = new ArrayList<SGroupChainElement>();
    }

    /**
     * If the farthest element of the left walk points back to the seed, the walk went round a ring
     * and already holds every other member, so the right walk is skipped and the chain is cyclic.
     * Otherwise the right walk may also close on the seed. The result is left walk, seed, right
     * walk, e.g. [B, A, seed, C, D].
     */
    public static DefaultSGroupChain buildChainFromSgroup(SuperatomSgroup sasGroup) {
        DefaultSGroupChain chain = new DefaultSGroupChain();
        SGroupChainElement chainElement = new SGroupChainElement(sasGroup);
        List<SGroupChainElement> leftChain = buildLeftChain(chainElement, sasGroup);
        if (elementsStartFromSgroup(leftChain,sasGroup)) {
            chain.setCyclic();
        }
        List<SGroupChainElement> rightChain = new ArrayList<SGroupChainElement>();
        if (chain.isACyclic())
        {
            rightChain = buildRightChain(chainElement, sasGroup);
            if (elementsEndsToSgroup(rightChain, sasGroup)) {
                chain.setCyclic();
            }
        }
        List<SGroupChainElement> chainElements = new ArrayList<SGroupChainElement>();
        chainElements.addAll(leftChain);
        chainElements.add(chainElement);
        chainElements.addAll(rightChain);
        chain.setElements(chainElements);
        chain.analyse();
        return chain;
    }

    /**
     * Rotates the list so the left end's element comes first while keeping cyclic order: with [A,
     * B, C, D] and left end C, the tail [C, D] is moved out and [A, B] appended, giving [C, D, A,
     * B]. Nothing changes when the left end is already first or not found.
     */
    private void setStartFromLeftEnd() {        
        SGroupChainElement left = findElementOfSuperAtomSgroup(getLeftEnd());
        if (left != null && elements.indexOf(left) > 0) {
            int index = elements.indexOf(left);
            List<SGroupChainElement> copyList = new ArrayList<SGroupChainElement>();
            while(index < elements.size()) {
                copyList.add(elements.get(index));
                elements.remove(index);
            }
            copyList.addAll(elements);
            elements = copyList;
        }
    }

    /**
     * Matches by identity and returns the first hit, or null when the sgroup is not in this chain.
     */
    private SGroupChainElement findElementOfSuperAtomSgroup(SuperatomSgroup sasGroup) {
        SGroupChainElement right = null;
        for (SGroupChainElement sgce : elements) {
            if (sgce.getSgroup() == sasGroup) {
                right = sgce;
                break;
            }
        }
        return right;
    }

    /**
     * Prints a one-line summary: r or f for more than one element or not, c or a for cyclic or
     * acyclic, size, lane count, each subscript with its lane and order, and for cyclic chains the
     * subscripts at both ends of the cut bond. Lanes and order must already be computed by
     * analyse.
     */
    private static void prettyprintChain(DefaultSGroupChain chain){
         if (chain.isRealChain()) {
            System.out.print("r ");
        } else {
            System.out.print("f ");
        }
        if (chain.isCyclic()) {
            System.out.print("c" + "\t");
        } else {
            System.out.print("a" + "\t");
        }

        int size = chain.getSize();
        System.out.print(size +  "\t" + chain.getLaneCount() + "\t{");
        int counter = 0;
        for (SGroupChainElement sgce : chain.elements) {
            System.out.print(sgce.getSgroup().getSubscript() + "(r " + chain.getLaneIndexOfSgroup(sgce.getSgroup()) + ", c " + chain.getOrder(sgce.getSgroup().getSuperAtom()) + ")");
            if (counter < size - 1) {
                System.out.print(" : ");
            }
            counter++;
        }
        System.out.print("}");
        if (chain.isCyclic()) {
            MolBond b = chain.getCyclicBond();
            System.out.print(" cyclus: " + ((SgroupAtom)b.getAtom1()).getSgroup().getSubscript() + " -- " + ((SgroupAtom)b.getAtom2()).getSgroup().getSubscript());
        }

        System.out.println();
    }

    /**
     * Scans sgroups in molecule index order and starts a chain only from superatom sgroups not
     * contained in a chain built earlier in this call.
     */
    public static List<SGroupChain> getChainsOfMolecule(Molecule mol) {
        List<SGroupChain> chains = new ArrayList<SGroupChain>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof SuperatomSgroup) {
                if (!isSgroupPartOfAnyChain(mol.getSgroup(i), chains)) {
                    chains.add(buildChainFromSgroup((SuperatomSgroup)mol.getSgroup(i)));
                }
            }
        }
        return chains;
    }

    private static boolean isSgroupPartOfAnyChain(Sgroup sgroup, List<SGroupChain> chains) {
        for (SGroupChain chain : chains) {
            if (chain.containsSgroup(sgroup)) {
                return true;
            }
        }
        return false;
    }

    private void setElements(List<SGroupChainElement> chainElements) {
        this.elements.addAll(chainElements);
    }

    /**
     * True when the right walk closed a ring, i.e. its last element's right neighbour is the seed;
     * false for an empty walk.
     */
    private static boolean elementsEndsToSgroup(List<SGroupChainElement> rightChain, SuperatomSgroup sasGroup) {
        return !rightChain.isEmpty() && rightChain.get(rightChain.size()-1).getRightGroup() == sasGroup;
    }

    /**
     * Left-side counterpart: the first, farthest-left element of the walk points back to the seed.
     */
    private static boolean elementsStartFromSgroup(List<SGroupChainElement> leftChain, SuperatomSgroup sasGroup) {
        return !leftChain.isEmpty() && leftChain.get(0).getLeftGroup() == sasGroup;
    }

    private void setCyclic() {
        this.cyclic = true;
    }

    private void setAcyclic() {
        this.cyclic = false;
    }

    /**
     * Recursion follows right neighbours until an element has none or points back to the seed, so
     * a ring stops before repeating the seed; recursion depth equals the walk length.
     */
    private static List<SGroupChainElement> buildRightChain(SGroupChainElement chainElement, SuperatomSgroup sasGroup) {
        List<SGroupChainElement> elements = new ArrayList<SGroupChainElement>();
        if (chainElement.hasRightGroup() && chainElement.getRightGroup() != sasGroup) {
            SGroupChainElement firstElement = new SGroupChainElement(chainElement.getRightGroup());
            elements.add(firstElement);
            elements.addAll(buildRightChain(firstElement, sasGroup));
        } 
        
        return elements;
    }

    /**
     * The deeper result is added before the current neighbour, so the list runs from the
     * farthest-left element toward the seed.
     */
    private static List<SGroupChainElement> buildLeftChain(SGroupChainElement chainElement, SuperatomSgroup sasGroup) {
        List<SGroupChainElement> elements = new ArrayList<SGroupChainElement>();
        if (chainElement.hasLeftGroup() && chainElement.getLeftGroup() != sasGroup) {
            SGroupChainElement lastElement = new SGroupChainElement(chainElement.getLeftGroup());
            elements.addAll(buildLeftChain(lastElement, sasGroup));
            elements.add(lastElement);
        }
        return elements;
    }

    public boolean containsSgroup(Sgroup sgroup) {
        for (SGroupChainElement element : elements) {
            if (element.getSgroup() == sgroup) {
                return true;
            }
        }
        return false;
    }

    public SuperatomSgroup getLeftEnd() {
        if (!cyclic) {
            return getSimpleLeftEnd();
        }
        return getCyclicLeftEnd();
    }

    /**
     * A ring is opened at the bond picked by getChainElementWithLongestBond: if that bond is the
     * element's right bond, the group beyond it becomes the left end, otherwise the element itself
     * does; getCyclicRightEnd takes the opposite side of the same bond. Null only for an empty
     * chain.
     */
    private SuperatomSgroup getCyclicLeftEnd() {
        SGroupChainElement farest = getChainElementWithLongestBond();
        if (farest != null) {
            if (farest.getLongerBond() == farest.getRightBond()) {
                return farest.getRightGroup();
            }
            else {
                return farest.getSgroup();
            }
        }
        return null;
    }

    /**
     * Compares each element's longer bond by length; on equal lengths the earlier element is kept,
     * and an empty chain gives null.
     */
    private SGroupChainElement getChainElementWithLongestBond() {
        SGroupChainElement result = null;
        for (SGroupChainElement element : elements) {
            if (result == null) {
                result = element;
                continue;
            }
            if (result.getLongerBond().getLength() < element.getLongerBond().getLength()) {
                result = element;
            }
        }
        return result;
    }

    /**
     * Returns the first element flagged as a left end; an acyclic chain with no such flag throws.
     */
    private SuperatomSgroup getSimpleLeftEnd() {
        assert !cyclic;
        for (SGroupChainElement element : elements) {
            if (element.isLeftEnd()) {
                return element.getSgroup();
            }
        }
        throw new IllegalStateException("This method is only available in case of not cyclic chains.");
    }

    public SuperatomSgroup getRightEnd() {
        if (!cyclic) {
            return getSimpleRightEnd();
        }
        return getCyclicRightEnd();
    }

    private SuperatomSgroup getCyclicRightEnd() {
        SGroupChainElement farest = getChainElementWithLongestBond();
        if (farest != null) {
            if (farest.getLongerBond() == farest.getLeftBond()) {
                return farest.getLeftGroup();
            }
            else {
                return farest.getSgroup();
            }
        }
        return null;
    }

    /**
     * Same search as getSimpleLeftEnd, using the right-end flag.
     */
    private SuperatomSgroup getSimpleRightEnd() {
        assert !cyclic;
        for (SGroupChainElement element : elements) {
            if (element.isRightEnd()) {
                return element.getSgroup();
            }
        }
        throw new IllegalStateException("This method is only available in case of not cyclic chains.");
    }

    public boolean isInChain(SgroupAtom sgroupAtom) {
        return containsSgroup(sgroupAtom.getSgroup());
    }    

    /**
     * The bond at which the ring is cut, the same one getCyclicLeftEnd and getCyclicRightEnd split
     * at; null for acyclic chains.
     */
    public MolBond getCyclicBond() {
        if (cyclic) {
            return getChainElementWithLongestBond().getLongerBond();
        }
        return null;
    }

    public int getOrder(SgroupAtom sgroupAtom) {
        return sgroupsInOrder.indexOf(sgroupAtom.getSgroup());
    }

    /**
     * analyse must rerun because order and lanes are computed from transformed coordinates.
     */
    public void setTransform(CTransform3D transformMatrix) {
        this.transform = transformMatrix;
        analyse();
    }

    private void analyse() {
        // Rotation must come first: lane assignment below walks elements by index and puts the
        // first two in lane 0.
        setStartFromLeftEnd();
        // Ordering comes from SgroupStereoInformation's comparison; polling the queue until empty
        // yields the sorted sgroup list.
        Queue<SgroupStereoInformation> sgroupOrder = new PriorityQueue<SgroupStereoInformation>();
        for (SGroupChainElement element : elements) {
            DPoint3 point = element.getSgroup().getSuperAtom().getLocation();
            if (transform != null) {
                transform.transform(point);
            }
            sgroupOrder.add(new SgroupStereoInformation(element.getSgroup(), point));
        }
        //end of stereo information queuing

        //stereo information retrieval in order
        sgroupsInOrder = new ArrayList<Sgroup>();
        while(!sgroupOrder.isEmpty()) {
            sgroupsInOrder.add(sgroupOrder.poll().getSgroup());
        }
        //end of stereo information retrieval in order

        int lane = 0;
        sgroupLanes = new HashMap<Sgroup, Integer>();

        // With one or two elements there is no turn to measure, so all share lane 0.
        if (elements.size() < 3) {
            for (SGroupChainElement element : elements) {
                sgroupLanes.put(element.getSgroup(), new Integer(lane));
            }
        }
        else {
            sgroupLanes.put(elements.get(0).getSgroup(), new Integer(lane));
            sgroupLanes.put(elements.get(1).getSgroup(), new Integer(lane)); //ezeket biztos az első laneben találják meg

            // Each step adds -1, 0 or +1 to the running lane. A proposed change is dropped while
            // the current lane holds only one sgroup so far, so the chain does not leave a lane
            // after a single member.
            for (int i = 2; i < elements.size(); i++) {
                int laneDifference = calculateSgroupLaneDifference(elements.get(i - 1), elements.get(i));
                if (laneDifference != 0 && getUnanalisedLane(lane) != null && getUnanalisedLane(lane).getSize() == 1) {
                    laneDifference = 0;
                }
                lane += laneDifference;
                sgroupLanes.put(elements.get(i).getSgroup(), lane);
            }
        }
            //adjust negative numbers to positve values
        int smallest = 0;
        for (Map.Entry<Sgroup, Integer> entry : sgroupLanes.entrySet()) {
                if (entry.getValue() < smallest) {
                    smallest = entry.getValue();
                }
        }
        for (Map.Entry<Sgroup, Integer> entry : sgroupLanes.entrySet()) {
                entry.setValue(entry.getValue() + (-smallest));
        }

    }

    /**
     * Measures the turn at the previous element from three points: its left neighbour (origin if
     * none), itself, and the current element. The angle2D results of from against middle and
     * middle against to are subtracted, and a difference within 1e-8 of π or 2π counts as
     * straight. No lane change when the outgoing segment is shorter than twice the incoming one or
     * when |diff| is below π/2; otherwise diff of at least π/2 gives +1 and at most -π/2 gives -1,
     * e.g. 3π/4 gives +1.
     */
    private int calculateSgroupLaneDifference(SGroupChainElement previous, SGroupChainElement current) {
        DPoint3 from = getSuperAtomLocation(previous.getLeftGroup());
        DPoint3 middle = getSuperAtomLocation(previous.getSgroup());
        DPoint3 to = getSuperAtomLocation(current.getSgroup());
        if (transform != null) {
            transform.transform(from);
            transform.transform(middle);
            transform.transform(to);
        }
        double fromAngle = from.angle2D(middle.x, middle.y);
        double toAngle = middle.angle2D(to.x, to.y);
        
        double diff = fromAngle - toAngle;

        if ((Math.abs(Math.abs(diff) - Math.PI) < 10E-9) || (Math.abs(Math.abs(diff) - 2*Math.PI) < 10E-9)) {
            diff = 0.0d;
        }
        //check if the distance is to short -> no lane difference
        if (from.distance2D(middle) * 2 > to.distance2D(middle)) {
            return 0;
        }

        if (-Math.PI/2 < diff && diff < Math.PI/2) {
            return 0;
        }
        // The two remaining branches move one lane up or down depending on the turn direction.
        if (-Math.PI/2 < diff) {
            return 1;
        }
        return -1;
    }

    /**
     * A missing group or superatom yields the origin, which the angle and distance checks then use
     * like any other point.
     */
    private DPoint3 getSuperAtomLocation(SuperatomSgroup sasGroup) {
        if (sasGroup != null && sasGroup.getSuperAtom() != null) {
            return sasGroup.getSuperAtom().getLocation();
        }
        return new DPoint3(0, 0, 0);
    }

    /**
     * Returns the first chain containing the sgroup, or null.
     */
    public static SGroupChain findChainOfSgroup(Sgroup sgroup, List<SGroupChain> chains) {
        for (SGroupChain chain : chains) {
            if (chain.containsSgroup(sgroup)) {
                return chain;
            }
        }
        return null;
    }

    public int getSize() {
        return elements.size();
    }

    /**
     * A single-element chain does not count as real.
     */
    public boolean isRealChain() {
        return elements.size() > 1;
    }

    /**
     * sgroupLanes.get returns null for a sgroup outside the chain, and unboxing that throws
     * NullPointerException; isInSameLane checks membership first.
     */
    public int getLaneIndexOfSgroup(Sgroup sgroup) {
        return sgroupLanes.get(sgroup);
    }

    public boolean isInSameLane(Sgroup firstSgroup, Sgroup secondSgroup) {
         if(containsSgroup(firstSgroup) && containsSgroup(secondSgroup)) {
            return getLaneIndexOfSgroup(firstSgroup) == getLaneIndexOfSgroup(secondSgroup);
        }
        return false;
    }

    /**
     * Counts distinct lane values, not elements; since analyse moves at most one lane per step and
     * shifts the minimum to 0, these are 0 to count minus 1.
     */
    public int getLaneCount() {
        Set<Integer> lanes = new HashSet<Integer>();
        for (Map.Entry<Sgroup, Integer> entry : sgroupLanes.entrySet()) {
            lanes.add(entry.getValue());
        }
        return lanes.size();
    }

    /**
     * Analysing the sub-chain rotates it to its own left end and gives it its own order and lanes.
     */
    public SGroupChain getLane(int index) {
        DefaultSGroupChain lane = getUnanalisedLane(index);
        lane.analyse();
        return lane;
    }

    /**
     * An index equal to the lane count passes the check and yields an empty chain. Elements keep
     * this chain's order; the result is acyclic, has no transform and no lanes until analyse runs.
     * During analyse only sgroups already given a lane are collected.
     */
    public  DefaultSGroupChain getUnanalisedLane(int index) {
        if (index > getLaneCount()) {
            return null;
        }
        List<SGroupChainElement> laneElements = new ArrayList<SGroupChainElement>();
        for (SGroupChainElement sgce : this.elements) {
            if (sgroupIsAlreadyInALane(sgce.getSgroup()) && getLaneIndexOfSgroup(sgce.getSgroup()) == index) {
                laneElements.add(sgce);
            }
        }
        DefaultSGroupChain chain = new DefaultSGroupChain();
        chain.setElements(laneElements);
        return chain;
    }

    private boolean sgroupIsAlreadyInALane(SuperatomSgroup sgroup) {
        return sgroupLanes.containsKey(sgroup);
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public boolean isACyclic() {
        return !cyclic;
    }
}
