package beldetia.naming.s2n;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.AtomProperty;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoActivePart;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Collection;
import java.util.HashMap;

/**
 * Prepares molecules for the structure to name conversion.
 */
class Canonicalizer {

	/**
	 * Returns the stereo constant recorded for the bond between two atoms
	 * by {@link #prepareForS2N(Molecule)} in the current state.
	 * @param a1 Submolecule atom
	 * @param a2 Submolecule atom
	 * @return	The recorded stereo constant or zero.
	 */
	static int getStereo(MolAtom a1, MolAtom a2) {
		a1 = SubmoleculeBuilder.originalAtom(a1);
		a2 = SubmoleculeBuilder.originalAtom(a2);
		MolBond bond = a1.getBondTo(a2);
		// A bond with no recorded stereo gives 0.
		Integer value = State.getState().bondStereo.get(bond);
		if (value == null)	return 0;
		else				return value;
	}

	
	/**
	 * Returns a copy of the molecule prepared for naming: query bonds and
	 * forbidden groups are rejected, groups other than amino acids and CoA
	 * are ungrouped, cis/trans and atropisomer stereo is recorded in the state,
	 * explicit hydrogens are made implicit, the molecule is dearomatized,
	 * charge separated mesomers and zwitterions are neutralized, atoms of
	 * atomic number 130 are removed and extra labels are cleared.
	 * @param m The molecule; it is not modified.
	 * @return The prepared copy of {@code m}.
	 * @throws S2NRuntimeException.UnsupportedStructureException Molecule contains unsupported groups and pseudoatoms
	 */
	static Molecule prepareForS2N(Molecule m) {
		
		// The check runs on the input before cloning, because the input itself is never modified.
		rejectUnallowedFeatures(m);	// query bonds cannot be named
		m = m.clone();
		// Groups are handled before stereo is computed so that descriptor atom indexes refer to
		// the expanded structure.
		handleGroups(m);
		
		State state = State.getState();
		Collection<CIPStereoDescriptorIface> descriptors = CIPStereoCalculator.calculateCIPStereoDescriptors(m, true);
		for (CIPStereoDescriptorIface descriptor : descriptors) {
			
			if (descriptor.getType() == CIPStereoDescriptorIface.CIPType.CISTRANS) {
				int stereo = stereoConstant(descriptor.getStereoValue());

				if (stereo != 0) {
					// The key is a bond of the clone, so lookups have to map submolecule atoms
					// back to the original through getStereo.
					state.bondStereo.put(getBond(m, descriptor), stereo);
				}
			}
			
			if (descriptor.getType() == CIPStereoDescriptorIface.CIPType.ATROP) {
				int stereo = stereoConstant(descriptor.getStereoValue());
				StereoActivePart[] stereoActiveParts = descriptor.getStereoActiveParts();
                if (state.atropStereo == null) {
                	state.atropStereo = new HashMap<>();
                }
				for (StereoActivePart part : stereoActiveParts) {
					MolAtom atom = m.getAtom(part.getStereoActiveAtom());
					// Enhanced stereo group types 3 and 2 add their group number to the
					// atropisomer value with different flags.
					if (atom.getStereoGroupType() == 3) {
						stereo |= Stereo.makeEnhancedStereo(atom.getStereoGroupNumber(), false);
					}
					if (atom.getStereoGroupType() == 2) {
						stereo |= Stereo.makeEnhancedStereo(atom.getStereoGroupNumber(), true);
					}
				}
				// Every stereo-active atom of one descriptor gets the same combined value.
				for (StereoActivePart part : stereoActiveParts) {
                    state.atropStereo.put(m.getAtom(part.getStereoActiveAtom()), stereo);
                }
			}
		}
		
		// H removal and dearomatization come before the mesomer steps so that those steps see
		// Kekulé bond types.
		Hydrogenize.convertExplicitHToImplicit(m, 49072);
		m.dearomatize();
		findMesomers(m);
		canonicalizeZwitterions(m);
		
		// getAtomArray is iterated, so removing atoms during the loop does not shift the atoms
		// still to be visited.
		for (MolAtom a : m.getAtomArray()) {
			if (isIrrelevant(a)) {
				m.removeAtom(a);
			}
		}
		
		removeLabels(m);

		return m;
	}

	private static MolBond getBond(Molecule m, CIPStereoDescriptorIface stereoDescriptor) {
		StereoActivePart[] parts = stereoDescriptor.getStereoActiveParts();
		assert parts.length == 2;
		int atom0 = parts[0].getStereoActiveAtom();
		int atom1 = parts[1].getStereoActiveAtom();
		return m.getAtom(atom0).getBondTo(m.getAtom(atom1));
    }

	private static int stereoConstant(CIPStereoDescriptorIface.CIPValue stereoValue) {
		// Z and P both map to 128, and E to 64; hasCTBond reads the same two values as cis/trans
		// marks.
		if (stereoValue == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.Z) {
			return 128;
		}
		if (stereoValue == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.E) {
			return 64;
		}

		if (stereoValue == CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.M) {
			return 256;
		}
		if (stereoValue == CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.P) {
			return 128;
		}
		
		return 0;
	}

	/**
	 * Returns whether the atom is to be removed before naming;
	 * throws for unsupported pseudo atoms.
	 */
	private static boolean isIrrelevant(MolAtom a) {
		final int atno = a.getAtno();
		switch (atno) {
		case 128:
		case 129:
		case 131:
		case 132:
			throw S2NRuntimeException.UnsupportedStructureException.unsupportedPseudoAtom(atno);
		case 130:
			return true;
		default:
			return false;
		}
	}

	
	/**
	 * Throws an exception if any unallowed feature is encountered. 
	 */
	private static void rejectUnallowedFeatures(Molecule m) {
		for (MolBond bond : m.getBondArray()) {
			switch (bond.getType()) {
			case 0:
			case 5:
			case 6:
			case 7:
				throw new S2NRuntimeException.UnsupportedStructureException("Query bond (" + bond.getType() + ")");
			default:
				//it's OK
			}
		}
	}
	
