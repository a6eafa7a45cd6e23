package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;
import beldetia.core.calculations.valencecheck.ValenceCalculatorUtil.AtomInfo;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to calculate the valence status of an atom. 
 *
 */
public class ValenceCalculator {

	/**
	 * Starts with the default options, so the no-argument constructor and the deprecated boolean
	 * constructor both calculate with the builder defaults.
	 */
	private ValenceCheckOptions options = ValenceCheckOptions.DEFAULT;

	private final static Logger logger=  Logger.getLogger(ValenceCalculator.class.getName());
	
	public ValenceCalculator(){
		
	}
	
	/**
	 * Creates a ValenceCalculator with the given options.
	 * @param options the ValenceCheckOptions which will be used in the calculation.
	 */
	public ValenceCalculator(ValenceCheckOptions options) {
		this.options = options;
	}
	
	/**
	 * This constructor is not used anymore!
	 * @param ignore_ambiguous_aromatic_atoms ignored
	 */
	@Deprecated
	public ValenceCalculator(boolean ignore_ambiguous_aromatic_atoms) {
		// ignore_ambiguous_aromatic_atoms ignored
	}

	/**
	 * This method is not used anymore!
	 * @param ignore_ambiguous_aromatic_atoms
	 */
	@Deprecated
	public void setIgnoreAmbiguousAromaticAtoms(boolean ignore_ambiguous_aromatic_atoms) {
		// nothing to do
	}

	/**
	 * Calculates the valence status of an atom within a molecule. Free valence electron number is returned.
	 * @param <AtomReference> The type of the reference to the atoms.
	 * @param mol The MoleculeWithValence in which the atom is involved.
	 * @param atom The reference to the atom whose valence is to be checked.
	 * @return A Valence instance which contains the free and unavailable valence electron number.
	 * @throws ValenceException If an error occurred in the calculation.
	 */
	public <AtomReference> Valence calculateFreeValenceElectronCount(MoleculeWithValence<AtomReference> mol, AtomReference atom) throws ValenceException {
		AtomInfo<AtomReference> atomInfo= new AtomInfo<AtomReference>(mol, atom);
		
		if (logger.isLoggable(Level.FINER)){
			logger.finer("AtomInfo is: " + atomInfo);
		}
		
		// atom is special, or has query bonds.
		if (ValenceCalculatorUtil.isSpecialAtom(atomInfo.getAtno()) || atomInfo.hasQueryBond()) {
			if (logger.isLoggable(Level.FINER)){
				logger.finer(atom + " is special atom, or has query bonds.");
			}
			// Special atoms and atoms with query bonds are not checked; the result is exact, and
			// its value is the negated implicit hydrogen count.
			return Valence.createExactValence(-atomInfo.getImplicitHCount());
		}
		
		/* check whether the molecule has user set valence property, and use it
		 * when it exists
		 */
		int prop = mol.getValenceProperty(atom);
		// A negative valence property means none was set, so the valence comes from the bond
		// structure.
		if (prop < 0) {
			try {
				// electron count < 0
				if (atomInfo.getElectronCountInBonds() < 0) {
					if (logger.isLoggable(Level.FINER)){
						logger.finer("Electron counts in bonds < 0.");
					}
					return Valence.createValenceError();
				}
				// An atom with at least one aromatic bond goes to the aromatic calculator, and the
				// column rules are skipped.
				if (atomInfo.isAromatic()) return LocalAromaticValenceCalculator.freeValenceElectronCountForAtom(atomInfo, options);
					
				return getNonAromaticValence(atomInfo);
			} catch (ValenceColumnException ve) {
				throw new ValenceException("Error in valence calculation.",ve);
			}
		} else {
			/* phosphorus with non-negative charge takes the given valence as it is,
			 * every other atom is checked against its bond orders
			 */
			if (atomInfo.getAtno() == 15) {
				if (atomInfo.getCharge() < 0) return FreeValenceElectronCountForValenceProp.checkValenceForBondOrder(atomInfo, prop);
				else return FreeValenceElectronCountForValenceProp.getValenceForGivenValence(atomInfo, prop);
			} else {
				return FreeValenceElectronCountForValenceProp.checkValenceForBondOrder(atomInfo, prop);
			}
		}
	}
	
	/**
	 * Returns and adapts the given atom value to the bond structure, atomic number, charge etc. of the atom.
	 * @param <AtomReference> The type of the reference to the atoms.
	 * @param mol The molecule containing the atom
	 * @param atom The atom what we want to check and adapt
	 * @param value The value to adapt
	 * @return The adapted valence as valence object.
	 */
	public <AtomReference> Valence getValence(MoleculeWithValence<AtomReference> mol, AtomReference atom, int value) {
		AtomInfo<AtomReference> atomInfo= new AtomInfo<AtomReference>(mol, atom);
		// No special-atom or query-bond test runs here, so the given value is adapted for any
		// atom.
		return FreeValenceElectronCountForValenceProp.getValenceForGivenValence(atomInfo, value);
	} 

