package beldetia.marvin.calculations;

import beldetia.calculations.HuckelAnalysis;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 *
 * <p>Title: HuckelAnalysisPlugin</p>
 * <p>Description: This class calculates results for <type>:e:n
 * Results are:
 * <ul>
 * <li> order:e electrophilic order (integer)
 * <li> order:n nucleophilic order (integer)
 * <li> localizationenergy:e electrophilic localization energy (double)
 * <li> localizationenergy:n nucleophilic localization energy (double)
 * <li> pienergy total pi energy (double)
 * <li> electrondensity electron density (double)
 * <li> pichargedensity pi charge density (double)
 * <li> chargedensity charge density (double)
 * <li> totalchargedensity total charge density (double)
 * <li> orbital delimited molecular orbital coefficients for all orbitals (double[][])
 * <li> eigenvalue eigen values for all orbitals (double[])
 * </ul>
 *
 * If subtype is not given for type that can have it, it returns electrophilic AND nucleophilic result
 * Example:<br>
 *   <pre>molconvert huckelanalysis -H type,subtype -d %P folio.bof 1 2 5 7</pre>
 *   result would be:
 *   <pre>
 * id electrophilic order;nucleophilic order
 * 1 2|2;-1
 * 3 ;2
 * 5 2|2;-1
 * 7 2;- </pre>
 */

@PublicAPI
public class HuckelAnalysisPlugin extends MajorMicrospeciesAccessorPlugin {
    private static final String WARNING1 = "No aromatic bonds found.";
    private static final String WARNING2 = "No delocalizable bonds found.";
    private static String[] TYPE_RANGE =
            {"order", "order:e", "order:n",
             "localizationenergy", "localizationenergy:e", "localizationenergy:n",
             "pienergy", "eigenvalue", "eigenvector", "orbitals",
             "electrondensity",  "pichargedensity",
             "chargedensity", "totalchargedensity",
             "hmoorder", "hmoorder:e", "hmoorder:n",
             "hmolocalizationenergy", "hmolocalizationenergy:e", "hmolocalizationenergy:n",
             "hmopienergy", "hmoeigenvalue", "hmoeigenvector", "hmoorbitals",
             "hmoelectrondensity", "hmochargedensity"
            };

    private HuckelAnalysis huckelAnalysis = null;
    private HuckelAnalysis hmoHuckelAnalysis = null;

    /**
     * Default when no "type" parameter is given. setParameters uses the same value when the
     * parameter is missing.
     */
    private Object[] types = {"hmoorder"};

    public HuckelAnalysisPlugin() {
        // The false/true flag selects the plain analysis and the "hmo" analysis. Every
        // "hmo"-prefixed type reads from the second instance, and every other type reads from the
        // first.
        huckelAnalysis = new HuckelAnalysis(false);
        hmoHuckelAnalysis = new HuckelAnalysis(true);
    }

    @Override
    public boolean isLicensed() {
        // The license is looked up under the product name returned below.
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public String getProductName() {
        return "Huckel Analysis Plugin";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);

        int subtypes = 0;
        String chsubtypes = params.getProperty("subtype");
        if (chsubtypes != null) {
            chsubtypes = chsubtypes.toLowerCase();
            // Subtype flags: any "+" or "e" adds 2 and any "-" or "n" adds 1. For example, "e"
            // gives 2, "n" gives 1, and "e,n" gives 3. A value of 3, like 0, adds no suffix, so
            // both electrophilic and nucleophilic results are produced.
            if (chsubtypes.indexOf("+") != -1 || chsubtypes.indexOf("e") != -1) subtypes += 2;
            if (chsubtypes.indexOf("-") != -1 || chsubtypes.indexOf("n") != -1) subtypes += 1;
        }

        String chtypes = params.getProperty("type");
        // A missing "type" parameter falls back to the HMO order.
        if (chtypes == null) chtypes = "hmoorder";
        chtypes = chtypes.toLowerCase();
        StringTokenizer st = new StringTokenizer(chtypes, ",");
        // The parsed list replaces the default. Its length is the number of comma-separated
        // tokens, and every later loop iterates it.
        types = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            String  token = st.nextToken().toLowerCase();
            // Order matters here. Legacy names are normalized and the subtype suffix is added
            // before the check, so tokens such as "electrophilic order" with subtype "e" become
            // "order:e" and pass validation. Tokens are not trimmed, so a space after a comma
            // sends the token through the legacy mapping.
            token = getType(token, subtypes);
            this.checkType(token, TYPE_RANGE);
            types[i] = token;
        }

