package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Generates major microspecies by using JChem.
 */
public class MajorMicrospeciesPluginOutput extends CalculatorPluginOutput {

	private String format = null;
	private boolean msdistr = false;
	private String tag = null;

	/**
	 * The default output is the major microspecies of the molecule in SMILES format.
	 * <ul>
	 *   <li>specify <code>format</code> parameter to get molecule result</li>
	 *   <li>specify <code>msdistr=true</code> parameter to get all microspecies and distribution data</li>
	 *   <li>specify <code>tag</code> parameter to name MRV or SDF data group</li>
	 *   <li>specify <code>ph</code> to get the microspecies at the specified pH</li>
	 * </ul>
	 * @param params the format of the output has to be specified
	 */
	@Override
	public void setParameters(Properties params) throws PluginException { 
		super.setParameters(params);

		format = params.getProperty("format");
		msdistr = "true".equalsIgnoreCase(params.getProperty("msdistr"));
		String pHstr = params.getProperty("pH");
        if ( pHstr == null || pHstr.length()==0 ) {
            pHstr = params.getProperty("ph");
        }
		// The check is for null only, so an empty "pH" with no "ph" fallback still passes and
		// gives the tag "DISTR[pH=]".
		if ( msdistr && pHstr==null ) {
			throw new PluginException("No pH is set for microspecies distribution.");
		}
		tag = params.getProperty("tag");
		if ( msdistr && tag == null ) {
		    // The default tag includes the pH string as given, for example "DISTR[pH=7.4]".
		    tag = "DISTR[pH="+pHstr+"]";
	   }
    }

	@Override
	public boolean isMolecular() {
		return (format != null);
	}

	/**
	 * Returns
	 * <ul>
	 *   <li>a String of the major microspecies, or of all microspecies joined by '.';</li>
	 *   <li>empty String in case of molecular result or failed calculation.</li>
	 * </ul>
	 */
	public String getResult(Molecule target) throws PluginException {
		// With a format set, the result is returned as molecules by getResultMolecules, so the
		// string result is empty.
		if (format != null) return ""; 
		MajorMicrospeciesPlugin msplugin = (MajorMicrospeciesPlugin)getPlugin();
		if (msplugin.isOK()) {
			// The single major species is used only when a pH is set and no distribution is
			// requested; otherwise all counted microspecies are joined by '.'.
			if ( !msdistr && !Double.isNaN(msplugin.getpH()) ) {
				Molecule ms = msplugin.getMajorMicrospecies();
				return msplugin.getResultAsString("major-ms",0,ms);
			}
			int count = msplugin.getMicrospeciesCount();
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<count; i++) {
				// The unsorted getter throws PluginException whenever a pH is set, so the sorted
				// getter is used in distribution mode.
				Molecule ms = msdistr ? msplugin.getSortedMicrospecies(i) : msplugin.getMicrospecies(i);
				if (i>0) sb.append(".");
				sb.append( ms.toFormat("smiles") );
			}
			return new String(sb);
		}
		return "";
	}
	
	/**
	 * Returns
	 * <ul>
	 *   <li>a Molecule array in case of molecular result;</li>
	 *   <li>null in case of not molecular result.</li>
	 * </ul>
	 */
	public Molecule[] getResultMolecules(Molecule target) throws PluginException {
		if (format == null) return null;
		MajorMicrospeciesPlugin msplugin = (MajorMicrospeciesPlugin)getPlugin();
		if ( !msdistr && !Double.isNaN(msplugin.getpH()) ) {
			return new Molecule[] { msplugin.getMajorMicrospecies() };
		}
		int count = msplugin.getMicrospeciesCount();
		Molecule[] mols = new Molecule[count];
		// In distribution mode each sorted microspecies gets its formatted fraction stored under
		// the tag property; the loop bound is getMicrospeciesCount, which skips species with a
		// fraction below 0.001.
		if ( msdistr ) { 
			for (int i=0; i<count; i++) {
				mols[i] = msplugin.getSortedMicrospecies(i);
				final double distr = msplugin.getSortedMsDistribution(i);
				mols[i].setProperty(tag, msplugin.format(distr));
			}
		} else {
			for (int i=0; i<count; i++) {
				mols[i] = msplugin.getMicrospecies(i);
			}
		}
		return mols;
	}
	
}
