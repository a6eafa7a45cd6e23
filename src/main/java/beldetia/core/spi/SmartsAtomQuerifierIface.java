package beldetia.core.spi;

import beldetia.struc.MolAtom;

/**
 * Sets and checks SMARTS query properties of atoms. The implementation
 * (beldetia.marvin.io.formats.smiles.SmartsAtomQuerifierImpl) is loaded by name at run time.
 */
public interface SmartsAtomQuerifierIface {

    /**
     * @return true if the atom has SMARTS query properties other than the listed exceptions
     */
    boolean hasSMARTSPropsExcluding(MolAtom atom, String exceptions);

    /**
     * Sets the query properties of the atom from a SMARTS atom expression.
     */
    void setSMARTS(MolAtom atom, String smarts);

    /**
     * Sets the query string of the atom.
     *
     * @param options the query string options
     */
    void setQuerystr(MolAtom atom, String s, int options);
}
