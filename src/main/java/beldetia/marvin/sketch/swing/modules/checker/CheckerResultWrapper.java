/*
 * Decorates a checker result with per-result UI state: the runner that produced it, an index into
 * that runner's fixers for the result, and a highlight flag. Every StructureCheckerResult getter
 * and setter forwards to the wrapped result, so setters change the wrapped object and not a copy.
 * The one exception is convert, which is refused.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Wraps a checker result together with its runner, the selected fixer index
 * and the highlight state.
 */
public class CheckerResultWrapper implements StructureCheckerResult {
	
	private final StructureCheckerResult result;
	
	private final CheckerRunner runner;
	
	/**
	 * -1 means no fixer is selected; the constructor moves it to 0 only when the runner offers at
	 * least one fixer.
	 */
	private int selectedIndex = -1;
	
	private boolean highlighted = false;
	
	/**
	 * The runner is asked for this result's fixers once, here. If that list is empty the index
	 * stays -1.
	 */
	public CheckerResultWrapper(CheckerRunner runner, StructureCheckerResult result) {
		this.runner = runner;
		this.result = result;
		if (runner.getFixers(result).size() > 0) {
			selectedIndex = 0;
		}
	}

	@Override
	public StructureChecker getSource() {
		return result.getSource();
	}

	@Override
	public String getDescription() {
		return result.getDescription();
	}

	@Override
	public StructureCheckerErrorType getErrorType() {
		return result.getErrorType();
	}

	@Override
	public Molecule getMolecule() {
		return result.getMolecule();
	}

	@Override
	public void setMolecule(Molecule m) {
		result.setMolecule(m);
	}

	@Override
	public List<MolAtom> getAtoms() {
		return result.getAtoms();
	}

	@Override
	public void setAtoms(List<MolAtom> atoms) {
		result.setAtoms(atoms);
	}

	@Override
	public List<MolBond> getBonds() {
		return result.getBonds();
	}

	@Override
	public void setBonds(List<MolBond> bonds) {
		result.setBonds(bonds);		
	}

	@Override
	public String getName() {
		return result.getName();
	}

	@Override
	public String getLocalMenuName() {
		return result.getLocalMenuName();
	}

	@Override
	public String getHelpText() {
		return result.getHelpText();
	}

	@Override
	public Icon getIcon() {
		return result.getIcon();
	}

	@Override
	public void convert(Molecule m, Map<String, Map<? extends Object, ? extends Object>> convertData) {
		// Throws, so a wrapper must not be handed to code that relies on the conversion mechanism;
		// unwrap it with getResult first.
		throw new UnsupportedOperationException("CheckerResultWrapper doesn't support convert mechanism");
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * No range check is made against the runner's fixer list, so callers must keep the value valid
	 * themselves.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}
	
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	public StructureCheckerResult getResult() {
		return result;
	}
	
	public CheckerRunner getRunner() {
		return runner;
	}

}
