package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The writable form of Smolecule; every setter addresses an atom by its index. The newInstance
 * flags are the Smolecule A_ bits, e.g. A_BOND | A_CHARGE. reset discards all content, and
 * addAtom(Smolecule, int) copies only the attributes this molecule supports.
 */
@PublicAPI
public interface WSmolecule extends Smolecule {

    /**
     * Creates a molecule with the given array sizes and array attributes.
     *
     * @param atom_count initial atom count
     * @param bond_count initial bond count
     * @param flags the flags of the array attributes
     * @return the new molecule
     */
    public WSmolecule newInstance(int atom_count, int bond_count, int flags);

    /**
     * Changes the size of the molecule.
     * The old content will be lost.
     *
     * @param atom_count the new size
     */
    public void reset(int atom_count);

    /**
     * Appends an atom to the atom list of the molecule.
     * All supported parts of the supplied atom are reproduced.
     *
     * @param m the molecule the atom belongs to
     * @param i the index of the atom
     */
    public void addAtom(Smolecule m, int i);

    /**
     * Appends an atom to the atom list of the molecule,
     * using the default atom parameters defined for the given atom type.
     *
     * @param atype the type of the atom (like 6 for carbon)
     * @see MolAtom
     */
    public void addAtom(int atype);

    /**
     * Appends a bond to the bond list of the molecule.
     *
     * @param atom1 index of the first connected atom
     * @param atom2 index of the second connected atom
     * @param btype the type of the bond (like 1 for single etc.)
     */
    public void addBond(int atom1, int atom2, int btype);

    public void removeAtom(int atom_index);

    public void removeBond(int bond_index);

    /**
     * Sets the charge of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setCharge(int i, int value);

    /**
     * Sets the radical flags of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setRadical(int i, int value);

    /**
     * Sets the hybridization state of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setHybridizationState(int i, int value);

    /**
     * Sets the mass number of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setMassno(int i, int value);

    /**
     * Sets the valence of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setValence(int i, int value);

    /**
     * Sets the implicit hydrogen count of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setImplicitHcount(int i, int value);

    /**
     * Sets the R-group id of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setRgroupId(int i, int value);

    /**
     * Sets the atom-mapping number of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setAtomMap(int i, int value);

    /**
     * Sets the stereo feature of an atom.
     *
     * @param i the atom index
     * @param value the new value
     */
    public void setAtomStereo(int i, int value);

}