	private static void removeLabels(Molecule m) {
		for (int i = m.getAtomCount(); --i >= 0;) {
			MolAtom a = m.getAtom(i);
			a.setExtraLabel(null);
		}
	}

	/**
	 * Contracts kept groups and ungroups the other expandable groups.
	 * Throws S2NRuntimeException for forbidden non-expandable groups.
	 */
	private static void handleGroups(Molecule m) {
		// Iterates downward because ungrouping can remove sgroups from the list.
		for (int i = m.getSgroupCount(); --i >= 0;) {
			Sgroup sgroup = m.getSgroup(i);
			if (!(sgroup instanceof Expandable)) {
				if (forbiddenGroup(sgroup))
					throw new S2NRuntimeException.UnsupportedStructureException(
							"unsupported group: " + sgroup.getClass().getSimpleName());
				else
					continue;
			}

			final Expandable expandableGroup = (Expandable) sgroup;

			if (keepGroup(sgroup)) {
				// A kept group is contracted, but a ring amino acid is ungrouped anyway.
				expandableGroup.contract(0);
				if (isCyclicAminoAcid(sgroup))
					m.ungroupSgroup(sgroup);
			} else
				m.ungroupSgroup(sgroup); 

		}
	}

	private static boolean isCyclicAminoAcid(Sgroup g) {
		if (!(g instanceof SuperatomSgroup))
			return false;

		final SgroupAtom superAtom = ((SuperatomSgroup) g).getSuperAtom();
		return AminoAcid.isAminoAcid(superAtom) && Chem.isRingAtom(superAtom);
	}	
	
	private static boolean forbiddenGroup(Sgroup g) {
		return g instanceof RepeatingUnitSgroup;
	}


	/**
	 * Whether a given Pseudoatom represents the substance
	 * Coenzyme A
	 */
	static boolean isCoA(MolAtom a) {
		return a.getSymbol().equals("CoA");	// Coenzyme A
	}

	/**
	 * Whether a given Sgroup is an amino acid residue
	 * or Coenzyme A.
	 * @see AminoAcid
	 * @see #isCoA(MolAtom)
	 */
	private static boolean keepGroup(Sgroup g) {
		if (!(g instanceof SuperatomSgroup))
			return false;
		final SgroupAtom superAtom = ((SuperatomSgroup) g).getSuperAtom();
		if (AminoAcid.isAminoAcid(superAtom))
			return true;
		if (isCoA(superAtom))
			return true;
		return false;
	}
	

	
// MESOMERS
	
	private static void findMesomers(Molecule m) {
		for (int i = m.getAtomCount();	--i >= 0;) {
			final MolAtom pos = m.getAtom(i);
			// Ring atoms are never neutralized here.
			if (pos.getCharge() != 1 ||  Chem.isRingAtom(pos))
				continue;
			for (int l = pos.getBondCount(); 	--l >= 0;) {
				final MolAtom neg = pos.getLigand(l);
				if (neg.getCharge() != -1 || Chem.isRingAtom(neg))
					continue;
				MolBond bond = pos.getBond(l);
				if ( (bond.getType() == MolBond.SINGLE || bond.getType() == MolBond.DOUBLE)
					&&
					 (!(pos.getAtno() == 7 && neg.getAtno() == 7 && bond.getType() == MolBond.SINGLE))
					// N+-N- single bonds stay charge separated.
					&&	pos.getRadicalValue() == AtomProperty.Radical.NO_RADICAL
					&&  neg.getRadicalValue() == AtomProperty.Radical.NO_RADICAL
					&&	!hasCTBond(pos))
				{
					// Raises the order by one: a single bond becomes double and a double bond
					// becomes triple. Neutralizing both ends keeps the valence balanced.
					bond.setType(bond.getType() + 1);
					pos.setCharge(0);
					neg.setCharge(0);
					// Only one partner is neutralized per positive atom.
					m.valenceCheck();
					break;
				}
			}
		}
	}

	private static boolean hasCTBond(MolAtom a) {
		for (MolBond bond : a.getBondArray()) {
			final int stereo = a.getParent().getStereo2(bond);
			// A bond already marked cis/trans stays charge separated so that its stereo is kept.
			if (stereo == 128 || stereo == 64)
				return true;
		}
		
		return false;
	}

	
	/**
	 * Neutralizes a doubly bonded O+ together with one O- atom
	 * on the same neighbour.
	 */
	private static void canonicalizeZwitterions(Molecule m) {
		for (int i = m.getAtomCount();	--i >= 0;) {
			final MolAtom oxygen = m.getAtom(i);
			// Only a terminal O+ held by a double bond qualifies.
			if (oxygen.getAtno() != 8 || oxygen.getCharge() != +1 ||
					oxygen.getBondCount() != 1 || oxygen.getBond(0).getType() != MolBond.DOUBLE)
				continue;

			final MolAtom center = oxygen.getLigand(0);
			for (int l = center.getBondCount();	--l >= 0;) {
				final MolAtom otherO = center.getLigand(l);
				if (otherO == oxygen)
					continue;
				// Only the first O- found on the same central atom is neutralized.
				if (otherO.getAtno() == 8 &&
						otherO.getCharge() == -1)
				{
					oxygen.setCharge(0);
					otherO.setCharge(0);
					m.valenceCheck();
					break;
				}
			}
		}
	}
	
}
