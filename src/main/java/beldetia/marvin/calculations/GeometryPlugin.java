/*
 * Wraps a shared Geometry calculator as a calculator plugin for single-fragment molecules. It
 * computes force-field energies, distance, angle and dihedral between chosen atoms, per-atom
 * steric hindrance, projection areas, radii and lengths, van der Waals volume and an
 * intramolecular H bond count. setParameters turns the options into calculation flags, a result
 * type list and an atom selection, and setInputMolecule hands the molecule to Geometry. run then
 * performs only the flagged calculations, and getResult and the result-molecule builders read the
 * values back from the same Geometry instance, so they depend on a successful run for the current
 * molecule.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Geometry;
import beldetia.calculations.HBondViewer;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

@PublicAPI
public class GeometryPlugin extends CalculatorPlugin {

    /**
     * Accepted type names; setParameters passes each parsed token together with this list to
     * checkType.
     */
    private static String[] TYPE_RANGE = {"dreidingenergy", "mmff94energy", "distance", "angle", "dihedral", "hindrance", "minimalprojectionarea", "maximalprojectionarea",
                                          "minimalprojectionradius", "maximalprojectionradius", "volume", "minz", "maxz"};

    /**
     * Default result types, used when no "type" parameter is given; setParameters replaces the
     * array with the parsed tokens, and getResultTypes and both result-molecule builders iterate
     * it.
     */
    private Object[] types = {"dreidingenergy", "hindrance", "minimalprojectionarea", "maximalprojectionarea",
                              "minimalprojectionradius", "maximalprojectionradius", "minz", "maxz"};

    /**
     * Multiplier from kcal/mol to kJ/mol, applied before rounding when the energy unit is not
     * kcal/mol.
     */
    private static final double CALORIE_TO_JOULE = 4.184;
    private static final String NO_TYPE_SELECTED_REMARK = "No calculation type selected in the options dialog.";

    /**
     * Static, so a failure message written by run is shared by every instance until a later
     * failure overwrites it.
     */
    private static String warningmsg = "";
    private Geometry geometry = null;
    /**
     * "if2D" searches for the lowest energy conformer only for inputs of two or fewer dimensions,
     * "always" searches every time, and any other value keeps the input coordinates.
     */
    private String calculateForLEConformer = "if2D";
    private boolean calculateEnergy = false;
    private boolean calculateMMFF94Energy = false;
    private boolean mmff94Optimization = false;
    private boolean calculateMoleculeProjection = false;
    /**
     * Zero-based atom indexes after setAtoms has decremented the 1-based input; read by the
     * distance, angle and dihedral results.
     */
    private int[] atoms;
    private HBondViewer hbondViewer = null;
    private boolean hbondCalculationSelected = false;
    private int numberOfHBonds = 0;
    private int[][] hbondDAAtomIndexes = null;
    private boolean molHasHBonds = false;
    private boolean isDefaultEnergyUnit = true; //true: kcal, false: joule

    private boolean calculateVolume = false;

    public GeometryPlugin() {
        geometry = new Geometry();
    }

    public String getProductName() {
        return "Geometry Plugin Group";
    }

    /**
     * Reads every option from the properties; missing keys fall back to the defaults given inline,
     * and flags are switched on per recognised type token.
     */
    public void setParameters(Properties params) throws PluginException {

        //set calculation type; without a "type" parameter the default types are switched on the same way
        String chtypes = params.getProperty("type", StringUtil.toSeparatedValues(Arrays.asList(types), ","));
        if (null != chtypes) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // Sized from the token count so each token fills one slot in input order.
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                // Lower-casing and whitespace removal let input such as "Volume, MinZ" yield the
                // tokens "volume" and "minz", the second of which turns on the projection
                // calculation.
                String token = st.nextToken().toLowerCase();
                token = removeWhitespace(token);
                checkType(token, TYPE_RANGE);
                if (token.equals("volume")) {
                    setCalculateVolume(true);
                }
                if (token.equals("dreidingenergy")) {
                    setCalculateEnergy(true);
                }
                if (token.equalsIgnoreCase("mmff94energy"))
                    setCalculateMMFF94Energy(true);
                if (token.equals("hbondcount"))
                    setHBondCalculation(true);
                // All six projection-derived types share one projection calculation in run, so any
                // of them sets the same flag.
                if ((token.equals("minimalprojectionarea")) || token.equals("maximalprojectionarea") || token.equals("minimalprojectionradius") || token.equals("maximalprojectionradius") || token.equals("minz") || token.equals("maxz")) {
                    setCalculateMoleculeProjections(true);
                }
                types[i] = token;
            }
        }
        //set precision
        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
        //calculate after cleaning
        calculateForLEConformer = params.getProperty("calcforleconformer", "if2D");
        //set optimization
        setOptimization(Integer.parseInt(params.getProperty("optimization", "1")));
        //set energy unit
        isDefaultEnergyUnit = params.getProperty("energyunit", "kcal/mol").equalsIgnoreCase("kcal/mol");
        //set optimize projection
        setOptimizeProjection(params.getProperty("optimizeprojection", "false").equalsIgnoreCase("true"));
        //set MMFF94optimization
        setMMFF94Optimization(params.getProperty("mmff94optimization", "false").equalsIgnoreCase("true"));

        //set atoms
        String atomsString = params.getProperty("atoms");
        if (atomsString != null) {
            try {
                // The atoms string holds 1-based indexes; unparsable text is reported as a
                // PluginException.
                int[] atomsArray = StringUtil.parseInts(atomsString);
                setAtoms(atomsArray);
            } catch (NumberFormatException e) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
    }

    /**
     * Sets the atoms for calculation. The array 'atoms' should contain 1 based 'getAtomIdx()' values!
     */
    private void setAtoms(int[] atoms) throws PluginException {
        // Converts each entry to zero-based in place and rejects an input of zero or below; for
        // example "3,5" becomes {2, 4}. The field is assigned only when every entry passes.
        for (int i = 0; i < atoms.length; i++) {
            if (--atoms[i] < 0) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
        this.atoms = atoms;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        geometry.setProgressMonitor(pmon);
    }

    /**
     * Sets VDW Volume calculation as true.
     */
    public void setCalculateVolume(boolean calculateVolume) {
        this.calculateVolume = calculateVolume;
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * After the base checks, reactions, molecules with R-groups and molecules with more than one
     * fragment are rejected, matching handlesMultiFragmentMolecules returning false.
     */
    public void checkMolecule(Molecule mol)
            throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
        if (mol.getFragCount() > 1) {
            throw new PluginException("Calculation result is not defined for molecules with multiple fragments.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        geometry.setMolecule(mol);
    }

    public void setCalculateEnergy(boolean e) {
        calculateEnergy = e;
    }

    public void setCalculateMMFF94Energy(boolean mmffe) {
        calculateMMFF94Energy = mmffe;
    }

    public void setMMFF94Optimization(boolean opt) {
        mmff94Optimization = opt;
    }

    public void setCalculateForLEConformer(String condition) {
        calculateForLEConformer = condition;
    }

    public void setOptimization(int opt) {
        geometry.setOptimization(opt);
    }


    private boolean calculateLowestEnergyConformer() {
        // The conformer search uses the MMFF94 force field when MMFF94 optimization is enabled and
        // DREIDING otherwise.
        if (mmff94Optimization)
            return geometry.calculateLowestEnergyConformer(Geometry.ForceField.MMFF94);
        else
            return geometry.calculateLowestEnergyConformer(Geometry.ForceField.DREIDING);
    }

    /**
     * Returns the Marvin bean clone with the lowest energy conformer
     */
    public Molecule getLowestEnergyConformer() {
        return geometry.getLowestEnergyConformer();
    }

    public void setLicenseEnvironment(String env) {
        super.setLicenseEnvironment(env);
        geometry.setLicenseEnvironment(env);
    }

    private void calculateDreidingEnergy() {
        geometry.calculateDreidingEnergy();
    }

    public double getDreidingEnergy() {
        // Rounded to two decimals after any unit conversion; 10.0 kcal/mol becomes 41.84 kJ/mol.
        return isDefaultEnergyUnit ? round(geometry.dreidingEnergy()) : round(geometry.dreidingEnergy() * CALORIE_TO_JOULE);
    }

    private boolean calculateMMFF94Energy() throws PluginException {
        // Any exception from Geometry is wrapped; a false return means the calculation did not
        // succeed and run reports it.
        try {
            return geometry.calculateMMFF94Energy(mmff94Optimization);
        } catch (Exception e) {
            throw new PluginException(e);
        }
    }

    public double getMMFF94Energy() {
        return isDefaultEnergyUnit ? round(geometry.getMMFF94Energy()) : round(geometry.getMMFF94Energy() * CALORIE_TO_JOULE);
    }

    public double getDistance(int atom1, int atom2) {
        return geometry.distance(atom1, atom2);
    }

    /**
     * Needs exactly two zero-based indexes, otherwise it throws, including when no atoms were set.
     */
    public double getDistance(int[] atoms) throws PluginException {
        if (atoms == null || atoms.length != 2) {
            throw new PluginException("Atoms are not set properly for distance calculation.");
        }
        return geometry.distance(atoms[0], atoms[1]);
    }

    public double getAngle(int atom1, int atom2, int atom3) {
        return geometry.angle(atom1, atom2, atom3);
    }

    /**
     * Needs exactly three zero-based indexes, otherwise it throws.
     */
    public double getAngle(int[] atoms) throws PluginException {
        if (atoms == null || atoms.length != 3) {
            throw new PluginException("Atoms are not set properly for angle calculation.");
        }
        return geometry.angle(atoms[0], atoms[1], atoms[2]);
    }

    public double getDihedral(int atom1, int atom2, int atom3, int atom4) {
        return geometry.dihedral(atom1, atom2, atom3, atom4);
    }

    /**
     * Needs exactly four zero-based indexes, otherwise it throws.
     */
    public double getDihedral(int[] atoms) throws PluginException {
        if (atoms == null || atoms.length != 4) {
            throw new PluginException("Atoms are not properly set for dihedral calculaton.");
        }
        return geometry.dihedral(atoms[0], atoms[1], atoms[2], atoms[3]);
    }

    public double getStericHindrance(int atom) {
        return geometry.stericHindrance(atom);
    }

    public void setCalculateMoleculeProjections(boolean c) {
        calculateMoleculeProjection = c;
    }

    public double getMinimalProjectionArea() {
        return geometry.getMinimalArea();
    }

    public double getMaximalProjectionArea() {
        return geometry.getMaximalArea();
    }

    public double getMinimalProjectionRadius() {
        return geometry.getMinimalRadius();
    }

    public double getMaximalProjectionRadius() {
        return geometry.getMaximalRadius();
    }

    public double getVolume() {
        return geometry.getVolume();
    }

    public void setOptimizeProjection(boolean optimize) {
        geometry.setAccurateMode(optimize);
    }

    /**
     * Returns true whenever the viewer yields a conformer, even if that conformer has no H bonds.
     * With no conformer the count is zeroed and the stored index pairs are left untouched.
     */
    private boolean calculateHBonds(Molecule mol) {
        boolean foundHBond = false;
        numberOfHBonds = 0;
        // Conformer generation is switched off so that the viewer works only on the geometry
        // passed in, which is then conformer 0.
        hbondViewer.setTakeConformers(false);
        hbondViewer.setMolecule(mol);
        hbondViewer.calcDACouples();

        if (hbondViewer.getConformerCount() == 0) {
            numberOfHBonds = 0;
        } else {
            foundHBond = true;
            //the only conformer is the first one
            numberOfHBonds = hbondViewer.getHBondCountOfConformer(0);
            hbondDAAtomIndexes = new int[numberOfHBonds][];

            // Copies each acceptor/donor pair in the order the viewer returns it; these are atom
            // indexes in the molecule passed in.
            for (int bi = 0; bi < numberOfHBonds; bi++) {
                hbondDAAtomIndexes[bi] = new int[2];
                hbondDAAtomIndexes[bi][0] = hbondViewer.getADCoupleOfConformer(0, bi)[0];
                hbondDAAtomIndexes[bi][1] = hbondViewer.getADCoupleOfConformer(0, bi)[1];
            }

        }
        return foundHBond;
    }

    /**
     * Based on the stored count rather than the molHasHBonds field.
     */
    boolean hasHBonds() {
        return numberOfHBonds != 0;
    }

    int getHBondCount() {
        return numberOfHBonds;
    }

    /**
     * bondIndex must be below getHBondCount; the stored two-element array itself is returned.
     */
    int[] getHBond(int bondIndex) {
        return hbondDAAtomIndexes[bondIndex];
    }

    void setHBondCalculation(boolean hb) {
        hbondCalculationSelected = hb;
    }

    /**
     * Order matters: coordinates are settled first, either from a conformer search or from the
     * input, and every later step reads the resulting 3D molecule.
     */
    public boolean run() throws PluginException {
        checkLicense();
        // For example, with the default "if2D" a 2D input triggers the conformer search, while a
        // 3D input skips it and uses its own coordinates.
        if (((calculateForLEConformer.equals("if2D")) &&
                (geometry.getInputMolDim() <= 2)) ||
                (calculateForLEConformer.equals("always"))) {
            if (!calculateLowestEnergyConformer()) {
                warningmsg = "Calculation failed.";
                return false;
            }
        } else {
            // Without a conformer search, a 0D input has no coordinates to measure, so it is
            // rejected. In this branch the Dreiding energy is computed on the input coordinates
            // when requested.
            if (geometry.getInputMolDim() == 0) {
                throw new PluginException("Geometry calculation with molecule in 0 dimension format.");
            }
            if (calculateEnergy) {
                calculateDreidingEnergy();
            }
        }

        // Runs only when MMFF94 optimization is off, so Geometry is always called with false here.
        if (calculateMMFF94Energy && !mmff94Optimization) {
            if (!calculateMMFF94Energy()) {
                warningmsg = "MMFF94 energy calculation failed.";
                return false;
            }
        }

        if (calculateMoleculeProjection) {
            // Circle and vector display is enabled before the projection is computed.
            geometry.setDisplayCirclesAndVectors(true);
            geometry.calculateMoleculeProjection();
        }


        if (hbondCalculationSelected) {
            // H bonds are found on Geometry's 3D molecule, the same molecule getResultMolecule
            // later decorates.
            molHasHBonds = calculateHBonds(geometry.get3DMolecule());
        }

        if (calculateVolume) {
            geometry.volume();
        }

        return true;
    }

    /**
     * Dispatches on the type name case-insensitively. Distance, angle and dihedral use the stored
     * atoms, hindrance treats index as an atom index, and the other types ignore index. Unknown
     * names throw.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("dreidingenergy")) {
            return new Double(getDreidingEnergy());
        }
        if (typestr.equalsIgnoreCase("mmff94energy")) {
            return new Double(getMMFF94Energy());
        }
        if (typestr.equalsIgnoreCase("hbondcount")) {
            return new Integer(getHBondCount());
        }
        if (typestr.equalsIgnoreCase("distance")) {
            return new Double(getDistance(atoms));
        }
        if (typestr.equalsIgnoreCase("angle")) {
            return new Double(getAngle(atoms));
        }
        if (typestr.equalsIgnoreCase("dihedral")) {
            return new Double(getDihedral(atoms));
        }
        if (typestr.equalsIgnoreCase("hindrance")) {
            return new Double(getStericHindrance(index));
        }
        if (typestr.equalsIgnoreCase("minimalprojectionarea")) {
            return new Double(getMinimalProjectionArea());
        }
        if (typestr.equalsIgnoreCase("maximalprojectionarea")) {
            return new Double(getMaximalProjectionArea());
        }
        if (typestr.equalsIgnoreCase("minimalprojectionradius")) {
            return new Double(getMinimalProjectionRadius());
        }
        if (typestr.equalsIgnoreCase("maximalprojectionradius")) {
            return new Double(getMaximalProjectionRadius());
        }
        if (typestr.equalsIgnoreCase("volume")) {
            return new Double(getVolume());
        }
        if (typestr.equalsIgnoreCase("minz")) {
            return new Double(getMinZ());
        }
        if (typestr.equalsIgnoreCase("maxz")) {
            return new Double(getMaxZ());
        }

        throw new PluginException("Unknown type: " + type);
    }

    public double getMaxZ() {
        return geometry.getMaxZ();
    }

    public double getMinZ() {
        return geometry.getMinZ();
    }

    /**
     * A non-null arg replaces the stored atom selection, which then persists for later
     * getResult(type, int) calls; a null arg keeps the previous selection.
     */
    public Object getResult(Object type, String arg) throws PluginException {
        //set atoms
        if (arg != null) {
            try {
                int[] atomsArray = StringUtil.parseInts(arg);
                setAtoms(atomsArray);
            } catch (NumberFormatException e) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
        return getResult(type, 0);
    }

    /**
     * Doubles use the inherited precision formatting, integers print as decimals, and molecules
     * are written as SDF text.
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Double) {
            double x = ((Double) result).doubleValue();
            return format(x);
        } else if (result instanceof Integer) {
            return String.valueOf(((Integer) result).intValue());
        } else if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("sdf:-a");
        }

        throw new PluginException("Result should be a double, integer \n" +
                " or molecule object instead of: " + result);
    }

    /**
     * Return the number of results.
     * This is usually <code>getAtomCount()</code>
     * if the given type results values associated with atoms,
     * or 1 if the result is associated with the molecule.
     */
    public int getResultCount(Object type) {
        // Per-atom types give one value per atom; molecule-level types give a single value.
        return (getResultDomain(type) == 1)
        ? getAtomCount() : 1;
    }

    /**
     * Domain 1 (per atom) applies only to hindrance; every other type is treated as molecule-level
     * (2).
     */
    public int getResultDomain(Object type) {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("hindrance")) {
            return 1;
        }
        return 2;
    }

    public Object[] getResultTypes() {
        return types;
    }


    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("dreidingenergy")) {
            return "Dreiding energy";
        } else if (typestr.equalsIgnoreCase("mmff94energy")) {
            return "MMFF94 energy";
        } else if (typestr.equals("hbondcount")) {
            return "Intramolecular H bond count";
        } else if (typestr.equals("distance")) {
            return "Distance";
        } else if (typestr.equals("angle")) {
            return "Angle";
        } else if (typestr.equals("dihedral")) {
            return "Dihedral";
        } else if (typestr.equals("hindrance")) {
            return "Steric hindrance";
        } else if (typestr.equals("minimalprojectionarea")) {
            return "Minimal projection area";
        } else if (typestr.equals("maximalprojectionarea")) {
            return "Maximal projection area";
        } else if (typestr.equals("minimalprojectionradius")) {
            return "Minimal projection radius";
        } else if (typestr.equals("maximalprojectionradius")) {
            return "Maximal projection radius";
        } else if (typestr.equals("maxz")) {
            return "Length perpendicular to the max area";
        } else if (typestr.equals("minz")) {
            return "Length perpendicular to the min area";
        } else if (typestr.equals("volume")) {
            return "van der Waals volume";
        } else {
            return type.toString();
        }
    }

    /**
     * Clears the 3D molecule's properties and stores each molecule-level result as a property
     * named after its type. A distance, angle or dihedral type with no valid atom selection makes
     * getResult throw here.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule displayMol = geometry.get3DMolecule();
        if (displayMol == null)
            return null;

        displayMol.clearProperties();
        for (int t = 0; t < types.length; t++) {
            Object type = types[t];
            if (getResultDomain(type) == 2) {
                Object result = getResult(type, 0);
                // Energies get a unit suffix matching isDefaultEnergyUnit; for example a Dreiding
                // energy of 12.5 in the default unit is stored as "12.5 kcal/mol" (numeric part
                // subject to the inherited formatting).
                if (!type.toString().toLowerCase().equals("dreidingenergy") && !type.toString().toLowerCase().equals("mmff94energy")) {
                    displayMol.setProperty(type.toString(), getResultAsString(type, 0,
                        result));
                } else {
                    StringBuffer energyWithUnit = new StringBuffer(getResultAsString(type, 0,
                            result));
                    if (isDefaultEnergyUnit)
                        energyWithUnit.append(" kcal/mol");
                    else
                        energyWithUnit.append(" kJ/mol");

                    displayMol.setProperty(type.toString(), energyWithUnit.toString());
                }
            }
        }
        // Returns null when no molecule-level property was set, as when the types are only
        // {"hindrance"}.
        return (displayMol.getPropertyCount() > 0) ? displayMol : null;
    }

    /**
     * Collects the property-carrying 3D molecule, if any, followed by one labelled display
     * molecule for each per-atom type, and returns null when there is nothing to show.
     */
    public Molecule[] getResultMolecules() throws PluginException {
        ArrayList list = new ArrayList();

        Molecule mol = getResultMolecule();
        if (mol != null) {
            list.add(mol);
        }

        for (int t = 0; t < types.length; t++) {
            Object type = types[t];
            if (getResultDomain(type) == 1) {
                //highlight: displayed molecule
                mol = getDisplayMolecule();
                // Properties are cleared and the type name is stored as an empty property to mark
                // which per-atom type this copy shows; each atom then gets its formatted value as
                // an extra label.
                mol.clearProperties();
                mol.setProperty(type.toString(), "");
                for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                    Object result = getResult(type, i);
                    String label = getResultAsString(type, i, result);
                    mol.getAtom(i).setExtraLabel(label);
                }
                list.add(mol);
            }
        }

        if (list.size() == 0) {
            return null;
        }
        Molecule[] mols = new Molecule[list.size()];
        list.toArray(mols);
        return mols;
    }

    public String getRemark() {
        // The remark appears only when the type list is empty or null.
        return (types == null || types.length == 0) ? NO_TYPE_SELECTED_REMARK : null;
    }

    public String getWarningMessage() {
        // The stored warning is reported only when no 3D molecule exists, that is, when the run
        // failed before producing coordinates.
        return (geometry.get3DMolecule() == null) ? warningmsg : "";

    }

    public boolean isMultiThreadedRunEnabled() {
        return false;
    }

    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
    }

    private double round(double d) {
        // Two-decimal rounding: 12.3456 becomes 1234.56, rounds to 1235, and divides back to
        // 12.35.
        return (double) Math.round(d * 100) / 100;
    }
}
