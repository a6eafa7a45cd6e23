package beldetia.calculations.cip;

import beldetia.calculations.cip.CIPRules.CIPOrderResult;
import beldetia.calculations.cip.recognizer.CIPStereoRecognizer;
import beldetia.calculations.cip.recognizer.CIPStereoUtil;
import beldetia.core.calculations.Aromata;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.AbstractAxialStereoDescriptor;
import beldetia.struc.AtropStereoDescriptor;
import beldetia.struc.AtropStereoIUPACDescriptor;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.AxialStereoIUPACDescriptor;
import beldetia.struc.BondType;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoDescriptor;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Calculates the CIP stereo descriptors (tetrahedral, cis-trans, axial and atrop) of a molecule.
 * The calculation is done on a clone of the molecule, the resulting descriptors refer to the original one.
 */
@PublicAPI
public class CIPStereoCalculator {

	/** The mapper to map from wrapper beldetia.struc.Molecule (here shortly mol) and from clone of mol.
	 * Clone of mol is used for calculations (to avoid damaging mol during calculations). */
	private CloneStateMapper mapper;

	
	/**
	 * The clone used for all calculations is created and mapped to the original here, one per
	 * call.
	 */
	private CIPStereoCalculator(MoleculeGraph mol) {
		mapper = new CloneStateMapper(mol);
	}
	
	////////////////////////////////phase GENERATING DESCRIPTORS from GRAPH/////////////////////////////////////////////

