package beldetia.struc.util.atomutil;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

/**
 * LeavingAtom utilities
 */
@Deprecated
public class LeavingAtomUtil {



    /**
     * Direction of the leaving group in superatom/multi atom.
     */
    @Deprecated
    private static double getDirectionOfLeavingGroup(SuperatomSgroup sasg, int order) {

        // Returns a signed x offset for order 1 or 2 and a positive offset for order 3, which the
        // caller adds upward.
        final double distance = 1.54;

        if(order == 3) {
            return distance;
        }

        // Only orders 1 and 2 face each other; any order other than 1 looks at order 1 as its
        // counterpart.
        int otherorder = order == 1 ? 2 : 1;

        // default: ag|hg-----|
        int dir = 1;

        int xstate = sasg.getXState();
        MolAtom currAtom;
        // In x-state 3 the attachment atom itself is the reference; otherwise the superatom
        // position is used.
        if(xstate == 3) {
            currAtom = sasg.getAttachmentPoint(order).getAtom();
        } else {
            currAtom = sasg.getSuperAtom();
        }

        // check other APs direction
        if(sasg.getAttachmentPointCount() > 1) {

            // A missing bond on the other attachment point leaves the default direction, so the
            // group goes to +x.
            MolBond bond = sasg.getAttachmentPoint(otherorder).getBond();

            if(bond != null) {
                MolAtom otherAtom;

                if(xstate == 3) {
                    // The neighbour is replaced by its own superatom so both sides compare
                    // positions at the same level of representation.
                    otherAtom = bond.getOtherAtom(sasg.getAttachmentPoint(otherorder).getAtom());
                    Sgroup sg = otherAtom.getAttachParentSgroup();
                    if(sg != null && sg instanceof SuperatomSgroup) {
                        otherAtom = ((SuperatomSgroup)sg).getSuperAtom();
                    }
                    // The comparison is against the superatom, not the attachment atom chosen
                    // above.
                    currAtom = sasg.getSuperAtom();
                } else {
                    otherAtom = bond.getOtherAtom(sasg.getSuperAtom());
                    Sgroup sg = otherAtom.getAttachParentSgroup();
                    if(sg != null && sg instanceof SuperatomSgroup &&
                       sg.getXState() == 3) {
                        otherAtom = ((SuperatomSgroup)sg).getSuperAtom();
                    }
                }
                // If the other neighbour lies to the right, this group goes left: with distance
                // 1.54 the result is -1.54 instead of +1.54.
                if(otherAtom.getX() > currAtom.getX()) {
                    dir = -1;
                }
            }
        }

        return dir*distance;
    }


    /**
     * Generate coordinate for a Superatom leaving group
     * @param leavingAtom leaving atom
     * @param sgroup superatom
     * @param order order of attachmentpoint
     */
    @Deprecated
    public static void generateLGRPCoordinate(LeavingGroupAtom leavingAtom,
            SuperatomSgroup sgroup, int order)
    {

        // placed relative to the superatom
        DPoint3 loc = sgroup.getSuperAtom().getLocation();
        double direction = getDirectionOfLeavingGroup(sgroup, order);

        // Orders 1 and 2 share code; the sign of direction alone decides left or right. Other
        // orders leave the atom unchanged.
        if(order == 1) { // left
            leavingAtom.setX(loc.x + direction);
            leavingAtom.setY(loc.y);
        } else if(order == 2) { // right
            leavingAtom.setX(loc.x + direction);
            leavingAtom.setY(loc.y);
        } else if(order == 3) { // top
            leavingAtom.setX(loc.x);
            // The absolute value keeps the top group above the superatom, e.g. y + 1.54.
            leavingAtom.setY(loc.y + Math.abs(direction));
        }

    }

