package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;

/**
 * An MPoint that represents the start point of an MEFlow, eg.
 * an arrow heading from a lone pair of a nitrogen atom to a carbon.
 * It is defined by an MolAtom and an MPoint, and always sticks to
 * these objects.
 */
@PublicAPI
public class MEFlowBasePoint extends MPoint {

    public static final String radicalCoordsLabel = "radicalCoords";
    public static final String lonePairCoordsLabel = "lonePairCoords";
    public static final String lonePairRealCoordsLabel = "lonePairRealCoords";
    public static final String electronRadious = "electronRadious";
    private static final long serialVersionUID = 1053944912020926984L;
    /**
     * Only the visible face of this atom is used for coordinates; it is rebuilt whenever the start
     * atom is set, replaced or remapped on cloning.
     */
    private transient MAtomSetPoint.MultiFaceAtom atom;
    private transient MPoint otherEnd;
    private int electronIndex = -1;
    private String electronLabel = "";
    /**
     * Transient, so after deserialization the point falls back to electronIndex or to the atom's
     * own dots until a container index is set again.
     */
    private transient int baseElectronContainerIndex = -1;
    private transient int baseElectronIndexInContainer = 0;

    /**
     * Creates a new <code>MEFlowBasePoint</code>
     * instance.
     *
     */
    public MEFlowBasePoint() {
        super(0.0, 0.0, 0.0);
        atom = null;
        otherEnd = null;
    }

    /**
     * Creates a new <code>MEFlowBasePoint</code>
     * instance. Use this version when calling at a place where the
     * atom start point is already known.
     *
     * @param mAtom an <code>MolAtom</code> value.
     * @param oEnd an <code>MPoint</code> value.
     */
    public MEFlowBasePoint(MolAtom mAtom, MPoint oEnd) {
        super(0.0, 0.0, 0.0);
        setStartEnd(mAtom, oEnd);
    }

    /**
     * Copy constructor.
     * @param point An existing MEFlowBasePoint.
     */
    public MEFlowBasePoint(MEFlowBasePoint point) {
        super(point);
        atom = point.atom;
        // Shares the atom but clones the end point, as clone() does; a null otherEnd makes this
        // copy throw.
        otherEnd = point.otherEnd.clone();
        electronIndex = point.electronIndex;
        electronLabel = point.electronLabel;
        baseElectronContainerIndex = point.baseElectronContainerIndex;
        baseElectronIndexInContainer = point.baseElectronIndexInContainer;
    }

    /**
     * Returns the hash code of this MEFlowBasePoint, based on
     * the hash code of its superobject, an MPoint.
     *
     * @return the hash code of this object.
     */
    public int hashCode() {
        // Uses only the MPoint hash, so points that equals() calls equal by atom and end may still
        // hash apart.
        return super.hashCode();
    }

    /**
     * Compares the two MEFlowBasePoints. Two MEFlowBasePoints
     * are considered equal if their atom/otherEnd objects are equal.
     *
     * @param point another object that is compared to this instance.
     * @return <code>true</code> if <code>point</code> is an <code>MEFlowBasePoint</code>,
     * and if its otherEnd is equal to <code>otherEnd</code>, and if its atom is equal to
     * <code>atom</code>; <code>false</code> otherwise.
     */
    public boolean equals(Object point) {
        if (point instanceof MEFlowBasePoint) {
            MEFlowBasePoint other = (MEFlowBasePoint) point;
            // Throws when either side has a null atom, as after the no-argument constructor.
            return atom.equals(other.atom) && otherEnd.equals(other.otherEnd);
        } else {
            return false;
        }
    }

    /**
     * Creates and returns a copy of this
     * MEFlowBasePoint. The end point is cloned, the atom is shared.
     *
     * @return a copy of this MEFlowBasePoint.
     */
    public MEFlowBasePoint clone() {
        MEFlowBasePoint mPoint = (MEFlowBasePoint) super.clone();
        mPoint.atom = this.atom;
        mPoint.otherEnd = this.otherEnd.clone();
        return mPoint;
    }

    /**
     * Sets the start atom and end point of the MEFlowBasePoint instance.
     *
     * @param mAtom an <code>MolAtom</code> value.
     * @param oEnd an <code>MPoint</code> value.
     */
    public void setStartEnd(MolAtom mAtom, MPoint oEnd) {
        // Wraps the atom so a superatom sgroup can later stand in for it through connectToSgroup
        // without changing this reference.
        atom = new MAtomSetPoint.MultiFaceAtom(mAtom);
        otherEnd = oEnd;
    }

