package beldetia.calculations.adme;

import beldetia.calculations.training.TrainingModel;
import beldetia.marvin.calculations.GeometryPlugin;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.calculations.TPSAPlugin;
import beldetia.marvin.calculations.TopologyAnalyserPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Training Model class for Human Intestinal Absorption
 */
public class HIATrainingModel implements TrainingModel<Molecule> {

    private static final int DESC_COUNT = 6;
    private logPPlugin logPPlugin;
    private TPSAPlugin tpsaPlugin;
    private HBDAPlugin hbdaPlugin;
    private TopologyAnalyserPlugin tapPlugin;
    private GeometryPlugin geomPlugin;

    /**
     * The constructor of the training model to calculate descriptors.
     */
    public HIATrainingModel() {
        logPPlugin = new logPPlugin();
        // logP is computed with tautomerization considered. This setting is part of how the
        // descriptor is defined for the fitted coefficients.
        logPPlugin.setConsiderTautomerization(true);

        tpsaPlugin = new TPSAPlugin();
        hbdaPlugin = new HBDAPlugin();
        tapPlugin = new TopologyAnalyserPlugin();
        geomPlugin = new GeometryPlugin();
        // Volume calculation must be enabled, or desc[1] would have no volume to read.
        geomPlugin.setCalculateVolume(true);
    }

    /**
     * Computes the descriptors for a given molecule and returns the set of descriptor values.
     * 
     * @param mol the molecule
     * @param forceData if true, the partially computed descriptor values are returned when a plugin fails;
     *                    otherwise an empty array is returned
     * @return the array of descriptor values
     */
    @Override
    public double[] getDescriptors(Molecule mol, boolean forceData) {
        // Slots left unfilled when a plugin throws stay 0.0. Those zeros are returned only when
        // forceData is true.
        double[] desc = new double[DESC_COUNT];
        try {
            // The array index order must match the order of the HIACalculator coefficients: 0
            // logP, 1 volume, 2 TPSA, 3 donors, 4 acceptors, 5 rotatable bonds.
            logPPlugin.setMolecule(mol);
            logPPlugin.run();
            desc[0] = logPPlugin.getlogPTrue();

            geomPlugin.setMolecule(mol);
            geomPlugin.run();
            desc[1] = geomPlugin.getVolume();

            tpsaPlugin.setMolecule(mol);
            tpsaPlugin.run();
            desc[2] = tpsaPlugin.getSurfaceArea();

            hbdaPlugin.setMolecule(mol);
            hbdaPlugin.run();

            desc[3] = hbdaPlugin.getDonorAtomCount();
            desc[4] = hbdaPlugin.getAcceptorAtomCount();

            tapPlugin.setMolecule(mol);
            tapPlugin.run();

            desc[5] = tapPlugin.getRotatableBondCount();

            return desc;
        } catch (PluginException e) {
            // return the partially filled descriptors when data is forced
            if (forceData) {
                return desc;
            }
            // An empty array is the failure signal checked by callers. It is distinct from a full
            // array that contains zeros.
            return new double[0];
        }
    }
}
