/*
 * Holds the outcome of one structure check: the molecule, the atoms and bonds to highlight, an
 * error type, display texts, an icon and an error count. The three constructors differ only in
 * where texts and count come from: passed in directly, counted from atoms and bonds by the
 * deprecated one, or read from the source checker's descriptor, with the description built by
 * getErrorDescription. Null atom or bond lists become empty lists and a null error type becomes
 * NO_ERROR at construction. The setters and convert later swap the molecule and the highlight
 * lists, for example to move a result onto a copied molecule. equals and hashCode use every field,
 * errorCount included.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerDescriptor;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Default implementation of {@link StructureCheckerResult}.
 */
@PublicAPI
public class DefaultStructureCheckerResult implements StructureCheckerResult {

	/**
	 * the source of the StructureCheckerResult
	 */
	private final StructureChecker source;

	/** Atoms to be highlighted. */
	private List<MolAtom> atoms;

	/** Bonds to be highlighted. */
	private List<MolBond> bonds;

	/**
	 * the type of the error of the StructureCheckerResult
	 */
	private final StructureCheckerErrorType errorType;

	/**
	 * the molecule to which the StructureCheckerResult was reffering to during
	 * the checking process
	 */
	private Molecule molecule;

	/**
	 * the specific description of the result
	 */
	private final String description;

	/**
	 * the name of the error of the StructureCheckerError
	 */
	private final String name;

	/**
	 * the local menu name of the error
	 */
	private final String localMenuName;

	/**
	 * the help text for the error of the result
	 */
	private final String helpText;

	/**
	 * icon for the error
	 */
	private final Icon icon;

	/**
	 * Error counter (number of found atoms/bond...)
	 */
	private final int errorCount;



