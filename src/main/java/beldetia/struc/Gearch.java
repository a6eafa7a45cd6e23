package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Graph search engine of a structure: fragment (connected component) decomposition.
 * The options select the fragmentation type (0 is plain connectivity).
 *
 * @see Smolecule#gearch()
 */
@PublicAPI
public interface Gearch {

    /**
     * @param opts the fragmentation type
     * @return the number of fragments
     */
    int fragCount(int opts);

    /**
     * @param opts the fragmentation type
     * @param k the atom index
     * @return the fragment id of the atom
     */
    int fragId(int opts, int k);

    /**
     * @param opts the fragmentation type
     * @param id the fragment id
     * @return the number of atoms in the fragment
     */
    int fragSize(int opts, int id);

    /**
     * Splits the structure into one new structure per fragment.
     *
     * @param opts the fragmentation type
     * @param proto the prototype the fragments are created from
     * @param aflags the array flags of the fragments; bit 1 copies the bonds too
     * @return the fragments
     */
    Smolecule[] findFrags(int opts, WSmolecule proto, int aflags);
}
