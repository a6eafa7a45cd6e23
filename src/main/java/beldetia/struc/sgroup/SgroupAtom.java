package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.util.atomutil.AtomLabelDirection;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * An {@link SuperatomSgroup} representing superatom {@link MolAtom}.
 * A {@code SgroupAtom} should be created using a {@link SuperatomSgroup}.
 * <p>
 * Care should be taken when using following methods because they might make the
 * {@code SgroupAtom} semantically invalid (i.e. breaks the parity of Sgroup's
 * attachment points and bonds or changes Sgroup's atom composition):
 * <ul>
 * <li> {@link #set(MolAtom)}
 * <li> {@link #add(MolBond, MolAtom)}
 * <li> {@link #add(MolBond)}
 * <li> {@link #insertBond(int, MolBond)}
 * <li> {@link #removeBond(MolBond)}
 * <li> {@link #removeBond(MolBond, boolean)}
 * <li> {@link #removeAllBonds()}
 * </ul>
 */
@PublicAPI
public class SgroupAtom extends MolAtom {
    /**
     * All fields are written by writeObject and read by readObject rather than by default
     * serialization, so the stream layout follows the version byte written there.
     */
    private static final long serialVersionUID = -3185634359981637075L;

    /**
     * The parent superatom s-group of this superatom atom. Superatom atoms and sgroups
     * has a backreference to each other.
     * @serial
     */
    transient SuperatomSgroup sgroup;

    /**
     * This is the alternative name for the superatom which is displayed if the superatom is at the
     * left end.
     * @serial
     */
    private transient String leftName = null;

    /**
     * This is the alternative name for the superatom which is displayed if the superatom is at the
     * right end.
     * @serial
     */
    private transient String rightName = null;

    /**
     * Label is placed automatically near atom position.
     */
    public static final int LABEL_DEFAULT = 0;
    /**
     * Label is centered in the middle of superatom atoms.
     */
    public static final int LABEL_AUTO = -1;

    /**
     * Indicates whether the label of the superatom is auto-located.
     * If so, the label showed in the middle of underlying superatom atoms.
     * @serial
     */
    private int labelCenter = LABEL_DEFAULT;

    /**
     * Creates a new {@code SgroupAtom} without creating a new {@link SuperatomSgroup}.
     *
     * @param sg the parent superatom s-group
     */
    public SgroupAtom(SuperatomSgroup sg) {
        super(135);
        sgroup = sg;
    }

    /**
     * Returns the parent superatom s-group of this {@code SgroupAtom}.
     *
     * @return the parent superatom s-group of this {@code SgroupAtom}
     */
    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

     /**
     * This override gives the string to display if the superatom S-group consists of multiple atoms
     * and it is connected to a bond other than its unique neighbour
     * and we want to display the superatom label etc..
     */
    @Override
    public String getAtomSymbol(int style, int flags, int[] lcenter, CTransform3D preTransform) {
        String l = "";
        String subscript = sgroup.getSubscript();
        String ln = leftName, rn = rightName;
        // Label direction 0 shows the right name and 1 shows the left name. Any other value, a
        // missing alternative name, or an atom with no bonds falls back to the subscript. Without
        // a transform the direction is 0.
        int labelDir;
        /* If we have a transformation then calculate label direction.*/
        if (preTransform != null) {
            labelDir = AtomLabelDirection.calculate(this, preTransform, 0);
        } else {
            labelDir = 0;
        }

        /* If we have neighbours then determine which name to use.*/
        if (getBondCount() > 0) {
            /* If the label is to the right set the right name to
             * display otherwise set the left name.*/
            if (labelDir == 0) {
                l = rn != null ? rn : subscript;
            } else if (labelDir == 1) {
                l = ln != null ? ln : subscript;
            } else {
                l = subscript;
            }
        } else {
            l = subscript;
        }
        return l;
    }

    /**
     * Removes without removing from atom's counterpart.
     * @param i
     */
    void removeConnection(int i) {
        super.removeBond(i);
    }

    @Override
    public SgroupAtom clone() {
        SgroupAtom a = new SgroupAtom(sgroup);
        a.xCoordinate = xCoordinate;
        a.yCoordinate = yCoordinate;
        a.zCoordinate = zCoordinate;
        a.set(this);
        return a;
    }

    @Override
    public void set(MolAtom atom) {
        super.set(atom);
        if (atom instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom)atom;
            // Copying from another SgroupAtom deep-copies its s-group and points that copy's
            // superAtom back at this atom, so the two objects stay linked to each other. A plain
            // MolAtom argument leaves sgroup, the names and labelCenter unchanged.
            sgroup = (SuperatomSgroup)sa.sgroup.cloneSgroup(null, null);
            sgroup.superAtom = this;
            leftName = sa.leftName;
            rightName = sa.rightName;
            labelCenter = sa.labelCenter;
        }
    }

    /**
     * Returns the clone of the current {@code SgroupAtom} without creating a new {@link SuperatomSgroup}.
     * The {@code SgroupAtom} returned by this method is intended to be used in {@link MolGraph#clone()}
     * and {@link MolAtom#clone()} methods.
     *
     * @return the clone of the current {@code SgroupAtom}.
     */
    public SgroupAtom cloneFromSgroupCopy() {
        // The clone keeps the same sgroup reference as this atom, and that s-group's superAtom
        // still points at the original. Use clone() when the copy needs its own s-group.
        SgroupAtom a = new SgroupAtom(sgroup);
        a.xCoordinate = xCoordinate;
        a.yCoordinate = yCoordinate;
        a.zCoordinate = zCoordinate;
        a.setFromSgroupCopy(this);
        return a;
    }

    @Override
    public void transform(CTransform3D t, boolean incg) {
        // The hidden s-group atoms are moved together with this atom. transformAtomOnly moves only
        // this atom.
        super.transform(t, incg);
        sgroup.getSgroupGraph().transform(t, incg);
    }

    /**
     * Transform just the atom only, not the hidden expanding atoms. The just transformed
     * atom is the ends of the expand bond which is in the main molgraph.
     * @param t
     * @param incg
     */
    void transformAtomOnly(CTransform3D t, boolean incg) {
        super.transform(t, incg);
    }


    /**
     *
     * @return the s-group's chemical subscript.
     */
    @Override
    public String getSymbol() {
        return sgroup.getSubscript();
    }

    /**
     * Returns the alternative name for superatoms displayed
     * when superatom label is at the left side of the atom.
     * Null will be returned if the superatom only has a single name.
     * @return alternative name for superatoms
     */
    public String getLeftName() {
        return leftName;
    }

     /**
     * Sets the alternative name for superatoms displayed
     * when superatom label is at the left side of the atom.
     * Alternative name management is disabled if this is set to null.
     * @param s
     */
    public void setLeftName(String s) {
        // A null name makes getAtomSymbol fall back to the subscript on the left side.
        leftName = s;
    }

    /**
     * Returns the alternative name for superatoms displayed
     * when superatom label is at the right side of the atom.
     * Null will be returned if the superatom only has a single name.
     * @return alternative name for superatoms
     */
    public String getRightName() {
        return rightName;
    }

    /**
     * Sets the alternative name for superatoms displayed
     * when superatom label is at the right side of the atom.
     * Alternative name management is disabled if this is set to null.
     * @param s
     */
    public void setRightName(String s) {
        rightName = s;
    }

    /**
     * Returns true if the superatom has a left or right name.
     * @return
     */
    public boolean hasAlternativeName() {
        return leftName != null || rightName != null;
    }

    @Override
    public boolean hasValenceError() {
        // Valence is judged on the atoms inside the s-group, not on this atom's own bonds.
        return getSgroup().getSgroupGraph().hasValenceError();
    }

    /**
     * Returns whether the label of the superatom is auto-located.
     * @return
     */
    public int getLabelCenter() {
        return labelCenter;
    }

    /**
     * Sets whether the label of the superatom is auto-located.
     * @param k
     */
    public void setLabelCenter(int k) {
        // Any int is stored. Only LABEL_DEFAULT and LABEL_AUTO are named here.
        labelCenter = k;
    }

    /**
     * Assigns properties from the given {@code SgroupAtom} to this
     * without creating a new {@link SuperatomSgroup}. The {@code SgroupAtom} passed as an
     * argument is intended to be the clone created by the {@link #cloneFromSgroupCopy()}
     * method.
     *
     * @param sa An {@code SgroupAtom} bounded to a {@code SuperatomSgroup}.
     */
    protected void setFromSgroupCopy(SgroupAtom sa) {
        super.set(sa);
        sgroup = sa.sgroup;
        leftName = sa.leftName;
        rightName = sa.rightName;
        labelCenter = sa.labelCenter;
    }

    /**
     * Adds an {@link beldetia.struc.MolBond} to this. If the given bond is not
     * a referenced crossing bond and there is a free attachment point,
     * then the crossing bond will be set automatically. In any other case,
     * this does nothing.
     */
    @Override
    protected boolean add(MolBond edge) {
        boolean success = false;
        // With an empty s-group the bond is added with no attachment point bookkeeping. A bond
        // already found by indexOfReferenced is not added, and false is returned.
        if (sgroup.getAtomCount() == 0) {
            success = super.add(edge);
        } else if (indexOfReferenced(edge) < 0) {
            if (sgroup.apContainer.getAttachmentPointOrder(edge) != -1) {
                return super.add(edge);
            } else {
                int n = getBondCount();
                List<Integer> freeAPOrder = sgroup.apContainer.getFreeAttachmentPointOrders();
                // This check comes before super.add, so a bond refused for lack of attachment
                // points is never added to this atom.
                if (freeAPOrder.isEmpty()) {
                    throw new NoFreeAttachmentPointException(
                            "Cannot add more than " + n + " edges to " + this + ".", this);
                }
                success = super.add(edge);
                // super.add may decline the bond. A crossing bond is recorded only when the bond
                // count actually grew, so an attachment point is never used up by a bond this atom
                // does not hold.
                if (n != getBondCount()) {
                    MolAtom atom = edge.getOtherAtom(this);
                    if (atom instanceof LeavingGroupAtom) {
                        return success;
                    }
                    // The first free order wins. Use add(MolBond, MolAtom) to choose which
                    // attachment atom receives the crossing bond.
                    SuperatomSgroupUtil.addCrossingBond(sgroup,
                            sgroup.getAttachmentPoint(freeAPOrder.get(0)).getAtom(), edge);
                }
            }
        }
        return success;
    }

    /**
     * This method do the same as {@link #add(beldetia.struc.MolBond)} method, but
     * when more than one free attachment points are found then the one given by
     * the second parameter is selected.
     * @param edge The bond to add to this {@code SgroupAtom}.
     * @param atom The attached atom of the attachment point referenced by the
     *        given bond.
     * @return True if the bond was added, false otherwise.
     */
    protected boolean add(MolBond edge, MolAtom atom) {
        boolean success = false;
        if (sgroup.getAtomCount() == 0) {
            success = super.add(edge);
        } else if (indexOfReferenced(edge) < 0) {
            if (sgroup.apContainer.getAttachmentPointOrder(edge) != -1) {
                return super.add(edge);
            } else {
                int n = getBondCount();
                // Free orders are limited to the given atom, and that atom, not the first free
                // attachment point, receives the crossing bond.
                List<Integer> freeAPOrder = sgroup.apContainer.getFreeAttachmentPointOrders(atom);
                if (freeAPOrder.isEmpty()) {
                    throw new NoFreeAttachmentPointException(
                            "Cannot add more than " + n + " edges to " + this + ".", this);
                }
                success = super.add(edge);
                if (n != getBondCount()) {
                    MolAtom otherAtom = edge.getOtherAtom(this);
                    if (otherAtom instanceof LeavingGroupAtom) {
                        return success;
                    }
                    SuperatomSgroupUtil.addCrossingBond(sgroup, atom, edge);
                }
            }
        }
        return success;
    }

    /**
     * Removes a bond from the bond array. If given true, then looks up the
     * attachment point referencing the removed {@code MolBond}, and removes
     * it also from the attachment point. If the parsed boolean value is false
     * it simply removes the bond from this atom.
     *
     * @param i
     * @param clearFromAttachmentPoints
     */
    @Override
    protected void removeBond(int i, boolean clearFromAttachmentPoints) {
        // The attachment point is cleared before the bond is dropped, because theBonds[i] is read
        // here and after super.removeBond(i, false) index i would hold a different bond or none.
        if (clearFromAttachmentPoints) {
            SuperatomSgroupUtil.removeCrossingBond(sgroup, sgroup.apContainer.getAttachmentAtom(theBonds[i]), theBonds[i]);
        }
        super.removeBond(i, false);
    }

    @Override
    protected void removeBond(MolBond bond, boolean clearFromAttachmentPoints) {
        // Bonds are compared by identity. The scan runs from the end, and only the last matching
        // slot is removed.
        for (int i = bondCount - 1; i >= 0; i--) {
            if (theBonds[i] == bond) {
                removeBond(i, clearFromAttachmentPoints);
                break;
            }
        }
    }

    @Override
    protected void insertBond(int index, MolBond bond) {
        super.insertBond(index, bond);
        // A bond already held by an attachment point is left as is. Any other bond takes the
        // lowest free order.
        boolean isBondSetAsCrossingBond = false;
        for (AttachmentPoint ap : sgroup.apContainer.getAttachmentPoints()) {
            if (ap.getBond() == bond) {
                isBondSetAsCrossingBond = true;
                break;
            }
        }
        if (!isBondSetAsCrossingBond) {
            List<Integer> freeAPOrder = sgroup.apContainer.getFreeAttachmentPointOrders();
            if (freeAPOrder.isEmpty()) {
                throw new NoFreeAttachmentPointException(
                        "There are no free attachment points in the SgroupAtom's s-group");
            }
            SuperatomSgroupUtil.setCrossingBond(sgroup, freeAPOrder.get(0), bond);
        }
    }

    /**
     * This method connect {@link MolBond}s to the existing atoms.
     *
     */
    void bind(List<AttachmentPoint> boundAttachmentPoints, MolBond[] v) {
        for (int i = 0; i < v.length; i++) {
            MolBond b = v[i];

            // super.add skips the attachment point handling in add(MolBond), which would otherwise
            // try to take another free attachment point.
            super.add(b);

            MolAtom a1 = b.getAtom1();

            // The end that matches a bound attachment point, with both atom and bond equal, is
            // redirected to this superatom. Any other bond gets its second end redirected.
            if (hasAttachmentPointWithAtom(boundAttachmentPoints, a1, b)) {
                setAtom1(b, this);
            } else {
                setAtom2(b, this);
            }

        }
    }

    /**
     * Checks if the provided list of attachment points contains an attachment point pointing to the
     * atom and linked to the bond.
     * @param attachmentPoints
     * @param atom
     * @param bond
     * @return true if the provided list of attachment points contains an attachment point pointing to the
     * atom and linked to the bond.
     */
    private boolean hasAttachmentPointWithAtom(List<AttachmentPoint> attachmentPoints, MolAtom atom,
                                               MolBond bond) {
        boolean result = false;
        for (int i = 0; i < attachmentPoints.size(); i++) {
            AttachmentPoint attachmentPoint = attachmentPoints.get(i);
            if (attachmentPoint.getAtom() == atom
                    && attachmentPoint.getBond() == bond) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * This method reconnect moved {@link MolBond}s to the original atoms.
     *
     */
    MolBond[] unbind(List<AttachmentPoint> boundAttachmentPoints) {
        // Each end that is this superatom is pointed back at the s-group's crossing atom. The
        // bonds stay in this atom's list, and the array keeps getBond order for bind to replay.
        MolBond[] v = new MolBond[getBondCount()];

        // Fewer bound attachment points than bonds is rejected before any bond is changed. More
        // attachment points than bonds are accepted.
        if (boundAttachmentPoints.size() < getBondCount()) {
            throw new IllegalStateException("The SgroupAtom's bond count does not equal to the "
                    + "bound attachment point count."
                    + " The SgroupAtom has " + getBondCount() + " bonds,"
                    + " while it's sgroup has " + boundAttachmentPoints.size()
                    + " bound attachment point");
        }
        
        for (int j=0; j<v.length; j++) {
            MolBond b = getBond(j);
            MolAtom a1 = b.getAtom1();
            MolAtom a = sgroup.getCrossingAtomOf(b);

            if (a1 == this) {
                setAtom1(b, a);
            } else {
                setAtom2(b, a);
            }

            v[j] = b;
        }
        return v;
    }

    /**
     * this method gets around the access restriction in MolAtom
     * @param edge
     * @param newnode
     */
    protected static void setAtom1(MolBond edge, MolAtom newnode) {
        MolAtom.setAtom1(edge, newnode);
    }

    /**
     * this method gets around the access restriction in MolAtom
     * @param edge
     * @param newnode
     */
    protected static void setAtom2(MolBond edge, MolAtom newnode) {
        MolAtom.setAtom2(edge, newnode);
    }


    /**
     * Removes all bonds of this {@code SgroupAtom}. This method also removes
     * the crossing bonds of the attachment points.
     */
    @Override
    protected void removeAllBonds() {
        removeAllBonds(true);
    }

     /**
     * @param clearFromAttachmentPoints not used here; all bonds are removed in any case
     */
    @Override
    protected void removeAllBonds(boolean clearFromAttachmentPoints) {
        super.removeAllBonds();
    }

    /**
     * Returns the total number of atoms in the parent superatom s-group.
     *
     * @return the total number of atoms in the parent superatom s-group
     */
    @Override
    protected int countAllAtoms() {
        return sgroup.countAllAtoms();
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        // The stream layout is a version byte followed by sgroup, leftName, rightName and
        // labelCenter. readObject reads the fields in this same order.
        oos.writeByte(1); // version
        oos.writeObject(sgroup);
        oos.writeObject(leftName);
        oos.writeObject(rightName);
        oos.writeInt(labelCenter);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Newer versions are refused rather than read partially. Version 0 streams hold only the
        // s-group, so the names stay null and labelCenter stays 0, which is LABEL_DEFAULT.
        if (version > 1) {
            throw new IOException("Cannot deserialize Sgroup superatom with future version (" + version + ")");
        }
        sgroup = (SuperatomSgroup)ois.readObject();
        if (version > 0) {
            leftName = (String) ois.readObject();
            rightName = (String) ois.readObject();
            labelCenter = ois.readInt();
        }
    }

    /**
     * Returns the net charge of this {@code SgroupAtom}, that is the sum of the
     * charge of the atoms in the parent superatom s-group.
     * @return the sum of the charge of the atoms in the parent superatom s-group.
     */
    @Override
    public int getCharge() {
        int charge = 0;
        // An empty s-group gives 0. This atom's own charge is not added.
        for (MolAtom atom : sgroup.getAtomArray())
	        charge += atom.getCharge();
        return charge;
    }

    /**
     * Returns the position of {@code bond} int the {@link #getBonds() bond array}.
     * @param bond
     * @return bond's position in the {@link #getBonds() bond array}.
     */
    @Override
    public int indexOf(MolBond bond) {
        /*
         * If it has a crossing bond, then super.add(bond) will be called
         * at SgroupAtom::add then this method returns with bond' position that was set
         */
        if (bond.getAtom1() instanceof SgroupAtom && bond.getAtom2() instanceof SgroupAtom) {
            // When both ends are SgroupAtoms, the bond is searched by identity in this atom's list
            // only, and -1 is returned if it is absent.
            for (int i = 0; i < bondCount; i++) {
                if (theBonds[i] == bond) return i;
            }
            return -1;
        } else {
            return super.indexOf(bond);
        }
    }
}