	/**
	 * Constructor for DefaultStructureCheckerResult
	 * @param errorCount the number of found errors
	 */
	public DefaultStructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, StructureCheckerErrorType errorType, Molecule molecule, String description, String name, String localMenuName, String helpText, Icon icon, int errorCount) {
		
		// The molecule check runs before any field is set, so a null molecule stops construction
		// at once.
		if(molecule == null) {
			throw new IllegalArgumentException("Molecule can not be null");
		}
		
		this.source = source;
		// An empty list replaces null so that convert and callers can loop over the highlights
		// without a null check.
		this.atoms = atoms == null ? new ArrayList<MolAtom>() : atoms;
		this.bonds = bonds == null ? new ArrayList<MolBond>() : bonds;
		this.errorType = errorType == null ? StructureCheckerErrorType.NO_ERROR : errorType;
		this.molecule = molecule;
		this.description = description;
		this.name = name;
		this.localMenuName = localMenuName;
		this.helpText = helpText;
		this.icon = icon;
		// The count is stored as given and is not checked against the sizes of the atom and bond
		// lists.
		this.errorCount = errorCount;
	}
	

	/**
	 * Constructor for DefaultStructureCheckerResult
	 * @deprecated Use {@link #DefaultStructureCheckerResult(StructureChecker, List, List, StructureCheckerErrorType, Molecule, String, String, String, String, Icon, int)}
	 */
	@Deprecated
	public DefaultStructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, StructureCheckerErrorType errorType, Molecule molecule, String description, String name, String localMenuName, String helpText, Icon icon) {
		
		if(molecule == null) {
			throw new IllegalArgumentException("Molecule can not be null");
		}
		
		this.source = source;
		this.atoms = atoms == null ? new ArrayList<MolAtom>() : atoms;
		this.bonds = bonds == null ? new ArrayList<MolBond>() : bonds;
		this.errorType = errorType == null ? StructureCheckerErrorType.NO_ERROR : errorType;
		this.molecule = molecule;
		this.description = description;
		this.name = name;
		this.localMenuName = localMenuName;
		this.helpText = helpText;
		this.icon = icon;
		
		// The sizes come from the arguments rather than the fields, which gives the same numbers
		// because a null argument counts as 0.
		int aCount = atoms == null ? 0 : atoms.size();
		int bCount = bonds == null ? 0 : bonds.size();
		// Any real error counts as at least 1. With NO_ERROR the count is 0 even if atoms are
		// given; with another type and no atoms or bonds it is max(0, 1) = 1; with 2 atoms and 3
		// bonds it is 5.
		this.errorCount = this.errorType == StructureCheckerErrorType.NO_ERROR ? 0 : Math.max(aCount + bCount, 1);
	}
	
	/**
	 * Constructor for DefaultStructureCheckerResult, takes the error type and
	 * the texts from the source checker.
	 */
	public DefaultStructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule) {

		if (molecule == null) {
			throw new IllegalArgumentException("Molecule can not be null");
		}
		// Unlike the deprecated constructor, a result with no atoms and no bonds keeps a count of
		// 0 here. For example, 2 atoms and null bonds give 2.
		int errorCount = 0;
		if (atoms != null) {
			errorCount += atoms.size();
		}
		if (bonds != null) {
			errorCount += bonds.size();
		}

		this.source = source;
		this.atoms = atoms == null ? new ArrayList<MolAtom>() : atoms;
		this.bonds = bonds == null ? new ArrayList<MolBond>() : bonds;
		// The error type and every text come from source, so source must not be null in this
		// constructor.
		this.errorType = source.getErrorType() == null ? StructureCheckerErrorType.NO_ERROR : source.getErrorType();
		this.molecule = molecule;
		this.name = source.getDescriptor().getName();
		// The description depends on the count computed above. For example, with 3 errors it is "3
		// " followed by the descriptor's more-error message.
		this.description = getErrorDescription(source.getDescriptor(), errorCount);
		this.helpText = source.getDescriptor().getHelpText();
		this.icon = source.getDescriptor().getIcon();
		this.localMenuName = source.getDescriptor().getLocalMenuName();
		this.errorCount = errorCount;

	}

	@Override
	public StructureChecker getSource() {
		return source;
	}
	
	@Override
	public String getHelpText() {
		return helpText;
	}

	@Override
	public String getLocalMenuName() {
		return localMenuName;
	}



	@Override
	public List<MolAtom> getAtoms() {
		return atoms;
	}



	@Override
	public List<MolBond> getBonds() {
		return bonds;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Molecule getMolecule() {
		return molecule;
	}



	@Override
	public StructureCheckerErrorType getErrorType() {
		return errorType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}
	
	
	
	/**
	 * Returns the number of found errors.
	 */
	public int getErrorCount() {
		// The count is fixed at construction; setAtoms, setBonds and convert do not change it.
		return errorCount;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// atoms, bonds and molecule can be replaced by the setters, so the hash of a result
		// changes if it is modified while it sits in a hash-based collection.
		result = prime * result + ((atoms == null) ? 0 : atoms.hashCode());
		result = prime * result + ((bonds == null) ? 0 : bonds.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
		result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
		result = prime * result + ((icon == null) ? 0 : icon.hashCode());
		result = prime * result + ((localMenuName == null) ? 0 : localMenuName.hashCode());
		result = prime * result + ((molecule == null) ? 0 : molecule.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + errorCount;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Matching exact classes means a subclass object never equals a base-class object.
		// DefaultExternalStructureCheckerResult relies on this when it casts after super.equals
		// returns true.
		if (getClass() != obj.getClass())
			return false;
		DefaultStructureCheckerResult other = (DefaultStructureCheckerResult) obj;
		if (atoms == null) {
			if (other.atoms != null)
				return false;
		} else if (!atoms.equals(other.atoms))
			return false;
		if (bonds == null) {
			if (other.bonds != null)
				return false;
		} else if (!bonds.equals(other.bonds))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (errorType == null) {
			if (other.errorType != null)
				return false;
		} else if (!errorType.equals(other.errorType))
			return false;
		if (helpText == null) {
			if (other.helpText != null)
				return false;
		} else if (!helpText.equals(other.helpText))
			return false;
		if (icon == null) {
			if (other.icon != null)
				return false;
		} else if (!icon.equals(other.icon))
			return false;
		if (localMenuName == null) {
			if (other.localMenuName != null)
				return false;
		} else if (!localMenuName.equals(other.localMenuName))
			return false;
		if (molecule == null) {
			if (other.molecule != null)
				return false;
		} else if (!molecule.equals(other.molecule))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		if(errorCount != other.errorCount) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "DefaultStructureCheckerResult [atoms=" + atoms + ", bonds=" + bonds + ", description=" + description
				+ ", errorType=" + errorType + ", helpText=" + helpText + ", icon=" + icon + ", localMenuName="
				+ localMenuName + ", molecule=" + molecule + ", name=" + name + ", source=" + source + ", errorCount=" + errorCount +"]";
	}

	/**
	 * Picks the message by count: 0 gives the no-error message alone, 1 gives "1 " plus the
	 * one-error message, and any other value goes through default as the count, a space and the
	 * more-error message.
	 */
	protected static String getErrorDescription(StructureCheckerDescriptor descriptor, int errorCnt) {
		switch (errorCnt) {
		case 0:
			return descriptor.getNoErrorMessage();
		case 1:
			return 1 + " " + descriptor.getOneErrorMessage();
		default:
			return errorCnt + " " + descriptor.getMoreErrorMessage();
		}
	}

	@Override
	public void setAtoms(List<MolAtom> atoms) {
		// The list is stored as given, null included, and neither description nor errorCount is
		// updated.
		this.atoms = atoms;
	}

    @Override
    public void setBonds(List<MolBond> bonds) {
    	this.bonds = bonds;
    }

	/**
	 * @param molecule the molecule to set
	 */
	@Override
	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}

	@Override
	public void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData) {
		// The molecule is replaced first; the highlights are then moved onto it through the
		// old-to-new maps.
		setMolecule(molecule);
		
		// Both maps must be present whenever the matching list is non-empty, since get is called
		// on them for each element.
		@SuppressWarnings("unchecked")
		Map<MolAtom, MolAtom> atomAtomMap = (Map<MolAtom, MolAtom>) convertData.get(ConvertConstants.ATOM_ATOM_MAP);
		@SuppressWarnings("unchecked")
		Map<MolBond, MolBond> bondBondMap = (Map<MolBond, MolBond>) convertData.get(ConvertConstants.BOND_BOND_MAP);
		// New lists are filled instead of editing the current ones in place, so lists handed in
		// earlier through the constructor or setters keep their old elements.
		List<MolAtom> atomList = new ArrayList<>();
		List<MolBond> bondList = new ArrayList<>();
		
		for(MolAtom molAtom : this.getAtoms()) {
			// Order and size are kept. An atom with no entry in the map becomes null at its
			// position in the new list, and bonds are handled the same way below.
			atomList.add(atomAtomMap.get(molAtom));
		}
		
		for(MolBond molBond : this.getBonds()) {
			bondList.add(bondBondMap.get(molBond));
		}
		
		this.setAtoms(atomList);
		this.setBonds(bondList);
	}

}