	/**
	 * Generates the IUPAC type stereo descriptors of all CIP types for a beldetia.struc.Molecule graph representation.
	 * @param mol the beldetia.struc.Molecule graph of the original molecule to be calculated stereo-descriptors.
	 * @return a Collection of stereo-descriptors.
	 */
	public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph mol) {
		return calculateCIPStereoDescriptors(mol, true /* IUPAC mode */);
	}
	
	/*
	 * Generates stereo descriptors of all CIP types for a beldetia.struc.Molecule graph representation.
	 * @param mol the beldetia.struc.Molecule graph of the original molecule to be calculated stereo-descriptors.
	 * @param iupac set true to generate IUPAC type descriptors (the genuine CIP type descriptors otherwise).
	 * @return a Collection of stereo-descriptors.
	 */
	public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph mol, boolean iupac) {
		return calculateCIPStereoDescriptors(mol, EnumSet.allOf(CIPType.class), iupac);
	}
	
	public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph mol, EnumSet<CIPType> types, boolean iupac){
		CIPStereoCalculator calculator = new CIPStereoCalculator(mol);
		return calculator.doCalculateCIPStereoDescriptors(mol, types, iupac);
	}
	
	/**
	 * Generates R/S/E/Z or IUPAC (e.g. M/P/r/s) descriptors for a beldetia.struc.Molecule graph representation.
	 * @param mol the beldetia.struc.Molecule graph of the original molecule to be calculated stereo-descriptors
	 * @param types the descriptor types to calculate
	 * @param iupac for FALSE generates CIP type descriptors (R/S/E/Z), for TRUE generates IUPAC types (M/P/r/m...)
	 * @return a Collection of stereo-descriptors
	 */
	private Collection<CIPStereoDescriptorIface> doCalculateCIPStereoDescriptors(
			MoleculeGraph mol, EnumSet<CIPType> types, boolean iupac) {
	
		// Selections are rejected because the calculation needs a cloneable full molecule.
		if (mol instanceof SelectionMolecule) {
			throw new IllegalArgumentException("Cannot calculate stereo for selection.");
		}
		
		/*
		 * IMPORTANT NOTE: 'clonedMol' is the clone and will be changed by the calculation. 
		 * Therefore care should be taken on 'mol' to not alter. 
		 */	
		MoleculeGraph clonedMol = mapper.getClone();
		
		// Contracted S-groups are expanded on the clone only, so that their atoms take part in
		// ranking.
		if (clonedMol instanceof Molecule && ((Molecule)clonedMol).hasContractedSgroup()) {
			((Molecule)clonedMol).expandSgroups(); //For proper stereo calculation the sgroups should be expanded
		}
		
		/* Replace the double bonds of phosphates. */
		StereoUtil.replaceDoublePhosphateBond(clonedMol);
		/* Dearomatize if there is any aromatic bond, so that the bond orders can be followed. */
		for (MolBond bond : clonedMol.bonds()) {
			// Dearomatizing once covers the whole molecule, so the loop stops at the first
			// aromatic bond.
			if (bond.getBondType() == BondType.AROMATIC) {
				clonedMol.dearomatize();
				break;
			}
		}
		
		/*
		 * Store the indexes of the double bonds of the dearomatized molecule.
		 */
		BitSet doubleBonds = new BitSet(clonedMol.getBondCount());
		// This must run after dearomatize and before aromatize, because aromatizing turns these
		// bonds into AROMATIC.
		for (int bondIndex = 0; bondIndex < clonedMol.getBondCount(); bondIndex++) {
			if (clonedMol.getBond(bondIndex).getBondType() == BondType.DOUBLE) {
				doubleBonds.set(bondIndex);
			}
		}

		// IUPAC mode needs the resonance aromatic form. Plain CIP mode uses standard
		// aromatization.
		if (iupac) {
			Aromata.createResonanceAromaticForm(clonedMol); /* we need resonante aromatic form for IUPAC mode here */
		} else {
			clonedMol.aromatize();
		}

		/**
		 * This is the result of the calculation.
		 */
		Set<CIPStereoDescriptorIface> calculatedDescriptors = new HashSet<CIPStereoDescriptorIface>();

		Collection<CIPStereoDescriptorIface> descriptors = CIPStereoRecognizer.calculateCIPStereoDescriptorsWithoutInitialization(clonedMol,types, iupac);
		
		int[] grinv = new int[clonedMol.getAtomCount()];
		clonedMol.getGrinv(grinv, 0);
		
		// Conversion runs only in non-IUPAC mode. A cis-trans pair that lost its double bond on
		// both atoms becomes two tetrahedral descriptors.
		if(!iupac) {
			/* cis-trans descriptors without a remaining double bond are converted to tetrahedral ones */
			checkDescriptors(descriptors, clonedMol);
		}
		
		/* tetrahedral centers whose ligands all have different graph invariants are calculated first */
		List<CIPStereoDescriptorIface> descriptorQueue = new ArrayList<CIPStereoDescriptorIface>(descriptors.size());
		for (CIPStereoDescriptorIface descriptor : descriptors) {
			if (descriptor.getType() == CIPType.TETRAHEDRAL) {
				int[] ligands = descriptor.getStereoActiveParts()[0].getLigands();
				boolean sameGrinv = false;
				for (int i = 0; i < ligands.length; i++) {
					for (int j = i + 1; j < ligands.length; j++) {
						// Equal invariants on any ligand pair mark the center as needing
						// stereo-based tie breaking.
						if (grinv[ligands[i]] == grinv[ligands[j]]) {
							sameGrinv = true;
						}
					}
				}
				// Centers whose ligands have distinct graph invariants are put at the front of the
				// queue. Their descriptors are then known before centers with tied ligands are
				// ranked. Insertion at index 0 reverses the order among these front-queued
				// centers.
				if (!sameGrinv) {
					descriptorQueue.add(0, descriptor);
				} else {
					descriptorQueue.add(descriptor);
				}
			} else {
				descriptorQueue.add(descriptor);
			}
		}
		
		// The constructor receives the double-bond set recorded before re-aromatization, so the
		// digraph can follow the Kekulé bond orders.
		DigraphConstructor constructor = new DigraphConstructor(clonedMol, descriptors, doubleBonds);
		
		for (CIPStereoDescriptorIface descriptor : descriptorQueue) {
			switch (descriptor.getType()) {
			case TETRAHEDRAL:
				calculatedDescriptors.add(calculateTetrahedral(clonedMol, (TetrahedralStereoDescriptor) descriptor, constructor));
				break;
			case CISTRANS:
				calculatedDescriptors.add(calculateCisTrans(clonedMol, (CisTransStereoDescriptor) descriptor, constructor));
				break;
			case AXIAL:
				calculatedDescriptors.add(calculateAxial(clonedMol, (AxialStereoDescriptor) descriptor, constructor));
				break;
			case ATROP:
				calculatedDescriptors.add(calculateAtrop(clonedMol, (AtropStereoDescriptor) descriptor, constructor));
				break;
			default:
				break; 
			}
		}
		// Descriptors on atoms inside contracted S-groups of the original are handled before the
		// indexes are mapped back.
		CIPStereoUtil.handleDescriptorsInContractedSgroups(mol, clonedMol, calculatedDescriptors);
		// This must run last: indexes so far refer to the clone and are remapped to the original
		// molecule.
		setMappings(calculatedDescriptors);
		return calculatedDescriptors;
	}

	private void setMappings(Set<CIPStereoDescriptorIface> descriptors) {	
		for(CIPStereoDescriptorIface descriptor : descriptors){
			for(StereoActivePart sap : descriptor.getStereoActiveParts()){
				sap.setAtomRefs(mapper);
			}
			// Axial descriptors also carry a central atom that needs remapping.
			if(descriptor instanceof AbstractAxialStereoDescriptor){
				((AbstractAxialStereoDescriptor) descriptor).setCentralAtomRef(mapper);
			}
		}		
	}
	
	private void checkDescriptors(Collection<CIPStereoDescriptorIface> descriptors, MoleculeGraph m) {
		List<CIPStereoDescriptorIface> descriptorsToRemove = new LinkedList<CIPStereoDescriptorIface>();
		for (CIPStereoDescriptorIface descriptor : descriptors) {
			if (descriptor.getType() == CIPType.CISTRANS) {
				int activeAtom1 = descriptor.getStereoActiveParts()[0].getStereoActiveAtom();
				int activeAtom2 = descriptor.getStereoActiveParts()[1].getStereoActiveAtom();
				
				boolean hasDoubleBond1 = false;
				boolean hasDoubleBond2 = false;
				
				MolAtom activeAtom = m.getAtom(activeAtom1);
				for (MolBond molBond : activeAtom.bonds()) {
					// A P=O or P=S bond on the atom does not count as a double bond here.
					if (molBond.getType() == 2 && !isPhosphate(activeAtom, molBond)) {
						hasDoubleBond1 = true;
						break;
					}
				}
				// The second atom is checked only when the first has no real double bond. The
				// descriptor is removed only when neither atom has one.
				if (!hasDoubleBond1) {
					activeAtom = m.getAtom(activeAtom2);
					for (MolBond molBond : activeAtom.bonds()) {
						if (molBond.getType() == 2 && !isPhosphate(activeAtom, molBond)) {
							hasDoubleBond2 = true;
							break;
						}
					}
					if (!hasDoubleBond2) {
						descriptorsToRemove.add(descriptor);
					}
				}
			}
		}
		// Removal happens after the loop so the collection is not modified while it is being
		// iterated.
		descriptors.removeAll(descriptorsToRemove);
		
		for (CIPStereoDescriptorIface cistrans : descriptorsToRemove) {
			int activeAtom1 = cistrans.getStereoActiveParts()[0].getStereoActiveAtom();
			int activeAtom2 = cistrans.getStereoActiveParts()[1].getStereoActiveAtom();
			int localParity1 = m.getLocalParity(activeAtom1);
			int localParity2 = m.getLocalParity(activeAtom2);
			// Both former cis-trans atoms receive tetrahedral descriptors built from their local
			// parity.
			convertCtToTetrahedral(descriptors, m, activeAtom1, localParity1);
			convertCtToTetrahedral(descriptors, m, activeAtom2, localParity2);
		}
	}

	private boolean isPhosphate(MolAtom activeAtom, MolBond molBond) {
		int otherAtomAtno = molBond.getOtherAtom(activeAtom).getAtno();
		return activeAtom.getAtno() == 15 && (otherAtomAtno == 8 || otherAtomAtno == 16);
	}

	private void convertCtToTetrahedral(Collection<CIPStereoDescriptorIface> descriptors, MoleculeGraph m, int activeAtom, int localParity) {
		CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue value = null;
		switch (localParity) {
		case 0:
			value = CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN;
			break;
		case 1:
			value = CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.ODD;
			break;
		case 2:
			value = CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.EVEN;
			break;
		}
		// A local parity other than 0, 1 or 2 leaves the value null, and then no descriptor is
		// added.
		if (value != null) {
			// Ligands are listed in bond order around the atom, so there is one entry per bond.
			int[] ligandIndexes = new int[m.getAtom(activeAtom).getBondCount()];
			for (int i = 0; i < ligandIndexes.length; i++) {
				ligandIndexes[i] = m.indexOf(m.getAtom(activeAtom).getLigand(i));
			}
			StereoActivePart activePart = new StereoActivePart(activeAtom, ligandIndexes);
			TetrahedralStereoDescriptor tetrahedral = new TetrahedralStereoDescriptor(value, activePart);
			descriptors.add(tetrahedral);
		}
	}

	////////////////////////////////END OF phase GENERATING DESCRIPTORS from GRAPH/////////////////////////////////////////////
		
	static CIPStereoDescriptorIface calculateAxial(MoleculeGraph mol, AxialStereoDescriptor descriptor, DigraphConstructor constructor) {
		boolean[] flips = new boolean[] {false, false};
		boolean[] pseudoAsymmetric = new boolean[] {false, false};
		CIPRules cipRules = new CIPRules(); 
		
		StereoActivePart[] newStereoActiveParts = new StereoActivePart[2];
		
		boolean equality = calculateAXCTStereoActiveParts(mol, descriptor, flips, pseudoAsymmetric, cipRules, constructor, newStereoActiveParts);
		// Only a flip at exactly one end changes the sense, so the two ends are combined with XOR.
		// If both ends flip, the sense is kept.
		boolean flip = flips[0] ^ flips[1];
		// The lowercase (pseudo-asymmetric) form is chosen only when exactly one end is
		// pseudo-asymmetric.
		boolean isPseudoAsymmetric = pseudoAsymmetric[0] ^ pseudoAsymmetric[1];
		CIPValue.AxialStereoValue value = descriptor.getStereoValue();
		CIPValue.AxialStereoIUPACValue iupacValue = CIPValue.AxialStereoIUPACValue.UNKNOWN;
		switch (value) {
		case ODD:
			iupacValue = flip ? (isPseudoAsymmetric ? CIPValue.AxialStereoIUPACValue.m : CIPValue.AxialStereoIUPACValue.M) : (isPseudoAsymmetric ? CIPValue.AxialStereoIUPACValue.p : CIPValue.AxialStereoIUPACValue.P);
			break;
		case EVEN:
			iupacValue = flip ? (isPseudoAsymmetric ? CIPValue.AxialStereoIUPACValue.p : CIPValue.AxialStereoIUPACValue.P) : (isPseudoAsymmetric ? CIPValue.AxialStereoIUPACValue.m : CIPValue.AxialStereoIUPACValue.M);
			break;
		case WIGGLY:
			iupacValue = CIPValue.AxialStereoIUPACValue.WIGGLY;
			break;
		}
		// A tie in ranking at either end makes the value UNKNOWN, whatever parity was stored. The
		// reordered active parts are still returned.
		if (equality) {
			return new AxialStereoIUPACDescriptor(CIPValue.AxialStereoIUPACValue.UNKNOWN, descriptor.getCentralAtomIndex(), newStereoActiveParts[0], newStereoActiveParts[1]);
		} else {
			return new AxialStereoIUPACDescriptor(iupacValue, descriptor.getCentralAtomIndex(), newStereoActiveParts[0], newStereoActiveParts[1]);
		}
	}

	static CIPStereoDescriptorIface calculateCisTrans(MoleculeGraph mol, CisTransStereoDescriptor descriptor, DigraphConstructor constructor) {
		boolean[] flips = new boolean[] {false, false};
		boolean[] pseudoAsymmetric = new boolean[] {false, false};
		CIPRules cipRules = new CIPRules(); 
		
		StereoActivePart[] newStereoActiveParts = new StereoActivePart[2];
		
		boolean equality = calculateAXCTStereoActiveParts(mol, descriptor, flips, pseudoAsymmetric, cipRules, constructor, newStereoActiveParts);
		boolean flip = flips[0] ^ flips[1];
		boolean isPseudoAsymmetric = pseudoAsymmetric[0] ^ pseudoAsymmetric[1];
		CIPValue.CisTransStereoValue value = descriptor.getStereoValue();
		CIPValue.CisTransStereoIUPACValue iupacValue = CIPValue.CisTransStereoIUPACValue.UNKNOWN;
		switch (value) {
		case CIS:
			iupacValue = flip ? (isPseudoAsymmetric ? CIPValue.CisTransStereoIUPACValue.seqTrans : CIPValue.CisTransStereoIUPACValue.E) : (isPseudoAsymmetric ? CIPValue.CisTransStereoIUPACValue.seqCis : CIPValue.CisTransStereoIUPACValue.Z);
			break;
		case TRANS:
			iupacValue = flip ? (isPseudoAsymmetric ? CIPValue.CisTransStereoIUPACValue.seqCis : CIPValue.CisTransStereoIUPACValue.Z) : (isPseudoAsymmetric ? CIPValue.CisTransStereoIUPACValue.seqTrans : CIPValue.CisTransStereoIUPACValue.E);
			break;
		case WIGGLY:
			iupacValue = CIPValue.CisTransStereoIUPACValue.WIGGLY;
			break;
		}
		// A tie at either end overrides the computed E/Z or seqCis/seqTrans value.
		if (equality) {
			iupacValue = CIPValue.CisTransStereoIUPACValue.UNKNOWN;
		}
		CisTransStereoIUPACDescriptor cistransStereoDescriptor = new CisTransStereoIUPACDescriptor(iupacValue, newStereoActiveParts[0], newStereoActiveParts[1]);
		// The descriptor is registered at both ends of the double bond so that later digraph
		// comparisons can use its value. Because of this, the order of processing matters.
		constructor.setCisTrans(newStereoActiveParts[0].getStereoActiveAtom(), cistransStereoDescriptor);
		constructor.setCisTrans(newStereoActiveParts[1].getStereoActiveAtom(), cistransStereoDescriptor);
		return cistransStereoDescriptor;
	}

	private static CIPStereoDescriptorIface calculateAtrop(MoleculeGraph mol, AtropStereoDescriptor descriptor, DigraphConstructor constructor) {
		boolean[] flips = new boolean[] {false, false};
		boolean[] pseudoAsymmetric = new boolean[] {false, false};
		CIPRules cipRules = new CIPRules(); 
		
		StereoActivePart[] newStereoActiveParts = new StereoActivePart[2];
		
		boolean equality = calculateAXCTStereoActiveParts(mol, descriptor, flips, pseudoAsymmetric, cipRules, constructor, newStereoActiveParts);
		boolean flip = flips[0] ^ flips[1];
		boolean isPseudoAsymmetric = pseudoAsymmetric[0] ^ pseudoAsymmetric[1];
		CIPValue.AtropStereoValue value = descriptor.getStereoValue();
		CIPValue.AtropStereoIUPACValue iupacValue = CIPValue.AtropStereoIUPACValue.UNKNOWN;
		switch (value) {
		case ODD:
			iupacValue = flip ? (isPseudoAsymmetric ? CIPValue.AtropStereoIUPACValue.m : CIPValue.AtropStereoIUPACValue.M) : (isPseudoAsymmetric ? CIPValue.AtropStereoIUPACValue.p : CIPValue.AtropStereoIUPACValue.P);
			break;
		case EVEN:
			iupacValue = flip ? (isPseudoAsymmetric ? CIPValue.AtropStereoIUPACValue.p : CIPValue.AtropStereoIUPACValue.P) : (isPseudoAsymmetric ? CIPValue.AtropStereoIUPACValue.m : CIPValue.AtropStereoIUPACValue.M);
			break;
		case WIGGLY:
			iupacValue = CIPValue.AtropStereoIUPACValue.WIGGLY;
			break;
		}
		if (equality) {
			return new AtropStereoIUPACDescriptor(CIPValue.AtropStereoIUPACValue.UNKNOWN, newStereoActiveParts[0], newStereoActiveParts[1]);
		} else {
			return new AtropStereoIUPACDescriptor(iupacValue, newStereoActiveParts[0], newStereoActiveParts[1]);
		}
	}
	
	/**
	 * Calculates ordering rules for AC/AX/CT-type descriptor. Calculates whether the order has flipped 
	 * and whether the CIP ordering is uniquely defined for calculation of 'pseudo' or duplicated case.
	 *  
	 * 
	 * @param mol the molecule
	 * @param descriptor the descriptor with two stereo active parts
	 * @param flips would flip the current descriptor, or not.
	 * @param pseudoAsymmetric set to the pseudo-asymmetry of each stereo active part
	 * @param cipRules the rules used for the ordering
	 * @param constructor the digraph constructor
	 * @param newStereoActiveParts filled with the stereo active parts having the CIP ligand order
	 * @return whether the ordering is unique (= false) or there is a duplicated (= true) case. 
	 */
	private static boolean calculateAXCTStereoActiveParts(MoleculeGraph mol, CIPStereoDescriptorIface descriptor, boolean[]  flips,
			boolean[] pseudoAsymmetric, CIPRules cipRules, DigraphConstructor constructor,
			StereoActivePart[] newStereoActiveParts) {
		StereoActivePart[] stereoActiveParts = descriptor.getStereoActiveParts();
		int[] activeAtoms = new int[] {stereoActiveParts[0].getStereoActiveAtom(), stereoActiveParts[1].getStereoActiveAtom()};
		CIPObject graph[] = new CIPObject[2];
		graph[0] = constructor.getRoot(stereoActiveParts[0]);
		graph[1] = constructor.getRoot(stereoActiveParts[1]);
		boolean equality = false;
		for (int i = 0; i < graph.length; i++) {
			// The flag is reset before each end so that one end's result does not carry over to
			// the other.
			cipRules.pseudoAsymmetric = false;
			CIPOrderResult cipOrderResult = cipRules.calculateOrders(graph[i], constructor);
			pseudoAsymmetric[i] = cipRules.isPseudoAsymmetric();
			int[] ligandOrder = cipOrderResult.order;
			if (cipOrderResult.equality) {
				equality = true;
			}
			
			ligandOrder = getRealLigandOrder(mol, ligandOrder);
			
			// Flip is set when the first-ranked real ligand is not the highest index. An empty
			// order after filtering gives no flip.
			flips[i] = ligandOrder.length > 0 && ligandOrder[0] != Ints.max(ligandOrder);
			StereoActivePart stereoActivePart = new StereoActivePart(activeAtoms[i], ligandOrder);
			newStereoActiveParts[i] = stereoActivePart;
		}
		return equality;
	}

	static CIPStereoDescriptorIface calculateTetrahedral(MoleculeGraph mol, TetrahedralStereoDescriptor descriptor, DigraphConstructor constructor) {
		StereoActivePart[] stereoActiveParts = descriptor.getStereoActiveParts();
		int active = stereoActiveParts[0].getStereoActiveAtom();
		CIPObject graph[] = new CIPObject[1];
		graph[0] = constructor.getRoot(stereoActiveParts[0]);
		CIPRules cipRules = new CIPRules();
		CIPOrderResult cipOrderResult = cipRules.calculateOrders(graph[0], constructor);
		int[] ligandOrder = cipOrderResult.order;
		// A tie returns UNKNOWN with the unfiltered order, and nothing is registered with the
		// constructor.
		if (cipOrderResult.equality) {
			StereoActivePart activePart = new StereoActivePart(active, ligandOrder);
			// the ligand order is not unique, so the descriptor is unknown
			return new TetrahedralStereoIUPACDescriptor(
						CIPValue.TetrahedralStereoIUPACValue.UNKNOWN, 
						activePart);
		}
			
		ligandOrder = getRealLigandOrder(mol, ligandOrder);
		
		int explHindex = descriptor.getExplicitHydrogenIndex();
		// Only an explicit hydrogen without a mass number is excluded from the inversion count.
		// Deuterium and tritium (mass number > 0) are ranked like other ligands.
		if (explHindex >= 0) {
			if (mol.getAtom(explHindex).getMassno() > 0) {
				// if it is a tritium, deuterium we do not fix
				explHindex = -1;
			}
		}
		
		// Parity of the CIP ligand order decides whether the stored parity is read as is or
		// swapped. Pairs involving the non-isotopic explicit hydrogen are skipped so it does not
		// count as a ranked ligand. Example: order {3, 1, 2} has inversions (3,1) and (3,2), count
		// 2, so there is no flip.
		final boolean flip = inversionCount(ligandOrder, explHindex) % 2 == 1;
		CIPValue.TetrahedralStereoValue value = descriptor.getStereoValue();
		CIPValue.TetrahedralStereoIUPACValue iupacValue = CIPValue.TetrahedralStereoIUPACValue.UNKNOWN;
		switch (value) {
		case EVEN:
			iupacValue = flip ? 
				(cipRules.isPseudoAsymmetric() ? CIPValue.TetrahedralStereoIUPACValue.r : CIPValue.TetrahedralStereoIUPACValue.R)
			:	(cipRules.isPseudoAsymmetric() ? CIPValue.TetrahedralStereoIUPACValue.s : CIPValue.TetrahedralStereoIUPACValue.S);
			break;
		case ODD:
			iupacValue = flip ?
				(cipRules.isPseudoAsymmetric() ? CIPValue.TetrahedralStereoIUPACValue.s : CIPValue.TetrahedralStereoIUPACValue.S)
			:	(cipRules.isPseudoAsymmetric() ? CIPValue.TetrahedralStereoIUPACValue.r : CIPValue.TetrahedralStereoIUPACValue.R);
			break;
		case WIGGLY:
			iupacValue = CIPValue.TetrahedralStereoIUPACValue.WIGGLY;
			break;
		}
		StereoActivePart stereoActivePart = new StereoActivePart(active, ligandOrder);
		TetrahedralStereoIUPACDescriptor tetrahedralStereoDescriptor = new TetrahedralStereoIUPACDescriptor(iupacValue, stereoActivePart, explHindex);
		// Publishing the result to the constructor lets later centers use this center's descriptor
		// when ranking ligands. This is why the processing order in the queue matters.
		constructor.setTetrahedral(graph[0].getIndex(), tetrahedralStereoDescriptor);
		return tetrahedralStereoDescriptor;
	}

	static int inversionCount(int[] ligandOrder, int explicitH) {
		int invCnt = 0;
		for (int i = 0; i < ligandOrder.length - 1; i++) {
			for (int j = i + 1; j < ligandOrder.length; j++) {
				if (ligandOrder[i] > ligandOrder[j] && ligandOrder[i] != explicitH && ligandOrder[j] != explicitH) {
					invCnt++;
				}
			}
		}
		return invCnt;
	}

	/**
	 * Returns the ligand order restricted to the real ligands, i.e. to the indexes
	 * smaller than the atom count of the molecule (duplicated atoms of the graph are left out).
	 * */
	private static int[] getRealLigandOrder(MoleculeGraph mol, int[] ligandOrder) {
		List<Integer> realLigands = new ArrayList<Integer>();
		for (int o : ligandOrder) {
			// Digraph indexes at or above the atom count are duplicate nodes, not atoms of the
			// molecule, and are dropped. The relative order of the remaining ones is kept.
			if (o < mol.getAtomCount()) {
				realLigands.add(o);
			}
		}
		ligandOrder = Ints.toArray(realLigands);
		return ligandOrder;
	}

}