    /**
     * Gets the start atom of the MEFlowBasePoint instance.
     *
     * @return an <code>MolAtom</code> value.
     */
    public MolAtom getAtom() {
        return atom.getVisible();
    }

    /**
     * Gets the end point of the MEFlowBasePoint instance.
     *
     * @return an <code>MPoint</code> value.
     */
    public MPoint getOtherEnd() {
        return otherEnd;
    }

    /**
     * Checks if an atom is either the start or the end atom of
     * the MEFlowBasePoint instance.
     *
     * @param mAtom an <code>MolAtom</code> value.
     * @return <code>true</code> if <code>mAtom</code> is either the
     * start or end atom of the MEFlowBasePoint instance, <code>false</code>
     * otherwise.
     */
    public boolean containsAtom(MolAtom mAtom) {
        return (atom.contains(mAtom)
                || otherEnd.containsAtom(mAtom));
    }

    /**
     * Connects the MEFlowBasePoint instance to an sgroup.
     *
     * @param sgroup a <code>SuperatomSgroup</code> value.
     * @param mAtom an <code>MolAtom</code> value.
     */
    public void connectToSgroupOfAtom(SuperatomSgroup sgroup, MolAtom mAtom) {
        if (atom.contains(mAtom)) {
            atom.connectToSgroup(sgroup);
        }
        if (otherEnd.containsAtom(mAtom)) {
            otherEnd.connectToSgroupOfAtom(sgroup, mAtom);
        }
    }

    /**
     * Substitutes an oldAtom for newAtom in the MEFlowBasePoint instance,
     * if it is either the start or end atom of it.
     *
     * @param oldAtom an <code>MolAtom</code> value.
     * @param newAtom an <code>MolAtom</code> value.
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        atom.replace(oldAtom, newAtom);
        otherEnd.replaceAtom(oldAtom, newAtom);
    }

    /**
     * Gets a copy of the coordinates of the MEFlowBasePoint instance in
     * a transformed coordinate system.
     *
     * @param loc a <code>DPoint3</code> value.
     * @param trot a <code>CTransform3D</code> value.
     */
    public void getLocation(DPoint3 loc, CTransform3D trot) {
        boolean locationFound = false;
        // The chosen container electron takes precedence; if it can no longer be found the indices
        // are reset and the older lookups below are used.
        if (baseElectronContainerIndex > -1) {
            locationFound = tryTofindElectronLocation(loc, trot);
            if (locationFound) {
                return;
            }
        }

        // Second choice: an explicit electron picked by label and index from the atom's temporary
        // coordinates; an out-of-range index skips it.
        DPoint3[] coords = getCoordsOfElectron();
        if (null != coords && electronIndex > -1 && electronIndex < coords.length) {
            loc.x = coords[electronIndex].x;
            loc.y = coords[electronIndex].y;
            loc.z = coords[electronIndex].z;
        } else if (atom == null) {
            loc.x = loc.y = loc.z = 0;
        } else {
            MolAtom a = atom.getVisible();
            loc.x = a.getX();
            loc.y = a.getY();
            loc.z = a.getZ();

            DPoint3[] dots = null;
            // Radical dots are preferred over lone-pair dots; lone-pair dots are used only when no
            // radical dots are stored.
            if (a.getRadicalCount() > 0) {
                dots = (DPoint3[]) a.getTemporaryObject(radicalCoordsLabel);
            }
            if (dots == null
                    && (a.getLonePairCount() != 0 || a.getElectronProp() > 0)) {
                dots = (DPoint3[]) a.getTemporaryObject(lonePairCoordsLabel);
            }
            if (dots != null) {
                // The start snaps to whichever dot lies nearest the other end, so the arrow leaves
                // from the side facing its target.
                DPoint3 q = otherEnd.getLocation(null);
                int jmin = 0;
                double min = Double.MAX_VALUE;
                // choosing the dot closest to the other end
                for (int j = 0; j < dots.length; j++) {
                    if (dots[j] == null) {
                        continue;
                    }
                    double dx = q.x - dots[j].x;
                    double dy = q.y - dots[j].y;
                    double dz = q.z - dots[j].z;
                    double rsq = dx * dx + dy * dy + dz * dz;
                    // The 1e-8 margin keeps the earlier dot when two are about equally close, so
                    // the choice does not flicker between symmetric dots.
                    if (rsq + 1e-8 < min) {
                        min = rsq;
                        jmin = j;
                    }
                }
                // If every dot is null, jmin stays 0 and the atom centre set above is kept.
                if (dots[jmin] != null) {
                    loc.x = dots[jmin].x;
                    loc.y = dots[jmin].y;
                    loc.z = dots[jmin].z;
                }
            } else {
                // Without dots, a negative charge label, when its coordinates are stored, serves
                // as the start; otherwise the atom centre is used.
                DPoint3 nc = (DPoint3) a.getTemporaryObject("chargeCoords");
                if (nc != null && a.getCharge() < 0) {
                    loc.x = nc.x;
                    loc.y = nc.y;
                    loc.z = nc.z;
                }
            }
        }
        // All branches compute untransformed coordinates; the view transform is applied once here,
        // after the early return above has applied its own.
        if (trot != null) {
            trot.transform(loc);
        }
    }

