package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import com.beust.jcommander.internal.Lists;
import com.beldetia.calculations.tautomerization.BooleanPair;
import com.beldetia.calculations.tautomerization.IndexedDouble;
import com.beldetia.calculations.tautomerization.IndexedMolecule;
import com.beldetia.calculations.tautomerization.IntArray;
import com.beldetia.calculations.tautomerization.TautomerizationParameters;
import com.beldetia.calculations.tautomerization.TautomerizationPluginObserver;
import com.beldetia.calculations.tautomerization.TautomerizationPluginObserverFactory;
import com.beldetia.calculations.tautomerization.TautomerizationResults;
import com.beldetia.common.annotations.PublicAPI;
import com.google.common.collect.ArrayListMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.function.Consumer;

@PublicAPI
public final class TautomerizationPlugin extends CalculatorPlugin {
    private final Tautomerization tautomerization;

    /**
     * The iterator for the tautomers.
     */
    private class ResultIterator implements Iterator<Object> {
        private int currentCount = 0; // number of returned structures

        @Override
        public boolean hasNext() {
            return currentCount < getStructureCount();
        }

        @Override
        public Object next() {
            // Once the count is exhausted this returns null instead of throwing
            // NoSuchElementException.
            if(hasNext()) {
                final Molecule structure = getStructure(currentCount);
                final MDocument doc = getDocument(structure);
                // The distribution is written onto the structure as a property before the document
                // is handed out, under the tag taken from parameters.
                if(dominantTautomerDistributionCalculation) {
                    structure.setProperty(dominantTautomerDistributionTag, format(getDominantTautomerDistribution(currentCount)));
                }
                currentCount++;
                return doc;
            } else {
                return null;
            }
        }

        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    private class ResultSource extends PluginMDocSource {

        public ResultSource(final Iterator<?> iterator, final int maxCount) {
            super((Iterator<Object>) iterator, maxCount);
        }

        // without distribution calculation: "i"
        // with distribution calculation: "Tautomer: x  Distribution: %TauDistribution%"
        public String getDocLabel(int index, MDocument doc) {
            // Labels are 1-based: index 0 is shown as "1", or as "Tautomer: 1  Distribution: ...
            // %".
            if(!dominantTautomerDistributionCalculation)
                return String.valueOf(index + 1);
            else {
                return "Tautomer: " + String.valueOf(index + 1) + "  Distribution: " +
                           format(getDominantTautomerDistribution(index)) + " %";
            }
        }
    }

    private Molecule inputMol = null;
    private Molecule canonicTautomer = null;
    private Molecule standardTautomer = null;
    private boolean canonicTautomerCalculation = false;
    private boolean standardTautomerCalculation = false;
    private Molecule genericTautomer = null;
    private boolean genericTautomerCalculation = false;
    private boolean normalGenericTautomerCalculation = false;
    private Molecule majorTautomer = null;
    private boolean majorTautomerCalculation = false;
    private boolean dominantTautomerDistributionCalculation = false;

    private boolean modifyInputStructure = false;

    private static final String WARNING = "No multiple structures.";
    private static String[] TYPE_RANGE = {
        "structure", "structures", "count"};
    private Object[] types = {"structure"};
    private boolean single = false;
    private boolean criticalError = false;

    private String dominantTautomerDistributionTag;

    private boolean partialNeutralization = false;
    private boolean isSingleBonded = false;

	private final TautomerizationPluginObserver observer = TautomerizationPluginObserverFactory.getObserverOrNull();
	private static final Consumer<Molecule> OBSERVER_FOR_HAS_TAUTOMERS = TautomerizationPluginObserverFactory.getObserverForHasTautomersOrNull();

    /**
     * Creates an instance of Tautomerization plugin.
     */
    public TautomerizationPlugin() {
        // The observer may be null; every call to it is guarded in the same way.
        if(observer!=null) observer.constructor();
        tautomerization = new Tautomerization();
        // Resonant calculation is always off for this plugin.
        tautomerization.setResonantCalc(false);
    }

    public String getProductName() {
        return "Isomers Plugin Group";
    }

    public static boolean hasTautomers(final Molecule mol) {
        if (OBSERVER_FOR_HAS_TAUTOMERS!=null) OBSERVER_FOR_HAS_TAUTOMERS.accept(mol);
        return Tautomerization.isTautomerAble(mol);
    }

    @Override
    public boolean handlesMultiFragmentMolecules() {
        // The "single" parameter makes the plugin calculate on the largest fragment only.
        return !single;
    }

    @Override
    public void setProgressMonitor(MProgressMonitor pmon) {
        tautomerization.setProgressMonitor(pmon);
    }

    public static boolean warningMsgOn = true;

