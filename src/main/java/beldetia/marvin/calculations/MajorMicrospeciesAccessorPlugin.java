/*
 * Base for calculator plugins that work on the major microspecies of the input at a set pH.
 * setParameters or setpH choose the pH. createModifiedInputMolecule then converts the molecule,
 * fragment by fragment if the subclass handles several fragments, and rebuilds the atom index map
 * so input indexes still reach the right atoms. With no pH set, molecules pass through unchanged.
 * The class also offers licensing over several product names, input checks, standardization and
 * ionizer error text.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.pka.Ionizer;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Arrays;
import java.util.Properties;

@PublicAPI
public abstract class MajorMicrospeciesAccessorPlugin
                      extends		CalculatorPlugin
{
	private final static String[] LICENSE_NAMES = new String[]{
					"Protonation Plugin Group", 
					"Charge Plugin Group", 
					"HBDA Plugin", 
					"Huckel Analysis Plugin",
					"Geometry Plugin Group"
					};

	/**
	 * NaN means no pH is set, and then getMajorMicroSpecies returns molecules unchanged.
	 */
	private double pH = Double.NaN;
	protected Ionizer ionizer = null;
	
	public MajorMicrospeciesAccessorPlugin()
	{
		this.ionizer = new Ionizer();
	}

	public boolean isLicensed()
	{
		// The plugin counts as licensed as soon as any one listed product name is licensed.
		for(int i=0; i<LICENSE_NAMES.length; i++)
		{
			if(LicenseHandler.getInstance().isLicensed(LICENSE_NAMES[i], licenseEnvironment))
				return true;
		}
		return false;
	}
	
	/**
	<table>
		<tr>
			<td valign=top>microspecies</td><td><i>boolean</i></td><td>Microspecies mode: if true, 
			the major microspecies at the given pH is used. Default value: true.</td>
		</tr>
		<tr>
			<td>pH</td><td><i>String</i></td><td>The pH value
			used by protonation calculator to generate
			the major microspecies.</td>
		</tr>
	</table>
	*/
	public void setParameters(Properties params) throws PluginException
	{
		// Reset first so that a call without a pH, or with microspecies set to false, turns the
		// conversion off instead of keeping an earlier pH.
		this.pH = Double.NaN;
		
		// Any value other than "false" (case ignored), including a missing one, keeps microspecies
		// mode on.
		boolean microspecies = !"false".equalsIgnoreCase(params.getProperty("microspecies"));
		if(microspecies)
		{
			String pHstr = params.getProperty("pH");
			if(pHstr==null || pHstr.length()==0)
                pHstr = params.getProperty("ph");

			// A non-numeric pH string makes Double.valueOf throw NumberFormatException out of this
			// method.
			if(pHstr!=null && pHstr.length()>0)
                this.pH = Double.valueOf(pHstr).doubleValue();
		}
	}
	
	public void setpH(double pH)
	{
		// NaN never equals itself, so the second test is what makes a repeated NaN call a no-op.
		if(this.pH == pH || (Double.isNaN(pH) && Double.isNaN(this.pH)))
			return;
			
		this.pH = pH;

        // Setting the original molecule again rebuilds the calculation molecule at the new pH; on
        // failure the error is printed and the new pH stays.
        if(getOriginalMolecule()!=null)
            try
            {
                setMolecule(getOriginalMolecule());
            }
            catch(PluginException pe){pe.printStackTrace();}
    }

	public double getpH()
	{
		return this.pH;
	}
	
	/**
		Returns the molecule used by calculation 
		above ionizer.
	*/
	protected final Molecule createModifiedInputMolecule(Molecule mol)
	{
		if(mol==null || mol.getAtomCount()==0)
			return mol;

		// Tagging each atom with its incoming index lets the tag travel through the conversion and
		// show where each result atom came from.
		final String CXN_IDX = "CXN_IDX";

		// setting original index as atom property
		for(int i=0; i<mol.getAtomCount(); i++)
			mol.getAtom(i).putProperty(CXN_IDX, Integer.valueOf(i));
		
		if(handlesMultiFragmentMolecules())
		{
			// Fragments come from a clone, are converted one by one, and are fused back in
			// fragment order.
			Molecule[] fragments = mol.cloneMoleculeWithDocument().convertToFrags();
			Molecule ms = getMajorMicroSpecies(fragments[0],false);
			for(int i=1; i<fragments.length; i++)
				ms.fuse(getMajorMicroSpecies(fragments[i],false));
			mol = ms;
		}
		else 
			mol = getMajorMicroSpecies(mol, true);
						
		// A slot that no result atom fills stays -1, marking an input atom with no counterpart
		// after conversion.
		int[] indexes = new int[getAtomIndexMap().length]; Arrays.fill(indexes, -1);

		// recalculate indexes 
		int[] shift = new int[getAtomIndexMap().length];
		// shift[c] is the distance from current index c back to its original position; e.g. a map of
		// {0,-1,1} gives shift {0,1,0}, so current atom 1 lands at slot 2.
		for (int i = 0; i < shift.length; i++) {
		    int cur = getAtomIndex(i);
		    if (cur >= 0 && cur < shift.length)
		        shift[cur] = i - cur;
		}
		for(int i=0; i<mol.getAtomCount(); i++)
		{
			int atIdx = ((Integer)mol.getAtom(i).getProperty(CXN_IDX)).intValue();
			// With the example map {0,-1,1}, an atom tagged 1 lands at slot 1+shift[1]=2; tags at
			// or beyond the map length are skipped.
			if (atIdx < indexes.length)
			    indexes[atIdx + shift[atIdx]] = i;
			mol.getAtom(i).removeProperty(CXN_IDX);
		}
		
		setAtomIndexMap(indexes);

		return mol;
	}

	private Molecule getMajorMicroSpecies(Molecule mol, boolean setAtomIndexes)
	{				
		// A failed microspecies run also falls back to the unconverted input molecule.
		if(!Double.isNaN(this.pH))
		{
			try{
				MajorMicrospeciesPlugin plugin = new MajorMicrospeciesPlugin();
				plugin.setKeepExplicitHydrogens(true);
				plugin.setMolecule(mol);
				plugin.setpH(this.pH);
				plugin.run();
				return plugin.getMajorMicrospecies();
			}catch(PluginException e){return mol;}
		}
		return mol;
	}

	public String getErrorMessage()
	{
		return (ionizer.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "");
	}
	
	public String getIonizerErrorMessage()
	{
		String msg = "";
		// When both conditions hold, their messages are joined by a newline, and an empty string
		// means neither occurred.
		if(ionizer.getIonOverflowStatus())
			msg += "The number of ionizable atoms (" + ionizer.getMaxIonsCounter() + 
				") exceeds the specified limit (" + ionizer.getMaxIons() + ").";
		if(ionizer.getCriticalErrorFlag())
		{
			if(msg.length()>0)
				msg += "\n";
			msg += "Inconsistent molecular structure.";
		}
		return msg;
	}

	public void checkMolecule(Molecule mol) throws PluginException
	{
		// The first failing check throws, so a molecule with several problems reports only the
		// earliest one in this order.
		if (mol.isQuery())
		{
			throw new PluginException(getQueryMoleculeErrorMessage(mol));
		}

		if(containsPseudoAtom(mol))
			throw new PluginException("Calculation result is not defined for molecules "+
									"with pseudo atoms.");
		if(containsSRUSgroup(mol))
			throw new PluginException("Calculation result is not defined for molecules "+
									"with SRU S-groups.");
		if(containsMulticenterSgroup(mol))
			throw new PluginException("Calculation result is not defined for molecules "+
									"with multicenter S-groups.");
		if(isRgrouped(mol))
			throw new PluginException("Calculation result is not defined for molecules "+
									"with R-groups.");
	}
	
	/**
	Standardize before ionizer and before possible microspecies calculation.
	<br>Ungrouping S-groups, adding/removing charge to ionizable groups.
	*/
	public void standardize(Molecule mol)
	{
		mol.ungroupSgroups();
		standardizeIonicGroups(mol);
	 	// Dearomatizing first lets aromatize(1) recompute aromaticity from a non-aromatic form
	 	// rather than on top of existing aromatic bonds.
	 	mol.dearomatize();
        // basic aromatization
        mol.aromatize(1);
	}
}
