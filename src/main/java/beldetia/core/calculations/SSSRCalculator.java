package beldetia.core.calculations;

import beldetia.common.util.Pair;
import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;
import beldetia.struc.StaticMolecule;
import beldetia.struc.WSmolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates SSSR (Smallest Set of Smallest Rings) or CSSR (Canonical Smallest Set of Smallest Rings)
 * for a given molecule.
 * 
 */
class SSSRCalculator {
    
    /**
     * One Node in a message passing graph.
     */
    private static final class INode {

        /**
         * Internal data structure for receiving messages.
         */
        private final List<IMessage> receiveBuffer;
        /**
         * Internal data structure for sending messages.
         */
        private final List<IMessage> sendBuffer;

        INode(int capacity) {
            receiveBuffer = new ArrayList<IMessage>(capacity);
            sendBuffer = new ArrayList<IMessage>(capacity);
        }

        /**
         * This method is used to add a new message to the receiveBuffer.
         * @param message message to add
         */
        final void add(IMessage message) {
            receiveBuffer.add(message);
        }

        /**
         * This method is used to add a new message to the sendBuffer.
         * @param message message to add
         */
        final void addToSend(IMessage message) {
            sendBuffer.add(message);
        }

        /**
         * This method is used to get the receiveBuffer.
         * @return receiveBuffer
         */
        final List<IMessage> getReceived() {
            return receiveBuffer;
        }

        /**
         * This method is used to get the sendBuffer.
         * @return sendBuffer
         */
        final List<IMessage> getSend() {
            return sendBuffer;
        }

        /**
         * This method is used to empty the sendBuffer.
         */
        final void emptySendBuffer() {
            sendBuffer.clear();
        }

        /**
         * This method is used to empty the receiveBuffer.
         */
        final void emptyReceivedBuffer() {
            receiveBuffer.clear();
        }
    }

    /**
     * This class represents one message. (Each message consists of
     * first,last,firstEdge and label values. The message first starts its wandering
     * from the first atom, and it visits the neigbouring nodes in a parallel manner
     * as it goes in the molecule. The last field contains the indexes of the visited
     * vertices. The firstEdge stores the first edge of this message. Finally, the label
     * field contains the ids of the edges which were visited by this message.)
     */
    private static final class IMessage {


        /**
         *  initial vertex (UNMAPPED!)
         */
        private final int first;

        /**
         *  visited atoms of this message.
         */
        private final BitSet last;
        /**
         * first bond (UNMAPPED index)
         */
        private final int firstEdge;
        /**
         * bit array of the visited bonds indexed by UNMAPPED bond indices
         */
        private final long[] label;

        /**
         * Constructs a new IMessage.
         * @param first previous vertex
         * @param last current vertex
         * @param nbond neighbour bond (UNMAPPED)
         * @param mbonds number of bonds
         */
        IMessage(int first, int last, int nbond, int mbonds) {
            this.first = first;
            this.last = new BitSet();
            this.last.set(last);
            this.firstEdge = nbond;
            this.label = new long[mbonds / 64 + 1];
            set(nbond, this.label);
        }

        /**
         * Creates a new message from m by appending the given bond and atom.
         * @param m message
         * @param lastNode lastly appended node
         * @param lastBond lastly appended bond
         */
        IMessage(IMessage m, int lastNode, int lastBond) {
            this.first = m.first;
            this.last = (BitSet) m.last.clone();
            this.last.set(lastNode);
            this.firstEdge = m.firstEdge;
            this.label = new long[m.label.length];
            System.arraycopy(m.label, 0, this.label, 0, m.label.length);
            set(lastBond, this.label);
        }

        /**
         * This method is used to get the field first.
         * @return first
         */
        final int getFirst() {
            return first;
        }

        /**
         * This method is used to get the field last.
         * @return last
         */
        final BitSet getLast() {
            return last;
        }

        /**
         * Merges last field of object x to this object.
         * @param x message
         */
        final void mergeLast(BitSet x) {
            this.last.or(x);
        }

        /**
         * This method is used to get the field firstEdge.
         * @return first edge
         */
        final int getFirstEdge() {
            return firstEdge;
        }

        /**
         * This method is used to get the field label.
         * @return label
         */
        final long[] getLabel() {
            return label;
        }
    }
    private static final Logger logger = Logger.getLogger(SSSR.class.getName());

    private static final int CAGELIMIT = 14; // Limit for 'cage' detection

