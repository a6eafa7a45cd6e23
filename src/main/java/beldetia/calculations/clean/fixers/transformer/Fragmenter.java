/*
 * Splits a structure into connected groups of connections by breadth-first search, ignoring every
 * connection in excludedConnections. Each group becomes a Fragment holding those connections plus
 * each SSSR ring that the group's set reports as contained. The notProcessedNodes bit set is
 * shared across groups, so each new search starts from the lowest node not yet reached.
 */
package beldetia.calculations.clean.fixers.transformer;

import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Queue;

public final class Fragmenter {
    public static <T extends BasicStructure & RingSearch> Collection<Fragment> calculateConnectedFragments(T structure,
        Collection<Integer> excludedConnections) {
        Collection<Fragment> fragments = new ArrayList<>();
        final int nodeCount = structure.getNodeCount();

        final BitSet notProcessedNodes = new BitSet(nodeCount);
        notProcessedNodes.set(0, nodeCount);
        // Each pass of this loop collects one connected component; it ends once every node has
        // been polled.
        while (notProcessedNodes.cardinality() > 0) {
            final Queue<Integer> nodesToBeProcessed = new ArrayDeque<>();
            Integer startNode = notProcessedNodes.nextSetBit(0);
            nodesToBeProcessed.add(startNode);
            final SetWithBitSet connectionsOfTheFragment = new SetWithBitSet(structure.getConnectionCount());
            final BitSet nodesOfFragment = new BitSet(nodeCount);
            // Marking the start node first stops a ring path that leads back to it from queuing it
            // again.
            nodesOfFragment.set(startNode);

            while (!nodesToBeProcessed.isEmpty()) {
                Integer currentNode = nodesToBeProcessed.poll();

                for (int connection : structure.getConnectionIndexes(currentNode)) {
                    // A connection is seen from both of its end nodes, so this check makes each
                    // one count once.
                    if (!excludedConnections.contains(connection)
                        && !connectionsOfTheFragment.contains(connection)) {

                        Integer otherNode = getOtherNode(structure, connection, currentNode);
                        // Nodes are marked when queued rather than when polled, so no node is
                        // queued twice.
                        if (!nodesOfFragment.get(otherNode)) {
                            nodesToBeProcessed.add(otherNode);
                            nodesOfFragment.set(otherNode);
                        }
                        connectionsOfTheFragment.add(connection);
                    }
                }
                notProcessedNodes.clear(currentNode);
            }

            // A node with no usable connections, such as an isolated atom or one bound only by
            // excluded connections, is cleared but gives no fragment.
            if (!connectionsOfTheFragment.isEmpty()) {
                fragments.add(createFragment(structure.getSSSRBondsAsBitSet(), connectionsOfTheFragment));
            }
        }

        return fragments;
    }


    private static Fragment createFragment(BitSet[] sssrBonds, SetWithBitSet connections) {
        Fragment.Builder builder = Fragment.builder();
        builder.setOKBonds(connections);
        for (BitSet ringBonds : sssrBonds) {
            if (connections.contains(ringBonds)) {
                builder.addContainedRing(convertToIntArray(ringBonds));
            }
        }
        return builder.build();
    }

    private static int[] convertToIntArray(BitSet bitSet) {
        int[] intArray = new int[bitSet.cardinality()];
        int bCount = 0;
        // nextSetBit returns -1 after the last set bit, ending the loop; bits {2, 5, 7} give [2,
        // 5, 7].
        for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            intArray[bCount++] = i;
        }
        return intArray;
    }

    private static <T extends BasicStructure> Integer getOtherNode(T structure, int connection, Integer referenceNode) {
        int endNode1 = structure.getEndPoint1(connection);
        int endNode2 = structure.getEndPoint2(connection);

        // The Integer is unboxed here, so node values are compared, not references.
        if (endNode1 == referenceNode) {
            return endNode2;
        }
        if (endNode2 == referenceNode) {
            return endNode1;
        }
        throw new IllegalArgumentException("The given connection does not contain the given node");
    }
}