    /**
     * This method returns the location of the MElectron specified by
     * {@link #baseElectronContainerIndex} and {@link #baseElectronIndexInContainer}.
     * @param loc the point receiving the coordinates.
     * @param trot Tansform matrix used to calculate resulting center coordinated.
     * @return True if we found the base electron. False if we didn't.
     * If we found the base electro, the coordinates are stored in <code>loc</code>.
     * This method fails to find the base location if (1) electron container is
     * removed from the graph (2) the electron is removed from its container.
     */
    private boolean tryTofindElectronLocation(DPoint3 loc, CTransform3D trot) {
        List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(getAtom());
        if ((baseElectronContainerIndex > -1) && (baseElectronContainerIndex < containers.size())) {
            MElectronContainer container = containers.get(baseElectronContainerIndex);
            if (baseElectronIndexInContainer == -1) {
                container.calcCenter(loc, trot);
                return true;
            } else if (container.getPointCount() > baseElectronIndexInContainer) {
                MPoint mp = container.getPointRef(baseElectronIndexInContainer, null);
                mp.getLocation(loc, trot);
                return true;
            }
        }
        // Resets both indices, so a container or electron that disappears is not searched for
        // again on later calls.
        baseElectronContainerIndex = -1;
        baseElectronIndexInContainer = -1;
        return false;
    }
    
    private MElectronContainer getBaseMElectronContainer(MEFlow eflow) {
        List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(getAtom());
        MElectronContainer container = null; 
        // Indexes the list without checking for a negative index; a negative value from the flow
        // would throw.
        if ((containers != null) && (containers.size() > eflow.getBaseElectronContainerIndex())) {
            container = containers.get(eflow.getBaseElectronContainerIndex());
        }
        return container;
    }

    private DPoint3[] getCoordsOfElectron() {
        if (atom == null || !atom.hasVisible()) {
            return null;
        }
        // Reads the coordinates stored on the atom under electronLabel; null when nothing is
        // stored.
        return (DPoint3 []) getAtom().getTemporaryObject(electronLabel);
    }
    

    /**
     * Sets the coordinates of the MEFlowBasePoint instance. The coordinates
     * parameter is always interpreted relative to the atomic coordinates.
     *
     * @param loc a <code>DPoint3</code> value.
     * @param trot a <code>CTransform3D</code> value.
     */
    public void setLocation(DPoint3 loc, CTransform3D trot) {
        if (atom == null) {
            super.setLocation(loc, trot);
        } else {
            // Moving the point means moving the atom: the shift from the current start to the
            // requested point is applied to the atom's coordinates.
            DPoint3 myloc = getLocation(null);
            if (trot != null) {
                // The target comes in view coordinates, so the inverse transform brings it back to
                // model space; a copy is made so the caller's point is not changed.
                CTransform3D tinvrot = new CTransform3D(trot);
                tinvrot.invert();
                loc = new DPoint3(loc);
                tinvrot.transform(loc);
            }
            double dx = loc.x - myloc.x;
            double dy = loc.y - myloc.y;
            double dz = loc.z - myloc.z;
            MolAtom a = atom.getVisible();
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
        }
    }

    /**
     * Gets the coordinates of the MEFlowBasePoint instance as an MPoint.
     *
     * @param i an <code>int</code> value, unused parameter
     * @return an MPoint
     */
    public MPoint getPoint(int i) {
        return clone();
    }