    /**
     * This object stores the molecule which is furnished for SSSR extraction.
     */
    protected Smolecule molecule;
    
    private INode[] nodes;
    private int mmessages; // number of bonds

    private int ringLengthFragStart = 0; // start index of fragment specific SSSR rings

    private int fragSSSRLength = 0;  // number of SSSR rings in the current fragment

    private List<long[]> sssrRingsList;  // main data structure for RingSet bitsets

    private long[][] upEchel;// row canonical matrix for gauss elimination

    private int nOfEchel = 0;  // number of rows in upEchel


    /**
     * This method is used to convert SSSR to CSSR. It finds pairs of adjacent rings, which are not orthogonal, and create a Connectivity Graph (RingGraph)
     * wherein each edge represents a non-orthogonal ring pair of sssr, and each vertex represents a sssr. Based on this Graph
     * we have to find spanning subgraphs containing all the edges of the RingGraph and have k+1 unique edges (where
     * k is the number of sssr).
     * @param molecule molecule
     * @param sssrRings all SSSR rings of the molecule as sets of bits (the bits correspond to the bonds of the molecule) (this can be retrieved by getSSSRRings() )
     *
     */
    public static long[][] generateCSSRfromSSSR(Smolecule molecule, long[][] sssrRings) {
    	return new SSSRCalculator(molecule).generateCSSRfromSSSR(sssrRings);
    }

    /**
     * Returns all SSSR rings of a molecule as sets of bits (the bits correspond to the bonds of the molecule).
     * @param molecule molecule
     * @return SSSR rings
     */
    public static long[][] getSSSRRings(Smolecule molecule) {
    	return new SSSRCalculator(molecule).getSSSRRings();
    }

    /**
     * Controller class constructor.
     * @param molecule molecule
     */
    private SSSRCalculator(Smolecule molecule) {
        this.molecule = molecule;
        this.mmessages = molecule.getBondCount();
    }

    /**
     * This method is used to initialize the structures for message passing.
     * These structures include noOfEdges, nodes, upEchel. This method also cuts
     * the branches of the molecule and calculates the number of sssr.
     * @param actualSet actual fragment in which we operate
     * @return maximal connectivity and number of edges
     */
    private int[] networkInit(BitSet actualSet, int[] noOfEdges) {
        int mnodes = molecule.getAtomCount();
        int maxConn = cutBranch(actualSet, noOfEdges);
        
        if (maxConn < 2) {
            fragSSSRLength = 0; // no rings
            return new int[] {maxConn, 1};
        }

        if (maxConn == 2) {  // simple case
            fragSSSRLength = 1;
            return new int[] {maxConn, 1};
        }
        
        // Node slots are indexed by atom and are reused across fragments. The array is only grown.
        if (nodes == null || mnodes > nodes.length) {//resize array
            nodes = new INode[mnodes];
        }
        
        return networkInitNodes(actualSet, noOfEdges, maxConn);
    }
    
    private int[] networkInitNodes(BitSet actualSet, int[] noOfEdges, int maxConn) {
        int edgeCount = 0, nodeCount = 0;
        for (int i = actualSet.nextSetBit(0); i >= 0; i = actualSet.nextSetBit(i+1)) {
            int ec = noOfEdges[i];
            if (ec > 0) {
                edgeCount += ec;
                ++nodeCount;
                IMessage msg;
                int el = molecule.getNeighborCount(i);
                if (nodes[i] == null) {
                    nodes[i] = new INode(el);
                }
                for (int j = 0; j < el; ++j) {
                    int last = molecule.getNeighbor(i, j);
                    // Only atoms that survived pruning (count > 0) receive start messages. Pruned
                    // branches never carry messages.
                    if (noOfEdges[last] > 0) {
                        msg = new IMessage(last, last,
                                molecule.getBondIndex(i, last), mmessages);
                        nodes[i].addToSend(msg);
                    }
                }
            }
        }
        return networkInitFinish(maxConn, edgeCount, nodeCount);
    }

