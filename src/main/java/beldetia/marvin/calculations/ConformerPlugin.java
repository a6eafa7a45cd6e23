package beldetia.marvin.calculations;

import beldetia.calculations.HBondViewer;
import beldetia.calculations.clean.Clean3D;
import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This plugin generates conformers of molecules, or the lowest energy conformer,
 * or checks whether a valid conformer exists.
 */
@PublicAPI
public class ConformerPlugin extends CalculatorPlugin {

    private static final int CONFORMERS = 0;
    private static final int LECONFORMER = 1;
    private static final int HAS_VALID_CONFORMER = 2;

    /**
     * Very loose optimization with threshold delta rms > 1e-3 Kcal.
     */
    public static final int OPTIMIZATION_VERY_LOOSE = 0;
    /**
     * Looser optimization with threshold delta rms > 1e-4 Kcal.
     */
    public static final int OPTIMIZATION_NORMAL = 1;
    /**
     * Stricter optimization with threshold delta rms > 1e-5 Kcal.
     */
    public static final int OPTIMIZATION_STRICT = 2;
    /**
     * Very strict optimization with threshold delta rms > 1e-6 Kcal.
     */
    public static final int OPTIMIZATION_VERY_STRICT = 3;

    private static final Color HBOND_COLOR = Color.cyan.darker();

    private static final double CALORIE_TO_JOULE = 4.184;
    
    private class ResultIterator implements Iterator {
        
        private int currentCount = 0;
        
        public boolean hasNext() {
            return currentCount < getStructureCount();
        }
        
