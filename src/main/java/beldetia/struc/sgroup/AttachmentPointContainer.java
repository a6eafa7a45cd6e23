package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class AttachmentPointContainer {
    private List<AttachmentPoint> attachmentPoints = new ArrayList<AttachmentPoint>();

    /**
     * Bit n is set exactly when some attachment point has order n; every add and remove must keep
     * this set in step with the list, since uniqueness checks and order lookups read only the
     * bits.
     */
    private BitSet orders = new BitSet();

    /**
     * Returns the attachment point at the given index.
     * The index is between 0 and (less than) the number of attachment points.
     * Use {@link #getAttachmentPointCount()} to get the number of attachment
     * points. The indexing of the attachment points is arbitrary,
     * so to get the attachment points in the order of their {@link AttachmentPoint#getOrder() orders}
     * use the {@link #getAttachmentPoints()} method instead.
     * @param i attachment point index
     * @return the attachment point at a given index
     */
    AttachmentPoint get(int i) {
        return attachmentPoints.get(i);
    }


    boolean isFreeAttachAtom(MolAtom atom) {
        Iterator iterator = attachmentPoints.iterator();
        AttachmentPoint ap;
        while (iterator.hasNext()) {
            ap = (AttachmentPoint)iterator.next();
            if (ap.getAtom() == atom && ap.getBond() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Removes the given bond from the attachment point it is connected to.
     *  The attachment point itself is kept.
     *  @return the order of that attachment point, or -1 if the bond was not on the list
     */
    int removeCrossingBond(MolBond bond) {
        int order = -1;

        // A null bond is rejected at once because unbound attachment points also hold null and
        // would otherwise match.
        if (bond == null) {
            return order;
        }
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (ap.getBond() == bond) {
                ap.setBond(null);
                order = ap.getOrder();
                break;
            }
        }
        return order;
    }

    /**
     * Replaces the atom of every attachment point that refers to the old atom.
     * @param oldAtom
     * @param newAtom
     */
    void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (ap.getAtom() == oldAtom) {
                ap.setAtom(newAtom);
            }
        }
    }

    int getFirstUnusedAttachmentPointOrder() {
        // The search starts at 1, so order 0 is never handed out; with orders {1, 2, 4} in use
        // this returns 3, and with none in use it returns 1.
        return orders.nextClearBit(1);
    }

    MolAtom[] getAllAttachAtoms() {
        List sortedAttachmentPoints = getAttachmentPoints();
        List attachAtoms = new ArrayList();
        for (int i = 0; i < sortedAttachmentPoints.size(); i++) {
            MolAtom atom = ((AttachmentPoint)sortedAttachmentPoints.get(i)).getAtom();
            // Duplicates are dropped while keeping the atom of each one's lowest order first.
            if (!attachAtoms.contains(atom)) {
                attachAtoms.add(atom);
            }
        }
        return (MolAtom[])attachAtoms.toArray(new MolAtom[attachAtoms.size()]);
    }

    int getAttachmentPointOrder(MolAtom atom, MolBond bond) {
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (ap.getAtom() == atom && ap.getBond() == bond) {
                return ap.getOrder();
            }
        }
        return -1;
    }

    boolean isAttachmentAtom(MolAtom atom) {
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (ap.getAtom() == atom) {
                return true;
            }
        }
        return false;
    }

    void setAttachmentPointOrder(MolAtom atom, int oldOrder, int newOrder) {
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint attachmentPoint = (AttachmentPoint)iterator.next();
            if (attachmentPoint.getAtom() == atom && attachmentPoint.getOrder() == oldOrder) {
                // Checked before any state changes, so a duplicate new order throws and leaves the
                // point and the order set untouched; a newOrder equal to oldOrder is taken as a
                // duplicate and throws.
                orderCheck(newOrder);

                // The old bit is cleared before the new one is set, so when newOrder equals
                // oldOrder the bit ends up set and not lost.
                orders.set(oldOrder, false);
                orders.set(newOrder);
                attachmentPoint.setOrder(newOrder);
                break;
            }
        }
    }

    void addAttachmentPoint(MolAtom atom, int order) {
        orderCheck(order);

        attachmentPoints.add(new AttachmentPoint(atom, order, null));
        orders.set(order);
    }

    /**
     * Throws for an order already in use, which keeps orders unique within the container.
     */
    private void orderCheck(int order) {
        if (orders.get(order)) {
            throw new UnsupportedOperationException("Adding the same attachment point order(" + order + ") to several atoms is not supported.");
        }
    }

    /**
     *  Adds a new attachment point without a crossing bond, using the first
     *  unused order.
     *  @return a unique, non-zero order of the attachment point.
     */
    int addAttachmentPoint(MolAtom atom) {
        // No duplicate check is needed because the order comes from the first clear bit.
        int order = getFirstUnusedAttachmentPointOrder();
        attachmentPoints.add(new AttachmentPoint(atom, order, null));
        orders.set(order);
        return order;
    }

    /**
     *  Adds a new AttachmentPoint. A disconnected attachment point can be
     *  added with a <code>null</code> crossingBond.
     */
    int addAttachmentPoint(MolAtom atom, int order, MolBond crossingBond) {
        orderCheck(order);

        attachmentPoints.add(new AttachmentPoint(atom, order, crossingBond));
        orders.set(order);
        return order;
    }

    List<Integer> getAttachmentPointOrders(MolAtom atom) {
        List<Integer> result = new ArrayList();
        for (AttachmentPoint attachmentPoint : attachmentPoints) {
            if (attachmentPoint.getAtom() == atom) {
                result.add(attachmentPoint.getOrder());
            }
        }
        return result;
    }

    List<Integer> getFreeAttachmentPointOrders(MolAtom atom) {
        List<Integer> result = new ArrayList();
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            // A point counts as free here either when it has no bond or when it reports itself
            // free, so it can list more orders than getFreeAttachmentPointOrders() without an
            // atom.
            if (ap.getAtom() == atom && (ap.getBond() == null || ap.isFree())) {
                result.add(ap.getOrder());
            }
        }
        Collections.sort(result);
        return result;
    }

    void addCrossingBond(MolBond crossingBond, MolAtom atom, int order) {
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            // Only a point that has no bond yet takes the new bond; if no point matches atom,
            // order and an empty bond, nothing changes.
            if (atom == ap.getAtom() && order == ap.getOrder() && ap.getBond() == null) {
                ap.setBond(crossingBond);
                break;
            }
        }
    }

    void removeCrossingBond(MolAtom atom, MolBond crossingBond) {
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (atom == ap.getAtom() && crossingBond == ap.getBond()) {
                ap.setBond(null);
                break;
            }
        }
    }

    int getAttachmentPointOrder(MolBond bond) {
        int order = -1;
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            // A null bond matches the first unbound point, returning its order.
            if (bond == ap.getBond()) {
                order = ap.getOrder();
                break;
            }
        }
        return order;
    }

    MolAtom getAttachmentAtom(MolBond bond) {
        MolAtom atom = null;
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            // A null bond matches the first unbound point, returning its atom.
            if (ap.getBond() == bond) {
                atom = ap.getAtom();
                break;
            }
        }
        return atom;
    }

    /**
     * Returns the number of attachment points.
     * @return number of attachment points
     */
    int getAttachmentPointCount() {
        return attachmentPoints.size();
    }

    int getSmallestFreeAttachmentOrder(MolAtom atom) {
        int order = -1;
        List aps = getAttachmentPoints();
        Iterator iterator = aps.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            // The points are read in ascending order, so the first free match is the smallest
            // order; -1 when the atom has none.
            if (ap.getAtom() == atom && ap.isFree()) {
                order = ap.getOrder();
                break;
            }
        }
        return order;
    }

    void removeAttachmentPoints(List<MolBond> bonds) {
        // the container's own iterator also releases the removed orders
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (bonds.contains(ap.getBond())) {
                iterator.remove();
            }
        }
    }

    void removeCrossingBonds() {
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (ap.getBond() != null) {
                ap.setBond(null);
            }
        }
    }

    List<AttachmentPoint> getBoundAttachmentPoints() {
        List<AttachmentPoint> result = new ArrayList();
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (ap.getBond() != null) {
                result.add(ap);
            }
        }
        return result;
    }

    List<AttachmentPoint> getAttachmentPoints() {
        // A sorted copy is returned, so callers can change it without touching the stored list,
        // which stays in insertion order.
        List<AttachmentPoint> aps = new ArrayList(attachmentPoints);
        Collections.sort(aps);
        return aps;
    }

    int getAttachmentPointCount(MolAtom atom) {
        return getAttachmentPointOrders(atom).size();
    }

    /**
     * The given point is stored as it is, so changes made to it later by the caller show up here.
     */
    void addAttachmentPoint(AttachmentPoint ap) {
        int order = ap.getOrder();
        orderCheck(order);
        attachmentPoints.add(ap);
        orders.set(order);
    }

    final List<MolAtom> getFreeAttachAtoms() {
        List sortedAttachmentPoints = getAttachmentPoints();
        List freeAtoms = new ArrayList();

        for (int i = 0; i < sortedAttachmentPoints.size(); i++) {
            AttachmentPoint ap = (AttachmentPoint)sortedAttachmentPoints.get(i);
            if (!freeAtoms.contains(ap.getAtom()) && ap.isFree()) {
                freeAtoms.add(ap.getAtom());
            }
        }
        return freeAtoms;
    }

    List<Integer> getFreeAttachmentPointOrders() {
        List<Integer> orderList = new ArrayList();

        for (AttachmentPoint ap : getAttachmentPoints()) {
            if (ap.isFree()) {
                orderList.add(ap.getOrder());
            }
        }
        Collections.sort(orderList);
        return orderList;
    }

    /**
     * Sets the crossing bond of the attachment point with the given order.
     * The bond is first removed from the attachment point it was connected to before.
     * @param order
     * @param bond
     * @return the order of the attachment point the bond was connected to before,
     * or -1 if there was none or no attachment point has the given order.
     */
    int setAttachmentBond(int order, MolBond bond) {
        int oldorder = -1;
        Iterator iterator = attachmentPoints.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = (AttachmentPoint)iterator.next();
            if (ap.getOrder() == order) {
                // The bond is first detached from any other point holding it, so one bond is never
                // held by two attachment points; the returned order is that earlier point's order.
                oldorder = removeCrossingBond(bond);
                ap.setBond(bond);
                break;
            }
        }
        return oldorder;
    }

    /**
     * Connects the unbound attachment points of the given atoms to the crossing bond
     * at the same list index. Used atoms and bonds are removed from the lists.
     * @param attachmentAtoms
     * @param crossingBonds
     */
    void setCrossingBonds(List<MolAtom> attachmentAtoms, List<MolBond> crossingBonds) {
        // Walks a sorted copy, so atoms are matched in ascending order and lower orders take bonds
        // first; the copy also means no existing bonds or orders are changed by the loop itself.
        for (AttachmentPoint ap : getAttachmentPoints()) {
            MolAtom atom = ap.getAtom();
            // Only unbound points are filled; each use removes that atom and bond at the same
            // index, so a second point on the same atom matches the next occurrence of it in the
            // list, if any.
            if (ap.getBond() == null && attachmentAtoms.contains(atom)) {
                int index = attachmentAtoms.indexOf(atom);
                ap.setBond(crossingBonds.get(index));
                attachmentAtoms.remove(index);
                crossingBonds.remove(index);
            }
        }
    }

    /**
     * Tells whether the attachment point container contains an attachment point with the given order.
     * @param order order
     * @return whether the container has an attachment point with the given order
     */
    boolean isExistingOrder(int order) {
        return orders.get(order);
    }

    public String toString() {
        String s = super.toString();
        int i = s.lastIndexOf('.');
        // Keeps only the simple class name and identity hash from Object.toString(), dropping the
        // package.
        StringBuffer sb = new StringBuffer(i >= 0 ? s.substring(i + 1) : s);
        sb.append('{');
        for (Iterator iterator = attachmentPoints.iterator(); iterator.hasNext();) {
            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append("; ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns an iterator over this attachment point container.
     * No modifications are allowed except of removing an attachment point
     * (via {@link Iterator#remove()}).
     * @return iterator over this attachment point container
     */
    Iterator<AttachmentPoint> iterator() {
        return new Iterator<AttachmentPoint>() {
            private final Iterator<AttachmentPoint> iterator = attachmentPoints.iterator();
            private AttachmentPoint ap;

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public AttachmentPoint next() {
                return ap = iterator.next();
            }

            // Must follow a call to next(), because the order to release is taken from the last
            // returned attachment point.
            public void remove() {
                iterator.remove();
                // Clearing the bit here keeps the order set in step with the list, so a removed
                // order can be reused; removing through the plain list iterator would leave the
                // order marked as used.
                orders.set(ap.getOrder(), false);
            }
        };
    }

    void removeAllAttachmentPoints() {
        attachmentPoints.clear();
        orders.clear();
    }

    void removeAttachmentPoint(int order) {
        // Checked against the order set first, so an unknown order throws instead of silently
        // doing nothing.
        if (!orders.get(order)) {
            throw new IllegalArgumentException("There is no attachment point with the given order " + order + ".");
        }
        Iterator<AttachmentPoint> it = iterator();
        while (it.hasNext()) {
            AttachmentPoint ap = it.next();
            if (ap.getOrder() == order) {
                it.remove();
            }
        }
    }

    AttachmentPoint getAttachmentPoint(int order) {
        // An unknown order throws here instead of returning null.
        if (!orders.get(order)) {
            throw new IllegalArgumentException("There is no attachment point with the given order " + order + ".");
        }
        AttachmentPoint attachmentPoint = null;
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.getOrder() == order) {
                attachmentPoint = ap;
                break;
            }
        }
        return attachmentPoint;
    }

    boolean hasLeavingGroup(int order) {
        for (Iterator<AttachmentPoint> it = attachmentPoints.iterator(); it.hasNext();) {
            AttachmentPoint ap = it.next();
            if (ap.getOrder() == order && ap.getLeavingGroupAtom() != null) {
                return true;
            }
        }
        return false;
    }

    int getAttachmentPointOrder(LeavingGroupAtom atom) {
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.getLeavingGroupAtom() == atom) {
                return ap.getOrder();
            }
        }
        return -1;
    }

    int getFreeAttachmentPointCount() {
        int count = 0;
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.isFree()) {
                ++count;
            }
        }
        return count;
    }

    List<Integer> getAttachmentPointOrders() {
        List<Integer> ordersList = new ArrayList();
        for (int i = orders.nextSetBit(1); i >= 0; i = orders.nextSetBit(i + 1)) {
            ordersList.add(i);
        }
        return ordersList;
    }

    MolBond[] getOrderedCrossingBonds() {
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i : getAttachmentPointOrders()) {
            // Each order comes from the order set, so the lookup does not throw; points without a
            // bond are skipped, so the array can be shorter than the number of orders.
            AttachmentPoint ap = getAttachmentPoint(i);
            if (ap.getBond() != null) {
                bonds.add(ap.getBond());
            }
        }
        MolBond[] xbonds = new MolBond[bonds.size()];
        bonds.toArray(xbonds);
        return xbonds;
    }

}
