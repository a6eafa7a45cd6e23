package beldetia.struc;

import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.moleculeutil.BondCrossingUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the details about the bonds between two
 * atoms forming part of a molecular structure.
 *
 */
@PublicAPI
public class MolBond implements StereoConstants, Serializable {

	private static final long serialVersionUID = 3656012871856958335l;

	public static final double CCLENGTH = 1.54; // length of C-C bond in Angstroms

    // bond types
    public static final int ANY = 0;        // Can correspond to any type
    public static final int TYPE_MASK = 0xf;

    public static final int SINGLE        = 1;
    public static final int DOUBLE        = 2;
    public static final int TRIPLE        = 3;

    public static final int AROMATIC      = 4; // aromatic bond
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int CONJUGATED    = 8;    // part of a conjugated system
    public static final int COORDINATE    = 9;    // coordinate bond
    public static final int HYDROGEN      = 10;

    // Stereochemical bond properties
    public static final int UP            = 0x0010; // atom1 -> atom2 points *out* of page
    public static final int DOWN          = 0x0020; // atom1 -> atom2 points *into* page
    /**
     * WAVY shares both STEREO1 bits, so testing UP or DOWN alone also matches WAVY.
     */
    public static final int WAVY          = UP | DOWN; // EZ or unknown geometry

    // mask for STEREO1
    public static final int STEREO1_MASK  = UP | DOWN;

    public static final int STEREO2_CARE  = 0x0200; // if cares about second parity

    // mask for stereo flags
    public static final int STEREO_MASK   = 0x03f0;

    // bond topology properties
    public static final int TOPOLOGY_RING  = 0x0400; // ring bond
    public static final int TOPOLOGY_CHAIN = 0x0800; // chain bond

    public static final int TOPOLOGY_MASK  = (TOPOLOGY_RING | TOPOLOGY_CHAIN);

    // bond role in reaction
    public static final int RC_REACTING_CENTER    =  0x1000;
    public static final int RC_MAKE_OR_BREAK      =  0x2000;
    public static final int RC_CHANGE             =  0x3000;
    public static final int RC_MAKE_AND_CHANGE    =  0x4000;
    public static final int RC_NOT_CENTER         =  0x5000;
    public static final int RC_NOT_MODIFIED       =  0x6000;
    public static final int RC_UNMAPPED           =  0x7000;

    public static final int REACTING_CENTER_MASK  =  0xf000;// 61440

    // bond set membership [bits 24-29, values are in 0..63]

    public static final int SETSEQ_OFF    = 24;             // known in .mol format as SETSEQ
    /**
     * Also used as the 6-bit mask after shifting by SETSEQ_OFF.
     */
    public static final int SETSEQ_MAX    = 63;             // 0x3f

    public static final int BOLD  = 0x40000000; // bold display
	/**
	 * This sets the sign bit, so the flags go negative when it is set, and a right shift of flags
	 * sign-extends.
	 */
	public static final int HASHED = 0x80000000; // hashed display

    /**
     * These tables are indexed by bond type 0 to 10, so they must keep exactly 11 entries in type
     * order.
     */
    static final int[] NUMELECTRONS     = {2, 2, 4, 6, 3, 3, 2, 4, 2, 2, 0};
    static final int[] NUMELECTRONS_MIN = {2, 2, 4, 6, 3, 2, 2, 3, 2, 2, 0};
    static final int[] NUMELECTRONS_MAX = {6, 2, 4, 6, 3, 4, 3, 4, 2, 2, 0};

    static final boolean[] CAN_BE_CTSINGLE =
    { true, true, false, false, true, false, true, false, false, false, false };

    static final boolean[] CAN_BE_CTDOUBLE =
    { false, false, true, false, false, false, false, true, false, false, false };


    private transient HashMap<String,Object> properties;

    //........... Public Constructors .............................

    /**
     * Constructs a bond between two atoms.
     * @param atom1 an atom
     * @param atom2 another atom
     * @param bondFlags the flags, one of TYPE_*
     * @see #AROMATIC
     * @see #CONJUGATED
     * @see #COORDINATE
     * @see #HYDROGEN
     */
    public MolBond(MolAtom atom1, MolAtom atom2, int bondFlags) {
    	properties = null;
        theAtom1 = atom1;
        theAtom2 = atom2;
        flags = bondFlags;
    }

    /**
     * Makes a copy of a bond, but with new atoms.
     * @param bond the bond to be cloned
     */
    protected MolBond(MolBond bond) {
    	properties = null;
        theAtom1 = bond.getAtom1();
        theAtom2 = bond.getAtom2();
        flags = bond.flags;
        if(bond.properties != null) {
        	properties = (HashMap) bond.properties.clone();
        }
    }

    /** Creates a standard single bond
     *  @param a1 an atom
     *  @param a2 another atom
     */
    public MolBond (MolAtom a1,  MolAtom a2) {
    	this(a1, a2, 1);
    }

    public final MoleculeGraph getParent() { return parentGraph; }