    /**
     * Sets the input parameters for the plugin.
     * @param params Name-value pairs of parameters. Parameters are as follows:
     * <table border=1><caption><b>Parameters</b></caption>
     * <thead><tr><th>Name</th><th>Key words</th><th>Default value</th>
     * <th>Description</th></tr></thead>
     * <tbody>
     * <tr><td>max</td><td>&lt;positive integer&gt;</td><td>1000</td>
     * <td>Maximum number of displayed tautomers. Instead of calculating every possible tautomers,
     * this value helps to place a reasonable upper limit. Tautomer calculation stops at 'max' result.</td></tr>
     * <tr><td>calctype</td><td>alltautomers|canonical|generic|moststable|major|standard|dominants|distribution</td><td>alltautomers</td>
     * <td>Calculation type. The possible values are described below at the parameters of the same name.</td></tr>
     * <tr><td>canonical</td><td>true/false</td><td>false</td>
     * <td>The canonical tautomer is defined as one that correctly represents the classical "valence-bond" electronic structure (alternating
     * single and double bonds). This form is "one of" the most probable tautomer isomers. A single tautomer is chosen from isomer pool
     * which is characterized by the structure that is derived from other structures by assignment of alternating single and double bonds
     * in an aromatic ring system and by minimally separated charges (the neutral form should be prefered).</td></tr>
     * <tr><td>generic</td><td>true/false</td><td>false</td>
     * <td>Generic form of tautomers. In generic mode the alternating pattern of double and single bonds is removed.</td></tr>
     * <tr><td>normal</td><td>true/false</td><td>false</td>
     * <td>Only "normal" tautomers are generated (without 1,3- and 1,5-prototropy of heteroatom ("acidic") hydrogens). This option
     * is not affecting the calculation if <b>tauType should be major or dominant</b>.</td></tr>
     * <tr><td>major</td><td>true/false</td><td>false</td>
     * <td>The most stable tautomer is taken from isomer pool which is characterized by the smallest number
     * of disrupted resonant aromatic ring systems when compared with other tautomers.  If there are more isomers with the similarly
     * strained ring systems, a qualified prototropic tautomer (ideally with neutral protonated aromatic heteroatom) is preferred over
     * less probable neutral prototropic and charged tautomers, respectively.</td></tr>
     * <tr><td>standard</td><td>true/false</td><td>false</td>
     * <td>Can be felt as a variation of the 'canonical' form as it is derived directly from this tautomer. The final structure is usually
     * a fully neutralized form.</td></tr>
     * <tr><td>moststable</td><td>true/false</td><td>false</td>
     * <td>Synonym for major tautomer generation.</td></tr>
     * <tr><td>rational</td><td>true/false</td><td>false</td>
     * <td>Deprecated switch. Synonym of <b>normal</b>.</td></tr>
     * <tr><td>dominants</td><td>true/false</td><td>false</td>
     * <td>Calculates those structures that dominate under chemical significance (mobility between tautomers).</td></tr>
     * <tr><td>distribution</td><td>true/false</td><td>false</td>
     * <td>Takes the most stable tautomer from dominants (see parameter <b>dominants</b>) and calculation
     * of the distribution values of every significant tautomers (dominants).</td></tr>
     * <tr><td>pathlength</td><td>&lt;positive integer&gt;</td><td>4</td>
     * <td>This tells the length of tautomerization path. During the process of tautomerization from the source tautomer via
     * possible intermediate tautomers to the final(i.e., searched) tautomer an unusual form of intermediate tautomer can occur.
     * This is usually caused by prohibited resonance structures—interrupted aromaticity, anti-aromaticity, charge separation, etc.—during changing
     * the position of double bonds. These intramolecular changes in electronic structure involve the participation of several atoms
     * (the more electronegative ones) in bonding and anti-bonding. The number of these bonding and anti-bonding active electronic transitions is called
     * the path length of tautomerization. The aim of tautomerization is that the path length of tautomerization should be kept permissibly low.
     * Lower values are natural because the influence of disturbing subsequent tautomers decreases with increasing path length;
     * Higher values make the process longer and intensive, but it does not pay if it is too large. With a correct setting of this parameter one
     * can usually discover all of the subsequent tautomers which are "one of" the most stable, or dominant tautomers.</td></tr>
     * <tr><td>protectaromaticity</td><td>true/false</td><td>true</td>
     * <td>Conserves aromaticity, without dearomatization and following aromatizing, i.e., no overwriting double bond distribution.
     * This guarantees also that original aromatic ring systems of the source molecule will not be disturbed during tautomerization.
     * In such a way we can pick up all of the dominant tautomers without additional post-rule protection.
     * </td></tr>
     * <tr><td>protectcharge</td><td>true/false</td><td>true</td>
     * <td>Conserves the charge value. It is quite evident in case of 'canonic' and/or 'standard' tautomer generation.
     * But other both tautomerization types have fundamental difference:
     * in case of non-optimal tautomer generation (not stable tautomer) when post-tautomerization rules are not applied,
     * the unstable tautomeric properties can involve molecular charge as well. This charge unstability in a non-optimal solution
     * is tolerated in order to reach a stable solution in the following chain of reactions and this is no problem
     * with a setting of 'pathlength' parameter. But one can have a chance to keep the charge value far away sufficiently in a neutral state (charge=0).</td></tr>
     * <tr><td>ring</td><td>true/false</td><td>false</td>
     * <td>The parameter ring controls whether tautomerization between the ring and the chain is possible or not.</td></tr>
     * <tr><td>excludeantiaroma</td><td>true/false</td><td>true</td>
     * <td>Exclude anti-aromatic compounds from tautomerization</td>
     * </tr>
     * <tr><td>protectdoublebondstereo</td><td>true/false</td><td>false</td>
     * <td>Preserve E-Z coonfiguration of the source molecule</td>
     * </tr>
     * <tr><td>protectalltetrahedralcenters</td><td>true/false</td><td>false</td>
     * <td>Preserve all tetrahedral centers configuration of the source molecule</td>
     * </tr>
     * <tr><td>protectlabeledtetrahedralcenters</td><td>true/false</td><td>false</td>
     * <td>Preserve labeled tetrahedral centers configuration of the source molecule</td>
     * </tr>
     * <tr><td>protectestergroups</td><td>true/false</td><td>true</td>
     * <td>Preserve all not protonated ester groups (R[C:O:O:R]). If this option is on,
     * these groups will not participate in tautomerization.</td>
     * </tr>
     * </tbody>
     * </table>
     */
    @Override
    public void setParameters(Properties params) throws PluginException {
    	if(observer!=null) observer.setParameters(params);
        single = "true".equalsIgnoreCase(params.getProperty("single"));
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // The array is sized from the token count, so empty items between commas are skipped
            // and never stored. Each token is checked against TYPE_RANGE before it is stored.
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }

        setDoublePrecision(params.getProperty("precision"));
        // Any value other than "false" turns filtering on, so a misspelled value still enables it.
        boolean symfilter = !"false".equalsIgnoreCase(params.getProperty("symfilter", "true")); // default: true
        setSymmetryFiltering(symfilter);

        // the default value is NaN, which means there is no consideration of pH
        double pH = Double.NaN;
        // Both spellings of the key are checked; either one set to "false" disables pH. Double.NaN
        // means pH is not taken into account.
        boolean considerpH = !"false".equalsIgnoreCase(params.getProperty("considerpH"))&&
                              !"false".equalsIgnoreCase(params.getProperty("considerph"));
        if (considerpH) {
            String pHstr = params.getProperty("pH");
            if (pHstr== null || pHstr.length()==0) {
                pHstr = params.getProperty("ph");
            }
            if (pHstr != null && pHstr.length() > 0) {
                // A value that cannot be parsed throws NumberFormatException out of setParameters.
                pH = Double.valueOf(pHstr);
            }
        }
        setpH(pH);

        // Integer.parseInt throws on non-numeric input; the same applies to "pathlength" below.
        setMaxStructureCount(Integer.parseInt(params.getProperty("max", "1000"))); // default: 1000

        String calctype = params.getProperty("calctype", "alltautomers");

        boolean canonical = "true".equalsIgnoreCase(params.getProperty("canonical"))|| calctype.equalsIgnoreCase("canonical");
        setTakeCanonicalForm(canonical); // default: false
        boolean generic = "true".equalsIgnoreCase(params.getProperty("generic"))|| calctype.equalsIgnoreCase("generic");
        setTakeGenericTautomer(generic); // default: false
        boolean moststable = "true".equalsIgnoreCase(params.getProperty("moststable")) || calctype.equalsIgnoreCase("moststable");
        boolean major = "true".equalsIgnoreCase(params.getProperty("major")) || calctype.equalsIgnoreCase("major");
        setTakeMajorTautomer(major||moststable); // default: false

        boolean rational = "true".equalsIgnoreCase(params.getProperty("rational"));
        if (rational && warningMsgOn) {
            System.err.println("Tautomers: Rational option is deprecated! Use 'normal' option instead.");
        }
        boolean normal = "true".equalsIgnoreCase(params.getProperty("normal"));
        // With generic mode, "normal" selects the normal generic variant; otherwise it switches
        // the engine to normal generation.
        if (rational || normal) {
            if (generic) {
                setTakeGenericTautomer(true, true); //normal generic tautomer, calculation type 'normal', default: false
            } else {
                setNormalTautomerGenerationMode(true); //calculation type 'normal', default: false
            }
        }

        boolean takeDominantTautomers = "true".equalsIgnoreCase(params.getProperty("dominants"))|| calctype.equalsIgnoreCase("dominants");
        setTakeDominantTautomers(takeDominantTautomers);// default: false

        boolean takeStandardTautomers = "true".equalsIgnoreCase(params.getProperty("standard"))|| calctype.equalsIgnoreCase("standard"); 
        setTakeStandardForm(takeStandardTautomers);

