package beldetia.struc.util.moleculeutil;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In case of an amino acid which has 3rd order attachment but hasn't any neighbor
 * attachments in its skeleton, then orders between 1 and 2 are assigned based on their 
 * spatial location:
 * 
 * If peptide bonds can be formed at left and right, then 1st attachment order 
 * is the left side one, 2nd order is the right side one. 
 * If they can be formed up and down, then 1st attachment order is the upper one, 
 * 2nd order is the lower one. 
 */
class AttachmentOrderChecker
{
    /**
     * The expected largest difference between coordinates of points,
     * when they are considered equal.
     */
    private static final double EPSILON = 0.001;
    
    /** 
     * The superatom which map the order with the ProteinResidueDefinition. 
     */
    private final SgroupAtom sgroupAtom;
    
    /** 
     * The amino acid residue, which requires the correct ordering in the 
     * ProteinResidueDefinition. 
     */
    private final AminoAcidSgroup group;
    
    /** 
     * The required ordering which has to be introduced to the superatom. Keys
     * are the crossed bonds and value is the required order in the respective 
     * residue definition. 
     */
    private final Map<MolBond, Integer> requiredOrderMap = new HashMap<MolBond, Integer>();
    
    /**
     * All bonds which crosses the sgroup atom boundary.
     */
    private final List<MolBond> crossingBonds;
    
    /** 
     * Mutable list of those bonds whose orders are unknown. 
     */
    private final List<MolBond> unmappedCrossingBonds;
    
    /**
     * Orders not found. 
     */
    private final List<Integer> unmappedOrders;

    /**
     * Collects every attachment point that has a bond. Both unmapped lists start full and shrink
     * as putIntoMap assigns orders.
     */
    private AttachmentOrderChecker(SgroupAtom sgroupAtom)
    {
        this.sgroupAtom = sgroupAtom;
        // The cast holds because the public entry checks isAdjustmentRequired before constructing.
        this.group = (AminoAcidSgroup)sgroupAtom.getSgroup();

        crossingBonds = new ArrayList<MolBond>();

        for (AttachmentPoint ap : group.getAttachmentPoints()) {
            MolBond bond = ap.getBond();
            if (bond != null) {
                crossingBonds.add(bond);
            }
        }

        unmappedCrossingBonds = new ArrayList<MolBond>(crossingBonds);
        
        // This list is mutated by putIntoMap and clear, so it must be a list this checker is free
        // to change.
        unmappedOrders = group.getAttachmentPointOrders();
    }
    
    /**
     * Adjust 3rd order attachment point of the superatom, that refer to amino acid residue, into 1st or 2nd.
     * In the description it is told, that because a 3rd order attachment must be in the middle of a residue,
     * it is the case when the attached atom of the residue has two neighbors, and the attachment point 
     * is great as the neighbors' coordinates.
     *
     * @param sgroupAtom the superatom having 3rd order attachment point
     */
    public static void adjustAttachmentOrdersToNeighbors(SgroupAtom sgroupAtom)
    {       
        /* if superatom is not connected to a residue */
        if (!isAdjustmentRequired(sgroupAtom)) {
            // Nothing is done unless the group is an amino acid with at least one occupied
            // attachment point.
            return;
        }

        AttachmentOrderChecker checker = new AttachmentOrderChecker(sgroupAtom);        
        checker.adjustAttachmentOrdersToNeighbors();
    }


    /**
     * Checks that the replacement of the atom with a superatom is valid by the attachment order.
     * It checks if connecting an amino acid will have a valid number of attachment points, the
     * corresponding amino acids will not have a connection with wrong (already occupied) attachment
     * point order.
     *
     * @param originalAtom the original atom
     * @return the error message
     */
    public static String checkAminoAcidReplacement(MolAtom originalAtom)
    {
        String errorMsg = "";
        // Bits 1..3 mark the orders already claimed by a neighbour connection; bit 0 is unused.
        BitSet usedOrders = new BitSet(3);

        // The loop stops at the first error, so only one message is ever reported.
        for (int i = 0; i < originalAtom.getBondCount() && errorMsg.isEmpty(); ++i) {
            MolBond bond = originalAtom.getBond(i);
            MolAtom otherAtom = bond.getOtherAtom(originalAtom);
            AminoAcidSgroup otherGroup = findCorrespondingAminoAcid(otherAtom);
            if (otherGroup != null) {
                errorMsg = checkAminoAcidOrders(otherGroup);
                if (errorMsg.isEmpty()) {
                    int requiredOrder = findRequiredOrderOfConnection(otherGroup, bond);
                    // Two bonds that would need the same order on this atom are rejected.
                    if (usedOrders.get(requiredOrder)) {
                        errorMsg = "Connection to attachment with order " + requiredOrder + " is required for several attachment bonds.";
                    } else {
                        usedOrders.set(requiredOrder);
                    }
                }
            }
        }
        
        return errorMsg;
    }
    
