package beldetia.marvin.modelling.struc;

import java.io.Serializable;

/**
 * The conformers of a molecule stored with it as a property: the coordinates of its atoms in
 * each conformer, and the energies.
 */
public class ConformersDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double[][][] coordinates;
    private final double[] energies;

    /**
     * @param coordinates for each conformer the x, y, z of each atom
     * @param energies the energy of each conformer, kcal/mol
     */
    public ConformersDescriptor(double[][][] coordinates, double[] energies) {
        // Both arrays are kept as given. Energies must have one entry for each conformer.
        this.coordinates = coordinates;
        this.energies = energies;
    }

    public int getConformerCount() {
        // The count comes from coordinates alone. An index out of range throws.
        return coordinates.length;
    }

    public double[][] getCoordinates(int conformer) {
        return coordinates[conformer];
    }

    public double getEnergy(int conformer) {
        return energies[conformer];
    }
}