    /**
     * Transforms the MEFlowBasePoint point instance. The atom to which
     * the MEFlowBasePoint instance is attached cannot be transformed, and
     * is therefore pointless to call this method.
     *
     * @param t a <code>CTransform3D</code> value, unused parameter
     * @param opts an <code>int</code> value, unused parameter
     * @param trot a <code>CTransform3D</code> value, unused parameter
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
    }

    /**
     * Returns <code>false</code>, indicating that the MEFlowBasePoint instance
     * cannot be transformed.
     *
     * @return <code>false</code>.
     */
    public boolean isTransformable() {
        return false;
    }

    /**
     * Checks whether the MEFlowBasePoint is still valid with its
     * atom in the corresponding MDocument.
     *
     * @param doc an <code>MDocument</code> value.
     * @param invec a <code>Collection</code> of <code>MolAtom</code> instances.
     * @return <code>true</code> if the MEFlowBasePoint instance is still valid,
     * <code>false</code> otherwise.
     */
    public boolean checkValidity(MDocument doc, Collection<MolAtom> invec) {
        if (atom != null) {
            boolean ret = true;
            boolean found = false;
            // The point stays valid only while its atom belongs to a chemical structure in the
            // document; a missing atom is reported once in invec.
            for (int j = 0; j < doc.getObjectCount() && !found; j++) {
                MObject mo = doc.getObject(j);
                found = ((mo instanceof MChemicalStruct) && mo.containsAtom(atom.getVisible()));
            }
            if (!found) {
                if (invec != null) {
                    if (!invec.contains(atom.getVisible())) {
                        invec.add(atom.getVisible());
                    }
                }
                ret = false;
            }
            if (ret) {
                // The end point is checked only when the start atom was found.
                ret = otherEnd != null
                        ? otherEnd.checkValidity(doc, invec) : ret;
            }

            return ret;
        }
        return false;
    }

    /**
     * Finishes cloning the MDocument
     * @param olddoc orignal MDocument
     * @param newdoc cloned MDocument
     */
    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        MoleculeGraph graph = olddoc.getMChemicalStruct().getMoleculeGraph().getGraphUnion();
        // Maps the atom by its index in the old document's graph union to the atom at the same
        // index in the clone; if it is not found the old atom is kept.
        int oldDocIndex = graph.indexOf(atom.getVisible());
        if (oldDocIndex >= 0) {
            graph = newdoc.getMChemicalStruct().getMoleculeGraph().getGraphUnion();
            atom = new MAtomSetPoint.MultiFaceAtom(graph.getAtom(oldDocIndex));
        }
        otherEnd.finishCloning(olddoc, newdoc);
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // The version byte lets readObject tell a plain MolAtom stream (0) from a MultiFaceAtom
        // stream (1); version 2 adds the electron label and index.
        out.writeByte(2);           // version
        out.writeObject(atom);
        out.writeObject(otherEnd);
        out.writeObject(electronLabel);
        out.writeInt(electronIndex);
    }

    private void readObject(ObjectInputStream in)
            throws java.lang.ClassNotFoundException,
            java.io.IOException {
        int version = in.readByte();
        baseElectronContainerIndex = -1;
        electronIndex = -1;
        electronLabel = "";
        if (version == 0) {
            // Version 0 stored the bare atom, so it is wrapped again here.
            atom = new MAtomSetPoint.MultiFaceAtom((MolAtom) in.readObject());
            otherEnd = (MPoint) in.readObject();
            return;
        }
        if (version == 1 || version == 2) {
            atom = (MAtomSetPoint.MultiFaceAtom) in.readObject();
            otherEnd = (MPoint) in.readObject();
            if (version == 2) {
                electronLabel = (String) in.readObject();
                electronIndex = in.readInt();
            }
            return;
        }
        throw new IOException("Cannot deserialize point object with future version (" + version + ")");
    }
    

    /**
     * The label selects which temporary coordinate array on the atom getLocation reads; the index
     * selects the electron in it.
     */
    public void setElectronIndex(String label, int i) {
        electronLabel = label;
        electronIndex = i;
    }

    /**
     * @param i Index of the MElectronContainer in the {@link MElectronContainer#collectMElectronContainersOfAtom(MolAtom)}'s list.
     */
    public void setBaseElectronContainerIndex(int i) {
        baseElectronContainerIndex = i;
    }

    /**
     * @param i Index of the selected electron in the container. If it's -1 then center of container will be selected.
     */
    public void setBaseElectronIndexInContainer(int i) {
        baseElectronIndexInContainer = i;
    }

}