        boolean calculateDominantTautomerDistribution = "true".equalsIgnoreCase(params.getProperty("distribution")) || calctype.equalsIgnoreCase("distribution");
        setDominantTautomerDistributionCalculation(calculateDominantTautomerDistribution);

        // default distribution tag name
        dominantTautomerDistributionTag = params.getProperty("tag", "TAUTOMER_DISTRIBUTION");

        // default is 4
        setMaximumTautomerizationPathLength(Integer.parseInt(params.getProperty("pathlength", "4")));

        // These flags default to true, so only an explicit value other than "true" turns them off.
        setProtectAromaticity("true".equalsIgnoreCase(params.getProperty("protectaromaticity", "true")));
        setProtectCharge("true".equalsIgnoreCase(params.getProperty("protectcharge", "true")));
        setExcludeAntiAromaticCompounds("true".equalsIgnoreCase(params.getProperty("excludeantiaroma", "true")));
        setProtectDoubleBondStereo("true".equalsIgnoreCase(params.getProperty("protectdoublebondstereo", "false")));
        setProtectAllTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty("protectalltetrahedralcenters", "false")));
        setProtectLabeledTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty("protectlabeledtetrahedralcenters", "false")));
        setProtectEsterGroups("true".equalsIgnoreCase(params.getProperty("protectestergroups", "true")));

        String ringProp = params.getProperty("ring", "false");
        setRingChainTautomerizationAllowed("true".equalsIgnoreCase(ringProp));

        // Clearing this static flag silences the rational warning for every later instance in the
        // same JVM.
        warningMsgOn = false; // the deprecation warning is shown only once
    }

    @Deprecated
    public void setCleanResultStructures(boolean clean) {
    }

    /**
     * Returns the indices of those atom positions which were set once during the tautomerization.
     * If no atom position was set during the tautomerization (i.e.
     * all atoms occupy the same position among the tautomers), a null value is given back.
     */
    public int[] getChangedAtomIndexes() {
        int[] fixedAtomIndexes = tautomerization.getFixedAtomIndexesForPartialClean();
        if(fixedAtomIndexes == null) {
            return null;
        }
        // Sorting is required because binarySearch gives correct answers only on a sorted array.
        // The engine's array is sorted in place.
        Arrays.sort(fixedAtomIndexes);
        ArrayList<Integer> changedAtomIndexList = new ArrayList<Integer>();
        // Atom indexes are read from the first structure, so at least one result must exist.
        // Indexes are assumed to match across all tautomers.
        Molecule tautomer = getStructure(0);
        for(int i = 0; i < tautomer.getAtomCount(); ++i) {
            if(Arrays.binarySearch(fixedAtomIndexes, i) < 0) {
                changedAtomIndexList.add(Integer.valueOf(i));
            }
        }
        int[] changedAtomIndexes = new int[changedAtomIndexList.size()];
        for(int i = 0; i < changedAtomIndexes.length; ++i) {
            changedAtomIndexes[i] = changedAtomIndexList.get(i);
        }
        // An empty list is reported as null, just like the case where the engine returns no fixed
        // atoms at all.
        int[] ret = changedAtomIndexes.length == 0 ? null : changedAtomIndexes;
        if(observer!=null) observer.getResult(TautomerizationResults.CHANGED_ATOM_INDICES, IntArray.of(ret));
        return ret;
    }

    /**
     * Sets whether the canonic structures are to be filtered (i.e. structures having the
     * same 2D structure (connection table) can be filtered, so only the one with
     * smallest atom index in the canonicStructure array are kept in the filtered structures set, the
     * others are removed) or not.  		   */
    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }

    /**
     * Sets the maximum number of tautomers to be calculated.
     * @param max Maximum number of <b>calculated</b> tautomers.
     */
    public void setMaxStructureCount(int max) {
        tautomerization.setMaxSpeciesCount(max);
    }

    /**
     * Sets the pH to be considered.
     */
    public void setpH(double pH) {
        if(observer!=null) observer.setParam(TautomerizationParameters.PH, pH);
        tautomerization.setpH(pH);
    }

    /**
     * Sets the upper time limit of calculations.
     */
    public void setTimeLimit(double t) {
        tautomerization.setTimeLimit(t);
    }

    public void setMaximumTautomerizationPathLength(int length) {
        tautomerization.setTautomerPathLengthCriteria(length);
    }

    public void setProtectAromaticity(boolean pa) {
        tautomerization.protectAromaticity(pa);
    }

    public void setProtectCharge(boolean pc) {
        tautomerization.protectCharge(pc);
    }

    public void setExcludeAntiAromaticCompounds(boolean aa) {
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_EXCLUDE_ANTIAROMATIC_COMPOUNDS, aa);
        tautomerization.excludeAntiAroma(aa);
    }

    public void setProtectDoubleBondStereo(boolean protect){
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_PROTECT_DOUBLE_BOND_STEREO, protect);
        tautomerization.setProtectDoubleBondStereo(protect);
    }

    public void setProtectAllTetrahedralStereoCenters(boolean protect){
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_PROTECT_ALL_TETRAHEDRAL_STEREO_CENTERS, protect);
        tautomerization.setProtectAllTetrahedralStereoCenters(protect);
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean protect){
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_PROTECT_LABELED_TETRAHEDRAL_STEREO_CENTERS, protect);
        tautomerization.setProtectLabeledTetrahedralStereoCenters(protect);
    }

    public void setProtectEsterGroups(boolean protect){
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_PROTECT_ESTER_GROUPS, protect);
        tautomerization.setProtectEsterGroups(protect);
    }

    public void setRingChainTautomerizationAllowed(boolean allowed){
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_RING_CHAIN_TAUTOMERIZATION_ALLOWED, allowed);
        tautomerization.setRingChainTautomerizationAllowed(allowed);
    }

    /**
     * Sets whether input structure should be permanently changed or not
     * @param inputMoleculeModified false: graph copy, true: input structure of the plugin is modified
     */
    @Deprecated
    public void setInputMoleculeModified(boolean inputMoleculeModified) {
        this.modifyInputStructure = inputMoleculeModified;
    }
    
    @Deprecated
    private boolean isInputMoleculeModified() {
        return this.modifyInputStructure;
    }

    /**
     * Checks whether the input molecule supports calculation, throws an exception if not.
     */
    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        // Proteins bypass every structural check and are later treated as single-bonded forms.
        if (Tautomerization.isProtein(mol)) {
            return;
        }

        if (mol.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
        if(containsPseudoAtom(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
        }
        if(containsSRUSgroup(mol)){
            throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
        }
        if(containsMulticenterSgroup(mol)){
            throw new PluginException("Calculation result is not defined for molecules with multicenter S-groups.");
        }
        if(isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    /**
     * Removes extra molecular parts (i.e. calculates on largest part when no
     * multi fragments are handled) and standardizes the molecule for the calculation.
     */
    @Override
    @Deprecated
    protected Molecule createStandardizedMolecule(Molecule mol, boolean om) throws PluginException {
    	return createStandardizedMolecule(mol);
    }
    
    @Override
    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        // The raw input is copied before any change, because getStructure falls back to this copy
        // and setInputMolecule passes it on as the raw input.
        inputMol = mol.cloneMoleculeWithDocument();
        isSingleBonded = false;

        // protein is a single bonded molecular form
        if (Tautomerization.isProtein(mol)){
            isSingleBonded = true;
            return mol;
        }

        Molecule molForUse = mol;
        /* if multi fragment molecules are not handled by the plugin
           then all fragments but the largest one are dropped. */
        if(!handlesMultiFragmentMolecules() && molForUse.getFragCount(1) > 1) {
            MoleculeGraph[] frags = molForUse.findFrags(molForUse.getClass(), 1);
            MoleculeGraph frag = frags[0];
            int maxAtomCount = frag.getAtomCount();
            for(int i = 1; i < frags.length; ++i) {
                if(frags[i].getAtomCount() > maxAtomCount) {
                    frag = frags[i];
                    maxAtomCount = frag.getAtomCount();
                }
            }
            // the object used in calculations varies by modifyInputStructure
            if(isInputMoleculeModified()) {
            	// modifies the input instance
                molForUse.clear();
                molForUse.fuse(frag);
            } else {
            	// new instance is created
                molForUse = (Molecule)frag;
            }
        }
        
        standardize(molForUse);
        return molForUse;
    }

    /**
     * Gets the list of explicit hydrogen data objects for an atom.
     * @param cmol Molecule to be examined.
     * @param n Index of the atom
     * @return List of <code>HydrogenData</code> objects.
     */
    @Override
    protected List<CalculatorPlugin.HydrogenData> getExplicitHydrogenData(Molecule cmol, int n) {
        // Protein inputs report no explicit hydrogens.
        if(Tautomerization.isProtein(cmol)) {
            return new ArrayList<CalculatorPlugin.HydrogenData>();
        }
        return super.getExplicitHydrogenData(cmol, n);
    }

    /**
     * Sets the input molecule and returns a molecule, which is the
     * prepared version of the given molecule for calculation.
     * Prepared substructure means that standardization and hydrogenization are
     * made on the copy of input molecule.
     *
     * Use <code>run()</code> to calculate results
     *
     * @param mol the input molecule
     *
     * @throws PluginException if any error occurs during the setting
     *         molecule (like wrong molecule type) or the given molecule cannot
     *         be handled by the plugin.
     *
     * @return the prepared form of input molecule.
     */
    @Override
    protected Molecule setMolecule(Molecule mol, boolean st, boolean om, boolean storeExplicitHydrogens) throws PluginException {
    	// The observer receives the copy stored by createStandardizedMolecule rather than the
    	// argument.
    	if(observer!=null) observer.setMolecule(inputMol, st, om, storeExplicitHydrogens);
        return super.setMolecule(mol, st, om, storeExplicitHydrogens);
    }

    /**
     * Sets the input molecule.
     * @param mol Input molecule.
     * @throws PluginException if any error occurs during the setting
     *         molecule (like wrong molecule type) or the given molecule cannot
     *         be handled by the plugin.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        if(observer!=null) observer.setInputMolecule(mol);
        this.tautomerization.setMolecule(mol);
        // The raw input is forwarded only after createStandardizedMolecule has stored a copy.
        if (inputMol != null) {
        	if(observer!=null) observer.setRawInputMolecule(inputMol);
            this.tautomerization.setRowInputMolecule(inputMol);
        }
    }

    /**
     * Even if available favourably only canonic tautomer(s) should be calculated,
     * this option uses modified tautomersation which may give results not as
     * exactly as calculation without this option in favour of result in a faster time.
     * @param pn
     */
    public void setTakePartialNeutralization(boolean pn) {
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_TAKE_PARTIAL_NEUTRALIZATION, pn);
        this.partialNeutralization = pn;
    }

    /**
     * Sets the visibility of wiggly bonds among rows of canonic and minor tautomers.
     * @param vis true: visible
     */
    public void setWigglyBondVisibility(boolean vis){
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_WIGGLY_BOND_VISIBILITY, vis);
        tautomerization.setWigglyBondVisibility(vis);
    }

    public void setTakeCanonicalForm(boolean canonical) {
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_TAKE_CANONICAL_FORM, canonical);
        canonicTautomerCalculation = canonical;
    }

    public void setTakeStandardForm(boolean s){
        standardTautomerCalculation = s;
    }

    public void setNormalTautomerGenerationMode(boolean normal) {
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_NORMAL_TAUTOMER_GENERATION, normal);
        tautomerization.setRationalTautomerGeneration(normal);
    }

    @Deprecated
    public void setRationalTautomerGenerationMode(boolean rational) {
        setNormalTautomerGenerationMode(rational);
    }

    public void setTakeGenericTautomer(boolean generic) {
        setTakeGenericTautomer(generic, false);
    }

    public void setTakeGenericTautomer(boolean generic, boolean nGeneric){
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_TAKE_GENERIC_AND_NORMAL_GENERIC, BooleanPair.of(generic, nGeneric));
        genericTautomerCalculation = generic;
        tautomerization.setTakeNormalGenericTautomer(nGeneric);
    }

    @Deprecated
    public void setTakeMostStableTautomer(boolean mostStable){
        setTakeMajorTautomer(mostStable);
    }

    public void setTakeMajorTautomer(boolean major){
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_TAKE_MAJOR, major);
        majorTautomerCalculation = major;
    }

    public void setTakeDominantTautomers(boolean dominants) {
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_TAKE_DOMINANTS, dominants);
        tautomerization.setTakeDominantTautomers(dominants);
    }

    public void setDominantTautomerDistributionCalculation(boolean distrib) {
        if(observer!=null) observer.setParam(TautomerizationParameters.SET_DOMINANT_DISTRIBUTION_CALC, distrib);
        dominantTautomerDistributionCalculation = distrib;
    }

    @Override
    public boolean run() throws PluginException {
    	checkLicense();
        // Proteins skip the calculation and always count as success; getStructure then returns a
        // copy of the input.
        if(isSingleBonded) {
        	return true;
        }
        // The error flag is reset before each run so that a failure from an earlier molecule is
        // not reported again.
        tautomerization.setCriticalErrorFlag(false);
        // calculation of canonic, standard, generic or major tautomers
        if (canonicTautomerCalculation) {
            // in case of modified input the protected data structure should be kept on atom level instead of atom indices management
            tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            tautomerization.setPartialNeutralization(this.partialNeutralization);
            canonicTautomer = tautomerization.createCanonicTautomer();
            // disabling protected data structure
            tautomerization.setParentOfCanonicalStructureConserved(false);
        }
        else if (standardTautomerCalculation) {
            tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            tautomerization.setPartialNeutralization(this.partialNeutralization);
            standardTautomer = tautomerization.createStandardTautomer();
            // disabling protected data structure
            tautomerization.setParentOfCanonicalStructureConserved(false);
        }
        else if (genericTautomerCalculation) {
            genericTautomer = tautomerization.createGenericTautomer();
        }
        else if (majorTautomerCalculation ||
                dominantTautomerDistributionCalculation) {
            // The major flag is set only for this call and then cleared, so that a later run in
            // another mode does not inherit it.
            tautomerization.setTakeMajorTautomer(true);
            tautomerization.calcDominantTautomerDistribution();
            majorTautomer = tautomerization.getTMolecule(0);
            tautomerization.setTakeMajorTautomer(false);
        }
        else {
            // set the settings to default settings
            tautomerization.resetTauTypeFlags(
                    /* dominant tautomers */ false,
                    /* canonic tautomer */ false,
                    /* generic tautomer */ false,
                    /* most stable tautomer */ false,
                /* normal tautomer generation method (no 1,3- and 1,5- prototropy of acidic hydrogens */ false);
            tautomerization.createDACouples();
        }
        criticalError = tautomerization.getCriticalErrorFlag();

        return !criticalError;
    }

    /**
     * Returns tautomer distribution of the most stable tautomer or tautomer distribution of
     * dominant tautomers consecutively.
     */
    public double getDominantTautomerDistribution(int index) {
        final double ret = tautomerization.getTauDistribution(index);
    	if(observer!=null) observer.getResult(TautomerizationResults.DOMINANT_TAUTOMER_DISTRIBUTION, IndexedDouble.of(index, ret));
        return ret;
    }

    /**
     * The returned indexing maps of DACouples to the corresponding index of Vector of the consecutive indexing of DACouples
     * @return Integer array which maps each index of DACouples Vector to the corresponding index of the consecutive indexing of DACouples.
     */
    public int[] getNewOldIndexMap(){
        final int[] ret = tautomerization.getNewOldIndexMap();
        if(observer!=null) observer.getResult(TautomerizationResults.NEW_OLD_INDEX_MAP, IntArray.of(ret));
        return ret;
    }

    /**
     * The returned indexing maps the consecutive indexing of DACouples to the corresponding index of the corresponding Vector of DACouples.
     * @return Integer array which maps the consecutive indexing of DACouples to the corresponding index of the DACouples Vector.
     */
    public int[] getOldNewIndexMap(){
        final int[] ret = tautomerization.getOldNewIndexMap();
    	if(observer!=null) observer.getResult(TautomerizationResults.OLD_NEW_INDEX_MAP, IntArray.of(ret));
        return ret;
    }

    /**
     * Returns an iterator for the result structures of getResults.
     *
     * WARNING: not supported remove method!
     *
     * @return an iterator for the result structures. The elements of this
     * iterator are the structures (type: MDocument).
     */
    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    public int getStructureCount() {
        // A single-result mode or a protein input always reports exactly one structure; only the
        // all-tautomers and dominants paths ask the engine for its count.
        final int ret = !isSingleBonded && !canonicTautomerCalculation && !standardTautomerCalculation && !genericTautomerCalculation && !majorTautomerCalculation ? tautomerization.getTCount() : 1;
    	if(observer!=null) observer.getResult(TautomerizationResults.STRUCTURE_COUNT, ret);
    	return ret;
    }

    /**
     * Returns a structure.
     * @param index Index of the returned structure.
     * @return A calculated structure.
     */
    public Molecule getStructure(int index) {
    	Molecule struc = null;
        // The order of the branches here must match run(): canonical wins over standard, standard
        // over generic, and generic over major.
        if(!criticalError && !isSingleBonded) {
        	if(canonicTautomerCalculation) {
                struc = canonicTautomer;
            } else if(standardTautomerCalculation) {
                struc = standardTautomer;
            } else if(genericTautomerCalculation) {
                struc = genericTautomer;
            } else if(majorTautomerCalculation) {
                struc = majorTautomer;
            } else {
                struc = tautomerization.getTMolecule(index);
            }
        } else {
            // Critical-error and protein inputs fall back to a fresh copy of the raw input, so
            // callers never receive the stored input instance itself.
            struc = inputMol.cloneMoleculeWithDocument();
        }
        // On a critical error the cloned input is returned as it is, without the hydrogen cleanup.
        if (!criticalError) cleanExplicitHydrogens(struc);
        
    	if(observer!=null) observer.getResult(TautomerizationResults.STRUCTURE, IndexedMolecule.of(index, struc));
        return struc;
    }

    int cleancount = 0;

    /**
     * Returns the calculated structures.
     */
    @Deprecated
    public Molecule[] getStructures() {
        Molecule[] mols = new Molecule[getStructureCount()];
        for (int i = 0; i < mols.length; ++i) {
            mols[i] = getStructure(i);
        }
        return mols;
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        // This plugin always reports domain 4, whatever type is passed in.
        return 4;
    }

    @Override
    public int getResultCount(Object type) {
        String typestr = type.toString();
        // Only "structure" has multiple entries; "structures" and "count" each give a single
        // result.
        return typestr.equalsIgnoreCase("structure") ? getStructureCount() : 1;
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(index);
        }
        if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        }
        if (typestr.equalsIgnoreCase("count")) {
            return Integer.valueOf(getStructureCount());
        }
        throw new PluginException("Unknown type: " + type);
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            try {
                return MolExporter.exportToFormat((Molecule)result, "smiles");
            } catch (IOException e) {
                throw new PluginException(e);
            }
        }
        if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])result;
            StringBuffer buffer = new StringBuffer();
            try {
                String smiles;
                // The SMILES strings are concatenated without any separator.
                for(int i = 0; i < mols.length; ++i) {
                    smiles = MolExporter.exportToFormat(mols[i], "smiles");
                    buffer.append(smiles);
                }
            } catch (IOException e) {
                throw new PluginException(e);
            }
            return new String(buffer);
        }
        if (result instanceof Integer) {
            return result.toString();
        }
        throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
    }

    @Override
    public String getRemark() {
        // The warning is shown only when no structures were produced.
        return (getStructureCount() == 0) ? WARNING : null;
    }

    @Override
    public String getErrorMessage() {
        return criticalError ? "Inconsistent molecular structure." : "";
    }

    /**
     * Returns supre title of MDocument properties containing the structure.
     */
    protected String getTitle() {
        if (criticalError) {
            return "Input molecule";
        }
        else if (canonicTautomerCalculation) {
            return "Canonical tautomer";
        }
        else if (genericTautomerCalculation) {
            return "Generic tautomer";
        }
        else if (majorTautomerCalculation) {
            return "Major tautomer";
        }
        else {
            return "Tautomers";
        }
    }
    
    @Override
    public void standardize(Molecule mol){
    	if (observer!=null) observer.standardizeBefore(mol);
    	boolean partialCleanNeeded = false;
    	List<MolAtom> simpleAtoms = new ArrayList<MolAtom>();
        // Atoms outside every S-group are collected only for molecules with coordinates and
        // S-groups, before ungrouping erases the group membership.
        if(mol.getDim() > 0) {
            if(mol.getSgroupCount() > 0) {
            	for(int i = 0; i < mol.getAtomCount(); i++) {
            		simpleAtoms.add(mol.getAtom(i));
            	}
            	for(int i = 0; i < mol.getSgroupCount(); i++) {
            		final Sgroup sgroup = mol.getSgroup(i);
            		for(int j = 0; j < sgroup.getAtomCount(); j++) {
            			simpleAtoms.remove(sgroup.getAtom(j));
            		}
            	}
            	partialCleanNeeded = true;
            }
        }
        // Ungrouping happens before aromatization so that atoms inside S-groups are aromatized as
        // well.
        mol.ungroupSgroups(0);
        // bring ionic groups into a common form before standardization        
        standardizeIonicGroups(mol);
        mol.aromatize(2);
        if (observer!=null) observer.standardizeBefore(mol);
    }    

    @Override
    public boolean isMultiThreadedRunEnabled() {
        // The plugin holds per-molecule state in its fields, so runs must not run concurrently.
        return false;
    }
    
    @Override
    public String getWarningMessage() {
    	if(isSingleBonded){
    		return "PDB format is not supported for tautomerization";
    	}
    	else{
    		return "";
    	}
    }
    
    /**
     * clean structure and restore explicit Hs
     * conditions which need to be satisfied by given molecules:
     * <ul>
     * <li>set of atoms are the same as atoms of a given instance</li>
     * <li>all atoms of structure are correctly indexed (accessible via function getAtom(atomIndex))</li>
     * </ul>
     * @param structure
     */
    private static void cleanExplicitHydrogens(Molecule structure) {
        // Runs only for structures above dimension 1, so molecules without coordinates are
        // returned untouched.
        if (structure.getDim() > 1) {
            ArrayListMultimap<MolAtom, MolAtom> multimap = ArrayListMultimap.create();
            for (MolAtom atom : structure.atoms()) {
                if (atom.getAtno() != 1 && atom.getExplicitHcount() > 0) {
                    multimap.putAll(atom, getHydrogenLigands(atom));
                }
            }
            // The hydrogens are collected first and removed afterwards so that the atom list is
            // not modified while it is being iterated.
            for (MolAtom explicitHydrogen : multimap.values()) {
                structure.removeAtom(explicitHydrogen);
            }
            // Only the heavy atoms that carried explicit hydrogens are rehydrogenized, so the rest
            // of the structure keeps its explicit-hydrogen state.
            Hydrogenize.convertImplicitHToExplicit(structure,
                                                   multimap.keySet()
                                                           .toArray(new MolAtom[multimap.keySet()
                                                                                          .size()]),
                                                   16384);
            for (MolAtom heavyAtom : multimap.keySet()) {
                List<MolAtom> hydrogens = multimap.get(heavyAtom);
                List<MolAtom> cleanedHydrogens = getHydrogenLigands(heavyAtom);
                for (int i = 0; i < hydrogens.size(); i++) {
                    cleanedHydrogens.get(i).setMassno(hydrogens.get(i).getMassno());
                }
                for (int i = hydrogens.size(); i < cleanedHydrogens.size(); i++) {
                    structure.removeAtom(cleanedHydrogens.get(i));
                }
            }
        }
    }
    
    private static List<MolAtom> getHydrogenLigands(MolAtom atom) {
        List<MolAtom> hydrogens = Lists.newArrayList();
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand.getAtno() == 1) {
                hydrogens.add(ligand);
            }
        }
        return hydrogens;
    }
}