    private static boolean isAminoAcid(MolAtom atom)
    {
        return atom instanceof SgroupAtom &&
               ((SgroupAtom)atom).getSgroup() instanceof AminoAcidSgroup;
    }

    private static String checkAminoAcidOrders(AminoAcidSgroup group)
    {
        // Only 2 or 3 attachment points are accepted, with each order from 1 to 3.
        if (group.getAttachmentPointCount() > 3 ||
            group.getAttachmentPointCount() < 2) {
            return "Illegal number of attachment points in amino acid (" + group.getSubscript() + "), : it should be 2 or 3.";
        }
        for (int order : group.getAttachmentPointOrders()) {
            if (order < 1 || order > 3) {
                return "Illegal attachment point orders in amino acid (" + group.getSubscript() + "), : it should be between 1 and 3.";
            }
        }
        return "";
    }

    private static boolean isAdjustmentRequired(SgroupAtom atom)
    {
        SuperatomSgroup group = atom.getSgroup();
        
        return group instanceof AminoAcidSgroup &&
               group.getFreeAttachmentPointCount() < group.getAttachmentPointCount();
        
    }
    
    /**
     * The sgroupAtom is connected to a residue and 3rd order attachment point
     * of the sgroupAtom must be adjusted to 1st or 2nd, or there is only a 1st
     * or 2nd order attachment point at sgroupAtom. In any case, actual order
     * of point is unknown.
     * <br />
     * The method tries to find out according to the neighbors. In case of there
     * are connections to residues around, unknown orders are retrieved from those
     * connections' orders.
     * Else, coordinates are investigated, and the order is calculated according
     * to it.
     */
    private void adjustAttachmentOrdersToNeighbors()
    {
        // Orders implied by neighbouring residues take priority, and geometry is used only if none
        // were found.
        adjustToNeighborAttachmentOrders();

        if (requiredOrderMap.isEmpty()) {
            adjustToNeighborLocations();
        }

        // The collected bond-to-order map is applied to the superatom in one step.
        SuperatomSgroupUtil.setCrossingBonds(sgroupAtom, requiredOrderMap);                    
    }

    /**
     * The superatom sgroupAtom is not connected with other residues, so
     * the attachment point orders are to be retrieved according to the relative
     * position of atoms in the 2nd dimension. 
     */    
    private void adjustToNeighborLocations()
    {
        // With exactly two orders left, only orders 1 and 2 remain to place, by position.
        if (unmappedOrders.size() == 2) {
            mapPrimaryAttachmentsByLocation();
        } else {
            // A bond of length at least 3.079 is treated as the side-chain (third) attachment.
            MolBond thirdAttachBond = findLongCrossingBond();
            if (thirdAttachBond != null) {
                putIntoMap(thirdAttachBond, 3);
                mapPrimaryAttachmentsByLocation();                                
            } else if (unmappedCrossingBonds.size() < unmappedOrders.size()){
                /*
                 * Not finding third crossing bond means that it is perpendicular
                 * to chain. 1st and 2nd orders are assumed in this case.
                 */
                mapPrimaryAttachmentsByLocation();                                
            } else { 
                // A single terminal unmapped neighbour is taken as order 3; two or more terminals
                // give no answer.
                thirdAttachBond = findOneAndOnlyTerminalUnmappedCrossingBond();
                if (thirdAttachBond != null) {
                    putIntoMap(thirdAttachBond, 3);
                    mapPrimaryAttachmentsByLocation();
                } else {
                    MolAtom nonTerminalNeighborAtom = findNonTerminalNeighbor(sgroupAtom);
                    if (nonTerminalNeighborAtom != null) {
                        mapByLocationAtChainAtom(nonTerminalNeighborAtom);
                    } else {
                        addHorizontalMapping();
                    } 
                }
            }
        }
    }

    /**
     * Needs an atom with at least two bonds; only bonds 0 and 1 are examined.
     */
    private void mapByLocationAtChainAtom(final MolAtom atom)
    {
        DPoint3 middle = atom.getLocation();
        DPoint3 end1 = atom.getBond(0).getOtherAtom(atom).getLocation();
        DPoint3 end2 = atom.getBond(1).getOtherAtom(atom).getLocation();
        
        // Both ends on the same side in x, or all three x values equal, means the chain runs
        // vertically; otherwise it runs horizontally.
        if (middle.x == end1.x && middle.x == end2.x || (middle.x - end1.x) * (middle.x - end2.x) > 0) {
            addVerticalMapping();
        } else {
            addHorizontalMapping();
        }     
    }
    
