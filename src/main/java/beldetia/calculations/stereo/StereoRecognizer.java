package beldetia.calculations.stereo;

import beldetia.core.util.BondTable;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

/*
	GrinvFlag
	(0X1) ONE_DB_BOND 
	(0x2) TWO_DB_BOND 
	(0x4) MORE_DB_BOND 
	(0x08) ONE_AROM_BOND	
	(0x10) TWO_AROM_BOND
	(0x20) MORE_AROM_BOND
	(0x40) GRINV_COMMON_RINGBOND_2
	(0x80) GRINV_COMMON_RINGBOND_3
	(0x100) GRINV_MORE_COMMON_IN_RING
	(0x200) FOUR_DIFF_GRINV
	(0x400) THREE_DIFF_GRINV
	(0x800) RIGID
	(0x1000) RINGATOM
*/

/**
 * This class provides the algorithm to get stereocenters
 * (tetrahedral, cis-trans and axial stereo elements) of a structure.
 */
@Deprecated
public final class StereoRecognizer {

	private MoleculeGraph mol=null;

	/**
	 * the active atom indices of the molecules
	 */
	private BitSet activeAtomSet=null;
	
	/**
	 * stereo atom groups of this mol.
	 */
	private ArrayList<int[]> stereoGroup=null;
	
	
	/**
	 * Index of <code>int[]</code> keeping  stereoelement Tetrahedron (TH)	
	 */
	public static final int TH = 1;
	
	/**
	 * Index of <code>int[]</code> keeping  stereoelement CT (C=C)	
	 */
	public static final int CT = 2;


	/**
	 * Index of <code>int[]</code> keeping  stereoelement axis (atropisomer)
	 */
	public static final int AXIAL = 3;

	/**
	 * Value for local_p for odd order in a pivote <br>
	 * <code>int value = 1</code>	
	 */
	public static final int ODD = 1;
	
	/**
	 * Value for local_p for even order in a pivote	<br>
	 * <code>int value = 2</code>	
	 */
	public static final int EVEN = 2;
	
	/**
	 * Value for local_p for odd and even order in a pivote	<br>
	 * <code>int value = 3</code>	
	 */
	private static final int ODDEVEN = 3;
		
	/**
	 * One bond with double bond order	 1
	 */	
	private static final int ONE_DB_BOND = 0x01;

	/**
	 * Two bonds with double bond order	 2
	 */
	private static final int TWO_DB_BOND = 0x02;
	
	/**
	 * More than two bonds with double bond order 4
	 */
	private static final int MORE_DB_BOND = 0x04;
	
	/**
	 * One bond with aromatic order 8
	 */	
	private static final int ONE_AROM_BOND = 0x08;

	/**
	 * Two bonds with aromatic order 16
	 */	
	private static final int TWO_AROM_BOND = 0x10;

	/**
	 * More than two bonds with aromatic order 32
	 */	
	private static final int MORE_AROM_BOND = 0x20;


	/**
	 * Atom at the start is useing a wedge or a hash bond
	 * 64
	 */
	private static final int HASWEDGE = 0x40;

	
	/**
	 * 64 Two neibours only in one invarian class
	 */
	private static final int GRINV_COMMON_RINGBOND_2 = 0x40;

	
	/**
	 * 128
	 */
	private static final int GRINV_COMMON_RINGBOND_3 = 0x80;

	
	/**
	 * More than 1 equivalent sets with 2 members in the same
	 * invariant class.
	 * <code>GRINV_MORE_COMMON_IN_RING = 256</code>
	 */
	private static final int GRINV_MORE_COMMON_IN_RING = 0x100;
	
	
	/**
	 * 
	 * 4 neibours in different invariant class
	 */
	private static final int FOUR_DIFF_GRINV = 0x200;
	

	/**
	 * 3 neibours in different invariant classes
	 */
	private static final int THREE_DIFF_GRINV = 0x400;
	
	
	/**
	 * 2048
	 */
	private static final int RIGID = 0x800;

	
	/**
	 * 4096
	 */
	private static final int RINGATOM = 0x1000;
	
	
	
	
	/**
	 * The threshold (on the square of the determinant) for determining whether the three
	 * vectors are planar. It is depend on lengths of the vectors (ax^2+ay^2+az^2)*(bx^2+by^2+bz^2)*(cx^2+cy^2+cz^2).
	 */
	private static final double DET2_THRESHOLD = 1.0e-16;
	
	
	
	/**
	 * Analyzes the molecule graph to store the stereo groups.
	 * 
	 * @param m molecule to be analyzed
	 * @return false if the molecule has no 2D or 3D coordinates, true otherwise
	 * @see #getStereoDefinitions()
	 * @see #getActiveAtoms()
	 */
	public boolean calculateStereoAtoms(MoleculeGraph m){	
		int ac=m.getAtomCount();
		this.activeAtomSet=null;
		this.stereoGroup=new ArrayList<int[]>();
		// Molecules without 2D or 3D coordinates give an empty list and a null active set, which
		// the getters turn into empty results.
		if (m.getDim()<2) {//to avoid structures with no dimension, no real stereocenter coming from there
			return false;	
		}
		initialize(m);
		final int[] grinv= new int[ac];
		final int[] atomFlags= new int[ac];
		final BitSet possActiveAtomSet=getActiveAtoms(mol,grinv,atomFlags);
		generateDescriptorPairs( possActiveAtomSet,grinv,atomFlags);
		this.activeAtomSet=keepUsedAtoms(possActiveAtomSet,stereoGroup);
		return true;	
	}
	
	

	/**
	 * Stores an aromatized clone of the molecule.
	 * 
	 * @param m to be analyzed
	 * The original object will not be changed.
 	 */
	private void initialize(MoleculeGraph m) {
		// Work is done on an aromatized clone so the caller's molecule is unchanged; every index
		// refers to the clone, which keeps the atom order.
		mol=m.clone();	
		mol.aromatize();	
	}


	/**
	 * Returns the stereo descriptors found by the last
	 * {@link #calculateStereoAtoms(MoleculeGraph)} call.
	 *
	 * @return <code>int[][]</code>  array of the stereo descriptors of a molecule<br>
	 *         <code> |stereo type|local P|atom_index1|...| </code>
	 *         An empty <code>int[0][0]</code> is returned in case of no calculation
	 *         	 
	 * @see #calculateStereoAtoms(MoleculeGraph)
	 * @see #getActiveAtoms()
	 */

	public int[][] getStereoDefinitions() {
		// Before any call stereoGroup is null; after a call without coordinates it is an empty
		// list.
		return stereoGroup==null?new int[0][0]:stereoGroup.toArray(new int[stereoGroup.size()][]);
	}


	/**
	 * Active atom bitset  <code>BitSet</code>  of the molecule.
	 *	 
	 * @return active atom <code>BitSet</code> of the molecule,
	 *       empty <code>Bitset</code> in case of no calculation
	 * 
	 * @see #calculateStereoAtoms(MoleculeGraph)
	 * @see #getStereoDefinitions()
	 */
	
