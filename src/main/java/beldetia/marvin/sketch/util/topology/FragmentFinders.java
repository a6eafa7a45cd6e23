package beldetia.marvin.sketch.util.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

/**
* A collection of additional functions needed by searches and selection operations.
*/

public class FragmentFinders {
    
    /**
    * Returns whether two atoms are in the same fragment or not, i.e. whether there is a bond
    * path between then or not
    */
    public static boolean inSameFragment(MolAtom a1, MolAtom a2) { 
        // Collects the whole fragment of a1 and then checks membership, so the cost is the size of
        // a1's fragment even when a2 is a direct neighbour.
        SelectionMolecule fragment = new SelectionMolecule();
        findFragment(fragment, a1);
        return fragment.contains(a2);
    }
    
    /**
    * Find the fragment that contains the specified atom.
    * @param fragment collects the atoms of the fragment
    */
    public static void findFragment(SelectionMolecule fragment, MolAtom atom) {
        // The atom is added before its neighbours are visited, so ring bonds back to visited atoms
        // are skipped and the recursion ends. Recursion depth grows with chain length.
        fragment.add(atom);
        for (int i=0; i<atom.getBondCount(); i++)
            if (fragment.indexOf(atom.getBond(i).getOtherAtom(atom)) == -1)
                findFragment(fragment, atom.getBond(i).getOtherAtom(atom));
    }
                
    /**
    * Returns the fragments of the graph union of {@code m} that contain the atoms of
    * {@code activeFrag}, or {@code curFrag} if {@code activeFrag} has no atoms.
    */
    public static MoleculeGraph getConnectedPart(
        MoleculeGraph m, MoleculeGraph activeFrag, MoleculeGraph curFrag
    ) {
        SelectionMolecule frag = new SelectionMolecule();
        // With no active atoms the caller's current fragment is returned as is, not a copy.
        if (activeFrag.getAtomCount()>0) {
            MoleculeGraph u = m.getGraphUnion();
            for (int i=0;i<activeFrag.getAtomCount();i++) {
                MolAtom fa = activeFrag.getAtom(i);
                // Atoms of activeFrag that are not in the union are skipped rather than failing.
                int atomIndex = u.indexOf(fa);
                if (atomIndex >= 0) {
                    // All found fragments accumulate into the same frag, so several active atoms
                    // in one fragment yield it once per findFrag call into a shared selection.
                    u.findFrag(atomIndex, 2, frag);
                }
            }
            return frag;
        }
        return curFrag;
    }
}
