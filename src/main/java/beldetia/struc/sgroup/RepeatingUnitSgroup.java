/*
 * Models a polymer repeating-unit group whose brackets can carry a head and a tail pair of
 * crossing bonds, plus a connectivity code and a flipped flag that together say how one unit joins
 * the next. The pairs are filled by mergeBrackets, addCrossingBonds or setBondCorrespondence, then
 * read back through getBondConnectionInfo and getBondCorrespondence, which both rely on
 * calcConnectingCrossingBond. The group counts as a ladder only when both pairs are present, and
 * only then does the flipped flag take effect. Static helpers check candidate graphs and labels,
 * and a versioned custom stream format carries the transient bond state.
 */
package beldetia.struc.sgroup;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a structural repeating unit (SRU) Sgroup.
 *
 * The connectivity index of the group:
 * <blockquote><pre>
 * 		0: either/unknown (eu)
 * 		1: head-to-head (hh)
 * 		2: head-to-tail (ht)
 * </pre></blockquote>
 */
@PublicAPI
public class RepeatingUnitSgroup extends Sgroup {

	private static final long serialVersionUID = -3209611525734625009L;

	/**
	 * Only honoured by isFlipped while both crossing-bond pairs exist.
	 */
	private transient boolean flipped = false;
	/**
	 * Two bonds when set through setHeadCrossingBonds; null means no head pair yet.
	 */
	private transient MolBond[] headCrossingBonds = null;
	private transient MolBond[] tailCrossingBonds = null;


	public RepeatingUnitSgroup(Molecule parent, int type) {
		// The int is an ordinal into SgroupType.values(), so a value outside that range throws
		// ArrayIndexOutOfBoundsException.
		super(parent, SgroupType.values()[type]);
	}
	
	public RepeatingUnitSgroup(Molecule parent, String connectivity, int type) {
		super(parent, SgroupType.values()[type]);
		// Only the prefix is read, so "htf" gives connectivity 2 and flipped; an unrecognised
		// prefix leaves the connectivity as the superclass set it.
		if (connectivity.startsWith("ht")) {
			setConnectivity(2);
		} else if (connectivity.startsWith("hh")) {
			setConnectivity(1);
		} else if (connectivity.startsWith("eu")) {
			setConnectivity(0);
		}
		if (connectivity.endsWith("f")) {
			setFlipped(true);
		}
	}

	protected RepeatingUnitSgroup(RepeatingUnitSgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap) {
		super(sg, m, psg, atomIndexMap);
		flipped = sg.flipped;
		// Bonds are remapped by position: each source bond's index in the old parent picks the
		// bond at that same index in the new parent; without both parents the pairs stay null.
		if (sg.getParentMolecule() != null && getParentMolecule() != null) {
			if (sg.headCrossingBonds != null) {
				this.headCrossingBonds = new MolBond[sg.headCrossingBonds.length];
				for (int i = 0; i < sg.headCrossingBonds.length; i++) {
					MolBond b = sg.headCrossingBonds[i];
					int k = sg.getParentMolecule().indexOf(b);
					// A bond that is no longer in the source molecule drops the whole head pair
					// rather than leaving a partial array.
					if (k == -1) {
						this.headCrossingBonds = null;
						break;
					}
					this.headCrossingBonds[i] = getParentMolecule().getBond(k);
				}
			}
			if (sg.tailCrossingBonds != null) {
				this.tailCrossingBonds = new MolBond[sg.tailCrossingBonds.length];
				for (int i = 0; i < sg.tailCrossingBonds.length; i++) {
					MolBond b = sg.tailCrossingBonds[i];
					int k = sg.getParentMolecule().indexOf(b);
					// Same rule as for the head pair: one unmapped bond nulls the entire tail
					// pair.
					if (k == -1) {
						this.tailCrossingBonds = null;
						break;
					}
					this.tailCrossingBonds[i] = getParentMolecule().getBond(k);
				}
			}
		}
	}

