/*
 * Names a spiro assembly whose ring systems form one unbranched chain. computePartNames walks the
 * chain from a terminal ring system, making one name component per ring system with its shared
 * spiro atoms, then orders the chain by comparing components, spiro locants and heteroatoms. Any
 * tie left over is flagged and settled in computeName by the modifier numbering. Chains of two or
 * three equal components get spirobi or spiroter names here; all others go to the superclass.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.Iterator;

class UnbranchedSpiroNamer extends GeneralSpiroNamer {

    UnbranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }

    @Override
    void computePartNames() {
        //this should only be called in case of linear spirochains
        int terminal = findTerminal(0, tree.ringSystems, new boolean[tree.ringSystems.length]);
        getAllNames(terminal, new boolean[tree.ringSystems.length], -1);
        sortChain();
    }

    /**
     * Follows the first unvisited connection until reaching a ring system with exactly one
     * connection; a ring system with no connections, or a walk that runs out of unvisited
     * neighbours, ends in UnexpectedFailure.
     */
    private int findTerminal(int node, RingSystem[] rings, boolean[] visited) {
        visited[node] = true;
        RingSystem rs = rings[node];
        IntVector neighbours = rs.connections;
        if (neighbours.size() == 1) { //it is a terminal ring system
            return node;
        }
        for (int i = 0; i < neighbours.size(); i++) {
            if (visited[neighbours.get(i)]) {
               continue;
            }
            return findTerminal(neighbours.get(i), rings, visited);
        }
        throw new S2NRuntimeException.UnexpectedFailure("Impossible, there must be a terminal ring system");
    }


    /**
     * Adds components in chain order: the atom shared with the previous ring system goes in first
     * and the one shared with the next second, so localSpiroAtoms is incoming then outgoing.
     * spiroAtoms is indexed in parallel with connections.
     */
    private void getAllNames(int node, boolean[] visited, int spiroAtom) {
        visited[node] = true;
        RingSystem rs = tree.ringSystems[node];
        NameComponent component = nameRingSystem(node, rs);
        if (spiroAtom != -1) {
            component.addSpiroAtom(spiroAtom);
        }
        components.add(component);
        IntVector neighbours = rs.connections;
        for (int i = 0; i < neighbours.size(); i++) {
            int n = neighbours.get(i);
            if (visited[n]) continue;
            //try to go on
            int outgoingSpiroAtom = rs.spiroAtoms.get(i);
            component.addSpiroAtom(outgoingSpiroAtom);
            getAllNames(n, visited, outgoingSpiroAtom);
            break; //UNBRANCHED, there is at most one new node :)
        }
    }


    private void sortChain() {
        int diff = mustReverse();
        if (diff < 0) {
            return;
        }
        if (diff > 0) {
            reverse();
            return;
        }
        //ambiguous, try naming both directions
        computeNumbering();

        HeteroAnalyser.HeteroAtom[] initialHA = HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes);

        reverse();
        computeNumbering();

        HeteroAnalyser.HeteroAtom[] currentHA = HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes);

        // At this point the chain is reversed, so a positive result restores the first direction
        // and a negative one keeps the reversed one.
        diff = HeteroAnalyser.compareHeteroAtoms(currentHA, initialHA);
        if (diff > 0) {
            reverse();
        } else if (diff == 0) { //both choices are OK
            mustTryBothDirections = true;
        }
    }

    /**
     * Set only when components, spiro locants and heteroatoms all tie; computeName then lets
     * chooseDirection decide.
     */
    private boolean mustTryBothDirections = false;

    /**
     * Reversing each localSpiroAtoms keeps the incoming atom first in the new direction. Prime
     * entries hold component positions and are mirrored: with three components 0 becomes 2, 1
     * stays; -1 entries are kept.
     */
    private void reverse() {
        Collections.reverse(components);
        for (NameComponent component : components) {
            component.localSpiroAtoms.reverse();
        }
        for (int i = 0; i < primes.length; i++) {
            if (primes[i] == -1) {
                continue;
            }
            primes[i] = components.size() - primes[i] - 1;
        }
    }


    /**
     * Returns 1 to reverse, -1 to keep, 0 on a tie. Components are compared in pairs from both
     * ends (with four: 0 with 3, then 1 with 2). The second loop also reaches the middle of an odd
     * chain, comparing its own incoming and outgoing locants, and the lower locant decides.
     */
    private int mustReverse() {
        int size = components.size();
        for (int i = 0; i < size / 2; i++) {
            NameComponent c1 = components.get(i);
            NameComponent c2 = components.get(size - 1 - i);
            int diff = c1.compareTo(c2);
            if (diff > 0) {
                return 1;//reversed is preferred
            }
            if (diff < 0) {
                return -1;//forward is preferred
            }
        }
        //components are symmetric, compare the spiro atom locants (including the central one)
        for (int i = 0; i < (size + 1) / 2; i++) {
            NameComponent c1 = components.get(i);
            NameComponent c2 = components.get(size - 1 - i);
            int incoming1 = locant(c1, 0);
            int incoming2 = locant(c2, c2.localSpiroAtoms.size() - 1);
            if (incoming1 < incoming2) {
                return -1;
            }
            if (incoming2 < incoming1) {
                return 1;
            }
            int outgoing1 = locant(c1, c1.localSpiroAtoms.size() - 1);
            int outgoing2 = locant(c2, 0);
            if (outgoing1 < outgoing2) {
                return -1;
            }
            if (outgoing2 < outgoing1) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Gives a locant only when every numbering in results agrees on it, otherwise -1, as also for
     * an index past the list; in mustReverse -1 sorts below every real locant.
     */
    int locant(NameComponent component, int spiroIndex) {
        if (spiroIndex >= component.localSpiroAtoms.size()) {
            return -1;
        }
        int spiroAtom = component.localSpiroAtoms.get(spiroIndex);
        int[][][] results = component.results;
        int res = results[0][1][spiroAtom];
        for (int i = 1; i < results.length; i++) {
            if (results[i][1][spiroAtom] != res) {
                return -1;
            }
        }
        return res;
    }

    @Override
    int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(rank == 0 ? 0 : 1)];
    }

    @Override
    int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(0)];
    }

    private boolean spiroBiOrTer() {
        int size = components.size();
        if (size > 3) {
            return false;
        }
        NameComponent c0 = component(0);
        NameComponent c1 = component(1);
        NameComponent cN = component(size - 1);
        if (c0.compareTo(c1) != 0) {
            return false;
        }
        if (c1.compareTo(cN) != 0) {
            return false;
        }
        return true;
    }

    private void chooseDirection() {
        // reverse rewrites primes in place, so these copies keep the original direction for the
        // comparison.
        int[] numberingOrig = numbering.clone();
        int[] primesOrig = primes.clone();
        reverse();
        computeNumbering();
        int[] numberingNew = numbering;
        int[] primesNew = primes;
        int diff = modifiers.compare(numberingOrig, primesOrig, numberingNew, primesNew);
        // A negative result, or a random pick on an exact tie, returns to the original direction
        // and recomputes its numbering.
        if (diff < 0 || (diff == 0 && Util.randomBoolean())) {
            reverse();
            computeNumbering();
        }
    }


    @Override
    protected void computeName(StringBuffer name) {
        if (mustTryBothDirections) {
            chooseDirection();
        }
        int size = components.size();
        if (!spiroBiOrTer()) {
            //spiro bi, ter checking has not been implemented here properly
            // so this shall be filtered here
            super.computeName(name);
            return;
        }
        // spiro bi or ter
        modifiers.printPrefix(this.numbering, this.primes, name);
        HeteroAnalyser.nameHeteroAtoms(originalMolecule, this.numbering, this.primes, false, name);
        if (name.length() > 0) {
            Util.appendDash(name);
        }
        NameComponent component = null;
        int i = 0;
        // This local string grows one apostrophe per later component and shadows the primes field,
        // hence this.primes elsewhere.
        String primes = "";
        boolean monoSpiro = this instanceof MonoSpiroNamer;
        for (Iterator<NameComponent> it = components.iterator(); it.hasNext(); ) {
            component = it.next();
            int[] numbering = component.getNumbering();
            // For two non-mono components this writes the first locant and a comma, then the
            // second's incoming locant with one prime and a dash; a middle component adds its
            // incoming locant, a colon, and its outgoing locant.
            if (i > 0) {
                primes += "'";
                name.append(Util.locant(getSecondSpiroLocant(i, component.localSpiroAtoms, numbering)));
                name.append(primes);
                name.append(it.hasNext() ? (monoSpiro ? ',' : ':') : '-');
            }
            if (it.hasNext() && (i == 0 || !monoSpiro)) {
                name.append(Util.locant(getFirstSpiroLocant(i, component.localSpiroAtoms, numbering)));
                name.append(getFirstPrime(i, primes)).append(',');
            }
            i++;
        }
        if (size == 3) {
            if (tree.threeRingSpiroAtoms.size() == 1) {
                name.append("spiroter[");
            } else {
                name.append("dispiroter[");
            }
        } else {
            name.append("spirobi[");
        }
        // The descriptor prefix comes from the last component and the bracketed name from the
        // first; spiroBiOrTer has shown they compare equal.
        component.part.namePrefix(component.getDescriptor(), component.getNumbering(), true, false, false, true, name);
        name.append(component(0).name);
        name.append(']');
        modifiers.printSuffix(this.numbering, this.primes, true, false, name);
    }

}