    /**
     * Check 2 leaving groups at 2 different aps
     * @param ap1
     * @param ap2
     */
    private static void cleanAPS(AttachmentPoint ap1, AttachmentPoint ap2) {
        // Acts only when at least one point is free and both carry a leaving group.
        if((ap1.isFree() || ap2.isFree()) &&
           (ap1.hasLeavingGroup() && ap2.hasLeavingGroup()))
        {
            // A threshold of 0.2 counts near-coincident atoms as overlapping.
            cleanOverLappingAtoms(ap1.getLeavingGroupAtom(), ap2.getLeavingGroupAtom(), 0.2);
        }
    }

    /**
     * Check two MPTs and clean their overlapping leavingroup atoms
     */
    @Deprecated
    public static void cleanOverLappingLeavingGroups(SuperatomSgroup sg1,
            SuperatomSgroup sg2)
    {
        // check sg order
        if(sg1.getAttachmentPointCount() > 1 && sg2.getAttachmentPointCount() > 1) {
            // check AP1&AP2
            // clean 1.AP1(+)-2.AP2(+)
            cleanAPS(sg1.getAttachmentPoint(1), sg2.getAttachmentPoint(2));
            // clean 1.AP2(+)-2.AP1(+)
            cleanAPS(sg1.getAttachmentPoint(2), sg2.getAttachmentPoint(1));
        }

    }

    /**
     * Shifts two distinct atoms apart vertically if they overlap within the threshold.
     */
    @Deprecated
    protected static void cleanOverLappingAtoms(MolAtom ma1, MolAtom ma2, double thr) {
        // The same atom passed twice is never split from itself.
        if(ma1 != ma2 && equals(ma1.getX(), ma2.getX(), thr) &&
           equals(ma1.getY(), ma2.getY(), thr))
        {
            // Moves the atoms in opposite directions, leaving them 1.4 apart vertically.
            ma1.setY(ma1.getY() + 0.7);
            ma2.setY(ma2.getY() - 0.7);
        }

    }

    private static boolean equals(double x, double y, double thr) {
        // A strict comparison: a difference exactly equal to thr does not count as equal.
        return Math.abs(x-y) < thr;
    }

    /**
     * Shifts free leaving group atoms of the second sgroup atom's sgroup
     * away from the position of the first sgroup atom.
     * @param sga1
     * @param sga2
     */
    @Deprecated
    public static void cleanSgAtomLeavingGroup(SgroupAtom sga1, SgroupAtom sga2) {
        // Only the second atom's sgroup is adjusted; sga1 stays where it is.
        for(AttachmentPoint ap : sga2.getSgroup().getAttachmentPoints()) {

            if(ap.isFree() && ap.hasLeavingGroup()) {
                LeavingGroupAtom lga = ap.getLeavingGroupAtom();

                // same position: shift them
                if(equals(sga1.getX(), lga.getX(), 0.2) &&
                   equals(sga1.getY(), lga.getY(), 0.2))
                {
                    // Order 1 moves down and every other order moves up, so two colliding groups
                    // end up on opposite sides.
                    if(ap.getOrder() == 1) {
                        lga.setY(lga.getY() - 0.7);
                    } else {
                        lga.setY(lga.getY() + 0.7);
                    }
                }
            }
        }
    }

    /**
     * Place every planar dimension indicating leaving atom at default(?) distance from attachment atom
     * (@Fallback)
     * @param atom
     * @param bond
     * @return
     */
    @Deprecated
    public static DPoint3 generateDefaultDistanceCoords(MolAtom atom, MolBond bond) {
        // Whether getLocation returns a copy decides whether the atom itself moves; the result is
        // built from that point.
        DPoint3 coordinates = atom.getLocation();
        MolAtom otheratAtom = bond.getOtherAtom(atom);
        // The new point lies 1.54 from the atom along the angle toward the other bond end, e.g.
        // angle 0 gives x + 1.54.
        double angle = coordinates.angle2D(otheratAtom.getX(), otheratAtom.getY());
        final double dist = 1.54;
        double xCoord = Math.cos(angle) * dist;
        double yCoord = Math.sin(angle) * dist;
        coordinates.x = xCoord + coordinates.x;
        coordinates.y = yCoord + coordinates.y;
        return coordinates;
    }