    /**
     * The degree sum counts each bond from both ends, so it is halved to get the bond count. For a
     * connected fragment, the ring count is bonds - atoms + 1. Naphthalene, with 11 ring bonds and
     * 10 ring atoms, gives 2. A negative result is clamped to 0.
     */
    private int[] networkInitFinish(int maxConn, int edgeCount, int nodeCount) {
        edgeCount /= 2;
        fragSSSRLength = (edgeCount - nodeCount + 1);
        fragSSSRLength = fragSSSRLength > 0 ? fragSSSRLength : 0;
        nOfEchel = 0;
        // The matrix is reused between fragments and is only reallocated when more rows are
        // needed. nOfEchel must be reset first, because rows from an earlier fragment would
        // otherwise take part in elimination.
        if (upEchel == null || fragSSSRLength > upEchel.length) {
            upEchel = new long[fragSSSRLength][];
        }
        return new int[] {maxConn, edgeCount};
    }
        
    private void ringSearch(BitSet actualSet) {
        int mnodes = actualSet.cardinality();
        int[] noOfEdges = new int[molecule.getAtomCount()];
        // This must be set before networkInit, because it marks where this fragment's rings begin
        // in sssrRingsList.
        ringLengthFragStart = sssrRingsList.size();
        int[] info = networkInit(actualSet, noOfEdges);

        int maxConnectivity = info[0];
        int medges = info[1];
        
        // upper bound for the number of message passing steps
        int maxSteps = (mnodes < medges) ? mnodes : medges;
        maxSteps = maxSteps / 2 + 1;
                    
        boolean foundAllSSSR = false;
        int step = 1;

        if (fragSSSRLength > 0) {
            if (maxConnectivity == 2) { // simple case
                generateOneRingBondSet(noOfEdges, molecule, mmessages);
                if(logger.isLoggable(Level.FINE)){
                    logger.fine("Simple case, number of rings: " + fragSSSRLength);
                }
            } else {
                while (fragSSSRLength > (sssrRingsList.size() - ringLengthFragStart)
                 && step < maxSteps) {

                    // sending message
                    for (int i = actualSet.nextSetBit(0); i >= 0 ; i = actualSet.nextSetBit(i+1)) {
                        send(i);
                    }
                    // receiving message
                    for ( int i = actualSet.nextSetBit(0);
                    i >= 0 && !foundAllSSSR; i = actualSet.nextSetBit(i+1) ) {
                        foundAllSSSR = receiveMerge(i);
                    }
                    // attempt to reach all sssr
                    for ( int i = actualSet.nextSetBit(0);
                    i >= 0 && !foundAllSSSR; i = actualSet.nextSetBit(i+1) ) {
                        foundAllSSSR = receiveNodeColl(i);
                    }

                    step++;
                }

                if(logger.isLoggable(Level.FINE)){
                    logger.fine("Original case, number of rings: " + fragSSSRLength);
                }
            }
            // Buffers are cleared so that messages from this fragment cannot leak into the next
            // one, since nodes are reused.
            freeup();
        }
    }

    /**
     * Fills actual set with the nodes of first fragment of fragID containing a non-negative value.
     * @param fragID fragment ids of atoms (lengths of fragID and actualSet are equal)
     * @return number of nodes added to the actual set
     */
    private static int fillActualSet(int[] fragID, BitSet actualSet) {
        actualSet.clear();
        int idx = -1;
        for (int i = 0; i < fragID.length; ++i) {
            if (fragID[i] >= 0) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            return 0;
        }
        int n = 0;
        int id = fragID[idx];
        for (int i = idx; i < fragID.length; ++i) {
            if (fragID[i] == id) {
                fragID[i] = -1;
                actualSet.set(i);
                ++n;
            }
        }
        return n;
    }

    /**
     * Returns the fragment ids of the atoms of the molecule.
     */
    private static int[] fillFragIDs(Smolecule molecule) {
        int ac = molecule.getAtomCount();
        Gearch g = molecule.gearch();
        int[] ids = new int[ac];
        for (int i = 0; i < ac; ++i) {
            ids[i] = g.fragId(0, i);
        }
        return ids;
    }

    /**
     * This method sends the messages of the source node (n) to all neighbouring nodes.
     * @param n index of the source node in molecule
     */
    private void send(int n) {
        INode node = nodes[n];
        if (node != null) {
            List<IMessage> messages = node.getSend();
            IMessage message, newMessage;
            int neighborCount = molecule.getNeighborCount(n);
            for (int j = 0; j < neighborCount; ++j) {
                int nextNode = molecule.getNeighbor(n, j);
                if (nodes[nextNode] != null) {
                    for (Iterator<IMessage> it = messages.iterator(); it.hasNext();) {
                        message = it.next();
                        if (!message.getLast().get(nextNode)) {
                            int bond = molecule.getBondIndex(n, nextNode);
                            newMessage = new IMessage(message, n, bond);
                            nodes[nextNode].add(newMessage);
                        }
                    }
                }
            }
            node.emptySendBuffer();
        }
    }

