package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.Serializable;

/**
 * Represents an attachment point of an s-group. The numeric <i>order</i> of the attachment point
 * denotes the format specific natural order of the points. A bond
 * of the molecule and a leaving group with an alternative name can be attached to the attachment
 * point.
 *
 */
public class AttachmentPoint implements Comparable<AttachmentPoint>,
        Serializable {
    private static final long serialVersionUID = -7484860308765339862L;

    /**
     * MolAtom of the attachment point.
     */
    private MolAtom atom;

    /**
     * Order of the attachment point
     */
    private int order;

    /**
     * Bond of the attachment point.
     */
    private MolBond bond;

    /**
     * Attached leaving group. Can be null if the attachment point does not have leaving group.
     */
    private LeavingGroupAtom leavingAtom;

    /**
     * The type of the free bond (see {@link beldetia.struc.BondType}). If the type of the bond is
     * negative, the attachment point does not have a leaving group.
     * @see #getCrossingBondType()
     * @see #setCrossingBondType(beldetia.struc.BondType)
     */
    private int crossingBondType;

    /**
     * Creates a new attachment point with the given attributes.
     *
     * @param atom the atom of the attachment point
     * @param order the order of the attachment point
     * @param bond the bond of the attachment point
     * @throws IllegalArgumentException if the order is not positive
     */
    public AttachmentPoint(MolAtom atom, int order, MolBond bond) {
        // -1 marks "no leaving group"; getCrossingBondType callers test for a negative value.
        crossingBondType = -1;
        this.atom = atom;
        this.order = order;
        this.bond = bond;
        this.leavingAtom = null;
        // Orders start at 1, the same rule setOrder enforces.
        if (order < 1) {
            throw new IllegalArgumentException(
                    "The order must be a positive number.");
        }
    }

    /**
     * Returns the atom of the attachment point.
     *
     * @return the atom of the attachment point
     */
    public MolAtom getAtom() {
        return atom;
    }

    /**
     * Sets the atom of the attachment point.
     *
     * @param atom the atom of the attachment point
     */
    void setAtom(MolAtom atom) {
        this.atom = atom;
    }

    /**
     * Returns the order of the attachment point.
     *
     * @return the order of the attachment point
     */
    public int getOrder() {
        return order;
    }

    /**
     * Sets the order of the attachment point.
     *
     * @param order the order of the attachment point
     * @throws IllegalArgumentException if the order is not positive
     */
    void setOrder(int order) {
        if (order < 1) {
            throw new IllegalArgumentException(
                    "The order must be a positive number.");
        }
        this.order = order;
    }

    /**
     * Returns the bond of the attachment point.
     *
     * @return the bond of the attachment point
     */
    public MolBond getBond() {
        return bond;
    }

    /**
     * Sets the bond of the attachment point.
     *
     * @param bond the bond of the attachment point
     */
    void setBond(MolBond bond) {
        this.bond = bond;
    }

    /**
     * Sets the leaving group of the attachment point.
     *
     * @param leavingAtom leaving atom
     * @param alternativeName the alternative name of the leaving group
     * @param crossingBondType the type of the crossing bond of the leaving group
     */
    @Deprecated
    void setLeavingGroup(LeavingGroupAtom leavingAtom, String alternativeName,
            int crossingBondType) {
        this.leavingAtom = leavingAtom;
        // leavingAtom must not be null here, or this call throws NullPointerException.
        this.leavingAtom.setAlternativeName(alternativeName);
        this.crossingBondType = crossingBondType;
    }

    /**
     * Returns the bond type between the attachment point and the attached leaving group. Returns a negative
     * value if the attachment point does not have a leaving group.
     *
     * @return either a negative value or the ordinal of a {@link beldetia.struc.BondType}
     */
    @Deprecated
    public int getCrossingBondType() {
        return crossingBondType;
    }

    /**
     * Sets the alternative name of the leaving group of the attachment point. For setting
     * the alternative name the attachment point has to have a leaving group (see {@link
     * #hasLeavingGroup()}).
     *
     * @param alternativeName the alternative name of the leaving group.
     * @deprecated Use {@link LeavingGroupAtom#setAlternativeName(String)}
     */
    @Deprecated
    void setLeavingGroupAlternativeName(String alternativeName) {
        // Requires a leaving group; without one this throws NullPointerException.
        leavingAtom.setAlternativeName(alternativeName);
    }

    /**
     * Returns the leaving atom of the attachment point. The attachment point does not have leaving group
     * by default. For getting the leaving group the attachment point has to have a leaving group
     * (see {@link #hasLeavingGroup()}).
     *
     * @return the leaving atom of the attachment point
     */
    @Deprecated
    public LeavingGroupAtom getLeavingGroupAtom() {
        return leavingAtom;
    }

    /**
     * Returns the alternative name of the leaving group of the attachment point. The attachment
     * point does not have leaving group by default. For getting the alternative name the
     * attachment point has to have a leaving group (see {@link #hasLeavingGroup()}).
     *
     * @return the alternative name of the leaving group of the attachment point
     * @throws IllegalArgumentException if the method is called on an attachment point which does not
     * have a leaving group
     * @see #hasLeavingGroup()
     * @deprecated Use {@link LeavingGroupAtom#getAlternativeName()}
     */
    @Deprecated
    public String getLeavingGroupAlternativeName() {
        // Reported as IllegalArgumentException even though the cause is this point's state.
        if (leavingAtom == null) {
            throw new IllegalArgumentException("The given attachment point does not have a leaving group.");
        }
        return leavingAtom.getAlternativeName();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public int compareTo(AttachmentPoint attachmentPoint) {
        // Orders are always at least 1, so the difference cannot overflow. Orders 2 and 5 give -3,
        // which sorts points in ascending order. Distinct points with equal order compare as 0.
        return this.order - attachmentPoint.order;
    }

    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        // Drops the package from Object.toString: "beldetia.struc.sgroup.AttachmentPoint@1b6d"
        // becomes "AttachmentPoint@1b6d".
        String s = super.toString();
        int i = s.lastIndexOf('.');
        return ((i >= 0) ? s.substring(i + 1) : s) +
                '[' + atom + ", " + order + ", " + bond + ", " + leavingAtom +
                ", " + crossingBondType + ']';
    }

    /**
     * Determines if the attachment point can be connected to a new atom.
     *
     * @return if the object is free
     * @see AttachmentPoint#getBond()
     */
    public boolean isFree() {
        boolean isFree;
        // A point with no bond is free. A bond from an s-group atom counts as free only if it ends
        // at a leaving-group atom.
        if (bond == null) {
            isFree = true;
        } else if (bond.getAtom1() instanceof SgroupAtom) {
            isFree = bond.getAtom2() instanceof LeavingGroupAtom;
        } else if (bond.getAtom2() instanceof SgroupAtom) {
            isFree = bond.getAtom1() instanceof LeavingGroupAtom;
        } else {
            // Otherwise the point is free only if the bond leads to this point's own leaving atom.
            // With no leaving atom and a bonded partner, that is never true.
            isFree = bond.getOtherAtom(atom) == leavingAtom;
        }
        return isFree;
    }

    /**
     * Returns {@code true} if the attachment point does not contain a connected bond.
     *
     * @return {@code true} if the attachment point has no connected bond
     * @deprecated use {@link #isFree()} instead
     */
    @Deprecated
    public boolean isEmpty() {
        // Checks only the bond, so a point bonded just to its leaving group is not empty but is
        // free.
        return (bond == null);
    }

    /**
     * Removes the leaving group of the attachment point. Note that the attachment
     * point does not have leaving group by default.
     *
     * @see AttachmentPoint#hasLeavingGroup()
     * @see AttachmentPoint#setLeavingGroup(beldetia.struc.sgroup.LeavingGroupAtom, String, int)
     */
    @Deprecated
    void removeLeavingGroup() {
        // Resetting the type to -1 restores the state the constructor creates.
        leavingAtom = null;
        crossingBondType = -1;
    }

    /**
     * Returns whether the attachment point has a leaving group. Note that the attachment
     * point does not have leaving group by default.
     *
     * @return {@code true} if the attachment point has a leaving group
     */
    @Deprecated
    public boolean hasLeavingGroup() {
        return leavingAtom != null;
    }

    /**
     * Sets the type of the crossing bond. The attachment point has to be free and has to have
     * a leaving group (see {@link #hasLeavingGroup()}).
     *
     * @param newType the new type of the crossing bond (see {@link  beldetia.struc.BondType})
     * @throws IllegalStateException if the method is called on an attachment point which is not
     * free or does not have a leaving group
     * @see #hasLeavingGroup()
     */
    @Deprecated
    void setCrossingBondType(BondType newType) {
        // A point that is not free is rejected before the leaving-group check.
        if (isFree()) {
            if (hasLeavingGroup()) {
                // Stored as an ordinal int, the form getCrossingBondType returns.
                crossingBondType = newType.ordinal();
            } else {
                throw new IllegalStateException(
                        "The type of the crossing bond can not be changed, because the attachment point does not have a leaving group.");
            }
        } else {
            throw new IllegalStateException(
                    "The type of the crossing bond can not be changed, because the attachment point is not free.");
        }
    }
}
