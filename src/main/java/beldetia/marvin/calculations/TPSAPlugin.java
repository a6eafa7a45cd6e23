package beldetia.marvin.calculations;

import beldetia.calculations.TPSA;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;

/**
 * The <code>TPSAPlugin</code> calculates the molecular polar surface area (PSA).
 * <p>
 * Values returned:<br />
 * <ul>
 * <li>psa: the molecular TPSA</li>
 * </ul>
 * Parameter Options:<br />
 * <ul>
 * <li>precision: see docs for <code>CalculationPlugin</code></li>
 * <li>excludesulfur (default <b>true</b>): exclude sulfur atom contribution from the results
 * <li>excludephosphorus (default <b>true</b>): exclude phosphorus atom contribution from the results
 * </ul>
 * </p>
 */

@PublicAPI
public class TPSAPlugin extends MajorMicrospeciesAccessorPlugin {

	private final Object[] types = { "psa" };
	private final TPSA tpsa = new TPSA();

	public String getProductName() {
		return "Free Plugin";
	}

	public void setParameters(Properties params) throws PluginException {
		super.setParameters(params);

		String pr = params.getProperty("precision");
		setDoublePrecision(pr);

		// Both exclusions default to on when the parameter is absent. Once given, only "true" (any
		// case) keeps the exclusion, and any other value includes the atoms.
		setExcludeSulfur("true".equalsIgnoreCase(params.getProperty("excludesulfur", "true")));
		setExcludePhosphorus("true".equalsIgnoreCase(params.getProperty("excludephosphorus", "true")));
	}

	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);

		// Reactions are rejected after the checks of the superclass.
		if (mol.isReaction())
			throw new PluginException("Calculation is not defined" + " for reactions.");
	}

	protected void setInputMolecule(Molecule mol) throws PluginException {
		tpsa.setMolecule(mol);
	}

	public void setExcludeSulfur(boolean s) {
		tpsa.excludeSulfur(s);
	}

	public void setExcludePhosphorus(boolean p) {
		tpsa.excludePhosphorus(p);
	}

	public boolean run() throws PluginException {
		tpsa.calcTPSA();
		return !tpsa.getCriticalErrorFlag();
	}

	public String getErrorMessage() {
        if( tpsa.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
	}

	public Object[] getResultTypes() {
		return types;
	}

	/**
	 * 2 marks a global result, with a single value per type.
	 */
	public int getResultDomain(Object type) {
		// global result
		return 2;
	}

	public int getResultCount(Object type) {
		return 1;
	}

	/**
	 * @deprecated by {@link #getSurfaceArea()}.
	 */
	@Deprecated
	public double getTPSA() {
		return getSurfaceArea();
	}
	
    /**
     * Return the molecular polar surface area
     * @return surface area
     */
	public double getSurfaceArea() {
		return tpsa.getTPSA();
	}

	/**
	 * type and index are ignored; the only result is the molecular surface area.
	 */
	public Object getResult(Object type, int index) throws PluginException {
		return new Double(getSurfaceArea());
	}

	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		if (!(result instanceof Double))
			throw new PluginException("Result is not a Double object: " + result);

		double x = ((Double) result).doubleValue();
		return format(x);
	}

	public String getTypeString(Object type) {
		return "Polar surface area";
	}

	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();
		// The property key matches the single result type name "psa".
		mol.setProperty("psa", format(getSurfaceArea()));
		return mol;
	}
}
