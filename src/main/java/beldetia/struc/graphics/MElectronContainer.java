package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An MElectronContainer object holds MElectrons that have a common atom.
 * The class MElectronContainer is meant for drawing lone electron pairs, radical
 * electrons and all the related drawing staff. An MElectronContainer always
 * refers to an atom through its MElectrons.
 * <p/>
 * The MElectronContainer may hold 0, 1 or 2 MElectrons. An MElectronContainer
 * may be a "lone-pair-like" containing two electrons, a "radical-like"
 * containing a single electron or an empty one.
 * <p/>
 * Example code showing how to get all the MElectronContainers of an atom:
 * <pre>
 *         MolAtom atom; // the atom that we need details of
 *         MDocument doc;
 *         List containers = doc.getMChemicalStruct().getElectronContainersOf(atom);
 *         MElectronContainer ec = (MElectronContainer)containers.get(0);
 *         if (ec.getPointRefCount()==1){
 *             // we have a radical container here
 *         }
 *         else{
 *             // we have a lone pair container here
 *         }
 * </pre>
 */
public class MElectronContainer extends MObject {

    /** The electrons of this container, all of them belong to the same atom. */
    private MElectron[] electrons;
    /** This contains the occupation info for the electrons */
    private boolean[] electronOccupation;
    /** This contains the request for the line representation of lone pairs. */
    private transient boolean lonepairsAsLines = false;

    /**
     * Marks a two electron container as radical instead of lone pair.
     * Containers created with a single electron are set to true.
     */
    private boolean radical;

    /** Class version, for serialization. Increment this if the format changes */
    static final int classVersion = 0;

    /**
     * Constructor of an empty MElectronContainer.
     */
    public MElectronContainer() {
        // An empty container has no atom, and getAtom, getRadius, indexOf and
        // getClosestMElectronRef throw for it. Only setMElectrons can give it electrons later.
        super(null, null, null);
        electrons = new MElectron[0];
        electronOccupation = new boolean[0];
        radical = false;
    }

    /**
     * Constructs an MElectronContainer with only one electron. This is supposed
     * to be a radical electron. The supplied MElectron will be cloned and the
     * clone will be held in electrons array.
     *
     * @param radical the radical electron
     */
    public MElectronContainer(MElectron radical) {
        super(null, null, null);
        // The caller's electron is cloned, so it is never shared with this container. The single
        // occupation flag starts as false, meaning free.
        electrons = new MElectron[1];
        electrons[0] = radical.clone();
        electronOccupation = new boolean[1];
        this.radical = true;
    }

    /** Creates an MElectronContainer with two MElectrons that default radical=false*/
    public MElectronContainer(MElectron lonepairOne, MElectron lonepairTwo) {
        super(null, null, null);
        // Atoms are compared by identity. getAtom and containsAtom read only the first electron,
        // so both electrons must have the same atom.
        if (lonepairOne.getAtom() != lonepairTwo.getAtom()) {
            throw new IllegalArgumentException("Every MElectronContainer must hold MElectrons of the same atom.");
        }
        electrons = new MElectron[2];
        electrons[0] = lonepairOne.clone();
        electrons[1] = lonepairTwo.clone();
        electronOccupation = new boolean[2];
        radical = false;
    }

    /**
     * Create an MElectronContainer with two MElectron objects. The
     * {@code radical} boolean value marks that we are talking about
     * radical or lone pair.
     */
    public MElectronContainer(MElectron lonepairOne, MElectron lonepairTwo, boolean radical) {
        super(null, null, null);
        if (lonepairOne.getAtom() != lonepairTwo.getAtom()) {
            throw new IllegalArgumentException("Every MElectronContainer must hold MElectrons of the same atom.");
        }
        electrons = new MElectron[2];
        electrons[0] = lonepairOne.clone();
        electrons[1] = lonepairTwo.clone();
        electronOccupation = new boolean[2];
        this.radical = radical;
    }

