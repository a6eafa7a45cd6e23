/*
 * Models a curved arrow that shows electrons moving from a source (an atom, a bond or an atom pair
 * forming an incipient bond) to a sink of the same kinds. The polyline's two points are turned
 * into molecule objects by getMolObject, and the source and sink helpers sort that result by its
 * runtime type. When the source is one atom, the flow can bind one electron or a pair from that
 * atom's electron containers. The chosen container index and electron index are kept here and
 * copied into an MEFlowBasePoint source point whenever one is present. Static finders scan a
 * document's objects for flows touching an atom, and distanceFrom measures hits against the drawn
 * arc.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.util.EFlowPlacementValidators;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to represent electron flow from one electron container to another.
 * 
 * The source of the electron movement can be:
 *   - an atom;
 *   - a bond;
 *   - an incipient bond.
 * The sink can be an atom, a bond or an incipient bond.
 */
@PublicAPI
public class MEFlow extends MPolyline {

    /**
     * Attribute keys used by getAttribute, setAttribute and addAttributeKeys to expose the two
     * base-electron indices as strings.
     */
    private static final String BASE_ELECTRON_INDEX_IN_CONTAINER = "baseElectronIndexInContainer";
    private static final String BASE_ELECTRON_CONTAINER_INDEX = "baseElectronContainerIndex";
    
    public static final String lonePairState = "lonePairState";
    public static final String radicalState = "radicalState";
    
    private static final long serialVersionUID = 891769518407563834L;

    /**
     * Index of the source point in the points array; E_SINK is the index of the sink point.
     */
    public static final int E_SOURCE = 0;
    
    public static final int E_SINK = 1;

    /**
     * Direction selectors passed to getEFlowsByDirection; a value outside these three makes
     * eFlowFitsDirection return false when assertions are off.
     */
    private static final int FROMATOM = 0;
    private static final int TOATOM = 1;
    private static final int FROM_OR_TO_ATOM = 2;
    
    /**
     * -1 means no electron container is bound; otherwise this is an index into the source atom's
     * container list.
     */
    private int baseElectronContainerIndex = -1;
    /**
     * Slot of the bound electron inside its container; pair flows have it set to -1 by
     * setBaseElectronContainerIndex.
     */
    private int baseElectronIndexInContainer = 0;

    /**
     * Creates an electron-pair flow with no endpoints yet.
     */
    public MEFlow() {
        this(null, null, 2);
    }
    
    public MEFlow(int ne) {
        this(null, null, ne);
    }
    
    /**
     * Create an electron flow.
     * @param p1 The electron source can be an atom, a bond, or an incipient bond.
     * @param p2 The electron sink.
     * @param ne The number of electrons to transfer; 1 means a single electron,
     * any other value means an electron pair.
     */
    public MEFlow(MPoint p1, MPoint p2, int ne) {
        super(p1, p2, null, null);
        // Flag 2 marks a single-electron head, and getNumElectrons reads it back: ne=1 gives flag
        // 2, so the count is 1; ne=2 gives flag 0, so the count is 2.
        setArrowFlags(E_SINK, ne == 1 ? 2 : 0);
        this.setArrowLength(E_SINK, 0.6);
        this.setArrowWidth(E_SINK, 0.5);
        // The arc angle is the one distanceFrom uses to rebuild the arc's centre and radius.
        setArcAngle(140);
    }

    public int getNumElectrons() {
        // arrow head flags 2 or 4 mark a single electron transfer
        int f = getArrowFlags(E_SINK) & 6;
        // Only the bits for values 2 and 4 are checked, so flags 6 give f=6 and a count of 2.
        return f != 2 && f != 4 ? 2 : 1;
    }
 