    private MolAtom findNonTerminalNeighbor(MolAtom atom)
    {
        for (MolBond b : atom.bonds()) {
            MolAtom neighbor = b.getOtherAtom(atom);
            if (neighbor.getBondCount() > 1) {
                return neighbor;
            }
        }
        return null;
    }

    private void addHorizontalMapping()
    {
        // Assumes at least one unmapped bond remains; get(0) throws on an empty list.
        if (unmappedCrossingBonds.size() > 1) {
            putIntoMap(findBondWithMost(new LeftComparator()), 1);
            putIntoMap(findBondWithMost(new RightComparator()), 2);
            // Any third bond still unmapped receives the last remaining order.
            addOneMissingMap();
        } else { 
            MolBond crossingBond = unmappedCrossingBonds.get(0);
            DPoint3 otherAtomLocation = crossingBond.getOtherAtom(sgroupAtom).getLocation();
            DPoint3 thisAtomLocation = sgroupAtom.getLocation();
            double diff = otherAtomLocation.x - thisAtomLocation.x;
            // A neighbour straight above or below, within EPSILON in x, gets order 3 if that order
            // is still free.
            if (Math.abs(diff) < EPSILON && unmappedOrders.contains(3)) {
                putIntoMap(crossingBond, 3);
            } else if (diff < 0) {
                putIntoMap(crossingBond, 1);
            } else {
                putIntoMap(crossingBond, 2);    
            }
        }
    }
    
    private void addVerticalMapping()
    {
        if (unmappedCrossingBonds.size() > 1) {
            putIntoMap(findBondWithMost(new UpComparator()), 1);
            putIntoMap(findBondWithMost(new DownComparator()), 2);
            addOneMissingMap();
        } else { 
            MolBond crossingBond = unmappedCrossingBonds.get(0);
            DPoint3 otherAtomLocation = crossingBond.getOtherAtom(sgroupAtom).getLocation();
            DPoint3 thisAtomLocation = sgroupAtom.getLocation();
            double diff = otherAtomLocation.y - thisAtomLocation.y;
            if (Math.abs(diff) < EPSILON && unmappedOrders.contains(3)) {
                putIntoMap(crossingBond, 3);
            } else if (diff < 0) {
                putIntoMap(crossingBond, 2);
            } else {
                putIntoMap(crossingBond, 1);    
            }
        }
    }    

    /**
     * Maps the orders known from neighboring residues, then, if some crossing
     * bonds are still unmapped, maps the remaining ones.
     */
    private void adjustToNeighborAttachmentOrders()
    {
        mapAttachmentOrdersByNeighborOrder();

        // With no neighbour-derived order, adjustToNeighborLocations handles everything instead.
        if (requiredOrderMap.isEmpty() || unmappedCrossingBonds.isEmpty()) {
            return;
        }

        if (unmappedCrossingBonds.size() == 1 && unmappedOrders.size() == 1) {
            addOneMissingMap();
        } else {
            addMissingAttachmentsByLocation();
        }
    }
    
    private void addMissingAttachmentsByLocation()
    {
        // Expects exactly one order already known from a neighbour, on a three-point group.
        assert requiredOrderMap.size() == 1;
        assert group.getAttachmentPointCount() == 3;

        int mappedOrder = requiredOrderMap.values().iterator().next();
        // If the known order is 3, only orders 1 and 2 are left to place by location.
        if (mappedOrder == 3) {
            mapPrimaryAttachmentsByLocation();
        } else {
            mapPrimaryAndThirdAttachmentByLocation();
        }
    }
    
    
    private void mapPrimaryAndThirdAttachmentByLocation()
    {
        MolBond thirdAttachBond = findLongCrossingBond();
        if (thirdAttachBond != null) {
            putIntoMap(thirdAttachBond, 3);
            addOneMissingMap();
        } else if (unmappedCrossingBonds.size() == 1) {
            // The last bond gets the remaining order 1 or 2, and order 3 is then dropped as
            // unused.
            putIntoMap(unmappedCrossingBonds.get(0), findUnmappedPrimaryOrder());  
            unmappedOrders.clear();
        } else {
            thirdAttachBond = findOneAndOnlyTerminalUnmappedCrossingBond();
            if (thirdAttachBond != null) {
                putIntoMap(thirdAttachBond, 3); 
            } else {
                MolAtom mappedNeighborAtom = requiredOrderMap.keySet().iterator().next().getOtherAtom(sgroupAtom);
                if (mappedNeighborAtom.getBondCount() > 1) {
                    addMissingByOrderAndLocationAtChainNeighbor(mappedNeighborAtom);
                } else {
                    addMissingForAllTerminals();                  
                }
            }
            // Whichever bond is still unmapped gets the one remaining order.
            addOneMissingMap();
        }
    }
    
