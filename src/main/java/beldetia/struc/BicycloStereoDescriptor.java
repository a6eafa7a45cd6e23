package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * Records which way the inner stereo of a bicyclo connection points, relative to two bridges kept
 * in fixed order: bridge1 is the one holding the highest forefather atom index.
 */
public class BicycloStereoDescriptor {

    /**
     * Internal codes are relative to the stored bridge order, so they never leak out;
     * getStereoValue maps them back to the public 4/5/6 values.
     */
    private static final int TOWARDS_BRIDGE_1 = 1;

    private static final int TOWARDS_BRIDGE_2 = 2;

    /**
     * The inner stereo is specified towards the higher indexed bridge.
     */
    public static final int TOWARDS_HIGHER_BRIDGE = 4;

    /**
     * The inner stereo is specified towards the lower indexed bridge.
     */
    public static final int TOWARDS_LOWER_BRIDGE = 5;

    /**
     * The inner stereo is specified towards either bridges equally.
     */
    public static final int TOWARDS_EITHER_BRIDGE = 6;

    /**
     * The inner stereo relative to the stored bridges: TOWARDS_BRIDGE_1, TOWARDS_BRIDGE_2 or TOWARDS_EITHER_BRIDGE.
     */
    private int innerStereo;

    /**
     * The bicyclo connection atom.
     */
    private MolAtom connectionAtom;

    /**
     * The first bridge in this bicyclo connection.
     */
    MolAtom[] bridge1;

    /**
     * The second bridge in this bicyclo connection.
     */
    MolAtom[] bridge2;

    BicycloStereoDescriptor() {
    }

    /**
     * The bridge arguments may come in either order; they are reordered by highest atom index
     * before use. Any stereoValue other than 4, 5 or 6 throws IllegalArgumentException.
     */
    public BicycloStereoDescriptor(MolAtom connectionAtom, int stereoValue, MolAtom[] bridge1, MolAtom[] bridge2) {
        this.connectionAtom = connectionAtom;
        // Both bridges must be non-empty and attached to a molecule here, since their atom indexes
        // are looked up.
        this.bridge1 = getHigherIndexed(bridge1, bridge2);
        this.bridge2 = getLowerIndexed(bridge1, bridge2);
        switch (stereoValue) {
        case TOWARDS_HIGHER_BRIDGE:
            this.innerStereo = TOWARDS_BRIDGE_1;
            break;
        case TOWARDS_LOWER_BRIDGE:
            this.innerStereo = TOWARDS_BRIDGE_2;
            break;
        case TOWARDS_EITHER_BRIDGE:
            this.innerStereo = TOWARDS_EITHER_BRIDGE;
            break;
        default:
            throw new IllegalArgumentException("Invalid stereo");
        }
    }

    /**
     * Returns the connection atom - or bicyclo-atom - of this bicyclo-stereo descriptor.
     *
     * @return the connection atom
     */
    public MolAtom getConnectionAtom() {
        return connectionAtom;
    }

    /**
     * Returns the index of the connection atom in the forefather molecule graph.
     *
     * @return the index of the connection atom in the forefather molecule
     */
    public int getConnectionAtomIndex() {
        // Index is taken in the forefather graph, so atoms of a fragment compare by their position
        // in the outermost molecule.
        return connectionAtom.getParent().getForefather().indexOf(connectionAtom);
    }

    /**
     * Returns inner stereo 
     *
     * @return BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE in case of wedge pointing to the bridge with lower numbering, or
     *         <dd>BicycloStereoDescriptor.TOWARDS_HIGHER_BRIDGE in case of wedge pointing to the bridge with higher numbering, or
     *         <dd>BicycloStereoDescriptor.TOWARDS_EITHER_BRIDGE in case of wiggly bond or unspecified inner stereo, no preference.
     */
    public int getStereoValue() {
        if (innerStereo == TOWARDS_EITHER_BRIDGE) {
            return TOWARDS_EITHER_BRIDGE;
        }
        // Reference comparison: bridge1 is the high bridge unless indexes changed since
        // construction, in which case the internal code is flipped.
        if (bridge1 == getHighBridgeAtoms()) {
            return innerStereo == TOWARDS_BRIDGE_1 ? TOWARDS_HIGHER_BRIDGE : TOWARDS_LOWER_BRIDGE;
        }
        return innerStereo == TOWARDS_BRIDGE_1 ? TOWARDS_LOWER_BRIDGE : TOWARDS_HIGHER_BRIDGE;
    }

    /**
     * Returns the high-bridge atoms of this descriptor.
     *
     * @return the high-bridge atom array
     */
    public MolAtom[] getHighBridgeAtoms() {
        return getHigherIndexed(bridge1, bridge2);
    }

    /**
     * Returns the low-bridge atoms of this descriptor.
     *
     * @return the low-bridge atom array
     */
    public MolAtom[] getLowBridgeAtoms() {
        return getLowerIndexed(bridge1, bridge2);
    }

    /**
     * Returns the indexes of the high-bridge atoms in the forefather molecule.
     *
     * @return the indexes of the high-bridge atoms
     */
    public int[] getHighBridgeAtomIndexes() {
        return getBridgeIndexes(getHighBridgeAtoms());
    }

    /**
     * Returns the indexes of the low-bridge atoms in the forefather molecule.
     *
     * @return the indexes of the low-bridge atoms
     */
    public int[] getLowBridgeAtomIndexes() {
        return getBridgeIndexes(getLowBridgeAtoms());
    }