	 public BitSet getActiveAtoms() {
		return activeAtomSet==null?new BitSet(0):activeAtomSet;
	}
	
	
	
	/**
	 * Keeps only the atoms that are used by the CT, Axial or TH stereo definitions.
	 * 
	 * @param aas atomset having potential stereocenters, cleared and reused
	 * @param sg stereo groups
	 * @return <code>BitSet</code> having only stereocenter atoms
	 */
	
	private static BitSet keepUsedAtoms(final BitSet aas,
			  final ArrayList<int[]> sg) {
		// The candidate set is cleared and reused as the result. Stereo groups found in
		// biphenilNonTH also put their axis atoms here.
		aas.clear();
		for (final int[] is : sg) {
			switch (is[0]) {
			case TH:
				aas.set(is[2]);
				break;
			case CT: case AXIAL:
				aas.set(is[2]);
				aas.set(is[3]);			
				break;
			default:
				System.err.println("no such stereo element");
			}
		}
		return aas;
	}

	
	
	/**
	 * Finds active atoms e.g. potental stereocenters.
	 * 
	 * <ul>
	 * 		<li>Searches all atoms.
	 * 		<li>Excludes all atoms that connected with non stereo bond.
	 * 		<li>Excludes all atoms that have less than 2 or more than 4 bonds
	 * 		<li> Excludes all atoms that have at least three same canonical order at stereo neibors.
	 * </ul>
	 *
	 * @param m molecule to be analyzed. Should not be changed during Active atoms calculation
	 * @param grinv <code>m.getGrinv(grinv, 3)</code> array to be used during Active atoms calculation
	 * @param atomFlags <code>int[] atomFlags = new int[ac]</code> Bitwise int 
	 * 		   for neibhours collecting invariant class status  
	 * @return set of active atoms <code>BitSet</code>
	 * @see #calculateStereoAtoms(MoleculeGraph)
	 * @see #getStereoDefinitions()
	 */
	 private static BitSet getActiveAtoms(
			 final MoleculeGraph m,
			 final int[] grinv,
			 final int[] atomFlags) {
			final int ac=m.getAtomCount();
			final BitSet aSet= new BitSet(ac);
			final int[][] ctab = m.getCtab();			
			final int[] g=new int[4];
			m.getGrinv(grinv, 3);
			for (int i = 0; i < ac; i++) {
				final MolAtom a = m.getAtom(i);
				//Excludes all atoms that have less than 2 or more than 4 bonds
				final int l = a.getBondCount();
				// Only atoms with 2 to 4 bonds are considered; implicit hydrogens are not counted.
				if (l<2 || l>4) {
					continue;
				}
				// Unused slots of g are set to -1 so that threeDifferent sees a fixed four-value
				// array; g is reused between atoms.
				for (int j = l; j < 4; j++) {
					g[j]=-1;
				}
				final int[] an=ctab[i];
				int dbbc=0;//count of double bonds around
				int sabc=0;// counting single and aromatic bonds around stereoatom
				int abc=0;// aromatic count 
			
				boolean nonStereo=false;
				for (int j = 0; j < l; j++) {									
					final MolBond b = a.getBond(j);
					// wedge or hash bond flags
					if ((b.getFlags()&0x30)!=0) {
						atomFlags[i]|=HASWEDGE;
					}
					final int t=b.getType();
					if (t==MolBond.DOUBLE) {
						dbbc++;						
					} else if(t==MolBond.SINGLE) {
						g[sabc++]=grinv[an[j]];
					} else if(t==MolBond.AROMATIC) {
						abc++;
						g[sabc++]=grinv[an[j]];
					} else {
						nonStereo=true;
						break;
					}
				}				
				if (nonStereo) {
					continue;
				}

				if (dbbc==0) {											
					// Three neighbours are active only if no -1 filler remains; threeDifferent
					// then allows at most one equal pair, so the -1 in the fourth slot counts as a
					// distinct fourth neighbour.
					if (sabc==3 && g[0]!=-1 && g[1]!=-1 && g[2]!=-1) {
						if(threeDifferent(g)){
							aSet.set(i);
						}											
					} else if (sabc==4) {
						if(threeDifferent(g)){
							aSet.set(i);
						}											
					}		
				} else if (dbbc==1) {
					// Added, not ored, but the bits are distinct; every atom with a double bond is
					// RIGID, which makes the chain search pass through it.
					atomFlags[i]|=ONE_DB_BOND+RIGID;
					// A double bond atom with one substituent, or two that differ in grinv, can be
					// a cis-trans end.
					if (sabc==1 && g[0]!=-1) {
						aSet.set(i);
					} else if (sabc==2 && g[0]!=g[1]) {
						aSet.set(i);
					}												
				} else if(dbbc==2){
					atomFlags[i]|=TWO_DB_BOND+RIGID;
				} else if(dbbc>2){
					atomFlags[i]|=MORE_DB_BOND+RIGID;
				}
				switch (abc) {
				case 0:
					break;
				case 1:
					atomFlags[i]|=ONE_AROM_BOND;
					break;
				case 2:
					atomFlags[i]|=TWO_AROM_BOND;
					break;				
				default:
					atomFlags[i]|=MORE_AROM_BOND;
					break;
				}
			}
			return aSet;
	 }	

	 
	 
	 
	 /**
	  * Collect the stereo desription groups based on the active atoms:
	  * CT descriptors for double bonds, atropisomeric descriptors for biphenyl-like
	  * structures, TH descriptors and descriptors through rigid structures.
	  *
	 * @param possActAtomSet bitset of the active atoms of the mol
	 * @param grinv <code>m.getGrinv(grinv, 3)</code> array to be used during creating the stereo descriptors.
	 * @param atomFlags array for neibhours collecting invariant class status   
	 * @see #calculateStereoAtoms(MoleculeGraph)
	 * @see #getStereoDefinitions()
	 * @see #getActiveAtoms()
	 */
	 private void generateDescriptorPairs(
			  final BitSet possActAtomSet,
			  final int[] grinv,
			  final int atomFlags[]) {
		 final MoleculeGraph m=this.mol;
		 final int ac =m.getAtomCount();
		 final int[][] ctab= mol.getCtab();
		 // A working copy: atoms are removed as stereo groups claim them, while the original set
		 // still feeds biphenilNonTH and keepUsedAtoms.
		 final BitSet aas=(BitSet) possActAtomSet.clone();
		 final long[] rb= m.getSSSRBondSetInLong();		 
		 // Ring flags must be set before biphenilNonTH, which requires RINGATOM on both axis
		 // atoms.
		 setRingAtoms(rb,atomFlags,m);
		 // Plain double bonds are claimed first, so their atoms leave aas before the TH and
		 // rigid-chain checks.
		 simpleDoubleBondStereo(m,ctab,aas);
		 //getting atropisomer descriptors for biphenil structures
		 final ArrayList<int[]> biphAtrop=biphenilNonTH(m,possActAtomSet,grinv,rb,atomFlags); 
		 this.stereoGroup.addAll(biphAtrop);
		 //	 flag calculation for active atoms by grinv of neighbours
		 final BondTable btab=m.getBondTable();
		 // Flags are completed for every candidate before any descriptor is made.
		 for (int i=aas.nextSetBit(0); i>=0; i=aas.nextSetBit(i+1)) {
			 atomFlags[i]|=calcGrinvDiffs(i,atomFlags[i],ctab[i],grinv,rb,btab);
		 } 					 
		 for (int i=aas.nextSetBit(0); i>=0; i=aas.nextSetBit(i+1)) {
			final int f=atomFlags[i];
			
			 if ((f&FOUR_DIFF_GRINV)!=0) {
				 if (isTHStereo(i,m)) {					
					 addTetrahedralST(i,m,ctab[i],this.stereoGroup);
					 // An atom claimed as tetrahedral is not used again as a pillar.
					 aas.clear(i);					 
				 }
			 } else if((f&ONE_DB_BOND)!=0){
				 final BitSet used=new BitSet(ac);
				 used.set(i);				 
				 locateRigidStrDB(i,m,ctab,atomFlags,stereoGroup,0,aas,rb,used);
			 }
		}		
	 }

	 
  
