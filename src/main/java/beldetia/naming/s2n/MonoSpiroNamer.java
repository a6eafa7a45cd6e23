/*
 * Names a spiro part by starting at ring system 0 and pairing it with each neighbouring ring
 * system through their shared spiro atom. computePartNames builds and inserts one name component
 * per ring system, and the locant overrides then read those components back when locants are
 * printed.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

/** Used to name monospiro parts.
 */
class MonoSpiroNamer extends UnbranchedSpiroNamer {

  MonoSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
    super(tree, m);
  }

  @Override
  void computePartNames() {
    // Start from the first ring system and name its neighbours.
    RingSystem someRS = tree.ringSystems[0];
    GeneralSpiroNamer.NameComponent component = nameRingSystem(0, someRS);
    IntVector neighbours = someRS.connections;
    for (int i = 0; i < neighbours.size(); i++) {
      int n = neighbours.get(i);
      // spiroAtoms is read in step with connections, so the i-th spiro atom is the one joining
      // ring system 0 to the i-th neighbour.
      int outgoingSpiroAtom = someRS.spiroAtoms.get(i);
      if (i == 0) {
        // Add the spiro atom to the first component as well.
        component.addSpiroAtom(outgoingSpiroAtom);
        insertSorted(component);
      }
      component = nameRingSystem(n, tree.ringSystems[n]);
      component.addSpiroAtom(outgoingSpiroAtom);
      insertSorted(component);
    }
  }

  @Override
  protected String getFirstPrime(int rank, String rankPrime) {
    return "";
  }

  @Override
  int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
    // Ignores rank and the given atoms: the first locant always comes from the first component's
    // first spiro atom.
    return numbering[components.get(0).localSpiroAtoms.get(0)];
  }

  @Override
  int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
    return numbering[localSpiroAtoms.get(0)];
  }
}