    /**
     * A convenient method to create lone pair like and radical like {@code MElectronContainer}s.
     * @param coords - the coordiates of the electrons. We may have one for single lone electron, two for
     * unpaired electrons or a lone pair.
     * @param atom - the atom that is linked to the new electrons
     * @param canBeRadical - if we have two coords then we can create radicals if this param is true and the
     * radical state of the atom allows it, but if false then always a lone pair will be created.
     * @return the newly created  {@code MElectronContainer}
     */
    public static MElectronContainer createMElectronContainer(DPoint3[] coords, MolAtom atom, boolean canBeRadical) {
        // Only one or two coordinates are accepted. A single coordinate always gives a radical,
        // whatever canBeRadical says.
        if (((coords.length != 1) && (coords.length != 2)) || (atom == null)) {
            throw new IllegalArgumentException("We can only handle one or two coords, and existing atoms.");
        }
        // radical states 6, 3 and 7 of the atom allow two electrons to form a radical
        if ((coords.length == 1) || (canBeRadical && (coords.length == 2) && ((atom.getRadical() == 6) || (atom.getRadical() == 3) || (atom.getRadical() == 7)))) {
            return createRadical(coords, atom);
        }
        return createLonePair(coords, atom);
    }

    private static MElectronContainer createLonePair(DPoint3[] coords, MolAtom atom) {
        MElectron first = new MElectron(coords[0], atom);
        MElectron second = new MElectron(coords[1], atom);
        return new MElectronContainer(first, second);
    }

    private static MElectronContainer createRadical(DPoint3[] coords, MolAtom atom) {
        if (coords.length == 1) {
            MElectron me = new MElectron(coords[0], atom);
            return new MElectronContainer(me);
        }

        MElectron first = new MElectron(coords[0], atom);
        MElectron second = new MElectron(coords[1], atom);
        return new MElectronContainer(first, second, true);
    }

    /**
     * Gets invoked when the MElectronContainer has been added to the doc.
     * Registers the MolAtom-MElectronContainer connection in the doc.
     */
    public void addNotify(MDocument doc) {
        // getAtom throws for an empty container, so only a container holding electrons can be
        // added to a document.
        assert (electrons != null);
        super.addNotify(doc);
        doc.getMChemicalStruct().setElectronToAtomMapping(getAtom(), this);

    } // addNotify

    /**
     * Gets invoked when the MElectronContainer removed from the doc
     * unregister the MolAtom
     */
    public void removeNotify(MDocument doc) {
        super.removeNotify(doc);
        // The atom comes from the document's mapping, not from the electrons. If that mapping is
        // gone, nothing is shifted or unmapped.
        MolAtom atom = doc.getMChemicalStruct().getAtomOf(this);
        if (atom != null) {
            // This runs before the mapping is removed, while the atom still lists this container
            // and its index can still be found.
            changeEflowBaseContainerIndex(atom, doc);
            doc.getMChemicalStruct().removeElectronToAtomMapping(atom, this);
        }
    } //removeNotify

    /**
     * If a MElectronContainer is removed from a MolAtom the ElectronFlows that are attached to
     * the MolAtom may want to keep their target path information - for this reason we shift
     * their base container index to the new index in the MolAtom after the removal
     */
    private void changeEflowBaseContainerIndex(MolAtom atom, MDocument doc) {
        // Flows whose base index is above the removed one move down by one. Example: containers 0,
        // 1, 2 with container 1 removed; a flow based on 2 becomes 1, and flows based on 0 or 1
        // keep their index.
        int electronIndex = doc.getMChemicalStruct().getMElectronContainerIndexInAtom(atom, this);
        if (electronIndex != -1) {
            List<MEFlow> eflows = MEFlow.getEFlowsFromAtom(atom);
            for (MEFlow eflow : eflows) {
                if (eflow.getBaseElectronContainerIndex() > electronIndex) {
                    eflow.setBaseElectronContainerIndex(eflow.getBaseElectronContainerIndex() - 1);
                }
            }
        }

    }