    /**
     * Sets leaving atom coordinates for every free attachment point.
     * @param sg
     */
    @Deprecated
    public static void setLeavingAtomCoordinates(SuperatomSgroup sg) {

        // Returns early when no point is free, so the order list is never read.
        if (sg.getFreeAttachmentPointCount() == 0) {
            return;
        }

        for (Integer integer : sg.getFreeAttachmentPointOrders()) {
            int order = integer.intValue();
            setLeavingAtomCoordinates(sg, order);
        }
    }

    /**
     * Sets leaving atom coordinates for the free attachment point of the given order.
     *
     * @param sg
     * @param order
     */
    @Deprecated
    public static void setLeavingAtomCoordinates(SuperatomSgroup sg, int order) {

        // Occupied attachment points keep their leaving atom where it is.
        if(!sg.getAttachmentPoint(order).isFree()) {
            return;
        }

        // X-state 3 is handled like a contracted group: the position is set relative to the
        // superatom. Groups neither contracted, expanded nor in x-state 3 are skipped.
        if(sg.isContracted() || (sg.getXState() == 3)) {
            setLeavingAtomCoordsContractedAP(sg, sg.getAttachmentPoint(order));

        } else if(sg.isExpanded()) {
            setLeavingAtomCoordsExpandedAP(sg, sg.getAttachmentPoint(order));
        }
    }

    private static void setLeavingAtomCoordsContractedAP(SuperatomSgroup sg,
            AttachmentPoint ap)
    {
        // get holding lg atom
        LeavingGroupAtom lgAtom = ap.getLeavingGroupAtom();

        // if exsists calculate pos, else ignore
        if(lgAtom != null) {
            // Uses the attachment point's own order, which may differ from its index.
            generateLGRPCoordinate(lgAtom, sg, ap.getOrder());
        }
    }

    /**
     * Rule of setting leaving atom for an expanded MPT.
     * @param sg
     * @param ap
     */
    private static void setLeavingAtomCoordsExpandedAP(SuperatomSgroup sg,
            AttachmentPoint ap)
    {
        List<Integer> freeAPorders = sg.getFreeAttachmentPointOrders();
        boolean ischainend = false;
        // Exactly one of orders 1 and 2 free marks a chain end; both free or neither free is not a
        // chain end.
        if(freeAPorders.contains(1) ^ freeAPorders.contains(2)) {
            ischainend = true;
        }

        LeavingGroupAtom lgAtom = ap.getLeavingGroupAtom();
        if(lgAtom != null) {
            // Order 3, and any non-chain-end point, is placed from the geometry around its
            // attachment atom.
            if((ap.getOrder() == 3) || !ischainend) {
                placeLeavingAtomExpanded(ap.getAtom(), lgAtom);
            } else {
                placeChainEndLeavingAtomExpanded(sg, ap);
            }
        }
    }

    /**
     * Place leaving atom next to the attachment atom, on the side away from
     * the attachment atom of the other order, if that exists.
     *
     * @param sg sgroup
     * @param ap attachmentpoint belong to n-order branch in sg
     */
    private static void placeChainEndLeavingAtomExpanded(SuperatomSgroup sg, AttachmentPoint ap) {
        int order = ap.getOrder();
        int otherOrder = order == 1 ? 2 : 1;

        MolAtom leavingAtom = ap.getLeavingGroupAtom();
        MolAtom attachAtom = ap.getAtom();

        // set coords
        if(sg.getAttachmentPointOrders().contains(Integer.valueOf(otherOrder))) {

            // get ap of otherOrder
            AttachmentPoint oappoint = sg.getAttachmentPoint(otherOrder);
            MolAtom attachAtomOther = oappoint.getAtom();

            final double distance = 1.54;

            // leaving atom next to attachatom
            if(attachAtom.getX() < attachAtomOther.getX()) { // order=1, left
                leavingAtom.setX(attachAtom.getX() - distance);
            } else {
                leavingAtom.setX(attachAtom.getX() + distance);
            }
            leavingAtom.setY(attachAtom.getY());

            //!!!: Do not update other leaving atom, if exists

        } else { // place leaving to left if no other ap order exists
            // With no other order present the group goes left by default.
            leavingAtom.setX(attachAtom.getX() - 1.54);
            leavingAtom.setY(attachAtom.getY());

        }

    }

