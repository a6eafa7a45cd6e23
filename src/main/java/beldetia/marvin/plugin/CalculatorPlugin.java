package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.Licensable;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.SgroupType;

import com.beldetia.common.annotations.PublicAPI;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Base class of the calculator plugins.
 * <p>
 * A plugin is used in this order: {@link #setParameters(Properties)}, {@link #checkMolecule(Molecule)},
 * {@link #setMolecule(Molecule)}, {@link #run()}, then the results by {@link #getResultTypes()},
 * {@link #getResult(Object, int)} and {@link #getResultAsString(Object, int, Object)}.
 * </p><p>
 * {@link #setMolecule(Molecule)} keeps the input molecule and prepares the molecule the calculation
 * runs on: a clone, reduced to its largest fragment unless the plugin handles multi-fragment
 * molecules, standardized by {@link #standardize(Molecule)}. Atom results are indexed by the atoms of
 * the input molecule; {@link #getAtomIndex(int)} gives the matching atom of the calculated molecule.
 * </p><p>
 * Licensed plugins call {@link #checkLicense()} before they calculate; free plugins name "Free Plugin"
 * as their product.
 * </p>
 */
@PublicAPI
public abstract class CalculatorPlugin implements Licensable {

    /**
     * The result of an atom that has no counterpart in the calculated molecule.
     */
    protected static final Double NAN = Double.valueOf(Double.NaN);

    /**
     * Results are written with two decimals unless set otherwise.
     */
    private static final int DEFAULT_PRECISION = 2;

    /**
     * The licence environment passed on to the licence checks.
     */
    protected String licenseEnvironment = "";

    /**
     * Whether explicit hydrogens of the input are put back on the result molecules.
     */
    protected boolean keepHydrogens = false;

    private int precision = DEFAULT_PRECISION;
    private boolean fixedPrecision = false;

    private Molecule originalMolecule = null;
    private Molecule calcMolecule = null;
    private int inputMolDim = 0;
    private boolean inputAromatized = false;
    /**
     * Null means input and calculated atom indexes are the same.
     */
    private int[] atomIndexMap = null;
    /**
     * Indexed by atom of the standardized molecule; null when hydrogens were not recorded.
     */
    private List<List<HydrogenData>> hydrogenData = null;
    private MProgressMonitor progressMonitor = null;

    /**
     * An explicit hydrogen of the input: its place and mass number, stored so that it can be put
     * back on result molecules.
     */
    public static class HydrogenData {
        private final double x;
        private final double y;
        private final double z;
        private final int massno;

        /**
         * Only the place and mass number are kept; any other property of the hydrogen is lost.
         */
        public HydrogenData(MolAtom h) {
            this.x = h.getX();
            this.y = h.getY();
            this.z = h.getZ();
            this.massno = h.getMassno();
        }

        /**
         * Creates the hydrogen atom described.
         */
        public MolAtom createAtom() {
            // Atomic number 1 at the stored coordinates.
            MolAtom h = new MolAtom(1, x, y, z);
            h.setMassno(massno);
            return h;
        }
    }

    // ---------------------------------------------------------------- creation

    /**
     * Creates a plugin of the given class; the class is looked up in the given jar (a file or URL)
     * if one is named, else on the class path.
     */
    public static CalculatorPlugin create(String cl, String jar) throws PluginException {
        // A missing class is refused before any loading; jar may be null in the message.
        if (cl == null) {
            throw new PluginException("No plugin class given for " + jar);
        }
        try {
            ClassLoader loader = CalculatorPlugin.class.getClassLoader();
            if (jar != null) {
                File f = new File(jar);
                // A local file is preferred; otherwise the name is looked up as an absolute
                // resource. If neither exists the class is loaded from the class path.
                URL url = f.exists() ? f.toURI().toURL() : CalculatorPlugin.class.getResource("/" + jar);
                if (url != null) {
                    // The new loader has this class's loader as its parent, which is asked first,
                    // so a class also on the class path comes from there.
                    loader = new URLClassLoader(new URL[] {url}, loader);
                }
            }
            // The class is initialized and needs a no-argument constructor. A class that is not a
            // CalculatorPlugin fails the cast and is reported as PluginException.
            return (CalculatorPlugin) Class.forName(cl, true, loader).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // NoClassDefFoundError is caught too, for a class that is found but whose dependencies
            // are not.
            throw new PluginException("Plugin class not found: " + cl, e);
        } catch (ReflectiveOperationException | ClassCastException | java.net.MalformedURLException e) {
            throw new PluginException("Could not create plugin: " + cl, e);
        }
    }

    /**
     * Loads a class with this plugin's class loader; null if there is no such class.
     */
    public Class<?> loadClass(String name) {
        try {
            // The concrete plugin's loader is used, so classes in the plugin's own jar are found.
            return Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- licence

    /**
     * The licence product of the plugin.
     */
    public abstract String getProductName();

    public boolean isLicensed() {
        // Asked anew on every call; nothing is cached.
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * Refuses the calculation (LicenseException) if the plugin is not licensed.
     */
    protected void checkLicense() {
        if (!isLicensed()) {
            // Thrown without being declared, so callers are not forced to handle it.
            throw new LicenseException(getProductName(), licenseEnvironment);
        }
    }

    // ---------------------------------------------------------------- parameters

    /**
     * Sets the parameters; the base class reads "precision".
     */
    public void setParameters(Properties params) throws PluginException {
        // A missing or blank precision keeps the current one. Overriding subclasses lose this
        // unless they call it.
        setDoublePrecision(params.getProperty("precision"));
    }

    /**
     * Reads the "keephydrogens" parameter (explicit hydrogens are put back on result molecules).
     */
    protected void setKeepHydrogens(Properties params) {
        // Only "true", in any case, turns it on; a missing or other value turns off an earlier
        // setting.
        keepHydrogens = "true".equalsIgnoreCase(params.getProperty("keephydrogens"));
    }

    /**
     * Sets the number of decimals of the formatted results; null keeps the current value.
     */
    public void setDoublePrecision(String precision) throws PluginException {
        // Blank text counts as missing.
        if (precision != null && precision.trim().length() > 0) {
            try {
                setDoublePrecision(Integer.parseInt(precision.trim()));
            } catch (NumberFormatException e) {
                // The parse error is not chained; the message carries the raw value.
                throw new PluginException("Precision is not an integer: " + precision);
            }
        }
    }

    public void setDoublePrecision(int precision) {
        // Also turns fixed precision off.
        setDoublePrecision(precision, false);
    }

    /**
     * @param fixed if true, numbers are written with exactly this many decimals, else trailing
     *        zeros are dropped
     */
    public void setDoublePrecision(int precision, boolean fixed) {
        // A negative precision is stored as given; formatting treats it as 0.
        this.precision = precision;
        this.fixedPrecision = fixed;
    }

    /**
     * Throws if the type is not one of the accepted types (case is ignored).
     */
    protected void checkType(String type, String[] types) throws PluginException {
        for (int i = 0; i < types.length; i++) {
            // A null type never matches, so it always throws.
            if (types[i].equalsIgnoreCase(type)) {
                return;
            }
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            s.append(i > 0 ? ", " : "").append(types[i]);
        }
        throw new PluginException("Unknown type: " + type + " (accepted: " + s + ")");
    }

    /**
     * Removes all white space from a parameter value.
     */
    protected static String removeWhitespace(String s) {
        // Removes spaces, tabs and line breaks alike, e.g. "1, 2" becomes "1,2".
        return (s == null) ? null : s.replaceAll("\\s", "");
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        this.progressMonitor = pmon;
    }

    protected MProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    // ---------------------------------------------------------------- input molecule

    /**
     * Checks whether the molecule can be calculated; throws with the reason if not.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // The base class refuses only query molecules.
        if (mol.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
    }

    protected String getQueryMoleculeErrorMessage(Molecule mol) {
        return "Calculation result is not defined for query molecules.";
    }

    protected boolean containsPseudoAtom(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isPseudo()) {
                return true;
            }
        }
        return false;
    }

    protected boolean containsSRUSgroup(Molecule mol) {
        return containsSgroup(mol, SgroupType.SRU);
    }

    protected boolean containsMulticenterSgroup(Molecule mol) {
        return containsSgroup(mol, SgroupType.MULTICENTER);
    }

    private static boolean containsSgroup(Molecule mol, SgroupType type) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i).getSgroupType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for R-group structures and molecules with R-group atoms.
     */
    protected boolean isRgrouped(Molecule mol) {
        // An R-group structure counts only if it defines at least one R-group; any R-group atom
        // also counts.
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            return true;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the input molecule and prepares it for the calculation.
     * @return the prepared molecule
     */
    public Molecule setMolecule(Molecule mol) throws PluginException {
        return setMolecule(mol, true);
    }

    /**
     * @param st whether the prepared molecule is standardized
     */
    public Molecule setMolecule(Molecule mol, boolean st) throws PluginException {
        return setMolecule(mol, st, true);
    }

    /**
     * @param st whether the prepared molecule is standardized
     * @param om whether a copy of the input is kept as the original molecule (else the input itself)
     */
    public Molecule setMolecule(Molecule mol, boolean st, boolean om) throws PluginException {
        return setMolecule(mol, st, om, keepHydrogens);
    }

    /**
     * @param storeExplicitHydrogens whether the explicit hydrogens of the input are recorded, so
     *        that {@link #restoreExplicitHydrogens(Molecule)} can put them back
     */
    protected Molecule setMolecule(Molecule mol, boolean st, boolean om, boolean storeExplicitHydrogens)
            throws PluginException {
        // Without om the stored original is the caller's object, so later changes to it show in
        // the display molecule.
        originalMolecule = om ? mol.cloneMoleculeWithDocument() : mol;
        // Dimension and aromaticity are read from the input before standardizing aromatizes the
        // clone, so they describe the input as given.
        inputMolDim = mol.getDim();
        inputAromatized = false;
        // Stops at the first aromatic bond.
        for (int i = 0; i < mol.getBondCount() && !inputAromatized; i++) {
            inputAromatized = mol.getBond(i).getType() == MolBond.AROMATIC;
        }
        // Cleared first so hydrogens of an earlier molecule are not restored when this one records
        // none.
        hydrogenData = null;
        // This also sets atomIndexMap.
        Molecule cmol = createStandardizedMolecule(mol, st);
        // Hydrogens are recorded before createModifiedInputMolecule, so they are indexed like the
        // standardized molecule; restoreExplicitHydrogens needs a molecule numbered that way.
        if (storeExplicitHydrogens) {
            hydrogenData = new ArrayList<List<HydrogenData>>();
            for (int i = 0; i < cmol.getAtomCount(); i++) {
                hydrogenData.add(getExplicitHydrogenData(cmol, i));
            }
        }
        cmol = createModifiedInputMolecule(cmol);
        calcMolecule = cmol;
        setInputMolecule(cmol);
        return cmol;
    }

    /**
     * Passes the prepared molecule to the calculation.
     */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        return createStandardizedMolecule(mol, true);
    }

    /**
     * Clones the molecule, takes its main part ({@link #getMainMolecule(Molecule)}), standardizes
     * it if st is set, and maps the input atoms to the atoms of the result.
     */
    protected Molecule createStandardizedMolecule(Molecule mol, boolean st) throws PluginException {
        // The clone keeps the input unchanged. Its atom array is taken before choosing the main
        // fragment, so the map covers every atom of the clone.
        Molecule clone = mol.cloneMoleculeWithDocument();
        MolAtom[] atoms = clone.getAtomArray();
        Molecule main = getMainMolecule(clone);
        if (st) {
            standardize(main);
        }
        int[] map = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            // Atoms outside the main fragment, or removed while standardizing, are not in main;
            // their entries hold what indexOf gives for an absent atom.
            map[i] = main.indexOf(atoms[i]);
        }
        atomIndexMap = map;
        return main;
    }

    /**
     * The part of the molecule that is calculated: the molecule itself if the plugin handles
     * multi-fragment molecules, else its largest fragment (the first of the largest).
     */
    protected Molecule getMainMolecule(Molecule mol) throws PluginException {
        // A single-fragment molecule is returned without splitting.
        if (handlesMultiFragmentMolecules() || mol.getFragCount(1) <= 1) {
            return mol;
        }
        Molecule[] frags = mol.findFrags(Molecule.class, 1);
        Molecule main = frags[0];
        // Only a strictly larger fragment replaces the current one, so among equals the earliest
        // wins.
        for (int i = 1; i < frags.length; i++) {
            if (frags[i].getAtomCount() > main.getAtomCount()) {
                main = frags[i];
            }
        }
        return main;
    }

    /**
     * Hook to replace the standardized molecule before the calculation; returns it unchanged.
     */
    protected Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        return mol;
    }

    /**
     * False: only the largest fragment of a molecule is calculated.
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Standardizes the molecule to be calculated: S-groups are ungrouped and the molecule is
     * aromatized.
     */
    public void standardize(Molecule mol) {
        // Ungrouped first, so aromatization works on the structure without S-groups.
        mol.ungroupSgroups();
        mol.aromatize();
    }

    /**
     * Neutralizes S+ O- groups of sulfoxide-like atoms (a positive sulfur with at least two neutral
     * carbons and a singly bonded O-): the charges go and the bond becomes double, or stays single
     * if the sulfur has a hydrogen to lose.
     */
    protected static void standardizeIonicGroups(Molecule mol) {
        // Runs from the end because hydrogens are removed in the loop; atoms below a removed one
        // keep their index.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            // Only sulfur (atomic number 16) with charge +1 is considered.
            if (atom.getAtno() != 16 || atom.getCharge() != 1) {
                continue;
            }
            int carbons = 0;
            MolBond oxygenBond = null;
            for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                MolAtom other = atom.getLigand(j);
                MolBond bond = atom.getBond(j);
                // Only single bonds count, for the O- as well as for the carbons. With several O-
                // ligands the one at the lowest bond index is kept, since the loop runs downward.
                if (bond.getType() != MolBond.SINGLE) {
                    continue;
                }
                if (other.getAtno() == 8 && other.getCharge() == -1) {
                    oxygenBond = bond;
                } else if (other.getAtno() == 6 && other.getCharge() == 0) {
                    carbons++;
                }
            }
            if (oxygenBond != null && carbons >= 2) {
                MolAtom oxygen = oxygenBond.getOtherAtom(atom);
                int type = MolBond.DOUBLE;
                // An implicit hydrogen keeps the bond single and only the charges go. Otherwise
                // the first explicit hydrogen found from the end is removed. Without either, the
                // bond becomes double, e.g. R2S+–O- becomes R2S=O.
                if (atom.getImplicitHcount() > 0) {
                    type = MolBond.SINGLE;
                } else {
                    for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                        MolAtom ligand = atom.getLigand(j);
                        if (ligand.isImplicitizableH(0)) {
                            mol.removeAtom(ligand);
                            type = MolBond.SINGLE;
                            break;
                        }
                    }
                }
                oxygenBond.setType(type);
                atom.setCharge(0);
                oxygen.setCharge(0);
                // Re-checked after the charges and the bond changed.
                atom.valenceCheck();
                oxygen.valenceCheck();
            }
        }
    }

    /**
     * The explicit hydrogens bonded to atom n of the molecule.
     */
    protected List<HydrogenData> getExplicitHydrogenData(Molecule mol, int n) {
        List<HydrogenData> list = new ArrayList<HydrogenData>();
        MolAtom atom = mol.getAtom(n);
        // Hydrogen atoms record nothing, so hydrogen–hydrogen pairs are not stored.
        if (atom.getAtno() == 1) {
            return list;
        }
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom ligand = atom.getLigand(i);
            // Only terminal hydrogens (one bond) are recorded.
            if (ligand.getAtno() == 1 && ligand.getBondCount() == 1) {
                list.add(new HydrogenData(ligand));
            }
        }
        return list;
    }

    /**
     * Puts the recorded explicit hydrogens of the input back on the atoms of a molecule that is
     * numbered like the calculated molecule, where those atoms have no explicit hydrogen and enough
     * implicit ones.
     * @return true if hydrogens were added
     */
    protected boolean restoreExplicitHydrogens(Molecule mol) {
        // Nothing was recorded by setMolecule.
        if (hydrogenData == null) {
            return false;
        }
        boolean added = false;
        // Atoms beyond either count are left alone.
        int n = Math.min(mol.getAtomCount(), hydrogenData.size());
        for (int i = 0; i < n; i++) {
            MolAtom atom = mol.getAtom(i);
            List<HydrogenData> hs = hydrogenData.get(i);
            // An atom that already has any explicit hydrogen is skipped entirely, so hydrogens are
            // not doubled.
            if (hs.isEmpty() || atom.getExplicitHcount() > 0) {
                continue;
            }
            // No more than the implicit hydrogens are made explicit; e.g. 3 recorded and 2
            // implicit restore the first 2.
            int count = Math.min(hs.size(), atom.getImplicitHcount());
            for (int k = 0; k < count; k++) {
                MolAtom h = hs.get(k).createAtom();
                mol.add(h);
                mol.add(new MolBond(atom, h));
                added = true;
            }
        }
        if (added) {
            // Checked once, after all additions.
            mol.valenceCheck();
        }
        return added;
    }

    /**
     * Labels atom i with its result, and its explicit hydrogens with their increment.
     */
    protected void arrangeHydrogenIncerments(Molecule mol, int i, String label, double delta) {
        MolAtom atom = mol.getAtom(i);
        atom.setExtraLabel(label);
        for (int j = 0; j < atom.getBondCount(); j++) {
            MolAtom ligand = atom.getLigand(j);
            if (ligand.getAtno() == 1 && ligand.getBondCount() == 1) {
                // Every terminal hydrogen gets the same label; NaN gives an empty one.
                ligand.setExtraLabel(Double.isNaN(delta) ? "" : format(delta));
            }
        }
    }

    /**
     * The input molecule as given (or its copy kept at setMolecule).
     */
    protected Molecule getOriginalMolecule() {
        return originalMolecule;
    }

    /**
     * The molecule the calculation runs on.
     */
    public Molecule getCalcMolecule() {
        return calcMolecule;
    }

    /**
     * A copy of the input molecule to carry the results.
     */
    protected Molecule getDisplayMolecule() throws PluginException {
        if (originalMolecule == null) {
            throw new PluginException("No input molecule is set.");
        }
        // A new clone on each call, so labelling results never changes the kept input.
        return originalMolecule.cloneMoleculeWithDocument();
    }

    /**
     * The spatial dimension of the input molecule.
     */
    public int getInputMolDim() {
        return inputMolDim;
    }

    /**
     * True if the input molecule had aromatic bonds.
     */
    public boolean isInputMoleculeAromatized() {
        return inputAromatized;
    }

    /**
     * The number of atoms of the input molecule, the range of atom result indexes.
     */
    public int getAtomCount() {
        // With a map the count is that of the cloned input; without one it falls back to the
        // calculated molecule, or 0 before any molecule.
        if (atomIndexMap != null) {
            return atomIndexMap.length;
        }
        return (calcMolecule == null) ? 0 : calcMolecule.getAtomCount();
    }

    /**
     * The index of the calculated atom for the input atom index, -1 if it has none.
     */
    protected int getAtomIndex(int index) {
        if (atomIndexMap == null) {
            return index;
        }
        // Out-of-range indexes give -1 instead of an exception. Without a map the index is passed
        // through unchecked.
        return (index < 0 || index >= atomIndexMap.length) ? -1 : atomIndexMap[index];
    }

    protected int[] getAtomIndexMap() {
        return atomIndexMap;
    }

    protected boolean setAtomIndexMap(int[] indexMap) {
        // Stored as given; the result is always true.
        this.atomIndexMap = indexMap;
        return true;
    }

    /**
     * The document of the molecule (a new one if it has none).
     */
    protected static MDocument getDocument(Molecule mol) {
        MDocument doc = mol.getDocument();
        // Created on each call when the molecule has no document.
        return (doc != null) ? doc : new MDocument(mol);
    }

    // ---------------------------------------------------------------- calculation

    /**
     * Runs the calculation.
     * @return false if the calculation failed, see {@link #getErrorMessage()}
     */
    public abstract boolean run() throws PluginException;

    /**
     * The pH of the calculation, NaN if it is not pH dependent.
     */
    public double getpH() {
        return Double.NaN;
    }

    /**
     * True if the plugin calculates over a pH range.
     */
    protected boolean isMsCalc() {
        return false;
    }

    /**
     * True: each molecule of a concurrent run gets a plugin and an output of its own; false: a
     * pooled instance is reused only after its results were written.
     */
    public boolean canRepeat() {
        return true;
    }

    public boolean isMultiThreadedRunEnabled() {
        return true;
    }

    public boolean isOK() {
        String e = getErrorMessage();
        // Null or empty counts as success; the base message is empty, so the base class always
        // reports success.
        return e == null || e.length() == 0;
    }

    public String getErrorMessage() {
        return "";
    }

    public String getWarningMessage() {
        return "";
    }

    /**
     * The error message if the calculation failed, else the warning.
     */
    public String getResultMessage() {
        return isOK() ? getWarningMessage() : getErrorMessage();
    }

    /**
     * The warning about the results, null if there is none.
     */
    public String getRemark() {
        String w = getWarningMessage();
        // An empty warning is reported as null.
        return (w == null || w.length() == 0) ? null : w;
    }

    // ---------------------------------------------------------------- results

    public abstract Object[] getResultTypes();

    /**
     * 1 for atom results (one per input atom), 2 for molecule results.
     */
    public int getResultDomain(Object type) {
        // In the base class every type is a molecule result.
        return 2;
    }

    public int getResultCount(Object type) {
        // Atom results have one entry per input atom, molecule results one.
        return (getResultDomain(type) == 1) ? getAtomCount() : 1;
    }

    public String getTypeString(Object type) {
        return type.toString();
    }

    public abstract Object getResult(Object type, int index) throws PluginException;

    /**
     * The result of the type at the index given as text.
     */
    public Object getResult(Object type, String arg) throws PluginException {
        // With no index, index 0 is used, the single slot of a molecule result.
        if (arg == null || arg.length() == 0) {
            return getResult(type, 0);
        }
        try {
            // The index text is trimmed; the parse error is not chained.
            return getResult(type, Integer.parseInt(arg.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Argument string is invalid: " + arg);
        }
    }

    /**
     * The result of the first result type at the index given as text.
     */
    public Object getResult(String arg) throws PluginException {
        // An empty list of result types makes this fail on the array index.
        return getResult(getResultTypes()[0], arg);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // A missing result is written as empty text.
        if (result == null) {
            return "";
        }
        // Float is widened to double; other number types, such as Integer, fall through to
        // toString.
        if (result instanceof Double || result instanceof Float) {
            return format(((Number) result).doubleValue());
        }
        if (result instanceof double[]) {
            double[] a = (double[]) result;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < a.length; i++) {
                // E.g. {1.234, 5} at precision 2 gives "1.23;5".
                s.append(i > 0 ? ";" : "").append(format(a[i]));
            }
            return s.toString();
        }
        if (result instanceof double[][]) {
            return format((double[][]) result, precision);
        }
        if (result instanceof int[]) {
            StringBuilder s = new StringBuilder();
            int[] a = (int[]) result;
            for (int i = 0; i < a.length; i++) {
                s.append(i > 0 ? ";" : "").append(a[i]);
            }
            return s.toString();
        }
        // Elements are formatted recursively with the same type and index, so nested arrays work.
        if (result instanceof Object[]) {
            StringBuilder s = new StringBuilder();
            Object[] a = (Object[]) result;
            for (int i = 0; i < a.length; i++) {
                s.append(i > 0 ? ";" : "").append(getResultAsString(type, index, a[i]));
            }
            return s.toString();
        }
        if (result instanceof Molecule) {
            // Molecule results are written as SMILES.
            return ((Molecule) result).toFormat("smiles");
        }
        return result.toString();
    }

    /**
     * The text of a result as an atom label; multi-part labels are separated by "|".
     */
    public String getResultsAsString(Object type, int index, Object result) throws PluginException {
        return getResultAsString(type, index, result);
    }

    public String getResultsAsString(int index, Object type) throws PluginException {
        return getResultsAsString(type, index, getResult(type, index));
    }

    /**
     * The RGB color of a result label (black).
     */
    public int getResultAsRGB(Object type, int index, Object result) throws PluginException {
        return 0;
    }

    public int getResultAsRGB(int index, Object type) throws PluginException {
        return getResultAsRGB(type, index, getResult(type, index));
    }

    /**
     * The colors of a multi-part label: the first part's in the low 32 bits, the second's in the
     * high 32 bits.
     */
    public long getResultsAsRGB(Object type, int index, Object result) throws PluginException {
        // The base colour is the single-part int widened to long.
        return getResultAsRGB(type, index, result);
    }

    public long getResultsAsRGB(int index, Object type) throws PluginException {
        return getResultsAsRGB(type, index, getResult(type, index));
    }

    /**
     * True if the result is too small to be shown.
     */
    public boolean isNegligibleResult(Object type, int index, Object result) throws PluginException {
        return false;
    }

    /**
     * A copy of the input molecule with the molecule results as properties and the atom results
     * as atom labels.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        Object[] types = getResultTypes();
        for (int t = 0; t < types.length; t++) {
            Object type = types[t];
            if (getResultDomain(type) == 1) {
                // Stops at the shorter of the display molecule's atoms and the atom results.
                for (int i = 0; i < mol.getAtomCount() && i < getAtomCount(); i++) {
                    mol.getAtom(i).setExtraLabel(getResultsAsString(type, i, getResult(type, i)));
                }
            } else {
                // Molecule results are stored under the type's text, from index 0.
                mol.setProperty(type.toString(), getResultAsString(type, 0, getResult(type, 0)));
            }
        }
        return mol;
    }

    /**
     * The structures of the result source, else the result molecule.
     */
    public Molecule[] getResultMolecules() throws PluginException {
        PluginMDocSource source = getResultSource();
        if (source == null) {
            return new Molecule[] {getResultMolecule()};
        }
        List<Molecule> mols = new ArrayList<Molecule>();
        for (MDocument doc; (doc = source.nextDoc()) != null; ) {
            mols.add(doc.getPrimaryMolecule());
        }
        return mols.toArray(new Molecule[mols.size()]);
    }

    /**
     * The result structures of plugins that give a set of them (conformers, tautomers ...);
     * null for the others.
     */
    public PluginMDocSource getResultSource() throws PluginException {
        return null;
    }

    // ---------------------------------------------------------------- formatting

    /**
     * Formats a number with the plugin's precision.
     */
    public String format(double x) {
        return format(x, precision, fixedPrecision);
    }

    /**
     * Formats a number with the given number of decimals.
     */
    public String format(double x, int precision) {
        return format(x, precision, fixedPrecision);
    }

    /**
     * Formats a table of values given by rows: row 0 holds the arguments (e.g. pH), the others the
     * values; columns are separated by ";", values by ",".
     */
    public String format(double[][] table, int precision) {
        StringBuilder s = new StringBuilder();
        // The column count comes from row 0, so every row must be at least that long; an empty
        // table gives "".
        int n = (table.length > 0) ? table[0].length : 0;
        for (int j = 0; j < n; j++) {
            if (j > 0) {
                s.append(";");
            }
            for (int i = 0; i < table.length; i++) {
                if (i > 0) {
                    // E.g. {{7, 8}, {0.1, 0.2}, {0.3, 0.4}} at precision 1 without fixed precision
                    // gives "7:0.1,0.3;8:0.2,0.4".
                    s.append(i == 1 ? ":" : ",");
                }
                s.append(format(table[i][j], precision));
            }
        }
        return s.toString();
    }

    private static String format(double x, int precision, boolean fixed) {
        // NaN and infinities get fixed words, not DecimalFormat symbols.
        if (Double.isNaN(x)) {
            return "NaN";
        }
        if (Double.isInfinite(x)) {
            return (x > 0) ? "Infinity" : "-Infinity";
        }
        // A negative precision is treated as 0.
        int p = Math.max(0, precision);
        // US symbols make the decimal separator "." whatever the default locale; the pattern "0"
        // keeps at least one integer digit.
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(p);
        // E.g. 1.5 at precision 2 gives "1.5", or "1.50" when fixed.
        f.setMinimumFractionDigits(fixed ? p : 0);
        // No thousands separators: 12345.6 stays "12345.6".
        f.setGroupingUsed(false);
        String s = f.format(x);
        // Small negatives that round to zero, e.g. -0.001 at precision 2, come out as "-0" and are
        // written as "0".
        return s.equals("-0") ? "0" : s;
    }
}
