package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The A_ flags are single bits from 0x0001 to 0x0800 and are combined with OR, e.g. A_BOND |
 * A_CHARGE = 0x0003. A_ASTEREO has no bit of its own: 0x0c00 is A_PARITY | A_CHIRALITY, so (flags
 * & A_ASTEREO) != 0 holds if either one is set. A_ALL = 0x0FFF sets all twelve bits, so a new flag
 * needs its own bit above 0x0800, and A_ALL must then be widened to cover it. RGROUP_MAX, 32767,
 * is the largest signed 16-bit value. getBondIndex reports a missing bond as -1, so callers must
 * check for it before indexing bond arrays. Atom-list numbers passed to inAtomList start at 0.
 */
@PublicAPI
public interface Smolecule extends Incomplecule {

    /**
     * The constant which identifies that
     * the bond types are made accessable.
     */
    public static final int A_BOND = 0x0001;
    /**
     * The constant which identifies that
     * the atom charges are made accessable.
     */
    public static final int A_CHARGE = 0x0002;
    /**
     * The constant which identifies that
     * the radical atom parameters are made accessable.
     */
    public static final int A_RADICAL = 0x0004;
    /**
     * The constant which identifies that
     * the atom hybridization parameters are made accessable.
     */
    public static final int A_HYBRIDIZATION = 0x0008;
    /**
     * The constant which identifies that
     * the atom mass numbers are made accessable.
     */
    public static final int A_MASSNO = 0x0010;
    /**
     * The constant which identifies that
     * the implicit hydrogen count attributes are made accessable.
     */
    public static final int A_IMPLH = 0x0020;
    /**
     * The constant which identifies that
     * the explicit hydrogen count attributes are made accessable.
     */
    public static final int A_EXPLH = 0x0040;
    /**
     * The constant which identifies that
     * the atom valence parameters are made accessable.
     */
    public static final int A_VALENCE = 0x0080;
    /**
     * The constant which identifies that
     * the atom map numbers are made accessable.
     */
    public static final int A_ATOMMAP = 0x0100;
    /**
     * The constant which identifies that
     * the R-group id's are made accessable.
     */
    public static final int A_RGROUP = 0x0200;
    /**
     * The constant which identifies that
     * the atom parity parameters are made accessable.
     */
    public static final int A_PARITY = 0x0400;
    /**
     * The constant which identifies that
     * the atom chirality parameters are made accessable.
     */
    public static final int A_CHIRALITY = 0x0800;
    /**
     * The constant which identifies that
     * the atom stereo parameters are made accessable.
     */
    public static final int A_ASTEREO = 0x0c00;
    /**
     * The constant which identifies that
     * all the array attributes are made accessable.
     */
    public static final int A_ALL = 0x0FFF;
    /**
     * The greatest R-group id.
     */
    public static final int RGROUP_MAX = 32767;

    /**
     * Returns the flags of array attributes which are made accessable.
     * Note that the required array attributes should be available
     * for proper functioning of many members and the subgraph search engine.
     *
     * @see Smolecule#A_BOND
     * @see Smolecule#A_CHARGE
     * @see Smolecule#A_RADICAL
     * @see Smolecule#A_HYBRIDIZATION
     * @see Smolecule#A_MASSNO
     * @see Smolecule#A_IMPLH
     * @see Smolecule#A_EXPLH
     * @see Smolecule#A_VALENCE
     * @see Smolecule#A_ATOMMAP
     * @see Smolecule#A_RGROUP
     * @see Smolecule#A_PARITY
     * @see Smolecule#A_CHIRALITY
     * @see Smolecule#A_ASTEREO
     * @return the flags for the array attributes
     */
    public int getArrayFlags();

    /**
     * Returns the integral type of an atom.
     * If no attributes set, the returned value is equal to the mass number.
     *
     * @param i atom index
     * @return atom type
     */
    public int getAtomType(int i);

    /**
     * Returns the charge value of an atom.
     *
     * @param i atom index
     * @return charge value
     */
    public int getCharge(int i);

    /**
     * Returns the flags set for a radical atom.
     *
     * @param i atom index
     * @return radical flags
     */
    public int getRadical(int i);

    /**
     * Returns the mass number for an atom.
     * @param i atom index
     * @return mass number
     */
    public int getMassno(int i);

    /**
     * Returns the hybridization state of an atom, if defined.
     *
     * @param i atom index
     * @return hybridization state
     */
    public int getHybridizationState(int i);

    /**
     * Returns an integral atom property value.
     * Molecule atom properties may be set in the molfile atom block
     * or by programmatical means.
     * <BR><HR>
     * <STRONG>Note:</STRONG>
     * <DL COMPACT><DD>
     * Molfiles only support the "dearom" property which is set
     * when aromatic bonds are processed.
     * </DD></DL>
     * <HR>
     *
     * @param index the atom index
     * @param key the key of the atom property
     * @return the atom property
     */
    public int getQPropAsInt(int index, String key);

    /**
     * Returns true if the atom is a member of the given atom-list.
     * An atom-list is a simple special atom type
     * that describes an explicit set of atoms.
     * Each atom-list is a concecutive list of 1 to n integrals.
     * Atom-lists (and not-atom-lists) are located in molfiles
     * by the symbol "L" appearing in place of the atom label.
     *
     * @param atomno the atom to be checked
     * @param listno the number of the list (hus 0 means first list)
     * @return true if the atom is member of the list
     */
    public boolean inAtomList(int atomno, int listno);