	/**
	 * Picks the rule set by periodic table column; columns with no rule set give an ambiguous
	 * valence, not an error.
	 */
	private <AtomReference> Valence getNonAromaticValence(AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {
		int atno = atomInfo.getAtno();
		if (logger.isLoggable(Level.FINER)){
			logger.finer("Checking valence of non-aromatic atom: " + atno);
		}
		int column = ChemConst.getColumn(atno);

		switch (column) {
		case 1:
			return FreeValenceElectronCountForColumn1.checkValencefor1Group(atomInfo);
		case 2:
			return FreeValenceElectronCountForColumn2.checkValencefor2Group(atomInfo);
		case 13:
			return FreeValenceElectronCountForColumn13.checkValencefor13Group(atomInfo);
		case 14:
			return FreeValenceElectronCountForColumn14.checkValencefor14Group(atomInfo);
		case 15:
			return FreeValenceElectronCountForColumn15.checkValencefor15Group(atomInfo, options);
		case 16:
			return FreeValenceElectronCountForColumn16.checkValencefor16Group(atomInfo);
		case 17:
			return FreeValenceElectronCountForColumn17.checkValenceFor17Group(atomInfo);
		case 18:
			return FreeValenceElectronCountForColumn18.checkValenceFor18Group(atomInfo);
		default:
			return Valence.createAmbiguousValence();
		}
	}

	/**
	 * Calculates the valence status of each atom in the molecule, and returns the valence of the atoms in a ValenceCollection
	 * @param <AtomReference> The type of the reference to the atoms.
	 * @param mol The molecule to be checked.
	 * @return For each atom in the molecule we store a Valence instance.
	 * @throws ValenceException If an error occurred in the calculation.
	 */
	public <AtomReference> ValenceCollection<AtomReference> calculateFreeValenceElectronCount(MoleculeWithValence<AtomReference> mol) throws ValenceException {
		
		if (logger.isLoggable(Level.FINER)) logger.finer("Calculating valence for molecule.");
		
		List<AtomReference> atoms = mol.atoms();
		// Sized to the atom count with load factor 1.0, so filling it should not trigger a rehash.
		HashMapValenceCollection<AtomReference> valenceCollecion = new HashMapValenceCollection<AtomReference>(atoms.size(), 1.0f);
		
		Iterator<AtomReference> it = atoms.listIterator();
		// a single AtomInfo instance is reused for every atom
		AtomInfo<AtomReference> atomInfo = new AtomInfo<AtomReference>();
		while (it.hasNext()) {
			AtomReference atom = it.next();
			// setAtom clears every counter before recounting, which is what makes sharing one
			// AtomInfo safe.
			atomInfo.setAtom(mol, atom);
			
			if (logger.isLoggable(Level.FINER)){
				logger.finer("Current atom is: " + atomInfo);
			}
			if (ValenceCalculatorUtil.isSpecialAtom(atomInfo.getAtno()) || atomInfo.hasQueryBond()) {
				if (logger.isLoggable(Level.FINER)){
					logger.finer(atom + " is special atom or has query bonds");
				}
				valenceCollecion.addValence(atom, Valence.createExactValence(-atomInfo.getImplicitHCount()));
			} else {
				valenceCollecion.addValence(atom, calculateValence(atomInfo));
			}
		}
		
		return valenceCollecion;
	}

	/**
	 * Unlike the single-atom method, this tests the bond electron count before the valence
	 * property and sends any set property to the bond-order check, even for atomic number 15.
	 */
	private <AtomReference> Valence calculateValence(AtomInfo<AtomReference> atomInfo) throws ValenceException {
		if (atomInfo.getElectronCountInBonds() < 0) {
			if (logger.isLoggable(Level.FINER)){
				logger.finer("Electrons in bonds < 0");
			}
			return Valence.createValenceError();
		}

		/* check whether the molecule has user set valence property, and use it
		 * when it exists
		 */
		int prop = atomInfo.getMol().getValenceProperty(atomInfo.getAtom());
		if (prop >= 0) return FreeValenceElectronCountForValenceProp.checkValenceForBondOrder(atomInfo, prop);
		
		if (atomInfo.isAromatic()) return LocalAromaticValenceCalculator.freeValenceElectronCountForAtom(atomInfo, options);
		
		try {
			return getNonAromaticValence(atomInfo);
		}
		catch(ValenceColumnException e) {
			throw new ValenceException("Error in valence calculation.", e);
		}
	}
}