    /**
     * Ties go to bridge2, and getLowerIndexed then returns bridge1, so the two always return
     * different arrays. Example: highest indexes 7 and 7 give high = bridge2, low = bridge1.
     */
    private MolAtom[] getHigherIndexed(MolAtom[] bridge1, MolAtom[] bridge2) {
        int bridge1HighestIndex = getHighestIndexOfBridge(bridge1);
        int bridge2HighestIndex = getHighestIndexOfBridge(bridge2);
        if (bridge1HighestIndex > bridge2HighestIndex) {
            return bridge1;
        }
        return bridge2;
    }

    private MolAtom[] getLowerIndexed(MolAtom[] bridge1, MolAtom[] bridge2) {
        int bridge1HighestIndex = getHighestIndexOfBridge(bridge1);
        int bridge2HighestIndex = getHighestIndexOfBridge(bridge2);
        if (bridge1HighestIndex > bridge2HighestIndex) {
            return bridge2;
        }
        return bridge1;
    }

    /**
     * An empty bridge throws ArrayIndexOutOfBoundsException at the first element.
     */
    private int getHighestIndexOfBridge(MolAtom[] bridge) {
        int[] bridgeIndexes = getBridgeIndexes(bridge);
        int highest = bridgeIndexes[0];
        for (int i = 1; i < bridgeIndexes.length; i++) {
            int next = bridgeIndexes[i];
            if (next > highest) {
                highest = next;
            }
        }
        return highest;
    }

    private int[] getBridgeIndexes(MolAtom[] bridge) {
        int[] result = new int[bridge.length];
        for (int i = 0; i < result.length; i++) {
            MoleculeGraph parent = bridge[i].getParent();
            MoleculeGraph forefather = parent.getForefather();
            result[i] = forefather.indexOf(bridge[i]);
        }
        return result;
    }

    /**
     * Must read fields in the same order write stores them: stereo int, connection atom, then each
     * bridge as a count followed by atoms. The parent argument is not used.
     */
    void read(ObjectInputStream ois, MoleculeGraph parent) throws IOException, ClassNotFoundException {
        innerStereo = ois.readInt();
        connectionAtom = (MolAtom) ois.readObject();
        bridge1 = readAtoms(ois, parent);
        bridge2 = readAtoms(ois, parent);
    }

    private MolAtom[] readAtoms(ObjectInputStream ois, MoleculeGraph parent) throws IOException, ClassNotFoundException {
        int atomCount = ois.readInt();
        MolAtom[] atoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            atoms[i] = (MolAtom) ois.readObject();
        }
        return atoms;
    }

    void write(ObjectOutputStream oos) throws IOException {
        oos.writeInt(innerStereo);
        oos.writeObject(getConnectionAtom());
        writeAtoms(oos, bridge1);
        writeAtoms(oos, bridge2);
    }

    private void writeAtoms(ObjectOutputStream oos, MolAtom[] atoms) throws IOException {
        // A null bridge is written as count 0 and so reads back as an empty array, not null.
        int size = atoms != null ? atoms.length : 0;
        oos.writeInt(size);
        if (size > 0) {
            for (int i = 0; i < atoms.length; i++) {
                oos.writeObject(atoms[i]);
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("[");
        buff.append(getConnectionAtomIndex());
        buff.append(", ");
        switch (getStereoValue()) {
        case TOWARDS_HIGHER_BRIDGE:
            buff.append("THB, ");
            break;
        case TOWARDS_LOWER_BRIDGE:
            buff.append("TLB, ");
            break;
        case TOWARDS_EITHER_BRIDGE:
            buff.append("TEB, ");
            break;
        default:
            break;
        }
        buff.append("[");
        int[] lowBridge = getLowBridgeAtomIndexes();
        // Sorted so the text does not depend on the order atoms were stored within a bridge.
        Arrays.sort(lowBridge);
        for (int i : lowBridge) {
            buff.append(Integer.toString(i));
            buff.append(" ");
        }
        buff.append("], [");
        int[] highBridge = getHighBridgeAtomIndexes();
        Arrays.sort(highBridge);
        for (int i : highBridge) {
            buff.append(Integer.toString(i));
            buff.append(" ");
        }
        buff.append("]");
        buff.append("]");
        return buff.toString();
    }

    /**
     * Sorts both arrays in place; callers pass fresh index arrays, so no stored state is
     * reordered.
     */
    private boolean equalsArrays(int[] list1, int[] list2) {
        Arrays.sort(list1);
        Arrays.sort(list2);
        return Arrays.equals(list1, list2);
    }

    /**
     * Equality by forefather indexes, not atom identity, so descriptors on different atom objects
     * can match; bridge atom order does not matter.
     */
    public boolean compareTo(BicycloStereoDescriptor bicycloStereoDescriptor) {
        return getStereoValue() == bicycloStereoDescriptor.getStereoValue()
                && equalsArrays(getHighBridgeAtomIndexes(), bicycloStereoDescriptor.getHighBridgeAtomIndexes())
                && equalsArrays(getLowBridgeAtomIndexes(), bicycloStereoDescriptor.getLowBridgeAtomIndexes())
                && getConnectionAtomIndex() == bicycloStereoDescriptor.getConnectionAtomIndex();
    }
}