    /**
     * This method groups the received messages by their first edge and the direction
     * in which they left it. If messages are found on both sides of the same first edge,
     * then the program tries to join these messages.
     * @param n index of the source node in molecule
     * @return true if all SSSR was found, otherwise false
     */
    private boolean receiveMerge(int n) {
        INode node = nodes[n];
        if (node != null) {
            @SuppressWarnings("unchecked")
            Pair<IMessage, Integer>[] messageFirstLigands = new Pair[mmessages];
            @SuppressWarnings("unchecked")
            Pair<IMessage, Integer>[] messageSecondLigands = new Pair[mmessages];
            List<IMessage> messages = node.getReceived();
            int recSize = messages.size();
            int firstEdgeIdx;
            IMessage message;
            Pair<IMessage, Integer> currentMessagePair, messageFirstLigand, messageSecondLigand;
            for (int i = 0; i < recSize; ++i) {
                message = messages.get(i);
                firstEdgeIdx = message.getFirstEdge();
                Pair<IMessage, Integer>[] messageLigands = (molecule.getAtom1(firstEdgeIdx) == message.getFirst()) ? messageFirstLigands : messageSecondLigands;
                currentMessagePair = messageLigands[firstEdgeIdx];
                if (currentMessagePair == null) {
                    messageLigands[firstEdgeIdx] = new Pair<IMessage, Integer>(message, i);
                } else {
                    currentMessagePair.left().mergeLast(message.getLast());
                    messages.set(i, null);
                }
            }
            for (int i = 0; i < recSize; ++i) {
                message = messages.get(i);
                if (message == null) {
                    continue;
                }
                firstEdgeIdx = message.getFirstEdge();
                messageFirstLigand = messageFirstLigands[firstEdgeIdx];
                if (messageFirstLigand != null) {
                    messageSecondLigand = messageSecondLigands[firstEdgeIdx];
                    if (messageSecondLigand != null) {

                        if (join(messageFirstLigand.left(), messageSecondLigand.left())) {
                            // we have found all sssr
                            return true;
                        }
                        // remove joined messages
                        messages.set(messageFirstLigand.right(), null);
                        messages.set(messageSecondLigand.right(), null);
                    }
                }
            }
        }
        // we haven't found all sssr
        return false;
    }

    /**
     * This method examines every message of a node for common initial vertex.
     * If it finds more than one (2), it tries to join these.
     * @param n index of the source node in molecule
     * @return true if all SSSR was found, otherwise false
     */
    private boolean receiveNodeColl(int n) {
        INode node = nodes[n];
        if (node != null) {
            List<IMessage> messages = node.getReceived();
            int recSize = messages.size();
            boolean[] foundRing = new boolean[recSize];
            IMessage e1, e2;
            int firstNodeIdx1, firstNodeIdx2;
            for (int i = 0; i < recSize; ++i) {
                e1 = messages.get(i);
                if (e1 == null) {
                    continue;
                }
                firstNodeIdx1 = e1.getFirst();
                for (int j = i + 1; j < recSize; ++j) {
                    e2 = messages.get(j);
                    if (e2 == null) {
                        continue;
                    }
                    firstNodeIdx2 = e2.getFirst();
                    if (firstNodeIdx1 == firstNodeIdx2) {

                        if (join(e1, e2)) {
                            // we have found all sssr
                            return true;
                        }
                        foundRing[i] = true;
                        foundRing[j] = true;
                    }
                }
            }
            for (int i = 0; i < recSize; ++i) {
                IMessage message = messages.get(i);
                if (message == null) {
                    continue;
                }
                if (!foundRing[i]) {
                    node.addToSend(message);
                }
            }

            node.emptyReceivedBuffer();
        }
        // we haven't found all sssr
        return false;
    }

    /**
     * This method tries to join the received messages to rings.
     * The join consists of the following steps:
     *   1. Bitwise OR between the labels of the two messages.
     *   2. XOR of the result of the OR operation with the labels of both messages.
     *   3. On this result the bits corresponding to the first edges of the two messages are set to zero.
     *      If the result is zero, than the result of the OR operation is added to the rings.
     *
     * @param e1 first message
     * @param e2 second message
     * @return true if the algorithm has found all sssr, otherwise false
     */
    private boolean join(IMessage e1, IMessage e2) {
        long[] ringBits = new long[(mmessages / 64) + 1];
        long[] t = new long[(mmessages / 64) + 1];

        //1
        or(ringBits,e1.getLabel());
        or(ringBits,e2.getLabel());
        or(t,ringBits);
        //2
        xor(t,e1.getLabel());
        xor(t,e2.getLabel());
        //3
        clear(e1.getFirstEdge(), t);
        clear(e2.getFirstEdge(), t);
        return isZero(t) && addToRing(ringBits, t);
    }

