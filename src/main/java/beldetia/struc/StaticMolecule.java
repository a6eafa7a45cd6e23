/*
 * Holds a molecular graph in flat, index-addressed arrays: atom types per atom, bond endpoints and
 * flags per bond, a neighbor list per atom, and a lower-triangular connection table that maps each
 * atom pair to bond index + 1, where 0 means no bond. Optional per-atom properties live in arrays
 * chosen by the bits of arrayFlags, and several of them are created only when a nonzero value is
 * first stored. A molecule is built either from a Molecule in init, which drops multicenter atoms
 * and can mark ring bonds through a per-thread BondClassifier, or step by step through addAtom and
 * addBond, and toMolecule turns it back into a Molecule. addAtom, removeAtom, addBond, removeBond
 * and init keep the table, neighbor lists and bond endpoints in step and drop the cached search
 * object, which gearch() rebuilds on demand. Atom and bond capacity grows by doubling.
 */
package beldetia.struc;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.gearch.SmoleculeGearch;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class describes the structure of molecules.
 * Can be used for storing molecules in an optimal way.
 */
public class StaticMolecule implements WSmolecule, Serializable {
    private static final long serialVersionUID = -6974806277329432018L;
    /**
     * Maximum number of atoms in molecule.
     */
    public static final int MAX_ATOM_COUNT = 255;
    /** Type of single bond. */
    public static final byte BOND_SINGLE = 1;
    /** Type of double bond. */
    public static final byte BOND_DOUBLE = 2;
    /** Type of triple bond. */
    public static final byte BOND_TRIPLE = 3;
    /** Type of normalized bond. */
    public static final byte BOND_NORMALIZED = 4;
    /**
     * Names of query properties.
     */
    public static final String[] QUERY_PROPERTY_NAME = {"v", "H"};
    /**
     * Whether ring bonds are perceived when converting a molecule.
     */
    private boolean ringPerception = false;
    /**
     * Molecule name.
     */
    private String name;
    /**
     * Bit array describing what atom properties should be kept. Value for each property
     * is stored as an optional array element. These arrays may not be allocated if all property
     * values are default.
     * @see Smolecule#getArrayFlags
     */
    private int arrayFlags;
    /**
     * Number of atoms.
     */
    private int atomCount;
    /**
     * Lower triangular connection matrix holding bond index + 1 for each atom pair.
     */
    private short[] connectionTable;
    /**
     * Number of neighbor atoms for each atoms.
     */
    private byte[] neighborCount;
    /**
     * List of neighbor atom indices for each atom.
     */
    private short[][] nodeEdgeList;
    /**
     * Number of bonds.
     */
    private int bondCount;
    /**
     * List of atom types, atomic numbers.
     */
    private short[] atomType;
    /**
     * List of first atom connected by bonds. Can be indexed by edge number.
     */
    private short[] bondAtom1;
    /**
     * List of second atom connected by bonds. Can be indexed by edge number.
     */
    private short[] bondAtom2;
    /**
     * List of bond flags which describe bond type and parity. Can be indexed by edge number.
     */
    private int[] bondFlags;
    /**
     * Atom types extended by neighbors.
     */
    private int[] extendedAtomType;
    /**
     * List of atom lists. Used instead of atom types in query.
     */
    private byte[][] atomLists;
    /**
     * Hybridization states of the atoms.
     */
    private byte[] hybridization;
    /**
     * Parity and chirality bits of the atoms.
     */
    private byte[] atomStereo;
    /**
     * Implicit Hydrogen count.
     */
    private byte[] implicitHcount;
    /**
     * Explicit Hydrogen count.
     */
    private byte[] explicitHcount;
    /**
     * Valence of the atoms.
     */
    private byte[] valence;
    /**
     * Query properties.
     */
    private byte[][] queryProperty;
    /**
     * Radical properties.
     */
    private byte[] radical;
    /**
     * Charge Property.
     */
    private byte[] charge;
    /**
     * Mass number property.
     */
    private byte[] massno;
    /**
     * Atom-atom maps atom indexed.
     */
    private short[] atomMap;
    /**
     * R-group info.
     */
    private short[] rgroupId;
    /**
     * S-group info.
     */
    private String[] sgroupId;
    /**
     * Cached search representation, regenerated on demand.
     */
    private transient SmoleculeGearch gearch;