    /**
     * Reading the source point has a side effect: a one-atom MAtomSetPoint source is replaced by
     * an MEFlowBasePoint that carries the current base indices, so later reads return that base
     * point.
     */
    public MPoint getPoint(int i) {
        MPoint mp = super.getPoint(i);

        // A single-atom source point is replaced by a base point
        if (i == E_SOURCE && mp instanceof MAtomSetPoint) {
            MAtomSetPoint masp = (MAtomSetPoint) mp;
            MolAtom[] atoms = masp.getAtoms();
            if (atoms.length == 1) {
                MPoint q = getPointRef(E_SINK, null);
                mp = new MEFlowBasePoint(atoms[0], q);
                ((MEFlowBasePoint)mp).setBaseElectronContainerIndex(getBaseElectronContainerIndex());
                ((MEFlowBasePoint)mp).setBaseElectronIndexInContainer(getBaseElectronIndexInContainer());
                MPoint[] ps = new MPoint[2];
                ps[0] = mp; ps[1] = q;
                // The new array holds exactly the base point and the sink, so any points past the
                // second are dropped.
                setPoints(ps);
            }
        }
        return mp;
    }
    
    /**
     * Uses the setters so a base-point source also gets the indices. The container index must come
     * first, because for a pair that setter writes -1 into the electron index, and the second call
     * then puts back the copied value.
     */
    protected MEFlow(MEFlow l) {
        super(l);
        this.setBaseElectronContainerIndex(l.baseElectronContainerIndex);
        this.setBaseElectronIndexInContainer(l.baseElectronIndexInContainer);
    }
 
    /**
     * Relies on the superclass clone returning an MEFlow instance.
     */
    public MEFlow clone() {
        MEFlow clone = (MEFlow) super.clone();
        return clone;
    }
    
    /**
     * Get the real molecule object associated with the i-th point.
     * @param i The index of the point, either E_SOURCE or E_SINK.
     * @return If the i-th point references a single atom, the MolAtom object
     * is returned. If it references two atoms, the bond between them is
     * returned, or the array of the two atoms if they are not bonded.
     * For an MEFlowBasePoint its atom is returned. In other cases this
     * method returns null.
     */
    public Object getMolObject(int i) {
        // An index at or past the point count gives null rather than an exception.
        MPoint p = i < getPointRefCount() ? getPointRef(i, null) : null;
        if (p != null && p instanceof MAtomSetPoint) {
            MAtomSetPoint ap = (MAtomSetPoint) p;
            MolAtom[] atoms = ap.getAtoms();
            if (atoms.length == 1) {
                return atoms[0];
            } else {
                // Only the first two atoms are looked at; if they are unbonded, the atom array
                // itself is returned, which the helpers treat as an incipient bond.
                Object e = atoms[0].getBondTo(atoms[1]);
                return e != null ? e : atoms;
            }
        } else if (p != null && p instanceof MEFlowBasePoint) {
            MEFlowBasePoint ap = (MEFlowBasePoint) p;
            return ap.getAtom();
        }
        return null;
    }

    public int getPointRefCount() {
        // Counts the raw points array; getPoint can shrink it to two entries.
        return points.length;
    }
    
    /**
     * Only a version byte of 0 is written; readObject refuses any higher version.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
    }

    private void readObject(ObjectInputStream ois) throws IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException(
                    "Cannot deserialize EFlow object with future version (" + version + ")");
        }
        // A deserialized flow starts with no bound container.
        baseElectronContainerIndex = -1;
    }
    
    /**
     * Get the MolAtom or MolBond associated to the source of the flow,
     * or the atoms of the incipient bond. 
     * @return MolAtom, MolBond, or MolAtom[] if available.
     */
    public Object getSource() {
        return getMolObject(E_SOURCE);
    }
    
    /**
     * Get the MolAtom or MolBond associated to the sink of the flow,
     * or the atoms at the two ends of the incipient bond.
     * @return MolAtom, MolBond, or MolAtom[] if available.
     */
    public Object getSink() {
        return getMolObject(E_SINK);
    }

    /**
     * isAtom also accepts an MEFlowBasePoint, although getMolObject already returns the base
     * point's atom.
     */
    public boolean sourceIsAtom() {
        return isAtom(getSource());
    }
    
    public boolean sinkIsAtom() {
        return isAtom(getSink());
    }
    
    public static boolean isAtom(Object terminus) {
        return terminus instanceof MolAtom || terminus instanceof MEFlowBasePoint;
    }
    
    public boolean sourceIsBond() {
        return isBond(getSource());
    }
    
    public boolean sinkIsBond() {
        return isBond(getSink());
    }
    
