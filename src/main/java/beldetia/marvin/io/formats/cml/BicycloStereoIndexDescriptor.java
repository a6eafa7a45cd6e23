package beldetia.marvin.io.formats.cml;

/**
 * Bicyclo stereo of an atom as read: the atom ids of the connection atom and of the bridges, and
 * the stereo value; made into a {@link beldetia.struc.BicycloStereoDescriptor} when all atoms
 * are read.
 */
class BicycloStereoIndexDescriptor {

    /**
     * Atom ids as read. They are resolved to atoms only after the whole molecule is read.
     */
    final String connectionAtom;
    final String[] lowBridge;
    /**
     * Null ids in a bridge are skipped when the ids are resolved.
     */
    final String[] highBridge;
    final int stereoValue;

    BicycloStereoIndexDescriptor(String connectionAtom, String[] lowBridge, String[] highBridge,
            int stereoValue) {
        this.connectionAtom = connectionAtom;
        this.lowBridge = lowBridge;
        this.highBridge = highBridge;
        this.stereoValue = stereoValue;
    }
}