    /**
     * Generate leaving atom coords based on valence.
     *
     * @param attachAtom
     * @param lgAtom
     */
    private static void placeLeavingAtomExpanded(MolAtom attachAtom,
            LeavingGroupAtom lgAtom)
    {
        // The bond count includes the bond to the leaving atom, so bc == 1 means the attachment
        // atom has no other neighbour.
        int bc = attachAtom.getBondCount();
        if(bc == 1) { // one bond: place left
            lgAtom.setX(attachAtom.getX() - 1.54);
            lgAtom.setY(attachAtom.getY());
        } else if(bc == 2) { // two bonds: place at 120 degrees from the other ligand
            // Picks the ligand that is not the leaving atom.
            MolAtom otherLigand = (attachAtom.getLigand(0) == lgAtom) ? attachAtom.getLigand(1) : attachAtom.getLigand(0);

            // angle between lg-otherligand
            double angle = attachAtom.getLocation().angle2D(otherLigand.getX(), otherLigand.getY());
            // Rotating by 120 degrees gives trigonal geometry; for example a neighbour at 0 rad
            // puts the leaving atom at 2π/3.
            angle += (2 * Math.PI) / 3;

            lgAtom.setX(Math.cos(angle) * 1.54 + attachAtom.getX());
            lgAtom.setY(Math.sin(angle) * 1.54 + attachAtom.getY());

        } else { // three or more bonds: place opposite of gravity center of other ligand position
            DPoint3 attachLoc = attachAtom.getLocation();
            DPoint3 sum = new DPoint3();
            // The array has bc slots but only the bc-1 ligands other than the leaving atom fill
            // it; i counts them.
            DPoint3 bondVector[] = new DPoint3[bc];
            int i = 0;
            for(MolAtom ligand : attachAtom.ligands()) { // bc-1 iterations
                if(ligand == lgAtom) {
                    continue;
                }
                DPoint3 loc = ligand.getLocation();
                // The ligand location is assumed to be a copy, so subtracting in place gives a
                // bond vector.
                loc.subtract(attachLoc);
                sum.add(loc);
                bondVector[i++] = new DPoint3(loc);
            }
            // The negated sum, scaled to 1.54, points away from the centre of the other ligands.
            double len = Math.sqrt(sum.lengthSquare());
            if(Math.abs(len) > 1e-8) {
                // The negative factor flips the direction; for example sum (2,0) gives (-1.54,0).
                double ivlen = -1.54 / len;
                sum.x *= ivlen;
                sum.y *= ivlen;
            } else {
                // too near to 0, take other direction
                if(i == 2) {
                    // Swapping x and y gives a direction off the bond line, computed the same way
                    // every time.
                    sum = new DPoint3(bondVector[0]);
                    double tmp = sum.x;
                    sum.x = sum.y;
                    sum.y = tmp;
                } else {
                    // get deterministic direction: sum of first two vector or
                    // if some bond order becomes 1.5, we should take unit vector sum
                    // FIXME: can be -|- dir
                    sum = new DPoint3(bondVector[0]);
                    sum.add(bondVector[1]);
                }
                len = Math.sqrt(sum.lengthSquare());
                // Rescales the substitute direction to 1.54 without flipping it.
                double ivlen = 1.54 / len;
                sum.x *= ivlen;
                sum.y *= ivlen;
            }

            lgAtom.setX(attachAtom.getX() + sum.x);
            lgAtom.setY(attachAtom.getY() + sum.y);
        }
    }
}
