package beldetia.marvin.calculations;

import beldetia.calculations.AtomPolarizability;
import beldetia.calculations.CriticalErrorCalculation;
import beldetia.calculations.MolPolarizability;
import beldetia.calculations.TholePolarizability;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Polarizability plugin
 * <p>
 * The following types can be specified:
 * <p>
 * <table border="1" width="100%" cellpadding="3" cellspacing="0">
 *   <tr align="center" valign="top">
 *     <td><b>Type</b></td><td><b>Valid For</b></td><td><b>Description</b></td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>atomic</td><td>molecule</td><td>Atomic polarizability</td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>molecular</td><td>molecule</td><td>Molecular polarizability</td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>a(xx)</td><td>molecule</td><td>Xx-polarizability component</td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>a(yy)</td><td>molecule</td><td>Yy-polarizability component</td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>a(zz)</td><td>molecule</td><td>Zz-polarizability component</td>
 *   </tr>
 * </table>
 *
 * <br>Plugin parameters:
 * <br><b>cleanProtocolID</b> (Bond cleaningF protocol ID for object molecule)
 * <br><b>cleanTypeID</b> (Ring block configuration protocol ID for object molecule)
 * <br><b>geom3D</b> (use the 3D geometry based Thole model or not, default = no)
 * <br><b>ms</b> (Protonation state at pH 0, 7 or 14, default = any)
 * <br><b>thole</b> Using Thole model for calculation
 *
 *<br><b>Class Name:</b><br> PolarizabilityPlugin
 *<br><b>Description:</b><br> Calculation of polarizabilities is based on an
 *    empirical relationship between the atom polarizability (e.g. AlogP98 (atomic logPs)
 *        contribution), the number of hydrogen atoms connected to the given atom and
 *        the valence state of the atom as in the case of the calculation of refractivities.
 *        A linear regression model is used to compute the atomic polarizabilities.
 *        Atomic polarizabilities cannot be determined uniquely, therefore only the
 *        molecular polarizability is supplied as the sum of the atomic polarizabilities.
 *        Polarizability component will be calculated if Geom3D parameter set to TRUE.
 *        Molecular polarizability is calculated for every molecule.
 *<br><b>Alias Name:</b><br> polarizability
 *
 * <br>Example 1:
 * <br>Print the molecular polarizability
 * <pre>&lt;marvin id="molecule"&gt;P-1.mrv
 * polarizability
 * type="molecular"
 * rsstruct="false"
 * ms="any"
 * Plot type="pre"
 * color="#0000FF"&gt;
 * molecule.getPolarizability("molecular")</pre>
 *
 * <br>Example 2:
 * <br>Print the Xx-polarizability component
 * <pre>&lt;marvin id="molecule"&gt;P-1.mrv
 * polarizability
 * type="a(xx)"
 * geom3D="true"
 * rsstruct="false"
 * ms="any"
 * Plot type="pre"
 * color="#BB2233"&gt;
 * molecule.getPolarizability("a(xx)")</pre>
 *
 */
@PublicAPI
public class PolarizabilityPlugin extends MajorMicrospeciesAccessorPlugin {

    private TholePolarizability tpol = null;
    private AtomPolarizability atomPolarizability = null;

    private boolean geom3D = false;

    private static String[] TYPE_RANGE = new String[]{
            "molecular",
            "atomic",
            "a(xx)",
            "a(yy)",
            "a(zz)"
        };

    private Object[] types = new Object[]{"atomic", "molecular"};

    private boolean criticalError = false;

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public String getProductName() {
        return "Charge Plugin Group";
    }

