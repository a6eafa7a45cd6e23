package beldetia.marvin.calculations;

import beldetia.calculations.CalculationException;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.pka.PKaLargeModel;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.util.Properties;

/**
 * Generates the following major microspecies or related information by using JChem.
 * <ul>
 *   <li>Major microspecies</li>
 *   <li>Major microspecies of the major tautomer form</li>
 *   <li>Microspecies list without ion concentration</li>
 *   <li>Microspecies count</li>
 *   <li>Microspecies list in descending order of ion concentration.</li>
 *   <li>Ion concentration</li>
 * </ul>
 * Use the <code>type</code> parameter to select the requested information.
 * The input molecule is standardized first.
 */
@PublicAPI
public class MajorMicrospeciesPlugin extends CalculatorPlugin {

	private static String ACCESS_ERROR_MSG = "Call run() before getting results.";
	private static String PHSET_ERROR_MSG = "Microspecies are calculated only if pH is not set.";
	private static String PHUNSET_ERROR_MSG = "Major microspecies are calculated only if pH is set.";
	private static String PHNOTSET_ERROR_MSG = "Microspecies distribution is calculated only if pH is set.";
	private static String NOMSDISTR_ERROR_MSG = "Microspecies distribution calculation is not available in ";
	private static String[] TYPE_RANGE = new String[] {"major-ms","ms","ms-count","ms-distr"};
	
	private Object[] types = { "major-ms" };
	private Molecule mol = null;
	private Molecule majorms = null;
	private Molecule vMol = null;  //validation of molecule for salt    
	private boolean valid = false;
	private String format = "smiles";
	private boolean msdistr = true;
	private double pH = Double.NaN;
	private Ionizer ionizer = null;
	private PKaLargeModel proteinIonization = null;
	private boolean takeMajorTautomericForm = false;
	private int msCount = 0;

	/**
	 * Validates the structure if the input molecule is a salt, then calls plugin.
	 */
	@Override
	public Molecule setMolecule(Molecule mol, boolean st, boolean om) throws PluginException {
	    majorms = null;
		ionizer = null;
		// The salt check works on a standardized clone, so the caller's molecule is not changed by
		// this step.
		setMolToCheckSaltProperty(mol);
		// Cached results from a previous molecule are dropped first, so getMajorMicrospecies and
		// the microspecies getters recompute for the new input.
		return setMolecule(mol, st, om, true);
	}

	public String getProductName() {
		return "Protonation Plugin Group";
	}

	/**
	 * The plugin can calculate the following results:
	 * <ul>
	 *   <li>Major microspecies</li>
	 *   <li>Microspecies list without ion concentration</li>
	 *   <li>Microspecies count</li>
	 *   <li>Microspecies list in descending order of ion concentration</li>
	 *   <li>Ion concentration</li>
	 * </ul>
	 * <p>Use <code>type</code> parameter to select one type of molecule-related
	 * information mentioned above. Its default value is <code>major-ms</code>.<p>
	 * <p>The <code>format</code> parameter is used to define the format
	 * of the microspecies structure in the result. The default is <code>smiles</code>.</p>
	 * <p>Use <code>ph</code> parameter to specify the pH for the structure calculation.<br>
	 * Note: pH is ignored if <code>microspecies</code> is set to <code>false</code>.<p>
	 * <p>The <code>msdistr</code> parameter allows to include the relative ion
	 * concentration in the result, if the pH parameter is set.</p>
	 * <p>By setting the <code>majortautomer</code> parameter, only the major tautomeric form is taken into account during the calculation, instead of the submitted structure.</p>
	 */
	@Override
	public void setParameters(Properties params) throws PluginException {
		// pH is reset on every call, so a pH from an earlier parameter set never leaks into this
		// one; NaN means "not set".
		pH = Double.NaN;
		
		// parameter conversion: microspecies=false
		boolean microspecies = !"false".equalsIgnoreCase( 
        		params.getProperty("microspecies") );

		if (microspecies) {
			// "pH" is tried first and "ph" only when "pH" is missing or empty.
			String pHstr = params.getProperty("pH");
        	if ( pHstr == null||pHstr.length()==0 ) {
        		pHstr = params.getProperty("ph");
        	}
			if ( pHstr != null && pHstr.length()>0 ) {
				// A non-numeric pH string makes Double.valueOf throw NumberFormatException, which
				// is not wrapped in PluginException.
				pH = Double.valueOf(pHstr);
			} 
		}

		// msdistr is true only when the property says "true"; the "ms" and "ms-distr" types below
		// force it on anyway.
		msdistr = "true".equalsIgnoreCase( params.getProperty("msdistr") );

		String chtype = params.getProperty("type");
		// An unknown or missing type leaves types[0] at its previous value, initially "major-ms".
		if ( "major-ms".equalsIgnoreCase(chtype) ||
				 "ms-count".equalsIgnoreCase(chtype)) {
			types[0] = chtype.toLowerCase();
		}
		else if("ms".equalsIgnoreCase(chtype)||
					"ms-distr".equalsIgnoreCase(chtype)) {
			types[0] = chtype.toLowerCase();
            // Sorted microspecies and their distribution values need the distribution data, so
            // these types always enable msdistr.
            msdistr = true;
        }
       
		format = params.getProperty("format");
		if ( format == null ) {
			format = "smiles";
		}

		setTakeMajorTatomericForm("true".equalsIgnoreCase(params.getProperty("majortautomer")));
		
		setKeepHydrogens(params);
	}

