/*
 * Computes elemental-analysis results for one molecule (masses, formulas, compositions, isotope
 * peaks, atom counts) by delegating to a wrapped analysis object, then returns them as values,
 * strings or molecule properties. setParameters fills shared settings: the selected types,
 * precision, digits, atom and mass number, the deuterium-symbol flag and pseudo-atom handling.
 * getResult, getResultAsString and getTypeString read those settings later. run checks the
 * molecule from getCalcMolecule and records any rejection in errorMessage instead of throwing.
 * setInputMolecule hands the molecule to the wrapper, and getResultMolecule computes each selected
 * type and stores its string as a property on the display molecule.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.Pair;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.calculations.elemanal.LegacyElementalAnalysisWrapper;
import com.beldetia.common.annotations.PublicAPI;
import com.google.common.base.Function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

@PublicAPI
public class ElementalAnalyserPlugin extends CalculatorPlugin {

    /**
     * Names accepted for the "type" parameter; each token is passed to checkType against this list
     * before it is stored.
     */
    private static String[] TYPE_RANGE = new String[]{"mass", "exactmass",
            "formula", "isotopeformula", "groupeddotdisconnectedformula",
            "dotdisconnectedformula", "dotdisconnectedisotopeformula",
            "composition", "isotopecomposition", "massspectrum", "atomcount",};

    /**
     * Default result types, used until a "type" parameter replaces the whole array.
     */
    private Object[] types = {"mass", "exactmass", "formula", "composition"};

    private LegacyElementalAnalysisWrapper elemanal;

    /**
     * A value of -1 means precision is unset. Composition and mass spectrum then fall back to 2
     * decimals, and mass formatting asks the wrapper for its own precision.
     */
    private int precision = -1;
    private int digits = 0;
    /**
     * A value of -1 means unset. For atomcount, an unset atno counts every atom, and an unset
     * massno ignores the mass number.
     */
    private int atno = -1;
    private int massno = -1;
    private boolean symbolD = true;
    /**
     * When true, handlesMultiFragmentMolecules reports false.
     */
    private boolean single = false;

    private String errorMessage = "";
    private boolean formulafrompseudo = false;

    private static final Function<Molecule, Boolean> MOL_UNGROUPSGROUPS_FUNCTION = new Function<Molecule, Boolean>() {

        @Override
        public Boolean apply(Molecule input) {
            return input.ungroupSgroups();
        }
    };

    public ElementalAnalyserPlugin() {
        elemanal = new LegacyElementalAnalysisWrapper();
    }

    public void setMolecule(String mol) throws IllegalArgumentException {
        elemanal.setMolecule(mol);
    }

    public String getProductName() { return "Free Plugin"; }

    @Override
    public void setParameters(Properties params) throws PluginException {
        // Flags match "true" case-insensitively; an absent key or any other value gives false.
        single = "true".equalsIgnoreCase(params.getProperty("single"));
        formulafrompseudo = params.getProperty("formulafrompseudo") != null &&
                "true".equalsIgnoreCase(params.getProperty("formulafrompseudo"));
        // Numeric settings are reset on every call, so a key left out now does not keep the value
        // from an earlier call.
        precision = -1;
        atno = -1;
        massno = -1;
        digits = 0;

        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // StringTokenizer skips empty tokens, so "mass,,formula" yields an array of two
            // entries, not three.
            types = new Object[st.countTokens()];

            for (int i = 0; st.hasMoreTokens(); ) {
                String token = st.nextToken();
                // The spaced alias is rewritten before validation because TYPE_RANGE holds only
                // "exactmass".
                if (token.equalsIgnoreCase("exact mass")) {
                    token = "exactmass";
                }
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }

        String pr = params.getProperty("precision");
        if (pr != null) {
            // A non-numeric value makes parseInt throw NumberFormatException, which leaves this
            // method unwrapped.
            precision = Integer.parseInt(pr);
        }


        // Called with the raw string even when "precision" is absent.
        setDoublePrecision(pr);

        String d = params.getProperty("digits");
        if (d != null) {
            digits = Integer.parseInt(d);
        }
        String z = params.getProperty("z");
        if (z != null) {
            atno = Integer.parseInt(z);
        }
        // "atno" is read after "z", so when both keys are given, "atno" wins; "massno" overrides
        // "m" the same way.
        z = params.getProperty("atno");
        if (z != null) {
            atno = Integer.parseInt(z);
        }

        String m = params.getProperty("m");
        if (m != null) {
            massno = Integer.parseInt(m);
        }
        m = params.getProperty("massno");
        if (m != null) {
            massno = Integer.parseInt(m);
        }

        // True when neither spelling is present, or when either one is "true". For example,
        // symbolD=false alone gives false, while symbolD=false together with symbold=true gives
        // true.
        symbolD = (params.getProperty("symbolD") == null &&
                params.getProperty("symbold") == null) ||
                (params.getProperty("symbolD") != null &&
                        "true".equalsIgnoreCase(params.getProperty("symbolD"))) ||
                (params.getProperty("symbold") != null &&
                        "true".equalsIgnoreCase(params.getProperty("symbold")));

    }

    public void setFormulaRecognition(boolean recognize) {
        formulafrompseudo = recognize;
    }

    public boolean handlesMultiFragmentMolecules() {
        return !single;
    }

    /**
     * The checks run in a fixed order (query, pseudo atoms unless formulafrompseudo, reaction,
     * R-groups); only the first match is reported.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        } else if (containsPseudoAtom(mol) && !formulafrompseudo) {
            throw new PluginException(
                    "Calculation result is not defined for molecules with pseudo atoms.");
        } else if (mol.isReaction()) {
            throw new PluginException(
                    "Calculation result is not defined for reactions.");
        } else if (isRgrouped(mol)) {
            throw new PluginException(
                    "Calculation result is not defined for molecules with R-groups.");
        }
    }

    /**
     * Passes the pseudo-atom flag so the wrapper knows whether to build formulas from pseudo
     * atoms.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        elemanal.setMolecule(mol, formulafrompseudo);
    }

    public double getMass() {
        return elemanal.mass();
    }

    public double getExactMass() {
        return elemanal.exactMass();
    }

    public String getFormula() {
        return elemanal.formula();
    }

    public String getFormula(int digits) {
        return elemanal.formula(digits);
    }

    public String getIsotopeFormula() {
        return elemanal.isotopeFormula();
    }

    public String getIsotopeFormula(boolean symbolD) {
        return elemanal.isotopeFormula(symbolD);
    }

    public String getDotDisconnectedFormula() {
        return elemanal.dotDisconnectedFormula();
    }


    public String getGroupedDotDisconnectedFormula() {
        return elemanal.dotDisconnectedFormulaWithGrouping();
    }

    public String getDotDisconnectedIsotopeFormula() {
        return elemanal.dotDisconnectedIsotopeFormula();
    }

    public String getDotDisconnectedIsotopeFormula(boolean symbolD) {
        return elemanal.dotDisconnectedIsotopeFormula(symbolD);
    }

    public String getComposition() {
        // Falls back to 2 decimals when precision was never set.
        int p = precision >= 0 ? precision : 2;
        return elemanal.composition(p);
    }

    public String getIsotopeComposition() {
        int p = precision >= 0 ? precision : 2;
        return elemanal.isotopeComposition(p);
    }

    public String getIsotopeComposition(boolean symbolD) {
        int p = precision >= 0 ? precision : 2;
        return elemanal.isotopeComposition(p, symbolD);
    }

    public List<Pair<BigDecimal, BigDecimal>> getIsotopeDistribution() {
        return elemanal.calcIsotopeDistribution(false);
    }

    public int getAllAtomCount() {
        return elemanal.atomCount();
    }

    public int getAtomCount(int z) {
        return elemanal.atomCount(z);
    }

    public int getAtomCount(int z, int m) {
        return elemanal.atomCount(z, m);
    }

    /**
     * Matches the type case-insensitively and ignores index. Several branches also accept spaced
     * aliases that setParameters never stores.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();


        if (typestr.equalsIgnoreCase("mass"))
        {
            return new Double(getMass());
        } else if (typestr.equalsIgnoreCase("exactmass"))
        {
            return new Double(getExactMass());
        } else if (typestr.equalsIgnoreCase("formula"))
        {
            // A positive digits value selects the digits overload; 0 (the default) uses the plain
            // formula.
            if (digits > 0) {
                return getFormula(digits);
            } else {
                return getFormula();
            }
        } else if (typestr.equalsIgnoreCase("isotopeformula") ||
                typestr.equalsIgnoreCase("isotope formula"))
        {
            return getIsotopeFormula(symbolD);
        } else if (typestr.equalsIgnoreCase("dotdisconnectedformula") ||
                typestr.equalsIgnoreCase("dot-disconnected formula"))
        {
            return getDotDisconnectedFormula();
        } else if (typestr.equalsIgnoreCase("groupeddotdisconnectedformula") ||
                typestr.equalsIgnoreCase("grouped dot-disconnected formula"))
        {
            return getGroupedDotDisconnectedFormula();
        } else if (typestr.equalsIgnoreCase("dotdisconnectedisotopeformula") ||
                typestr.equalsIgnoreCase("dot-disconnected isotope formula"))
        {
            return getDotDisconnectedIsotopeFormula(symbolD);
        } else if (typestr.equalsIgnoreCase("massspectrum"))
        {
            // Rounds each peak's abundance HALF_UP to p decimals and drops peaks that round to
            // zero. With p=2, 0.004 becomes 0.00 and is skipped, while 0.005 becomes 0.01 and is
            // kept. Each peak is written as "mass: abundance" followed by three spaces.
            StringBuffer sb = new StringBuffer();
            int p = precision >= 0 ? precision : 2;

            List<Pair<BigDecimal, BigDecimal>> isotopeDistribution = getIsotopeDistribution();

            for (Pair<BigDecimal, BigDecimal> pair : isotopeDistribution) {
                BigDecimal value = pair.right().setScale(p, RoundingMode.HALF_UP);

                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    sb.append(pair.left()).append(": ").append(value).append("   ");
                }
            }

            return sb.toString();

        } else if (typestr.equalsIgnoreCase("composition")) {
            return getComposition();
        } else if (typestr.equalsIgnoreCase("isotopecomposition") ||
                typestr.equalsIgnoreCase("isotope composition")) {
            return getIsotopeComposition(symbolD);
        } else if (typestr.equalsIgnoreCase("atomcount") || typestr.equalsIgnoreCase("atom count")) {
            // With no atno, every atom is counted; with both atno and massno set, only atoms of
            // that atomic and mass number are counted.
            if (atno < 0) {
                return new Integer(getAllAtomCount());
            } else if (massno >= 0) {
                return new Integer(getAtomCount(atno, massno));
            } else {
                return new Integer(getAtomCount(atno));
            }
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * Ignores type and reads arg as "Z" or "Z.M". For example, "6.13" gives n=6 and m=13, counting
     * atoms with atomic number 6 and mass number 13. A null arg or n<=0 counts every atom, and
     * m<=0 ignores the mass number.
     */
    public Object getResult(Object type, String arg) throws PluginException {
        int n = -1;
        int m = -1;
        if (arg != null) {
            try {
                int k = arg.indexOf(".");
                if (k != -1) {
                    m = Integer.parseInt(arg.substring(k + 1));
                    n = Integer.parseInt(arg.substring(0, k));
                } else {
                    n = Integer.parseInt(arg);
                }
            } catch (NumberFormatException e) {
                throw new PluginException("Argument string is invalid: " + arg);
            }
        }
        if (n > 0) {
            if (m > 0) {
                return new Integer(elemanal.atomCount(n, m));
            } else {
                return new Integer(elemanal.atomCount(n));
            }
        } else {
            return new Integer(elemanal.atomCount());
        }
    }


    /**
     * For mass and exactmass, result must be a Double. When precision is unset, the wrapper's
     * precision is applied before format.
     */
    public String getResultAsString(Object type, int index,
            Object result) throws PluginException {
        String typestr = type.toString();


        String res = null;
        if (typestr.equalsIgnoreCase("mass")) {

            // p stays -1 when precision was set, so the trailing space is added only when the
            // wrapper reports a mass precision of 3.
            int p = -1;
            if (precision == -1) {
                p = elemanal.massPrecision();
                setDoublePrecision(p, true);
            }
            res = format(((Double) result).doubleValue());
            if (p == 3) {
                res += " ";
             }
        } else if (typestr.equalsIgnoreCase("exactmass") ||
                typestr.equalsIgnoreCase("exact mass")) {
            if (precision == -1) {
                setDoublePrecision(elemanal.exactMassPrecision(), true);
            }
            res = format(((Double) result).doubleValue());

        } else {
            res = result.toString();
        }

        return res;
    }

    public int getResultCount(Object type) {
        return 1;
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Matches case-insensitively, and isotope variants share the plain labels. An unknown type is
     * returned lowercased, not rejected.
     */
    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("mass")) {
            return "Molecular weight";
        }
        if (typestr.equals("exactmass")) {
            return "Exact molecular weight";
        }
        if (typestr.equals("formula")) {
            return "Formula";
        }
        if (typestr.equals("isotopeformula")) {
            return "Formula";
        }
        if (typestr.equals("dotdisconnectedformula")) {
            return "Dot-disconnected formula";
        }
        if (typestr.equals("groupeddotdisconnectedformula")) {
            return "Grouped dot-disconnected formula";
        }
        if (typestr.equals("dotdisconnectedisotopeformula")) {
            return "Dot-disconnected formula";
        }
        if (typestr.equals("composition")) {
            return "Composition";
        }
        if (typestr.equals("isotopecomposition")) {
            return "Composition";
        }
        if (typestr.equals("massspectrum")) {
            return "Mass spectrum [m/z: relative abundance]";
        }
        if (typestr.equals("atomcount")) {
            String str = "Atom count";
            // Adds the element symbol and the mass number only for the settings that are set.
            if (atno != -1) {
                str += " (" + MolAtom.symbolOf(atno) + ")";
            }
            if (massno != -1) {
                str += " (m=" + massno + ")";
            }
            return str;
        }
        return typestr;
    }

    /**
     * Returns true when there is no molecule to check. A rejection is stored in errorMessage and
     * gives false, and a passing check clears any earlier message.
     */
    public boolean run() throws PluginException {
        Molecule calcMolecule = getCalcMolecule();
        if (calcMolecule != null) {
            try {
                checkMolecule(calcMolecule);
                errorMessage = "";
            } catch (PluginException e) {
                errorMessage = e.getMessage();
                return false;
            }
        }
        return true;
    }

    public String getErrorMessage() { return errorMessage; }

    public void standardize(Molecule m) { }

    /**
     * Computes each selected type with index 0 and stores its string under the type name; a
     * PluginException from any type stops the loop and propagates.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        int t = 0;
        while (t < types.length) {
            Object type = types[t++];
            Object result = getResult(type, 0);
            mol.setProperty(type.toString(), getResultAsString(type, 0, result));
        }
        return mol;
    }
}
