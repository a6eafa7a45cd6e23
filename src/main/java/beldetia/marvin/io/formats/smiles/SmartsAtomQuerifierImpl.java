package beldetia.marvin.io.formats.smiles;

import beldetia.core.spi.SmartsAtomQuerifierIface;
import beldetia.struc.MolAtom;

/**
 * The SMARTS atom functions of {@link SmartsAtomQuerifier} for the atom class, which loads this
 * class by name.
 */
public class SmartsAtomQuerifierImpl implements SmartsAtomQuerifierIface {

    /**
     * Each method forwards to the static method of the same name in SmartsAtomQuerifier; this
     * class holds no state of its own.
     */
    public boolean hasSMARTSPropsExcluding(MolAtom atom, String exceptions) {
        return SmartsAtomQuerifier.hasSMARTSPropsExcluding(atom, exceptions);
    }

    public void setSMARTS(MolAtom atom, String smarts) {
        SmartsAtomQuerifier.setSMARTS(atom, smarts);
    }

    public void setQuerystr(MolAtom atom, String s, int options) {
        SmartsAtomQuerifier.setQuerystr(atom, s, options);
    }
}