    /**
     * Sets the pH to be considered in the calculations.
     * 
     * @param pH pH
     */
    public void setpH(double pH) {
        this.pH = pH;
    }
    
    /**
     * Returns the pH considered in the calculations, <code>Double.NaN</code> is
     * returned if pH is not set.
     * 
     * @return pH
     */
    @Override
    public double getpH() {
        return pH;
    }
    
	protected void setInputMolecule(Molecule mol) throws PluginException {
		this.mol = mol;
	}
	
	/**
	 * Sets whether the plugin carries out calculations only for 
	 * the major tautomeric form of the input structure. Default is false; the
	 * calculations are carried out for all tautomeric forms. 
	 * @param takeMajorTautomericForm true if only the major tautomeric 
	 * forms should be processed; false if all tautomeric forms should be used in the calculations
	 */
	public void setTakeMajorTatomericForm(boolean takeMajorTautomericForm) {
		this.takeMajorTautomericForm = takeMajorTautomericForm;
	}

	@Override
	protected final Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
		// With the major-tautomer option, the dominant tautomer replaces the input and goes
		// through the same standardize step as other inputs.
		if (takeMajorTautomericForm) {
			TautomerizationPlugin tplugin= new TautomerizationPlugin();
			tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
			tplugin.setMolecule(mol);
			tplugin.setDominantTautomerDistributionCalculation(true);
			tplugin.run();

			Molecule majorTautomericForm = tplugin.getStructure(0);
			standardize(majorTautomericForm);
			return majorTautomericForm;
		}
			
