package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Orbital Electronegativity plugin.
 * Calculates sigma and pi orbital electronegativities.
 * <p>
 * The following types can be specified:
 * <p>
 * <table border="1" width="100%" cellpadding="3" cellspacing="0">
 *   <tr align="center" valign="top">
 *     <td><b>Type</b></td><td><b>Description</b></td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>sigma</td><td>Sigma orbital electronegativity</td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>pi</td><td>Pi orbital electronegativity</td>
 *   </tr>
 * </table>
 *
 * <br>Plugin parameters:
 * <br><b>cleanProtocolID</b> (Bond cleaning protocol ID for object molecule)
 * <br><b>cleanTypeID</b> (Ring block configuration protocol ID for object molecule)
 * <br><b>resonance</b> (resonant structure or not, default = no)
 * <br><b>ms</b> (Protonation state at pH 0, 7 or 14, default = any)
 *
 *<br><b>Class Name:</b><br> OrbitalElectronegativityPlugin
 *<br><b>Description:</b><br> Calculates sigma and pi orbital electronegativities.
 *<br><b>Alias Name:</b><br> orbitalelectronegativity
 *
 * <br>Example 1:
 * <br>Print the first sigma OEN in SDF
 * <pre>&lt;marvin id="molecule"&gt;P-1.mrv
 * orbitalelectronegativity
 * type="sigma"
 * rsstruct="false"
 * ms="any"
 * Plot type="pre"
 * color="#0000FF"&gt;
 * molecule.getOrbitalElectronegativity("sigma","0","sdf")</pre>
 *
 * <br>Example 2:
 * <br>Print all pi OENs in the molecule
 * <pre>&lt;marvin id="molecule"&gt;P-1.mrv
 * orbitalelectronegativity
 * type="pi"
 * rsstruct="false"
 * ms="any"
 * Plot type="pre"
 * color="#0000FF"&gt;
 * molecule.getOrbitalElectronegativity("pi")</pre>
 */
@PublicAPI
public class OrbitalElectronegativityPlugin extends MajorMicrospeciesAccessorPlugin {

    private static String[] TYPE_RANGE = new String[] {
        "sigma",
        "pi"
    };

    private Charge oen = null;
    private Object[] types = new Object[] {"sigma"};
    private boolean resonance = false;

    public OrbitalElectronegativityPlugin() {
        oen = new Charge();
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public String getProductName() {
        return "Charge Plugin Group";
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);

        String    chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                String token = st.nextToken();
                // Whitespace is stripped, so "sigma, pi" is accepted. Case is not folded here, but
                // getResult lowercases the type.
                token = removeWhitespace(token);

                checkType(token, TYPE_RANGE);
                types[i] = token;
            }
        }
        // Only "true" in any case turns resonance on; a missing or any other value means off.
        resonance = "true".equalsIgnoreCase(params.getProperty("resonance"));
        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
    }


    /**
     * Sets the input molecule to the calculator.
     * @param mol the input molecule.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        oen.setMolecule(mol);
    }

    public void setTakeResonantStructures(boolean resonance) {
        this.resonance = resonance;
    }

    /**
     * Runs the calculation.
     */
    public boolean run() throws PluginException {
        checkLicense();
        if (resonance) {
            // With resonance on, values come from the major resonance structure instead of the
            // input structure.
            oen.calcMajorResonanceCharge();
        }
        else {
            oen.calcCharges();
        }
        // run() returns false exactly when getErrorMessage would report an inconsistent structure.
        return !oen.getCriticalErrorFlag();
    }

    /**
     * Returns the error message for unsuecceful calculation.
     * @return the message or empty string if successful.
     */
    public String getErrorMessage() {
        if (oen.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    /**
     * Returns the sigma orbital electronegativity for the atom with index <code>index</code>.
     * @param index the index of the atom.
     * @return the Sigma orbital electronegativity for the atom with index <code>index</code>.
     */
    public double getSigmaOEN(int index) {
        // The index is mapped through getAtomIndex, and -1 (an atom with no counterpart) gives
        // NaN.
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return oen.getSigmaOEN(index);
    }

    /**
     * Returns the pi orbital electronegativity for the atom with index <code>index</code>.
     * @param index the index of the atom.
     * @return the Pi orbital electronegativity for the atom with index <code>index</code>.
     */
    public double getPiOEN(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return oen.getPiOEN(index);
    }

    /**
     * Returns the available result types.
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Returns the domain of the specified resukt type.
     * @return <code>1</code>, the atom domain
     */
    public int getResultDomain(Object type) {
        return 1;
    }

    /**
     * Returns the number of results for the specified result type.
     */
    public int getResultCount(Object type) {
        return getAtomCount();
    }

    /**
     * Returns the type (property) string for the plugin result.
     */
    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("sigma")) {
            return "Sigma orbital electronegativity";
        }
        if (typestr.equals("pi")) {
            return "Pi orbital electronegativity";
        }
        return type.toString();
    }

    /**
     * Returns the calculated value as a <code>Double</code> instance.
     * @param type the type of the calculation.
     * @param index the atom index for calculation.
     * @return the calculated value as a <code>Double</code> instance.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("sigma")) {
            return new Double(getSigmaOEN(index));
        }
        if (typestr.equals("pi")) {
            return new Double(getPiOEN(index));
        }
        throw new PluginException("Unknown type: "+type);
    }

    /**
     * Returns the string representation of the calculated value.
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Double) {
            double x = ((Double)result).doubleValue();
            // NaN results are shown as an empty label instead of "NaN".
            String str = Double.isNaN(x)? "" : format(x);
            // This remapped index is not used to build the returned string.
            index = getAtomIndex(index);
            return str;
        } else {
            throw new PluginException("Result is not a Double object: "+result);
        }
    }

    /**
     * Returns the ViewModel molecule displayed on the panel with the calculation result as
     * extra label.
     * @see #getDisplayMolecule
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        // Only the first requested type is shown as atom labels, and the loop runs over the
        // display molecule's atoms.
        Object type = types[0];
        for (int i = mol.getAtomCount()-1; i >= 0; i--) {
            Object result = getResult(type, i);
            String label = getResultAsString(type, i, result);
            mol.getAtom(i).setExtraLabel(label);
        }
        return mol;
    }
}