        String pr = params.getProperty("precision");
        // The "precision" value is passed through as given, including null, and controls how
        // format prints doubles.
        this.setDoublePrecision(pr);
    }

    private String getType(String type, int subtypes) {
        type = getType(type);
        // Only the order and localization-energy families take ":e" or ":n". Other types ignore
        // the subtype.
        if (type.equals("order") || type.equals("hmoorder") 
            || type.equals("localizationenergy") || type.equals("hmolocalizationenergy")) {
           // add ":e" or ":n" if given
            if (subtypes == 2) type = type + ":e";
            else if (subtypes == 1) type = type + ":n";
        }
        return type;
    }

    /**
     * To maintain old interface
     */
    private String getType(String type) {
        // Only names containing a space are treated as legacy. Any such name containing "order"
        // becomes "order", and any containing "localization" becomes "localizationenergy". Those
        // substring tests run before the exact matches, so they take precedence.
        if (type.indexOf(" ") == -1) return type;

        if (type.indexOf("order") != -1)
            return "order";
        if (type.indexOf("localization") != -1)
            return "localizationenergy";
        if (type.equals("pi energy"))
            return "pienergy";
        if (type.equals("eigenvalue"))
            return "eigenvalue";
        if (type.equals("eigenvector"))
            return "eigenvector";
        if (type.equals("orbitals"))
            return "orbitals";
        if (type.equals("electron density"))
            return "electrondensity";
        if (type.equals("pi charge density"))
            return "pichargedensity";
        if (type.equals("charge density"))
            return "chargedensity";
        if (type.equals("total charge density"))
            return "totalchargedensity";
        return type;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        // Both analyses always receive the same molecule, so plain and "hmo" results refer to the
        // same atom indices.
        huckelAnalysis.setMolecule(mol);
        hmoHuckelAnalysis.setMolecule(mol);
    }


    @Override
    public boolean run() throws PluginException {
        // Fails before any calculation when the plugin is not licensed.
        this.checkLicense();

        // Each type triggers only the calculations it needs. The bare order and localization types
        // run both the electrophilic and the nucleophilic pass.
        for (int i = 0; i < types.length; i++) {
            String type = (String)types[i];
            if (type.equals("order")) {
                //'order'
                huckelAnalysis.calcAtomicElectrophility();
                huckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("hmoorder")) {
                hmoHuckelAnalysis.calcAtomicElectrophility();
                hmoHuckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("order:e")) {
                //'order:e'
                huckelAnalysis.calcAtomicElectrophility();
            } else if (type.equals("hmoorder:e")) {
                hmoHuckelAnalysis.calcAtomicElectrophility();
            } else if (type.equals("order:n")) {
                //'order:n'
                huckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("hmoorder:n")) {
                hmoHuckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("localizationenergy")) {
                //'localizationenergy'
                huckelAnalysis.calcAtomicElectrophility();
                huckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("hmolocalizationenergy")) {
                hmoHuckelAnalysis.calcAtomicElectrophility();
                hmoHuckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("localizationenergy:e")) {
                huckelAnalysis.calcAtomicElectrophility();
            } else if (type.equals("hmolocalizationenergy:e")) {
                hmoHuckelAnalysis.calcAtomicElectrophility();
            } else if (type.equals("localizationenergy:n")) {
                huckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("hmolocalizationenergy:n")) {
                hmoHuckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("pienergy")
            || type.equals("eigenvalue")
            || type.equals("eigenvector")
            || type.equals("orbitals")) {
                //'pienergy', 'eigenvalue', 'eigenvector', 'orbitals'
                huckelAnalysis.calcHMOPiEnergy();
            } else if (type.equals("hmopienergy")
            || type.equals("hmoeigenvalue")
            || type.equals("hmoeigenvector")
            || type.equals("hmoorbitals")) {
                hmoHuckelAnalysis.calcHMOPiEnergy();
            } else if (!type.startsWith("hmo") && type.endsWith("density")) {
                 huckelAnalysis.calcHMOChargeDensity();
             } else if (type.startsWith("hmo") && type.endsWith("density")) {
                 hmoHuckelAnalysis.calcHMOChargeDensity();
             }
        }

        // Both analyses are checked, because a type list can mix plain and "hmo" types. A critical
        // error in either one fails the whole run.
        return !(huckelAnalysis.getCriticalErrorFlag() || hmoHuckelAnalysis.getCriticalErrorFlag());
    }

    @Override
    public String getErrorMessage() {
        // Reports an error whenever either analysis set its critical flag, which mirrors the
        // return value of run.
        if (huckelAnalysis.getCriticalErrorFlag()|| hmoHuckelAnalysis.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    @Override
    public String getWarningMessage() {
        // A warning is given only when neither analysis produced a result. The message is chosen
        // from the first requested type alone: order and localization types report missing
        // aromatic bonds, and the rest report missing delocalizable bonds.
        if (!huckelAnalysis.isResultAvailable() && !hmoHuckelAnalysis.isResultAvailable()) {
            String typestr = types[0].toString().toLowerCase();
            if (typestr.indexOf("order") != -1 || typestr.indexOf("hmoorder") != -1
                    || typestr.indexOf("localization") != -1 || typestr.indexOf("hmolocalization") != -1) {
                return WARNING1;
            }
            return WARNING2;
        }
        return "";
    }

    /**
     * This method returns the electrophilic order for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return the order
     * @deprecated Use {@link #getHMOElectrophilicOrder} instead
     */
    @Deprecated
    public int getElectrophilicOrder(int atom) {
        // getAtomIndex returning -1 means the atom has no result. Each getter maps that to -1 for
        // orders or NaN for doubles, and the string formatters turn those into blanks.
        atom = getAtomIndex(atom);
        if (atom == -1) return -1;
        return huckelAnalysis.getElectrophilicOrder()[atom];
    }

    /**
     * This method returns the electrophilic HMO order for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return the order
     */
    public int getHMOElectrophilicOrder(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return -1;
        return hmoHuckelAnalysis.getElectrophilicOrder()[atom];
    }

    /**
     * This method returns the nucleophilic order for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return the order
     * @deprecated Use {@link #getHMONucleophilicOrder} instead
     */
    @Deprecated
    public int getNucleophilicOrder(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return -1;
        return huckelAnalysis.getNucleophilicOrder()[atom];
    }

    /**
     * This method returns the nucleophilic HMO order for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return the order
     */
    public int getHMONucleophilicOrder(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return -1;
        return hmoHuckelAnalysis.getNucleophilicOrder()[atom];
    }

    /**
     * This method returns the electrophilic localization energy for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return the localization energy
     */
    public double getElectrophilicEnergy(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return Double.NaN;
        return huckelAnalysis.getElecLocEnergy()[atom];
    }

    /**
     * This method returns the electrophilic localization energy from HMO calculation for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return the localization energy
     */
    public double getHMOElectrophilicEnergy(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return Double.NaN;
        return hmoHuckelAnalysis.getElecLocEnergy()[atom];
    }

    /**
     * This method returns the nucleophilic localization energy for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return the localization energy
     */
    public double getNucleophilicEnergy(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return Double.NaN;
        return huckelAnalysis.getNucLocEnergy()[atom];
    }

    /**
     * This method returns the nucleophilic localization energy from HMO calculation for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return the localization energy
     */
    public double getHMONucleophilicEnergy(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return Double.NaN;
        return hmoHuckelAnalysis.getNucLocEnergy()[atom];
    }

    /**
     * This method returns the total pi energy for the molecule.
     *
     * @return the pi energy
     * @deprecated Use {@link #getHMOTotalPiEnergy} instead
     */
    @Deprecated
    public double getTotalPiEnergy() {
        return huckelAnalysis.getTotalPiEnergy();
    }

    /**
     * This method returns the total pi energy from HMO calculation for the molecule.
     *
     * @return the pi energy
     */
    public double getHMOTotalPiEnergy() {
        return hmoHuckelAnalysis.getTotalPiEnergy();
    }

    /**
     * This method returns the  energy eigen value for the molecule.
     * @return the energy eigen value matrix
     * @deprecated Use {@link #getHMORealEigenValue} instead
     */
    @Deprecated
    public double[] getRealEigenValue() {
        return huckelAnalysis.getRealEigenValue();
    }

    /**
     * This method returns the  energy eigen value from HMO calculation for the molecule.
     * @return the energy eigen value matrix
     */
    public double[] getHMORealEigenValue() {
        return hmoHuckelAnalysis.getRealEigenValue();
    }

    /**
     * Returns the transformation matrix of eigen coefficients.
     * @return transformation matrix
     * @deprecated Use {@link #getHMOEigenVector} instead
     */
    @Deprecated
    public double[][] getEigenVector() {
        return huckelAnalysis.getEigenVector();
    }

    /**
     * Returns the transformation matrix of eigen coefficients.
     * @return transformation matrix
     */
    public double[][] getHMOEigenVector() {
        return hmoHuckelAnalysis.getEigenVector();
    }

    /**
     * Returns the matrix of molecular orbital coefficients.
     * @return the matrix of molecular orbital coefficients.
     * @deprecated Use {@link #getHMOHuckelOrbitalCoefficients} instead
     */
    @Deprecated
    public double[][] getHuckelOrbitalCoefficients() {
        return huckelAnalysis.getHuckelOrbital();
    }

    /**
     * Returns the matrix of molecular orbital coefficients.
     * @return the matrix of molecular orbital coefficients.
     */
    public double[][] getHMOHuckelOrbitalCoefficients() {
        return hmoHuckelAnalysis.getHuckelOrbital();
    }


    /**
     * This method returns the electron density for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return electron density
     */
    public double getElectronDensity(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return Double.NaN;
        return huckelAnalysis.getPiCDens()[atom];
    }

    /**
     * This method returns the electron density from HMO calculation for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return electron density
     */
    public double getHMOElectronDensity(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return Double.NaN;
        return hmoHuckelAnalysis.getPiCDens()[atom];
    }

    /**
     * This method returns the charge density for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return charge density
     */
    public double getChargeDensity(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return Double.NaN;
        return huckelAnalysis.getTotCDens()[atom];
    }

    /**
     * This method returns the charge density from HMO calculation for an atom.
     * numbering starts at 0.
     *
     * @param atom index number
     * @return charge density
     */
    public double getHMOChargeDensity(int atom) {
        atom = getAtomIndex(atom);
        if (atom == -1) return Double.NaN;
        return hmoHuckelAnalysis.getTotCDens()[atom];
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();

        // Plain and "hmo" variants share one display name. Unknown types fall through and are
        // returned unchanged, in lower case.
        if (typestr.equals("order") || typestr.equals("hmoorder")) {
            return "Aromatic E(+)/Nu(-) order";
        } else if (typestr.equals("order:e") || typestr.equals("hmoorder:e")) {
            return "Aromatic E(+) order";
        } else if (typestr.equals("order:n") || typestr.equals("hmoorder:n")) {
            return "Aromatic Nu(-) order";
        } else if (typestr.equals("localizationenergy") || typestr.equals("hmolocalizationenergy")) {
            return "Localization energy L(+)/L(-)";
        } else if (typestr.equals("localizationenergy:e") || typestr.equals("hmolocalizationenergy:e")) {
            return "Localization energy L(+)";
        } else if (typestr.equals("localizationenergy:n") || typestr.equals("hmolocalizationenergy:n")) {
            return "Localization energy L(-)";
        } else if (typestr.equals("pienergy") || typestr.equals("hmopienergy")) {
            return "Pi energy";
        } else if (typestr.equals("eigenvalue") || typestr.equals("hmoeigenvalue")) {
            return "Eigenvalue";
        } else if (typestr.equals("eigenvector") || typestr.equals("hmoeigenvector")) {
            return "Eigenvector";
        } else if (typestr.equals("orbitals") || typestr.equals("hmoorbitals")) {
            return "Orbitals";
        } else if (typestr.equals("electrondensity") || typestr.equals("hmoelectrondensity")) {
            return "Electron density";
        } else if (typestr.equals("pichargedensity")) {
            return "Pi charge density";
        } else if (typestr.equals("chargedensity") || typestr.equals("hmochargedensity")) {
            return "Charge density";
        } else if (typestr.equals("totalchargedensity")) {
            return "Total charge density";
        }

	return typestr;
    }

    /**
     * Molecule-domain types must match the lists in getResultCount and the whole-molecule branches
     * of getResult. A type that is listed in one but not the others would be queried per atom, or
     * only once.
     */
    public int getResultDomain(Object type) {
        // 2: molecule domain, 1: atom domain
        if (type.toString().equals("pienergy") || type.toString().equals("eigenvalue")
             || type.toString().equals("eigenvector") || type.toString().equals("orbitals")
             || type.toString().equals("hmopienergy") || type.toString().equals("hmoeigenvalue")
             || type.toString().equals("hmoeigenvector") || type.toString().equals("hmoorbitals")) {
            return 2;
        } else
            return 1;
    }

    @Override
    public int getResultCount(Object type) {
        if (type.toString().equals("pienergy") || type.toString().equals("eigenvalue")
             || type.toString().equals("eigenvector") || type.toString().equals("orbitals")
             || type.toString().equals("hmopienergy") || type.toString().equals("hmoeigenvalue")
             || type.toString().equals("hmoeigenvector") || type.toString().equals("hmoorbitals")) {
            // Molecule-wide types yield a single result, read at index 0. All other types yield
            // one result per atom.
            return 1;
        } else
            return getAtomCount();
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString().toLowerCase();

        // The bare types return a two-element array, electrophilic first and then nucleophilic.
        // The suffixed types return a single boxed value.
        if (typestr.equals("order")) {
            return new int[] {getElectrophilicOrder(index), getNucleophilicOrder(index)};
        }
        else if (typestr.equals("order:e")) {
            return new Integer(getElectrophilicOrder(index));
        }
        else if (typestr.equals("order:n")) {
            return new Integer(getNucleophilicOrder(index));
        }
        else if (typestr.equals("localizationenergy")) {
            return new double[] {getElectrophilicEnergy(index), getNucleophilicEnergy(index)};
        }
        else if (typestr.equals("localizationenergy:e")) {
            return new Double(getElectrophilicEnergy(index));
        }
        else if (typestr.equals("localizationenergy:n")) {
            return new Double(getNucleophilicEnergy(index));
        }
        else if (typestr.equals("pienergy")) {
            return new Double(getTotalPiEnergy());
        }
        else if (typestr.equals("eigenvalue")) {
            return getRealEigenValue();
        }
        else if (typestr.equals("eigenvector")) {
            return getEigenVector();
        }
        else if (typestr.equals("orbitals")) {
            return getHuckelOrbitalCoefficients();
        }
        else if (typestr.equals("electrondensity")) {
            return new Double(getElectronDensity(index));
        }
        else if (typestr.equals("pichargedensity")) {
            return new Double(getElectronDensity(index));
        }
        else if (typestr.equals("chargedensity")) {
            return new Double(getChargeDensity(index));
        }
        else if (typestr.equals("totalchargedensity")) {
            return new Double(getChargeDensity(index));
        }
        else if (typestr.equals("hmoorder")) {
            return new int[] {getHMOElectrophilicOrder(index), getHMONucleophilicOrder(index)};
        }
        else if (typestr.equals("hmoorder:e")) {
            return new Integer(getHMOElectrophilicOrder(index));
        }
        else if (typestr.equals("hmoorder:n")) {
            return new Integer(getHMONucleophilicOrder(index));
        }
        else if (typestr.equals("hmolocalizationenergy")) {
            return new double[] {getHMOElectrophilicEnergy(index), getHMONucleophilicEnergy(index)};
        }
        else if (typestr.equals("hmolocalizationenergy:e")) {
            return new Double(getHMOElectrophilicEnergy(index));
        }
        else if (typestr.equals("hmolocalizationenergy:n")) {
            return new Double(getHMONucleophilicEnergy(index));
        }
        else if (typestr.equals("hmopienergy")) {
            return new Double(getHMOTotalPiEnergy());
        }
        else if (typestr.equals("hmoeigenvalue")) {
            return getHMORealEigenValue();
        }
        else if (typestr.equals("hmoeigenvector")) {
            return getHMOEigenVector();
        }
        else if (typestr.equals("hmoorbitals")) {
            return getHMOHuckelOrbitalCoefficients();
        }
        else if (typestr.equals("hmoelectrondensity")) {
            return new Double(getHMOElectronDensity(index));
        }
        else if (typestr.equals("hmochargedensity")) {
            return new Double(getHMOChargeDensity(index));
        } else {
            // Reached only for a type outside the handled names. Every name in TYPE_RANGE has a
            // branch above.
            throw new PluginException("Unknown type: "+type);
        }
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {

        // Dispatch is on the runtime class of the result, so the shape returned by getResult fixes
        // the format.
        if (result instanceof Integer) {
            int x = ((Integer)result).intValue();
            if (x == -1) return "";
            return ""+x;
        }
        else if (result instanceof Double) {
            double x = ((Double)result).doubleValue();
            // NaN is the "not available" sentinel from the energy and density getters, and it
            // prints as an empty string.
            if (Double.isNaN(x)) return "";
            return format(x);
        }
        else if (result instanceof int[]) {
            int[] x = (int[])result;
            // -1 is the "not available" sentinel from the order getters. It is rendered as an
            // empty slot, so [-1;3] prints "[;3]", and both missing prints "".
            if (x[0] == -1 && x[1] == -1) return "";
            if (x[0] == -1) return "["+";"+x[1]+"]";
            if (x[1] == -1) return "["+x[0]+";]";
            return "["+x[0]+";"+x[1]+"]";
        }
        else if (result instanceof double[]) {
            double[] x = (double[])result;
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for (int i=0; i<x.length; i++) {
                // NaN entries leave an empty slot between separators. For example, {1, NaN, 2}
                // prints as "[1;;2]" with formatted numbers.
                if (Double.isNaN(x[i])) sb.append("");
                else sb.append(format(x[i]));
                if (i < x.length-1) sb.append(";");
            }
            sb.append("]");
            return sb.toString();
        }
        else if (result instanceof double[][]) {
            double[][] xx = (double[][])result;
            StringBuffer sb = new StringBuffer();
            // Rows are concatenated with no separator between them. A 2x2 matrix prints as
            // "[a;b][c;d]".
            for (int i=0; i<xx.length; i++) {
                double[] x = xx[i];
                sb.append("[");
                for (int j=0; j<x.length; j++) {
                    if (Double.isNaN(x[j])) sb.append("");
                    else sb.append(format(x[j]));
                    if (j < x.length-1) sb.append(";");
                }
                sb.append("]");
            }
            return sb.toString();
        } else {
            // Any other result class cannot be formatted.
            throw new PluginException("Invalid result object type: "+result);
        }
    }

    /**
     * For subtypes numbers start at 1!
     *
     * @throws PluginException
     */
    @Override
    public String getResultsAsString(Object type, int index, Object result) throws PluginException {
        String typestr = type.toString().toLowerCase();

        if (typestr.equals("order") || typestr.equals("hmoorder")) {
            int[] r = (int[])result;
            // Orders are shown 1-based here, while the raw results are 0-based. For example, [0;2]
            // is labelled "1|3", and [-1;2] is labelled "3". The -1 sentinel is never shifted, so
            // a missing value stays blank.
            if (r[0] != -1 && r[1] != -1) return ""+(r[0]+1)+"|"+(r[1]+1);
            if (r[0] != -1) return ""+(r[0]+1);
            if (r[1] != -1) return ""+(r[1]+1);
        }
        else if (typestr.equals("order:e") || typestr.equals("order:n")
                || typestr.equals("hmoorder:e") || typestr.equals("hmoorder:n")) {
            int r = ((Integer)result).intValue();
            if (r != -1) return ""+(r+1);
        }
        else if (typestr.equals("localizationenergy") || typestr.equals("hmolocalizationenergy")) {
            double[] r = (double[])result;
            if (!Double.isNaN(r[0]) && !Double.isNaN(r[1])) return format(r[0])+"|"+format(r[1]);
            if (!Double.isNaN(r[0])) return format(r[0]);
            if (!Double.isNaN(r[1])) return format(r[1]);
        }
        else if (typestr.equals("localizationenergy:e") || typestr.equals("localizationenergy:n")
        || typestr.equals("hmolocalizationenergy:e") || typestr.equals("hmolocalizationenergy:n")) {
            double r = ((Double)result).doubleValue();
            return format(r);
        } else {
            // Types without a subtype use the generic formatting, which keeps 0-based values and
            // bracketed arrays.
            return getResultAsString(type, index, result);
        }
        // Reached when an order or localization result holds only sentinels. The atom then gets an
        // empty label.
        return "";
    }

    /**
     * For subtypes colors are red & blue
     * @throws PluginException
     */
    @Override
    public long getResultsAsRGB(Object type, int index, Object result) throws PluginException {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("order") || typestr.equals("hmoorder")) {
            int r[] = (int[])result;
            // The combined value is returned only when both subtypes are present. A single
            // electrophilic value gives 0xff0000, and a single nucleophilic value gives 0xff.
            if (r[0] != -1 && r[1] != -1) return 0xff00ff0000L;
            if (r[0] != -1) return 0xff0000;
            if (r[1] != -1) return 0xff;
        }
        else if (typestr.equals("order:e") || typestr.equals("hmoorder:e")) {
            return 0xff0000;
        }
        else if (typestr.equals("order:n") || typestr.equals("hmoorder:n")) {
            return 0xff;
        }
        else if (typestr.equals("localizationenergy") || typestr.equals("hmolocalizationenergy")) {
            double[] r = (double[])result;
            if (!Double.isNaN(r[0]) && !Double.isNaN(r[1])) return 0xff00ff0000L;
            if (!Double.isNaN(r[0])) return 0xff0000;
            if (!Double.isNaN(r[1])) return 0xff;
        }
        else if (typestr.equals("localizationenergy:e") || typestr.equals("hmolocalizationenergy:e")) {
            return 0xff0000;
        }
        else if (typestr.equals("localizationenergy:n") || typestr.equals("hmolocalizationenergy:n")) {
            return 0xff;
        } else {
            return getResultAsRGB(type, index, result);
        }
        // No colour when both values are missing.
        return 0;
    }

    @Override
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();

        for (int t=0; t<types.length; t++) {
            Object type = types[t];

            // Atom-domain results become coloured extra labels on each atom. Molecule-domain
            // results are stored as a molecule property keyed by the type name.
            if (getResultDomain(type) == 1) {
                for (int i=mol.getAtomCount()-1; i>=0; i--) {
                    Object result = getResult(type, i);
                    String label = getResultsAsString(type, i, result);
                    long rgbs = getResultsAsRGB(type, i, result);
                    mol.getAtom(i).setExtraLabel(label);
                    mol.getAtom(i).setExtraLabelColor(rgbs);

                }
            } else {
                // Molecule-domain results ignore the index, so 0 is passed.
                Object result = getResult(type, 0);
                mol.setProperty(type.toString(), getResultAsString(type, 0, result));
            }
        }
        return mol;
    }
}