	 private void setRingAtoms  (final long[] rb, final int[] atomFlags, final MoleculeGraph m) {		 
		 final int bc=m.getBondCount();
		 for (int i = 0; i < bc; i++) {
			if(get(i,rb)){
				final MolBond b=m.getBond(i);			  			 
				final int i1=m.indexOf(b.getAtom1());
				final int i2=m.indexOf(b.getAtom2());
				atomFlags[i1]|=RINGATOM;
				atomFlags[i2]|=RINGATOM;
			}
		}
	 }

	private static void locateRigidStrDB(final int idx,final MoleculeGraph m,	final int[][] ctab,
			final int[] atomFlags,
			final ArrayList<int[]> sg,final int rcount,
			 final BitSet aas,final long[] rb,
			final BitSet used
			) {
		final int[] an=ctab[idx];
		final MolAtom a=m.getAtom(idx);
		for (int j = 0; j < an.length; j++) {			 
			final int a2Idx=an[j];
			final MolBond b=a.getBond(j);
			if (b.getType()==MolBond.DOUBLE) {
				if ((atomFlags[a2Idx]&RIGID)!=0) {
					// Used marks the chain atoms, so the ligand search picks only substituents; it
					// is cleared again after recursion so that other branches can use the atom.
					used.set(a2Idx);
					locateRigidStrThoughDB(a2Idx,idx,m,ctab,atomFlags,
							sg,rcount+1,idx,aas,rb,used);
					used.clear(a2Idx);
				}			
			}
		}			 
	}


	/**
	 * 
	 * @param idx
	 * @param idxFrom 
	 * @param m
	 * @param ctab
	 * @param atomFlags
	 * @param sg
	 * @param rcount ring Counter
	 * @param pillar1
	 * @param aas
	 * @param rb
	 * @param used
	 */
	private static void locateRigidStrThoughDB(final int idx,final int idxFrom,final MoleculeGraph m,	final int[][] ctab,
			final int[] atomFlags,
			final ArrayList<int[]> sg,final int rcount,
			final int pillar1,
			 final BitSet aas,final long[] rb,
			final BitSet used
			) {
		final MolAtom a=m.getAtom(idx);
		final int []an=ctab[idx];
		final int f=atomFlags[idx];
		// One double bond ends the chain here: a non-ring active atom becomes the second pillar,
		// and a ring atom sends the search across the ring.
		if ((f&ONE_DB_BOND)!=0) {
			if ((f&RINGATOM)==0 && aas.get(idx)) {
				final int pillar2=idx;
				used.set(pillar2);
				addTwoPillarStereoGroup(m,ctab,sg,rcount,aas,pillar1,pillar2,used);
			} else if((f&RINGATOM)!=0){			
				locateRigidStrThroughRR(idx,idxFrom,m,ctab,atomFlags,sg,rcount+1,pillar1,aas,rb,used);
			}
		} else if((f&TWO_DB_BOND)!=0){
			for (int j = 0; j < an.length; j++) {
				final int a2Idx=an[j];
				final MolBond b=a.getBond(j);
				//C(=C)=C
				if (a2Idx!=idxFrom && b.getType()==MolBond.DOUBLE &&
						(atomFlags[a2Idx]&RIGID)!=0) {
					used.set(a2Idx);
					locateRigidStrThoughDB(a2Idx,idx,m,ctab,atomFlags,
							sg,rcount+1,pillar1,aas,rb,used);
					used.clear(a2Idx);
				}			
			}
		}
	}
	private static void addTwoPillarStereoGroup(final MoleculeGraph m,final int[][] ctab,
			final ArrayList<int[]> sg,final int rcount,final  BitSet aas,
			final int pillar1,final int pillar2,final BitSet used) {
		// odd count between the pillars gives cis-trans, even count gives axial
		if (rcount%2==1) {
			addStereoGroupCT(pillar1,pillar2,m,ctab,sg,aas,used);
		} else {
			addStereoGroupAxial(pillar1,pillar2,m,ctab,sg,aas,used);
		}
	}
	 
	/**
	 * 
	 * For example, CT with one bond between pillars is  R-C=C-R
	 * @param idx actual atom in a ring
	 * @param idxFrom
	 * @param m actual molceule
	 * @param ctab	working ctab of m
	 * @param atomFlags actual flag structure
	 * @param sg actual stereogroup
	 * @param rcount ring Counter
	 * @param pillar1
	 * @param aas actual active atoms
	 * @param rb
	 * @param used
	 */
	
 	
	private static void locateRigidStrThroughRR(final int idx,final int idxFrom,final MoleculeGraph m,
			final int[][] ctab,
			final int[] atomFlags,
			final ArrayList<int[]> sg,final int rcount,
			final int pillar1,
			final BitSet aas,final long[] rb,final BitSet used
			) {
		final int[] an=ctab[idx];

		// A ring atom needs a third bond to carry the substituent of the pillar.
		if (an.length<3) {
			return;
		}
		
		//  searching the facing nodes of the ring
		final BitSet rFN=locateFacingNodes(idx,idxFrom,used,m,ctab,rb);
		for (int i=rFN.nextSetBit(0); i>=0; i=rFN.nextSetBit(i+1)) {
			if (aas.get(i)) {
				 addTwoPillarStereoGroup(m,ctab,sg,rcount,aas,pillar1,i,used);
			}
		}	
	}
	
	 /**
	  * Collect molecule branches from idx 
	  * to the facing nodes.
	 * <ul>	
	 * <li> Searches all neighbours of an atom.							
	 * <li>If neighbour is not visited before move forward.
	 * <li>If a neibhbour is visited before not following the branch.
	 * </ul>
	  * @param ctab atomconnection table
	  * @param idx to start
	  * @param idxFrom
	  * @param used atoms  already visited
	  * 
	  * @return BitSet BitSet of facing nodes, empty BitSet goes with no facingnodes
	  */
	
