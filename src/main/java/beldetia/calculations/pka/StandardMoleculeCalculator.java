package beldetia.calculations.pka;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculator.Calculator;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates a standard molecule from the given molecule. The standard molecule
 * consisting of one fragment and only the major tatomeric form is included. In
 * addition, the order of the atoms and bonds stored in the molecule may be
 * altered and the molecule may be dearomatized and aromatized resulting the
 * same molecule with different representation.
 * 
 */
public class StandardMoleculeCalculator implements Calculator<Molecule,Molecule> {
	
	public static class Builder {
		private boolean isMultiFragmentAllowed = false;
		private TautomerizationPlugin standardizationPlugin;
		private boolean implicitizeHs = true;

		/**
		 * Sets whether are molecules with more than one fragment allowed
		 */
		public Builder setMultiFragmentAllowed(boolean isMultiFragmentAllowed){
			this.isMultiFragmentAllowed = isMultiFragmentAllowed;
			return this;
		}
		
		/**
		 * Sets the standardization plugin to take the major tautomer of the molecule
		 */
		public Builder setStandardizationPlugin(TautomerizationPlugin standardizationPlugin){
			this.standardizationPlugin = standardizationPlugin;
			return this;
		}
		
		/**
		 * Sets whether to implicitize H atoms of the molecule provided by the calculator
		 */
		public Builder setImplicitizeHs(boolean implicitizeHs){
			this.implicitizeHs = implicitizeHs;
			return this;
		}
		
		public StandardMoleculeCalculator build() {
			return new StandardMoleculeCalculator(standardizationPlugin, 
							isMultiFragmentAllowed, implicitizeHs);
		}
	}
	
	static Builder getBuilder() {
		return new Builder();
	}

	/**
	 * The molecule given for the calculation
	 */
	private Molecule original;

	/**
	 * Final result
	 */
	private Molecule result = null;

	/**
	 * Before the standardized molecule is calculated, clones the
	 * molecule first and store the indeces of the atoms in an integer array.
	 * This array provides a lookup table to get the same atoms in the
	 * standardized molecule.
	 */
	private int indexMap[];
	
	/**
	 * Determines if a molecule graph consists of only one fragment or many
	 * fragments are available
	 */
	private final boolean isMultiFragmentAllowed;
	
	/**
	 * Determines whether to implicitize H atoms of the molecule
	 */
	private final boolean implicitizeHs;
	
	/**
	 * Standardization plugin to take the major tautomer of the molecule
	 */
	private final TautomerizationPlugin stPlugin;


	private StandardMoleculeCalculator(
			 TautomerizationPlugin standardizationPlugin, 
			 boolean isMultiFragmentAllowed, 
			 boolean implicitizeHs){
		this.isMultiFragmentAllowed = isMultiFragmentAllowed;
		this.implicitizeHs = implicitizeHs;
		this.stPlugin = standardizationPlugin;
	}
	
	@Override
	public Molecule calculate(Molecule molecule) {
		// The cache is keyed on object identity. Passing the same molecule after changing it
		// returns the old result.
		if(result == null || molecule != this.original){
			this.original = molecule;
			setMolecule(true, isMultiFragmentAllowed, stPlugin, implicitizeHs);
		}
		return result;
	}
	
	/**
	 * Returns the standardized version of the given molecule.
	 * @return the result molecule
	 */
	public Molecule getStandardizedMolecule(){
		return result;
	}

	/**
	 * Returns the index of the atom in the standardized molecule.
	 * @param originalindex index of the atom in the original molecule.
	 * @return the index of the same atom in the result molecule or -1 if that
	 * atom has not been found.
	 */
	public int getModifiedIndex(int originalindex){
		if(indexMap == null || originalindex < 0 || originalindex >= indexMap.length){
			return -1;
		}
		return indexMap[originalindex];
	}
	
	/**
	 * For a given molecule, generates the standardized calculated version of the
	 * given molecule. 
	 * @param molecule molecule to be standardized
	 * @param originalindex index of an atom in the original molecule
	 * @return the index of the same atom in the standardized molecule,
	 * or -1 if that atom is not found.
	 */
	public int getModifiedIndex(Molecule molecule, int originalindex){
		// Recomputes only if the molecule differs from the cached one, then reads the index map.
		this.result = calculate(molecule);
		return getModifiedIndex(originalindex);
	}
	
