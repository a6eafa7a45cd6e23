package beldetia.struc.util.moleculeutil;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Utility class to collect the fragments of a MoleculeGraph.
 *
 */
public class MoleculeGraphFragmentation {
    
    /** 
     * Gives the atomic indexes of fragments based on the fragmentation type. The fragmentation types are
     * "MoleculeGraph.FRAG_TYPE_CONNECTION", "MoleculeGraph.FRAG_TYPE_HYDROGEN", "MoleculeGraph.FRAG_TYPE_TRANSFORM".
     * @param mol the molecule to be fragmented.
     * @param fragmentationType the type of the fragmentation according to MoleculeGraph's definitions.
     * @return the array containing arrays of the fragments' atomic indexes.
     */
    public static int[][] getFragments(MoleculeGraph mol, int fragmentationType)
    {
        int[] fragIDs = mol.getFragIds(fragmentationType);
        // Fragment IDs must run from 0 to fragCount - 1.
        int fragCount = mol.getFragCount(fragmentationType);
        int[] fragmentSizes = getFragmentSizes(fragIDs);

        int[][] fragments = new int[fragCount][];
        
        // Rescans all atoms for each fragment, costing fragCount times atomCount steps. Indexes
        // come out in ascending order.
        for (int fragmentID = 0; fragmentID < fragCount; fragmentID++) {
            // Assumes every fragment ID below fragCount occurs; an index past the sizes array
            // would throw.
            int [] fragment = new int[fragmentSizes[fragmentID]];
            int fragAtomCount = 0;
            for (int j = 0; j < mol.getAtomCount(); j++) {
                if (fragIDs[j] == fragmentID) {
                    fragment[fragAtomCount++] = j;
                }
            }
            fragments[fragmentID] = fragment;
        }

        return fragments;
    }

    /**
     * Returns the sizes of fragments according to the fragment IDs of atoms. The result's length is the
     * number of fragments whilst each value gives the atom count in the fragment. It is not neccessary
     * for the fragment IDs to cover all indexes from 0 to the max(fragmentIDs) - eg. if fragment IDs
     * contains 0 and 2 but not 1, the length of the returned array will be 3 and the value at index 1 will
     * be of course 0).
     * @param fragIDs the fragment IDs of the atoms
     * @return the atom counts of the fragments, indexed by fragment ID
     */
    private static int[] getFragmentSizes(int[] fragIDs)
    {
        // There are never more fragments than atoms, so atom count is a safe upper bound. A
        // negative ID would throw.
        int [] fragmentSizes = new int[fragIDs.length];
        int max = 0;
        for (int i = 0; i < fragIDs.length; i++) {
            int currentFrag = fragIDs[i];
            fragmentSizes[currentFrag]++;
            if (currentFrag > max) {
                max = currentFrag;
            }
        }
        
        //trimming
        fragmentSizes = Arrays.copyOfRange(fragmentSizes, 0, max+1);
        return fragmentSizes;
    }
    
    
}