	private static BitSet locateFacingNodes(final int idx,final int idxFrom,final BitSet used,
			final MoleculeGraph m,
			final int[][] ctab, final long[] rb) {
		final int l=ctab.length;
		BitSet start= new BitSet(l);
		boolean facingnode=false;
		final int[] nArr=new int[l];
		final BondTable btab=m.getBondTable();	
		// idx and idxFrom are marked used in the caller's set and stay marked, which prunes later
		// searches in the same chain.
		used.set(idx);
		start.set(idx);
		used.set(idxFrom);
		// Breadth-first steps over ring bonds, one shell at a time, until some atom is reached by
		// two paths at once (the far side of the ring) or the front is empty.
		do{
			facingnode=stepBranch(start,used,nArr,ctab,btab,rb);
		} while(!facingnode && start.cardinality()>0);
		// nArr keeps the path counts of the last step; atoms reached by more than one path are the
		// facing nodes.
		final BitSet fn=new BitSet();
		for (int i = 0; i < nArr.length; i++) {
			final int j=nArr[i];
			if (j>1) {
				fn.set(i);
			}
		}	
		return fn;
	}

	

	private static boolean stepBranch(final BitSet start,final BitSet used,
			                  final int[] nArr,
			                  final int[][] ctab,
			                  final  BondTable btab,
			                  final long[] rb) {
		//count of pathes from idx
		//atom with more than one in nArr is facing Node
		boolean hasChiralFacingNode=false;
		Arrays.fill(nArr,0);
		for (int i=start.nextSetBit(0); i>=0; i=start.nextSetBit(i+1)) {
			final int[] an=ctab[i];
			final int l=an.length;
			for (int j = 0; j < l; j++) {
				final int idx=an[j];
				if(!used.get(idx)){
					final int bidx= btab.getBondIndex(i,idx);
					if (!get(bidx,rb)) {
						continue;
					}					
					// An atom reached from two front atoms in the same step gets a count of 2;
					// that marks the facing node.
					nArr[idx]++;			
				}
			}
		}						
		start.clear();
		for (int i = 0, l=nArr.length; i < l; i++) {
			final int pathCount=nArr[i];
			if (pathCount>0) {
				if(pathCount>1){
					hasChiralFacingNode=true;
				}
				// Every atom that was reached is marked used at once, so no shell is visited
				// twice.
				used.set(i);
				start.set(i);
			}								
		}
		return hasChiralFacingNode;
	}

	/**
	 * Add axial stereo definition between two pillar atoms,
	 * depending on the dimension of the molecule.
	 * Numbering of atoms in stereo desriptor representation is started from 0
	 *   
	 * @param pillar1 index of atom1 (<code>int</code>) 
	 * @param pillar2 index of atom2 (<code>int</code>)
	 * @param m 
	 * @param ctab
	 * @param sg stereo groups, the new group is added as
	 * 		localStereo[0]= 3
     *  	localStereo[1]= parity
     *  	localStereo[2]= atom1(pillar)
     *  	localStereo[3]= atom2(pillar)
     *  	localStereo[4]= ligand1  
     *  	localStereo[5]= ligand2   
     *   	localStereo[6]= oligand1 
     *  	localStereo[7]= oligand2 
	 * @param aas
	 * @param used
	 */
	
    private static void addStereoGroupAxial(final int pillar1,final int pillar2,
    		                                        final MoleculeGraph m,final int[][] ctab,
                                                    final ArrayList<int[]> sg, final BitSet aas,final BitSet used) {
    	final int dim=m.getDim();
		switch (dim) {
		case 2:
	    	addStereoGroupAxial2D(pillar1,pillar2,m,ctab,sg, aas, used);
	    	break;
		case 3:
	    	addStereoGroupAxial3D(pillar1,pillar2,m,ctab,sg, aas, used);
	    	break;	
		default:
			System.err.println("Not supported Molecule dimension.");
			break;
		}
      }


	private static void addStereoGroupAxial2D(final int pillar1, final int pillar2, final MoleculeGraph m, final int[][] ctab,
			final ArrayList<int[]> sg, final BitSet aas, final BitSet used) {

		int[] an=ctab[pillar1];
		MolAtom a2=m.getAtom(pillar1);
		int[] anIdx = getFirstOrWedgeLigandIdx(a2,an,used);
		int firstIdx=anIdx[0];
		final int a1Idx=an[firstIdx];
		final int a1OIdx= (anIdx[1]==-1)?-1 : an[anIdx[1]];
		final MolAtom a1=a2.getLigand(firstIdx);
		final MolBond b1=a2.getBond(firstIdx);
		
		an=ctab[pillar2];
		final MolAtom a3=m.getAtom(pillar2);
		anIdx = getFirstOrWedgeLigandIdx(a3,an,used);
		firstIdx=anIdx[0];
		final int a4Idx=an[firstIdx];
		final int a4OIdx= (anIdx[1]==-1)?-1 : an[anIdx[1]];
		final MolAtom a4=a3.getLigand(firstIdx);	
		final MolBond b3=a3.getBond(firstIdx);
		
		final int p= axialParity(a1,a2,a3,a4, b1,b3);
		if (p==0) {
			return;
		}
		final int[] grp=new int[8];
		grp[0]=3;
		grp[1]=p;
		grp[2]=pillar1;
		grp[3]=pillar2;
		grp[4]=a1Idx;
		grp[5]=a4Idx;
		grp[6]=a1OIdx;
		grp[7]=a4OIdx;
		sg.add(grp);
		aas.clear(pillar1);
		aas.clear(pillar2);
	}

	private static void addStereoGroupAxial3D(final int pillar1, final int pillar2, final MoleculeGraph m, final int[][] ctab,
			final ArrayList<int[]> sg, final BitSet aas, final BitSet used) {

		int[] an=ctab[pillar1];
		MolAtom a2=m.getAtom(pillar1);
		int[] anIdx = getFirstLigandIdx(an,used);
		int firstIdx=anIdx[0];
		final int a1Idx=an[firstIdx];
		final int a1OIdx= (anIdx[1]==-1)?-1 : an[anIdx[1]];
		final MolAtom a1=a2.getLigand(firstIdx);
		final MolBond b1=a2.getBond(firstIdx);
		
		an=ctab[pillar2];
		final MolAtom a3=m.getAtom(pillar2);
		anIdx = getFirstLigandIdx(an,used);
		firstIdx=anIdx[0];
		final int a4Idx=an[firstIdx];
		final int a4OIdx= (anIdx[1]==-1)?-1 : an[anIdx[1]];
		final MolAtom a4=a3.getLigand(firstIdx);	
		final MolBond b3=a3.getBond(firstIdx);
		
		final int p= axialParity(a1,a2,a3,a4, b1,b3);
		if (p==0) {
			return;
		}
		final int[] grp=new int[8];
		grp[0]=3;
		grp[1]=p;
		grp[2]=pillar1;
		grp[3]=pillar2;
		grp[4]=a1Idx;
		grp[5]=a4Idx;
		grp[6]=a1OIdx;
		grp[7]=a4OIdx;
		sg.add(grp);
		aas.clear(pillar1);
		aas.clear(pillar2);
	}
  
