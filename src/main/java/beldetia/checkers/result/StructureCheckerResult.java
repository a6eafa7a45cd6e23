package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * StructureCheckerResult describes the result of a structure checker run.
 * The exact information is not determined by the interface as it can contain
 * many fields (for example warning code, specific error message etc.) that
 * are configurable.
 */
@PublicAPI
public interface StructureCheckerResult {

	/**
	 * Get the source of the result.
	 * 
	 * @return the source
	 */
	StructureChecker getSource();

	/**
	 * Gets the description of the error and interpretation of the result.
	 * 
	 * @return the description of the error
	 */
	String getDescription();

	/**
	 * Gets the error type of the result.
	 * 
	 * @return the errorType of the result
	 */
	StructureCheckerErrorType getErrorType();

	/**
	 * Get the molecule on which the structure checker returned the result.
	 * 
	 * @return molecule
	 */
	Molecule getMolecule();
	
	/**
	 * Set the molecule 
	 */
	void setMolecule(Molecule molecule);
	
	
	/**
	 * Gets all the atoms which may be important to highlight on the molecule
	 */
	List<MolAtom> getAtoms();

	/**
	 * Resets the atoms
	 */
	void setAtoms(List<MolAtom> atoms);
	
	/**
	 * Gets all the bonds which may be important to highlight on the molecule
	 */
	List<MolBond> getBonds();

	/**
	 * Resets the bonds
	 */
	void setBonds(List<MolBond> bonds);

	/**
	 * Name of the checker
	 */
	String getName();

	/**
	 * Get the localMenuName of the checker
	 * @return localMenuName
	 */
	String getLocalMenuName();
	/**
	 * Get the helpText of the checker
	 * @return helpText
	 */
	String getHelpText();

	/**
	 * Icon associated with the checker
	 * @return icon
	 */
	Icon getIcon();
	
	/**
	 * Converts highlighted atoms/bonds according to old (original) molecule and converted copy of original molecule.
	 * @param convertedMolecule
	 * @param convertData maps keyed by {@link ConvertConstants} values
	 */
	void convert(Molecule convertedMolecule, Map<String, Map<? extends Object, ? extends Object>> convertData);
}
