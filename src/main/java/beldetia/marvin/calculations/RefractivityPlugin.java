package beldetia.marvin.calculations;

import beldetia.calculations.Refractivity;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 *
 * The RefractivityPlugin calculates the molar refractivity of the molecule and the atomic contributions to it.
 * 
 * <table border="2">
 * <caption>Calculated Types</caption>
 * <tr><th>Name</th>          <th>Result&nbsp;Domain</th> <th>Description</th>
 * <tr><td>refractivity</td>  <td>GLOBAL</td>
 *     <td>the molar refractivity  (doesn't have individual values for particular atoms)</td>
 * </tr>
 * <tr><td>increments</td> <td>ATOM</td>
 *     <td>contribution of atoms to the molar refractivity; <br>
 *         <u>inch:true</u> displays atomic contributions of hydrogens in parentheses after the heavy atom</td>
 * </tr>
 * </table>
 * Parameters:<br>
 * parameter name, value type, default, possible values: meaning<br><br>
 * type, String comma separated list, refractivity, refractivity,increments: result type<br>
 * precision, int: decimal precision of error and atomic result<br>
 * inch, boolean, false, true,false: if true hydrogen-inclusive increments are shown in the display form<br>
 * keephydrogens, boolean, false, true,false: if true and increments are shown in the display form then 
 * hydrogens are shown and their hydrogen-inclusive refractivity atomic increments too.
 *
 *<pre>
 * &lt;parameters name="refractivity"&gt;
 *   &lt;option name="type" value="increments,refractivity" /&gt;
 *   &lt;option name="precision" value="1" /&gt;
 *   &lt;option name="inch" value="true" /&gt;
 *   &lt;option name="keephydrogens" value="true" /&gt;
 *&lt;/parameters&gt;
 *</pre>
 */

@PublicAPI
public class RefractivityPlugin extends CalculatorPlugin {
	/**
	 * Tokens of the "type" parameter are checked against this list; "inch" is a type of its own,
	 * giving the hydrogen-inclusive increment per atom.
	 */
	private static String[] TYPE_RANGE = { "refractivity", "increments", "inch" };
	private Object[] types = { "refractivity" };

	private Refractivity refractivity = null;
	private boolean inch = false;
	private Molecule om;

	public RefractivityPlugin() {
		refractivity = new Refractivity();
	}

	public String getProductName() {
		return "Refractivity Plugin";
	}

	public void setParameters(Properties params) throws PluginException {
		String chtypes = params.getProperty("type");
		if (chtypes == null) {
			chtypes = "refractivity";
		}

		chtypes = chtypes.toLowerCase();
		StringTokenizer st = new StringTokenizer(chtypes, ",");
		// The array is sized from the token count. For example, "increments,refractivity" gives
		// two entries, and an empty string gives none.
		types = new String[st.countTokens()];

		int i = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken().toLowerCase();
			checkType(token, TYPE_RANGE);
			types[i++] = token;
		}

		// "implh" is read as an alias of "inch"; only the literal "true" (any case) turns it on.
		inch = "true".equalsIgnoreCase(params.getProperty("inch")) || "true".equalsIgnoreCase(params.getProperty("implh"));

		String pr = params.getProperty("precision");
		setDoublePrecision(pr);
	}

	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if (mol.isReaction())
			throw new PluginException("Calculation is not defined" + " for reactions.");
		if (isRgrouped(mol))
			throw new PluginException("Calculation is not defined for" + " molecules with R-groups.");
	}

	protected void setInputMolecule(Molecule mol) throws PluginException {
		refractivity.setMolecule(mol);
	}

	public boolean run() throws PluginException {
		checkLicense();
		refractivity.calcAtomicRefrac();
		return !refractivity.getCriticalErrorFlag();
	}

	public String getErrorMessage() {
		if(refractivity.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		}
		return "";
	}

	public double getRefractivity() {
		return refractivity.getRefractivity();
	}

	/**
	 * The index is first mapped with getAtomIndex, and an unmapped atom (-1) gives NaN. An index
	 * at or past the calculator molecule's atom count belongs to a hydrogen shown on the display
	 * molecule. Such a hydrogen reports the hydrogen-inclusive increment of the heavy atom it is
	 * bonded to.
	 */
	public double getRefractivityIncrement(int index) {
		index = getAtomIndex(index);
		if (index == -1) {
			return Double.NaN;
		}
		int omolAtCount = refractivity.getMolecule().getAtomCount();
		if (index >= omolAtCount) {
			getParentHeavyAtom(index);
			return getRefractivityHIncrement(getParentHeavyAtom(index));
		}
		// Element 1 is the atom's own increment. Element 2 is the hydrogen-inclusive one that inch
		// shows in parentheses.
		return refractivity.getAtomRefracIncrement(index)[1];
	}

	/**
	 * Looks up the hydrogen in om, the clone kept by storeResultMolecule. The hydrogen must have
	 * at least one bond, and the other end of bond 0 is taken as its heavy atom.
	 */
	private int getParentHeavyAtom(int Hindex) {
		MolAtom hydrogen = om.getAtom(Hindex);
		MolAtom heavy = hydrogen.getBond(0).getOtherAtom(hydrogen);
		return om.indexOf(heavy);
	}

	public double getRefractivityHIncrement(int index) {
		index = getAtomIndex(index);
		if (index == -1) {
			return Double.NaN;
		}
		return refractivity.getAtomRefracIncrement(index)[2];
	}

	public Object[] getResultTypes() {
		return types;
	}

	public String getTypeString(Object type) {
		String typestr = type.toString();
		if (typestr.equalsIgnoreCase("refractivity")) {
			return "Refractivity";
		} else
			return typestr;
	}

	/**
	 * 2 marks a global result and 1 an atomic one. Every type except "refractivity" ("increments",
	 * "inch") is treated as atomic.
	 */
	public int getResultDomain(Object type) {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("refractivity")) {
			// global result
			return 2;
		}else {
			// atomic result
			return 1;
		}
	}

	public int getResultCount(Object type) {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("refractivity")) {
			return 1;
		}
		return getAtomCount();
	}

	public Object getResult(Object type, int index) throws PluginException {
		String typestr = type.toString().toLowerCase();
		if (typestr.equals("refractivity")) {
			return new Double(getRefractivity());
		}else if (typestr.equals("increments")) {
			return new Double(getRefractivityIncrement(index));
		}else if (typestr.equals("inch") || typestr.equals("implh")) {
			return new Double(getRefractivityHIncrement(index));
		}else {
			throw new PluginException("Unknown type: " + typestr);
		}
	}

	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		String typestr = type.toString().toLowerCase();

		if (typestr.equalsIgnoreCase("increments")) {
			int idx = getAtomIndex(index);
			if (idx == -1) {
				return "";
			}
			double[] x = refractivity.getAtomRefracIncrement(idx);
			// Parentheses appear only with inch and a non-zero, defined hydrogen part, e.g. "10.3
			// (12.1)". Otherwise only the atom's own increment is shown.
			if (inch && x[2] != 0 && !Double.isNaN(x[2])) {
				return format(x[1]) + " (" + format(x[2]) + ")";
			}
			return format(x[1]);
		}

		if (!(result instanceof Double))
			throw new PluginException("Result is not a Double object: " + result);

		double x = ((Double) result).doubleValue();
		// For the inch type a zero or NaN value is shown blank, so atoms without a hydrogen
		// contribution stay unlabeled.
		if ((x == 0 || Double.isNaN(x)) && (typestr.equalsIgnoreCase("inch") || typestr.equals("implh")))
			return "";
		else
			return format(x);
	}

	public Molecule getResultMolecule() throws PluginException {
		final Molecule mol = getDisplayMolecule();
		for (int t = 0; t < types.length; t++) {
			final Object type = types[t];
			if (getResultDomain(type) == 1) {
				// The count is taken before explicit hydrogens are restored, so the label loop
				// covers only the atoms present beforehand.
				final int atomCount = mol.getAtomCount();
				if (keepHydrogens) {
					restoreExplicitHydrogens(mol);
				}

                String label;
                for (int i = atomCount - 1; i >= 0; --i) {
                    final Object result = getResult(type, i);
                    label = getResultAsString(type, i, result);

                    // set hydrogen incerement label
                    arrangeHydrogenIncerments(mol, i, label, refractivity.getAtomRefracIncrement(i)[2]);
                }
			}else {
				final Object result = getResult(type, 0);
                mol.setProperty(type.toString(), getResultAsString(type,0,result));
			}
		}

		storeResultMolecule(mol);
		return mol;
	}

	/**
	 * getParentHeavyAtom resolves hydrogen indexes against this clone.
	 */
	private void storeResultMolecule(final Molecule mol) {
		om = mol.cloneMoleculeWithDocument();
	}

	public void standardize(Molecule mol) {
		mol.ungroupSgroups();
        // flags selecting which explicit hydrogens are converted to implicit
        Hydrogenize.convertExplicitHToImplicit(mol, 49151);
        CleanUtil.setCTWigglyBond(mol);
		super.standardize(mol);
	}
}