   private static void addStereoGroupCTDB(final int pillar1,final int pillar2,
            final MoleculeGraph m,final int[][] ctab,
            final ArrayList<int[]> sg, final BitSet aas) {
	   int[] an=ctab[pillar1];
	   MolAtom a2=m.getAtom(pillar1);
	   int[] anIdx = getDBFirstLigandIdx(a2);
	   int firstIdx=anIdx[0];
	   final int a1Idx=an[firstIdx];
	   final int a1OIdx= (anIdx[1]==-1)?-1 : an[anIdx[1]];
	   final MolAtom a1=a2.getLigand(firstIdx);
		
	   an=ctab[pillar2];
	   final MolAtom a3=m.getAtom(pillar2);
	   anIdx = getDBFirstLigandIdx(a3);
	   firstIdx=anIdx[0];
	   final int a4Idx=an[firstIdx];
	   final int a4Oidx= (anIdx[1]==-1)?-1 : an[anIdx[1]];
	   final MolAtom a4=a3.getLigand(firstIdx);
	
	   final int[] grp=new int[8];
	   grp[0]=2;
	   grp[2]=pillar1;
	   grp[3]=pillar2;	
	   grp[4]=a1Idx;
	   grp[5]=a4Idx;
	   grp[6]=a1OIdx;
	   grp[7]=a4Oidx;
	   // calcStereo2 needs the first non-double ligand on each side; the other ligands are stored
	   // only for reference.
	   grp[1]= MolBond.calcStereo2(a1,a2,a3,a4);
	   sg.add(grp);
	   aas.clear(pillar1);
	   aas.clear(pillar2);
   }  
   
   
   /**
    * Add Cis-trans switch definition as stereocenter
    * Numbering of atoms in stereo desriptor representation is started from 0
    *   
    * @param pillar1 index of atom1 (<code>int</code>) 
    * @param pillar2 index of atom2 (<code>int</code>)
    * @param m 
    * @param ctab
    * @param sg stereo groups to add the new group to
    * @param aas
    * @param used
    */

   private static void addStereoGroupCT(final int pillar1,final int pillar2,
           final MoleculeGraph m,final int[][] ctab,
           final ArrayList<int[]> sg, final BitSet aas,final BitSet used) {
	   int[] an=ctab[pillar1];
	   MolAtom a2=m.getAtom(pillar1);
	   int[] anIdx = getFirstLigandIdx(an,used);
	   int firstIdx=anIdx[0];
	   final int a1Idx=an[firstIdx];
	   final int a1OIdx= (anIdx[1]==-1)?-1 : an[anIdx[1]];
	   final MolAtom a1=a2.getLigand(firstIdx);
		
	   an=ctab[pillar2];
	   final MolAtom a3=m.getAtom(pillar2);
	   anIdx = getFirstLigandIdx(an,used);
	   firstIdx=anIdx[0];
	   final int a4Idx=an[firstIdx];
	   final int a4Oidx= (anIdx[1]==-1)?-1 : an[anIdx[1]];
	   final MolAtom a4=a3.getLigand(firstIdx);
	
	   final int[] grp=new int[8];
	   grp[0]=2;
	   grp[2]=pillar1;
	   grp[3]=pillar2;	
	   grp[4]=a1Idx;
	   grp[5]=a4Idx;
	   grp[6]=a1OIdx;
	   grp[7]=a4Oidx;
	   grp[1]= MolBond.calcStereo2(a1,a2,a3,a4);
	   sg.add(grp);
	   aas.clear(pillar1);
	   aas.clear(pillar2);
   }
  /**
   * Return the positions of the ligands that are not visited yet.
   *
   */
	private static int[] getFirstLigandIdx(final int[] an, final BitSet used) {
	   // Holds up to two positions in the neighbour list, not atom indexes; -1 marks an empty
	   // slot. A third unused neighbour throws ArrayIndexOutOfBounds.
	   final int[] idxes=new int[2];
	   Arrays.fill(idxes,-1);
	   final int bc=an.length;
	   int n=0;
	   for (int i=0;i<bc;i++) {
		   final int idx=an[i];
		   if(!used.get(idx)){
			   idxes[n++]=i;
		   }
	   }
	   return idxes;
	}
	
	/**
	 * A wedged ligand is moved to slot 0 and any earlier choice goes to slot 1, so the wedge sets
	 * the 2D parity. More than two free ligands would overflow the array.
	 */
	private static int[] getFirstOrWedgeLigandIdx(final MolAtom a,final int[] an, final BitSet used) {
	   final int[] idxes=new int[2];
	   Arrays.fill(idxes,-1);
	   final int bc=an.length;
	   int n=0;
	   for (int i=0;i<bc;i++) {
		   final MolBond b=a.getBond(i);
		   final int idx=an[i];
		   if(!used.get(idx)){
			   final int f=b.getFlags();
			   // wedge or hash bond flags
			   if ((f&0x30)!=0) {
				   if (n==0) {
					   n++;
				   } else {
					   swap(idxes);
				   }
				   idxes[0]=i;					   
				   continue;
			   }
			   idxes[n++]=i;
		   }
	   }
	   return idxes;
	}
	
	
	 /**
	   * Return 1 or 2 ligands of the atom
	  * on position of non double bonds.
	  *
	  */
	private static int[] getDBFirstLigandIdx(final MolAtom a) {
	   // Positions are taken from the bond list, and callers index ctab with them, so bond order
	   // and ctab order must match.
	   final int[] idxes=new int[2];
	   Arrays.fill(idxes,-1);
	   final int bc=a.getBondCount();
	   int n=0;
	   for (int i=0;i<bc;i++) {
		   final MolBond b=a.getBond(i);
		   if(b.getType()!=MolBond.DOUBLE){
			   idxes[n++]=i;
		   }
	   }
	   return idxes;
	}
	private static void swap(final int[] x) {
		final int v=x[1];
		x[1]=x[0];
		x[0]=v;
	}

	
	/**
	 * Biphenil atropisomeric(stereocenter across non-ring single bond) definition as axis.
	 * Numbering of atoms in stereo desriptor representation is started from 0
	 *   
	 *   
	     @param m 
         @param aas
         @param grinv atom canonical order
         @param rb array containing all ring bonds as bitSet in long[].
         @param atomFlags
         @return ArrayList<int[]> containing all biphenyl atopisomers.
         <code>|3|atropisomer parity|bond atom1|bond atom2 | 4 atom indexes of neibhours</code>
         
	     @see #calculateStereoAtoms(MoleculeGraph)
	     @see #getStereoDefinitions()
	     @see #getActiveAtoms()
         */
	
