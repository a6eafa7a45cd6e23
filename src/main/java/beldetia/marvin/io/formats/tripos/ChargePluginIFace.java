package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Partial charge calculation as the Tripos (Mol2) format uses it, so the format does not depend on
 * the charge plugin directly.
 */
public interface ChargePluginIFace {

    /**
     * Mol2Export calls setMolecule, then run, then getTotalCharge for each atom index in turn.
     */
    void setMolecule(Molecule mol) throws PluginException;

    void run() throws PluginException;

    /**
     * The total partial charge of the atom.
     */
    double getTotalCharge(int index);
}