    public void setParameters(Properties params)
            throws PluginException {
        super.setParameters(params);

        // Both "geom3D" and "geom3d" are accepted, since Properties keys are case-sensitive.
        geom3D = "true".equalsIgnoreCase(params.getProperty("geom3D")) || "true".equalsIgnoreCase(params.getProperty("geom3d"));
        String chtypes = params.getProperty("type");
        if ((params.getProperty("thole") != null) && (params.getProperty("thole").equalsIgnoreCase("true"))) {
            // "thole=true" overrides any "type" parameter and forces the 3D Thole model, so all
            // tensor components are available.
            chtypes = "molecular,a(xx),a(yy),a(zz)";
            geom3D = true;
        }

        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                // Tokens are lowercased before validation, so "A(XX)" is accepted. Whitespace is
                // not stripped, so " molecular" fails the check.
                String token = st.nextToken().toLowerCase();
                checkType(token, TYPE_RANGE);
                types[i] = token;
                // A tensor component is computed only by the 3D Thole model.
                if (token.startsWith("a(")) {
                    geom3D = true;
                }
            }
        }

        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
    }

    /**
     * If TRUE then the Thole method is used to calculate molecular polarization components.
     * @param geom3D
     */
    public void setGeom3D(boolean geom3D) {
        this.geom3D = geom3D;
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);

        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    /**
     * Sets the input molecule to the calculator.
     *
     * @param mol the input molecule.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        // The Thole calculator is only set up in 3D mode. Methods that use it, such as
        // getPrincipalPolarizabilityComponents with geom3D off, use a field that may still be
        // null or may hold an earlier molecule.
        if (geom3D) {
            // The Thole calculator is created once and reused for later molecules. The atomic
            // model is rebuilt for each molecule.
            if (tpol == null) {
                tpol = new TholePolarizability();
            }
            tpol.setMolecule(mol);
        }
        atomPolarizability = new AtomPolarizability(mol);
    }

    /**
     * Runs the calculation.
     */
    public boolean run() throws PluginException {
        checkLicense();

        if (geom3D) {
            tpol.calcPolTensor();
            return !tpol.getCriticalErrorFlag();
        } else {
            // In the atomic mode the only calculation done here is the consistency check. Atom
            // values are computed on demand later.
            criticalError = CriticalErrorCalculation.calculate(atomPolarizability.getMolecule());
            return !criticalError;
        }
    }

    /**
     * Returns the error message for unsuecceful calculation.
     *
     * @return the message or empty string if successful.
     */
    public String getErrorMessage() {
        if (geom3D) {
            if (tpol.getCriticalErrorFlag()) {
                return "Inconsistent molecular structure.";
            }
        } else {
            if (criticalError) {
                return "Inconsistent molecular structure.";
            }
        }
        return "";
    }

    /**
     * Returns the polarizability for the atom with index <code>index</code>.
     *
     * @param index the index of the atom.
     * @return the polarizability for the atom with index <code>index</code>.
     */
    public double getPolarizability(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }

        return atomPolarizability.calculate(index);
    }

    /**
     * Returns the polarizability of implicit hydrogens for the atom with index <code>index</code>.
     *
     * @param index the index of the atom.
     * @return the implicit hydrogen polarizability for the atom with index <code>index</code>.
     */
    public double getHPolarizability(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }

        Molecule mol = atomPolarizability.getMolecule();
        int hcount = mol.getAtom(index).getImplicitHcount();
        if (hcount == 0) {
            return 0.0;
        } else {
            // Each implicit hydrogen counts once at the value returned for index getAtomCount(),
            // e.g. 3 H at 0.4 gives 1.2.
            return hcount * atomPolarizability.calculate(mol.getAtomCount());
        }
    }

    /**
     * Returns the predicted molecular polarizability.
     *
     * @return the predicted molecular polarizability.
     */
    public double getMolPolarizability() {
        // The molecular value is the average Thole component in 3D mode, or otherwise the sum of
        // atomic contributions.
        return geom3D ? tpol.getAveragePolComp() : MolPolarizability.calculate(atomPolarizability).doubleValue();
    }

    /**
     * Returns the average polarizability component.
     *
     * @return the average polarizability component.
     */
    public double getAveragePolarizabilityComponent() {
        return tpol.getAveragePolComp();
    }

    /**
     * Returns the principal polarizability components.
     *
     * @return the principal polarizability components.
     */
    public double[] getPrincipalPolarizabilityComponents() {
        // getResult reads indexes 0 to 2 of this array for a(xx), a(yy) and a(zz), which require
        // 3D mode.
        return tpol.getPrincipalPolComp();
    }

    /**
     * Returns the available result types.
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Returns the domain of the specified result type.
     *
     * @param type the result type.
     * @return <code>1</code> (atom domain) if the result type is "atomic", <code>2</code> (molecule domain) otherwise.
     */
    public int getResultDomain(Object type) {
        String typestr = type.toString().toLowerCase();
        // Every type except "atomic" is a single molecule-level value.
        return typestr.equals("atomic") ? 1 : 2;
    }

    /**
     * Returns the number of results for the specified result type.
     */
    public int getResultCount(Object type) {
        String typestr = type.toString().toLowerCase();

        return typestr.equals("atomic") ? getAtomCount() : 1;
    }

    /**
     * Returns the calculated value as a <code>Double</code> instance.
     *
     * @param type  the type of the calculation.
     * @param index the atom index for calculation.
     * @return the calculated value as a <code>Double</code> instance.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("atomic")) {
            return new Double(getPolarizability(index));
        }
        // "implh" is served here but is not in TYPE_RANGE, so it cannot be requested through the
        // "type" parameter.
        if (typestr.equals("implh")) {
            return new Double(getHPolarizability(index));
        }
        if (typestr.equals("molecular")) {
            return new Double(getMolPolarizability());
        }
        if (typestr.equals("a(xx)")) {
            return new Double(getPrincipalPolarizabilityComponents()[0]);
        }
        if (typestr.equals("a(yy)")) {
            return new Double(getPrincipalPolarizabilityComponents()[1]);
        }
        if (typestr.equals("a(zz)")) {
            return new Double(getPrincipalPolarizabilityComponents()[2]);
        } else {
            throw new PluginException("Invalid type: " + typestr);
        }
    }

    /**
     * Returns the string representation of the calculated value.
     */
    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
        if (result instanceof Double) {
            double x = ((Double) result).doubleValue();
            return Double.isNaN(x) ? "" : format(x);
        } else {
            throw new PluginException("Result is not a Double object: " + result);
        }
    }

    /**
     * Returns the ViewModel molecule displayed on the panel with the calculation result as
     * extra label.
     *
     * @see #getDisplayMolecule
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();

        for (int t = 0; t < types.length; t++) {
            Object type = types[t];
            if (getResultDomain(type) == 1) {
                // Atom-domain results become atom labels. Every other type is stored as a molecule
                // property named after the type.
                for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                    Object result = getResult(type, i);
                    String label = getResultAsString(type, i, result);
                    mol.getAtom(i).setExtraLabel(label);
                }
            } else {
                Object result = getResult(type, 0);
                mol.setProperty(type.toString(), getResultAsString(type, 0, result));
            }
        }
        return mol;
    }
}