	private static ArrayList<int[]> biphenilNonTH(final MoleculeGraph m,final BitSet aas,final int[] grinv,final long[] rb,
			                  final int[] atomFlags) {
		final ArrayList<int[]> biphAtrop=new ArrayList<int[]>();
		final int[][] ctab= m.getCtab();
		final int bc= m.getBondCount();
		for (int i=0;i<bc;i++) {
			if (get(i,rb)) {
				//do not care about bonds in a ring
				continue;
			}
			final MolBond b=m.getBond(i);	
			final MolAtom a2=b.getAtom1();
			final int a2idx=m.indexOf(a2);
			final MolAtom a3=b.getAtom2();
			final int a3idx=m.indexOf(a3);			
			if (b.getType()!=MolBond.SINGLE ||
					(atomFlags[a2idx]&RINGATOM)==0 ||
					(atomFlags[a3idx]&RINGATOM)==0 ||
					a2.getBondCount()!=3 ||
					a3.getBondCount()!=3) {
				continue;
			}
			// Layout: [0] aromatic neighbour count, [1],[2] the two ring ligands, [3] up, [4]
			// down, [5] wiggly counts, [6] bond position of the reference ligand.
			final int[] values=new int[]{0,-1,-1,0,0,0,-1};					
			checkAtropAtomLigand(a2,b,ctab[a2idx],values);
			int n=values[0],ligand1=values[1],ligandO1=values[2],ups=values[3],downs=values[4],wiggly=values[5];
			int b1Idx=values[6];
			MolBond b1=(b1Idx==-1)?null:a2.getBond(b1Idx);
			//aromatic neighbours have to be in different equivalence classes
			if (n<=1 || ligand1<0 || ligandO1<0 || grinv[ligand1]==grinv[ligandO1]) {
				continue;
			}
			// Ligands and bond position are reset before the second atom; ups, downs and wiggly
			// keep adding up, so updown below counts wedges on both sides.
			values[1]=-1;
			values[2]=-1;
			values[6]=-1;
			n=0;
			checkAtropAtomLigand(a3,b,ctab[a3idx],values);
			n=values[0];
			final int ligand4=values[1],ligandO4=values[2];
			ups=values[3];
			downs=values[4];
			wiggly=values[5];
			int b3Idx=values[6];
			MolBond b3=(b3Idx==-1)?null:a3.getBond(b3Idx);						
			if (n<=1 || ligand4<0 || ligandO4<0 || grinv[ligand4]==grinv[ligandO4]) {
				continue;
			}
			// counting substituted ortho positions around the bond
			int ortho1=0;
			// Counts ortho ring atoms with a substituent: an aromatic neighbour with more than two
			// bonds.
			for (int j = 0; j < a2.getBondCount(); j++) {
				final MolBond bl=a2.getBond(j);
				if (bl.getType()==MolBond.AROMATIC) {
					final MolAtom o=bl.getOtherAtom(a2);
					if (o.getBondCount()>2) {
						ortho1++;
					}
				}					
			}
			if (ortho1==0) {
				// When one side has no substituted ortho atom, this bond is skipped and the scan
				// goes on with the next bond.
				continue;
			}
			int ortho2=0;
			for (int j = 0; j < a3.getBondCount(); j++) {
				final MolBond bl=a3.getBond(j);
				if (bl.getType()==MolBond.AROMATIC) {
					final MolAtom o=bl.getOtherAtom(a3);
					if (o.getBondCount()>2) {
						ortho2++;
					}
				}					
			}
			if (ortho2==0) {
				continue;
			}
			// At least three ortho substituents are needed in total, since one side must have two
			// and each side has at least one.
			if (ortho1>1 || ortho2>1) {
				final MolAtom a1=m.getAtom(ligand1);
				final MolAtom a4=m.getAtom(ligand4);
				final int updown=ups+downs;
				final int p;
				final int dim=m.getDim();
				// In 2D exactly one wedge near the axis is needed; none or several give no parity.
				if(dim==2 && (updown>1 || updown ==0)){
					p=0;
				} else if (wiggly>0) {
					p=AXIAL;
				} else{
					p=axialParity(a1,a2,a3,a4, b1,b3);
				}
				if(p!=0){
					final int[] grp=new int[8];
					grp[0]=3;
					grp[1]=p;
					grp[2]=a2idx;
					grp[3]=a3idx;
					grp[4]=ligand1;
					grp[5]=ligand4;
					grp[6]=ligandO1;
					grp[7]=ligandO4;
					biphAtrop.add(grp);						
				}
			}
		}
		return biphAtrop;
	}


	private static void checkAtropAtomLigand(final MolAtom a1, final MolBond b,
			                                 final int[] an,final int[] values) {
		int n=1;
		for (int j = 0; j < a1.getBondCount(); j++) {
			final MolBond bl=a1.getBond(j);
			if (b==bl || bl.getType()!=MolBond.AROMATIC) {
				continue;
			}
			final int lidx=an[j];
			values[n++]=lidx;
			if (values[6]==-1) {
				values[6]=j;
			}
			//only bonds starting at a1 are considered
			final int f=getBondFlag(bl,a1,true);
			if (f!=0) {
				if (f==16) {
					values[3]++;
				} else if(f==32) {
					values[4]++;	
				} else {
					values[5]++;
				}
				// A wedged aromatic bond replaces the first aromatic position as the reference
				// bond for axialParity.
				values[6]=j;
				// Puts the wedged ligand in slot 1 when it was found second.
				if (n>2) {
					final int v=values[2];
					values[2]=values[1];
					values[1]=v;
				}
			}
			values[0]++;
			// n is raised past 3 only by a third aromatic neighbour, which the bond-count-3 check
			// in the caller rules out.
			if (n>3) {
				System.err.println("We should not arrive here");
				break;
			}
		}			
	}

	
	
	/**
	 * Calculates the axial parity of the a1-a2-a3-a4 atom chain.
	 * Wedge bonds starting at a2 or a3 set the z-component of the 2D vectors.
 	 *
	 * @param a1 ligand of a2
	 * @param a2 first atom of the axis
	 * @param a3 second atom of the axis
	 * @param a4 ligand of a3
	 * @param b1  bond between a2 and a1
	 * @param b3  bond between a3 and a4
	 * @return local parity <code>int</code>
	 * Code
	 * <ul>
	 * <li> 0 it is not possible to decide
	 * <li> ODD = 1 
	 * <li> EVEN = 2   
	 * <li> unspecified (ODDEVEN) = 3
	 * </ul>
	 * @see MolBond#calcStereo2(MolAtom,MolAtom, MolAtom ,MolAtom) for CT
	 */								
	private static int axialParity(final MolAtom a1,final MolAtom a2,final MolAtom a3,final MolAtom a4, final MolBond b1,final MolBond b3) {
		final DPoint3 v1=new DPoint3(a2.getX()-a1.getX(),a2.getY()-a1.getY(),a2.getZ()-a1.getZ());
		final DPoint3 v2=new DPoint3(a2.getX()-a3.getX(),a2.getY()-a3.getY(),a2.getZ()-a3.getZ());
		final DPoint3 v3= new DPoint3(a3.getX()-a4.getX(),a3.getY()-a4.getY(),a3.getZ()-a4.getZ());
		// The dimension is taken from the coordinates: if every z difference is 0 the vectors are
		// planar, and only wedge flags below can give them a z part.
		final int dim=(v1.z==0 && v2.z==0 && v3.z==0)?2:3;
		int f=getBondFlag(b1,a2,true);
		// A wedge sets the z part only when the vector is flat, so real 3D coordinates win over
		// the drawn wedge. Up gives +1, down gives -1, and any other flag (wiggly) returns 3,
		// unspecified.
		if (f!=0 && v1.z==0) {
			if (f==16) {
				v1.z=1;
			} else if(f==32) {
				v1.z=-1;
			} else {
				return 3;
			}
		}
		f=getBondFlag(b3,a3,true); 
		if (f!=0 && v3.z==0) {
			if (f==16) {
				v3.z=1;
			} else if(f==32) {
				v3.z=-1;
			} else {
				return 3;
			}
		}
		
		int p=determinantToParity(v1.x,v1.y,v1.z,v2.x,v2.y,v2.z,v3.x,v3.y,v3.z,dim);
		// An undecidable determinant (3) becomes 0, so the callers drop the axis, while the wiggly
		// path above still returns 3.
		p=(p==3)?0:p;
		return p;
	}