	/**
	 * Creates standard molecule from the original molecule. 
	 * 
	 * @param doStandardize whether to standardize the cloned molecule
	 * @param isMultiFragmentAllowed whether more than one fragment is kept
	 * @param plugin plugin to take the major tautomer, or null
	 * @param implicitizeHs whether to remove the H atoms
	 */
	protected void setMolecule(boolean doStandardize, boolean isMultiFragmentAllowed, 
				TautomerizationPlugin plugin, boolean implicitizeHs){
		Molecule cloneMol = original.cloneMoleculeWithDocument();
		// S-groups are ungrouped before the atom list is taken, so the list holds the ungrouped
		// atoms.
		cloneMol.ungroupSgroups();
		
		// Atom objects are kept before fragment selection and H removal. indexOf afterwards gives
		// their new positions, or -1 for atoms no longer present.
		ArrayList<MolAtom> atomList = new ArrayList<MolAtom>();
		for(int i=0; i < cloneMol.getAtomCount(); i++){
			atomList.add(cloneMol.getAtom(i));
		}
		
		if(doStandardize){
			cloneMol = createStandardizedMolecule(cloneMol, isMultiFragmentAllowed);
			cloneMol.clearExtraLabels();
			cloneMol.setAtomSetSeqs(0);
			cloneMol.setBondSetSeqs(0);
		}
		
		if(implicitizeHs){
			Hydrogenize.removeHAtoms(cloneMol, 49151);
		}
		
		// The map is built before the tautomer step, so its indices refer to the standardized
		// molecule before tautomerization.
		indexMap = new int[atomList.size()];
		for(int i=0; i < indexMap.length; i++){
			indexMap[i] = cloneMol.indexOf(atomList.get(i));
		}
		
		if(plugin != null){
			try {
				cloneMol = takeMajorTautomer(cloneMol, plugin);
			} catch (PluginException e) {
				// keep the same molecule
			}
		}
		
		setResultMolecule(cloneMol);
	}
	
	/**
	 * Stores the result molecule
	 */
	protected void setResultMolecule(Molecule molecule){
		this.result = molecule;
	}
	
	/**
	 * Returns the defined molecule
	 */
	protected Molecule getOriginal(){
		return original;
	}
	
	/**
	 * If multiFragment is not allowed and if the molecule consists of more
	 * than one fragment, takes the largest fragment of the molecule.
	 * Otherwise, takes the given molecule. The taken molecule is standardized
	 * and returned.
	 */
	protected Molecule createStandardizedMolecule(Molecule mol, boolean isMultiFragmentAllowed){
		Molecule standard = mol;
		// Only the largest fragment by atom count is kept. On a tie the earliest fragment wins.
		if(!isMultiFragmentAllowed && mol.getFragCount(1) > 1){
			MoleculeGraph[] frags = mol.findFrags(mol.getClass(), 1);

			MoleculeGraph frag = frags[0];
			int maxAtomCount = frag.getAtomCount();
			for(int i=1; i < frags.length; i++){
				if(frags[i].getAtomCount() > maxAtomCount){
					frag = frags[i];
					maxAtomCount = frag.getAtomCount();
				}
			}

			standard = (Molecule)frag;
		}
		
		standardize(standard);
		return standard;
	}
	
	protected void standardize(Molecule mol){
		// Dearomatizing first gives explicit single/double bonds, so the bond type 1 checks below
		// see real single bonds. Aromatizing afterwards restores the aromatic form.
		mol.dearomatize();
		
		standardizeIonicGroups(mol);

		mol.aromatize(1);
	}
	