    /**
     * Returns the implicit hydrogen count of an atom.
     *
     * @param i atom index
     * @return implicit hydrogen count
     */
    public int getImplicitHcount(int i);

    /**
     * Calculates the implicit hydrogen count of the whole molecule.
     *
     * @return implicit hydrogen count
     */
    public int getImplicitHcount();

    /**
     * Returns the explicit hydrogen count of an atom.
     *
     * @param i atom index
     * @return explicit hydrogen count
     */
    public int getExplicitHcount(int i);

    /**
     * Returns the hydrogen count of an atom, i.e. the sum of its
     * implicit and explicit hydrogen count.
     *
     * @param i atom index
     * @return hydrogen count
     */
    public int getHcount(int i);

    /**
     * Returns the valence of an atom.
     * By default, it is equal to the default
     * possible valence if it is positive.
     * It returns the 0 value, if the valence is negative.
     * Exception is thrown if the valence can not be determined.
     *
     * @param i atom index
     * @return valence of the atom
     */
    public int getValence(int i);

    /**
     * Returns the atom-mapping number of an atom.
     * Atom-mappings are typically used in partial 
     * molecule groups to map group atoms of two 
     * molecules which are reactants or products of 
     * a chemical reaction to each other.
     *
     * @param i atom index
     * @return atom-mapping number
     */
    public int getAtomMap(int i);

    /**
     * Returns the rgroup-id of an atom.
     * Rgroup-id's are typically used in R-group molecule templates
     * to introduce unbounded variable groups.
     * Note that the same rgroup-id is to be referenced
     * by the defining and application molecules of the R-groups.
     *
     * @param i atom index
     * @return rgroup-id
     */
    public int getRgroupId(int i);

    /**
     * Returns the atom parity of an atom, which is non-zero
     * if and only if the atom is in an odd or even permutation
     * of 4 and so 3 or more neighbors are present
     * (0 if at most 2 neighbors).
     * <dl compact><dt><b>Note:</b><dd>
     * the implicit hydrogen (not neighbor, but ligand) is considered
     * the 4th neighbor atom in case of exactly 3 neighbors.
     * </dd></dl>
     *
     * @param i atom index
     * @return atom parity
     */
    public int getParity(int i);

    /**
     * Returns the mol-file type of chirality of an atom,
     * which is non-zero if and only if the atom is a flexible
     * chirality center bonded to 4 neighbor atoms (including
     * the implicit hydrogen, see getParity()).
     *
     * @param i atom index
     * @return atom chirality
     */
    public int getChirality(int i);

    /**
     * Returns the stereo feature of an atom, which currently
     * can be 0, STGRP_ABS, STGRP_OR, STGRP_AND.
     *
     * @param i atom index
     * @return stereo group
     */
    public int getAtomStereo(int i);

    /**
     * Returns the number of atoms directly connected to the given atom.
     * The number rendered by this method may differ from
     * the length of the neighbor list returned by getNeighborList()
     * in that it counts the implicit hydrogen as well.
     *
     * @param i atom index
     * @return number of neighbors
     */
    public int getNeighborCount(int i);

    /**
     * Returns an atom directly connected to the given atom.
     * Neighbors of an atom are not necessarily sorted in the
     * order of their index (see also the chirality flags and subgraph search).
     *
     * @param i atom index
     * @param ord neighbor order
     * @return neighbor atom index
     */
    public int getNeighbor(int i, int ord);

    /**
     * Returns true if the given atoms are
     * directly connected by a bond.
     *
     * @param atomno1 a neighbor atom
     * @param atomno2 the other neighbor atom
     * @return true if they are neighbors
     */
    public boolean areNeighbors(int atomno1, int atomno2);

    /**
     * Returns the first atom that bonds to the bond with the given index.
     * The atom order is ordained by the molfile bond block.
     * @param i bond index
     * @return index of the first atom
     */
    public int getAtom1(int i);

    /**
     * Returns the other atom that bonds to the bond with the given index.
     *
     * @param i bond index
     * @return index of the other atom
     */
    public int getAtom2(int i);

    /**
     * Creates a gearch for the current molecule.
     * Gearch may be used to find substructure matches to this graph.
     * 
     * @return graph engine
     */
    public Gearch gearch();

    /**
     * Returns the index of the bond that bridges the two specified atoms.
     * <P><HR>
     * <STRONG>Note:</STRONG>
     * <DL COMPACT><DD>
     * Here "bridge" means "connect directly".
     * </DD></DL>
     * <HR>
     *
     * @param atomno1 the first atom
     * @param atomno2 the other atom
     * @return the index of the bond or -1 if there is no bridge
     */
    public int getBondIndex(int atomno1, int atomno2);

    /**
     * Returns the bond type for the given bond.
     * The type of bonds is represented by integral constants.
     * The range of these constants is controlled by a comprehensive syntax
     * which, on the one hand, makes possible an advanced
     * unified bond parameter handling but,
     * on the other hand, makes these parameter values hard to interpret
     * as (numbers usable in) numerical calculations.
     *
     * @param bondno bond index
     * @return bond type
     */
    public int getBondType(int bondno);

    /**
     * Returns the bond type for the bond that bridges the specified atom pair.
     *
     * @param i an atom
     * @param j the other atom
     * @return the type of the bond
     */
    public int getBondType(int i, int j);

    /**
     * Returns the flags of the given bond.
     *
     * @param bondno bond index
     */
    public int getBondFlags(int bondno);

}