	/**
	 * Only S, P and N centers may carry double bonds; any other atom with a double bond is not
	 * tetrahedral.
	 */
	private static boolean isTHStereo(final int idx, final MoleculeGraph m) {
		final MolAtom a=m.getAtom(idx);
		final int atno=a.getAtno();
		// sulfur, phosphorus or nitrogen
		final boolean centerS=atno ==16 || atno ==15  || atno ==7;		
		final int l=a.getBondCount();
		int dbbc=0;
		for (int i = 0; i < l; i++) {
			final MolBond b=a.getBond(i);
			final int t=b.getType();
			if (t==MolBond.DOUBLE){				
				dbbc++;
				if (!centerS) {
					return false;
				}
				final MolAtom n=a.getLigand(i);
				// At most two double bonds are allowed, and each partner must be terminal or
				// charged; a neutral partner with more bonds rejects the center. The && binds
				// tighter than the ||.
				if (dbbc>2 || n.getBondCount()!=1 && n.getCharge()==0) {
					return false;
				}
			} else if(t>2){
				return false;
			}			
		}
		return true;
	}

	/**
	 * Generate stereoinformation of a tetrahedral center
	 * @param idx index of the center atom
	 * @param m m to gather stereo information of.
	 * @param an neighbours indexes
	 * @param strg stereo atom groups list to add the actual group.	
	 * 
	 * @see #getStereoDefinitions()
	 */	
	private static void addTetrahedralST(final int idx,final MoleculeGraph m, final int[] an,
			final ArrayList<int[]> strg) {
		final MolAtom a=m.getAtom(idx);
		final int bc=a.getBondCount();
		// The local parity from MoleculeGraph is stored as it is; 0 means no tetrahedral group is
		// made.
		final int p = m.getLocalParity(idx);
		if (p==0) {
			return;
		}
		// Three header slots plus one per neighbour: type, parity, center, then neighbour indexes
		// in ctab order.
		final int[] g=new int[bc+3];	
		g[0]=1;
		// p =ODD=1  
		// p =EVEN=2  
		// p =ODDEVEN (unknown)=3  
		g[1]=p;
		g[2]=idx;
		
		for (int i = 0; i < an.length; i++) {		
			g[3+i]=an[i];				
		}	
		strg.add(g);	
	}


	private void simpleDoubleBondStereo(final MoleculeGraph m,final int[][] ctab,
			                            final BitSet aas) {
		//CT groups for double bonds having both atoms active
		final int bc=m.getBondCount();
		for (int i = 0; i < bc; i++) {										
			final MolBond b = m.getBond(i);
			final int t = b.getType();
			if (t!= MolBond.DOUBLE) {
				continue;
			}
			final MolAtom a2 = b.getAtom1();
			final int a2idx = m.indexOf(a2);
			final MolAtom a3 = b.getAtom2();
			final int a3idx = m.indexOf(a3);		
			if (aas.get(a2idx)  && aas.get(a3idx) ) {
				addStereoGroupCTDB(a2idx,a3idx,m,ctab,stereoGroup,aas);
			}
		}
	}
	
	
	private static int calcGrinvDiffs(final int idx, final int atomFlag, final int[] an,final int[] grinv,
			                          final long[] rb,final BondTable btab) {
		// A marker that can never be a grinv class; it records that equal neighbour pairs occur in
		// more than one class.
		final int MORE_COMMON_GRINV=-5;
		int f=0;		
		// n starts at the number of stereo neighbours (3 when one neighbour is across the double
		// bond) and drops by one for each equal pair. Example: 4 neighbours with classes 5,5,7,9
		// give n=3, so THREE_DIFF_GRINV.
		int n=((atomFlag & ONE_DB_BOND)!=0)?3:4;
		int commonRB=0;		
		int commonGrinv=-1;
		boolean ra=false;
		final int l=an.length;
		for (int i = 0; i < l; i++) {
			final int v1=grinv[an[i]];
			int bidx= btab.getBondIndex(idx,an[i]);
			final boolean rb1=get(bidx,rb);
			ra|=rb1;
			// An unset invariant (-1) on an atom with fewer than four bonds means no flags at all,
			// not even the ring flags.
			if (v1==-1 && l<4) {
				return 0;
			}
			for (int j = i+1; j < l; j++) {
				final int v2=grinv[an[j]];
				bidx= btab.getBondIndex(idx,an[j]);
				final boolean rb2=get(bidx,rb);
				ra|=rb2;
				if (v1==v2) {
					n--;
					// Counts equal pairs where both bonds lie in a ring, as in a ring atom whose
					// two ring neighbours are equivalent.
					if (rb1 && rb2) {
						commonRB++;
					}
					if(commonGrinv==-1){
						commonGrinv=v1;			
					} else if(commonGrinv!=v1){
						commonGrinv=MORE_COMMON_GRINV;			
					}
				} 
			}
		}
		// RIGID+RINGATOM is added, not ored; this works only because the two bits are distinct and
		// the result is ored in afterwards.
		f|=(ra)?RIGID+RINGATOM:0;
		// Ring symmetry takes precedence: when commonRB is 1 or 2, the THREE/FOUR_DIFF bits are
		// never set, so TH detection skips such atoms.
		switch (commonRB) {
		case 1: 
			f|=GRINV_COMMON_RINGBOND_2;
			break;
		case 2: 
			
			if(commonGrinv==MORE_COMMON_GRINV){
				f|=GRINV_MORE_COMMON_IN_RING;
			} else {
				System.err.println("We should not have COMMON_RINGBOND_3");
				f|=GRINV_COMMON_RINGBOND_3;
			}
			break;
		default:			
			switch (n) {
			case 3: 
				f|=THREE_DIFF_GRINV;
				break;
			case 4: 
				f|=FOUR_DIFF_GRINV;
				break;
			default:
				break;
			}	
			break;
		}	
		return f;
	}
	
