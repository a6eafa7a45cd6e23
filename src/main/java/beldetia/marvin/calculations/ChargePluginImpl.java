/*
 * Wraps one private ChargePlugin behind ChargePluginIFace and forwards each call to it, so callers
 * set the molecule, run, and then read the total charge.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.io.formats.tripos.ChargePluginIFace;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class ChargePluginImpl implements ChargePluginIFace {

    /**
     * The anonymous subclass reports that multi-fragment molecules are handled.
     */
    private ChargePlugin chPlugin =  new ChargePlugin() {
        @Override
        public boolean handlesMultiFragmentMolecules() { return true; }
    };

    public ChargePluginImpl() {}

    public void setMolecule(Molecule mol) throws PluginException {
        chPlugin.setMolecule(mol);
    }

    public void run() throws PluginException {
        chPlugin.run();        
    }

    public double getTotalCharge(int type) {
        return chPlugin.getTotalCharge(type);
    }
}
