/*
 * Helper routines for the structure-cleaning fixers. They cover a breadth-first walk that collects
 * the atoms reachable from a start atom while treating given bonds as cut, coordinate extraction
 * and in-place affine transforms, and endpoint and ring-bond lookups. They also cover squared bond
 * length, checks against atomic number 0x89, and a molecule-level test that allows fixing only for
 * a two-dimensional layout with no coordinate bonds and no multicenter S-groups. The methods share
 * no state; getFragment uses fillBitSet to seed its visited-bond set.
 */
package beldetia.calculations.clean.fixers.util;

import beldetia.struc.BondType;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Graph;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Collection;
import java.util.Queue;

/**
 * Static-only holder; the private constructor throws, so even a reflective call cannot create an
 * instance.
 */
public final class FixerUtil {
    private FixerUtil() {
        throw new AssertionError();
    }

    /**
     * Returns the atom indexes in the connected part of atomIndex when excludedBonds are treated
     * as removed. Bonds, not atoms, are marked visited, so an atom reached by several bonds is
     * queued more than once and simply set again. For a triangle 0-1-2 started at 0, bonds 0-1 and
     * 0-2 queue 1 and 2, then atom 1 queues 2 again through bond 1-2, and the result is {0,1,2}.
     */
    public static BitSet getFragment(BasicStructure structure, int atomIndex, int... excludedBonds) {
        BitSet fragment = new BitSet(structure.getNodeCount());
        Queue<Integer> toBeProcessed = new ArrayDeque<Integer>();

        //Add the first atom to the queue
        toBeProcessed.add(atomIndex);

        //Fill bitset with excluded bonds
        BitSet alreadyProcessedBonds = new BitSet(structure.getConnectionCount());
        // Marking excluded bonds as processed before the walk is what stops it from crossing them.
        fillBitSet(alreadyProcessedBonds, excludedBonds);

        while (!toBeProcessed.isEmpty()) {
            Integer currentAtom = toBeProcessed.poll();

            //Look at bonds of atom
            int[] connectionIndexes = structure.getConnectionIndexes(currentAtom);
            for (int i : connectionIndexes) {
                Integer bond = i;
                if (!alreadyProcessedBonds.get(bond)) {
                    // Add atom to be processed
                    if (structure.getEndPoint1(bond) == currentAtom) {
                        toBeProcessed.add(structure.getEndPoint2(bond));
                    } else {
                        toBeProcessed.add(structure.getEndPoint1(bond));
                    }
                    alreadyProcessedBonds.set(bond);
                }
            }

            //Set atom as processed
            fragment.set(currentAtom);
        }

        return fragment;
    }

    /**
     * Overwrites each point with its transformed position, so the caller's point objects change
     * and nothing is returned.
     */
    public static void transform(Collection<Point2D> coordinates, AffineTransform transformation) {
        for (Point2D coordinate : coordinates) {
            transformation.transform(coordinate, coordinate);
        }
    }

    /**
     * Array index equals node index, filled from getLocation for every node.
     */
    public static <T extends BasicStructure & Structure2D> Point2D[] getCoordinates(T structure) {
        Point2D[] coordinates = new Point2D[structure.getNodeCount()];
        for (int i = 0; i < coordinates.length; ++i) {
            coordinates[i] = structure.getLocation(i);
        }

        return coordinates;
    }

    /**
     * Returns -1 when node is neither endpoint of the connection, so callers can detect a
     * mismatched pair.
     */
    public static <T extends BasicStructure> int getOtherAtom(T structure, int connection, int node) {
        int endPoint1 = structure.getEndPoint1(connection);
        int endPoint2 = structure.getEndPoint2(connection);
        if (endPoint1 == node) {
            return endPoint2;
        }
        return endPoint2 == node ? endPoint1 : -1;
    }

    /**
     * Sets each given index; an empty varargs call leaves the bit set unchanged.
     */
    public static void fillBitSet(BitSet bitSet, int... intValues) {
        for (int intValue : intValues) {
            bitSet.set(intValue);
        }
    }

    /**
     * If only ring bonds are set in {@code ringBonds} this method returns the index of the other ring bond of {@code atom}
     */
    public static <T extends BasicStructure & RingSearch> int getOtherRingBondOfAtom(T structure, int referenceBond,
            int atom, BitSet ringBonds) {
        for (int bondIndex : structure.getConnectionIndexes(atom)) {
            if (ringBonds.get(bondIndex) && bondIndex != referenceBond) {
                return bondIndex;
            }
        }

        // Reached when no marked bond of the atom differs from referenceBond, for example when
        // referenceBond is its only bond in ringBonds.
        throw new IllegalArgumentException("Every atom has to have two bonds in a ring");
    }

    /**
     * Squared distance between the two endpoints, which avoids a square root and can be compared
     * against squared lengths.
     */
    public static <T extends Structure2D & BasicStructure> double getBondLengthSquare(T structure, int bondIndex) {
        Point2D a = structure.getLocation(((Graph) structure).getEndPoint1(bondIndex));
        Point2D b = structure.getLocation(((Graph) structure).getEndPoint2(bondIndex));
        return a.distanceSq(b);
    }

    /**
     * True when either endpoint has atomic number 0x89.
     */
    public static <T extends Structure2D & BasicStructure> boolean isConnectedToMultiCenter(T structure, int bondIndex) {
        if (structure.getAtomicNumber(((Graph) structure).getEndPoint1(bondIndex)) == 0x89) {
            return true;
        }
        if (structure.getAtomicNumber(((Graph) structure).getEndPoint2(bondIndex)) == 0x89) {
            return true;
        }
        return false;
    }

    /**
     * True when the atom itself or any direct neighbour has atomic number 0x89.
     */
    public static <T extends Structure2D & BasicStructure> boolean isRelatedToMultiCenter(T structure, int atomIndex) {
        if (structure.getAtomicNumber(atomIndex) == 0x89) {
            return true;
        }

        for (int ligandIndex : ((Graph) structure).getNeighbors(atomIndex)) {
            if (structure.getAtomicNumber(ligandIndex) == 0x89) {
                return true;
            }
        }

        return false;
    }

    /**
     * The S-group check applies only when the graph is a Molecule; other MoleculeGraph types need
     * only the dimension and bond-type conditions.
     */
    public static boolean isFixableMolecule(MoleculeGraph moleculeGraph) {
        return moleculeGraph.getDim() == 2
                && !hasCoordinateBond(moleculeGraph)
                && !(
                        moleculeGraph instanceof Molecule
                        && hasMulticenterSgroup((Molecule) moleculeGraph)
                );
    }

    private static boolean hasCoordinateBond(MoleculeGraph moleculeGraph) {
        for (MolBond bond : moleculeGraph.getBondArray()) {
            if (bond.getBondType() == BondType.COORDINATE) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMulticenterSgroup(Molecule molecule) {
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof MulticenterSgroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * One parity per atom of the graph union, read through getParity with the same index.
     */
    public static int[] getParities(MoleculeGraph moleculeGraph) {
        int[] parities = new int[moleculeGraph.getGraphUnion().getAtomCount()];
        for (int i = 0; i < parities.length; ++i) {
            parities[i] = moleculeGraph.getParity(i);
        }
        return parities;
    }
}
