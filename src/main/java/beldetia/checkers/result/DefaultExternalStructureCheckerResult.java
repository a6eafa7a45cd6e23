package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

import javax.swing.Icon;

/**
 * Default implemetation of <code>ExternalStructureCheckerResult</code>.
 */
@PublicAPI
public class DefaultExternalStructureCheckerResult extends DefaultStructureCheckerResult implements ExternalStructureCheckerResult {

	/** the external error code */
	private final String errorCode;
	
	/**
	 * Constructor for DefaultExternalStructureCheckerResult 
	 * @param errorCode the external error code read from external file 
	 */
	public DefaultExternalStructureCheckerResult(StructureChecker source, List<MolAtom> atoms,
			List<MolBond> bonds, Molecule molecule, String description,
			String name, String localMenuName, String helpText, 
			String errorCode, Icon icon, int errorCount) {
		
		// The error type is always EXTERNAL here; the specific error is told apart by errorCode.
		super(source, atoms, bonds, StructureCheckerErrorType.EXTERNAL, molecule, description, name, localMenuName, helpText, icon, errorCount);
		this.errorCode = errorCode;
	}
	/**
	 * Constructor for DefaultExternalStructureCheckerResult 
	 * @param source
	 * @param atoms
	 * @param bonds
	 * @param molecule
	 * @param description
	 * @param name
	 * @param localMenuName
	 * @param helpText
	 * @param errorCode
	 * @param icon
	 * @deprecated Use {@link #DefaultExternalStructureCheckerResult(StructureChecker, List, List, Molecule, String, String, String, String, String, Icon, int)}
	 */
	@Deprecated
	public DefaultExternalStructureCheckerResult(StructureChecker source, List<MolAtom> atoms,
			List<MolBond> bonds, Molecule molecule, String description,
			String name, String localMenuName, String helpText, String errorCode, Icon icon) {
		
		// The count is atoms plus bonds, with null lists counted as 0, e.g. 2 atoms and 1 bond
		// give 3.
		super(source, atoms, bonds, StructureCheckerErrorType.EXTERNAL, molecule, description, name, localMenuName, helpText, icon, (atoms == null ? 0 : atoms.size()) + (bonds == null ? 0 : bonds.size()));
		this.errorCode = errorCode;
	}
	
	public DefaultExternalStructureCheckerResult(StructureChecker source,
			List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule,
			String errorCode) {
		// This path takes the error type and texts from the source checker, so source must not be
		// null.
		super(source, atoms, bonds, molecule);
		this.errorCode = errorCode;
	}


	@Override
	public String getErrorCode() {
		return errorCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		// The superclass check already compares runtime classes, so the cast below cannot fail
		// once it returns true.
		boolean as = super.equals(obj);
		if (!as) {
			return as;
		}
		
		DefaultExternalStructureCheckerResult other = (DefaultExternalStructureCheckerResult) obj;
		if (errorCode == null) {
			if (other.errorCode != null)
				return false;
		} else if (!errorCode.equals(other.errorCode))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Built from super.hashCode so objects equal under equals, which also needs equal
		// errorCode, hash alike.
		return super.hashCode() + 31 * (errorCode == null ? 0 : errorCode.hashCode());
	}
}
