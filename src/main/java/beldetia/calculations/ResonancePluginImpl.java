package beldetia.calculations;

import beldetia.marvin.calculations.ResonancePlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.ResonancePluginIFace;

/**
 * Implementation of canonical resonance structure generation using the ResonancePlugin.
 */
public class ResonancePluginImpl implements ResonancePluginIFace {

    /**
     * Calculates the canonical resonance structure of the given molecule.
     * @param mol the molecule
     * @return  Returns the canonical resonance structure or the input molecule if any error occurs.
     */
    public Molecule calcCanonicalResonant(Molecule mol) {
        // Any plugin failure returns the input unchanged. On success, the first structure is the
        // canonical form.
        ResonancePlugin rp = new ResonancePlugin();
        try {
            rp.setMolecule(mol);
            rp.setTakeCanonicalForm(true);
            rp.run();
        } catch (PluginException e) {
            return mol;
        }
        return rp.getStructure(0);
    }

}