		return mol;
	}
	
	@Override
	public boolean run() throws PluginException {
		checkLicense();
		majorms = null;
		valid = true;
		try {
			final double pH = getpH();
            // The ionizer is built only when distribution data is wanted or no pH is given; for a
            // plain major-ms request with a pH, PKaLargeModel is used instead and ionizer stays
            // null.
            if (msdistr || Double.isNaN(pH)) {
				ionizer = createIonizer(msdistr, pH, mol);
			}
		} 
		catch (CalculationException e) {
			throw new PluginException(e);
		}
		// A null ionizer counts as success; otherwise a critical ionizer error makes run return
		// false.
		return ionizer==null || !ionizer.getCriticalErrorFlag();
	}
	
	private static Ionizer createIonizer(boolean msdistr, double pH, Molecule mol) {
		Ionizer ionizer = new Ionizer();
		ionizer.setMolecule(mol);
		ionizer.calcMicroSpecies();
		// The distribution is computed only when both msdistr is on and a pH is set; without a pH
		// only the microspecies list exists.
		if (msdistr && !Double.isNaN(pH)) {
			ionizer.calcMsDistribution(pH);
		}
		return ionizer;
	}

	public Molecule getMajorMicrospecies() throws PluginException {
        if (Double.isNaN( getpH() )) {
    		throw new PluginException(PHUNSET_ERROR_MSG);
        } else if (valid) {
			// The major microspecies is computed once per molecule and cached until setMolecule or
			// run clears it.
			if (majorms == null) {
				majorms = getMajorMicrospecies(getpH(),mol);
				if (!isInputMoleculeAromatized()) {
					majorms.dearomatize();
				}
			}
			return majorms;
		}
		throw new PluginException(ACCESS_ERROR_MSG);
	}
	
    private Molecule getMajorMicrospecies(double pH, Molecule mol) {
        if (!Double.isNaN(pH)) {
            if (proteinIonization == null) {
                proteinIonization = new PKaLargeModel();
            }
            final Molecule clone = proteinIonization.getMajorMicroSpecies(pH, mol);
            // checkHydrogens puts explicit hydrogens back on the result only when keepHydrogens is
            // set.
            checkHydrogens(clone); 
            return clone;
        }
        
        return mol;
    }

	private void checkHydrogens(Molecule molecule) {
        if ( keepHydrogens ) {
            restoreExplicitHydrogens(molecule);
        }
    }
	
	public int getMicrospeciesCount() throws PluginException {
		if (valid) {
			msCount = 0;
			if ( ionizer == null ) {
				// The ionizer is built lazily here when run skipped it, with distribution computed
				// exactly when a pH is set.
				ionizer = createIonizer( !Double.isNaN(getpH()) , getpH(), mol );
				msCount = 0;
			}
			// Without a pH every microspecies is counted.
			if ( Double.isNaN(getpH()) ) {
				msCount = ionizer.getMicroSpeciesCount();
			} 
			// With a pH, only leading species in sorted order with a fraction of at least 0.001
			// are counted; the loop stops at the first smaller one. For example, fractions 0.9,
			// 0.09, 0.0005 give a count of 2.
			if ( msCount == 0 ) {
				for (int i=0; i<ionizer.getMicroSpeciesCount(); i++) {
					if ( ionizer.getSortedMsDistribution(i) >= 0.001 ) {
						msCount++;
					} else {
						break;
					}
				}
			} 
			return msCount;
		}
		throw new PluginException(ACCESS_ERROR_MSG);
	}
	
	public Molecule getMicrospecies(int index) throws PluginException {
		if ( valid ) {
			// Unsorted microspecies are available only when no pH is set; with a pH the sorted
			// getters must be used.
			if ( Double.isNaN(getpH()) ) {
				Molecule ms = ionizer.getMicroSpecies(index);
				if (!isInputMoleculeAromatized()) {
					ms.dearomatize();
	            }
				checkHydrogens(ms);
				return ms;
			} 
			throw new PluginException(PHSET_ERROR_MSG);
		}
		throw new PluginException(ACCESS_ERROR_MSG);
	}
	
	public Molecule getSortedMicrospecies(int index) throws PluginException {
		if ( valid ) {
			// Sorted access requires both msdistr and a pH, since the sort order comes from the
			// pH-dependent distribution.
			if ( !msdistr ) {
				throw new PluginException(NOMSDISTR_ERROR_MSG + 
					this.getClass().getName());
			}
			if ( Double.isNaN(getpH()) ) {
				throw new PluginException(PHNOTSET_ERROR_MSG);
			}
			Molecule ms = ionizer.getSortedMicroSpecies(index);
			if (!isInputMoleculeAromatized()) {
				ms.dearomatize();
            }
			checkHydrogens(ms);
			return ms;
		}
		throw new PluginException(ACCESS_ERROR_MSG);
	}

	public double getSortedMsDistribution(int index) throws PluginException {
		if (valid) {
			if ( !msdistr ) {
				throw new PluginException(NOMSDISTR_ERROR_MSG + 
					this.getClass().getName());
			}
			if ( Double.isNaN(getpH()) ) {
				throw new PluginException(PHNOTSET_ERROR_MSG);
			}
			return ionizer.getSortedMsDistribution(index);
		}
		throw new PluginException(ACCESS_ERROR_MSG);
	}

	@Override
	public Object[] getResultTypes() {
		return types;
	}

	public int getResultDomain(Object type) {
		return 2;
	}

	@Override
	public int getResultCount(Object type) { 
		return 1;
	}

	/**
	 * Returns the requested properties by their name and index.
	 */
	@Override
	public Object getResult(Object type, int index) throws PluginException {
		// Type names are matched case-insensitively, as in setParameters.
		String typestr = type.toString().toLowerCase();
		
		if (typestr.equals("major-ms")) {
			return getMajorMicrospecies();
		}
		if (typestr.equals("ms")) {
			return getSortedMicrospecies(index);			
		}
		if (typestr.equals("ms-count")) {
			return new Integer(getMicrospeciesCount());
		}
		if (typestr.equals("ms-distr")) {
			return new Double(getSortedMsDistribution(index));
		}
		throw new PluginException("Unknown type: " + type);
	}

	@Override
	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		if (result instanceof Molecule) {
			Molecule mol = (Molecule)result;
			// Molecules without coordinates are cleaned in 2D on a clone before export to formats
			// that need coordinates, so the cached result keeps dimension 0.
			if (MFileFormatUtil.isOutputCleanable(format) && 
					mol.getDim()==0) {
				mol = mol.cloneMoleculeWithDocument();
				Cleaner.clean(mol, 2, null);
			}
			try {
				return MolExporter.exportToFormat(mol, format);
			} catch (IOException e) {
				throw new PluginException(e);
			}
		} 
		if (result instanceof Integer) {
			return String.valueOf(((Integer)result).intValue());
		} 
		if (result instanceof Double) {
			double x = ((Double)result).doubleValue();
			return format(x);
		} 
		throw new PluginException("Cannot convert result to String: " + result);
	}

	@Override
	protected Molecule getDisplayMolecule() throws PluginException {
		return getMajorMicrospecies();
	}
	
	@Override
	public Molecule getResultMolecule() throws PluginException {
		if ( valid ) {
			Molecule mol = getDisplayMolecule();
			mol.ungroupSgroups();
			return mol;
		}
		throw new PluginException(ACCESS_ERROR_MSG);
	}
	
	@Override
	public String getErrorMessage() {
		// Only the critical error flag is reported here; ion overflow appears only in
		// getIonizerErrorMessage.
		return (ionizer != null && ionizer.getCriticalErrorFlag()) ? "Inconsistent molecular structure." : "";
	}

	public String getIonizerErrorMessage() {
		String msg = "";
		if (ionizer != null) {
			if ( ionizer.getIonOverflowStatus() ) {
				msg += "The number of ionizable atoms ("+ionizer.getMaxIonsCounter()+") exceeds the specified limit ("+ionizer.getMaxIons()+").";
			}
			if ( ionizer.getCriticalErrorFlag() ) {
					    // Both messages are joined with a newline when both conditions hold.
					    if (msg.length()>0) {msg+="\n";}
				msg += "Inconsistent molecular structure.";
			}
		} 
		return msg;
	}
	
	@Override
	public void checkMolecule(Molecule mol) throws PluginException {
		if (mol.isQuery()) {
			throw new PluginException(getQueryMoleculeErrorMessage(mol));
		}
		if (containsPseudoAtom(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
		}
		if (containsSRUSgroup(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
		}
		if (containsMulticenterSgroup(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with multicenter S-groups.");
		}
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
	}
	
	@Override
	public void standardize(Molecule mol) {
		mol.ungroupSgroups();
		// Explicit hydrogens are made implicit before the ionic groups are standardized, and
		// aromaticity is rebuilt from a dearomatized form, so every input reaches the same
		// aromatic form.
		Hydrogenize.convertExplicitHToImplicit(mol, 49151);
		standardizeIonicGroups(mol);
        mol.dearomatize();
		mol.aromatize(1);
		CleanUtil.setCTWigglyBond(mol);
    }
	
	public void setKeepExplicitHydrogens(boolean keepExplicitHydrogens) {
	    keepHydrogens = keepExplicitHydrogens;
	}
	@Override
	public boolean handlesMultiFragmentMolecules() {
		// Multi-fragment input is accepted only when the standardized clone from setMolecule is
		// recognised as a salt; with no molecule set yet this is false.
		if (isSaltCanExist()) return true;
		return false;
	}
	private void setMolToCheckSaltProperty(Molecule m) {
		vMol = m.clone();
		standardize(vMol);
	}
	
	private boolean isSaltCanExist() {
		if (vMol == null) return false;
		Molecule cmol = vMol.clone();
		return Ionizer.isSalt(cmol);
	}
	
	private int getFragInputCharge(Molecule m){
		int fragChg = 0;
		for(int i = 0; i < m.getAtomCount();i++) {
            final MolAtom a = m.getAtom(i);
    		int y = a.getCharge(); 		
    		int pc = a.getAtno();
	   		// Charges on atoms that isIonicYlideNO2 matches are not added to the fragment charge;
	   		// other charges are summed.
	   		if(Ionizer.isIonicYlideNO2(y,a)) {
                if (y > 0 && isIonOxExist(a, pc)) {}
            } else {
    			fragChg += y;
            }
		}
		return fragChg;
	}

    private boolean isIonOxExist(MolAtom a,int pc) {       
        // Only nitrogen (atomic number 7) is checked, for a bonded oxygen (8) with charge -1.
        if (pc == 7) {
    		for (int i=0; i<a.getBondCount(); i++) {   		    						    		
    	   		MolBond b = a.getBond(i);
    	   		MolAtom aa = b.getOtherAtom(a);    	   		    
                int bcharg = aa.getCharge();      
                if(aa.getAtno() == 8  && bcharg == -1) {
                  return true;
                }
    		}
        }
        
        return false;
    }
	
}