    /**
     * This method attempts to add the recently found ring to an upper echelons buffer.
     * @param ringBits bond bits of the ring
     * @param beerc temp array
     * @return true if number of SSSR reached the real SSSR value (then will it be finished)
     */
    private boolean addToRing(long[] ringBits, long[] beerc) {
        if (!contains(ringBits)) {
            System.arraycopy(ringBits, 0, beerc, 0, ringBits.length);
            if (gaussElim(beerc)) {
                sssrRingsList.add(ringBits);
                return sssrRingsList.size() - ringLengthFragStart == fragSSSRLength;
            }
        }
        return false;
    }

    //start gauss_elim

    /**
     * This method is used to make the gaussian elimination on the newly found ring vector.
     * With linear dependency checking. If the ring set is linear independent to the
     * actual upper echelons, than the new ring vector is joined to the upEchel array.
     * @param vector new ring vector
     *
     * @return true if the vector was linearly independent and has been added to upEchel
     */
    private boolean gaussElim(long[] vector) {
        if (nOfEchel == 0) {
            upEchel[nOfEchel++] = vector;
            return true;
        }

        int firstSet = getFirstSetBitPosition(vector);
        int prevSet = -1;
        for (int i = 0; i < nOfEchel; ++i) {
            long[] actual = upEchel[i];
            int actualSet = getFirstSetBitPosition(actual);
            if (prevSet < firstSet && firstSet < actualSet) {
                //move elements from i till the end with one place
                System.arraycopy(upEchel, i, upEchel, i + 1, nOfEchel - i);
                upEchel[i] = vector;
                nOfEchel++;
                return true;
            }
            if (firstSet == actualSet) {
                // xor elimination
                for (int z = 0, nl = vector.length; z < nl; ++z) {
                    vector[z] ^= actual[z];
                }
                firstSet = getFirstSetBitPosition(vector);
            }
        }
        if (!isZero(vector)) {
            upEchel[nOfEchel++] = vector;
            return true;
        }
        return false;
    }
    //end gauss_elim

    //start rings tools