    public static boolean isBond(Object terminus) {
        return terminus instanceof MolBond;
    }
    
    public boolean sinkIsIncipBond() {
        return isIncipBond(getSink());
    }
    
    /**
     * Any MolAtom array counts as an incipient bond, whatever its length.
     */
    public static boolean isIncipBond(Object sink) {
        return sink instanceof MolAtom[];
    }
    
    /**
     * Get the MolAtom associated to the source.
     * @return MolAtom object, or null if source is no atom.
     */
    public MolAtom getSourceAtom() {
        return getAtom(getSource());
    }

    /**
     * Get the MolAtom associated to the sink.
     * @return MolAtom object, or null if sink is no atom.
     */
    public MolAtom getSinkAtom() {
        return getAtom(getSink());
    }

    /**
     * Returns the atom itself or a base point's atom, and null for bonds, atom arrays or null.
     */
    public static MolAtom getAtom(Object terminus) {
        MolAtom atom;
        if (terminus instanceof MolAtom) {
            atom = (MolAtom) terminus;
        } else if (terminus instanceof MEFlowBasePoint) {
            atom = ((MEFlowBasePoint) terminus).getAtom();
        } else {
            atom = null;
        }
        return atom;
    }
    
    public static MolBond getBond(Object terminus) {
        if (terminus instanceof MolBond) {
            return (MolBond) terminus;
        } else {
            return null;
        }
    }
    
    /**
     * Get the MolBond associated to the source.
     * @return MolBond object, or null if source is no bond.
     */
    public MolBond getSourceBond() {
        return getBond(getSource());
    }

    /**
     * Get the MolBond associated to the sink.
     * @return MolBond object, or null if sink is no bond.
     */
    public MolBond getSinkBond() {
        return getBond(getSink());
    }

    /**
     * Get the atoms associated to the source.
     * @return MolAtom[] array. Empty if source is no atom, bond or incipient bond.
     */
    public MolAtom[] getSourceAtoms() {
        return getAtoms(getSource());
    }

    /**
     * Get the atoms associated to the sink.
     * @return MolAtom[] array. Empty if sink is no atom, bond or incipient bond.
     */
    public MolAtom[] getSinkAtoms() {
        return getAtoms(getSink());
    }

    /**
     * A bond yields its two end atoms and an incipient bond yields the same array reference it was
     * given. Anything else, including null, yields an empty array.
     */
    public static MolAtom[] getAtoms(Object terminus) {
        MolAtom[] atoms;
        if (isAtom(terminus)) {
            atoms = new MolAtom[]{getAtom(terminus)};
        } else if (isBond(terminus)) {
            MolBond bond = (MolBond)terminus;
            atoms = new MolAtom[]{bond.getAtom1(), bond.getAtom2()};
        } else if (isIncipBond(terminus)) {
            atoms = (MolAtom[])terminus;
        } else {
            atoms = new MolAtom[0];
        }
        return atoms;
    }


    public static List<MEFlow> getEFlowsOfAtom(MolAtom atom) {
        return getEFlowsByDirection(atom, FROM_OR_TO_ATOM);
    }
    
    
    public static List<MEFlow> getEFlowsFromAtom(MolAtom atom) {
        return getEFlowsByDirection(atom, FROMATOM);
    }

    
    public static List<MEFlow> getEFlowsToAtom(MolAtom atom) {
        return getEFlowsByDirection(atom, TOATOM);
    }
    

