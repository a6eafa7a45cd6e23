/*
 * Names spiro systems whose components are single rings, working from a ring tree. recognize
 * collects the smallest terminal rings. From each one it walks ring to ring across spiro atoms,
 * numbering atoms in walk order and recording how many atoms lie between spiro atoms. addResult
 * keeps only the best walks, as judged by compareResults. nameDescriptor turns a kept descriptor
 * into the bracketed spiro name with its multiplier, superscript locants and chain ending.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class SpiroNamer extends SimplePart { // pure spirans : spiro[4.5], dispiro

    private final RingSystemRecognizer.RingTree tree;

    /**
     * Trees with any non-monocyclic component go to GeneralSpiroNamer.
     */
    static Part createPart(RingSystemRecognizer.RingTree tree, Molecule m) {  // pure spiro
        if (tree.purelyMonocyclic) {
            return new SpiroNamer(tree, m);
        } else {
            return GeneralSpiroNamer.create(tree, m);
        }
    }

    SpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(m);
        this.tree = tree;
    }
    
    private int getSpiroCount() {
        // Ring count minus one, less the three-ring spiro atoms: three rings with none of those
        // give 2.
        return tree.size-1-tree.threeRingSpiroAtoms.size();
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuilder name = new StringBuilder();
        // Negative entries are superscripts stored as locant plus Integer.MIN_VALUE and belong to
        // the entry before them. The multiplier uses length/3, so a two-entry descriptor gets
        // none.
        int spiroCount = descriptor.length/3;
        if (spiroCount > 1)
            name.append(Chem.greek(spiroCount));
        name.append("spiro[");
        for (int i = 0; i < descriptor.length; i++) {
            if (i > 0)
                name.append('.');
            name.append(descriptor[i]);
            if (i+1 < descriptor.length && descriptor[i+1] < 0) {
                i++;
                int superScript = descriptor[i]-Integer.MIN_VALUE;
                
                // Superscript entries are always consumed but printed only for trees of more than
                // two rings; an entry of Integer.MIN_VALUE+7 prints as 7.
                if (tree.size > 2) { 
                    if (State.getOptions().unicode) {
                        name.append(TextUtils.unicodeSuperscriptNumber(superScript));
                    } else {
                        name.append("^{").append(superScript).append('}');
                    }
                }
            }
        }
        name.append(']');
        if (!omitSuffix)
            name.append(Chem.carbonChainName(originalMolecule.getAtomCount()));
        return name.toString();
    }

    @Override
    int[][][] recognize() {   // return [descriptor, numbering]
        // Only terminal rings of the smallest size are start points, and each one yields its own
        // walks.
        IntVector smallestTerminals = new IntVector();
        findSmallestTerminals(0, newVisit(), smallestTerminals, Integer.MAX_VALUE);

        ArrayList<int[][]> results = new ArrayList<int[][]>();
        for (int i = 0; i < smallestTerminals.size(); i++) {
            recognize(smallestTerminals.get(i), results);
        }
        return results.toArray(new int[0][][]);
    }

    /**
     * Depth first over ring connections. A ring counts as terminal when its spiro atom list holds
     * at most one distinct atom. A smaller terminal clears earlier finds and equal ones are added,
     * so terminals of size 5 and 6 leave only the 5-ring.
     */
    int findSmallestTerminals(int node, boolean[] visited, IntVector res, int bestRingSize) {  // upper terminals
        if (visited[node])
            return bestRingSize;
        visited[node] = true;
        RingSystem rs = tree.ringSystems[node];
        IntVector neighbours = rs.connections;
        int ringSize = rs.getRingSize();
        if (!vectorHasSeveralValues(rs.spiroAtoms) && ringSize <= bestRingSize) { // terminal ring: all spiro connections through a single atom
            if (ringSize < bestRingSize) {
                res.clear();
                bestRingSize = ringSize;
            }
            res.add(node);
        }
        for (int i = 0; i < neighbours.size(); i++) {
            bestRingSize = findSmallestTerminals(neighbours.get(i), visited, res, bestRingSize);
        }
        return bestRingSize;
    }

    /**
     * True only when two entries differ; empty, single-entry or all-equal vectors give false.
     */
    private static boolean vectorHasSeveralValues(IntVector vector) {
        if (vector.size() <= 1)
            return false;
        int firstValue = vector.firstElement();
        for (int i = 1; i < vector.size(); i++) {
            if (vector.get(i) != firstValue)
                return true;
        }
        return false;
    }

    private void recognize(int terminal, ArrayList<int[][]> results) {
        IntVector descriptor = new IntVector();
        RingSystem rs = tree.ringSystems[terminal];
        // Zero in numbering means not yet numbered. The walk starts at the terminal's first spiro
        // atom with no bonds visited.
        int[] numbering = new int[originalMolecule.getAtomCount()];
        recognize(terminal, rs.spiroAtoms.get(0), newEdgeVisit(), descriptor, numbering, 0, results);
    }

    private void recognize(int node, int atom, boolean[] visited, IntVector descriptor, int[] numbering, int number, ArrayList<int[][]> results) {
        RingSystem rs = tree.ringSystems[node];
        IntVector neighbours = rs.connections;

        int[] ring = rs.getRing();
        int len = ring.length;
        int atomIndex = Util.indexOf(atom, ring);
        if (atomIndex == -1)
            throw new S2NRuntimeException.UnexpectedFailure("Unexpected situation");
        int direction = findDirection(ring, rs.spiroAtoms, visited, atomIndex);
        // -2 means both bonds next to the atom are already walked, so this path is complete and
        // offered to addResult.
        if (direction == -2) {
            addResult(new int[][] { descriptor.toArray(), numbering}, results);
            return;
        }
        class Backup {
            boolean[] visited;
            IntVector descriptor;
            int[] numbering;
            int number;
        }
        Backup bk = null;
        int min, max;
        // Direction 0 is a tie, so both -1 and 1 are tried. The state saved before -1 is restored
        // before 1, because the walk changes the arrays in place.
        if (direction == 0) {
            min = -1;
            max = 1;
        } else {
            max = min = direction;
        }
        for (int dir = min; dir <= max; dir+=2) { 
            if (min < max) {
                if (dir == -1) {
                    bk = new Backup();
                    bk.visited = visited.clone();
                    bk.descriptor = descriptor.clone();
                    bk.numbering = numbering.clone();
                    bk.number = number;
                } else {
                    visited = bk.visited;
                    descriptor = bk.descriptor;
                    numbering = bk.numbering;
                    number = bk.number;
                }
            }
            int spiro;
            int curAtom = atom;
            int i = 1; // the first atom of the ring is empty - the spiro atom was already numbered
            while (true) {
                int prevAtom = curAtom;
                // Adding 2*len keeps the index non-negative when dir is -1: with len 5, atomIndex
                // 0 and i 1 it gives (0+10-1)%5 = 4.
                curAtom = ring[(atomIndex + 2*len + i*dir)%len];
                int curBond = Util.getBondIndex(originalMolecule, prevAtom, curAtom);
                visited[curBond] = true;
                if (numbering[curAtom] == 0) {
                    numbering[curAtom] = ++number;

                }
                spiro = rs.spiroAtoms.indexOf(curAtom);
                if (spiro != -1)
                    break;
                i++;
            }
            // i - 1 counts the atoms between the two spiro atoms: leaving a spiro atom on a 5-ring
            // and coming back to it gives 4.
            descriptor.add(i - 1);
            if (numbering[curAtom] != number) // spiro atom numbered earlier: add its locant as superscript
                descriptor.add(numbering[curAtom] + Integer.MIN_VALUE);
            // check if this spiro atom joins further rings
            if (rs.spiroAtoms.indexOf(curAtom, spiro + 1) == -1) {
                // Entry spiro of spiroAtoms pairs with entry spiro of connections, so that index
                // names the ring to enter next.
                recognize(neighbours.get(spiro), curAtom, visited, descriptor, numbering, number, results);
            } else { // branching
                // Several rings meet at this atom, and each is walked in turn. Before each later
                // ring the arrays are pointed back at the copies taken here.
                Backup bk2 = new Backup();
                bk2.visited = visited.clone();
                bk2.descriptor = descriptor.clone();
                bk2.numbering = numbering.clone();
                bk2.number = number;
                while (spiro != -1) {
                    recognize(neighbours.get(spiro), curAtom, visited, descriptor, numbering, number, results);
                    spiro = rs.spiroAtoms.indexOf(curAtom, spiro + 1);
                    if (spiro != -1) {
                        visited=bk2.visited;
                        descriptor=bk2.descriptor;
                        numbering=bk2.numbering;
                        number=bk2.number;
                    }
                }
            }
        }
    }
    
    /**
     * Heads toward the nearer spiro atom: distances 2 and 3 give 1, equal finite distances give 0,
     * and two walked first bonds give -2. A side whose first bond is walked counts as infinitely
     * far.
     */
    private int findDirection(int[] ring, IntVector spiroAtoms, boolean[] visited, int atomIndex) {
        int len1 = distanceToNextSpiro(ring, spiroAtoms, atomIndex, visited, 1);
        int lenm1 = distanceToNextSpiro(ring, spiroAtoms, atomIndex, visited,-1);
        if (len1 == lenm1) {
            if (len1 == Integer.MAX_VALUE) {
                return -2;
            } else { 
                return 0;
            }
        }
        return (len1 < lenm1) ? 1 : -1;            
    }

    /**
     * Gives Integer.MAX_VALUE when the first bond that way is already walked. Otherwise it gives
     * the step count to the first ring atom in spiroAtoms, so the loop ends only if the ring holds
     * such an atom.
     */
    private int distanceToNextSpiro(int[] ring, IntVector spiroAtoms, int atomIndex, boolean[] visited, int dir) {
        int atom = ring[atomIndex];
        int len = ring.length;
        int curAtom = ring[(atomIndex + len + dir)%len];
        int curBond = Util.getBondIndex(originalMolecule, atom, curAtom);
        if (visited[curBond]) {
            return Integer.MAX_VALUE;
        }
        int i = 1;
        while (true) {
            curAtom = ring[(atomIndex + 2*len + i*dir)%len];
            int spiro = spiroAtoms.indexOf(curAtom);
            if (spiro != -1)
                break;
            i++;
        }
        return i;
    }
    

    boolean[] newVisit() {
        return new boolean[tree.ringSystems.length];
    }

    boolean[] newEdgeVisit() {
        return new boolean[originalMolecule.getBondCount()];
    }

    /**
     * A positive result means the second result is better. Shorter descriptors win first, then the
     * set comparison of descriptors, then of the three-ring spiro atom locants, and finally point
     * by point.
     */
    int compareResults(int[] r1, int[] r2, int[] numbering1, int[] numbering2) {
        if (r1.length != r2.length)
            return r1.length > r2.length ? 1 : -1;
        int diff = Util.setComparison(r1, r2);
        if (diff != 0)
            return diff;
        diff = Util.setComparison(numbering1, numbering2, tree.threeRingSpiroAtoms); // then compare the locants of the three-ring spiro atoms
        if (diff != 0)
            return diff;
        diff = Util.pointToPointComparison(r1, r2);
        return diff;
    }

    void addResult(int[][] newResult, ArrayList<int[][]> results) {
        // Keeps only the results tied with the best; comparing with the first entry is enough
        // because all kept entries tie.
        if (results.size() == 0) {
            results.add(newResult);
        } else {
            int[][] best = results.get(0);
            int diff = compareResults(best[0], newResult[0], best[1], newResult[1]);
            if (diff == 0) {
                results.add(newResult);
            } else if (diff > 0) { // the new result is better
                results.clear();
                results.add(newResult);
            }
        }
    }

    @Override
    int parentSeniority() {
        // Fewer spiro unions give a larger value: one union gives 268435456 + 134217728 - 1 =
        // 402653183.
        return (2 << 27) + ((1 << 27) - getSpiroCount());
    }

    @Override
    boolean cyclic() {
        return true;
    }
}