	protected RepeatingUnitSgroup(RepeatingUnitSgroup sg, Molecule m, Sgroup psg) {
		this(sg, m, psg, null);
	}

	@Override
	protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
		return new RepeatingUnitSgroup(this, m, psg, atomIndexMap);
	}

	/**
	 * Returns the connectivity label ("hh", "ht", "eu" or empty),
	 * followed by ",f" if the group is flipped.
	 */
	@Override
	public String getSuperscript() {
		// Connectivity 1 gives "hh", 2 "ht", 0 "eu"; for example connectivity 2 on a flipped
		// ladder yields "ht,f".
		String s;
		if (getConnectivity() == 1) {
			s = new String("hh");
		} else if (getConnectivity() == 2) {
			s = new String("ht");
		} else if (getConnectivity() == 0) {
			s = new String("eu");
		} else {
			s = new String("");
		}		
		if (isFlipped()) {
			s = s.concat(",f");
		}
		return s;
	}


	public static boolean isAcceptableSru(String s) {
		// True only for one ASCII letter after trimming: " n " passes, while "10" and "ab" fail.
		String label = s.trim();
		boolean simpleSruLabel = false;
		if (label.length() == 1) {
			simpleSruLabel = (label.charAt(0) >= 'a' && label.charAt(0) <= 'z')
			|| (label.charAt(0) >= 'A' && label.charAt(0) <= 'Z');
		}
		return simpleSruLabel;
	}
	
	/**
	 * Returns whether a given molecule graph represents an acceptable polymer repeating unit
	 * (i.e. doesn't contain only one crossing bond). 
	 */
	public static boolean isAcceptablePolymerGraph(MoleculeGraph molGraph) {
				
		// Counts bonds from a graph atom to a neighbour outside the graph; the scan stops taking
		// new atoms once two are found, since only the exact count of one is rejected.
		int crossingBondCount = 0;
		for (int i = 0; crossingBondCount < 2 && i < molGraph.getAtomCount(); i++) {
			MolAtom a = molGraph.getAtom(i);
			for (int j = 0; j < a.getBondCount(); j++) {
				MolBond b = a.getBond(j);
				MolAtom aa = b.getOtherAtom(a);
				if ( ! molGraph.contains(aa)) {
					crossingBondCount++;
				} 
			}
		}
		
		return (crossingBondCount != 1);
	}
	
	/**
	 * Returns true if molGraph is a valid polymer repeating unit:
	 * 		has 4 crossing bonds and can be drawn into a brackets
	 * 		has 2 crossing bonds
	 * 		has 1 or 0 crossing bonds
	 */
	public static boolean isAcceptableRSRUGraph(MoleculeGraph molGraph) {				
		// Each crossing bond is added once, because only its inside endpoint is a graph atom.
		ArrayList<MolBond> crossingBonds = new ArrayList<MolBond>();
		
		for (int i = 0; i < molGraph.getAtomCount(); i++) {
			MolAtom a = molGraph.getAtom(i);
			for (int j = 0; j < a.getBondCount(); j++) {
				MolBond b = a.getBond(j);
				MolAtom aa = b.getOtherAtom(a);
				if ( ! molGraph.contains(aa)) {
					crossingBonds.add(b);
				} 
			}
		}
		
		// With four crossing bonds, the left and right edges of the graph's enclosing box (z set
		// to 0) must each be crossed by exactly two of them; this is the bracketable ladder case.
		if (crossingBonds.size() == 4) {
			DPoint3[] corners = molGraph.getEnclosingCube();
			DPoint3 cornerBottomLeft = corners[0];
			DPoint3 cornerTopRight = corners[1];
			DPoint3 cornerBottomRight = new DPoint3(cornerTopRight.x, cornerBottomLeft.y, 0.0);
			DPoint3 cornerTopLeft = new DPoint3(cornerBottomLeft.x, cornerTopRight.y, 0.0);

		    MolBond[] crossingBondsArray = new MolBond[crossingBonds.size()];
			crossingBonds.toArray(crossingBondsArray);
		
			MolBond[] head = GeomUtil.getCrossingBonds(crossingBondsArray, cornerBottomLeft, cornerTopLeft, true);
			MolBond[] tail = GeomUtil.getCrossingBonds(crossingBondsArray, cornerBottomRight, cornerTopRight, true);
			if (head.length == 2 && tail.length == 2) {
				return true;
			}
		} 
		
		// Any other count passes only if it is at most two, so three, or four that fail the edge
		// test, are rejected.
		return crossingBonds.size() <= 2;
	}
	

	/**
	 * Replaces the outer carbon atoms that have fewer than two bonds and are
	 * connected to the group with star atoms.
	 */
	public void addStarAtoms() {
		// Runs when the subscript is a single-letter label or the group type is one of the listed
		// codes; otherwise nothing changes.
		if (isAcceptableSru(getSubscript())
				|| sgroupType == 11
				|| sgroupType == 5
				|| sgroupType == 6
				|| sgroupType == 15
				|| sgroupType == 7) {
			final int c = 6;
			for (int i = 0; i < getAtomCount(); i++) {
				MolAtom a = getAtom(i);
				// Checks each bond's outside neighbour; only a terminal one (fewer than two bonds)
				// with atomic number 6 is renumbered to 133, and its valence is then rechecked.
				for (int j = a.getBondCount() - 1; j >= 0; j--) {
					MolAtom a2 = a.getBond(j).getOtherAtom(a);
					if ( ! contains(a2)) {
						if (a2.getBondCount() < 2) {
							if (a2.getAtno() == c) {
								a2.setAtno(133);
								a2.valenceCheck();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the star atoms connected to the group back into carbons.
	 */
	public void removeStarAtoms() {
		// Every neighbour of a group atom with atomic number 133 goes back to 6, whether or not it
		// lies inside the group.
		for (int i = getAtomCount() - 1; i >= 0; i--) {
			MolAtom a = getAtom(i);
			for (int j = a.getBondCount() - 1; j >= 0; j--) {
				MolBond b = a.getBond(j);
				MolAtom other = b.getOtherAtom(a);
				if (other.getAtno() == 133) {
					other.setAtno(6);
				}
			}
		}
	}
	
	public boolean isStarAtom(MolAtom atom) {
		// True only if the atom is bonded to some group atom and has atomic number 133; an
		// unbonded 133 atom gives false.
		for (int i = getAtomCount() - 1; i >= 0; i--) {
			MolAtom a = getAtom(i);
			for (int j = a.getBondCount() - 1; j >= 0; j--) {
				MolBond b = a.getBond(j);
				MolAtom other = b.getOtherAtom(a);
				if (other.getAtno() == 133) {
				    if (other == atom) {
						return true;
				    }
				}
			}
		}
		return false;	
	}
	
	/**
	 * Collects the bonds between the atoms of the group and the outer atoms.
	 */
	@Override
	public MolBond[] findCrossingBonds() {
		List<MolBond> bondCollector = new ArrayList<MolBond>();
        
        // Walks the group graph and keeps each bond whose other end counts as outer by
        // isOuterAtom.
        for (int i = 0; i < sgroupGraph.getAtomCount(); i++) {
            MolAtom sgAtom = sgroupGraph.getAtom(i);
            
            for (int j = 0; j < sgAtom.getBondCount(); j++) {
                MolAtom otherAtom = sgAtom.getBond(j).getOtherAtom(sgAtom);
                if (isOuterAtom(otherAtom)) {
                	bondCollector.add(sgAtom.getBond(j));
                }
            }
        }
		MolBond[] crossingBonds = new MolBond[bondCollector.size()];
		bondCollector.toArray(crossingBonds);

		return crossingBonds;
	}

	/**
	 * Returns true if the atom is outside the group and is not an Sgroup atom
	 * of a descendant superatom group.
	 */
	public final boolean isOuterAtom(MolAtom candidate) {
        if (sgroupGraph.contains(candidate)) {
            return false;
        }
            
        // Plain atoms outside the graph are outer at once; a group atom is inner only when its
        // superatom group descends from this one.
        if ( !(candidate instanceof SgroupAtom)) {
            return true;
        }
            
        SuperatomSgroup sg = ((SgroupAtom)candidate).getSgroup();
        if (sg.isDescendantOf(this)) {
            return false;
        }
        return true;
	}
	
	
	
	/**
	 * Merges two brackets into this SRU ladder.  Determines for itself whether the bonds should
	 * be added to the Head or the Tail bonds.
	 */
	public void mergeBrackets(MolBond b1, MolBond b2) {
		// The first call fills the head pair, the second the tail pair; any later call is ignored.
		if (headCrossingBonds == null) {
			headCrossingBonds = new MolBond[2];
			headCrossingBonds[0] = b1;
			headCrossingBonds[1] = b2;
		} else {
			if (tailCrossingBonds == null) {
				tailCrossingBonds = new MolBond[2];
				tailCrossingBonds[0] = b1;
				tailCrossingBonds[1] = b2;
			}
		}
	}

	/**
	 * Returns the connecting crossing bond,
	 * or null if the head or the tail crossing bonds are missing
	 */
	private MolBond calcConnectingCrossingBond(boolean flip) {
		MolBond connectingCrossingBond = null;
		// Needs both pairs; with connectivity 0 or any other value the result is also null.
		if (tailCrossingBonds != null && headCrossingBonds != null) {
			switch (getConnectivity()) {
			case 1:
				// Head-to-head: the connecting bond is head bond 0, or head bond 1 when flipped.
				connectingCrossingBond = flip ? headCrossingBonds[1] : headCrossingBonds[0];
				break;
			case 2:
				DPoint3 c = new DPoint3();
				// Each point is the bond end that is not in this group, i.e. the outer atom's
				// location.
				DPoint3 headBond0Point = contains(headCrossingBonds[0].getAtom1()) ? headCrossingBonds[0].getAtom2().getLocation() : headCrossingBonds[0].getAtom1().getLocation();
				DPoint3 headBond1Point = contains(headCrossingBonds[1].getAtom1()) ? headCrossingBonds[1].getAtom2().getLocation() : headCrossingBonds[1].getAtom1().getLocation();
				DPoint3 tailBond0Point = contains(tailCrossingBonds[0].getAtom1()) ? tailCrossingBonds[0].getAtom2().getLocation() : tailCrossingBonds[0].getAtom1().getLocation();
				DPoint3 tailBond1Point = contains(tailCrossingBonds[1].getAtom1()) ? tailCrossingBonds[1].getAtom2().getLocation() : tailCrossingBonds[1].getAtom1().getLocation();
				// c is the centroid of the four outer atoms; for example, outer atoms at x = 0, 0,
				// 4, 4 give c.x = 2.
				c.x = (headBond0Point.x + headBond1Point.x + tailBond0Point.x + tailBond1Point.x) / 4;
				c.y = (headBond0Point.y + headBond1Point.y + tailBond0Point.y + tailBond1Point.y) / 4;
				c.z = (headBond0Point.z + headBond1Point.z + tailBond0Point.z + tailBond1Point.z) / 4;

				// The tail bond with the smaller angle measured against head bond 0 and the
				// centroid is taken as nearest; flipping picks the other tail bond.
				int nearest = GeomUtil.calculateAngle(headBond0Point, tailBond0Point, c) < GeomUtil.calculateAngle(headBond0Point, tailBond1Point, c) ? 0 : 1;
				int furthest = nearest == 1 ? 0 : 1;
				connectingCrossingBond = flip ? tailCrossingBonds[furthest] : tailCrossingBonds[nearest];
				break;
			default:
				break;
			}
		} else {
			return null;
		}
		return connectingCrossingBond;
	}

	
	/**
	 * Checks if the given bond is one of the crossing bonds of this sgroup.
	 */
	public boolean isCrossingBond(MolBond b) {
		boolean isCrossing = false;
		if (headCrossingBonds != null) {
			// Comparison is by reference, so an equal but distinct bond object does not count.
			isCrossing |= (headCrossingBonds[0] == b || headCrossingBonds[1] == b);
		}
		if (tailCrossingBonds != null) { 
			isCrossing |= (tailCrossingBonds[0] == b || tailCrossingBonds[1] == b);
		}
		return isCrossing;
	}
	
	/**
	 * Given one of the head or tail crossing bonds, returns the other
	 * half of the head or tail.
	 * 
	 * @param b one of the crossing bonds
	 * @return the other half of the crossing bond pair
	 */
	public MolBond getOtherCrossingBond(MolBond b) {
		// Head pair is searched first, so a bond present in both pairs maps to its head partner.
		if (headCrossingBonds != null) {
			if (headCrossingBonds[0] == b) {
				return headCrossingBonds[1];
			} else if (headCrossingBonds[1] == b) {
				return headCrossingBonds[0];
			}
		}
		if (tailCrossingBonds != null) {
			if (tailCrossingBonds[0] == b) {
				return tailCrossingBonds[1];
			} else if (tailCrossingBonds[1] == b) {
				return tailCrossingBonds[0];
			}
		}
		return null;
	}
	
	public boolean isFlipped() {
		// A flag set on a group without both pairs reads as not flipped.
		return flipped && containsLadderTypePolymer();
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}
	
	
	/**
	 * 3 bonds: the two head crossing bonds, then the connecting crossing bond.
	 */
	public MolBond[] getBondConnectionInfo() {
		// Uses the raw flag, not isFlipped; null unless both pairs exist and the connectivity is 1
		// or 2.
		MolBond connectingCrossingBond = calcConnectingCrossingBond(flipped);
		if (headCrossingBonds == null || tailCrossingBonds == null || connectingCrossingBond == null) {
			return null;
		}
		
		MolBond[] cb = new MolBond[3];
		cb[0] = headCrossingBonds[0];
		cb[1] = headCrossingBonds[1];
		cb[2] = connectingCrossingBond;
		
		return cb;
	}
	
	/**
	 * 4 bonds pairing the crossing bonds according to the connectivity
	 * and the flipped state; null if they cannot be determined.
	 */
	public MolBond[] getBondCorrespondence() {
		MolBond[] cb = null;
		MolBond connectingCrossingBond = calcConnectingCrossingBond(flipped);
		if (headCrossingBonds == null || tailCrossingBonds == null || connectingCrossingBond == null) {
			return null;
		}
		
		// Head-to-head unflipped yields h0,h0,h1,h1; flipped yields h0,h1,h1,h0.
		if (getConnectivity() == 1) {
			cb = new MolBond[4];
			cb[0] = headCrossingBonds[0];
			cb[1] = flipped ? headCrossingBonds[1] : headCrossingBonds[0];
			cb[2] = headCrossingBonds[1];
			cb[3] = flipped ? headCrossingBonds[0] : headCrossingBonds[1];
		} else if (getConnectivity() == 2) {
			// Head-to-tail pairs each head bond with a tail bond: h0 with the connecting bond and
			// h1 with the remaining tail bond.
			cb = new MolBond[4];
			cb[0] = headCrossingBonds[0];
			cb[1] = connectingCrossingBond;
			cb[2] = headCrossingBonds[1];
			cb[3] = (connectingCrossingBond == tailCrossingBonds[0]) ? tailCrossingBonds[1] : tailCrossingBonds[0];
		}
		return cb;
	}

	
	public void setBondCorrespondence(MolBond[] b) {
		// Arrays of any length other than 4 are ignored.
		if (b.length == 4) {
			MolBond connectingCrossingBond = null;
			// Without a head pair, positions 0 and 2 become the head and 1 and 3 the tail, with
			// b[1] as the connecting bond.
			if (headCrossingBonds == null) {
				headCrossingBonds = new MolBond[2];
				headCrossingBonds[0] = b[0];
				headCrossingBonds[1] = b[2];
				connectingCrossingBond = b[1];
				tailCrossingBonds = new MolBond[2];
				tailCrossingBonds[0] = b[1];
				tailCrossingBonds[1] = b[3];				
			} else if (headCrossingBonds[0] == b[0] && headCrossingBonds[1] == b[2]) {
				tailCrossingBonds = new MolBond[2];
				tailCrossingBonds[0] = b[1];
				tailCrossingBonds[1] = b[3];		
				connectingCrossingBond = b[1];
			} else if (headCrossingBonds[0] == b[1] && headCrossingBonds[1] == b[3]) {
				tailCrossingBonds = new MolBond[2];
				tailCrossingBonds[0] = b[0];
				tailCrossingBonds[1] = b[2];		
				connectingCrossingBond = b[0];
			}


			// Distinct head and tail pairs force head-to-tail connectivity.
			if ( ! equalsTail(headCrossingBonds)) {
				setConnectivity(2);
			}
			// Flipped is set when the supplied connecting bond equals the one chosen for the
			// flipped case.
			flipped = calcConnectingCrossingBond(true) == connectingCrossingBond;
			
			// When head and tail hold the same bonds, the tail is dropped so the group is no
			// longer a ladder.
			if (equalsTail(headCrossingBonds)) {
				tailCrossingBonds = null;
			}
		}
	}

	public boolean equalsTail(MolBond[] bonds) {
		if (tailCrossingBonds == null && bonds == null) {
			return true;
		}
		
		if (tailCrossingBonds == null || bonds == null) {
			return false;
		}
		
		// Compares two-element arrays by reference, ignoring order; other lengths never match.
		if (tailCrossingBonds.length == 2 && bonds.length == 2) {
			return tailCrossingBonds[0] == bonds[0] && tailCrossingBonds[1] == bonds[1] 
			    || tailCrossingBonds[0] == bonds[1] && tailCrossingBonds[1] == bonds[0] ;
		} else {
			return false;
		}
	}
	
	public boolean equalsHead(MolBond[] bonds) {
		if (headCrossingBonds == null && bonds == null) {
			return true;
		}
		
		if (headCrossingBonds == null || bonds == null) {
			return false;
		}
		
		// Same order-insensitive reference test as equalsTail, applied to the head pair.
		if (headCrossingBonds.length == 2 && bonds.length == 2) {
			return headCrossingBonds[0] == bonds[0] && headCrossingBonds[1] == bonds[1] 
			    || headCrossingBonds[0] == bonds[1] && headCrossingBonds[1] == bonds[0] ;
		} else {
			return false;
		}
	}

	/**
	 * @param crsList  a crossing bond, its pair, and the connecting crossing bond;
	 *                 ignored unless it has 3 elements
	 * @param list     all head and tail crossing bonds; the tail is only set when it has 4 elements
	 */
	public void addCrossingBonds(List<MolBond> crsList, List<MolBond> list) {
		if (list == null) {
			return;
		}
		
		if (crsList == null) {
			if (list.size() == 4) {
				// error case, not handled
			}
			return;
		}
		// The head pair is overwritten from the first two entries even when list does not hold
		// four bonds.
		if (crsList.size() == 3) {
			if (headCrossingBonds == null) {
				headCrossingBonds = new MolBond[2];
			}
			headCrossingBonds[0] = crsList.get(0);
			headCrossingBonds[1] = crsList.get(1);
			
			if (list.size() == 4) {
				if (tailCrossingBonds == null) {
					tailCrossingBonds = new MolBond[2];
				}

				// The tail becomes the first two entries of list, in list order, that are not head
				// bonds.
				int n = list.size();
				for (int j = 0; j < n; j++) {
					if (headCrossingBonds[0] == list.get(j) || headCrossingBonds[1] == list.get(j)) {
						continue;
					} else {
						tailCrossingBonds[0] = list.get(j);
						break;
					}
				}
				for (int j = 0; j < n; j++) {
					if (headCrossingBonds[0] == list.get(j) || headCrossingBonds[1] == list.get(j) || tailCrossingBonds[0] == list.get(j)) {
						continue;
					} else {
						tailCrossingBonds[1] = list.get(j);
						break;
					}
				}
				// Flipped is derived by checking whether the third crsList entry is the bond
				// chosen for the flipped case.
				flipped = calcConnectingCrossingBond(true) == crsList.get(2);
				if (tailCrossingBonds[1] == null) {
					// error case, not handled
				}
			}
		}
	}
	
	public MolBond[] getHeadCrossingBonds() {
		return headCrossingBonds;
	}

	public void setHeadCrossingBonds(MolBond[] b) {
		// Arrays of any length other than 2 are silently ignored, keeping the old head.
		if (b == null || b.length == 2) {
			headCrossingBonds = b;
		}
	}

	public MolBond[] getTailCrossingBonds() {
		return tailCrossingBonds;
	}

	public void setTailCrossingBonds(MolBond[] tailCrossingBonds) {
		this.tailCrossingBonds = tailCrossingBonds;
	}

	/**
	 * Only swaps when both pairs exist; the flipped flag and connectivity are left as they are.
	 */
	public void swapHeadTail() {
		if (headCrossingBonds != null && tailCrossingBonds != null) {
			MolBond[] tmp = headCrossingBonds;
			headCrossingBonds = tailCrossingBonds;
			tailCrossingBonds = tmp;
		}
	}


	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Layout: version byte, flipped, then for each pair a count followed by that many bonds; a
		// count of 0 stands for null.
		oos.writeByte(0);  // version
		oos.writeBoolean(flipped);
		if (headCrossingBonds == null) {
			oos.writeInt(0);
		} else {
			oos.writeInt(headCrossingBonds.length);
			for (int i = 0; i < headCrossingBonds.length; i++) {
				oos.writeObject(headCrossingBonds[i]);
			}
		}
		if (tailCrossingBonds == null) {
			oos.writeInt(0);
		} else {
			oos.writeInt(tailCrossingBonds.length);
			for (int i = 0; i < tailCrossingBonds.length; i++) {
				oos.writeObject(tailCrossingBonds[i]);
			}
		}
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		int version = ois.readByte();
		// Only version 0 is readable; a higher version byte aborts with IOException.
		if (version > 0) {
			throw new IOException("Cannot deserialize SRU Sgroup with future version (" + version + ")");
		}
		flipped = ois.readBoolean();
		int n = ois.readInt();
		// A zero count restores null, so an empty array written earlier also reads back as null.
		if (n > 0) {
			headCrossingBonds = new MolBond[n];
			for (int i = 0; i < n; i++) {
				headCrossingBonds[i] = (MolBond) ois.readObject();
			}
		} else {
			headCrossingBonds = null;
		}
		
		n = ois.readInt();
		if (n > 0) {
			tailCrossingBonds = new MolBond[n];
			for (int i = 0; i < n; i++) {
				tailCrossingBonds[i] = (MolBond) ois.readObject();
			}
		} else {
			tailCrossingBonds = null;
		}
	}

	public boolean containsLadderTypePolymer() {
		return headCrossingBonds != null && tailCrossingBonds != null;
	}
	
	/**
	 * Lists the flag and each pair's bonds with their indexes, writing "null" for a missing pair.
	 */
	public String internalsToString() {
		StringBuilder ret = new StringBuilder();
		ret.append("flipped: ").append(flipped).append("\n");
		ret.append("headCrossingBonds:\n");
		if (headCrossingBonds == null) {
			ret.append("  null\n");
		} else {
			for (int i = 0; i < headCrossingBonds.length; i++) {
				MolBond bi = headCrossingBonds[i];
				ret.append("  ").append(i).append(": ").append(bi.toString()).append("\n");
			}
		}
		ret.append("tailCrossingBonds:\n");
		if (tailCrossingBonds == null) {
			ret.append("  null\n");
		} else {
			for (int i = 0; i < tailCrossingBonds.length; i++) {
				MolBond bi = tailCrossingBonds[i];
				ret.append("  ").append(i).append(": ").append(bi.toString()).append("\n");
			}
		}
		return ret.toString();
	}

}