    /**
     * A detached atom, with no parent or no document, gets a new empty list.
     */
    private static List<MEFlow> getEFlowsByDirection(MolAtom atom, int dir) {
        if (null == atom.getParent() || null == MDocumentUtil.getDocumentOfAtom(atom)) {
            return new ArrayList<MEFlow>();
        }
        return collectSuitableEFlows(atom, dir);
    }
    
    
    /**
     * Visits every document object in order, so the result keeps document order.
     */
    private static List<MEFlow> collectSuitableEFlows(MolAtom atom, int dir) {
        List<MEFlow> result = new ArrayList<MEFlow>();
        MDocument doc = MDocumentUtil.getDocumentOfAtom(atom);
        for(int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MEFlow && eFlowFitsDirection(atom, (MEFlow)doc.getObject(i), dir)) {
                result.add((MEFlow) doc.getObject(i));
            }
        }
        return result;
    }

    
    /**
     * A flow fits FROMATOM when its source is this atom, TOATOM when its sink is, and
     * FROM_OR_TO_ATOM when either holds.
     */
    private static boolean eFlowFitsDirection(MolAtom atom, MEFlow eFlow, int dir) {
        assert dir == FROMATOM || dir == TOATOM || dir == FROM_OR_TO_ATOM;
        
        MPoint[] points = eFlow.getPoints();

        if (dir == FROMATOM) {
            // A base-point source is matched by atom identity; any other source must be an atom
            // terminus whose point contains the atom.
            return   (points[E_SOURCE] instanceof MEFlowBasePoint) ?
                     (((MEFlowBasePoint)points[E_SOURCE]).getAtom() == atom) :
                     (eFlow.sourceIsAtom() && points[E_SOURCE].containsAtom(atom));
            
        } else if (dir == TOATOM) {
            // The sink is checked only when the flow has at least two points.
            return    eFlow.sinkIsAtom() &&
                      points.length >= 2 &&
                      points[E_SINK].containsAtom(atom);
            
        } else if (dir == FROM_OR_TO_ATOM) {
            return   (eFlow.sourceIsAtom() &&
                      points[E_SOURCE].containsAtom(atom)) ||
                     (points.length >= 2 &&
                      eFlow.sinkIsAtom() &&
                      points[E_SINK].containsAtom(atom));
        }
        return false;
    }

    /**
     * Sets the skips at the end points of the arrow.
     */
    public void setSkipsToEndPoints() {
        // Delegates the endpoint skip computation to EflowSkipCalculator for this flow.
        EflowSkipCalculator.setSkipTo(this);
    }
    
    /**
     * Binds electrons only when the atom is this flow's source atom. A single-electron flow first
     * takes a one-point container with exactly one free electron, then a two-point container with
     * at least one free electron. A pair flow takes a two-point container with two free electrons.
     * The index < 0 guards in the loops make only the first match bind.
     */
    public void setBaseElectronContainer(MolAtom atom, MDocument doc) {
        if (atom != getSourceAtom()) {
            return;
        }
            
        List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(atom);

        // An index that is still valid is kept; with 3 containers, index 2 is kept, while index 3
        // leads to a new search.
        if (getBaseElectronContainerIndex() > -1 &&
            getBaseElectronContainerIndex() < containers.size()) {
            return;
        }

        if (getNumElectrons() == 1) {
            for (MElectronContainer container : containers) {
                // For example, with containers [pair with 2 free, single with 1 free] and a
                // one-electron flow, this loop binds index 1.
                if (getBaseElectronContainerIndex() < 0 &&
                    container.getPointRefCount() == 1   &&
                    container.getFreeElectronCount() == 1) {
                    container.setContainerFull();
                    setBaseElectronContainerIndex(containers.indexOf(container));
                    setBaseElectronIndexInContainer(0);
                }
            }
            
            if (getBaseElectronContainerIndex() < 0) {
                for (MElectronContainer container : containers) {
                    if (getBaseElectronContainerIndex() < 0 &&
                        container.getPointRefCount() == 2   &&
                        container.getFreeElectronCount() >= 1) {
                        // Here the index comes from the document's chemical structure lookup, not
                        // from the position in the containers list.
                        setBaseElectronContainerIndex(doc.getMChemicalStruct().getMElectronContainerIndexInAtom(atom, container));
                        // Takes slot 0 when it is free, otherwise slot 1.
                        if (!container.isOccupied(0)) {
                            container.setOccupied(0);
                            setBaseElectronIndexInContainer(0);
                        } else {
                            container.setOccupied(1);
                            setBaseElectronIndexInContainer(1);
                        }
                    }
                }
            }
        } else if (getNumElectrons() == 2) {
            for (MElectronContainer container : containers) {
                if (getBaseElectronContainerIndex() < 0 &&
                    container.getPointRefCount() == 2   &&
                    container.getFreeElectronCount() == 2) {
                    container.setContainerFull();
                    setBaseElectronContainerIndex(doc.getMChemicalStruct().getMElectronContainerIndexInAtom(atom, container));
                    setBaseElectronIndexInContainer(0);
                }
            }
        }
    }
    

    /**
     * Undoes a binding for the source atom: a single-electron flow frees its one slot, and a pair
     * flow frees the whole container. Nothing happens when no container is bound or the atom is
     * not the source.
     */
    public void resetBaseElectronContainer(MolAtom atom, MDocument doc) {
        if (getBaseElectronContainerIndex() < 0 || atom != getSourceAtom()) {
            return;
        }

        List<MElectronContainer> electronContainers = doc.getMChemicalStruct().getElectronContainersOf(atom);
        if (electronContainers != null) {
            if (getNumElectrons() == 1) {
                electronContainers.get(getBaseElectronContainerIndex()).setFree(getBaseElectronIndexInContainer());
            } else if (getNumElectrons() == 2) {
                electronContainers.get(getBaseElectronContainerIndex()).setContainerFree();
            }
        }
        // The indices are cleared even when the structure returned no container list.
        setBaseElectronContainerIndex(-1);
        setBaseElectronIndexInContainer(0);
    }

    
    public int getBaseElectronContainerIndex() {
        return baseElectronContainerIndex;
    }

    
    /**
     * Also copies the index into a base-point source, and for a pair flow sets the electron slot
     * to -1, since a pair takes the whole container.
     */
    public void setBaseElectronContainerIndex(int idx) {
        baseElectronContainerIndex = idx;
        if (ifBasePointCanBeUpdated()) {
            MEFlowBasePoint mefbp = (MEFlowBasePoint)points[E_SOURCE];
            mefbp.setBaseElectronContainerIndex(baseElectronContainerIndex);
        }
        if (getNumElectrons() == 2) {
            setBaseElectronIndexInContainer(-1);
        }
    }

    
    public int getBaseElectronIndexInContainer() {
        return baseElectronIndexInContainer;
    }

    
    public void setBaseElectronIndexInContainer(int idx) {
        baseElectronIndexInContainer = idx;
        if (ifBasePointCanBeUpdated()) {
            MEFlowBasePoint mefbp = (MEFlowBasePoint)points[E_SOURCE];
            mefbp.setBaseElectronIndexInContainer(baseElectronIndexInContainer);
        }
    }

    
    /**
     * True only when there are exactly two points and the source is a base point; the setters use
     * it to keep that point's indices in line with this flow.
     */
    private boolean ifBasePointCanBeUpdated() {
        return (points != null) && (points.length == 2) && (points[E_SOURCE] instanceof MEFlowBasePoint);
    }

    /**
     * These deprecated wrappers pass straight to EFlowPlacementValidators with the same arguments.
     */
    @Deprecated
    public static MolAtom[] getValidSourceAtomsForMolecule(Molecule m) {
        return EFlowPlacementValidators.getValidSourceAtoms(m);
    }

    @Deprecated
    public static MolBond[] getValidSourceBondsForMolecule(Molecule m) {
        return EFlowPlacementValidators.getValidSourceBonds(m);
    }

    @Deprecated
    public static MolAtom[][] getValidSourceAtomPairsForMolecule(Molecule m) {
        return EFlowPlacementValidators.getValidSourceAtomPairs(m);
    }

    @Deprecated
    public static MolAtom[] getValidSinkAtomsForMolecule(Molecule m, MolAtom source) {
        return EFlowPlacementValidators.getValidSinkAtoms(m, source);
    }

    @Deprecated
    public static MolAtom[] getValidSinkAtomsForMolecule(Molecule m, MolBond source) {
        return EFlowPlacementValidators.getValidSinkAtoms(m, source);
    }

    @Deprecated
    public static MolBond[] getValidSinkBondsForMolecule(Molecule m, MolAtom source) {
        return EFlowPlacementValidators.getValidSinkBonds(m, source);
    }

    @Deprecated
    public static MolBond[] getValidSinkBondsForMolecule(Molecule m, MolBond source) {
        return EFlowPlacementValidators.getValidSinkBonds(m, source);
    }

    @Deprecated
    public static MolAtom[][] getValidSinkAtomPairsForMolecule(Molecule m, MolAtom source) {
        return EFlowPlacementValidators.getValidSinkAtomPairs(m, source);
    }

    @Deprecated
    public static MolAtom[][] getValidSinkAtomPairsForMolecule(Molecule m, MolBond source) {
        return EFlowPlacementValidators.getValidSinkAtomPairs(m, source);
    }

    /**
     * Chooses the validator overload by the source's runtime type; any other type, including null,
     * gives false.
     */
    @Deprecated
    public static boolean isValidSourceForMolecule(Object source, Molecule m) {
        if (source instanceof MolAtom) {
            return EFlowPlacementValidators.isValidSource((MolAtom)source, m);
        } else if (source instanceof MolBond) {
            return EFlowPlacementValidators.isValidSource((MolBond)source, m);
        } else if (source instanceof MolAtom[]) {
            return EFlowPlacementValidators.isValidSource((MolAtom[])source, m);
        }
        return false;
    }

    /**
     * Chooses among nine validator overloads by the runtime types of source and sink; any other
     * combination gives false.
     */
    @Deprecated
    public static boolean isValidSourceAndSinkForMolecule(Object source, Object sink, Molecule m) {
        if (source instanceof MolAtom) {
            if (sink instanceof MolAtom) {
                return EFlowPlacementValidators.isValidFlow((MolAtom)source, (MolAtom)sink, m);
            } else if (sink instanceof MolBond) {
                return EFlowPlacementValidators.isValidFlow((MolAtom)source, (MolBond)sink, m);
            } else if (sink instanceof MolAtom[]) {
                return EFlowPlacementValidators.isValidFlow((MolAtom)source, (MolAtom[])sink, m);
            }
        } else if (source instanceof MolBond) {
            if (sink instanceof MolAtom) {
                return EFlowPlacementValidators.isValidFlow((MolBond)source, (MolAtom)sink, m);
            } else if (sink instanceof MolBond) {
                return EFlowPlacementValidators.isValidFlow((MolBond)source, (MolBond)sink, m);
            } else if (sink instanceof MolAtom[]) {
                return EFlowPlacementValidators.isValidFlow((MolBond)source, (MolAtom[])sink, m);
            }
        } else if (source instanceof MolAtom[]) {
            if (sink instanceof MolAtom) {
                return EFlowPlacementValidators.isValidFlow((MolAtom[])source, (MolAtom)sink, m);
            } else if (sink instanceof MolBond) {
                return EFlowPlacementValidators.isValidFlow((MolAtom[])source, (MolBond)sink, m);
            } else if (sink instanceof MolAtom[]) {
                return EFlowPlacementValidators.isValidFlow((MolAtom[])source, (MolAtom[])sink, m);
            }
        }
        return false;
    }

    
    @Override
	public double distanceFrom(double x, double y, CTransform3D t) {
        double angle = this.getArcAngle();

        // A transform with a negative 2D determinant mirrors the drawing, so the arc bends the
        // other way.
        if (t != null && t.determinant2D() < 0) {
            angle = -angle;
        }

        DPoint3 distPoint = new DPoint3(x, y, 0.0);
        DPoint3 pointA = this.getPointRef(0, null).getLocation(t);
        DPoint3 pointB = this.getPointRef(1, null).getLocation(t);
        DPoint3 arcMidPoint = this.getMidPointLocation(0, t);
        // Centre and radius are both computed with the negated angle, so the two match each other.
        DPoint3 pointO = this.getArcCenter(pointA, pointB, -angle);
        double arcRadius = this.getArcRadius(pointA, pointB, -angle);

        double angleOB = Math.atan2(pointB.y - pointO.y, pointB.x - pointO.x);
        double angleArcMidPoint = Math.atan2(arcMidPoint.y - pointO.y, arcMidPoint.x - pointO.x);
        double angleOA = Math.atan2(pointA.y - pointO.y, pointA.x - pointO.x);
        double angleOP = Math.atan2(distPoint.y - pointO.y, distPoint.x - pointO.x);

        if (inBetween(angleOB, angleOA, angleOP) && inBetween(angleOB, angleOA, angleArcMidPoint) || 
           !inBetween(angleOB, angleOA, angleOP) && !inBetween(angleOB, angleOA, angleArcMidPoint)) {
            return Math.abs(pointO.distance2D(distPoint) - arcRadius);
        } else {
            return Math.min(pointA.distance2D(distPoint), pointB.distance2D(distPoint));
        }
    }

    
    /**
     * Tests the open interval between two angles in either order: from=1.0, to=0.2, value=0.5
     * gives true, while value=1.0 gives false.
     */
    private boolean inBetween(double from, double to, double value) {
        if (from < to) {
            return from < value && value < to;
        } else {
            return to < value && value < from;
        }
    }

    @Override
	public void copyProperties(MPolyline l) {
        MEFlow eflow = (MEFlow) l;
        super.copyProperties(eflow);
        eflow.setBaseElectronContainerIndex(this.baseElectronContainerIndex);
        eflow.setBaseElectronIndexInContainer(this.baseElectronIndexInContainer);
    }

    @Override
    public String getAttribute(String s) {
        // Indices are returned as decimal strings, for example -1 becomes "-1".
        if (BASE_ELECTRON_CONTAINER_INDEX.equals(s)) {
            return Integer.toString(this.getBaseElectronContainerIndex());
        } else if (BASE_ELECTRON_INDEX_IN_CONTAINER.equals(s)) {
            return Integer.toString(this.getBaseElectronIndexInContainer());
        }
        return super.getAttribute(s);
    }

    @Override
    public void addAttributeKeys(List<String> v) {
        super.addAttributeKeys(v);
        v.add(BASE_ELECTRON_CONTAINER_INDEX);
        v.add(BASE_ELECTRON_INDEX_IN_CONTAINER);
    }

    @Override
    public void setAttribute(String s, String v) {
        if (BASE_ELECTRON_CONTAINER_INDEX.equals(s)) {
            this.setBaseElectronContainerIndex(Integer.parseInt(v));
        } else if (BASE_ELECTRON_INDEX_IN_CONTAINER.equals(s)) {
            this.setBaseElectronIndexInContainer(Integer.parseInt(v));
        } else {
            super.setAttribute(s, v);
        }
    }

    /**
     * Returns a clone, so changes to the result do not touch the container's electron.
     */
    public MElectron getMElectron() {
        MElectron electron = getMElectronRef();
        if (electron != null) {
            return electron.clone();
        } else {
            return null;
        }
    }

    /**
     * Only single-electron flows have one electron to return; the electron slot is used as the
     * point index inside the bound container.
     */
    public MElectron getMElectronRef() {
        if (getNumElectrons() == 1) {
            MElectronContainer container = getMElectronContainer();
            if (container != null) {
                return container.getPointRef(getBaseElectronIndexInContainer(), null);
            }
        }
        return null;
    }
    
    /**
     * Rebuilds the source atom's container list on each call, and returns null when nothing is
     * bound or when the lookup throws, for example on an out-of-range index.
     */
    public MElectronContainer getMElectronContainer() {
        MElectronContainer container = null;
        if (getBaseElectronContainerIndex() > -1) {
            try {
                List<MElectronContainer> containers =
                    MElectronContainer.collectMElectronContainersOfAtom(getSourceAtom());
                container = containers.get(getBaseElectronContainerIndex());
            } catch (Exception e) {}
        }
        return container;
    }

    /**
     * Frees the electron containers that own the bounded MElectrons.  
     */
    public void releaseBaseMElectrons() {
        // Unlike resetBaseElectronContainer, this checks no atom and finds the container through
        // getMElectronContainer. The indices are cleared even when no container is found.
        MElectronContainer container = getMElectronContainer();
        if (container != null) {
            if (getNumElectrons() == 1) {
                container.setFree(getBaseElectronIndexInContainer());
            } else {
                container.setContainerFree();
            }
        }
        this.setBaseElectronContainerIndex(-1);
        this.setBaseElectronIndexInContainer(0);
    }
    
    @Override
    public void removeAtom(MolAtom atom) {
        // Only removing the source atom releases the bound electrons; any other atom leaves the
        // flow unchanged.
        if (sourceIsAtom() && getSourceAtom() == atom) {
            releaseBaseMElectrons();
        }
    }

    @Override
    public void removeNotify(MDocument doc) {
    }
}