    /**
     * This method checks if a bitvector of a ring is in the ringSet or not.
     * @param elem bitvector of the new ring.
     * @return true if elem in ringset, otherwise false;
     */
    private boolean contains(long[] elem) {
        int ringsLength = sssrRingsList.size();
        if (ringsLength - ringLengthFragStart == 0) {
            return false;
        }
        if (ringsLength - ringLengthFragStart == fragSSSRLength) {
            return true;
        }
        int eleml = elem.length;
        for (int i = ringsLength - 1;  i >= ringLengthFragStart; --i) {
            long[] ring = sssrRingsList.get(i);
            boolean equals = true;
            for (int j = 0; j < eleml && equals; ++j) {
                if ((elem[j]^ring[j]) != 0) {
                    equals = false;
                }
            }
            if (equals) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method empties the message buffers of the nodes and
     * releases the rows of the upper echelon matrix.
     */
    private void freeup() {
        for (int i = 0; nodes != null && i < nodes.length; ++i) {
            INode node = nodes[i];
            if (node != null) {
                node.emptySendBuffer();
                node.emptyReceivedBuffer();
            }
        }
        for (int i = 0; i < nOfEchel; ++i) {
            upEchel[i] = null;
        }
    }
    //end rings tools

    //start rings tools
    /**
     * Fills noOfEdges array with the real number of neighbours of each node contained by
     * fragment actualSet. If it finds a node which has only one neighbour, it cuts the leaves.
     * Returns actual maximal connectivity.
     * @return max connectivity
     */
    private int cutBranch(BitSet actualSet, int[] edgeCount) {
        for (int i = actualSet.nextSetBit(0); i >= 0; i = actualSet.nextSetBit(i+1)) {
            edgeCount[i] = molecule.getNeighborCount(i);
        }
        // molecule is fragment => each node is connected to any other one
        boolean changed;
        do {
            changed = false;
            for (int i = actualSet.nextSetBit(0); i >= 0; i = actualSet.nextSetBit(i+1)) {
                int conn = edgeCount[i];
                if (conn == 1) {
                    decreaseNeighbor(i, molecule, edgeCount);
                    changed = true;
                }
            }
        } while (changed);
        
        int maxConn = 0;
        for (int i = actualSet.nextSetBit(0); i >= 0; i = actualSet.nextSetBit(i+1)) {
            int conn = edgeCount[i];
            maxConn = conn > maxConn ? conn : maxConn;
        }
        return maxConn;
    }

    /**
     * Decreases edgeCount array neighbour values, helper for cutBranch.
     * @param i atom index
     */
    private static void decreaseNeighbor(int i, Smolecule molecule, int[] edgeCount) {
        edgeCount[i] = 0;
        int neighborCount = molecule.getNeighborCount(i);
        for (int j = 0; j < neighborCount; ++j) {
            int ligand = molecule.getNeighbor(i, j);
            if (ligand != i) {
                if (--edgeCount[ligand] == 1) {
                    decreaseNeighbor(ligand, molecule, edgeCount);
                }
            }
        }
    }
    //end rings tools

    /**
     * Returns all SSSR rings of a molecule as sets of bits (the bits correspond to the bonds of the molecule).
     * @return SSSR rings
     */
    private long[][] getSSSRRings() {
        sssrRingsList = new ArrayList<long[]>();

        int[] fragID = fillFragIDs(molecule);
        int ac = molecule.getAtomCount();
        BitSet actualSet = new BitSet(ac);
        // Each pass consumes one fragment. The loop ends when every atom has been assigned to some
        // fragment.
        int usedCount = 0;
        while (usedCount < ac) {
            usedCount += SSSRCalculator.fillActualSet(fragID, actualSet);
            ringSearch(actualSet);
            actualSet.clear();
        }

        long[][] sssrRings = new long[sssrRingsList.size()][];
        sssrRingsList.toArray(sssrRings);
        return sssrRings;
    }

    /**
     * This method is used to convert SSSR to CSSR. It finds pairs of adjacent rings, which are not orthogonal, and create a Connectivity Graph (RingGraph)
     * wherein each edge represents a non-orthogonal ring pair of sssr, and each vertex represents a sssr. Based on this Graph
     * we have to find spanning subgraphs containing all the edges of the RingGraph and have k+1 unique edges (where
     * k is the number of sssr).
     * @param sssrRings all SSSR rings of the molecule as sets of bits (the bits correspond to the bonds of the molecule) (this can be retrieved by getSSSRRings() )
     * @return all cyclomatic rings
     */
    private long[][] generateCSSRfromSSSR(long[][] sssrRings) {
        WSmolecule rg = generateRingGraph(sssrRings, mmessages);
        int bc = rg.getBondCount();
        List<Integer> bondsToRemove = new ArrayList<Integer>();
        int numOf2 = 0;
        // Indices are collected from high to low so that removing one bond does not shift the
        // indices of bonds still to be removed. Atoms are removed high to low for the same reason.
        for(int i = bc-1; i >= 0; i--){
            if(rg.getBondType(i) < 3){
                if(rg.getBondType(i) == 2){
                    ++numOf2;
                }
                bondsToRemove.add(i);
            }
        }
        if(numOf2 != bc) {
            for (int i : bondsToRemove) {
                rg.removeBond(i);
            }
        }
        int ac = rg.getAtomCount();
        for(int i=ac-1; i >=0; --i){
            if(rg.getNeighborCount(i) == 0){
                rg.removeAtom(i);
            }
        }
        if(rg.getAtomCount() == 0){
            return new long[0][0];
        }
        Smolecule[] f = rg.gearch().findFrags(2, new StaticMolecule(), 256);
        List<long[]> cssrExtraRingsList = new ArrayList<long[]>();

        for(Smolecule rsystem : f){
            int sl = rsystem.getAtomCount();
            int[] ridxes = new int[sl];
            for(int j = 0; j < sl; ++j){
                ridxes[j] = rsystem.getAtomMap(j);
            }
            if(generateNewRing(sssrRings, ridxes) != null){
                cssrExtraRingsList.add(generateNewRing(sssrRings, ridxes));
            }
        }
        long[][] extraRings = new long[cssrExtraRingsList.size()][];
        cssrExtraRingsList.toArray(extraRings);
        return extraRings;
    }

    /**
     * This method is used to generate a ring graph from the list of the sssr rings.
     * @param rings list of sssr rings as bit arrays
     * @return ring graph
     */
    static WSmolecule generateRingGraph(long[][] rings, int mmessages) {
        int ringsLength  = rings.length;
        StaticMolecule ringGraph = new StaticMolecule(ringsLength, ringsLength, 257);
        for(int i = 0; i < ringsLength; ++i){
            ringGraph.addAtom(6);
            ringGraph.setAtomMap(i, i);
        }
        long[] commonBondSet = new long[mmessages / 64 + 1];
        long[] set1, set2;
        for (int i = 0; i < ringsLength; ++i) {
            set1 = rings[i];
            for (int j = i + 1; j < ringsLength; ++j) {
                clear(commonBondSet);
                or(commonBondSet, set1);
                set2 = rings[j];
                and(commonBondSet, set2);
                switch (cardinality(commonBondSet)) {
                    case 0:
                        break;
                    case 1:
                        ringGraph.addBond(i, j, 2);
                        break;
                    default:
                        ringGraph.addBond(i, j, 3);
                }
            }
        }
        return ringGraph;
    }

    /**
     * This method is used to generate a new ring from the given ringset, and list of vertex indexes from the rings set.
     * @param sssrRings sssr rings
     * @param ridxes vertex indices from the ringset
     * @return new ring or null if the generated ring is too large or not connected
     */
    private long[] generateNewRing(long[][] sssrRings, int[] ridxes) {
        long[] possibleEdges = new long[(mmessages / 64) + 1];
        or(possibleEdges, sssrRings[ridxes[0]]);
        int l = ridxes.length;
        for(int i = 1; i < l; ++i){
            xor(possibleEdges, sssrRings[ridxes[i]]);
        }

        int newRingSize = cardinality(possibleEdges);
        int lastRingSize = cardinality(sssrRings[ridxes[l - 1]]);
        if(newRingSize >= CAGELIMIT || newRingSize > lastRingSize){
            return null;
        }
        long[] r = new long[(mmessages / 64) + 1];
        or(r, possibleEdges);
        int s = getFirstSetBitPosition(r) - 1;
        int a1 = molecule.getAtom1(s);
        // walk along the ring bonds until all of them are visited
        while(true){
            int j = 0;
            boolean found = false;
            int a2;
            do{
                a2 = molecule.getNeighbor(a1, j++);
                int b = molecule.getBondIndex(a1, a2);
                if(get(b,r)){
                    clear(b,r);
                    found = true;
                }
                if (!found && (j == molecule.getNeighborCount(a1))) {
                    // the bonds do not form a connected ring
                    return null;
                }
            }while(j < molecule.getNeighborCount(a1) && !found);
            a1 = a2;
            if (isZero(r)){
                break;
            }
        }
        return possibleEdges;
    }

    private static int cardinality(long[] x) {
        int c = 0;
        for (int i = 0; i < x.length; i++) {
            c += cardinality(x[i]);
        }

        return c;
    }

    /**
     * Parallel bit count: sums bit pairs, then nibbles, then bytes, and adds the byte sums. The
     * result fits in the low 8 bits, with a maximum of 64.
     */
    private static int cardinality(long val) {

        // parallel bit counting: sums of bit pairs, nibbles, bytes, then the byte sums are added up
        val -= ((val & 0xAAAAAAAAAAAAAAAAL) >>> 1);
        val = (val & 0x3333333333333333L) + ((val >>> 2) & 0x3333333333333333L);
        val = (val + (val >>> 4)) & 0x0f0f0f0f0f0f0f0fL;
        val += (val >>> 8);
        val += (val >>> 16);
        return ((((int) val) + ((int) (val >>> 32))) & 0x000000ff);
    }

    /**
     * This method is used to fill the two dimensional array ringMatrix[][].
     * Each row of this matrix corresponds to each sssr, and the columns of a row
     * stores the atom indexes, which are in the given ring. So ringAtoms[x][] contains
     * the atomindexes of all atoms which are in the ring x.
     * @param rings SSSR rings, CSSR rings
     * @return ring atoms[ring][atom indexes]
     */
    public static int[][] fillRingAtoms(Smolecule molecule, long[][] rings) {
        if (rings.length == 0) {
            return new int[0][0];
        }
        int[] tmp = new int[molecule.getAtomCount()];

        int nr;
        int rl = molecule.getBondCount() / 64  + 1;
        long[] r = new long[rl];
        int[][] ringAtoms = new int[rings.length][];
        for (int z = 0; z < rings.length; z++) { // ring by ring checking
            System.arraycopy(rings[z], 0, r, 0, rl);
            nr = 0;
            int s = getFirstSetBitPosition(r) - 1;
            if(s > molecule.getBondCount()){
                System.err.println("ERROR first set bit " + s);
            }
            int a1 = molecule.getAtom1(s);
            while (true) {
                int j = 0;
                boolean found = false, lostConn;
                int a2;
                do { // if the next neigbour is not in the ring,
                    a2 = molecule.getNeighbor(a1, j++);
                    int b = molecule.getBondIndex(a1, a2);
                    if (get(b, r)) { // we go further with this one
                        tmp[nr++] = a2;
                        clear(b, r);
                        found = true;
                    }
                    lostConn = !found && (j == molecule.getNeighborCount(a1) );
                } while (!(j >= molecule.getNeighborCount(a1) || found));
                a1 = a2;
                if (isZero(r) || lostConn ) {
                    break;
                }
            }
            int[] tmp2 = new int[nr];
            System.arraycopy(tmp, 0, tmp2, 0, tmp2.length);
            ringAtoms[z] = tmp2;
        }
        return ringAtoms;
    }

    /**
     * This method is used to generate the one possible ring when in the starting molecule exists only one ring
     * (and the connectivity of each bond is 2).
     * @param noOfEdges number of edges for each node
     * @param molecule the molecule
     */
    private void generateOneRingBondSet(int[] noOfEdges, Smolecule molecule, int mmessages) {

        long[] ringBits = new long[(mmessages / 64) + 1];
        int startIdx = -1, idx2;
        int l = noOfEdges.length;
        for (int i = 0; i < l && startIdx < 0; ++i) {
            startIdx = noOfEdges[i] > 0 ? i : -1;
        }
        noOfEdges[startIdx] = 0;
        int idx = startIdx;
        boolean found;
        do {
            found = false;
            idx2 = -1;
            int nc = molecule.getNeighborCount(idx);
            for (int i = 0; i < nc; i++) {
                int ligand = molecule.getNeighbor(idx, i);
                if (noOfEdges[ligand] > 0) {
                    idx2 = ligand;
                    found = true;
                    break;
                }
            }
            if (found) {
                noOfEdges[idx] = 0;
                int b = molecule.getBondIndex(idx, idx2);
                set(b, ringBits);
                idx = idx2;
                if(logger.isLoggable(Level.FINEST)){
                    logger.finest("bond index "+b);
                }
            } else {
                int b = molecule.getBondIndex(idx, startIdx);
                set(b,ringBits);
            }
        } while (found);
        sssrRingsList.add(ringBits);
    }
    
    //start bitset simulations

    static int getFirstSetBitPosition(long[] x) {
        int xl =  x.length;
        for (int k = 0; k < xl; ++k) {
            long bs = x[k];
            for (int i = 63; i >= 0; --i) {
                if ((bs & 1L << i) != 0) {
                    return 64 - i + k * 64;
                }
            }
        }
        return x.length * 64;
    }

    static boolean isZero(long[] x) {
        for (int i = 0; i < x.length; ++i) {
            if (x[i] != 0)  {
                return false;
            }
        }
        return true;
    }

    static boolean get(int bit, long[] bits) {
        return (bits[bit / 64] & (1L << (63 - bit % 64))) != 0;
    }

    private static void set(int bit, long[] bits) {
        bits[bit / 64] |= 1L << (63 - bit % 64);
    }

    private static void clear(int bit, long[] bits) {
        bits[bit / 64] &= ~(1L << (63 - bit % 64));
    }

    private static void and(long[] x, long[] y) {
        int xl = x.length;
        for (int i = 0; i < xl; ++i) {
            x[i] &= y[i];
        }
    }

    private static void or(long[] x, long[] y) {
        int xl = x.length;
        for (int i = 0; i < xl; ++i) {
            x[i] |= y[i];
        }
    }

    private static void xor(long[] x, long[] y) {
        int xl = x.length;
        for (int i = 0; i < xl; ++i) {
            x[i] ^= y[i];
        }
    }

    private static void clear(long[] x) {
        int xl = x.length;
        for (int i = 0; i < xl; ++i) {
            x[i] = 0;
        }
    }
    //end bitset simulations
}
