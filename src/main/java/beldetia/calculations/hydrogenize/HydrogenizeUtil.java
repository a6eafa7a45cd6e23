/*
 * Implements HydrogenizeIface by passing every call on to the matching static method of
 * Hydrogenize, and fills in a default when an overload leaves an argument out.
 */
package beldetia.calculations.hydrogenize;

import beldetia.core.spi.HydrogenizeIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.List;

public class HydrogenizeUtil implements HydrogenizeIface {

    @Override
    public boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms) {
        // When no flag is given, the value 33 is passed; the one-argument overload below also
        // sends null for atoms.
        return Hydrogenize.convertImplicitHToExplicit(m, atoms, 33);
    }

    @Override
    public boolean addHAtoms(MoleculeGraph m) {
        return Hydrogenize.convertImplicitHToExplicit(m, null, 33);
    }

    @Override
    public boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms, int flag) {
        return Hydrogenize.convertImplicitHToExplicit(m, atoms, flag);
    }    

    @Override
    public boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int flag) {
        // When check is left out, true is sent to convertExplicitHToImplicit.
        return Hydrogenize.convertExplicitHToImplicit(m, atoms, flag, true);
    }

    @Override
    public boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int flag, boolean check) {
        return Hydrogenize.convertExplicitHToImplicit(m, atoms, flag, check);
    }

    @Override
    public boolean addLonePairs(MoleculeGraph m, MolAtom[] atoms) {
        return Hydrogenize.convertImplicitLonePairsToExplicit(m, atoms);
    }

    @Override
    public boolean removeLonePairs(MoleculeGraph m) {
        return Hydrogenize.convertExplicitLonePairsToImplicit(m);
    }

    @Override
    public List<MolAtom> hydr3d(int hatno, MoleculeGraph mol, MolAtom a, int hcount, double hblen) {
        return Hydrogenize.hydr3d(hatno, mol, a, hcount, hblen);
    }

}
