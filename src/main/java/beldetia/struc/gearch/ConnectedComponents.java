/*
 * Splits a molecule's atoms into connected components and keeps, for each atom, a component id
 * from 0 to count()-1, along with the atom count of each component. The constructor runs a
 * union-find over the bonds and then renumbers the roots densely. mergeFrags later joins two
 * components in place and keeps the ids contiguous.
 */
package beldetia.struc.gearch;

import beldetia.common.util.IntVector;
import beldetia.struc.Smolecule;

import java.util.HashMap;

public final class ConnectedComponents {
    
    private int[]     connCompIds;
    private int       numConnComps;
    private IntVector connCompSizes;
    
    /**
     * Union-find pass: bonds with an atom index of -1 are skipped, and when two roots meet, the
     * larger index is linked under the smaller, so each root is the smallest atom index of its
     * set.
     */
    private static void findConnections(Smolecule mol, int[] x) {
        for (int i=mol.getBondCount()-1; i>=0; i--) {
            int a1 = mol.getAtom1(i);
            if (a1 == -1 || x[a1] < 0) continue;
            int a2 = mol.getAtom2(i);
            if (a2 == -1 || x[a2] < 0) continue;

            while (x[a1] != a1) a1 = x[a1];
            while (x[a2] != a2) a2 = x[a2];
            if (a1 > a2) x[a1] = a2;
            else x[a2] = a1;
        }
    }
    
    private void setComponentIds(Smolecule mol) {
        int[] x = new int[mol.getAtomCount()];
        for (int i=0; i<x.length; ++i) {
            x[i] = i;
        }
        ConnectedComponents.findConnections(mol,x);
        HashMap<Integer, Integer> idmap = new HashMap<>();
        
        connCompSizes = new IntVector();
        int numComps = 0;
        // Ids follow the order in which each root first appears by atom index; for example, four
        // atoms with bonds 0-1 and 2-3 give parents [0,0,2,2], ids [0,0,1,1] and sizes [2,2].
        for (int i=0; i<x.length; ++i) {
            int root = i;
            while (x[root] != root) {
                root = x[root];
            }
            Integer id = idmap.get(root);
            if (id == null) {
                id = numComps;
                idmap.put(root, numComps);
                assert (connCompSizes.size() == numComps);
                connCompSizes.add(1);
                numComps++;
            } else {
                connCompSizes.set(id, connCompSizes.get(id) + 1);
            }
            x[i] = root;
        }
        for (int i=0; i<x.length; i++) {
            x[i] = idmap.get(x[i]);
        }
        connCompIds = x;
        numConnComps = connCompSizes.size();
        connCompSizes.trimToSize();
    }
    
    public ConnectedComponents(Smolecule mol) {
        setComponentIds(mol);
    }
    
    /**
     * Copies the id array, so merges on the copy leave the original's ids unchanged.
     */
    public ConnectedComponents(ConnectedComponents other) {
        connCompIds = new int[other.connCompIds.length];
        System.arraycopy(other.connCompIds, 0, connCompIds, 0, other.connCompIds.length);
        connCompSizes = new IntVector(other.connCompSizes.toArray());
        numConnComps = other.numConnComps;
    }
    
    final public int getCC(int i){
        return connCompIds[i];
    }
    
    /**
     * Returns the live id array, so changes made by the caller or by mergeFrags are seen on both
     * sides.
     */
    int[] getCCArray(){
        return connCompIds;
    }
    
    final public int count() {
        return numConnComps;
    }
    
    final public int getSize(int id) {
        return connCompSizes.get(id);
    }

    /*returns the id of the merged fragment*/
    int mergeFrags(int id1, int id2) {
        //the bigger id is merged into the smaller one
        int oldID = Math.max(id1, id2);
        // Example: ids [0,1,2,1] with sizes [1,3... no — sizes [1,2,1], and mergeFrags(1,2) turns
        // the 2 into 1, giving ids [0,1,1,1] and sizes [1,3].
        int newID = Math.min(id1, id2);
        int[] ids = connCompIds;
        for (int j=0; j < ids.length; j++) {
            if (ids[j] == oldID) {
                ids[j] = newID;
            } else if (ids[j] > oldID) {
                //decrement the ids greater than the merged fragment id
                ids[j] -= 1;
            }
        }
        numConnComps -= 1;
        // Both sizes are read before the removal, because removing shifts later entries down.
        int size1 = connCompSizes.get(id1);
        int size2 = connCompSizes.get(id2);
        connCompSizes.remove(oldID);
        connCompSizes.set(newID, new Integer(size1+size2));
        connCompSizes.trimToSize();
        return newID;
    }
}