    /**
     * Gives each thread its own BondClassifier, made on that thread's first get(). init calls
     * classify and later isRingBond on the same thread, so both calls go to the same instance.
     */
    private static ThreadLocal bondClassifiers = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            return new BondClassifier();
        }
    };

    private static BondClassifier getBondClassifier() {
        return (BondClassifier)bondClassifiers.get();
    }

    /**
     * Starts with zero capacity and all twelve flag bits (0x1 to 0x800) set. The first addAtom
     * makes ensureCapacity grow the atom arrays to 2 slots. Bond arrays exist from the start, with
     * length 0, because bit 1 is set.
     */
    public StaticMolecule() {
        // 4095: all property arrays
        this.allocate(0, 0, 4095);
    }

    /**
     * Creates an empty static molecule with the given capacity for atoms and bonds.
     * @param atomCount capacity for atoms
     * @param bondCount capacity for bonds
     */
    public StaticMolecule(int atomCount, int bondCount, int arrays) {
        // arrays is the arrayFlags mask; without bit 1 no bond arrays are made, and ensureCapacity
        // then never grows them.
        this.allocate(atomCount, bondCount, arrays);
    }

    /**
     * Convert the given {@link Molecule} to a static one.
     * @param m Molecular structure.
     */
    public StaticMolecule(Molecule m) {
        name = m.getName();
        // init does not copy multicenter atoms, so capacity is the source atom count minus them;
        // e.g. 10 source atoms with 2 of type 137 give capacity 8.
        int mcaCpount = multicenterAtomCount(m);
        this.allocate(m.getAtomCount() - mcaCpount, m.getBondCount(), 4095);
        // allocate has sized the arrays to the exact number of copied atoms, so the addAtom calls
        // inside init never need to grow them.
        init(m);
    }
    /**
     * Convert the given {@link Molecule} to a static one, optionally 
     * performing bond classification/conjugation finding.
     * @param m Molecular structure.
     * @param perceiveRings if true then bond classification will be 
     *        performed
     */
    public StaticMolecule(Molecule m, boolean perceiveRings) {
        name = m.getName();
        int mcaCpount = multicenterAtomCount(m);
        this.allocate(m.getAtomCount() - mcaCpount, m.getBondCount(), 4095);
        // Must be set before init, which reads ringPerception to decide whether to classify bonds
        // and add the 0x400 ring flag.
        this.ringPerception = perceiveRings;
        init(m);
    }

    @Override
    public WSmolecule newInstance(int na, int nb, int arrays) {
        // Lets generic code create an empty target of this class with the given atom and bond
        // capacities and flag mask.
        return new StaticMolecule(na, nb, arrays);
    }

    @Override
    public void addAtom(Smolecule smol, int k) {
        // Index of the new atom, read before addAtom(int) increments atomCount.
        int i = atomCount;
        addAtom(smol.getAtomType(k));
        // A property is copied only when its flag bit is set and the value is nonzero. A missing
        // array is created with atomType.length, which the addAtom call above has already grown to
        // hold index i.
        int aflags = arrayFlags;
        if ((aflags & 2) != 0) {
            int val = smol.getCharge(k);
            if (val != 0) {
                if (charge == null) {
                    charge = new byte[atomType.length];
                }
                charge[i] = (byte)val;
            }
        }
        if ((aflags & 4) != 0) {
            int val = smol.getRadical(k);
            if (val != 0) {
                if (radical == null) {
                    radical = new byte[atomType.length];
                }
                radical[i] = (byte)val;
            }
        }
        if ((aflags & 8) != 0) {
            int val = smol.getHybridizationState(k);
            if (val != 0) {
                if (hybridization == null) {
                    hybridization = new byte[atomType.length];
                }
                hybridization[i] = (byte)val;
            }
        }
        if ((aflags & 0x10) != 0) {
            int val = smol.getMassno(k);
            if (val != 0) {
                if (massno == null) {
                    massno = new byte[atomType.length];
                }
                massno[i] = (byte)val;
            }
        }
        if ((aflags & 0x20) != 0) {
            int implh = smol.getImplicitHcount(k);
            if (implh != 0) {
                if (implicitHcount == null) {
                    implicitHcount = new byte[atomType.length];
                }
                implicitHcount[i] = (byte)implh;
            }
        }
        if ((aflags & 0x40) != 0) {
            int explh = smol.getExplicitHcount(k);
            if (explh != 0) {
                if (explicitHcount == null) {
                    explicitHcount = new byte[atomType.length];
                }
                explicitHcount[i] = (byte)explh;
            }
        }
        if ((aflags & 0x100) != 0) {
            int amap = smol.getAtomMap(k);
            if (amap != 0) {
                if (atomMap == null) {
                    atomMap = new short[atomType.length];
                }
                atomMap[i] = (short)amap;
            }
        }
        if ((aflags & 0x80) != 0) {
            int val = smol.getValence(k);
            if (val != 0) {
                if (valence == null) {
                    valence = new byte[atomType.length];
                }
                valence[i] = (byte)val;
            }
        }
        if ((aflags & 0x200) != 0) {
            int rgid = smol.getRgroupId(k);
            if (rgid != 0) {
                if (rgroupId == null) {
                    rgroupId = new short[atomType.length];
                }
                rgroupId[i] = (short)rgid;
            }
        }
        // Parity is written as a whole byte, replacing any old bits. It must come before
        // chirality, which is ORed into the same byte below.
        if ((aflags & 0x400) != 0) {
            int v = smol.getParity(k);
            if (v != 0) {
                if (atomStereo == null) {
                    atomStereo = new byte[atomType.length];
                }
                atomStereo[i] = (byte)v;
            } else if (atomStereo != null) {
                atomStereo[i] = 0;
            }
        }
        if ((aflags & 0x800) != 0) {
            int v = smol.getChirality(k);
            if (v != 0) {
                if (atomStereo == null) {
                    atomStereo = new byte[atomType.length];
                }
                // The OR keeps the parity bits (mask 7) and adds the chirality bits (mask 0x18).
                atomStereo[i] |= (byte)v;
            } else if (atomStereo != null) {
                // clear the chirality bits
                atomStereo[i] &= ~0x18;
            }
        }
    }

    @Override
    public void addAtom(int atomicNumber) {
        // Grows every atom array first so that slot atomCount exists.
        this.ensureCapacity(atomCount + 1, bondCount);
        atomType[atomCount++] = (short)atomicNumber;
        // A cached search object no longer matches the changed structure.
        resetCC();
    }

    @Override
    public void removeAtom(int i) {
        int na = atomCount;

        // removing bonds
        for (int j = getNeighborCount(i) - 1; j >= 0; j--) {
            // Bonds are removed from the last neighbor down. removeBond drops that neighbor from
            // atom i's list, which shifts only the entries after it, so the smaller positions
            // still visited stay valid.
            int k = getNeighbor(i, j);
            // The connection cell holds bond index + 1, hence the -1 passed to removeBond.
            int bi = connectionTable[index(i, k)];
            removeBond(bi - 1);
        }

        // shifting connection table
        for (int a1 = 1; a1 < na; a1++) {
            if (a1 != i) {
                int aa1 = a1 < i ? a1 : a1 - 1;
                for (int a2 = 0; a2 < a1; a2++) {
                    if (a2 != i) {
                        int aa2 = a2 < i ? a2 : a2 - 1;
                        // k is the old cell of pair (a1, a2); kk is its cell once atoms above i
                        // move down one. Cells are visited in rising k and kk <= k, so a move only
                        // overwrites a cell already read. For example, removing atom 1 moves pair
                        // (3, 2) from cell 5 to pair (2, 1) at cell 2. Pairs involving i were
                        // emptied by the bond removal above.
                        int k = a1 * (a1 - 1) / 2 + a2;
                        int kk = aa1 * (aa1 - 1) / 2 + aa2;
                        if (k != kk) {
                            connectionTable[kk] = connectionTable[k];
                            // Zeroing the old cell leaves the row of the former last atom empty
                            // for reuse.
                            connectionTable[k] = 0;
                        }
                    }
                }
            }
        }

        // removing atom from lists
        remove(atomType, i, na, 0);
        remove(neighborCount, i, na, 0);
        remove(nodeEdgeList, i, na);
        // remove set the shifted-out row to null; a fresh 4-slot list keeps the freed slot usable
        // by the next addAtom.
        nodeEdgeList[na - 1] = new short[4];
        // (re)setting indices in nodeEdgeList
        for (int a1 = 0; a1 < na - 1; a1++) {
            // Neighbor entries above i point at atoms that have moved down one slot, so they are
            // decremented.
            int n = neighborCount[a1];
            short[] neighbors = nodeEdgeList[a1];
            for (int j = 0; j < n; j++) {
                if (neighbors[j] > i) {
                    neighbors[j]--;
                }
            }
        }
        // (re)setting indices in bondAtom1/2
        if (bondAtom1 != null) {
            // Bond endpoints are renumbered the same way; the bonds themselves keep their indices.
            for (int j = 0; j < bondCount; j++) {
                if (bondAtom1[j] > i) {
                    bondAtom1[j]--;
                }
                if (bondAtom2[j] > i) {
                    bondAtom2[j]--;
                }
            }
        }
        // The optional arrays are compacted the same way; remove does nothing for an array that is
        // null.
        remove(extendedAtomType, i, na, 0);
        remove(atomLists, i, na);
        remove(hybridization, i, na, 0);
        remove(implicitHcount, i, na, 0);
        remove(explicitHcount, i, na, 0);
        remove(valence, i, na, 0);
        if (queryProperty != null) {
            for (int j = 0; j < queryProperty.length; j++) {
                remove(queryProperty[j], i, na, 0);
            }
        }
        remove(radical, i, na, 0);
        remove(charge, i, na, 0);
        remove(massno, i, na, 0);
        remove(atomMap, i, na, 0);
        remove(rgroupId, i, na, 0);
        remove(atomStereo, i, na, 0);
        remove(sgroupId, i, na);
        // Decremented last because the remove calls above take the old count na as the size.
        atomCount--;
        resetCC();
    }

    @Override
    public void addBond(int atom1, int atom2, int type) {
        short a1 = (short) atom1;
        short a2 = (short) atom2;
        this.ensureCapacity(atomCount, bondCount + 1);
        bondAtom1[bondCount] = a1;
        bondAtom2[bondCount] = a2;
        // Stores bond index + 1 so that 0 can mean no bond. index() gives the same cell for (a1,
        // a2) and (a2, a1).
        connectionTable[index(a1, a2)] = (short) (bondCount + 1);
        // Each atom lists the other, so the neighbor graph stays undirected.
        addNeighbour(a1, a2);
        addNeighbour(a2, a1);
        bondFlags[bondCount] = type;
        // recording explicit H-s
        if (explicitHcount != null) {
            // Each hydrogen partner (atom type 1) adds one to the other atom's explicit H count;
            // removeBond undoes this.
            if (atomType[atom1] == 1) {
                explicitHcount[atom2]++;
            }
            if (atomType[atom2] == 1) {
                explicitHcount[atom1]++;
            }
        }
        bondCount++;
        resetCC();
    }

    @Override
    public void removeBond(int i) {
        int nb = bondCount;
        int a1 = bondAtom1[i];
        int a2 = bondAtom2[i];

        // shifting back connection table
        for (int j = i + 1; j < nb; j++) {
            // Every bond after i moves down one index, so its stored index + 1 is decremented
            // here, while bondAtom1/2 still hold the old positions. For example, removing bond 1
            // of 3 turns bond 2's cell value 3 into 2, which is its new index 1 plus one.
            int aa1 = bondAtom1[j];
            int aa2 = bondAtom2[j];
            int k = index(aa1, aa2);
            connectionTable[k]--;
        }

        remove(bondAtom1, i, nb, 0);
        remove(bondAtom2, i, nb, 0);
        // The removed bond's own cell is outside the loop above, so it is cleared here.
        connectionTable[index(a1, a2)] = 0;
        remove(bondFlags, i, nb, 0);

        // Both directions are removed, mirroring addBond.
        removeNeighbor(a1, a2);
        removeNeighbor(a2, a1);
        // updating explicit H-s
        if (explicitHcount != null) {
            if (atomType[a1] == 1) {
                explicitHcount[a2]--;
            }
            if (atomType[a2] == 1) {
                explicitHcount[a1]--;
            }
        }

        // Decremented after the remove calls, which take the old count nb as the size.
        bondCount--;
        resetCC();
    }

    /**
     * When the list is full it is copied into one that is exactly one slot longer, not doubled.
     * Rows start with 4 slots from allocate or ensureCapacity, or with the source bond count when
     * filled by init.
     */
    private void addNeighbour(short atom1, short atom2) {
        int n = neighborCount[atom1];
        short[] old = nodeEdgeList[atom1];
        if (n == nodeEdgeList[atom1].length) {
            nodeEdgeList[atom1] = new short[n + 1];
            System.arraycopy(old, 0, nodeEdgeList[atom1], 0, n);
        }
        nodeEdgeList[atom1][n] = atom2;
        neighborCount[atom1]++;
    }

    /**
     * Filters the list in place, keeping the order of the other neighbors and dropping every entry
     * equal to a2; the new count is the number of entries kept.
     */
    private void removeNeighbor(int a1, int a2) {
        int n = neighborCount[a1];
        short list[] = nodeEdgeList[a1];
        int k = 0;
        for (int j = 0; j < n; j++) {
            short a = list[j];
            if (a != a2) {
                list[k++] = a;
            }
        }
        neighborCount[a1] = (byte) k;
    }

    /**
     * Convert this one to a non-static {@link Molecule}.
     *
     * @return Basic Molecule
     */
    public Molecule toMolecule() {
        // The atoms carry only type, mass number and positive atom maps. Each bond gets the full
        // stored flags, including bits above the bond type.
        Molecule m = new Molecule(null, atomCount, bondCount);
        MolAtom[] ma = addAtoms(m);
        if (atomMap != null) {
            for (int i = 0; i < atomCount; i++) {
                if (atomMap[i] > 0) {
                    ma[i].setAtomMap(atomMap[i]);
                }
            }
        }
        addBonds(m, ma);
        return m;
    }

    /**
     * Returns this molecule as beldetia.struc.Molecule.<br>
     * R-Group attachment points in the molecule are preserved.
     *
     * @param rgAtoms contains the atom indices of R-Group attachment points.
     * The R-group number of each point is its position in the array + 1.
     *
     * @return beldetia.struc.Molecule
     */
    public Molecule toMolecule(int[] rgAtoms) {
        // With no attachment points, the result is the same as toMolecule().
        if (rgAtoms == null) {
            return toMolecule();
        }
        // The capacity counts one extra atom for each attachment point.
        Molecule m = new Molecule(null, atomCount + rgAtoms.length, bondCount);
        MolAtom[] ma = addAtoms(m);
        addBonds(m, ma);
        for (int i = 0; i < rgAtoms.length; i++) {
            // Each point becomes a new type-134 atom, the type from which copyRSG reads an R-group
            // id, with R-group number i + 1 and a single bond to the listed atom. For example,
            // rgAtoms {4, 7} adds R1 on atom 4 and R2 on atom 7.
            MolAtom a = new MolAtom(134);
            a.setRgroup(i + 1);
            m.add(a);
            m.add(new MolBond(ma[rgAtoms[i]], a, 1));
        }
        return m;
    }

    /**
     * Builds the same atoms and bonds as toMolecule, but gives set sequence 2 to each bond whose
     * atom pair matches a bond listed in bondIndexes, and to both of that bond's atoms. Atom maps
     * are not copied here.
     */
    public Molecule toColoredMolecule(int[] bondIndexes) {
        Molecule m = new Molecule(null, atomCount, bondCount);
        MolAtom[] ma = addAtoms(m);
        MolBond b;
        for (int i, j, bond = 0; bond < bondCount; bond++) {
            i = bondAtom1[bond];
            j = bondAtom2[bond];
            m.add(b = new MolBond(ma[i], ma[j], getBondFlags(bond)));
            if (bondInArray(i, j, bondIndexes)) {
                b.setSetSeq(2);
                b.getAtom1().setSetSeq(2);
                b.getAtom2().setSetSeq(2);
            }
        }
        return m;
    }

    /**
     * Atoms are added in index order, so ma[i] mirrors atom i and can be used to look up bond
     * ends.
     */
    private MolAtom[] addAtoms(Molecule m) {
        MolAtom[] ma = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            ma[i] = new MolAtom(getAtomType(i));
            ma[i].setMassno(getMassno(i));
            m.add(ma[i]);
        }
        return ma;
    }

    private void addBonds(Molecule m, MolAtom[] ma) {
        for (int i, j, bond = 0; bond < bondCount; bond++) {
            i = getAtom1(bond);
            j = getAtom2(bond);
            m.add(new MolBond(ma[i], ma[j], getBondFlags(bond)));
        }
    }

    /**
     * Matches by endpoints in either order and scans the whole array on every call, so coloring
     * costs bondCount times bondIndexes.length checks.
     */
    private boolean bondInArray(int atom1, int atom2, int[] bondIndexes) {
        for (int i = 0; i < bondIndexes.length; i++) {
            int ba1 = getAtom1(bondIndexes[i]);
            int ba2 = getAtom2(bondIndexes[i]);
            if ((ba1 == atom1 && ba2 == atom2) || (ba1 == atom2 && ba2 == atom1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the molecule name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the type of the corresponding atom.
     */
    public void setAtomType(int atom, byte type) {
        atomType[atom] = type;
    }

    /**
     * Set the atom-mapped index.
     */
    @Override
    public final void setAtomMap(int atom, int map) {
        // setProperty does not allocate for 0, so clearing a map on a molecule that has no maps
        // creates no array.
        atomMap = setProperty(atomMap, atom, map);
    }

    /**
     * Set to true if bond classification result is required.
     * @param ringPerception true if bond
     *        classification/conjugation finding is needed.
     */
    public void setPerceiveRingBonds(boolean ringPerception) {
        this.ringPerception = ringPerception;
    }

    /**
     * Generates extended atom types which can be used to speedup
     * substructure search. Should be called after molecule initialisation ends.
     * @param withHydrogens<br>
     * <ul>
     * <li>if true then information about the number of hydrogens will be incorporated
     * in the atom types of the neighboring atoms.
     * <li>if false then hydrogen info will not be stored
     * </ul>
     */
    public void generateExtendedAtomType(boolean withHydrogens) {
        // The array is sized to capacity and computed once from the current neighbor lists.
        // addAtom and addBond do not update it, so it should be called after the structure is
        // complete.
        extendedAtomType = new int[atomType.length];
        for (int i = 0; i < extendedAtomType.length; i++) {
            extendedAtomType[i] = extendedAtomType(i, withHydrogens);
        }
    }

    /**
     * Hydrogen neighbors are counted only when withHydrogens is true. Neighbor types other than H,
     * C, N and O share one counter.
     */
    private int extendedAtomType(int atomIndex, boolean withHydrogens) {
        int CCount = 0;
        int NCount = 0;
        int OCount = 0;
        int Hcount = 0;
        int otherCount = 0;
        int neighCount = neighborCount[atomIndex];
        short neighs[] = nodeEdgeList[atomIndex];
        for (int i = 0; i < neighCount; i++) {
            switch (atomType[neighs[i]]) {
            case 1 :
                if (withHydrogens) {
                    Hcount++;
                }
                break;
            case 6 :
                CCount++;
                break;
            case 7 :
                NCount++;
                break;
            case 8 :
                OCount++;
                break;
            default :
                otherCount++;
            }
        }
        // Packs atomType << 16, the carbon count in 8 bits at << 8, and then the nitrogen, oxygen,
        // hydrogen and other counts in 2 bits each. For example, a carbon (6) bonded to 2 C, 1 O
        // and 1 H, with withHydrogens set, gives (6 << 16) + (2 << 8) + (1 << 4) + (1 << 2) =
        // 393748.
        int eta = atomType[atomIndex];
        eta = (eta << 8) + CCount;
        eta = (eta << 2) + NCount;
        eta = (eta << 2) + OCount;
        eta = (eta << 2) + Hcount;
        eta = (eta << 2) + otherCount;
        return eta;
    }

    /**
     * Delete atom-map index.
     */
    public void clearAtomMap(int atomIndex) {
        // Requires that atomMap already exists, that is, that a nonzero map was stored earlier.
        atomMap[atomIndex] = 0;
    }

    /**
     * Get the atom-mapped index of the corresponding atom (0,1..)
     */
    @Override
    public final int getAtomMap(int atom) {
        return atomMap == null ? 0 : atomMap[atom];
    }

    @Override
    public void reset(int aflags) {
        // Properties kept in the old or the new flags are cleared; existing arrays are kept for
        // reuse.
        int flagsToClear = arrayFlags | aflags;
        name = null;
        // Only the current atoms' neighbor counts are zeroed; list contents are overwritten as
        // neighbors are added again.
        Arrays.fill(neighborCount, 0, atomCount, (byte) 0);
        // Clears just the cells of existing bonds instead of the whole table, whose size is
        // quadratic in capacity.
        for (int i = 0; i < bondCount; i++) {
            int a1 = bondAtom1[i];
            int a2 = bondAtom2[i];
            connectionTable[index(a1, a2)] = 0;
        }
        // clearProperty zeroes only the first atomCount entries, so these calls must come before
        // atomCount is set to 0 below. When the array is null, a new one is created instead.
        if ((flagsToClear & 2) != 0) {
            charge = clearProperty(charge);
        }
        if ((flagsToClear & 4) != 0) {
            radical = clearProperty(radical);
        }
        if ((flagsToClear & 8) != 0) {
            hybridization = clearProperty(hybridization);
        }
        if ((flagsToClear & 0x10) != 0) {
            massno = clearProperty(massno);
        }
        if ((flagsToClear & 0x20) != 0) {
            implicitHcount = clearProperty(implicitHcount);
        }
        if ((flagsToClear & 0x40) != 0) {
            explicitHcount = clearProperty(explicitHcount);
        }
        if ((flagsToClear & 0x100) != 0) {
            atomMap = clearProperty(atomMap);
        }
        if ((flagsToClear & 0x200) != 0) {
            rgroupId = clearProperty(rgroupId);
        }
        // Parity and chirality share atomStereo, so either flag bit clears it.
        if ((flagsToClear & 0xc00) != 0) {
            atomStereo = clearProperty(atomStereo);
        }
        atomCount = 0;
        bondCount = 0;
        // The new mask decides which properties later addAtom(Smolecule, int) calls copy.
        arrayFlags = aflags;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int getAtomCount() {
        return atomCount;
    }

    @Override
    public final int getBondCount() {
        return bondCount;
    }

    /**
     * Get the number of atoms joining corresponding atom.
     */
    @Override
    public final int getNeighborCount(int atom) {
        return neighborCount[atom];
    }

    /**
     * Get the index of the jth neighboring atom of atom 'atom'.
     */
    @Override
    public final int getNeighbor(int atom, int neighborIndex) {
        return nodeEdgeList[atom][neighborIndex];
    }

    /**
     * Return true if these two atoms are bonded, otherwise false.
     */
    @Override
    public final boolean areNeighbors(int atom1, int atom2) {
        // index() has no cell of its own for i == j (index(2, 2) equals index(3, 0), both 3), so
        // callers must pass distinct atoms.
        return connectionTable[index(atom1, atom2)] != 0;
    }

    /**
     * Get the first atom that defines corresponding bond.
     */
    @Override
    public final int getAtom1(int bondIndex) {
        return bondAtom1[bondIndex];
    }

    /**
     * Get the second atom that defines corresponding bond.
     */
    @Override
    public final int getAtom2(int bondIndex) {
        return bondAtom2[bondIndex];
    }

    @Override
    public int getArrayFlags() {
        return arrayFlags;
    }

    /**
     * Get the nuclear charge of corresponding atom.
     */
    @Override
    public final int getAtomType(int atom) {
        return atomType[atom];
    }

    @Override
    public final Gearch gearch() {
        // Built on first use after each resetCC. The field is transient, so a deserialized
        // molecule also rebuilds it here.
        if (gearch == null) {
            regenGearch();
        }
        return gearch;
    }

    /**
     * Returns the extended atom type of the given atom.
     * @param atomIndex index of the atom in the molecule
     * @see #generateExtendedAtomType
     */
    public final int getExtendedAtomType(int atomIndex) {
        // Valid only after generateExtendedAtomType has filled the array.
        return extendedAtomType[atomIndex];
    }

    /**
     * Returns true if it is possible to map the two atoms according to their
     * extended atom types.
     * @param atomIndex index of the atom in the molecule
     * @param extendedTypeOfOtherAtom extended type of some other atom we
     *  want to map
     */
    public boolean matchingExtendedAtomType(int atomIndex,
                                            int extendedTypeOfOtherAtom) {
        // The test is exact equality, so the atom type and every packed neighbor count must agree.
        int eta1 = extendedAtomType[atomIndex];
        int eta2 = extendedTypeOfOtherAtom;
        return eta1 == eta2;
    }

    /**
     * Get the type of corresponding bond.
     */
    @Override
    public final int getBondType(int i) {
        // The low 4 bits hold the bond type (1 to 4 as defined above); higher bits, such as 0x400,
        // carry other flags.
        return bondFlags[i] & 0xf;
    }

    @Override
    public final int getBondFlags(int i) {
        return bondFlags[i];
    }

    @Override
    public final boolean inAtomList(int atom, int atno) {
        // atomLists rows are filled only by init, for atom types 128 and 129, so only such atoms
        // have a list to scan.
        byte[] l = atomLists[atom];
        for (int i = 0; i < l.length; i++) {
            if (l[i] == atno) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the implicit Hydrogen count of the given atom.
     */
    @Override
    public final void setImplicitHcount(int atom, int h) {
        // Unlike setProperty, this creates the array even when the count is zero.
        if (implicitHcount == null) {
            implicitHcount = new byte[atomType.length];
        }
        implicitHcount[atom] = (byte)h;
    }

    /**
     * Get the implicit Hydrogen count of corresponding atom.
     */
    @Override
    public final int getImplicitHcount(int atom) {
        return implicitHcount != null ? implicitHcount[atom] : 0;
    }

    /**
     * Get the sum of the implicit Hydrogen counts of all atoms.
     */
    @Override
    public final int getImplicitHcount() {
        int ihc = 0;
        if (implicitHcount != null) {
            // Sums the whole array, including slots past atomCount.
            for (int a = 0; a < implicitHcount.length; a++) {
                ihc += implicitHcount[a];
            }
        }
        return ihc;
    }

    /**
     * Get the explicit Hydrogen count of the given atom.
     */
    @Override
    public final int getExplicitHcount(int atom) {
        return explicitHcount != null ? (int) explicitHcount[atom] : 0;
    }

    @Override
    public final int getHcount(int atom) {
        return getExplicitHcount(atom) + getImplicitHcount(atom);
    }

    @Override
    public final int getValence(int atom) {
        return valence != null ? valence[atom] : 0;
    }

    @Override
    public final void setValence(int atom, int v) {
        valence = setProperty(valence, atom, v);
    }

    @Override
    public final int getHybridizationState(int atom) {
        return hybridization != null ? (int) hybridization[atom] : 0;
    }

    @Override
    public void setHybridizationState(int atom, int hs) {
        // Writes directly, so the hybridization array must already exist, which allocate ensures
        // when flag 8 is set.
        hybridization[atom] = (byte)hs;
    }

    @Override
    public final int getCharge(int atom) {
        return charge == null ? 0 : charge[atom];
    }

    @Override
    public final void setCharge(int atom, int chg) {
        charge = setProperty(charge, atom, chg);
    }

    @Override
    public final int getMassno(int atom) {
        return massno == null ? 0 : massno[atom];
    }

    @Override
    public final void setMassno(int atom, int m) {
        massno = setProperty(massno, atom, m);
    }

    /**
     * Get the type of radical of corresponding atom.
     */
    @Override
    public final int getRadical(int atom) {
        return radical == null ? 0 : radical[atom];
    }

    /**
     * Set the radical type of corresponding atom.
     */
    @Override
    public final void setRadical(int atom, int rad) {
        radical = setProperty(radical, atom, rad);
    }

    @Override
    public final int getBondIndex(int atom1, int atom2) {
        // A same-atom pair has no cell of its own (see index), so it returns -1, like an absent
        // bond.
        if (atom1 == atom2) {
            return -1;
        }
        return connectionTable[index(atom1, atom2)] - 1;
    }

    @Override
    public final int getBondType(int atom1, int atom2) {
        if (atom1 == atom2) {
            throw new IllegalArgumentException("no a" + atom1 + "-a" + atom2 + " bond");
        }
        // 0 means no bond; otherwise bi - 1 is the bond index.
        int bi = connectionTable[index(atom1, atom2)];
        if (bi != 0) {
            return bondFlags[bi - 1] & 0xf;
        } else {
            throw new IllegalArgumentException("no a" + atom1 + "-a" + atom2 + " bond");
        }
    }

    /**
     * Check if corresponding bond is in a ring.
     */
    public final boolean isRingBond(int atom1, int atom2) {
        // Bit 0x400 is set by init when ring perception marks the bond.
        int bi = connectionTable[index(atom1, atom2)];
        return bi != 0 && (bondFlags[bi - 1] & 0x400) != 0;
    }

    /**
     * Get the value of the specified query property.
     */
    @Override
    public int getQPropAsInt(int k, String name) {
        // Row 0 holds "v" and row 1 holds "H", following QUERY_PROPERTY_NAME; only those names
        // resolve to a row.
        return queryProperty != null ? queryProperty[queryPropertyIndex(name)][k] : 0;
    }

    @Override
    public final int getRgroupId(int atom) {
        return rgroupId == null ? 0 : rgroupId[atom];
    }

    @Override
    public final void setRgroupId(int atom, int rgid) {
        rgroupId = setProperty(rgroupId, atom, rgid);
    }

    @Override
    public final int getParity(int atom) {
        // Parity uses the low 3 bits of atomStereo and chirality uses bits 0x18, so both fit in
        // one byte.
        return atomStereo == null ? 0 : atomStereo[atom] & 7;
    }

    @Override
    public final int getChirality(int atom) {
        return atomStereo == null ? 0 : atomStereo[atom] & 0x18;
    }

    @Override
    public final int getAtomStereo(int atom) {
        return atomStereo == null ? 0 : atomStereo[atom];
    }

    @Override
    public void setAtomStereo(int atom, int stereo) {
        atomStereo = setProperty(atomStereo, atom, stereo);
    }

    /**
     * Values are stored only for type-135 atoms copied by init.
     */
    public String getSGroupId(int atom) {
        return sgroupId == null ? null : sgroupId[atom];
    }

    /**
     * Linear lookup in QUERY_PROPERTY_NAME that returns -1 for an unknown name.
     */
    private int queryPropertyIndex(String qpName) {
        for (int i = 0; i < QUERY_PROPERTY_NAME.length; i++) {
            if (QUERY_PROPERTY_NAME[i].equals(qpName)) {
                return i;
            }
        }
        return -1;
    }

    private void init(Molecule m) {
        int aflags = arrayFlags;
        atomCount = 0;
        bondCount = 0;
        // Hybridization is computed on the source molecule first, so the per-atom copy below reads
        // up-to-date states.
        if ((aflags & 8) != 0) {
            m.calcHybridization();
        }
        // Classification runs on the source molecule before any bond is copied, so the later
        // isRingBond queries use source atom indices.
        if (ringPerception) {
            getBondClassifier().classify(m);
        }
        // Index of each source atom in this molecule; multicenter atoms are skipped.
        int[] newIndex = new int[m.getAtomCount()];
        // Maps each source index to its new index, or to -1 for a multicenter atom; e.g. source
        // types [6, 137, 8] give [0, -1, 1].
        for (int k = 0, n = 0; k < newIndex.length; k++) {
            newIndex[k] = m.getAtom(k).getAtno() != 137 ? n++ : -1;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int atno = a.getAtno();
            // The index this atom will get, read before addAtom increments atomCount.
            short ai = (short) atomCount;
            // 137: multicenter atoms are skipped
            if (atno != 137) {
                addAtom(atno);
                // Atom types 128 and 129 carry an element list, which is stored as bytes.
                if (atno == 128 || atno == 129) {
                    atomLists[ai] = new byte[a.getList().length];
                    for (int j = 0; j < a.getList().length; j++) {
                        atomLists[ai][j] = (byte) a.getList()[j];
                    }
                }
                // R-group (134) and S-group (135) atoms also store their group id or their symbol.
                if (atno == 134 || atno == 135) {
                    copyRSG(m, a, ai);
                }
                // Atom maps are copied only when they are positive.
                if ((aflags & 0x100) != 0 && a.getAtomMap() > 0) {
                    atomMap = setProperty(atomMap, ai, a.getAtomMap());
                }
                // allocate created the hybridization and both H-count arrays when their bits are
                // set, so these are written directly. The remaining properties go through
                // setProperty, which allocates only for nonzero values.
                if ((aflags & 8) != 0) {
                    hybridization[ai] = (byte)a.getHybridizationState();
                }
                if ((aflags & 0x20) != 0) {
                    implicitHcount[ai] = (byte) (a.getImplicitHcount() * 1);
                }
                if ((aflags & 0x40) != 0) {
                    explicitHcount[ai] = (byte)a.getExplicitHcount();
                }
                if ((aflags & 0x10) != 0) {
                    massno = setProperty(massno, ai, a.getMassno());
                }
                if ((aflags & 2) != 0) {
                    charge = setProperty(charge, ai, a.getCharge());
                }
                if ((aflags & 4) != 0) {
                    radical = setProperty(radical, ai, a.getRadical());
                }
                if ((aflags & 0x80) != 0) {
                    valence = setProperty(valence, ai, a.getValence());
                }
                if ((aflags & 0x400) != 0) {
                    // Stereo values are read from the source molecule by source index i, but
                    // stored at the new index ai.
                    int v = m.getParity(i);
                    if (v != 0) {
                        if (atomStereo == null) {
                            atomStereo = new byte[atomType.length];
                        }
                        atomStereo[ai] = (byte)v;
                    }
                }
                if ((aflags & 0x800) != 0) {
                    int v = m.getChirality(i);
                    if (v != 0) {
                        if (atomStereo == null) {
                            atomStereo = new byte[atomType.length];
                        }
                        atomStereo[ai] |= (byte)v;
                    }
                }
                // Query properties are stored for every atom whatever arrayFlags holds, since
                // allocate always creates queryProperty.
                queryProperty[queryPropertyIndex("H")][ai] = (byte)a.getQPropAsInt("H");
                queryProperty[queryPropertyIndex("v")][ai] = (byte)a.getValenceProp();
                // Neighbor lists and bonds are built only when bit 1 is set; otherwise the atoms
                // keep their empty neighbor lists.
                if ((aflags & 1) != 0) {
                    // setting up neighbors for this atom
                    int nb = a.getBondCount();
                    // Counted as they are stored, so a skipped multicenter neighbor leaves no entry.
                    neighborCount[ai] = 0;
                    // Sized to the source bond count; skipped multicenter neighbors leave the tail
                    // of the row unused.
                    nodeEdgeList[ai] = new short[nb];
                    for (int j = 0; j < nb; j++) {
                        MolBond b = a.getBond(j);
                        MolAtom a2 = b.getOtherAtom(a);
                        if (a2.getAtno() != 137) {
                            // Neighbor index in this molecule; the bond classifier ran on the
                            // source molecule, so it takes the source indices.
                            int sj = m.indexOf(a2);
                            short aj = (short) newIndex[sj];
                            nodeEdgeList[ai][neighborCount[ai]++] = aj;
                            // Each bond is seen from both of its ends but is recorded only from
                            // its higher-indexed end. It is therefore stored once, with bondAtom1
                            // < bondAtom2, and bonds are numbered in the order of that end.
                            if (ai > aj) {
                                int f = b.getFlags();
                                // Adds the ring bit 0x400 to the copied bond flags.
                                if (ringPerception && getBondClassifier().isRingBond(sj, i)) {
                                    f |= 0x400;
                                }
                                // Bonds are written here directly rather than through addBond, so
                                // explicitHcount keeps the source atom's value and is not
                                // incremented per hydrogen neighbor.
                                connectionTable[index(aj, ai)] = (short) (bondCount + 1);
                                this.ensureCapacity(atomCount, bondCount + 1);
                                bondAtom1[bondCount] = aj;
                                bondAtom2[bondCount] = ai;
                                bondFlags[bondCount] = f;
                                bondCount++;
                            }
                        }
                    }
                }
            }
        }
        resetCC();
    }

    private void resetCC() {
        gearch = null;
    }

    /**
     * Zero is written only into an existing array, so an all-zero property never allocates. A new
     * array gets the current capacity, nodeEdgeList.length.
     */
    private byte[] setProperty(byte[] propArray, int atomIndex, int propValue) {
        if (propValue == 0) {
            if (propArray != null) {
                propArray[atomIndex] = 0;
            }
            return propArray;
        }
        if (propArray == null) {
            propArray = new byte[nodeEdgeList.length];
        }
        propArray[atomIndex] = (byte) propValue;
        return propArray;
    }

    private short[] setProperty(short[] propArray, int atomIndex, int propValue) {
        if (propValue == 0) {
            if (propArray != null) {
                propArray[atomIndex] = 0;
            }
            return propArray;
        }
        if (propArray == null) {
            propArray = new short[nodeEdgeList.length];
        }
        propArray[atomIndex] = (short) propValue;
        return propArray;
    }

    /**
     * Zeroes the used prefix of an existing array or returns a fresh array of full capacity, so
     * after reset the property always has an array.
     */
    private byte[] clearProperty(byte[] arr) {
        if (arr != null) {
            Arrays.fill(arr, 0, atomCount, (byte) 0);
            return arr;
        } else {
            return new byte[atomType.length];
        }
    }

    private short[] clearProperty(short[] arr) {
        if (arr != null) {
            Arrays.fill(arr, 0, atomCount, (short) 0);
            return arr;
        } else {
            return new short[atomType.length];
        }
    }

    /**
     * Arrays created here are sized by the source atom count, which is at least the capacity
     * because it also counts skipped multicenter atoms.
     */
    private void copyRSG(Molecule m, MolAtom a, int atomIndex) {
        int at = a.getAtno();
        if (at == 134) {
            if (rgroupId == null) {
                rgroupId = new short[m.getAtomCount()];
            }
            rgroupId[atomIndex] = (short) a.getRgroup();
        } else if (at == 135) {
            if (sgroupId == null) {
                sgroupId = new String[m.getAtomCount()];
            }
            sgroupId[atomIndex] = a.getSymbol();
        }
    }

    /**
     * Gives the lower-triangle cell i*(i-1)/2 + j for i > j, and the result is symmetric in its
     * arguments; e.g. index(3, 1) = index(1, 3) = 3*2/2 + 1 = 4. Cell positions do not depend on
     * capacity.
     */
    private int index(int i, int j) {
        return i > j ? i * (i - 1) / 2 + j : j * (j - 1) / 2 + i;
    }

    private int multicenterAtomCount(Molecule m) {
        int mcac = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            mcac += m.getAtom(i).getAtno() == 137 ? 1 : 0;
        }
        return mcac;
    }

    /**
     * Sets the flag mask and zero counts. The charge, radical, mass number, atom map, R-group,
     * stereo and S-group arrays are not touched here; in a new object they start null and are
     * created on the first nonzero write.
     */
    private void allocate(int capacity, int bcapacity, int aflags) {
        arrayFlags = aflags;
        atomCount   = 0;
        bondCount   = 0;
        // n atoms have n*(n-1)/2 distinct pairs, so a capacity of 0 or 1 gives an empty table.
        connectionTable = new short[capacity * (capacity - 1) / 2];
        neighborCount  = new byte[capacity];
        nodeEdgeList   = new short[capacity][4];
        atomType      = new short[capacity];
        atomLists   = new byte[capacity][];
        implicitHcount = (aflags & 0x20) != 0 ? new byte[capacity] : null;
        explicitHcount = (aflags & 0x40) != 0 ? new byte[capacity] : null;
        hybridization = (aflags & 8) != 0 ? new byte[capacity] : null;
        valence = (aflags & 0x80) != 0 ? new byte[capacity] : null;
        // Always allocated, one row per query property name and one column per atom slot.
        queryProperty = new byte[QUERY_PROPERTY_NAME.length][capacity];
        if ((aflags & 1) != 0) {
            bondAtom1 = new short[bcapacity];
            bondAtom2 = new short[bcapacity];
            bondFlags = new int[bcapacity];
        } else {
            bondAtom1 = null;
            bondAtom2 = null;
            bondFlags = null;
        }
    }

    /**
     * When na exceeds capacity, every atom array grows to twice na. For example, adding a 5th atom
     * at capacity 4 gives capacity 10 and a 45-cell connection table.
     */
    private void ensureCapacity(int na, int nb) {
        if (na > atomType.length) {
            int n2 = 2 * na;
            // Old cells are copied to the same positions, which is valid because index() does not
            // depend on capacity.
            connectionTable = grow(connectionTable, n2 * (n2 - 1) / 2);
            neighborCount = grow(neighborCount, n2);
            nodeEdgeList = grow(nodeEdgeList, n2, 4);
            atomType = grow(atomType, n2);
            atomLists = grow(atomLists, n2);
            // grow returns null for null input, so arrays that are created lazily stay absent.
            implicitHcount = grow(implicitHcount, n2);
            explicitHcount = grow(explicitHcount, n2);
            hybridization = grow(hybridization, n2);
            valence = grow(valence, n2);
            queryProperty = grow2(queryProperty, n2);
            extendedAtomType = grow(extendedAtomType, n2);
            radical = grow(radical, n2);
            charge = grow(charge, n2);
            massno = grow(massno, n2);
            atomMap = grow(atomMap, n2);
            rgroupId = grow(rgroupId, n2);
            atomStereo = grow(atomStereo, n2);
            sgroupId = grow(sgroupId, n2);
        }
        // Bond arrays grow only if they exist, and they double to 2*nb.
        if (bondFlags != null && nb > bondFlags.length) {
            int n2 = 2 * nb;
            bondAtom1 = grow(bondAtom1, n2);
            bondAtom2 = grow(bondAtom2, n2);
            bondFlags = grow(bondFlags, n2);
        }
    }

    @Override
    public MPropertyContainer properties() {
        // Returns null; this class keeps no property container.
        return null;
    }

    /**
     * Prints to standard output the name, the full symmetric connection matrix with 0 on the
     * diagonal, each atom's neighbor list, and the atom types.
     */
    public void dump() {
        System.out.println("name = " + name);
        for (int i, j, ac = atomCount, i2 = 0; i2 < ac; i2++) {
            i = i2;
            for (int j2 = 0; j2 < ac; j2++) {
                j = j2;
                if (i == j) {
                    System.out.print("0 ");
                } else {
                    System.out.print(connectionTable[index(i, j)] + " ");
                }
            }
            System.out.println();
        }
        System.out.println();

        System.out.println("bondCount = " + bondCount);

        for (int i, j, ac = atomCount, i2 = 0; i2 < ac; i2++) {
            i = i2;
            for (int j2 = 0; j2 < neighborCount[i2]; j2++) {
                j = j2;
                System.out.print(nodeEdgeList[i][j] + ", ");
            }
            System.out.println();
        }
        System.out.println();

        for (int i, ac = atomCount, i2 = 0; i2 < ac; i2++) {
            i = i2;
            System.out.print(atomType[i] + ", ");
        }
    }

    /**
     * Copies into a larger array. Null stays null, so growth never creates an optional property.
     */
    private static int[] grow(int[] arr, int newcapacity) {
        if (arr != null) {
            int[] newarr = new int[newcapacity];
            System.arraycopy(arr, 0, newarr, 0, arr.length);
            return newarr;
        }
        return null;
    }

    private static short[] grow(short[] arr, int newcapacity) {
        if (arr != null) {
            short[] newarr = new short[newcapacity];
            System.arraycopy(arr, 0, newarr, 0, arr.length);
            return newarr;
        }
        return null;
    }

    private static byte[] grow(byte[] arr, int newcapacity) {
        if (arr != null) {
            byte[] newarr = new byte[newcapacity];
            System.arraycopy(arr, 0, newarr, 0, arr.length);
            return newarr;
        }
        return null;
    }

    private static String[] grow(String[] arr, int newcapacity) {
        if (arr != null) {
            String[] newarr = new String[newcapacity];
            System.arraycopy(arr, 0, newarr, 0, arr.length);
            return newarr;
        }
        return null;
    }

    /**
     * Deep-copies each row at its own length. When dim >= 0 it fills the new rows with empty
     * arrays of length dim; null rows stay null.
     */
    private static short[][] grow(short[][] arr, int newcapacity, int dim) {
        if (arr != null) {
            short[][] newarr = new short[newcapacity][];
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] != null) {
                    int n = arr[i].length;
                    newarr[i] = new short[n];
                    System.arraycopy(arr[i], 0, newarr[i], 0, n);
                }
            }
            if (dim >= 0) {
                for (int i = arr.length; i < newcapacity; i++) {
                    newarr[i] = new short[dim];
                }
            }
            return newarr;
        }
        return null;
    }

    /**
     * New rows past the old length stay null, which is how atomLists marks atoms that have no
     * list.
     */
    private static byte[][] grow(byte[][] arr, int newcapacity) {
        if (arr != null) {
            byte[][] newarr = new byte[newcapacity][];
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] != null) {
                    int n = arr[i].length;
                    newarr[i] = new byte[n];
                    System.arraycopy(arr[i], 0, newarr[i], 0, n);
                }
            }
            return newarr;
        }
        return null;
    }

    /**
     * Keeps the number of rows and lengthens each row, unlike the other grow methods, because
     * queryProperty has one row per property and one column per atom.
     */
    private static byte[][] grow2(byte[][] arr, int newcapacity) {
        if (arr != null) {
            byte[][] newarr = new byte[arr.length][newcapacity];
            for (int i = 0; i < arr.length; i++) {
                System.arraycopy(arr[i], 0, newarr[i], 0, arr[i].length);
            }
            return newarr;
        }
        return null;
    }

    /**
     * Shifts elements i+1 to size-1 one place left and puts def in the freed last slot; size must
     * be the count before removal.
     */
    private static void remove(int[] arr, int i, int size, int def) {
        if (arr != null) {
            System.arraycopy(arr, i + 1, arr, i, size - i - 1);
            arr[size - 1] = def;
        }
    }

    private static void remove(short[] arr, int i, int size, int def) {
        if (arr != null) {
            System.arraycopy(arr, i + 1, arr, i, size - i - 1);
            arr[size - 1] = (short) def;
        }
    }

    /**
     * The freed last slot becomes null rather than a default value; removeAtom then puts a fresh
     * row there for nodeEdgeList.
     */
    private static void remove(short[][] arr, int i, int size) {
        if (arr != null) {
            System.arraycopy(arr, i + 1, arr, i, size - i - 1);
            arr[size - 1] = null;
        }
    }

    private static void remove(byte[] arr, int i, int size, int def) {
        if (arr != null) {
            System.arraycopy(arr, i + 1, arr, i, size - i - 1);
            arr[size - 1] = (byte) def;
        }
    }

    private static void remove(byte[][] arr, int i, int size) {
        if (arr != null) {
            System.arraycopy(arr, i + 1, arr, i, size - i - 1);
            arr[size - 1] = null;
        }
    }

    private static void remove(String[] arr, int i, int size) {
        if (arr != null) {
            System.arraycopy(arr, i + 1, arr, i, size - i - 1);
            arr[size - 1] = null;
        }
    }

    /**
     * Regenerates the gearch field.
     */
    protected void regenGearch() {
        // Builds the search object from the current state; gearch() calls this only when the cache
        // is empty.
        gearch = new SmoleculeGearch(this);
    }
}
