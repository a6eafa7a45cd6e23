package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/*
 * An electron attached to an atom, stored as an offset from the atom's location.
 */
public class MElectron extends MAtomSetPoint {
    /**
     * Transient, so a deserialized electron returns to the default radius of 1.
     */
    private transient double radius = 1.0;    
    /**
     * Offset from the atom's location, so the electron moves with its atom; for example an atom at
     * (1,2,0) with the electron at (1.5,2,0) gives (0.5,0,0).
     */
    private DPoint3 difLoc = new DPoint3();

    private boolean isPointed = false;//true if mouse hovers over it.

    public MElectron(final DPoint3 p, final MolAtom singleAtom) {
        super(new MolAtom[]{singleAtom});
        final DPoint3 aLoc = singleAtom.getLocation();
        updateDifLoc(p, aLoc);
    }

    /*
     * An empty consturctor for serialization only!
     */
    public MElectron() {
    }

    /**
     * @param atom Atom which is connected to the returned MElectrons. 
     * @return List of reference list of MElectrons connected to atom
     */
    public static List<MElectron> collectMElectronsOfAtom(MolAtom atom) {
        final List<MElectron> electrons = new ArrayList<MElectron>();
        final List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(atom);
        for (MElectronContainer container : containers) {
            for (int i = 0; i < container.getPointRefCount(); i++) {
                // Gathers the same MElectron objects the containers hold, not copies.
                electrons.add(container.getPointRef(i, null));
            }
        }
        return electrons;
    }

    /**
     * Logical equality. Objects with different difLoc or different atoms are not considered to be equal!
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MElectron)) {
            return false;
        }
        final MElectron other = (MElectron) obj;
        final List<MolAtom> myAtoms = Arrays.asList(getAtomArray());
        final List<MolAtom> itsAtoms = Arrays.asList(other.getAtomArray());
        // The atoms are compared as sets, so their order does not matter; duplicates are handled
        // only by the size check.
        return difLoc.equals(other.difLoc)
                && (myAtoms.size() == itsAtoms.size())
                && myAtoms.containsAll(itsAtoms) && itsAtoms.containsAll(myAtoms);
    }

    public String toString() {
        return getClass().getSimpleName() + " [" + difLoc + ", "
                + (hasAtom() ? getAtom() : null) + "]";
    }

    /**
     *
     * @param newRadical Set this value to true if this radical is selected in the GUI
     */
    public void setPointed(boolean newRadical) {
        isPointed = newRadical;
    }

    /**
     *
     * @return True if this electron is selected in the GUI
     */
    public boolean isPointed() {
        return isPointed;
    }

    /** Get the first atom of list {@link MAtomSetPoint#getAtoms()} which is not null.  */
    public MolAtom getAtom() {
        final MolAtom[] visibleAtoms = getAtoms();
        for (int i = 0; i < visibleAtoms.length; i++) {
            if (visibleAtoms[i] != null) {
                return visibleAtoms[i];
            }
        }
        return null;
    }

    /**
     * @return TRUE if this MElectron is connect to an MolAtom.
     */
    public boolean hasAtom() {
        final MolAtom atom = getAtom();
        return (null != atom);
    }

    /**
     * MElectron only has 1 point.<br>
     * @param index Must be zero!
     */
    public MPoint getPoint(int index) {
        if (index == 0) {
            return this.clone();
        }
        throw new IllegalArgumentException("A MElectron only has 1 point, you can not request point: " + index);
    }

    public MElectron clone() {
        final MElectron clone = (MElectron) super.clone();
        clone.difLoc = new DPoint3(difLoc);
        return clone;
    }

    /**
     * This method can only return <b>this</b> and only than if <code>index</code> is zero.
     * @param index Must be zero!
     */
    public MPoint getPointRef(final int index, final CTransform3D trot) {
        if (index == 0) {
            return this;
        }
        throw new IllegalArgumentException(
                "A MElectron only has 1 point. You can not request point: " + index);
    }

    
    public void setRadius(double newRadius) {
        // Radius is never below 1; for example 0.3 becomes 1.
        radius = Math.max(1, newRadius);

    }

    public double getRadius() {
        return radius;
    }

    public void getLocation(DPoint3 p, CTransform3D t) {
        // Atom location plus offset; the transform, when given, is applied only after the offset
        // is added.
        final DPoint3 aLoc = getAtomLocation();
        aLoc.add(difLoc);
        if (t != null) {
            t.transform(aLoc);
        }
        p.set(aLoc);
    }