	/**
	 * If a sulphur atom with positive charge is connected by single bonds to
	 * at least two neutral carbon atoms and to an oxygen atom with negative
	 * charge, the charged sulphur-oxygen pair is neutralized by transformIonic.
	 * N+ O- groups are left unchanged.
	 * @param mol the molecule to be modified
	 */
	protected static void standardizeIonicGroups(Molecule mol){
		// Iterates from the end because transformIonic may remove an H atom. Removal never shifts
		// the indices still to be visited.
		for(int i=mol.getAtomCount()-1; i>=0; i--){

			MolAtom atom = mol.getAtom(i);
			
			if(atom.getAtno() == 7 && atom.getCharge() == 1){
				
				int radical = atom.getRadical();
				if(radical != 2 
						&& radical != 6
						&& radical != 10){
					
					for(int j=atom.getBondCount()-1; j>=0; j--){
						MolAtom other = atom.getLigand(j);
						if(other.getAtno() == 8){
							MolBond bond = atom.getBond(j);
							if(bond.getType() == 1 && other.getCharge() == -1){
								break;
							}
						}
					}
				}
			}else if(atom.getAtno() == 16 && atom.getCharge() == 1){
				int neutralCarbonCount = 0;
				MolBond oxygenBond = null;
				MolAtom oxygen = null;
				
				// Counts neutral carbons on single bonds and remembers the singly bonded O-
				// ligand. With several such oxygens, the last one found is used.
				for(int j=atom.getBondCount()-1; j>=0; j--){
					MolAtom other = atom.getLigand(j);
					if(other.getAtno() == 8){
						MolBond bond = atom.getBond(j);
						if(bond.getType() == 1 && other.getCharge() == -1){
							oxygenBond = bond;
							oxygen = other;
						}
					}else if(other.getAtno() == 6){
						MolBond bond = atom.getBond(j);
						if(bond.getType() == 1 && other.getCharge() == 0){
							neutralCarbonCount++;
						}
					}
				}
				
				// Requires both the O- and at least two neutral carbons, so charged sulphur with
				// fewer carbon neighbours stays ionic.
				if((oxygenBond != null) && (neutralCarbonCount >= 2)){
					transformIonic(mol, atom, oxygen, oxygenBond);
				}
			}
		}
	}
	
	/**
	 * Removes the charges of atom1 and atom2. The connecting bond becomes
	 * double, or stays single if the positively charged atom has a hydrogen
	 * (an explicit removable hydrogen is removed from the molecule).
	 * @param mol the molecule which includes atom1, atom2 and bond
	 * @param atom1 Either the atom with positive charge or the one with
	 * negative charge
	 * @param atom2 The other charged atom
	 * @param bond Edge connecting atom1 and atom2
	 */
	private static void transformIonic(Molecule mol, MolAtom atom1, MolAtom atom2,
					MolBond bond){
		MolAtom a = atom1.getCharge() > 0 ? atom1 : atom2;
		
		// The bond defaults to double. It stays single only if the positive atom has an implicit H
		// or an explicit H that can be removed.
		int type = 2;
		// check if the atom has any implicit H
		if(a.getImplicitHcount() <= 0){
			// find at first a removable H atom
			// so that the atom gets saturated
			// after the removing
			for(int i=a.getBondCount()-1; i>=0; i--){
				MolAtom ligand = a.getLigand(i);
				if(ligand.isImplicitizableH(0)){
					mol.removeAtom(ligand);
					type = 1;
					break;
				}
			}
		}else{
			type = 1;
		}
		
		bond.setType(type);
		// Charges are cleared after the bond order is set, so valenceCheck sees the final neutral
		// bonding.
		atom1.setCharge(0);
		atom2.setCharge(0);
		atom1.valenceCheck();
		atom2.valenceCheck();
	}
	
	/**
	 * Calculates the major tautomeric form of the molecule
	 * @throws PluginException 
	 */
	protected Molecule takeMajorTautomer(Molecule mol, final TautomerizationPlugin plugin) throws PluginException{
		plugin.setMolecule(mol);
		plugin.run();

		// canonical tautomeric form
		Molecule canonicalTautomericForm = plugin.getStructure(0);
		
		// the topology of molecule was changed so get it back to aromatic state
		standardize(canonicalTautomericForm);
		
		return canonicalTautomericForm;
	}

	public CalculatorFormatter getFormatter() {
		return new CalculatorFormatter();
	}

	@Override
	public List<CalculatorInputValidator.CalculatorError> check(Molecule data) {
		// No input is ever reported as invalid.
		return new ArrayList<CalculatorInputValidator.CalculatorError>();
	}
}