        public Object next() {
            // Returns null at the end instead of throwing NoSuchElementException.
            if (!hasNext()) {
                return null;
            }
            Molecule structure = getStructure(currentCount);
                    
            MDocument doc = CalculatorPlugin.getDocument(structure);
            
            // Hydrogen-bond lines and descriptor removal apply only in the "conformers" display
            // mode; other modes return the document unchanged.
            if (displayoptions.equals("conformers")) {
                // The conformer descriptor is cleared so the displayed structure does not carry
                // the whole conformer set.
                structure.setProperty("Clean3DConformersDescriptor", null);

	            // Hydrogen-bond arrays exist only if run performed the hydrogen-bond calculation,
	            // which getDisplayHBonds checks first.
	            if (getDisplayHBonds()) {
	                if (hasHBondsConformer(currentCount)) {
	                    int hBondCount = getHBondCountOfConformer(currentCount);
	                    for (int j = 0; j < hBondCount; j++) {
	                        int[] hb = getHBondOfConformer(currentCount,j);
	                        MolAtom atom1 = structure.getAtom(hb[0]);
	                        MolAtom atom2 = structure.getAtom(hb[1]);
	                        MPolyline line = new MPolyline(new MAtomSetPoint(new MolAtom[] {atom1}), new MAtomSetPoint(new MolAtom[] {atom2}));
	                        line.setColor(HBOND_COLOR);
	                        line.setThickness(0.04);
	                        doc.addObject(line);
	                    }
	                }
	            }
            }
            // The counter advances only after the structure is used, so conformers are returned in
            // index order from 0.
            currentCount++;
            return doc;
        }
        
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException(
                    "Element removal is not supported.");
        }
    }
    
    private class ResultSource extends PluginMDocSource {
        
        public ResultSource(Iterator iterator, int maxCount) {
            super(iterator, maxCount);
        }
        
        public String getDocLabel(int k, MDocument doc) {
            Molecule mol = (Molecule)doc.getMainMoleculeGraph();
            // Parsing fails if a conformer has no numeric "Energy" property.
            if (!isDefaultEnergyUnit) {
                // The stored energy is in kcal/mol; for kJ/mol it is multiplied by 4.184 and
                // rounded to two decimals, e.g. 10 kcal/mol shows as 41.84 kJ/mol.
                return "Conf: "+String.valueOf(k+1)+"  Energy: " + Math.rint(Double.parseDouble(mol.getProperty("Energy"))*CALORIE_TO_JOULE*100)/100 + " kJ/mol";
            } else {
                return "Conf: "+String.valueOf(k+1)+"  Energy: " + Math.rint(Double.parseDouble(mol.getProperty("Energy"))*100)/100 + " kcal/mol";
            }
        }
    }
    
    int calcType = CONFORMERS;
    private static String warningmsg = "";
    private static String[] TYPE_RANGE = { "structure", "structures", "count", "hasvalidconformer"};
    private Object types[] = { "structures" };
    private String displayoptions = "conformers";
    private Molecule mol = null;
    private Molecule leconformer = null;
    private Molecule[] conformers = null;
    private int count = 0;
    private String forcefield = "";
    private boolean multifrag = false;
    private String prehydrogenize = "";
    private String hyperfine = "";
    private String maxNumberOfConformers = "100";
    private String timelimit = "900";
    private String optlimit = "1";
    private String diversity = "0.1";
    private boolean existValidConformer;
    private MProgressMonitor progressMonitor = null;

    private HBondViewer hbondViewer = null;
    private boolean hbondCalculationSelected = false;
    private int[] numberOfHBonds = null;
    private int[][][] hbondDAAtomIndexes = null;
    private boolean molHasHBonds = false;
    private boolean isDefaultEnergyUnit = true;

    /**
     * Constructs an conformation plugin instance.
     */
    public ConformerPlugin() {
        this.hbondViewer = new HBondViewer();
    }

    public String getProductName() {
        return "Conformation Plugin Group";
    }

    /**
     * Returns true if this plugin handles multi-fragment molecules,
     * i.e. when multi-fragment calculation is selected and the MMFF94 force field is used.
     *
     * @return true if multi-fragment molecules are handled
     */
    public boolean handlesMultiFragmentMolecules() {
        // Same condition that calculateLowestEnergyConformer uses to decide on the extra fragment
        // optimization.
        return multifrag && forcefield.equalsIgnoreCase("[mmff94]");
    }

    /**
     * Sets the desired progress monitor object to the plugin;
     * the monitor informs the user of the progress by the calculation.
     * @param pmon progress monitor object
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        this.progressMonitor = pmon;
    }
    
    // do general setting
    public void setParameters(Properties params) throws PluginException {
        // Reset on every call, so a previous lowest-energy or valid-conformer choice does not
        // carry over; the later steps may set it again.
        calcType = CONFORMERS;
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types=new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                String token = st.nextToken();
                // Tokens are checked against TYPE_RANGE before being stored.
                checkType(token, TYPE_RANGE);
                types[i] = token;
                // Any "hasvalidconformer" token selects that mode, but a later
                // leconformercalculation=true still overrides it to LECONFORMER.
                if (token.equalsIgnoreCase("hasvalidconformer")) {
                    calcType = HAS_VALID_CONFORMER;
                }
            }
        }
        setMMFF94("mmff94".equalsIgnoreCase(params.getProperty("forcefield")));
        multifrag = "true".equalsIgnoreCase(params.getProperty("multifrag"));
        // These values are kept as strings and inserted directly into the Clean3D argument string,
        // so they are not validated here.
        optlimit = params.getProperty("optimization", "1");
        maxNumberOfConformers = params.getProperty("maxconformers", "100");
        timelimit = params.getProperty("timelimit", "900");
        diversity = params.getProperty("diversity", "0.1");
        setHyperfine("true".equalsIgnoreCase(params.getProperty("hyperfine", "")));
        // Must run after the type loop so that the lowest-energy choice wins over the
        // valid-conformer mode.
        setLowestEnergyConformerCalculation("true".equalsIgnoreCase(params.getProperty("leconformercalculation")));
        hbondCalculationSelected = "true".equalsIgnoreCase(params.getProperty("hbonds"));
        // With the key absent, the default string is not "true", so prehydrogenization is off.
        setPrehydrogenize("true".equalsIgnoreCase(params.getProperty("prehydrogenize", "[prehydrogenize]")));
        displayoptions = params.getProperty("displayoptions", "conformers");
        isDefaultEnergyUnit = params.getProperty("energyunit", "kcal/mol").equalsIgnoreCase("kcal/mol");
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        } else if (containsPseudoAtom(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
        } else if (containsSRUSgroup(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
        } else if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        } else if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }
    
    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    public boolean run() throws PluginException{
        // The license is checked before any calculation.
        checkLicense();
    
        if (calcType == CONFORMERS) {
            if (!calculateConformers(this.mol)) {
                return false;
            }
        } else if (calcType == LECONFORMER) {
            if (!calculateLowestEnergyConformer(this.mol)) {
                return false;
            }
        } else if (calcType == HAS_VALID_CONFORMER) {
            this.existValidConformer = calculateHasValidConformer(this.mol);
        }
        
        // Uses conformers from this run; skipped in valid-conformer mode, where conformers may be
        // null or left over from an earlier run.
        if (hbondCalculationSelected && calcType != HAS_VALID_CONFORMER) {
            molHasHBonds = calculateHBonds(conformers);
        }
        return true;
    }

    /**
     * Sets whether MMFF94 force field should be used for conformation calculation.
     * Default is false.
     * @param mmff if true MMFF94 force field is used
     */
    public void setMMFF94(boolean mmff) {
        if (mmff) {
            forcefield = "[mmff94]";
        } else {
            forcefield = "";
        }
    }

    /**
     * Sets whether lowest energy conformer calculation should be used. Default is false.
     * @param le if true use lowest energy conformer calculation.
     */
    public void setLowestEnergyConformerCalculation(boolean le) {
        // Passing false does not reset calcType; only setParameters resets it.
        if (le) {
            this.calcType = LECONFORMER;
        }
    }

    /**
     * Sets the maximum number of conformers to be generated. Default is 100.
     * @param n maximum number of conformers
     */
    public void setMaxNumberOfConformers(int n) {
        this.maxNumberOfConformers = Integer.toString(n);
    }

    /**
     * Sets maximum time allowed for conformers search. Default is 900 seconds.
     * @param sec maximum time allowed for conformers search (in seconds)
     */
    public void setTimelimit(int sec) {
        this.timelimit = Integer.toString(sec);
    }

    /**
     * Sets the diversity of RMS distance among the conformers of the given molecule. Default is 0.1. 
     * @param limit diversity of conformers; only dissimilar conformers will be generated
     */
    public void setDiversity(double limit) {
        this.diversity = Double.toString(limit);
    }

    /**
     * Sets the level of the force field optimization of the conformers. Default is {@link #OPTIMIZATION_NORMAL}.
     *
     * @param optimization level of the force field optimization (see description)
     */
    public void setOptimization(int optimization) throws PluginException {
        // Accepted range is 0 to 3, matching the OPTIMIZATION_ constants.
        if ((optimization < 0) || (optimization > 3)) {
            throw new PluginException("Optimization value must be 0, 1, 2 or 3.");
        }
        this.optlimit = Integer.toString(optimization);
    }

    /**
     * Sets whether preliminary hydrogenization should be used or not.
     * Default is false.
     * @param preH if true, the structure is hydrogenized prior to calculating conformers
     */
    public void setPrehydrogenize(boolean preH) {
        if (preH) {
            this.prehydrogenize = "[prehydrogenize]";
        } else {
            this.prehydrogenize = "";
        }
    }

    /**
     * Sets whether extra diversity (hyperfine) should be generated.
     * @param hyp use extra diversity (it takes longer time)
     */
    public void setHyperfine(boolean hyp) {
        if (hyp) {
            this.hyperfine = "[hyperfine]";
        } else {
            this.hyperfine = "";
        }
    }

    /**
     * Callback method to calculate conformers with the Clean3D module.
     * @param m molecule structure
     * @return array of conformers
     */
    private Molecule[] calcConformersCallback(Molecule m) throws PluginException {
        Clean3D module = new Clean3D();
        return module.calcConformers(m);
    }

    /**
     * Generates up to {@link #maxNumberOfConformers} conformers of a molecule.
     * If {@link #timelimit} is exceeded or the calculation is aborted then no conformers.
     * @param m molecule
     * @return true if calculation was successful.
     * @throws PluginException
     */
    private boolean calculateConformers(Molecule m) throws PluginException {
        // The clone keeps the caller's molecule unchanged by the cleaning.
        m = m.cloneMoleculeWithDocument();
        
        // cleaning parameters
        // c3: 3D cleaning; [ca]: conformer search with maximum number of conformers;
        // [timelimit]: time limitation on search; L: optimization level; [diversity]: diversity of conformers;
        // E: keep "Energy" property
        String args = "c3" + this.prehydrogenize + this.forcefield + this.hyperfine + "[ca]{" + this.maxNumberOfConformers + "}{" + this.maxNumberOfConformers
                + "}[timelimit]{" + this.timelimit + "}L{" + this.optlimit + "}[diversity]{" + this.diversity + "}E";
        // Clean3D reports abort or failure through the "Energy" property, which is checked next.
        m.clean(3, args, this.progressMonitor);
        String energyStr = m.getProperty("Energy");
        if (energyStr != null) {
            if (energyStr.equals("CLEAN3D_ABORTED")) { // Timelimit exceeded or calculation aborted by user
                this.warningmsg = "Timelimit exceeded or calculation aborted by user.";
                this.count = 0;
                return false;
            } else if (energyStr.equals("CLEAN3D_FAILED")) { // If the calculation has failed
                this.warningmsg = "No valid conformer or structure generation failed.";
                this.count = 0;
                return false;
            }
        }
        // The conformers are read from the descriptor that the clean step stored on m.
        this.conformers = this.calcConformersCallback(m); // calculate conformers stored in Clean3D conformers descriptor
        if (this.conformers != null) {
            this.count = this.conformers.length;
        }
        // Returns true even with zero conformers; the warning is shown only through
        // getWarningMessage.
        if (count == 0) { // No conformers in Clean3D conformers descriptor
            this.warningmsg = "No conformers.";
        }
        return true;
    }

    /**
     * Gives back the lowest energy conformer.
     * @param m input molecule
     * @throws PluginException ...
     * @return true if calculation was successful, false otherwise.
     */
    private boolean calculateLowestEnergyConformer(Molecule m) throws PluginException {
        this.leconformer = m.cloneMoleculeWithDocument();
        // An empty input is rejected before the slower 3D cleaning.
        if (this.leconformer == null || this.leconformer.isEmpty()) {
            this.warningmsg = "Empty molecule.";
            return false;
        }
        String args = "c3" + this.prehydrogenize + this.forcefield + "[ca]{" + this.maxNumberOfConformers + "}"
                + this.hyperfine + "S{fine}L{" + this.optlimit + "}[timelimit]{" + this.timelimit + "}L{1}[diversity]{" + this.diversity + "}E";        
        Cleaner.clean(this.leconformer, 3, args, this.progressMonitor);
        String energyStr = this.leconformer.getProperty("Energy");
        // Assumes the cleaner always sets "Energy"; a missing property causes a
        // NullPointerException.
        if (energyStr.equals("CLEAN3D_ABORTED")) { // Timelimit exceeded or calculation aborted by user
            this.warningmsg = "Timelimit exceeded or calculation aborted by user.";
                this.leconformer = null;
            this.count = 0;
            return false;
        } else if (energyStr.equals("CLEAN3D_FAILED")) { // If the calculation has failed
            this.warningmsg = "No valid conformer or structure generation failed.";
            this.leconformer = null;
            this.count = 0;
            return false;
        }
                
        // Fragments are optimized separately only with MMFF94 and multi-fragment mode, the same
        // condition as handlesMultiFragmentMolecules.
        if (this.multifrag && this.forcefield.equalsIgnoreCase("[mmff94]")) {
            optimizeFragments(this.leconformer);
        }
        this.count = 1;
        // The single result is also exposed through the general conformer accessors with count 1.
        this.conformers = new Molecule[]{this.leconformer};
        return true;
    }

    /**
     * Generates one conformer of a molecule to check whether a valid conformer exists.
     * @param m molecule
     * @return true if conformer was generated.
     * @throws PluginException
     */
    private boolean calculateHasValidConformer(Molecule m) throws PluginException {
        // Runs without a progress monitor, time limit or chosen force field; only abort or failure
        // counts as having no valid conformer.
        String args = "[ca]{1}{1}E"; // conformer search for a single conformer, keeping the "Energy" property
        Molecule rndconformer = m.cloneMolecule();
        rndconformer.clean(3, args, null);
        String energyStr = rndconformer.getProperty("Energy");
        if (energyStr.equals("CLEAN3D_ABORTED")) { // Timelimit exceeded or calculation aborted by user
            return false;
        } else if (energyStr.equals("CLEAN3D_FAILED")) { // If the calculation has failed
            return false;
        }
        return true;
    }

    /**
     * Returns true if the molecule has a valid conformer, false otherwise.
     * @return true if a valid conformer was generated
     * @throws PluginException
     */
    public boolean hasValidConformer() throws PluginException {
        return this.existValidConformer;
    }

    /**
     * Returns the representative of the lowest energy conformation.
     * @return representative of the lowest energy conformation
     */
    public Molecule getLowestEnergyConformer() {
        return leconformer;
    }

    /**
     * Gives the energy of the lowest energy conformer.
     * @return energy of the lowest energy conformer
     */
    public double getEnergy() {
        // Valid only after a successful lowest-energy run; otherwise leconformer is null.
        return Double.parseDouble(leconformer.getProperty("Energy"));
    }

    /**
     * Gives the energy of the conformer with index='i'.
     * 
     * @param i the index of the required conformer
     * @return double energy of conformer i
     */
    public double getEnergy(int i) {        
        return Double.parseDouble(conformers[i].getProperty("Energy"));
    }

    /**
     * Searches the H-bonds of the conformers.
     *
     * @param mols conformers to be tested
     * @return true if there is any H-Bond in any of the conformers
     */
    private boolean calculateHBonds(Molecule[] mols) {
        boolean foundHBond = false;
        this.numberOfHBonds = new int[mols.length];
        this.hbondDAAtomIndexes = new int[mols.length][][];

        // Each molecule is analysed as one structure, so only conformer 0 of the viewer is read
        // below.
        this.hbondViewer.setTakeConformers(false);
        for (int i = 0; i < mols.length; i++) {
            this.hbondViewer.setMolecule(mols[i]);
            this.hbondViewer.calcDACouples();
            // When no hydrogen bond is found, hbondDAAtomIndexes[i] stays null; callers check
            // hasHBondsConformer first.
            if (this.hbondViewer.getConformerCount() == 0) {
                numberOfHBonds[i] = 0;
            } else {
                foundHBond = true;
                numberOfHBonds[i] = this.hbondViewer.getHBondCountOfConformer(0);

                this.hbondDAAtomIndexes[i] = new int[numberOfHBonds[i]][];
                for (int bi = 0; bi < numberOfHBonds[i]; bi++) {
                    hbondDAAtomIndexes[i][bi] = new int[2];
                    hbondDAAtomIndexes[i][bi][0] = hbondViewer.getADCoupleOfConformer(0, bi)[0];
                    hbondDAAtomIndexes[i][bi][1] = hbondViewer.getADCoupleOfConformer(0, bi)[1];
                }
            }
        }
        return foundHBond;
    }

    /**
     * Calls the forcefield minimization to optimize the fragments of the input molecule.
     * @param conf molecule
     * @return true if optimization was successful.
     */
    private boolean optimizeFragments(Molecule conf) {
        if (conf.getFragCount(0) > 1) { // if more than one fragment

            // optlimit maps to the gradient RMS limit: 0 gives 1e-3, 1 gives 1e-4, 2 gives 1e-5, 3
            // gives 1e-6; other values keep 1e-5.
            int limit = Integer.parseInt(this.optlimit);
            double rmsdLimit = 1e-5;
            switch (limit) {
                case 0: rmsdLimit = 1e-3;
                        break;
                case 1: rmsdLimit = 1e-4;
                        break;
                case 2: rmsdLimit = 1e-5;
                        break;
                case 3: rmsdLimit = 1e-6;
                        break;
            }

            MMFF94 mmff = new MMFF94();

            mmff.init(conf);
            mmff.setGradientRMSLimit(rmsdLimit);

            try {
                // If optimization fails, the conformer keeps its Clean3D coordinates and energy.
                mmff.optimize();
            } catch (GradientOptimization.GradientOptimizationException e) {
                return false;
            }
            // Only the local variable is reassigned, so the energy is set on the molecule returned
            // by MMFF94.
            conf = mmff.getMoleculeWithLastUsedCoordinates();
            conf.setProperty("Energy", "" + mmff.getEnergy());
        }
        
        return true;
    }

    /**
     * Returns true if there is one or more H-Bonds in the specified conformer.
     *
     * @param index The number of conformer in question.
     * @return true if there is one or more H-Bonds in the specified conformer.
     */
    boolean hasHBondsConformer(int index) {
        return this.numberOfHBonds[index] != 0;
    }

    /**
     * Returns the number of H-Bonds in the specified conformer.
     *
     * @param index The number of conformer in question.
     * @return The number of H-Bonds in the specified conformer.
     */
    int getHBondCountOfConformer(int index) {
        return this.numberOfHBonds[index];
    }

    /**
     * Returns the pair of atom indexes of the specified H-bond in the specified conformer.
     * 
     * @param conformerIndex Index of conformer
     * @param bondIndex Index of H-bond
     * @return the atom index pair (2 integer values).
     */
    int[] getHBondOfConformer(int conformerIndex, int bondIndex) {
        return this.hbondDAAtomIndexes[conformerIndex][bondIndex];
    }

    /**
     * Sets whether to display hydrogen bonds.
     * @param hb whether to display hydrogen bonds
     */
    void setHBondCalculation(boolean hb) {
        this.hbondCalculationSelected = hb;
    }

    /**
     * Returns true if hydrogen bonds displaying selected
     * and molecule's conformers have hydrogen bonds.
     * @return true if it is possible to display hydrogen bonds
     */
    boolean getDisplayHBonds() {
        return hbondCalculationSelected && molHasHBonds;
    }
    
    /** Standard methods to display results. */
    
    public PluginMDocSource getResultSource() throws PluginException {
        // The source is bounded by the current conformer count.
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    /**
     * Returns number of conformers
     * @return number of conformers
     */
    public int getConformerCount() {
        return getStructureCount();
    }
    
    int getStructureCount() {
        return this.count;
    }

    /**
     * Returns a structure of a specified conformer.
     * This method removes the Clean3D conformers descriptor of the returned structure.
     * @param index index of a conformer
     * @return a specified conformer
     */
    public Molecule getConformer(int index) {
        Molecule structure = getStructure(index);
        structure.setProperty("Clean3DConformersDescriptor", null);
        return structure;
    }

    Molecule getStructure(int index) {
        return this.conformers[index];
    }

    /**
     * Returns structures of all conformers.
     * This method will remove Clean3D conformers descriptors
     * from all output structures.
     * @return structures of all conformers
     */
    public Molecule[] getConformers() {
        Molecule[] structures = getStructures();
        for (int i = 0; i < structures.length; i++) {
            structures[i].setProperty("Clean3DConformersDescriptor", null);
        }
        return structures;
    }

    Molecule[] getStructures() {
        return this.conformers;
    }

    /** Returns a list of all possible result types.
     *
     * @see CalculationPlugin#getResultTypes()
     */
    public Object[] getResultTypes() {
        return this.types;
    }

    /** Returns string description of the result type */
    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        // structures
        if (typestr.equals("structure")) {
            return "Conformer";
        } else if (typestr.equals("structures")) {
            return "Conformers";
        } else if (typestr.equals("count")) {
            return "Conformer count";
        } else if (typestr.equals("hasvalidconformer")) {
            return "Has valid conformer";
        } else {
            return type.toString();
        }
    }

    public int getResultDomain(Object type) {
        // Every result type reports domain 4.
        return 4;
    }

    /** Returns the number of the different values respecting a certain query.
     *
     * @param type      query, defined in {@link #getResultTypes()}.
     * @return          the number of conformers for the "structure" query, 1 otherwise.
     */
    public int getResultCount(Object type) {
        String typestr = type.toString();
        // Only "structure" is indexed per conformer; the other types form a single result.
        return typestr.equalsIgnoreCase("structure") ? getConformerCount() : 1;
    }

    /**
     * Returns the result object
     * @param type        query, defined in {@link #getResultTypes()}.
     * @param index       number of actual result. It is ignored if query is bulk.
     * @return            the result object given by type and index.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(index);
        } else if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else if (typestr.equalsIgnoreCase("hasvalidconformer")) {
            return new Boolean(hasValidConformer());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /** Returns the string representation of the result:
     * molecules in SDF format, booleans and integers as text.
     */
    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
        if (result instanceof Molecule) {
            // The "sdf:-a" format is used for both single molecules and arrays, and the array
            // output is the records concatenated.
            return ((Molecule)result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule mols[]=(Molecule[])result;
            StringBuffer buffer = new StringBuffer();
            for (int i=0;i<mols.length;i++) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        } else if (result instanceof Boolean) {
            return String.valueOf(((Boolean)result).booleanValue());
        } else if (result instanceof Integer) {
            return result.toString();
        }
        throw new PluginException("Result should be a molecule, integer or boolean object\ninstead of: "+result);
    }

    public String getWarningMessage() {
        // A warning is reported only when no conformers are available.
        return getConformerCount() == 0 ? this.warningmsg : "";
    }

    public void standardize(Molecule mol) {
        // S-groups are ungrouped before calculation.
        mol.ungroupSgroups();
    }

}
