package beldetia.sss.screen.markush;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * A Markush structure is a special structure which can conditionally match to 
 * a series of molecules. This interface is used to define a user supplied
 * link between a Markush structure, and the library calculated structural 
 * information cache. Such information can be for example the supergraph 
 * representation of the Markush structure extended by Markush specific data.
 * It is assumed that the validity of this cache is maintained by realizer 
 * object (i.e. if the Markush structure changes then its cache is updated, cleaned 
 * up, or constructed anew, as required). It is assumed that the cache can be 
 * read by external parties.
 */
public interface Markush {

    /**
     * Returns an external representation of the Markush structure.
     * 
     * @return 
     */
    public Molecule getMolecule();
    
    /**
     * Returns the Markush as an RgMolecule, its R-group form.
     */
    public RgMolecule getRgMolecule();
    
    /**
     * Returns an external representation of the supergraph of the Markush structure.
     * Note that it is not defined why this type is used as the return type: other 
     * supergraph representations are also extended by similar data to an existing Supergraph, 
     * e.g. by calculated marker atoms.
     * @return 
     */
    public Supergraph getSupergraph() throws SupergraphException;
    
    /**
     * Returns the supergraph union calculated from the graph structure of the Markush (superatoms and superbonds are represented by single nodes).
     * The returned union is found in the supergraph of the Markush.
     * 
     * @return 
     */
    public MoleculeGraph getGraphUnion();
    
    /**
     * The cached representations can be cleaned up. The Markush object can also be removed from the Markush cache in the realizer object.
     */
    public void cleanCachedRepresentations();
    
    /**
     * If the closure of the graph representation of the Markush structure, i.e. the 
     * union graph, contains atoms (or bonds, hence atoms form a ring, hence 
     * an aromatic ring and hence ambigous aromaticity) which can become aromatic 
     * as well as non-aromatic in instances.
     * @return 
     */
    public boolean hasAmbigAromaticity();
    
    /**
     * Returns the number of atoms which can become aromatic and non aromatic as well.
     * Returns 0 if {@link hasAmbigAromaticity()} returns false.
     */
    public int getAmbigAromAtomCount();
    
    /**
     * Returns the number ambiguous aromatic systems in the Markush.
     * @return 
     */
    public int getAmbigAromSystemCount();
    
    /**
     * Returns if the given atom can become aromatic and non-aromatic as well.
     * @see {@link hasAmbigAromaticity()}, {@link getAmbigAromAtomCount()} in union molgraph
     * 
     * @param atomIndex
     * @return atomIndex can become aromatic an non-aromatic as well
     */
    public boolean isAmbigAromAtom(int atomIndex);
    
    /**
     * Returns the ambiguous aromatic systems the given atom belongs to.
     * 
     * @param atomIndex
     * @return The indices of systems the given atom belongs to
     */
    public int[] getAmbigAromSystemsForAtom(int atomIndex);
    
    /**
     * Returns the atom indices in a given ambiguous aromatic system.
     * 
     * @param systemIndex the index of the ambiguous aromatic system
     * @return atom indices
     */
    public int[] getAtomsInAmbigAromSystem(int systemIndex);
    
}
