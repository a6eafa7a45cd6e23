package beldetia.marvin.paint.cache;

import beldetia.struc.MoleculeGraph;

/**
 * Classes implementing this interface and extending {@link java.util.Map java.util.Map&#60;Integer,Integer&#62;}
 * can be cached. {@link #getMoleculeGraph()} is used to identify the object to which the class instance belongs and to cache it in a
 * {@link beldetia.marvin.paint.cache.PaintCache PaintCache&#60;java.util.Map&#60;Integer,Integer&#62;&#62;}.
 * 
 * A class extending {@link java.util.Map Map&#60;Integer,Integer&#62;} must to be logically bound to a molecule. That is, it
 * associates a value with each atom found in the molecule.
 * 
 * 
 */
interface Cacheable {

    /**
     * Should return the molecule to which the class is logically bound.
     * 
     */
    MoleculeGraph getMoleculeGraph();
}
