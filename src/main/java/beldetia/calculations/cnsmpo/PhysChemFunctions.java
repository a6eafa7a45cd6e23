/*
 * Builds the property functions used by the CNS MPO scores. Most factories create one calculation
 * plugin and return a lambda that captures it, so every call of that function reuses the same
 * plugin. The synchronized block keeps one call's setMolecule, run and result read from
 * interleaving with another thread's call. A PluginException is rethrown as an
 * IllegalArgumentException.
 */
package beldetia.calculations.cnsmpo;

import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.calculations.TPSAPlugin;
import beldetia.marvin.calculations.logDPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.function.Function;

class PhysChemFunctions {
	
	static Function<Molecule, Double> logP() {
		logPPlugin plugin = new logPPlugin();
		return (Molecule mol) -> {
			try {
				synchronized (plugin) {
					plugin.setMolecule(mol);
					plugin.run();
					return plugin.getlogPTrue();
				}
			} 
			catch (PluginException e) {
				throw new IllegalArgumentException("Error in the logP calculation process.");
			}
		};
	}

	static Function<Molecule, Double> logD(double pH) {
		logDPlugin plugin = new logDPlugin();
		// The pH is fixed when the function is built, so the returned function computes logD at
		// that pH only.
		plugin.setpH(pH);
		return (Molecule mol) -> {
			try {
				synchronized (plugin) {
					plugin.setMolecule(mol);
					plugin.run();
					return plugin.getlogD();
				}
			} 
			catch (PluginException e) {
				throw new IllegalArgumentException("Error in the logD calculation process.");
			}
		};
	}

	static Function<Molecule, Double> molecularWeight() {
		// Needs no plugin or lock, since it only reads the molecule's mass.
		return (Molecule mol) -> mol.getMass();
	}

	static Function<Molecule, Double> tpsa() {
		TPSAPlugin plugin = new TPSAPlugin();
		return (Molecule mol) -> {
			try {
				synchronized (plugin) {
					plugin.setMolecule(mol);
					plugin.run();
					return plugin.getSurfaceArea();
				}
			} 
			catch (PluginException e) {
				throw new IllegalArgumentException("Error in the TPSA calculation process.");
			}
		};
	}

	static Function<Molecule, Integer> hbd() {
		HBDAPlugin plugin = new HBDAPlugin();
		return (Molecule mol) -> {
			try {
				synchronized (plugin) {
					plugin.setMolecule(mol);
					plugin.run();
					return plugin.getDonorSiteCount();
				}
			} 
			catch (PluginException e) {
				throw new IllegalArgumentException("Error in the HBD calculation process.");
			}
		};
	}
	
	static Function<Molecule, Double> mostBasicPka() {
		pKaPlugin plugin = new pKaPlugin();
		return (Molecule mol) -> {
			try {
				synchronized (plugin) {
					plugin.setMolecule(mol);
					plugin.run();
					double[] basicPkaValues = plugin.getMacropKaValues(1);
					// A null array falls back to 0, otherwise the first element is used; with the
					// PKA score thresholds 8 and 10, that fallback of 0 scores 1.0.
					return basicPkaValues == null ? Double.valueOf(0) : basicPkaValues[0];
				}
			} 
			catch (PluginException e) {
				throw new IllegalArgumentException("Error in the pKa calculation process.");
			}
		};
	}
}
