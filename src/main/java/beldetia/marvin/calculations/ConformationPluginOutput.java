/*
 * Returns a target molecule's conformer structures as a string by calling the inherited getResult
 * with TYPE_STRUCTURES.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class ConformationPluginOutput extends MultipleMoleculeOutput {
    
    public String getResult(Molecule target) throws PluginException {
        return this.getResult(target, TYPE_STRUCTURES);
    }
}
