/*
 * Collects atoms and bonds for a BasicGraph. setAtomCount must come first because it creates the
 * atom arrays and per-atom lists. setBondCount must precede addBond, which fills bond slots in
 * call order from index 0. Every bond is recorded for both end atoms in connections and
 * bondsOfAtoms.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.common.util.IntVector;
import beldetia.struc.BondType;
import beldetia.struc.interfaces.chemicalgraph.builder.BasicGraphSetters;

import java.util.Arrays;

public class BasicGraphSettersImpl implements BasicGraphSetters {
    protected int[] atomicNumbers;

    protected BondType[] bondTypes;

    protected IntVector[] connections;

    protected IntVector[] bondsOfAtoms;

    protected int[][] endPoints;

    /**
     * Next free bond slot. Calling addBond more times than the bond count set runs past the arrays
     * and throws an index error.
     */
    private int currentBondIndex;

    public BasicGraphSettersImpl() {
    }

    /**
     * Every atom starts as carbon (atomic number 6) until setAtomicNumber changes it. Calling this
     * again replaces the adjacency lists and drops bonds already recorded there.
     */
    public void setAtomCount(final int atomCount) {
        this.atomicNumbers = new int[atomCount];
        Arrays.fill(atomicNumbers, 6);

        this.connections = new IntVector[atomCount];
        this.bondsOfAtoms = new IntVector[atomCount];
        for (int i = 0; i < atomCount; i++) {
            connections[i] = new IntVector();
            bondsOfAtoms[i] = new IntVector();
        }
    }

    /**
     * Resets the bond counter, so bonds added afterwards fill slots again from index 0.
     */
    public void setBondCount(final int bondCount) {
        this.bondTypes = new BondType[bondCount];
        this.endPoints = new int[2][bondCount];
        this.currentBondIndex = 0;
    }

    public void setAtomicNumber(final int atomIndex, final int atomicNumber) {
        if (this.atomicNumbers.length <= atomIndex) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        this.atomicNumbers[atomIndex] = atomicNumber;
    }

    public void addBond(final int atomIndex1, final int atomIndex2, final BondType type) {
        if (this.atomicNumbers.length <= atomIndex1 || this.atomicNumbers.length <= atomIndex2) {
            throw new IllegalArgumentException("There is no atom with given index.");
        }
        // Since both directions are stored, a bond given as (2, 1) after (1, 2) is rejected too.
        if (hasBond(atomIndex1, atomIndex2)) {
            throw new IllegalArgumentException("Bond between atom " + atomIndex1 +
                    " and " + atomIndex2 + " has already been added.");
        }

        this.bondTypes[currentBondIndex] = type;

        this.connections[atomIndex1].add(atomIndex2);
        this.connections[atomIndex2].add(atomIndex1);

        this.bondsOfAtoms[atomIndex1].add(currentBondIndex);
        this.bondsOfAtoms[atomIndex2].add(currentBondIndex);

        endPoints[0][currentBondIndex] = atomIndex1;
        endPoints[1][currentBondIndex] = atomIndex2;

        currentBondIndex++;
    }

    /**
     * Changes only the type of a slot; the end points set by addBond stay as they were.
     */
    public void setBondType(final int bondIndex, final BondType type) {
        if (this.bondTypes.length <= bondIndex) {
            throw new IllegalArgumentException("There is no bond with given index.");
        }
        this.bondTypes[bondIndex] = type;
    }

    protected boolean hasBond(final int atomIndex1, final int atomIndex2) {
        return connections[atomIndex1].contains(atomIndex2);
    }
}