    public void addAttributeKeys(final java.util.List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("difLoc");
    }

    public String getAttribute(final java.lang.String name) {
        if ("difLoc".equals(name)) {
            return Double.toString(difLoc.x) + " " + Double.toString(difLoc.y) + " " + Double.toString(difLoc.z);
        }
        return super.getAttribute(name);
    }

    public void setAttribute(final java.lang.String name, final java.lang.String value) {
        if ("difLoc".equals(name)) {
            final double[] doubles = convertStringToDoubleArray(value);
            // Bad or incomplete text throws before difLoc changes; the value is then also handed
            // to the superclass.
            difLoc = new DPoint3(doubles[0], doubles[1], doubles[2]);
        }
        super.setAttribute(name, value);
    }

    private double[] convertStringToDoubleArray(String text) {
        final StringTokenizer st = new StringTokenizer(text);
        final double[] doubles = new double[3];
        int index;
        for (index = 0; st.hasMoreTokens() && (index < 3); index++) {
            doubles[index] = Double.parseDouble(st.nextToken());
        }
        // Exactly three numbers are accepted; "1 2" or "1 2 3 4" throws.
        if (st.hasMoreTokens() || (index < 3)) {
            throw new IllegalArgumentException("difLoc should have exactly 3 double parameters");
        }
        return doubles;
    }

    /**
     * Set {@link MElectron#difLoc}.
     * @param difLoc Must have exactly 3 elements!
     */
    public void setDifLoc(final double... difLoc) {
        if ((null != difLoc) && (difLoc.length == 3)) {
            this.difLoc.x = difLoc[0];
            this.difLoc.y = difLoc[1];
            this.difLoc.z = difLoc[2];
        } else {
            throw new IllegalArgumentException("This method can only bea clled with esactly 3 doubles");
        }
    }

    /**
     * Calculate and set {@link MElectron#difLoc} from the <code>p</code>
     * and the location of the point's first MolAtom.
     * @param p
     */
    public void updateDifLoc(final DPoint3 p) {
        updateDifLoc(p, getAtomLocation());
    }

    /**
     * Location of the point, the location of the atom is known.
     * @param p
     * @param aLoc Location of the <b>first</b> atom in this point. Must not be null!
     */
    private void updateDifLoc(final DPoint3 p, final DPoint3 aLoc) {
        // A new DPoint3 is made so that p is not changed and no point is shared with the caller.
        this.difLoc = new DPoint3(p);
        difLoc.x -= aLoc.x;
        difLoc.y -= aLoc.y;
        difLoc.z -= aLoc.z;
    }

    private DPoint3 getAtomLocation() {
        final DPoint3 aLoc = new DPoint3();
        // Calls the superclass location so the offset is left out; calling this class's
        // getLocation would add difLoc.
        super.getLocation(aLoc, null);
        return aLoc;
    }

    public int hashCode() {
        if (!hasAtom()) {
            return 0;
        }
        // Only the atom count is used, so equal electrons always hash alike, while unequal ones
        // often collide.
        return getAtoms().length;
    }

    private void readObject(ObjectInputStream in)
            throws java.io.IOException {
        radius = 1.0;
        final long version = in.readLong();
        // Stream version 0 is the only one read; any higher version is refused.
        if (version > 0) {
            throw new IOException("We can not import objects with future version. (curretn version: "
                    + 0 + ", read version: " + version + ")");
        } else if (version == 0) {
            final double x = in.readDouble();
            final double y = in.readDouble();
            final double z = in.readDouble();
            this.difLoc = new DPoint3(x, y, z);
        }

    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeLong(0);
        out.writeDouble(difLoc.x);
        out.writeDouble(difLoc.y);
        out.writeDouble(difLoc.z);
    }

    public void removeAtom(MolAtom atom) {
        final MolAtom[] atoms = getAtomArray();
        final List<MolAtom> selected = new ArrayList<MolAtom>();
        for (MolAtom candidate : atoms) {
            if ((candidate != null) && (candidate != atom)) {
                selected.add(candidate);
            }
        }
        // Drops nulls as well as the given atom.
        setAtoms(selected.toArray(new MolAtom[0]));
    }

    public boolean isSelected() {
        for (MolAtom atom : getAtomArray()) {
            // Assumes no null entries in the atom array; a null one throws here.
            if (atom.isSelected()) {
                return true;
            }
        }
        return false;
    }

}