	/**
	 * 
	 * @param g array of the invariants
	 * @return false if more than one pair of equal invariants is found
	 */
	private static boolean threeDifferent(final int[] g) {
		// n starts at 1, so a second equal pair (n reaches 3) rejects. The -1 fillers in g count
		// as values too: two fillers already make one equal pair.
		int n=1;
		final int l=g.length;
		for (int i = 0; i < l; i++) {		
			final int v1=g[i];
			for (int j = i+1; j < l; j++) {
				if (v1==g[j]) {
					n++;
				}
				if(n>2){
					return false;
				}
			}
		}
		return true;
	}
	
	
	
	/**
	 * Calculates the direction flag of a bond.
	 * Value 16 means up bond
	 * Value 32 means down bond
	 * Value 48 means wiggly bond
	 *
	 * @param b the <code>MolBond</code> to get the flag from
	 * @param c the atom the <code>bond</code> is raying from
	 * @param useOnlyFirstAtom if true, 0 is returned for bonds not starting
	 * 		  from atom <code>c</code>
	 * @return direction code <code>int</code> 
	 */
	private static int getBondFlag(final MolBond b,final MolAtom c,final boolean useOnlyFirstAtom) {
		// getStereo1 gives the flags as seen from c; the atom1 check then keeps only bonds drawn
		// from c.
		int f=b.getStereo1(c);
		if (useOnlyFirstAtom && b.getAtom1()!=c) {
			f=0;
		}
		return f;
	}
	
	/**
	 * Reads bit n of a bit set packed into longs from the most significant bit down: bond 0 is bit
	 * 63 of r[0], bond 64 is bit 63 of r[1]. Example: n=70 tests bit 57 of r[1]. A negative n, as
	 * from a missing bond index, fails on the array access.
	 */
	private static boolean get(final int n,final long[] r) {
		// The shift is 63-n%64, not n%64, so this order has to match the layout returned by
		// getSSSRBondSetInLong; java.util.BitSet uses the opposite bit order.
		return (r[n/64] & (1L << (63-n%64)))!=0;
	}
	

	
	static int determinantToParity(final double ax,final double ay,final double az,
							  final double bx,final double by,final double bz,
							  final double cx,final double cy,final double cz,
							  final int dim) {
		final double ab_x=ay*bz-az*by;
		final double ab_y=az*bx-ax*bz;
		final double ab_z=ax*by-ay*bx;
		final double ac_x=ay*cz-az*cy;
		final double ac_y=az*cx-ax*cz;
		final double ac_z=ax*cy-ay*cx;
		final double a_sq = ax*ax + ay*ay + az*az;
		final double b_sq = bx*bx + by*by + bz*bz;
		final double c_sq = cx*cx + cy*cy + cz*cz;
	
		// Only for 3D input, ab and ac are normalized and compared; if a x b and a x c are nearly
		// parallel or antiparallel, b, a and c lie almost in one plane and no parity is given.
		if(dim>2){
			//normalize vectors ab and ac and extract the distance between the same endpoints
			double ab_sq = ab_x*ab_x+ab_y*ab_y+ab_z*ab_z;
			double ac_sq = ac_x*ac_x+ac_y*ac_y+ac_z*ac_z;
			double ab_l = Math.sqrt(ab_sq);
			double ac_l = Math.sqrt(ac_sq);
			double dx = ab_x/ab_l-ac_x/ac_l;
			double dy = ab_y/ab_l-ac_y/ac_l;
			double dz = ab_z/ab_l-ac_z/ac_l;
			/* distance is 0 for parallel 0 degree vectors,
			           2   for parallel 180 degree vectors and
				   something between 0..2 for anything between
				   in which case I am using shortest distance
				   can be 0 or 2 
			*/
			double distance = Math.sqrt(dx*dx+dy*dy+dz*dz);
			// Keeps the smaller of the distance to 0 and to 2, so both the same and the opposite
			// direction count as parallel.
			distance = (distance < Math.abs(distance-2)?distance:Math.abs(distance-2));
			// if distance < 0.1 then treat it as 0 or 2, meaning parallel vectors
			// and hence single linked triple points.
			if (distance < 0.1) return 3;
		} 
		// The dot product of (a x b) with c is the determinant of the three vectors; its sign
		// gives the handedness. Example: a=(1,0,0), b=(0,1,0), c=(0,0,1) gives rot=1, so EVEN.
		double rot = (ab_x*cx + ab_y*cy + ab_z*cz);
		// Squares are compared so that no sqrt is needed; the bound scales with the product of the
		// squared lengths, so the planarity test does not depend on the bond lengths. Example:
		// unit vectors give a bound of 1e-16, so |rot| below 1e-8 counts as planar.
		if(rot*rot < DET2_THRESHOLD * a_sq*b_sq*c_sq) {
				    //det close to 0.
				    //return parity = 3 -> could not be determined
				return 3;
		}
		// EVEN (2) if det is positive, ODD (1) otherwise.
		return rot>0?2:1;
	}


	private static String toString(final int[] v) {
		final int CIS=128;
		final int TRANS=64;
		final StringBuffer sb= new StringBuffer (); 
		int g=v[0];
		// CT values of 128 and 64 are read here as CIS and TRANS, alongside ODD and EVEN.
		sb.append(g==TH?"TH ":g==CT?"CT ":"?? ");
		g=v[1];
		sb.append(g==CIS?"CIS ":g==TRANS?"TRANS ":g==ODD?"ODD ":
			g==EVEN?"EVEN ":"?? ");
		for (int i = 2; i < v.length; i++) {
			sb.append(v[i]+" ");
		}
		return sb.toString();
	}

	private static String toStringFlag(final int f) {
		final StringBuffer sb= new StringBuffer ();
		sb.append((f&ONE_DB_BOND)!=0?" ONE_DB_BOND":"");
		sb.append((f&TWO_DB_BOND)!=0?" TWO_DB_BOND":"");
		sb.append((f&MORE_DB_BOND)!=0?" MORE_DB_BOND":"");	
		sb.append((f&ONE_AROM_BOND)!=0?" ONE_AROM_BOND":"");
		sb.append((f&TWO_AROM_BOND)!=0?" TWO_AROM_BOND":"");
		sb.append((f&MORE_AROM_BOND)!=0?" MORE_AROM_BOND":"");
		sb.append((f&HASWEDGE)!=0?" HASWEDGE":"");
		sb.append((f&GRINV_COMMON_RINGBOND_2)!=0?" GRINV_COMMON_RINGBON_2":"");	
		sb.append((f&GRINV_COMMON_RINGBOND_3)!=0?" GRINV_COMMON_RINGBON_3":"");
		sb.append((f&GRINV_MORE_COMMON_IN_RING)!=0?" GRINV_MORE_COMMON_IN_RING":"");
		sb.append((f&FOUR_DIFF_GRINV)!=0?" FOUR_DIFF_GRINV":"");
		sb.append((f&THREE_DIFF_GRINV)!=0?" THREE_DIFF_GRINV":"");
		sb.append((f&RIGID)!=0?" RIGID":"");
		sb.append((f&RINGATOM)!=0?" RINGATOM":"");
		return sb.toString();
	}

}