    private enum Dim {X, Y};
    
    private void addMissingByOrderAndLocationAtChainNeighbor(MolAtom atom)
    {
        DPoint3 middle = atom.getLocation();
        DPoint3 end1 = atom.getBond(0).getOtherAtom(atom).getLocation();
        DPoint3 end2 = atom.getBond(1).getOtherAtom(atom).getLocation();
        
        if (middle.x == end1.x && middle.x == end2.x || (middle.x - end1.x) * (middle.x - end2.x) > 0) {
            // For a vertical chain the bond farthest in y is chosen, otherwise the one farthest in
            // x.
            putIntoMap(findFarthestBond(middle.y, Dim.Y), findUnmappedPrimaryOrder());
        } else {
            putIntoMap(findFarthestBond(middle.x, Dim.X), findUnmappedPrimaryOrder());
        }          
    }
    
    private MolBond findFarthestBond(double point, Dim dim)
    {
        MolBond farthestBond = null;
        // Returns null if every candidate lies exactly at point, because distance must exceed
        // zero.
        double maxDistance = 0.0d;
        for (MolBond bond : unmappedCrossingBonds) {
            DPoint3 otherPointLoc = bond.getOtherAtom(sgroupAtom).getLocation();
            double otherPoint = dim == Dim.X? otherPointLoc.x: otherPointLoc.y;
            double distance = Math.abs(otherPoint - point);
            if (distance > maxDistance) {
                maxDistance = distance;
                farthestBond = bond;
            }
        }
        return farthestBond;
    }
    
    private void addMissingForAllTerminals()
    {
        int order = findUnmappedPrimaryOrder();  
        if (order == 1) {
            putIntoMap(findBondWithMost(new LeftComparator()), 1);
        } else {
            putIntoMap(findBondWithMost(new RightComparator()), 2);
        }
    }
    
    /**
     * The comparators return only -1 or 0, so a later bond wins only when it lies strictly further
     * in the direction. Ties keep the earlier bond.
     */
    private MolBond findBondWithMost(Comparator<MolAtom> comparator)
    {
        MolBond most = unmappedCrossingBonds.get(0);
        for (int i = 1; i < unmappedCrossingBonds.size(); i++) {
            MolBond bond = unmappedCrossingBonds.get(i);
            if (comparator.compare(most.getOtherAtom(sgroupAtom), bond.getOtherAtom(sgroupAtom)) < 0) {
                most = bond;
            }
        }
        return most;
    }
    
    private MolBond findOneAndOnlyTerminalUnmappedCrossingBond()
    {
        MolBond terminalBond = null;
        for (MolBond bond : unmappedCrossingBonds) {
            if (bond.getOtherAtom(sgroupAtom).getBondCount() == 1) {
                if (terminalBond == null) {
                    terminalBond = bond;
                } else {
                    // A second terminal makes the choice ambiguous, so null is returned.
                    return null;
                }
            }
        }
        return terminalBond;
    }
    
    private MolBond findLongCrossingBond()
    {
        for (MolBond bond : unmappedCrossingBonds) {
            if (bond.getLength() >= 3.079) {
                return bond;
            }
        }
        return null;
    }
    
    private int findUnmappedPrimaryOrder()
    {
        for (int order : unmappedOrders) {
            if (order == 1 || order == 2) {
                return order;
            } 
        }
        // Reached only when neither order 1 nor order 2 is unmapped.
        throw new IllegalArgumentException("Primary attachment orders (1st and 2nd) are missing from amino acid.");
    }
    
    private void addOneMissingMap()
    {
        // Acts only when exactly one bond is left, pairing it with the first unmapped order.
        if (unmappedCrossingBonds.size() == 1) {
            requiredOrderMap.put(unmappedCrossingBonds.get(0), unmappedOrders.get(0));
            
            unmappedCrossingBonds.clear();
            unmappedOrders.clear();
        }
    }
    

