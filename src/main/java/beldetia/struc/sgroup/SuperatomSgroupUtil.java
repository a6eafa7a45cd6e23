package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.util.atomutil.LeavingAtomUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SuperatomSgroupUtil provides static utility methods for superatom s-groups.
 */
public final class SuperatomSgroupUtil {

    /**
     * Clones the leaving group atoms of the original s-group that are not in its parent molecule and sets them on
     * the attachment points of the cloned s-group.
     */
    @Deprecated
    public static void cloneLGRP(SuperatomSgroup originalSg, SuperatomSgroup clonedSg) {
        // Leaving atoms held in the parent molecule are skipped here. fixClonedLeavingGroups
        // rebinds those to the cloned molecule's atoms.
        for (int i = 0; i < originalSg.getAttachmentPointCount(); i++) {
            AttachmentPoint ap = originalSg.apContainer.get(i);
            if (ap.hasLeavingGroup()) {
                int indexOfLgaInMol = indexOfLeavingGroupAtomInParentMol(originalSg, ap.getLeavingGroupAtom());
                if (indexOfLgaInMol == -1) {
                    LeavingGroupAtom clonedLeavingAtom = ap.getLeavingGroupAtom().clone();
                    // The cloned point is looked up by order, not by list position.
                    AttachmentPoint clonedAp = clonedSg.apContainer.getAttachmentPoint(ap.getOrder());
                    clonedAp.setLeavingGroup(clonedLeavingAtom, clonedLeavingAtom.getAlternativeName(),
                                             ap.getCrossingBondType());
                }
            }
        }
    }

    /**
     * Returns the index of the leaving group atom in the parent molecule of the s-group, or -1 if there is no
     * parent molecule or the atom is not in it.
     */
    @Deprecated
    private static int indexOfLeavingGroupAtomInParentMol(SuperatomSgroup sg, LeavingGroupAtom lga) {
        Molecule parentMol = sg.getParentMolecule();
        if (parentMol != null) {
            return parentMol.indexOf(lga);
        }
        return -1;
    }

    /**
     * This relies on the clone holding its attachment points at the same list positions as the
     * original. Bonds are matched by identity, not by equality.
     */
    public static void setClonedCrossingBond(SuperatomSgroup originalSg, SuperatomSgroup clonedSg, MolBond bond,
                                             MolBond clonedBond) {
        for (int i = 0; i < originalSg.getAttachmentPointCount(); i++) {
            AttachmentPoint ap = originalSg.apContainer.get(i);
            if (ap.getBond() == bond) {
                clonedSg.apContainer.get(i).setBond(clonedBond);
            }
        }
        // Nested superatom s-groups can hold the same crossing bond, so their clones are updated
        // as well.
        findCrossingBond(bond, clonedBond, originalSg, clonedSg);
    }

    /*sets the cloned crossing bond in the child superatom s-groups of all depth. recursive method!!
    * 
    */