    /**
     * Tests if an object is referenced by this container.
     */
    public boolean contains(MElectron e) {
        assert (electrons != null);
        for (int i = 0; i < electrons.length; i++) {
            // Membership is by identity, not equals, so an equal clone of a member electron is not
            // found.
            if (electrons[i] == e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the validity of all the MElectrons of this container. invec is a
     * collection of MObject-s registered in the actual MDocument.
     * @return true if all the MElectrons are valid
     * @see MObject#checkValidity
     */
    public boolean checkValidity(MDocument doc, Collection<MolAtom> invec) {
        assert (electrons != null);
        boolean isValid = true;
        for (MElectron e : electrons) {
            // The non-short-circuit &= runs the check on every electron, even after one has
            // failed. An empty container is valid.
            isValid &= e.checkValidity(doc, invec);
        }

        return isValid;
    }

    /**
     * Returns the number of electrons held in this MElectronContainer
     */
    public int getPointCount() {
        return electrons.length;
    }

    /**
     * Returns a clone of the index-th electron.
     * @param index must be under the number of points.
     * @return the wanted point
     */
    public MElectron getPoint(int index) {
        // Changing the returned clone does not move the held electron. Use getPointRef to get the
        // live object.
        return electrons[index].clone();
    }

    /**
     * Returns the number of point refs used by this container.
     */
    public int getPointRefCount() {
        return getPointCount();
    }

    /**
     * Returns a reference to the index-th MElectron.
     *
     * @param i index into the internal MElectron array.
     * @param trot transformation matrix, not used.
     * @return one of the internal MElectron ref. They are reference to be able
     *         to be transformed.
     */
    public MElectron getPointRef(int i, CTransform3D trot) {
        return electrons[i];
    }

    /**
     * Returns a clone of MElectronContainer. The MElectron-s and the occupation
     * information are cloned too. Proper finishing has to be done through
     * finishCloning().
     *
     * @return clone of this container
     */
    @Override
    public MElectronContainer clone() {
        // The electrons are deep-copied so transforming the clone leaves the original in place.
        // The occupation flags are copied into a new array, so the two containers do not share
        // them.
        MElectronContainer clone = (MElectronContainer) super.clone();
        clone.electrons = new MElectron[electrons.length];
        for (int i = 0; i < electrons.length; i++) {
            clone.electrons[i] = electrons[i].clone();
        }
        clone.electronOccupation = new boolean[electronOccupation.length];
        for (int i = 0; i < electronOccupation.length; i++) {
            clone.electronOccupation[i] = electronOccupation[i];
        }

        return clone;
    }

    /**
     * Called after the clone. Calls finishCloning on the included MElectron
     * obejcts.
     * @param olddoc original documentum
     * @param newdoc documentum belonging to the clone
     */
    @Override
    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        // Each cloned electron needs its own finishing step to be tied to the new document.
        for (MElectron me : electrons) {
            me.finishCloning(olddoc, newdoc);
        }
    }

    public boolean isInternalSelectable() {
        return true;
    }

    public void transform(CTransform3D t, int extent, CTransform3D trot) {
        for (MElectron me : electrons) {
            me.transform(t, extent, trot);
        }
    }

    public void calcCenter(DPoint3 p, CTransform3D trot) {
        // The center is the mean of the electron locations. Example: (0,0,0) and (2,4,0) give
        // (1,2,0). An empty container skips the division and leaves p at the origin.
        DPoint3 center = new DPoint3();
        DPoint3 eloc;
        for (MElectron me : electrons) {
            eloc = me.getLocation(trot);
            center.x += eloc.x;
            center.y += eloc.y;
            center.z += eloc.z;
        }
        if (electrons.length > 0) {
            center.x /= electrons.length;
            center.y /= electrons.length;
            center.z /= electrons.length;
        }
        p.set(center);
    }

    public double distanceFrom(double x, double y, CTransform3D trot) {
        // The nearest electron counts. An empty container returns Double.MAX_VALUE.
        double distance = Double.MAX_VALUE;
        for (MElectron e : electrons) {
            double d = e.distanceFrom(x, y, trot);
            if (d < distance) {
                distance = d;
            }
        }
        return distance;
    }

    /**
     * xyminm holds xmin, ymin, xmax, ymax and only grows. The radius is included: an electron at
     * x=1 with radius 0.2 pulls xmin down to 0.8 when that is smaller.
     */
    public void updateBoundingRect(double[] xyminm, CTransform3D trot) {
        DPoint3 eloc;
        for (MElectron me : electrons) {
            eloc = me.getLocation(trot);
            if (eloc.x - me.getRadius() < xyminm[0]) {
                xyminm[0] = eloc.x - me.getRadius();
            }
            if (eloc.y - me.getRadius() < xyminm[1]) {
                xyminm[1] = eloc.y - me.getRadius();
            }
            if (eloc.x + me.getRadius() > xyminm[2]) {
                xyminm[2] = eloc.x + me.getRadius();
            }
            if (eloc.y + me.getRadius() > xyminm[3]) {
                xyminm[3] = eloc.y + me.getRadius();
            }
        }
    }

    /**
     * Compares if two MElectronContainer are equal. Two containers are equal
     * if they hold the same number of MElectrons and the MElectrons are equal
     * pairwise.
     *
     * @param obj an object to be compared
     * @return true if obj is an equal MElectronContainer
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MElectronContainer)) {
            return false;
        }
        MElectronContainer mec = (MElectronContainer) obj;
        // The occupation flags and the radical flag take no part in equality.
        if ((electrons.length != mec.electrons.length)) {
            return false;
        }
        for (int i = 0; i < electrons.length; i++) {
            if (!electrons[i].equals(mec.electrons[i])) {
                return false;
            }
        }
        return true;

    } //equals

    /**
     * Hash code based on the number of electrons.
     */
    @Override
    public int hashCode() {
        // Equal containers have the same electron count, so this stays consistent with equals.
        return electrons.length;
    }

    /**
     * Returns a reference to MolAtom to which this container connects.
     * An empty container provides no MolAtom object. Dont call for 0 size array!
     */
    public MolAtom getAtom() {
        if (electrons.length > 0) {
            return electrons[0].getAtom();
        } else {
            throw new IllegalStateException(
                    "You can not request the atom of an Empty container");
        }

    }

    /**
     * Checks if the given atom is the nucleus of the electrons. The empty
     * container does not have a nucleus, so it never contains an atom.
     *
     * @param a the MolAtom to test
     * @return true if the given atom a is the nucleus of the MElectron-s
     *         belonging to this container.
     */
    public boolean containsAtom(MolAtom a) {
        // Only the first electron is checked, which relies on all electrons sharing one atom.
        if ((electrons.length > 0) && (electrons[0].containsAtom(a))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the index of MElectron e in the electrons array. If -1 is
     * returned then e is not present.
     */
    public int indexOf(MElectron e) {
        if (electrons.length > 0) {
            int idx = -1;
            // The loop stops at the first identity match.
            for (int i = 0; (i < electrons.length) && (idx == -1); i++) {
                if (e == electrons[i]) {
                    idx = i;
                }
            }
            return idx;
        } else {
            throw new IllegalStateException("You can not request index of an electron in an Empty container");
        }
    }

    /**
     * Collects the MElectronContainer objects connected to the MolAtom
     *
     * @param atom MolAtom to work on
     * @return a list of the electron containers connected with the atom
     */
    public static List<MElectronContainer> collectMElectronContainersOfAtom(MolAtom atom) {

        List<MElectronContainer> result = new ArrayList<MElectronContainer>();
        // This never returns null. An atom with no document, or with no containers, gives an empty
        // list.
        if (MDocumentUtil.getDocumentOfAtom(atom) != null) {
            MDocument doc = MDocumentUtil.getDocumentOfAtom(atom);
            if (doc.getMChemicalStruct().hasElectronContainer(atom)) {
                result.addAll(doc.getMChemicalStruct().getElectronContainersOf(atom));
            }
        }
        return result;
    }

    /**
     * Sets a new radius onto all electron. This does not mean that for an
     * empty electron will have effect.
     */
    public void setRadius(double d) {
        // On an empty container this does nothing.
        for (MElectron me : electrons) {
            me.setRadius(d);
        }
    }

    /**
     * Gives radius of the cointainers electrons. If the container is empty
     * then it is not defined. Dont call for empty cointainer.
     */
    public double getRadius() {
        if (electrons.length > 0) {
            // The first electron's radius stands for all of them. setRadius keeps them equal.
            return electrons[0].getRadius();
        }
        throw new IllegalStateException("Empty container does not have radius.");
    }

    /**
     * Tells if the i-th MElectron is a member of a bond or not.
     * @param index - the index of the queried MElectron
     * @return true if it is a memeber of a bond
     */
    public boolean isOccupied(int index) {
        // The bound is the electron count, but the flag is read from electronOccupation. Both
        // arrays must have the same length, and ensureValidity checks this.
        if ((index < 0) || (index >= electrons.length)) {
            throw new IllegalArgumentException(
                    "We have " + electrons.length
                            + " electron, and you have requested: " + index);
        }
        return electronOccupation[index];
    }

    /**
     * Tells if the i-th MElectron is free or a member of a bond.
     *
     * @param index - the index of the queried MElectron
     * @return true if it is not a memeber of a bond
     */
    public boolean isFree(int index) {
        return !isOccupied(index);
    }

    /**
     * Tells if the given MElectron is a member of a bond or not. The given MElectron must be a member
     * electron of the this container, if not then we throw runtime exception
     *
     * @param me - the queried MElectron
     * @return true if it is a memeber of a bond
     */
    public boolean isOccupied(MElectron me) {
        for (int i = 0; i < electrons.length; i++) {
            if (electrons[i] == me) {
                return isOccupied(i);
            }
        }
        throw new IllegalArgumentException("This MElectron is not part of this MElectronContainer");
    }

    /**
     * Tells if the given MElectron is free or a member of a bond. The given MElectron must be a member
     * electron of the this container, if not then we throw runtime exception
     *
     * @param me - the queried MElectron
     * @return true if it is not a memeber of a bond
     */
    public boolean isFree(MElectron me) {
        return !isOccupied(me);
    }

    /**
     * Marks that the specific electron is making part of the bond
     *
     * @param index - the index of the queried MElectron
     */
    public void setOccupied(int index) {
        if ((index < 0) || (index >= electrons.length)) {
            throw new IllegalArgumentException(
                    "We have " + electrons.length
                            + " electron, and you tried to occupy: " + index);
        }
        electronOccupation[index] = true;
    }

    /**
     * Finds the index of the given MElectron in the electrons array.
     * @param me - the MElectron to look for
     * @return the index of the MElectron or -1 if it is not part of this container
     */
    private int findMElectronIndex(MElectron me) {
        for (int i = 0; i < electrons.length; i++) {
            if (electrons[i] == me) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks that the specific electron is making part of the bond
     *
     * @param me - the given MElectron must be in the array of the electrons we hold, if not
     * then the method throws a runtime exception
     */
    public void setOccupied(MElectron me) {
        int index = findMElectronIndex(me);

        if (index >= 0) {
            setOccupied(index);
        } else {
            throw new IllegalArgumentException("This MElectron is not part of this MElectronContainer");
        }

    }

    /**
     * Marks the specific electron as free - means is not making part of a bond
     */
    public void setFree(int index) {
        if ((index < 0) || (index >= electrons.length)) {
            throw new IllegalArgumentException(
                    "We have " + electrons.length
                            + " electron, and you tried to occupy: " + index);
        }
        electronOccupation[index] = false;
    }

    /**
     * Marks the specific electron as free - means is not making part of a bond
     *
     * @param me - the given MElectron must be in the array of the electrons we hold, if not
     * then the method throws a runtime exception
     */
    public void setFree(MElectron me) {
        int index = findMElectronIndex(me);

        if (index >= 0) {
            setFree(index);
        } else {
            throw new IllegalArgumentException("This MElectron is not part of this MElectronContainer");
        }

    }


    /**
     * Asks if the container has a free MElectron that ready to make bond
     * @return true if there is a free MElectron in the container
     */
    public boolean hasContainerFreeMElectron() {
        //if  container is empty, then it means there are no free MElectrons
        if (electrons.length < 1) {
            return false;
        }


        // Each flag set to false counts as a free electron.
        for (boolean occupied : electronOccupation) {
            if (!occupied) {
                return true;
            }
        }

        return false;

    }

    /**
     * Counts the MElectrons that are ready to make bond
     * @return the number of free MElectrons
     */
    public int getFreeElectronCount() {
        int num = 0;
        for (boolean occupied : electronOccupation) {
            if (!occupied) {
                num++;
            }
        }
        return num;
        
    }

    /**
     * Asks if all the electrons that the container holds are occupied
     * @return true if the container is not empty and has no free MElectron
     */
    public boolean isContainerFull() {
        //empty container is always not full
        if (electrons.length < 1) {
            // An empty container counts as neither full nor free.
            return false;
        }
        return !hasContainerFreeMElectron();
    }

    /**
     * Asks if all the electrons that the container holds are free to make bond
     * @return true if the container is not empty and has no occupied MElectron
     */
    public boolean isContainerFree() {
        //empty container is always not free
        if (electrons.length < 1) {
            return false;
        }
        boolean free = true;
        for (boolean occupied : electronOccupation) {
           // A container is free only when every flag is false.
           free &= !occupied;
        }
        return free;
    }

    /**
     * Method for setting the whole container free.
     */
    public void setContainerFree() {
        if (electrons.length < 1) {
            throw new RuntimeException("You can not set an electronless container free!");
        }

        for (int i = 0; i < electronOccupation.length; i++) {
            electronOccupation[i] = false;
        }
    }

    /**
     * Method for setting the whole container full
     */
    public void setContainerFull() {
        if (electrons.length < 1) {
            throw new RuntimeException("You can not set an electronless container full!");
        }
        for (int i = 0; i < electronOccupation.length; i++) {
            electronOccupation[i] = true;
        }
    }


    /**
     * Returns whether the lone pairs are represented as lines
     * @return {@code true} if the lone pair electron dots are represented as a line between
     * the electrons.
     */
    public boolean isLonePairsAsLines() {
        return lonepairsAsLines;
    }

    /**
     * Sets the option to represent the dots of lone pairs as special lines
     * @param lonePairsAsLines - if {@code true} we draw lines instead of the electron dots
     */
    public void setLonePairsAsLines(boolean lonePairsAsLines) {
        this.lonepairsAsLines = lonePairsAsLines;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void replaceAtom(MolAtom orig, MolAtom a) {
        for (MElectron me : electrons) {
            me.replaceAtom(orig, a);
        }
    }

    /**
     * Method to call even if the given atom is not contained, it is safe call 
     * {@inheritDoc }
     */
    @Override
    public void removeAtom(MolAtom atom) {
        for (MElectron me : electrons) {
            me.removeAtom(atom);
        }
    }

    /**
     * Set the MElectrons of the container. This method is only for external construction
     * please make sure that the container does not have any modified MElectrons before you
     * pu the new ones in.
     * @param melectrons
     */
    public void setMElectrons(MElectron[] melectrons) {
         // This only works on a container with no electrons yet, such as one made by the
         // no-argument constructor.
         if (electrons.length != 0) {
             throw new UnsupportedOperationException("This method can only be called on a not initialised MElectronContainer");
         }
         // The given array is kept as it is, not copied, so later writes to that array change this
         // container.
         this.electrons = melectrons;

        //if we have no occupetion set then we set it !
         if (electronOccupation.length == 0){
             this.electronOccupation = new boolean[electrons.length];
         }
    }

    @Override
    public void addAttributeKeys(List<String> l) {
        super.addAttributeKeys(l);
        l.add("occupation");
        l.add("radical");
    }

    @Override
    public String getAttribute(String s) {
        if ("occupation".equals(s)) {
            // An empty container has no occupation attribute and returns null instead of a string.
            if (electrons.length == 0)
                return null;
            return buildOcupationRepresentationString();
        }
        if ("radical".equals(s)){
            return ""+booleanToInt(radical);
        }
        return super.getAttribute(s);
    }

    private String buildOcupationRepresentationString() {
        // The output is 0/1 flags separated by single spaces, with none after the last one.
        // Example: flags true, false give "1 0".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < electronOccupation.length - 1; i++) {
            sb.append(booleanToInt(electronOccupation[i]));
            sb.append(" ");
        }
        sb.append(booleanToInt(electronOccupation[electronOccupation.length - 1]));
        return sb.toString();
    }

    private int booleanToInt(boolean b) {
        if (b) {
            return 1;
        }
        return 0;
    }

    @Override
    public void setAttribute(String s, String v) {
        if ("occupation".equals(s)){
            processOccupationstring(v);
        }else if ("radical".equals(s)){
            // Only "0" or "1" is accepted here. Anything else throws and leaves the flag
            // unchanged.
            radical = stringToBoolean(v);
        }else{
            super.setAttribute(s, v);
        }
    }

    private void processOccupationstring(String v) {
        // The array is replaced only after every token parses, so a bad token leaves the old flags
        // in place. The new length follows the token count, not the electron count. An empty
        // string gives an empty array.
        StringTokenizer st = new StringTokenizer(v);
        List<Boolean> occupations = new ArrayList<Boolean>();
        while (st.hasMoreTokens()) {
            occupations.add(stringToBoolean(st.nextToken()));
            
        }
        electronOccupation = new boolean[occupations.size()];
        for (int i = 0; i < electronOccupation.length; i++) {
            electronOccupation[i] = occupations.get(i);
        }
    }

    private Boolean stringToBoolean(String token) {
        if ("0".equals(token))
            return false;
        if ("1".equals(token))
            return true;
        throw new IllegalArgumentException("We can only parse 0s and 1s.");
    }

    /**
     * This methodd ensures that the occupation array has the same length as the array
     * of MElectrons and that no MElectron is null. If it is not the case we throw runtime exception.
     */
    public void ensureValidity() {
        if (electronOccupation.length != electrons.length) {
            throw new IllegalStateException("MElectronContainers should have as many occupation informations as many MElectron objects.");
        }
        for (int i = 0; i < electrons.length; i++) {
            if (electrons[i] == null) {
                throw new IllegalStateException("MElectronContainer should not hold null MElectrons");
            }
        }
        
    }

    private void writeObject(ObjectOutputStream oos) throws IOException{
        // The field order written here must match readObject exactly: version, radical, electron
        // count, electrons, flag count, flags.
        oos.writeInt(classVersion);
        // lonepairsAsLines is transient and not written, so a read-back container has it false.
        oos.writeBoolean(radical);

        oos.writeInt(electrons.length);
        for (MElectron me : electrons) {
            oos.writeObject(me);
        }

        oos.writeInt(electronOccupation.length);
        for (boolean b : electronOccupation) {
            oos.writeBoolean(b);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
         int versionNumber = ois.readInt();
        // Versions up to classVersion are read with this same layout. Newer ones are rejected.
        if (versionNumber > classVersion) {
            throw new IOException(
                    "We can not import objects with future version number (" +
                            versionNumber + ")");
        }

        radical = ois.readBoolean();

        int mElectronCount = ois.readInt();
        // The two counts are read separately. A stream with different counts gives arrays of
        // different lengths, which ensureValidity reports.
        electrons = new MElectron[mElectronCount];
        for (int i = 0; i < mElectronCount; i++) {
            electrons[i] = (MElectron)ois.readObject();
        }
        int occupationCount = ois.readInt();
        electronOccupation = new boolean[occupationCount];
        for (int i = 0; i < occupationCount; i++) {
            electronOccupation[i] = ois.readBoolean();
        }
        
    }

    /**
     * If we have 2 electron in the container and {@code radical} is true OR
     * we have only one MElectron in the container then we are talking about a radical
     * container. Else it is not a radical container.
     * @return if we have radical like electron container
     */
    public boolean isRadical(){
        // Any count other than one or two, including zero, is neither radical nor lone pair.
        return (electrons.length == 1 || (electrons.length == 2 && radical));
    }

    /**
     * If we have exactly 2 electrons and they are gathered in lone pair then
     * we have a lone pair container.
     * @return true if this is a lone pair container
     */
    public boolean isLonePair() {
        return ((electrons.length == 2) && !radical);
    }

    public static List<MElectronContainer> collectLonePairsLikeContainersOfAtom(MolAtom atom) {
        List<MElectronContainer> containers = collectMElectronContainersOfAtom(atom);
        List<MElectronContainer> lonePairs = new ArrayList<MElectronContainer>();
        for (MElectronContainer mec : containers) {
            // This selects by electron count alone, so two-electron radicals are included.
            // collectLonePairContainersOfAtom excludes them.
            if (mec.getPointRefCount() == 2) {
                lonePairs.add(mec);
            }
        }
        return lonePairs;
    }
    /**
     * Method to explicitly filter out lone pairs from all the containers of an atom.
     * @param atom
     * @return all the atoms containers that are lone pairs
     */
    public static List<MElectronContainer> collectLonePairContainersOfAtom(MolAtom atom) {
        List<MElectronContainer> containers = collectMElectronContainersOfAtom(atom);
        List<MElectronContainer> lonePairs = new ArrayList<MElectronContainer>();
        for (MElectronContainer mec : containers) {
            if (mec.isLonePair()) {
                lonePairs.add(mec);
            }
        }
        return lonePairs;
    }

    /**
     * Method to explicitly filter out Radicals from all the containers of an atom.
     * @param atom
     * @return all the atoms containers that are radicals
     */
    public static List<MElectronContainer> collectRadicalContainersOfAtom(MolAtom atom) {
        List<MElectronContainer> containers = collectMElectronContainersOfAtom(atom);
        List<MElectronContainer> radicals = new ArrayList<MElectronContainer>();
        for (MElectronContainer mec : containers) {
            if (mec.isRadical()) {
                radicals.add(mec);
            }
        }
        return radicals;
    }

    /**
     * Method to collect all containers that contain only one MElectron.
     * @param atom
     * @return the containers of the atom holding a single MElectron
     */
    public static List<MElectronContainer> collectRadicalsLikeContainersOfAtom(MolAtom atom) {
        List<MElectronContainer> containers = collectMElectronContainersOfAtom(atom);
        List<MElectronContainer> radicals = new ArrayList<MElectronContainer>();
        for (MElectronContainer mec : containers) {
            // Only single-electron containers are kept, so two-electron radicals are left out.
            // collectRadicalContainersOfAtom includes them.
            if (mec.getPointRefCount() == 1) {
                radicals.add(mec);
            }
        }
        return radicals;
    }

    /**
     * This method returns one of the maintained MElectron objects that is
     * at shortest distance from the given point in coordinate system. This call is the same as
     * calling the overloaded method with transform == null.
     *
     * @param  atomicCoords = the location that we are looking for the MElectron
     * @return one of the MElectrons that is the closest to the given point
     */
    public MElectron getClosestMElectronRef(DPoint3 atomicCoords) {
        return getClosestMElectronRef(atomicCoords, null);
    }

    /**
     * This method returns one of the maintained MElectron objects that is
     * at shortest distance from the given point which lays in the given
     * transformed coordinate system.
     * 
     * @param graphicalCoords - the location that we are looking for the MElectron
     * @param transform - the transformation applied on the MElectrons of this container - may be null
     *
     * @return one of the MElectrons that is the closest to the given point
     */
    public MElectron getClosestMElectronRef(DPoint3 graphicalCoords, CTransform3D transform) {
        if (electrons.length == 0) {
            throw new IllegalStateException("This is an empty container, you can not request MElectrons from it.");
        }
        MElectron closest = electrons[0];
        DPoint3 loc = closest.getLocation(transform);
        // Distance is measured in 2D, so z is ignored. The strict comparison below means a tie
        // goes to the lower index.
        double distance = loc.distance2D(graphicalCoords);
        double tempDistance;

        for (int i = 1; i < electrons.length; i++) {
            loc = electrons[i].getLocation(transform);
            tempDistance = loc.distance2D(graphicalCoords);
            if (tempDistance < distance) {
               distance = tempDistance;
               closest = electrons[i];
            }
        }

        return closest;
    }

      /**
     * Applies the given locations to the maintained electrons.
     *
     * @param dPoint3s - the location or difloc of the MElectrons that we are going to update -
     * First loc is for the first MElectron in the container e.g.
     * @throws IllegalArgumentException if we have different number of coords and electrons
     */
    public void updateDifLoc(DPoint3[] dPoint3s) {
        // Coordinates are matched to electrons by position: the i-th coordinate goes to the i-th
        // electron.
        if (dPoint3s.length != electrons.length) {
            throw new IllegalArgumentException("We can only update all MElectrons together with the equal number of coords. We have " + electrons.length + " MElectrons and " + dPoint3s.length + " coords");
        }
        for (int i = 0; i < electrons.length; i++) {
            electrons[i].updateDifLoc(dPoint3s[i]);
        }
    }

    /**
     * Gives back the MElectronContainer in which the given MElectron is maintained as member.
     * If no such MElectronContainer can be found back then we return {@code null}
     * @param electron - the MElectron that we are looking for the container
     * @return the MElectronContainer of the MElectron or {@code null}
     */
    public static MElectronContainer getContainerOfMelectron(MElectron electron) {
        // Only containers registered for the electron's atom are searched, matched by identity. If
        // the atom has no document, this returns null.
        List<MElectronContainer> containers = collectMElectronContainersOfAtom(electron.getAtom());
        for (MElectronContainer container : containers) {
            if (container.contains(electron)) {
                return container;
            }
        }
        return null;
    }

    /**
     * Used for determing if selection for MElectronContainer means one of it's MElectrons is
     * selected or not.
     * @return true if at least one of the MElectrons belonging to this MElectronContainer is
     * selected, return false else.
     */
    @Override
    public boolean isSelected() {
        // The container counts as selected when any one of its electrons is selected. An empty
        // container never is.
        for (MElectron electron : electrons) {
            if (electron.isSelected()) {
                return true;
            }
        }
        return false;
    }
}
