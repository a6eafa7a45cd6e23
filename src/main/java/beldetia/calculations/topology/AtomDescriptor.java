package beldetia.calculations.topology;

import beldetia.struc.MolAtom;

/**
 * A class representing an atom, used for comparing molecules. It is the
 * nodevalue of a moleculegraph.
 * 
 */
public interface AtomDescriptor {
    /**
     * The value is a long so that the decimal digit groups built by an implementation can exceed
     * the int range.
     */
    long getDescriptor(MolAtom atom);
    MolAtom getMolAtom(long louo);
}
