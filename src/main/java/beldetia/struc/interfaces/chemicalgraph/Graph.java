/*
 * Declares node and connection counts, neighbor and connection-index lookups, and the two
 * endpoints of a connection.
 */
package beldetia.struc.interfaces.chemicalgraph;

public interface Graph {
    int getNodeCount();
    int getConnectionCount();
    int[] getNeighbors(int i);
    int getConnectionBetween(int i, int j);
    int[] getConnectionIndexes(int i);
    int getEndPoint1(int i);
    int getEndPoint2(int i);
}
