package beldetia.calculations.adme;

import beldetia.calculations.training.TrainingModel;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.calculations.TPSAPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Training Model class for BBB logBB
 */
public class LogBBTrainingModel implements TrainingModel<Molecule> {

    private static final int DESC_COUNT = 3;
    private logPPlugin logPPlugin;
    private TPSAPlugin tpsaPlugin;
    private HBDAPlugin hbdaPlugin;

    /**
     * The constructor of the training model to calculate descriptors.
     */
    public LogBBTrainingModel() {
        logPPlugin = new logPPlugin();
        tpsaPlugin = new TPSAPlugin();
        hbdaPlugin = new HBDAPlugin();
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
        double[] desc = new double[DESC_COUNT];
        try {
            // All three plugins run before any value is stored. A failure in any of them therefore
            // leaves the whole array at 0.0.
            logPPlugin.setMolecule(mol);
            logPPlugin.run();
            tpsaPlugin.setMolecule(mol);
            tpsaPlugin.run();
            hbdaPlugin.setMolecule(mol);
            hbdaPlugin.run();
            // The index order must match the LogBBCalculator coefficients: 0 logP, 1 TPSA, 2
            // acceptor count.
            desc[0] = logPPlugin.getlogPTrue();
            desc[1] = tpsaPlugin.getSurfaceArea();
            desc[2] = hbdaPlugin.getAcceptorAtomCount();

            return desc;
        } catch (PluginException e) {
        	// With forceData, a failure returns zeros instead of the empty-array failure signal.
        	if (forceData) {
        		return desc;
        	}
            return new double[0];
        }
    }
}
