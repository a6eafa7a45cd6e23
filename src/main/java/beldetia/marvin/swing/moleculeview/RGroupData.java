/*
 * Holds an R-group number together with its molecule graph array, both set by the constructor and
 * returned by getters; the array is stored as given.
 */
package beldetia.marvin.swing.moleculeview;

import beldetia.struc.MoleculeGraph;

public class RGroupData {
    int rGroupNumber;
    MoleculeGraph[] moleculeGraphArray;

    public RGroupData(int rGroupNumber, MoleculeGraph[] graphArray) {
        this.rGroupNumber = rGroupNumber;
        this.moleculeGraphArray = graphArray;
    }

    public int getRGroupNumber() {
        return rGroupNumber;
    }

    public MoleculeGraph[] getGraphArray() {
        return moleculeGraphArray;
    }
}