    public static void findCrossingBond(MolBond bond, MolBond cloneBond, SuperatomSgroup sg, SuperatomSgroup clonedSg) {
        // Child i of the clone is assumed to be the clone of child i of the original. The same
        // holds for attachment point j.
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            Sgroup child = sg.getChildSgroup(i);
            if (child instanceof SuperatomSgroup) {
                for (int j = 0; j < ((SuperatomSgroup) child).getAttachmentPointCount(); j++) {
                    if (((SuperatomSgroup) child).apContainer.get(j).getBond() == bond) {
                        ((SuperatomSgroup) clonedSg.getChildSgroup(i)).apContainer.get(j).setBond(cloneBond);
                    }
                }
                findCrossingBond(bond, cloneBond, (SuperatomSgroup) child, (SuperatomSgroup) clonedSg.getChildSgroup(i));
            }
        }
    }

    /**
     * Reaction and R-group molecules are skipped. Elsewhere, atom j and its bond i in the clone
     * must correspond to atom j and bond i in the original.
     */
    public static void fixClonedAttachmentBonds(MoleculeGraph originalMol, MoleculeGraph clonedMol) {
        if (originalMol instanceof RxnMolecule || originalMol instanceof RgMolecule) {
            return;
        }

        for (int j = 0; j < originalMol.getAtomCount(); j++) {
            if (originalMol.getAtom(j) instanceof SgroupAtom) {
                SgroupAtom atom = (SgroupAtom) originalMol.getAtom(j);
                SgroupAtom cloneAtom = (SgroupAtom) clonedMol.getAtom(j);
                SuperatomSgroup sgroup = atom.getSgroup();
                SuperatomSgroup clonedSgroup = cloneAtom.getSgroup();
                int i = 0;
                for (i = 0; i < atom.getBondCount(); i++) {
                    MolBond bond = atom.getBond(i);
                    MolBond clonedBond = clonedMol.getAtom(j).getBond(i);
                    setClonedCrossingBond(sgroup, clonedSgroup, bond, clonedBond);
                }
                // This recurses into the s-group graphs, so s-group atoms nested inside them get
                // their cloned bonds too.
                MoleculeGraph sgGraph = SuperatomSgroupUtil.getExactSgroupGraph(atom.getSgroup());

                MoleculeGraph cloneSgGraph = SuperatomSgroupUtil.getExactSgroupGraph(cloneAtom.getSgroup());

                fixClonedAttachmentBonds(sgGraph, cloneSgGraph);
            }
        }
    }

    /**
     * Fixes the references of the attachment points of the cloned MoleculeGraph objects. The attachment point has 
     * references to a leaving group, which is the substituent connected to the given atom. There is always only one 
     * bond connected to a leaving group.
     *
     * @param originalMol Molecule object from which the object was cloned.
     * @param clonedMol   New molecule created after cloning.
     */
    @Deprecated
    public static void fixClonedLeavingGroups(MoleculeGraph originalMol, MoleculeGraph clonedMol) {
        if (originalMol instanceof RxnMolecule || originalMol instanceof RgMolecule) {
            return;
        }

        for (int j = 0; j < originalMol.getAtomCount(); j++) {
            if (originalMol.getAtom(j) instanceof LeavingGroupAtom) {
                LeavingGroupAtom atom = (LeavingGroupAtom) originalMol.getAtom(j);
                LeavingGroupAtom clonedAtom = (LeavingGroupAtom) clonedMol.getAtom(j);
                // Only bond 0 is read, because a leaving group atom is bound by exactly one bond.
                MolAtom atomInsideSasg = atom.getBond(0).getOtherAtom(atom);
                // Atom indices must match between original and clone for the counterpart to be
                // found.
                int index = originalMol.indexOf(atomInsideSasg);
                MolAtom cloneAtomInsideSasg = clonedMol.getAtom(index);
                SuperatomSgroup sasg = null;
                // The neighbour is the super atom when contracted, or an atom of the expanded
                // s-group. The s-group is reached differently in each case.
                if (atomInsideSasg instanceof SgroupAtom) {
                    sasg = ((SgroupAtom) atomInsideSasg).getSgroup();
                } else {
                    sasg = (SuperatomSgroup) atomInsideSasg.getAttachParentSgroup();
                }

                if (sasg != null) {
                    // The clone's attachment point is found by the same order, and it keeps the
                    // original's crossing bond type.
                    int order = sasg.apContainer.getAttachmentPointOrder(atom);
                    AttachmentPoint ap = sasg.getAttachmentPoint(order);
                    SuperatomSgroup clonedSgroup = null;
                    if (atomInsideSasg instanceof SgroupAtom) {
                        clonedSgroup = ((SgroupAtom) cloneAtomInsideSasg).getSgroup();
                    } else {
                        clonedSgroup = (SuperatomSgroup) cloneAtomInsideSasg.getAttachParentSgroup();
                    }
                    if (clonedSgroup != null) {
                        clonedSgroup.apContainer.getAttachmentPoint(order).setLeavingGroup(clonedAtom,
                                                                                           clonedAtom.getAlternativeName(),
                                                                                           ap.getCrossingBondType());
                    }
                }
            }
        }
    }

    /*finds all bound attachment points from all depth. recursive function!!
    * 
    */

    public static void getBoundAttachmentPointsFromAllDepth(SuperatomSgroup sg, List<MolBond> xbonds,
                                                            List<AttachmentPoint> boundAttachmentPoints) {

        List<AttachmentPoint> localAps = sg.apContainer.getBoundAttachmentPoints();
        // The caller's list is copied, so it is never modified.
        List<MolBond> remainingXBonds = new ArrayList<MolBond>(xbonds);

        for (AttachmentPoint ap : localAps) {
            // A bond matched at this level is dropped and not passed to children, so the outermost
            // matching point wins. Example: bonds [b1, b2] with b1 bound here adds that point and
            // searches children only for b2.
            if (remainingXBonds.contains(ap.getBond())) {
                remainingXBonds.remove(ap.getBond());
                boundAttachmentPoints.add(ap);
            }
        }
        // Each child starts from the same remaining list. A bond matched in one child is not
        // withheld from its siblings.
        if (!remainingXBonds.isEmpty()) {
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                Sgroup child = sg.getChildSgroup(i);
                if (child instanceof SuperatomSgroup) {
                    getBoundAttachmentPointsFromAllDepth((SuperatomSgroup) child, remainingXBonds, boundAttachmentPoints);
                }
            }
        }
    }

    /**
     * Clears the crossing bond of every attachment point of the given s-group.
     */
    public static void clearBondsFromAttachmentPoints(SuperatomSgroup sasg) {
        for (AttachmentPoint ap : sasg.getAttachmentPoints()) {
            ap.setBond(null);
        }
    }



    /**
     * If the superatom s-group is in a molecule graph, removes the leaving group atoms of its attachment points
     * from that molecule. Otherwise removes the crossing bonds of all attachment points.
     */
    @Deprecated
    public static void removeCrossingBonds(SuperatomSgroup sg) {
        Molecule parent = sg.getParentMolecule();
        // indexOf checks that the s-group is registered in the parent, not just that it references
        // one.
        if (parent != null && (parent.indexOf(sg) != -1)) {
            //sg is in a molecule
            Iterator<AttachmentPoint> iterator = sg.apContainer.iterator();
            while (iterator.hasNext()) {
                AttachmentPoint ap = iterator.next();
                if (ap.hasLeavingGroup()) {
                    removeLeavingGroupFromMolecule(parent, ap.getLeavingGroupAtom());
                }
            }
        } else {
            sg.apContainer.removeCrossingBonds();
        }
    }

    /**
     * Removes a crossing bond that belongs to an attachment point.
     */
    public static void removeCrossingBondFromAP(SuperatomSgroup sg, MolBond crossingBond) {
        AttachmentPoint ap = getAttachmentPointOfCrossingBond(sg, crossingBond);
        if (ap != null) {
            ap.setBond(null);
        }
    }
    
    /**
     * Removes a crossing bond from the given superatom s-group.
     * If the other end of the bond is outside the s-group graph, the bond is removed from its attachment point.
     * If that attachment point has a leaving group and the other end of the bond is not a leaving group atom,
     * the leaving group atom is connected with a new bond of the same type to the super atom (contracted)
     * or to the given atom (expanded). When the s-group is in a molecule, the leaving group atom and the new
     * bond are added to it, and the new bond is set as the crossing bond of the attachment point.
     *
     * @param sg s-group that we want to remove a crossing bond from
     * @param atom the atom of the s-group that the bond belongs to
     * @param bond the bond to be detached
     * @throws IllegalArgumentException if the bond is not a bond of the super atom (contracted) or of the given
     * atom (expanded)
     */
    public static void removeCrossingBond(SuperatomSgroup sg, MolAtom atom, MolBond bond) {
        // The bond must belong to the super atom when contracted, or to the given atom when
        // expanded.
        if (sg.isContracted() && (sg.superAtom.indexOf(bond) == -1)) {
            throw new IllegalArgumentException("The given bond is not a bond of the super atom.");
        } else if (sg.isExpanded() && (atom.indexOf(bond) == -1)) {
            throw new IllegalArgumentException("The given bond is not a bond of the given atom.");
        }

        MolAtom other = null;

        // Neither end is the super atom only when the bond was drawn to a real atom of the
        // expanded s-group. Otherwise the far end is taken relative to the super atom.
        if ((bond.getAtom1() != sg.superAtom) && (bond.getAtom2() != sg.superAtom)) {
            other = bond.getOtherAtom(atom);
        } else {
            other = bond.getOtherAtom(sg.superAtom);
        }

        //only a bond leading out of the s-group graph is a crossing bond
        if (!sg.getSgroupGraph().contains(other)) {
            // The order and bond type are read before the removal below detaches the bond, since
            // both are needed to rebuild the leaving group bond.
            int order = sg.apContainer.getAttachmentPointOrder(atom, bond);
            int flags = bond.getType();

            sg.apContainer.removeCrossingBond(atom, bond);

            //if the attachment point has a leaving group, put it back in place of the removed crossing bond
            if (sg.apContainer.hasLeavingGroup(order) && !(other instanceof LeavingGroupAtom)) {
                AttachmentPoint ap = sg.apContainer.getAttachmentPoint(order);
                Molecule parent = sg.getParentMolecule();
                LeavingGroupAtom lgrpAtom = ap.getLeavingGroupAtom();
                MolBond crossingBond = null;

                if (sg.isContracted()) {
                    crossingBond = new MolBond(sg.superAtom, lgrpAtom, flags);
                } else {
                    crossingBond = new MolBond(atom, lgrpAtom, flags);
                }

                // The leaving atom and new bond are added only when the s-group is registered in
                // its parent molecule. A parent reference alone is not enough.
                if (parent != null && parent.indexOf(sg) > -1) {
                    // Coordinates are generated only for 2D or 3D graphs. In 0D the atom is added
                    // without placement.
                    if (sg.getSgroupGraph().getDim() != 0) {

                        if (sg.isContracted()) {
                            // Contracted: the atom is placed around the super atom by attachment
                            // point order. Expanded: it is placed at the default distance from the
                            // given atom along the removed bond.
                            LeavingAtomUtil.generateLGRPCoordinate(lgrpAtom, sg, order);
                        } else {
                            DPoint3 coord = LeavingAtomUtil.generateDefaultDistanceCoords(atom, bond);
                            lgrpAtom.setLocation(coord);
                        }
                    }

                    parent.add(lgrpAtom);
                    sg.getParentMolecule().add(crossingBond);
                    // The attachment point was freed at the removal above, so this cannot throw.
                    // The new bond ends at the leaving group atom, so setCrossingBond keeps that
                    // atom in the molecule.
                    setCrossingBond(sg, order, crossingBond);
                }
            }
        }
    }

    /**
     * Adds the given bond as a crossing bond of the given atom of the superatom s-group.
     * Nothing happens if the bond is already a crossing bond of the s-group or if its other end is in the s-group.
     * The attachment point order is the one of the leaving group atom at the other end of the bond, or the smallest
     * free order of the given atom; if there is none, a new attachment point is created. If the attachment point
     * has a different leaving group atom that is in the parent molecule, that atom is removed from the molecule.
     *
     * @throws IllegalArgumentException if the bond is not a bond of the super atom (contracted) or of the given
     * atom (expanded), or if the atom is not part of the s-group
     */
    public static void addCrossingBond(SuperatomSgroup sg, MolAtom atom, MolBond bond) {
    	// A bond that is already a crossing bond of any attachment point returns here, before
    	// validation. Re-adding such a bond therefore never throws.
    	if (sg.apContainer.getAttachmentPointOrder(bond) != -1) {
    		return;
    	}
    	
        if (sg.isContracted() && (sg.superAtom.indexOf(bond) == -1)) {
            throw new IllegalArgumentException("The given bond is not a bond of the super atom.");
        } else if (sg.isExpanded() && (atom.indexOf(bond) == -1)) {
            throw new IllegalArgumentException("The given bond is not a bond of the given atom.");
        } else if (!sg.hasAtom(atom)) {
            throw new IllegalArgumentException("The given atom is not part of the superatom s-group.");
        }

        // This is also a no-op when the given atom already has this bond on one of its attachment
        // points.
        if (sg.apContainer.getAttachmentPointOrder(atom, bond) != -1) {
            return;
        }

        MolAtom other = null;

        if ((bond.getAtom1() != sg.superAtom) && (bond.getAtom2() != sg.superAtom)) {
            other = bond.getOtherAtom(atom);
        } else {
            other = bond.getOtherAtom(sg.superAtom);
        }

        //a bond inside the s-group is not a crossing bond
        if (sg.hasAtom(other)) {
            return;
        } else {
            int order;
            // A bond to a leaving group atom reuses that atom's attachment point, which reconnects
            // the leaving group. Any other bond takes the atom's smallest free order.
            if (other instanceof LeavingGroupAtom) {
                order = sg.apContainer.getAttachmentPointOrder((LeavingGroupAtom) other);
            } else {
                order = sg.apContainer.getSmallestFreeAttachmentOrder(atom);
            }
            // -1 means no fitting point exists. A new attachment point is created for the atom at
            // the first unused order.
            if (order == -1) {
                order = sg.addAttachmentPoint(atom, sg.apContainer.getFirstUnusedAttachmentPointOrder());
            }

            LeavingGroupAtom lgrpAtom = sg.apContainer.getAttachmentPoint(order).getLeavingGroupAtom();
            Molecule parent = sg.getParentMolecule();

            //if we would like to 'reconnect' the leaving group, remove the original.
            if (lgrpAtom != null && other != lgrpAtom && parent != null) {
                if (parent.indexOf(sg) != -1 && parent.indexOf(lgrpAtom) >= 0) {
                    MoleculeUtil.removeAtom(parent, lgrpAtom, -161);
                }
            }

            sg.apContainer.addCrossingBond(bond, atom, order);
        }
    }

    /**
     * Returns the attachment point of the given crossing bond of this superatom s-group.
     * @param crossingBond crossing bond
     * @return the attachment point, or null if the bond is null or not a crossing bond of the s-group
     */
    public static AttachmentPoint getAttachmentPointOfCrossingBond(SuperatomSgroup sg, MolBond crossingBond) {
        // A null bond is never reported as a crossing bond.
        if (crossingBond == null) {
            return null;
        }
        int order = sg.apContainer.getAttachmentPointOrder(crossingBond);
        return (order > -1) ? sg.apContainer.getAttachmentPoint(order) : null;
    }

    /**
     * Sets a leaving group on an attachment point.
     * @param order attachment point order
     * @param atNo atom number of the leaving atom
     * @param alternativeName alternative name of the leaving atom
     * @param bondType type of the crossing bond
     */
    public static void setLeavingGroup(SuperatomSgroup group, int order, int atNo, String alternativeName, BondType bondType) {
        group.setLeavingGroupAtAttachment(order, atNo, alternativeName, bondType);
    }

    /**
     * Creates a leaving group atom with the specified atom number.
     *
     * @param atNo the atom number of the created leaving group atom
     * @return the leaving group atom
     */
    @Deprecated
    public static LeavingGroupAtom createLeavingGroupAtom(int atNo) {
        return new LeavingGroupAtom(atNo);
    }

    /**
     * Sets a leaving group for the given attachment point.
     * @param ap attachment point
     * @param leavingAtom leaving atom
     * @param bondType bondType
     * @throws IllegalArgumentException if the bond type is not single, double or triple
     */
    @Deprecated
    public static void setLeavingGroup(AttachmentPoint ap, LeavingGroupAtom leavingAtom, int bondType) {
        // The int type is checked before the attachment point is changed, so an aromatic or other
        // type leaves it untouched.
        BondType type = BondType.createBondType(bondType);
        if (!type.isNonAromaticCovalentBond()) {
            throw new IllegalArgumentException("The type of the given bond is not single, double or triple.");
        }
        ap.setLeavingGroup(leavingAtom, leavingAtom.getAlternativeName(), bondType);
    }

    /**
     * Adds the given attachment point to this s-group.
     *
     * @param ap attachment point
     */
    public static void addAttachmentPoint(SuperatomSgroup sg, AttachmentPoint ap) {
        sg.apContainer.addAttachmentPoint(ap);
    }

    /**
     * Checks if a new crossing bond with the given bond type uses the already existing leaving group of an attachment
     * point with a different crossing bond type. Does not throw exception.
     *
     * @param atom end of the crossing bond
     * @param sg superatom s-group, used if the atom is not an s-group atom
     * @param bondType new crossing bond type
     * @return true if the crossing bond type does not match. false otherwise 
     */
    @Deprecated
    public static boolean checkCrossingBondType(MolAtom atom, SuperatomSgroup sg, int bondType) {
        boolean invalidType = false;
        int order = -1;

        // For an s-group atom, the sg argument is replaced by that atom's own s-group. Its first
        // free order is then used whatever the atom.
        if (atom instanceof SgroupAtom) {
            sg = ((SgroupAtom) atom).sgroup;
            if (sg.apContainer.getFreeAttachmentPointOrders().size() > 0) {
                order = sg.apContainer.getFreeAttachmentPointOrders().get(0);
            }
        } else {
            order = sg.apContainer.getSmallestFreeAttachmentOrder(atom);
        }

        // With no free order, or no leaving group on that point, the result is false.
        if (order != -1) {
            AttachmentPoint ap = sg.apContainer.getAttachmentPoint(order);
            if (ap.hasLeavingGroup()) {
                if (ap.getCrossingBondType() != bondType) {
                    invalidType = true;
                }
            }
        }
        return invalidType;
    }

    /**Recursive method that finds all attachment points of an s-group and its descendant s-groups.
     */
    public static List<AttachmentPoint> getAttachmentPointsFromAllDepth(Sgroup sasg) {
        List<AttachmentPoint> result = new ArrayList<AttachmentPoint>();

        // Non-superatom s-groups add no points of their own, but their children are still
        // searched. Parents come before descendants, depth first.
        if (sasg instanceof SuperatomSgroup) {
            for (AttachmentPoint ap : ((SuperatomSgroup) sasg).getAttachmentPoints()) {
                result.add(ap);
            }
        }
        for (int i = 0; i < sasg.getChildSgroupCount(); i++) {
            Sgroup sgroup = sasg.getChildSgroup(i);
            result.addAll(getAttachmentPointsFromAllDepth(sgroup));

        }
        return result;
    }

    /**
     * Replaces a leaving group atom with an ordinary atom. The leaving group atom and its bond are removed from the
     * molecule graph and the new atom and a new bond are added. This method does not generate any coordinates. The
     * coordinates are the ones that came from the old atom.
     * @param sasg superatom s-group containing the leaving group atom
     * @param leavingAtom leaving atom that will be replaced
     * @return the created new atom, or null if the s-group is not in a molecule or the leaving atom is not found
     */
    @Deprecated
    public static MolAtom replaceLeavingGroupAtom(SuperatomSgroup sasg, LeavingGroupAtom leavingAtom) {

        Molecule parent = sasg.getParentMolecule();
        if (parent != null && (parent.indexOf(sasg) != -1)) {
            MolAtom newAtom = null;
            List<AttachmentPoint> attachmentPoints = sasg.apContainer.getAttachmentPoints();
            // The loop keeps going after a match. The last matching point decides the returned
            // atom.
            for (AttachmentPoint ap : attachmentPoints) { //only one leaving group atom can be in one attachment point!
                if (ap.getLeavingGroupAtom() == leavingAtom) {
                    //leaving atom is connected to the molecule: we have to replace the old for the new.
                    newAtom = new MolAtom(leavingAtom.getAtno(), leavingAtom.getX(), leavingAtom.getY(),
                                          leavingAtom.getZ());
                    newAtom.set(leavingAtom); //setting parity/isotope/charge etc.
                    MolBond oldBond = leavingAtom.getBond(0);
                    // A leaving atom with no bond is not connected in the molecule.
                    if (oldBond == null) {
                        throw new IllegalArgumentException("Leaving group atom is not in the molecule");
                    }
                    MolBond newBond = null;
                    if (sasg.getXState() == 1 || sasg.getXState() == 3 || sasg.isExpanded()) {
                        //s-group is expanded: atom1 is not the super atom but the 
                        //real atom inside the s-group
                        newBond = new MolBond(ap.getAtom(), newAtom, oldBond.getFlags());
                    } else {
                        newBond = new MolBond(sasg.getSuperAtom(), newAtom, oldBond.getFlags());
                    }
                    // setAtom keeps the index, so other atoms' indices are unchanged. Only the
                    // bond is removed and re-added.
                    parent.setAtom(parent.indexOf(leavingAtom), newAtom);
                    parent.removeBond(oldBond);
                    parent.add(newBond);
                }
            }
            // This is null when the s-group is in a molecule but no attachment point holds the
            // leaving atom.
            return newAtom;
        }
        return null;
    }

    /**
     * Replaces all leaving group atoms that are ends of the crossing bonds of their attachment points with ordinary
     * atoms. See {@link #replaceLeavingGroupAtom(SuperatomSgroup, LeavingGroupAtom)}.
     * @param sasg superatom s-group containing the leaving group atoms
     */
    @Deprecated
    public static void replaceAllLeavingGroupAtoms(SuperatomSgroup sasg) {

        List<AttachmentPoint> aps = sasg.getAttachmentPoints();
        Iterator<AttachmentPoint> iter = aps.iterator();
        while (iter.hasNext()) {
            AttachmentPoint ap = iter.next();
            LeavingGroupAtom lgrpAtom = ap.getLeavingGroupAtom();
            //if the bond ends are still the atoms, this is a leaving group
            if (ap.hasLeavingGroup()
                    && ap.getBond() != null
                    && (ap.getBond().getAtom1() == lgrpAtom
                    || ap.getBond().getAtom2() == lgrpAtom)) {
                SuperatomSgroupUtil.replaceLeavingGroupAtom(sasg, lgrpAtom);
            }
        }
    }

    /**
     * Replaces an ordinary atom with a leaving group atom. This method will properly adjust all the atom and bond 
     * references used in the molecule graph. It will add the leavingAtom connected via one crossing bond to the 
     * appropriate attachment atom (atom that is part of the s-group, or the super atom if contracted).
     * It will also update the crossing bond and the leaving group of the attachment point.
     * This method does not generate any coordinates. The coordinates
     * are the ones that came from the old atom.
     *
     * @return the new leaving group atom, or null if the s-group is not in a molecule, the atom has not exactly one
     * bond or its bond is not a crossing bond
     */
    @Deprecated
    public static LeavingGroupAtom replaceAtom(SuperatomSgroup sasg, MolAtom atom) {
        
        //check if it is in a molecule.
        Molecule parent = sasg.getParentMolecule();
        if (parent != null && (parent.indexOf(sasg) != -1)) {
            //we have to exchange the atom in the molecule graph
            if (atom.getBondCount() != 1) {
                return null;
            }
            LeavingGroupAtom leavingAtom = null;
            MolBond crossingBond = atom.getBond(0);

            int order = sasg.apContainer.getAttachmentPointOrder(crossingBond);

            if (order != -1) {
                AttachmentPoint ap = sasg.apContainer.getAttachmentPoint(order);
                //create the new atom
                leavingAtom = new LeavingGroupAtom(atom.getAtno());
                leavingAtom.setLocation(atom.getLocation());
                leavingAtom.set(atom); //setting parity/isotope/charge etc.
                MolAtom attachAtom = ap.getAtom();
                // When contracted, the new bond goes to the super atom instead of the attachment
                // atom.
                if (sasg.isContracted()) {
                    attachAtom = sasg.getSuperAtom();
                }
                MolBond newBond = new MolBond(attachAtom, leavingAtom, crossingBond.getFlags());

                parent.setAtom(parent.indexOf(atom), leavingAtom);

                //update the attachment point
                ap.setBond(newBond);
                // The leaving group's bond type is that of the old crossing bond.
                ap.setLeavingGroup(leavingAtom, leavingAtom.getAlternativeName(), newBond.getType());

                parent.removeBond(crossingBond);
                parent.add(newBond);
            }
            return leavingAtom;
        }
        return null;
    }

    /**
     * Sets the crossing bond of the attachment point with the given order. If the attachment point has a leaving
     * group atom that is not an end of the given bond and the s-group is in a molecule containing that atom, the
     * leaving group atom is removed from the molecule.
     * @throws NoFreeAttachmentPointException if the attachment point already has another crossing bond
     */
    public static void setCrossingBond(SuperatomSgroup sasg, int order, MolBond crossingBond) {
        AttachmentPoint ap = sasg.apContainer.getAttachmentPoint(order);

        // This returns when the bond is already set, and also when both are null.
        if (crossingBond == ap.getBond()) { //also for null references
            return;
        }

        // This throws only when the point already holds a different bond.
        if (!ap.isFree()) {
            throw new NoFreeAttachmentPointException("The attachment point with the given order is not free.");
        }

        Molecule parent = sasg.getParentMolecule();

        // getOtherAtom gives null when the leaving atom is not an end of the new bond. The old
        // leaving group is then replaced by the new neighbour and removed from the molecule.
        if (ap.hasLeavingGroup() && (crossingBond.getOtherAtom(ap.getLeavingGroupAtom()) == null)) {
            if (parent != null) {
                //remove the old leaving group
                if (parent.indexOf(sasg) != -1 && parent.contains(ap.getLeavingGroupAtom())) {
                    MoleculeUtil.removeAtom(parent, ap.getLeavingGroupAtom(), -161);
                }
            }
        }
        sasg.apContainer.setAttachmentBond(order, crossingBond);
    }

    /**
     * Returns the first attachment point order not used by the given s-group.
     */
    public static int getFirstUnusedAttachmentPointOrder(SuperatomSgroup sasg) {
        return sasg.apContainer.getFirstUnusedAttachmentPointOrder();
    }

    /**
     * Checks whether the given attachment point order is used or not.
     * @param order order to check
     * @return true if the order is used by an attachment point
     */
    public static boolean isUsedOrder(SuperatomSgroup residue, int order) {
        return residue.apContainer.isExistingOrder(order);
    }

    /**
     * Converts the given {@link SuperatomSgroup} into {@link AminoAcidSgroup}.
     * 
     * @param sasg superatom which is to be converted
     * @return converted s-group
     */
    public static AminoAcidSgroup convert(SuperatomSgroup sasg) {
        // The new s-group gets no parent molecule here.
        AminoAcidSgroup amino = new AminoAcidSgroup(sasg, null, null, null);
        amino.setOneLetterName(sasg.getSubscript());
        return amino;
    }

    /**
     * Transforms the class of the given superatom s group into amino acid.
     * The parameter itself is not converted: an amino acid s-group is created that replaces it in its parent
     * molecule and shares its s-group graph, attachment points and super atom.
     * @param sasg converted superatom s-group
     * @return s-group transformed
     */
    public static AminoAcidSgroup transform(SuperatomSgroup sasg) {
        Molecule mol = sasg.getParentMolecule();
        AminoAcidSgroup amino = new AminoAcidSgroup(sasg, mol, sasg.getParentSgroup(), null);
        amino.setOneLetterName(sasg.getSubscript());

        //change references and properties.
        if (mol != null) {
            // The amino acid s-group takes the old s-group's index in the molecule's s-group list.
            MoleculeUtil.setSgroup(mol, amino, mol.indexOf(sasg));
        }
        amino.setSgroupGraph(sasg.getSgroupGraph());
        // The s-group graph, attachment point container and super atom are shared, not copied.
        amino.apContainer = sasg.apContainer; //so changing in one will change erverywhere
        amino.superAtom = sasg.superAtom;
        // The super atom's back reference is redirected so it resolves to the new s-group.
        amino.superAtom.sgroup = amino;

        return amino;

    }

    /**
     * Returns true if atom1 in sasg1 and atom2 in sasg2 are connected through the attachment points
     */
    public static boolean isConnected(SuperatomSgroup sasg1, SuperatomSgroup sasg2, MolAtom atom1, MolAtom atom2) {
        //checks if they are connected with a bond
        Iterator<AttachmentPoint> iterator = sasg1.apContainer.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = iterator.next();
            // Only the direction from sasg1 to sasg2 is checked, and the same bond object must be
            // a crossing bond of both.
            if (ap.getAtom().equals(atom1)) {
                AttachmentPoint ap2 = getAttachmentPointOfCrossingBond(sasg2, ap.getBond());
                // A free point has no bond, and ap2 is null when sasg2 does not own that bond.
                if (ap.getBond() != null && ap2 != null) {
                    if (ap2.getAtom().equals(atom2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds a new bond to the given molecule between the given s-group atoms. The bond is attached to the given atoms
     * of the s-groups.
     */
    public static void addBondToSgroupAtoms(Molecule mol, SgroupAtom sga1, SgroupAtom sga2, MolAtom ma1, MolAtom ma2) {
        //create a new bond between the s-group atoms and add the bond to the attachment points also.
        MolBond crossing = new MolBond(sga1, sga2);
        // Each s-group atom records the bond against its own inner atom before the bond enters the
        // molecule.
        sga1.add(crossing, ma1);
        sga2.add(crossing, ma2);
        mol.add(crossing);
    }

    /**
     * Returns the leaving group atoms of the free attachment points of the given superatom s-group.
     * @return the leaving group atoms of the free attachment points
     */
    @Deprecated
    public static List<LeavingGroupAtom> getLeavingAtoms(SuperatomSgroup sasg) {
        List<LeavingGroupAtom> leavingAtoms = new ArrayList<LeavingGroupAtom>();
        for (AttachmentPoint ap : sasg.apContainer.getAttachmentPoints()) {
            // Only free points count; a connected point's leaving group is not part of the
            // structure.
            if (ap.hasLeavingGroup() && ap.isFree()) {
                leavingAtoms.add(ap.getLeavingGroupAtom());
            }
        }
        return leavingAtoms;
    }

    /**
     * Returns the atoms at the other end of the crossing bonds of the given superatom s-group that are not in any
     * superatom s-group or are in a single-atom superatom s-group.
     * @return the list of all terminal atoms of the given superatom s-group
     */
    public static List<MolAtom> getTerminalAtoms(SuperatomSgroup sasg) {
        List<MolAtom> terminalAtoms = new ArrayList<MolAtom>();
        for (AttachmentPoint ap : sasg.apContainer.getAttachmentPoints()) {
            if (ap.isFree()) {
                continue;
            }
            MolAtom terminalAtom;
            // When contracted, crossing bonds end at the super atom, not at the attachment atom.
            if (sasg.isContracted()) {
                terminalAtom = ap.getBond().getOtherAtom(sasg.getSuperAtom());
            } else {
                terminalAtom = ap.getBond().getOtherAtom(ap.getAtom());
            }

            //the s-group belonging to the terminal atom
            SuperatomSgroup terminalSasg = null;
            if (terminalAtom instanceof SgroupAtom) {
                terminalSasg = ((SgroupAtom) terminalAtom).getSgroup();
            } else {
                terminalSasg = (SuperatomSgroup) terminalAtom.getAttachParentSgroup();
            }
            // Atoms outside any superatom s-group, or in a one-atom s-group, count as terminal.
            if (terminalSasg == null) {
                //its NULL, means there is no s-group in which the atom would belong
                terminalAtoms.add(terminalAtom);
            } else if (terminalSasg.getAtomCount() == 1) {
                //the s-group of the terminal atom has only one atom
                terminalAtoms.add(terminalAtom);
            }
        }

        return terminalAtoms;
    }



    /**
     * This always returns false.
     */
    public static boolean sequenceExpand() {
        return false;
    }

    /**
     * This always returns false.
     */
    public static boolean sequenceContract() {
        return false;
    }

    /**
     * Removes a leaving group atom from a molecule graph.
     * @param parentMolecule the molecule graph that contains the given leaving group
     * @param lgrpAtom leaving atom to remove
     */
    @Deprecated
    public static void removeLeavingGroupFromMolecule(MoleculeGraph parentMolecule, LeavingGroupAtom lgrpAtom) {
        // The graph must be a Molecule, otherwise the cast throws ClassCastException.
        MoleculeUtil.removeAtom((Molecule) parentMolecule, lgrpAtom, -161);
    }

    /**
     * Removes the leaving group atoms of the attachment points of the given s-group from a molecule graph.
     * @param moleculeGraph the molecule graph that contains the leaving groups
     * @param sasg superatom s-group whose leaving groups are removed
     */
    @Deprecated
    public static void removeLeavingGroupsFromMolecule(MoleculeGraph moleculeGraph, SuperatomSgroup sasg) {
        for (AttachmentPoint ap : sasg.getAttachmentPoints()) {
            // Leaving atoms not present in the graph are skipped.
            if (ap.hasLeavingGroup() && moleculeGraph.indexOf(ap.getLeavingGroupAtom()) >= 0) {
                removeLeavingGroupFromMolecule(moleculeGraph, ap.getLeavingGroupAtom());
            }
        }
    }

    /**
     * Removes all leaving group atoms from a molecule graph.
     * @param moleculeGraph the molecule graph
     */
    @Deprecated
    public static void removeLeavingGroupsFromMolecule(MoleculeGraph moleculeGraph) {
        for (MolAtom atom : moleculeGraph.getAtomArray()) {
            if (atom instanceof LeavingGroupAtom) {
                LeavingGroupAtom lgrpAtom = (LeavingGroupAtom) atom;
                removeLeavingGroupFromMolecule(moleculeGraph, lgrpAtom);
            }
        }
    }

    /**
     * Removes the leaving groups of all attachment points of this superatom s-group.
     * @param sasg superatom to remove leaving groups from
     */
    @Deprecated
    public static void removeLeavingGroups(SuperatomSgroup sasg) {
        for (int order : sasg.getAttachmentPointOrders()) {
            sasg.removeLeavingGroup(order);
        }
    }

    /**
     * Returns the superatom s-group connected to the given leaving atom through its first bond.
     * @param leavingAtom leaving atom
     * @return the superatom s-group to which the given leaving group is attached, or null if the atom has no bond
     */
    @Deprecated
    public static SuperatomSgroup getConnectedSgroup(LeavingGroupAtom leavingAtom) {
        if (leavingAtom.getBondCount() == 0) {
            return null;
        } else {
            MolBond crossingBond = leavingAtom.getBond(0);
            MolAtom otherAtom = crossingBond.getOtherAtom(leavingAtom);
            // The neighbour is the super atom when contracted; otherwise it is an atom inside the
            // s-group.
            if (otherAtom instanceof SgroupAtom) {
                return ((SgroupAtom) otherAtom).getSgroup();
            } else {
                return (SuperatomSgroup) otherAtom.getAttachParentSgroup();
            }
        }
    }

    /**
     * Returns the parent s-group graph of the given superatom s-group.
     * @return the parent s-group graph
     * 
     * @see beldetia.struc.sgroup.SuperatomSgroup#getSgroupGraph()
     */
    public static SelectionMolecule getExactSgroupGraph(SuperatomSgroup sasg) {
        return sasg.getParentSgroupGraph();
    }

    /**
     * Sets new crossing bonds at once. If any of the new bonds will rewrite an existing crossing bond (so rewrites an
     * attachment point) that attachment point has to be explicitely given.
     *
     * @param crossingBondsAndOrders entries where the key is a crossing bond (not null) and the value is the attachment point order
     * @throws UnsupportedOperationException if the attachment point order of a rewritten crossing bond is not defined
     */
    public static void setCrossingBonds(SgroupAtom sgAtom, Map<MolBond, Integer> crossingBondsAndOrders) throws UnsupportedOperationException {
        // Every target order is validated before any attachment point is touched, so a rejected
        // map leaves the s-group unchanged.
        checkCrossingBondSetPossibility(sgAtom.getSgroup(), crossingBondsAndOrders);
        SuperatomSgroup sasg = sgAtom.getSgroup();

        Iterator<Map.Entry<MolBond, Integer>> iter = crossingBondsAndOrders.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<MolBond, Integer> entry = iter.next();

            // Clearing the bond's old attachment point first keeps a moved bond from sitting on
            // two points. Example: b1 on order 1, b2 on order 2, map {b1→2, b2→1}. Handling b1
            // clears order 1 and puts b1 on order 2, replacing b2. b2 is then on no point, so it
            // only lands on order 1. The swap comes out the same in either iteration order.
            AttachmentPoint origAp = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasg, entry.getKey());
            if (origAp != null) {
                origAp.setBond(null);
            }
            AttachmentPoint ap = sasg.getAttachmentPoint(entry.getValue());

            //set the given crossing bond at the supplied position
            ap.setBond(entry.getKey());
        }
    }

    /**
     * A crossing bond set can be performed only if all crossing bonds that will overwrite another crossing bond
     * (which at that time does/did exists on that position) are or will be set at once. Otherwise such a crossing bond
     * that is going to be rewritten cannot be determined which bond is that.
     *
     * @param crossingBondsAndOrders crossing bonds and their attachment point orders
     * @throws UnsupportedOperationException if an existing crossing bond would be overwritten by another bond
     */
    private static void checkCrossingBondSetPossibility(SuperatomSgroup sasg, Map<MolBond, Integer> crossingBondsAndOrders)
            throws UnsupportedOperationException {
        Set<MolBond> crossingBonds = crossingBondsAndOrders.keySet();
        Collection<Integer> crossingBondOrders = crossingBondsAndOrders.values();

        // Example: order 3 holds b5 and the map is {b7→3} without b5. b5 would lose its point with
        // no new position given, so this throws. If b5 is also a key, it is being moved on purpose
        // and the set is allowed.
        for (int crossingBondOrder : crossingBondOrders) {
            //get the related attachment point
            AttachmentPoint ap = sasg.getAttachmentPoint(crossingBondOrder);

            //check crossing bond
            MolBond crossingBond = ap.getBond();

            //null is valid for a normal add process
            if (crossingBond != null) {
                if (!crossingBonds.contains(crossingBond)) {
                    //this crossing bond will be overwritten
                    throw new UnsupportedOperationException("If a crossing bond is owerwritten then it's attachment "
                                                            + "point order has to be defined explicitely");
                }
            }
        }
    }

    /**
     * Returns the MolAtom instance of the superatom s-group which is connected with the given crossing bond.
     * @param sgAtom s-group atom of the superatom s-group
     * @param bond crossing bond of the given s-group
     * @return the attachment atom of the bond, or the given s-group atom if the bond is not a crossing bond
     */
    public static MolAtom getMolAtomInstanceInSgroupAtom(SgroupAtom sgAtom, MolBond bond) {
        // The s-group atom itself is returned when the bond is not one of its crossing bonds.
        MolAtom result = sgAtom;
        AttachmentPoint ap = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgAtom.sgroup, bond);
        if (ap != null) {
            MolAtom attachAtom = ap.getAtom();
            // This descends through nested s-group atoms until a real attachment atom is reached.
            if (attachAtom instanceof SgroupAtom) {
                result = getMolAtomInstanceInSgroupAtom((SgroupAtom) attachAtom, bond);
            } else {
                result = attachAtom;
            }
        }
        return result;
    }

    /**
     * Removes the attachment points of the given atom from the s-group.
     * @param sasg superatom s-group
     * @param atom atom whose attachment points are removed
     */
    public static void removeAttachmentPoints(SuperatomSgroup sasg, MolAtom atom) {
        sasg.removeAttachmentPoints(atom, true);
    }

    /**
     * Removes the attachment point with the given order from the s-group.
     */
    public static void removeAttachmentPoint(SuperatomSgroup sasg, int order) {
        sasg.removeAttachmentPoint(order, true);
    }
}