    /**
     * Map order or 1 and 2 should be map to free non-row terminals, if there 
     * are no connections to neighbors and running on a row:
     * <br />
     * Check on which row should atom be, then in case of two terminals in 
     * the upper or in one of these by means of the location should decide 
     * between order
     *
     */
    private void mapPrimaryAttachmentsByLocation()
    {
        // At most two bonds may remain unmapped when only orders 1 and 2 are assigned.
        assert unmappedCrossingBonds.size() <= 2;

        if (unmappedCrossingBonds.size() == 2) {
            mapByLocationAtChainAtom(sgroupAtom);
        } else {
            MolAtom neighbor = findNonTerminalNeighbor(sgroupAtom);
            if (neighbor != null) {
                mapByLocationAtChainAtom(neighbor);
            } else {
                addHorizontalMapping();
            }
        }
    }

    /**
     * The bond between superatom and the other atom is crossed bond, 
     * so attachment point and location index could not be retrieved by Sgroups'
     * norms, so a specific method is needed.
     * If the superatom is connected to a residue, then the order of the
     * residue has to pair with the order of the neighbor.
     * <br/>
     * Find attachment indexes of the corresponding residues:
     * <li>the superatom has to  be synchronized with the ProtreinResidueDefinition by the order
     * <li>the neighbor residue has to be synchronized with the other ProtreinResidueDefinition by the order retrieved from the map
     */
    private void mapAttachmentOrdersByNeighborOrder()
    {
        for (MolBond bond : crossingBonds) {
            MolAtom otherAtom = bond.getOtherAtom(sgroupAtom);
            AminoAcidSgroup otherGroup = findCorrespondingAminoAcid(otherAtom);
            if (otherGroup != null) {
                int requiredOrder = findRequiredOrderOfConnection(otherGroup, bond);
                // Each order is used once, and orders above this group's point count are skipped.
                if (!requiredOrderMap.containsValue(requiredOrder) &&
                    requiredOrder <= this.group.getAttachmentPointCount() /* check is here in case other amino acid also conform the condition*/ ) {
                    putIntoMap(bond, requiredOrder);
                }
            }
        }
    }

    private static AminoAcidSgroup findCorrespondingAminoAcid(MolAtom atom)
    {
        if (isAminoAcid(atom)) {
            return (AminoAcidSgroup)((SgroupAtom)atom).getSgroup();
        } else {
            // Also covers atoms inside an expanded amino acid group, found through their attach
            // parent.
            Sgroup group = atom.getAttachParentSgroup();
            if (group != null && group instanceof AminoAcidSgroup) {
                return (AminoAcidSgroup)group;
            }
        }
        return null;
    }

    private void putIntoMap(MolBond bond, int order)
    {
        requiredOrderMap.put(bond, order);

        unmappedCrossingBonds.remove(bond);
        // The cast to Integer selects remove(Object); remove(int) would remove by index instead.
        unmappedOrders.remove((Integer)order);
    }

    private static int findRequiredOrderOfConnection(AminoAcidSgroup otherGroup, MolBond attachmentBond)
    {
        for (AttachmentPoint attachment : otherGroup.getAttachmentPoints()) {
            if (attachment.getBond() == attachmentBond) {
                return getConnectedAminoAcidOrder(attachment.getOrder());
            }
        }
        throw new IllegalArgumentException("Bond should be between crossing bonds of the given group.");
    }
    
    /**
     * Connected residues pair order 1 with order 2 and vice versa, as in a peptide bond; order 3
     * pairs with order 3.
     */
    static int getConnectedAminoAcidOrder(int order)
    {
        switch (order) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;                    
            default:
                throw new IllegalArgumentException("Amino acid should have attachment orders between 1 and 3.");                
        }
    }
    
    static class LeftComparator implements Comparator<MolAtom>
    {
        @Override
        public int compare(MolAtom o1, MolAtom o2)
        {
            // A returns -1 when o2 lies further left, so findBondWithMost picks the leftmost
            // neighbour.
            if (o2.getLocation().x < o1.getLocation().x) {
                return -1;
            }
            return 0;
        }
    }
    
    static class RightComparator implements Comparator<MolAtom>
    {
        @Override
        public int compare(MolAtom o1, MolAtom o2)
        {
            if (o1.getLocation().x < o2.getLocation().x) {
                return -1;
            }
            return 0;
        }
    }
    
    static class UpComparator implements Comparator<MolAtom>
    {
        @Override
        public int compare(MolAtom o1, MolAtom o2)
        {
            if (o1.getLocation().y < o2.getLocation().y) {
                return -1;
            }
            return 0;
        }
    }
    
    static class DownComparator implements Comparator<MolAtom>
    {
        @Override
        public int compare(MolAtom o1, MolAtom o2)
        {
            if (o2.getLocation().y < o1.getLocation().y) {
                return -1;
            }
            return 0;
        }
    }
}
