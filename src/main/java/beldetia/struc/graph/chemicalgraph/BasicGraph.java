/*
 * Holds a chemical graph built from a BasicGraphSettersImpl: an atomic number per atom, a bond
 * type and two end points per bond, and per-atom adjacency. connections[a] and bondsOfAtoms[a] are
 * parallel, so the neighbour at position i is joined by the bond whose index sits at the same
 * position. getConnectionBetween relies on this pairing.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.BondType;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;

public class BasicGraph implements BasicStructure {

    private final int[] atomicNumbers;

    private final BondType[] bondTypes;

    protected final int[][] connections;

    private final int[][] bondsOfAtoms;

    /**
     * Row 0 holds the first end atom and row 1 the second for each bond index, in the order given
     * to addBond.
     */
    protected final int[][] endPoints;

    /**
     * Null builder arrays become empty ones, giving a graph with zero atoms or bonds. Each
     * per-atom IntVector is turned into a plain array.
     */
    public BasicGraph(final BasicGraphSettersImpl builder) {
        this.atomicNumbers = builder.atomicNumbers == null ? new int[0] : builder.atomicNumbers;
        this.bondTypes = builder.bondTypes == null ? new BondType[0] : builder.bondTypes;
        this.connections = builder.connections == null ? new int[0][0] :
                new int[builder.connections.length][];
        this.bondsOfAtoms = builder.bondsOfAtoms == null ? new int[0][0] :
                new int[builder.bondsOfAtoms.length][];
        this.endPoints = builder.endPoints == null ? new int[0][0] : builder.endPoints;
        for (int i = 0; i < connections.length; i++) {
            assert builder.connections != null;
            this.connections[i] = builder.connections[i].toArray();
            this.bondsOfAtoms[i] = builder.bondsOfAtoms[i].toArray();
        }
    }

    public int getEndPoint1(final int connectionIndex) {
        return endPoints[0][connectionIndex];
    }

    public int getEndPoint2(final int connectionIndex) {
        return endPoints[1][connectionIndex];
    }

    public int getNodeCount() {
        return atomicNumbers.length;
    }

    public int getAtomicNumber(final int atomIndex) {
        return atomicNumbers[atomIndex];
    }

    public int getConnectionCount() {
        return bondTypes.length;
    }

    public BondType getBondType(final int bondIndex) {
        return bondTypes[bondIndex];
    }

    public int[] getNeighbors(final int atomIndex) {
        return connections[atomIndex];
    }


    /**
     * Linear scan of atom1's neighbours; returns -1 when the two atoms are not bonded. Example:
     * neighbours [4, 7] with bonds [2, 5] and atom2 = 7 give bond 5.
     */
    public int getConnectionBetween(final int atom1, final int atom2) {
        for (int i = 0; i < connections[atom1].length; i++) {
            if (connections[atom1][i] == atom2) {
                return bondsOfAtoms[atom1][i];
            }
        }

        return -1;
    }

    public int[] getConnectionIndexes(final int atomIndex) {
        return bondsOfAtoms[atomIndex];
    }
}