    public void swap() {
        MolAtom tmp = theAtom1; theAtom1 = theAtom2; theAtom2 = tmp; resetGrinv();
    }

    public MolAtom getAtom1() { return theAtom1; }

    public MolAtom getAtom2() { return theAtom2; }

	/**
	 * Given one atom of this bond, returns the other one, or null,
	 * if the given parameter is not one of those.
	 */
	public final MolAtom getOtherAtom(MolAtom oneAtom) {
		if(theAtom1 != oneAtom && theAtom2 != oneAtom) {
			return null;
		}
		return (theAtom1 == oneAtom)?theAtom2:theAtom1;		
	}

    /**
     * Retrieves the calculated length of the bond based on
     *  the coordinates of the atoms it connects.
     */
    public final double getLength() {
        if ((theAtom1 == null) || (theAtom2 == null)) {
            return 0.0;
        }
        MolAtom	a1 = theAtom1;
        MolAtom	a2 = theAtom2;
        double dx = a1.xCoordinate - a2.xCoordinate;
        double dy = a1.yCoordinate - a2.yCoordinate;
        double dz = a1.zCoordinate - a2.zCoordinate;
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

	public final int getFlags() {
		return flags;
	}

	public void setFlags(int newFlags) {
		flags = newFlags;
		resetGrinv();
	}

	/**
	 * Only bits set in mask are replaced. For example, flags 0x13 with newFlags 0x20 and mask 0x30
	 * gives 0x23.
	 */
	public void setFlags(int newFlags, int mask) {
		flags = ((flags & ~mask) | (newFlags & mask));
		resetGrinv();
	}

	public final int getType() {
		return flags & TYPE_MASK;
	}

	public final BondType getBondType() {
		return BondType.values()[getType()];
	}

	/**
	 * Sets the type of the bond to the given value.
	 * @param type the new bond type
	 * @see #ANY
	 * @see #AROMATIC
	 * @see #CONJUGATED
	 * @see #SINGLE_OR_DOUBLE
	 * @see #SINGLE_OR_AROMATIC
	 * @see #DOUBLE_OR_AROMATIC
	 * @see #COORDINATE
	 */
	public void setType(int type) {
		if(BondCrossingUtil.isCrossingBond(this) && beldetia.struc.util.atomutil.MolAtomUtil.hasLeavingGroup(this)) {
			throw new UnsupportedOperationException("Bond type of a crossing bond can not been changed.");
		}
		setLeavingGroupBondType(type);
		int oldType = getType();
		flags = ((flags & ~TYPE_MASK) | (type & TYPE_MASK));
		// only double-capable types keep their cis/trans parity flags
		if (type != 2 && type != SINGLE_OR_DOUBLE && type != DOUBLE_OR_AROMATIC && type != ANY) {
			flags &= ~0x1c0;
		}
		// The valence check and invariant reset only make sense after the bond has been added to a
		// graph.
		if(theAtom1 != null && theAtom2 != null && getParent() != null) { // bond already added to a graph
			theAtom1.valenceCheck();
			theAtom2.valenceCheck();
			resetGrinv();
		}
		// The parent graph is notified only when the type really changes, so re-setting the same
		// type is cheap.
		if(parentGraph != null && oldType != getType()) {
			parentGraph.update(this);
		}
	}

	private void setLeavingGroupBondType(int newType) {
    	MolAtom atom1 = getAtom1();
    	MolAtom atom2 = getAtom2();
    	// An atom that is a LeavingGroupAtom but no longer in its parent does not trigger the
    	// update.
    	if(atom1 instanceof LeavingGroupAtom && atom1.getParent().indexOf(atom1) > -1) {
    		setTypeInAttachmentPoint(atom2, BondType.createBondType(newType));
    		
    	} else if(atom2 instanceof LeavingGroupAtom && atom2.getParent().indexOf(atom2) > -1) {
    		setTypeInAttachmentPoint(atom1, BondType.createBondType(newType));
    	}
	}

	private void setTypeInAttachmentPoint(MolAtom atom, BondType newType) {
    	if(atom instanceof SgroupAtom) {
    		SuperatomSgroup parent = ((SgroupAtom) atom).getSgroup();
    		int apOrder = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(parent, this).getOrder();
	    	parent.setCrossingBondType(apOrder, newType);
    	} else {
    		SuperatomSgroup parent = atom.getAttachParentSgroup() instanceof SuperatomSgroup ? (SuperatomSgroup)atom.getAttachParentSgroup() : null;
    		int apOrder = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(parent, this).getOrder();
    		parent.setCrossingBondType(apOrder, newType);
    	}    	
	}

    /**
     * returns the set sequence number of the bond.
     */
	public final int getSetSeq() {
		// Shifts bits 24 to 29 down, giving a value in 0..63.
		return (flags >> SETSEQ_OFF) & SETSEQ_MAX;
	}

    /**
     * Sets the set sequence number, 0=none.
     */
	public final void setSetSeq(int setSeq) {
		// 0xc0ffffff clears bits 24 to 29. setSeq is masked to 0..63 first, so 64 stores as 0 and
		// does not spill into BOLD.
		flags = (flags & 0xc0ffffff | ((setSeq & SETSEQ_MAX) << SETSEQ_OFF));
	}

	/**
	 * Checks if the bond is of type {@link #CONJUGATED}.
	 */
	public final boolean isConjugated() {
		return getType() == CONJUGATED;
	}

	public final boolean isCoordinate() {
		return getType() == COORDINATE;
	}

	/**
	 * Checks if this bond is a position variation bond.
	 */
	public final boolean isPositionVariation() {
		return !isCoordinate() && (getAtom1().getAtno() == 137 || getAtom2().getAtno() == 137);
	}

	/**
	 * Returns true if the bond representation is bold
	 * @return true for bold, false otherwise
	 */
	public final boolean isBold() {
		return (flags & BOLD) != 0;
	}

	/**
	 * Returns true if the bond representation is a hash
	 * @return true for hash, false otherwise
	 */
	public final boolean isHashed() {
		return (flags & HASHED) != 0;
	}

    /**
     * Calculates the bond order from the bond length.
     * Returns 1 if the atoms are unlikely to form double or triple bonds
     * or if their atomic numbers are outside the known table.
     */
    public int calcOrderFromLength() {
        double r = getLength();
        int atno1 = getAtom1().getAtno();
        int atno2 = getAtom2().getAtno();
        if(atno1 < 0 || atno1 >= 54 || atno2 < 0 || atno2 >= 54) {
        	// atomic numbers outside the table
        	return 1;
        }
        boolean[] exist = MolAtom.IS_BOND_ALLOWED[atno1][atno2];
        // A length below the middle of the 3D lengths of two neighbouring orders gives the higher
        // order.
        if (exist[3]) {		// if possible triple
            if ( r < (desiredLength(atno1, atno2, 2, 3) + desiredLength(atno1, atno2, 3, 3)) / 2 ) {
                return 3;
            }
        } else if (!exist[2]) { // if double is not possible
            return 1;
        }

        if ( r < (desiredLength(atno1, atno2, 1, 3) + desiredLength(atno1, atno2, 2, 3)) / 2 ) {
            return 2;
        }
        return 1;
    }

	/**
	 * Calculates the bond order from the valences, charges and
	 * oxidation numbers of the two atoms.
	 */
    public final int calcOrderFromValence() {
    	int a1 = theAtom1.getAtno();
    	int a2 = theAtom2.getAtno();
    	if(PeriodicSystem.isNobleGas(theAtom1.getAtno()) || PeriodicSystem.isNobleGas(theAtom2.getAtno())) {
    		return 0; // in fact invalid
    	}
    	if(a1 == 1 || a2 == 1) {
    		return 1;
    	}
    	int relneg1 = theAtom1.getRelativeNegativity();
    	int relneg2 = theAtom2.getRelativeNegativity();
    	// When an atom has no relative negativity, it takes the opposite sign of its partner's, so
    	// that the two atoms always play opposite roles.
    	if(relneg1 == 0) {
    		relneg1 = -relneg2;
    	}
    	if(relneg2 == 0) {
    		relneg2 = -relneg1;
    	}
    	int val1 = theAtom1.getValence();
    	int val2 = theAtom2.getValence();
    	int chg1 = theAtom1.getCharge();
    	int chg2 = theAtom2.getCharge();
    	int dorder1; // order change
    	if(relneg1 < 0) { // atom1 is less electronegative than atom2
    		int negox = -MolAtom.negOxOf(a1);
    		dorder1 = chg1 - val1 + negox;
    	} else {
    		int posox = MolAtom.posOxOf(a1);
    		dorder1 = posox - chg1 - val1;
    	}
    	int dorder2; // order change
    	if(relneg2 < 0) { // atom2 is less electronegative than atom1
    		int negox = -MolAtom.negOxOf(a2);
    		dorder2 = chg2 - val2 + negox;
    	} else {
    		int posox = MolAtom.posOxOf(a2);
    		dorder2 = posox - chg2 - val2;
    	}
    	int oldOrder = getType();
    	int newOrder1 = oldOrder + dorder1;
    	int newOrder2 = oldOrder + dorder2;
    	int bad = 0; // wrong atoms bitmap
    	if(newOrder1 < 1 || newOrder1 > 3) {
    		bad |= 0x0001;
    	}
    	if(newOrder2 < 1 || newOrder2 > 3) {
    		bad |= 0x0002;
    	}
    	// Integer division truncates toward zero. For example, proposals 2 and 3 give 2.
    	int meanOrder = (newOrder1 + newOrder2)/2;
    	if(bad == 3) { 			// both are bad
    		if(meanOrder < 1) { // but too low
    			return 1;
    		} else {
    			return 3;
    		}
    	}
    	if(bad == 2) {			// 1st is OK
    		return newOrder1;
    	}
    	if(bad == 1) {			// 2nd is OK
    		return newOrder2;
    	}
    	return meanOrder;
    }

    /**
     * Constructs a bond between two atoms with the current bond being
     *  of the same specification.
     * @param atom1 an atom
     * @param atom2 another atom
     */
    public MolBond cloneBond(MolAtom atom1, MolAtom atom2) {
        // Properties are not carried over to the new bond, only the flags.
        return new MolBond(atom1, atom2, flags);
    }


    /**
     *  Gets the cloned copy of the bond. For clones of
     * bonds connecting two cloned copies of the atoms connected by
     * the original bond, cloneBond() is expected, and the two copies of
     * the bond must connect the two copies of the parent's atom.
     */
    public Object clone() {
        MolBond result = new MolBond(this);
        return result;
    }


	/**
	 * Estimates the length of the bond, based on the atomic
	 * radii of the atoms defining the bond, and for 3D, the type
	 * of the bond (single, double, etc).
	 */
	@Deprecated
	public double getDesiredLength() {
		return getDesiredLength(false);
	}

	/**
	 * Estimates the length of the bond, based on the atomic
	 * radii of the atoms defining the bond, and for 3D, the type
	 * of the bond (single, double, etc).
	 *
	 * @param shortenHbonds
	 * If the b parameter is true, and the graph is 2D, then
	 * if either of the atoms involved in the bond is hydrogen,
	 * the bond is shortened.
	 */
	@Deprecated
	public double getDesiredLength(boolean shortenHbonds) {
    	MoleculeGraph m = getParent();
    	if(m == null) {
    		throw new UnsupportedOperationException("Can't get desired length of a bond without parent");
    	}
		int dim = m.getDim();
		int atno1 = getAtom1().getAtno();
		int atno2 = getAtom2().getAtno();
		if(dim == 2 && shortenHbonds) {
			if(atno1 == 1 || atno2 == 1) {
				return 1.0;
			}
		}
		return desiredLength(atno1, atno2, getType(), dim);
	}

	/**
	 * Lazily initialized 3D bond lengths.
	 *
	 * The first two indices are the atomic numbers of the two atoms
	 * (the table is symmetric), the third index is the bond type
	 * masked with 7.
	 */
	private static double[][][] desiredLengths = null;

	public static double desiredLength(int atno1, int atno2, int type, int dim) {
		// In 2D the length is constant: 1.54 for ordinary bonds and 1.54*4/3 = 2.053 for
		// coordinate and hydrogen bonds.
		if(dim < 3) {
			if(type == COORDINATE || type == HYDROGEN) {
				return CCLENGTH*4/3;
			} else {
				return CCLENGTH;
			}
		}
		// Double-checked lazy init. The table is built fully in a local array and published with a
		// single assignment. The null check is repeated under the class lock so that only one
		// thread builds it.
		double [][][] lengths = desiredLengths;
		if(lengths == null) {
			synchronized (MolBond.class) {
				lengths = desiredLengths;
				if(lengths == null) {
					initDesiredLengths3D();
					lengths = desiredLengths;
				}
			}
		}

		// Out-of-range atomic numbers fall back to carbon, 6, instead of throwing.
		if(atno1 < 1 || atno1 >= lengths.length) {
			// not recognized, use carbon
			atno1 = 6;
		}
		if(atno2 < 1 || atno2 >= lengths[atno1].length) {
			// not recognized, use carbon
			atno2 = 6;
		}

		// The third index is the type masked with 7, so types 8 and up alias lower slots. For
		// example, CONJUGATED (8) uses slot 0.
		return lengths[atno1][atno2][type & 0x7];
	}

	/**
	 * Wedge direction is stored relative to atom1. Seen from atom2, UP and DOWN are exchanged,
	 * while WAVY and none stay the same.
	 */
	public final int getStereo1(MolAtom atom) {
		int f = flags & STEREO1_MASK;
		if (atom == theAtom2) {
			if (f == UP) {
				f = DOWN;
			} else if (f == DOWN) {
				f = UP;
			}
		}
		return f;
	}

	/**
	 * Gets the switchable ligand of the first atom.
	 * @return the atom bound to atom1 that is not atom2
	 * if there are two such atoms, any one is returned.
	 */
	public final MolAtom getCTAtom1() {
		// Returns null when atom1 has no other ligand. With three or more ligands, which one is
		// returned depends on ligand order.
		MolAtom a = null;
		if (theAtom1.getBondCount() > 1) {
			a = theAtom1.getLigand(0);
			if (a == theAtom2) {
				a = theAtom1.getLigand(1);
			}
		}
		return a;
	}

	/**
	 * Gets the switchable ligand of the second atom.
	 * @return the atom bound to atom2 that is not atom1
	 * if there are two such atoms, any one is returned.
	 */
	public final MolAtom getCTAtom4() {
		MolAtom a = null;
		if (theAtom2.getBondCount() > 1) {
			a = theAtom2.getLigand(0);
			if (a == theAtom1) {
				a = theAtom2.getLigand(1);
			}
		}
		return a;
	}

	/**
	 * Only the parity bits 0x1c0 are replaced. They are first converted to the default ligand
	 * frame so that stored flags do not depend on which ligands the caller chose.
	 */
	public void setStereo2Flags(MolAtom atom1, MolAtom atom4, int stereo2) {
		stereo2 &= 0x1c0;
		stereo2 = transformCT(atom1, atom4, stereo2);
		flags = (flags & ~0x1c0) | stereo2;
		resetGrinv();
	}

	/**
	 * Rewrites the cis/trans bits (0xc0) so that they refer to the default reference ligands from
	 * getCTAtom1 and getCTAtom4 instead of the given ones. Each swapped reference ligand flips 64
	 * into 128 and back. Bits outside 0xc0, such as 0x100, pass through unchanged.
	 */
	public int transformCT(MolAtom atom1, MolAtom atom4, int f) {
		int ct = f & 0xc0;
		if (ct == 128 || ct == 64) {
			MolAtom a10 = getCTAtom1();
			MolAtom a40 = getCTAtom4();
			// The caller may pass the ligands in the opposite order, so they are swapped when
			// atom1 is not a neighbour of the first bond atom.
			if (!getAtom1().isBoundTo(atom1) || !getAtom2().isBoundTo(atom4)) {
				MolAtom t = atom1;
				atom1 = atom4;
				atom4 = t;
			}
			// When both ends report the same reference atom, as in a three-membered ring, the
			// parity flips only if exactly one of the given ligands is that atom.
			if (a10 == a40 ) {
				if (atom1 == a10 && atom4 != a10 || atom1 != a10 && atom4 == a10) {
					ct ^= 0xc0;
				}
			} else {
				if (a10 != atom1) {
					ct ^= 0xc0;
				}
				if (a40 != atom4) {
					ct ^= 0xc0;
				}
			}
		}
		return (f & ~0xc0) | ct;
	}

	/**
	 * Uses the default reference ligands, so the result is comparable with flags stored by
	 * setStereo2Flags.
	 */
	public int calcStereo2() {
		return calcStereo2(getCTAtom1(), getCTAtom4());
	}

	public int calcStereo2(MolAtom atom1, MolAtom atom4) {
		MolAtom atom2 = theAtom1;
		MolAtom atom3 = theAtom2;
		return calcStereo2(atom1, atom2, atom3, atom4);
	}

	// relative tolerance below which the geometry is treated as undefined
	private static final double UUC2ERR = 5.77e-05;

	/**
	 * Returns 64 or 128 from the sign of a dihedral-style product of the bond vectors 1-2, 2-3 and
	 * 3-4. It returns 192 when the squared product falls below UUC2ERR times the squared norms,
	 * meaning near-collinear or near-planar-ambiguous geometry. It returns 0 if any atom is null.
	 */
	public static int calcStereo2(MolAtom atom1, MolAtom atom2, MolAtom atom3, MolAtom atom4) {
		if (atom1 == null || atom2 == null || atom3 == null || atom4 == null) {
			return 0;
		}
		double b0, b1, b2, b3, v0,v1,v2,w0,w1,w2;
		double l0,l2,n0,n1,n2;
		double scalar, normsq;
		v0 = atom1.xCoordinate - atom2.xCoordinate;
		v1 = atom1.yCoordinate - atom2.yCoordinate;
		v2 = atom1.zCoordinate - atom2.zCoordinate;
		w0 = atom3.xCoordinate - atom2.xCoordinate;
		w1 = atom3.yCoordinate - atom2.yCoordinate;
		w2 = atom3.zCoordinate - atom2.zCoordinate;
		n0 = atom4.xCoordinate - atom3.xCoordinate;
		n1 = atom4.yCoordinate - atom3.yCoordinate;
		n2 = atom4.zCoordinate - atom3.zCoordinate;
		b0 = v0 * w0 + v1 * w1 + v2 * w2;
		b1 = v0 * n0 + v1 * n1 + v2 * n2;
		b2 = w0 * w0 + w1 * w1 + w2 * w2;
		b3 = w0 * n0 + w1 * n1 + w2 * n2;
		// scalar equals (v·w)(w·n) - (v·n)|w|², which is zero when v and n are parallel after
		// projecting out w.
		scalar = b0*b3 - b1*b2;
		l0 = v0*v0 + v1*v1 + v2*v2;
		l2 = n0*n0 + n1*n1 + n2*n2;
		normsq = b2*b2*l0*l2;
		return scalar*scalar<normsq*UUC2ERR ? 192 :scalar > 0 ? 64 : 128 ;
	}

	/**
	 * Cycles through the wedge states UP, DOWN and none.
	 *  @return true if there is a sensible stereo parity
	 */
	public boolean stepWedge() {
		// The cycle is UP, then DOWN, then none, then UP again. WAVY counts as none and becomes
		// UP.
		if ( (flags & STEREO1_MASK) == UP) {
			setFlags(DOWN, STEREO1_MASK);
		} else if ( (flags & STEREO1_MASK) == DOWN) {
			setFlags(0, STEREO1_MASK);
			return false;
		} else {
			setFlags(UP, STEREO1_MASK);
		}
		return true;
	}

	/**
	 * Returns the query string of the bond, null for plain bonds.
	 */
	public String getQuerystr() {
		return null;
	}

	public boolean haveEqualProperties(MolBond b) {
		return flags == b.flags;
	}

	/**
	 * return true if this would override e
	 */
	protected boolean overridesAtMerge(MolBond e) {
		int t = getType();

		if(t == MolBond.AROMATIC) { // highest priority
			return true;
		} else if(t < MolBond.AROMATIC) {
			int t2 = e.getType();
			return (t>=t2);
		}
		return false;
	}

	public final boolean isQuery() {
		int bFlags = getFlags();
		int bType  = getType();
		String qs  = getQuerystr();

		// A bond is not a query only when it has a concrete type (1 to 4, or coordinate), no
		// topology bits, no STEREO2_CARE, and no query string other than "NONAROMATIC".
		return !(
			(bType>=1 && bType<=MolBond.AROMATIC || bType == MolBond.COORDINATE) &&
					(bFlags & 0x0C00) == 0 && (bFlags & 0x0200) == 0 &&
					(qs == null || qs.equals("NONAROMATIC")));
	}

    //... Geometric properties .....................

    public boolean isCollinear(MolAtom atom) {
        return DPoint3.isCollinear(theAtom1.getLocation(),
        		theAtom2.getLocation(), atom.getLocation());
    }

    /**
     * Fills 118x118x8 entries with sums of covalent radii per type, then overrides some measured
     * pairs. The overrides are written only for i<j, so they must come before the mirroring loop.
     */
    private static void initDesiredLengths3D() {
    	double[][][] blens3 = new double[118][118][8];
		// sums of covalent radii
		for(int k = 0; k < 8; k++) {
			for(int i = 0; i < blens3.length; i++) {
				double l1 = MolAtom.covalentRadiusOf(i,k);
				blens3[i][i][k] = l1+l1;
				for(int j = i+1; j < blens3[i].length; j++) {
					double l2 = MolAtom.covalentRadiusOf(j,k);
					blens3[i][j][k] = l1 + l2;
				}
			}
		}
		blens3[1][1][1] = 0.74;
		blens3[1][6][1] = 1.09;
		blens3[1][7][1] = 1.01;
		blens3[1][17][1] = 1.27;
		blens3[1][35][1] = 1.41;
		blens3[1][53][1] = 1.61;

		blens3[7][7][1] = 1.45;
		blens3[8][8][1] = 1.48;
		blens3[8][8][2] = 1.21;
		blens3[9][9][1] = 1.42;
		blens3[6][7][2] = 1.32;
		blens3[6][7][3] = 1.16;

		// mirror them
		for(int i = 0; i < blens3.length; i++) {
			for(int j = i+1; j < blens3[i].length; j++) {
				for(int k = 0; k < blens3[i][j].length; k++) {
					blens3[j][i][k] = blens3[i][j][k];
				}
			}
		}
		desiredLengths = blens3;
    }

	/**
	 * Writes stream format version 4. Every bit layout here must stay in step with readObject. The
	 * flags are re-encoded into compact stereo and extra codes instead of writing the raw int.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeByte(4); // stream format version
		oos.writeObject(getAtom1());
		oos.writeObject(getAtom2());
		oos.writeInt(index);
		oos.writeObject(parentGraph);
		int f = getFlags();
		byte stereo = 0;
		if((f & UP) != 0) {
			stereo |= 0x0001;
		}
		if((f & DOWN) != 0) {
			stereo |= 0x0002;
		}
		if((f & 0x0080) != 0) {
			stereo |= 0x0004;
		}
		if((f & 0x0040) != 0) {
			stereo |= 0x0008;
		}
		if((f & 0x0100) != 0) {
			stereo |= 0x0010;
		}
		if((f & STEREO2_CARE) != 0) {
			stereo |= 0x0020;
		}
		int extra = 0;
		if((f & TOPOLOGY_RING) != 0) {
			extra |= 0x0001;
		}
		if((f & TOPOLOGY_CHAIN) != 0) {
			extra |= 0x0002;
		}
		if((f & BOLD) != 0) {
			extra |= 0x0004;
		}
        // Type 8 and type 9 are stored both in the low type bits and as extra bits. Older readers
        // rebuild the type by OR-ing these bits into it.
        int type = f & TYPE_MASK;
        if(type == CONJUGATED) {
        	extra |= 0x0008;
        }
		// Coordinate bond
		if(type == COORDINATE) {
			extra |= 0x0010;
		}
		// reaction center flag
		if((f & REACTING_CENTER_MASK) != 0) {
			int rc = f & REACTING_CENTER_MASK;
			if(rc == RC_CHANGE) {
				extra |= 0x0020;
			} else if(rc == RC_MAKE_AND_CHANGE) {
				extra |= 0x0040;
			} else if(rc == RC_MAKE_OR_BREAK) {
				extra |= 0x0060;
			} else if(rc == RC_NOT_CENTER) {
				extra |= 0x0080;
			} else if(rc == RC_NOT_MODIFIED) {
				extra |= 0x0100;
			} else if(rc == RC_REACTING_CENTER) {
				extra |= 0x0120;
			} else if(rc == RC_UNMAPPED) {
				extra |= 0x0140;
			}
		}
		if((f & HASHED) != 0) {
			extra |= 0x0200;
		}
		int setseq = getSetSeq();
		// A bond with no stereo, extra or set sequence is written as the type byte alone.
		// Otherwise the 0x80 bit tells the reader that a control byte follows, and the control
		// byte lists which blocks come next.
		if(stereo == 0 && extra == 0 && setseq == 0) {
			oos.writeByte(type);
		} else {
			oos.writeByte(type | 0x80);
			int control = 0x00;
			if(stereo != 0) {
				control |= 0x01;
			}
			if(extra != 0) {
				control |= 0x02;
			}
			if(setseq != 0) {
				control |= 0x04;
			}
			oos.writeByte(control);
			if((control & 0x01) != 0) {
				oos.writeByte(stereo);
			}
			if((control & 0x02) != 0) {
				oos.writeInt(extra);
			}
			if((control & 0x04) != 0) {
				oos.writeInt(setseq);
			}
		}
		// A null map and an empty map are both written as size 0, and both read back as null.
		if(properties != null) {
			int size = properties.size();
			oos.writeInt(size);
			for(Map.Entry<String, Object> e : properties.entrySet()) {
				oos.writeObject(e.getKey());
				oos.writeObject(e.getValue());
			}
		} else {
			oos.writeInt(0);
		}
	}
	
    /**
     * Walks up from atom1's graph through every enclosing parent, invalidating each one's graph
     * invariants. It does nothing when atom1 is null or has no parent.
     */
    void resetGrinv() {
    	MolAtom a = theAtom1;
    	if(a != null) {
        	MoleculeGraph p = a.getParent();
        	if(p != null) {
        		do {
        			p.incGrinvCC(false);
        			p = p.getParent();
        		}
        		while(p != null);
        	}
    	}
    }

    transient MolAtom theAtom1;
    transient MolAtom theAtom2;

    transient int index = 0;

	/** the graph ptr of the bond */
	private transient MoleculeGraph parentGraph;
    
    private transient int flags;

    void setAtom1(MolAtom node) {
        theAtom1 = node;
    }

    void setAtom2(MolAtom node) {
        theAtom2 = node;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int i) {
        index = i;
    }
    
    void setParent(MoleculeGraph g) {
    	parentGraph = g;
    }
    
	/**
	 * Gets the synchronization lock.
	 */
	protected final Object getLock() {
		// Unattached bonds lock on themselves, and attached bonds share the lock of their graph.
		MoleculeGraph p = parentGraph;
		return (p != null)?p.getLock():this;
	}
	
	/**
	 * Reads the layout written by writeObject: a version byte, both atoms, the index, the parent
	 * graph, then a type byte whose 0x80 bit announces a control byte. Versions above 4 are
	 * rejected.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		int version = ois.readByte();
		if(version > 4) {
			throw new IOException("Cannot deserialize bond with future version ("+version+")");
		}
		theAtom1 = (MolAtom)ois.readObject();
		theAtom2 = (MolAtom)ois.readObject();
		index = ois.readInt();
		parentGraph = (MoleculeGraph)ois.readObject();
		int f0 = ois.readByte();
		int f = f0 & 0x0f; // core bond type, without the control bit
		int control = 0;
		// Versions 0 to 2 have no control byte. Version 0 always carries stereo and extra blocks,
		// and versions 1 and 2 also carry a set-sequence block, so the mask is fixed by version.
		if(version <= 2) {
			control = (version == 0)?0x03:0x07;
		} else {
			if((f0 & 0x80) != 0) {
				control = ois.readByte();
			}
		}
		if((control & 0x01) != 0) {
			byte stereo = ois.readByte();
			if((stereo & 0x01) != 0) {
				f |= UP;
			}
			if((stereo & 0x02) != 0) {
				f |= DOWN;
			}
			if((stereo & 0x04) != 0) {
				f |= 0x0080;
			}
			if((stereo & 0x08) != 0) {
				f |= 0x0040;
			}
			if((stereo & 0x10) != 0) {
				f |= 0x0100;
			}
			if((stereo & 0x20) != 0) {
				f |= STEREO2_CARE;
			}
		}
		if((control & 0x02) != 0) {
			// Versions 0 and 1 store the extra block as a single byte; later versions store an
			// int, matching writeObject.
			int extra = (version <= 1)?ois.readByte():ois.readInt();
			if((extra & 0x01) != 0) {
				f |= TOPOLOGY_RING;
			}
			if((extra & 0x02) != 0) {
				f |= TOPOLOGY_CHAIN;
			}
			if((extra & 0x04) != 0) {
				f |= BOLD;
			}
			if((extra & 0x08) != 0) {
				f |= CONJUGATED;
			}
			if((extra & 0x10) != 0) {
				f |= COORDINATE;
			}
			// The reaction-center codes share bits 0x20 to 0x100 as one 4-bit value, not
			// independent bits. For example, 0x0120 is its own code for RC_REACTING_CENTER, not
			// RC_CHANGE plus RC_NOT_MODIFIED.
			int rcFlags = extra & 0x01e0;
			if(rcFlags > 0) {
				if(0x0020 == rcFlags) {
					f |= RC_CHANGE;
				} else if(0x0040 == rcFlags) {
					f |= RC_MAKE_AND_CHANGE;
				} else if(0x0060 == rcFlags) {
					f |= RC_MAKE_OR_BREAK;
				} else if(0x0080 == rcFlags) {
					f |= RC_NOT_CENTER;
				} else if(0x0100 == rcFlags) {
					f |= RC_NOT_MODIFIED;
				} else if(0x0120 == rcFlags) {
					f |= RC_REACTING_CENTER;
				} else if(0x0140 == rcFlags) {
					f |= RC_UNMAPPED;
				}
			}
			if((extra & 0x0200) != 0) {
				f |= HASHED;
			}
		}
		if((control & 0x04) != 0) {
			int setseq = ois.readInt();
			f |= ((setseq & SETSEQ_MAX) << SETSEQ_OFF);
		}
		// The properties map is only present from version 4 on; older streams leave properties
		// null.
		if(version > 3) {
			int propertiesSize = ois.readInt();
			if(propertiesSize != 0) { 
				properties = new HashMap<String,Object>();
				for(int i = 0; i < propertiesSize; i++) {
					String key = (String)ois.readObject();
					Object value = ois.readObject();
					properties.put(key, value);
				}
			}
		}
		// Going through setFlags, rather than assigning the field directly, also resets the graph
		// invariants of the parents that were just read.
		setFlags(f);
	}

	private static final String[] BONDNAMES =    new String[] {
		"~", "-", "=", "#", ":", "-,=", "-,:", "=,:", "CONJ", "COORD"
	};

    public String toString() {
        // Removes everything up to the last dot of the default Object string, keeping the simple
        // class name and hash.
        String s = super.toString();
        // cut out package name
        int i = s.lastIndexOf('.');
        if(i >= 0) {
        	s = s.substring(i+1);
        }
        StringBuffer sb = new StringBuffer(s);
        sb.append('[');
        sb.append(index);
        sb.append(",");
        int t = getType();
        // BONDNAMES has entries only for types 0 to 9, so HYDROGEN (10) and higher print as
        // "?(n)".
        if(t < BONDNAMES.length) {
        	sb.append(BONDNAMES[t]);
        	sb.append(",");
        } else {
        	sb.append("?(").append(t).append("),");
        }
        int stereo = getFlags() & STEREO1_MASK;
		if (stereo == UP) {
			sb.append("UP");
		} else if (stereo == DOWN) {
			sb.append("DOWN");
		} else if (stereo == WAVY) {
			sb.append("WAVY");
		}
		int setseq = getSetSeq();
		if(setseq != 0) {
			sb.append(",set");
			sb.append(getSetSeq());
		}
        sb.append(']');
        return sb.toString();
	}

	/**
	 * Returns a set view of the mappings contained in this map. 
	 */
	public Set<Map.Entry<String, Object>> propertySet() {
		// Returns a view of a fresh empty map when there are no properties, so changes made
		// through it are not kept.
		if(properties == null) {
			return new HashMap<String, Object>().entrySet();
		}
		return properties.entrySet();
	}
	
	/**
	 * Returns a set view of the keys contained in this map. 
	 */
	public Set<String> propertyKeySet() {
		if(properties == null) {
			return new HashMap<String, Object>().keySet();
		}
		return properties.keySet();		
	}
	
	public boolean containsPropertyKey(String key) {
		if(properties == null) {
			return false;
		}
		return properties.containsKey(key);		
	}
	
	public Object removeProperty(String key) {
		if(properties == null) {
			return null;
		}
		return properties.remove(key);		
	}

	public int propertyCount() {
		if(properties == null) {
			return 0;
		}
		return properties.size();		
	}

	public Object getProperty(String key) {
		if(properties == null) {
			return null;
		}
		return properties.get(key);		
	}

	/**
	 * Puts a key-value mapping. associates the
	 * specified value with the specified key in this map.
	 */
	public void putProperty(String key, Object value) {
		if(properties == null) {
			properties = new HashMap<String,Object>();
		}
		properties.put(key, value);
	}

	/**
	 * Drops the map entirely instead of emptying it. The next putProperty creates a new one.
	 */
	public void clearProperties() {
		properties = null;
	}

	@Deprecated
	public boolean isRemovable() {
		return true;
	}
}
