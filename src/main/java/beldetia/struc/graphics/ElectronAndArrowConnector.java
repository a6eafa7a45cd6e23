/*
 * Binds an electron flow arrow leaving an atom to one of that atom's radical or lone pair dots,
 * and records the chosen dot index on each MEFlowBasePoint of the arrow. Occupancy lives in maps
 * stored as temporary objects on the source atom, so later arrows see dots taken by earlier ones.
 * Each has probe loads the state map, coordinates and strategy into fields that the following bind
 * uses, so a probe must come before its connect call. A two electron arrow needs a whole free lone
 * pair. A one electron arrow tries a radical, then half a lone pair, else no dot.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.util.HashMap;
import java.util.Map;

class ElectronAndArrowConnector {

    private final MEFlow arrow;
    private DPoint3[] coords;
    /**
     * Maps a state index to its occupancy and is shared with the source atom; a missing key counts
     * as free.
     */
    private Map<Integer, ElectronOccupationLevel> states;
    /**
     * Empty means a slot is used whole; HalfTaken means a lone pair is used one electron at a
     * time.
     */
    private ElectronOccupationLevel strategy;

    private ElectronAndArrowConnector(MEFlow arrow) {
        this.arrow = arrow;
    }

    static void connect(MEFlow arrow) {
        new ElectronAndArrowConnector(arrow).connectToElectron();
    }

    private void connectToElectron() {
        if (this.arrow.sourceIsAtom()) {
            this.connectToElectronsOfAtom();
        }
    }

    private void connectToElectronsOfAtom() {
        // Any other electron count does nothing when assertions are off.
        assert 1 == this.arrow.getNumElectrons() || 2 == this.arrow.getNumElectrons();

        if (1 == this.arrow.getNumElectrons()) {
            this.tryToConnectToSingleElectron();
        } else if (2 == this.arrow.getNumElectrons()) {
            this.tryToConnectToDoubleElectrons();
        }
    }

    private void tryToConnectToDoubleElectrons() {
        if (this.hasFreeLonePair()) {
            this.connectToLonePair();
        } else {
            this.connectToNoElectron();
        }
    }

    private void connectToLonePair() {
        this.bindToElectron("lonePairCoords");
    }

    private void bindToElectron(String label) {
        // The order matters: the index is found, then occupied, and the dot index is then derived
        // from the state after occupation.
        int index = this.findFirstSuitableIndex();
        this.occupyElectron(index);
        this.saveElectronIndexInformation(label, index);
    }

    private void saveElectronIndexInformation(String label, int index) {
        for (int i = 0; i < this.arrow.getPointRefCount(); ++i) {
            MPoint point = this.arrow.getPointRef(i, null);
            if (point instanceof MEFlowBasePoint) {
                ((MEFlowBasePoint)point).setElectronIndex(label, this.toDotIndex(index));
            }
        }
    }

    /**
     * Example with the HalfTaken strategy: lone pair 1 used once is HalfTaken and yields dot 2;
     * used again it is Full and yields dot 3. With the Empty strategy the index is returned
     * unchanged, and -1 stays -1.
     */
    private int toDotIndex(int index) {
        assert -1 == index ||
                ElectronOccupationLevel.HalfTaken == this.states.get(index) ||
                ElectronOccupationLevel.Full == this.states.get(index);
        assert ElectronOccupationLevel.Empty == this.strategy ||
                ElectronOccupationLevel.HalfTaken == this.strategy;

        if (ElectronOccupationLevel.Empty == this.strategy && index > -1) {
            return index;
        }
        if (ElectronOccupationLevel.HalfTaken == this.strategy && index > -1) {
            if (ElectronOccupationLevel.HalfTaken == this.states.get(index)) {
                return 2 * index;
            } else if (ElectronOccupationLevel.Full == this.states.get(index)) {
                return 2 * index + 1;
            }
        }
        return -1;
    }

    /**
     * Empty takes a slot straight to Full. HalfTaken moves a free slot to HalfTaken and a
     * HalfTaken slot to Full, and leaves a Full slot unchanged.
     */
    private void occupyElectron(int index) {
        if (ElectronOccupationLevel.Empty == this.strategy) {
            this.states.put(index, ElectronOccupationLevel.Full);
        } else if (ElectronOccupationLevel.HalfTaken == this.strategy) {
            if (null == this.states.get(index) || ElectronOccupationLevel.Empty == this.states.get(index)) {
                this.states.put(index, ElectronOccupationLevel.HalfTaken);
            } else if (ElectronOccupationLevel.HalfTaken == this.states.get(index)) {
                this.states.put(index, ElectronOccupationLevel.Full);
            }
        }
    }

    private int findFirstSuitableIndex() {
        for (int i = 0; i < this.coords.length; ++i) {
            int index = this.convertToStateIndex(i);
            if (this.fitsStrategy(this.states.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Under HalfTaken two coordinates share one lone pair state, so coordinates 4 and 5 both map
     * to state 2.
     */
    private int convertToStateIndex(int index) {
        assert ElectronOccupationLevel.Empty == this.strategy ||
                ElectronOccupationLevel.HalfTaken == this.strategy;

        if (ElectronOccupationLevel.Empty == this.strategy) {
            return index;
        } else if (ElectronOccupationLevel.HalfTaken == this.strategy) {
            return index / 2;
        }
        return Integer.MIN_VALUE;
    }

    private boolean hasFreeLonePair() {
        this.initState("lonePairState");
        this.initCoords("lonePairCoords");
        this.strategy = ElectronOccupationLevel.Empty;
        return this.hasSpaceToStrategy();
    }

    private void tryToConnectToSingleElectron() {
        if (this.hasFreeRadical()) {
            this.connectToRadical();
        } else if (this.hasLeastHalfFreeLonePair()) {
            this.connectToHalfLonePair();
        } else {
            this.connectToNoElectron();
        }
    }

    private void connectToNoElectron() {
        // An empty label with index -1 marks the arrow as tied to no dot.
        this.saveElectronIndexInformation("", -1);
    }

    private void connectToHalfLonePair() {
        // Coordinates switch to the per electron positions here, while states and strategy stay as
        // the preceding hasLeastHalfFreeLonePair probe left them.
        this.initCoords("lonePairRealCoords");
        this.bindToElectron("lonePairRealCoords");
    }

    private void connectToRadical() {
        this.bindToElectron("radicalCoords");
    }

    private boolean hasLeastHalfFreeLonePair() {
        this.initState("lonePairState");
        this.initCoords("lonePairCoords");
        this.strategy = ElectronOccupationLevel.HalfTaken;
        return this.hasSpaceToStrategy();
    }

    private boolean hasFreeRadical() {
        this.initState("radicalState");
        this.initCoords("radicalCoords");
        this.strategy = ElectronOccupationLevel.Empty;
        return this.hasSpaceToStrategy();
    }

    private void initCoords(String coordsLabel) {
        this.coords = (DPoint3[])this.arrow.getSourceAtom().getTemporaryObject(coordsLabel);
    }

    private boolean hasSpaceToStrategy() {
        assert ElectronOccupationLevel.Empty == this.strategy ||
                ElectronOccupationLevel.HalfTaken == this.strategy;

        // No coordinates means no slots at all. Fewer state entries than coordinates means some
        // slot has never been touched and is therefore free.
        if (null == this.coords || 0 == this.coords.length) {
            return false;
        }
        if (this.states.size() < this.coords.length) {
            return true;
        }
        return this.lookForSufficientState();
    }

    private boolean lookForSufficientState() {
        for (int i = 0; i < this.coords.length; ++i) {
            // This scan reads states by coordinate index directly, without convertToStateIndex.
            if (this.fitsStrategy(this.states.get(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean fitsStrategy(ElectronOccupationLevel state) {
        assert ElectronOccupationLevel.Empty == this.strategy ||
                ElectronOccupationLevel.HalfTaken == this.strategy;

        // A missing state counts as free. Full never fits, and HalfTaken fits only the HalfTaken
        // strategy.
        if (null == state) {
            return true;
        }
        if (state != ElectronOccupationLevel.Empty && state != this.strategy) {
            return false;
        }
        return true;
    }

    /**
     * A new map is stored on the atom at once, so later lookups and other arrows share the same
     * object.
     */
    private void initState(String stateLabel) {
        this.states = (Map<Integer, ElectronOccupationLevel>)this.arrow.getSourceAtom().
                                                           getTemporaryObject(stateLabel);
        if (null == states) {
            this.states = new HashMap<>();
            this.arrow.getSourceAtom().storeTemporaryObject(stateLabel, this.states);
        }
    }

}
