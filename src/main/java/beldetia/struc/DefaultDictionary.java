package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.HashMap;

/**
 * A default HashMap wrapper for the amino acid dictionary that returns a new
 * clone SuperatomSgroup every time Superatom details are requested for a key.
 */
public class DefaultDictionary extends HashMap<String, SuperatomSgroup> {

    private static final long serialVersionUID = 8013155936541949713L;

    /**
     * Each lookup returns a fresh copy so callers can change it without altering the dictionary
     * entry.
     */
    @Override
    public SuperatomSgroup get(Object key) {
        SuperatomSgroup sgroup = super.get(key);
        if (sgroup != null) {//avoid NPE
            // A detached sgroup is cloned alone; an attached one needs its whole molecule cloned.
            if (sgroup.getParentMolecule() == null) {
                sgroup = (SuperatomSgroup) sgroup.cloneSgroup(null, null);
            } else {
                // the sgroup belongs to a molecule: clone the whole molecule
                // and take the amino acid sgroup of the clone
                Molecule cloneMolecule = sgroup.getParentMolecule().clone();
                sgroup = MoleculeUtil.getAminoAcidSgroup(cloneMolecule);
            }
        }
        return sgroup;
    }

}
