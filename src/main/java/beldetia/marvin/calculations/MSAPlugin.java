package beldetia.marvin.calculations;

import beldetia.calculations.MolSurfaceArea;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * MarvinSketch plugin that calculates molecular surface area (MSA)
 * at a given pH using pKa calculation estimation.
 * Plugin results contains vanderwaals or solvent accesible surface areas, ASA+,
 * ASA-, ASA_H, ASA_P properties and optionally atomic surface area increments on
 * structure image. Solvent radius, ASA increments, and calculation precision can
 * be set in plugin parameters.
 */ 
@PublicAPI
public class MSAPlugin extends MajorMicrospeciesAccessorPlugin
{
	public final static int VAN_DER_WAALS = 0;
	public final static int SOLVENT = 1;
	
	/**
	 * Order matters: indexes 0 and 1 match VAN_DER_WAALS and SOLVENT, 2 to 6 are the ASA variants,
	 * and the last entry must stay "increments" since several methods look it up by length-1.
	 */
	private static String TYPE_RANGE[] = {"vanderwaals", 
											"solvent", 
											"ASA", 
											"ASA+", 
											"ASA-", 
											"ASA_H",
											"ASA_P",
											"increments"};
	/**
	 * Default result type when no "type" parameter is given.
	 */
	private Object[] types = {TYPE_RANGE[VAN_DER_WAALS]};
	private MolSurfaceArea msa = null;
	private int saType = VAN_DER_WAALS;
	private boolean increments = false;
	private double vdwsa = 0.0;

	public MSAPlugin()
	{
		this.msa = new MolSurfaceArea();
	}
	
	public boolean isLicensed()
	{
		return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
	}
	
	/** The name of the licensed product this plugin belongs to. */
	public String getProductName()
	{
		return "Geometry Plugin Group";
	}

	public void setParameters(Properties params) throws PluginException
	{
		super.setParameters(params);

		this.increments = "true".equalsIgnoreCase(params.getProperty("increments"));
		int sa = VAN_DER_WAALS;
		String chtypes = params.getProperty("type");
		if(chtypes!=null)
		{
			// Increments are only appended when a type list is given; with no "type" parameter the
			// increments flag still adds atom labels to the result molecule but no increments
			// result type.
			if(increments)
				chtypes += ","+TYPE_RANGE[TYPE_RANGE.length-1];

			StringTokenizer st = new StringTokenizer(chtypes, ",");
			types = new Object[st.countTokens()];
			
			int i = 0;
			while(st.hasMoreTokens())
			{
				String token = st.nextToken();
				token = removeWhitespace(token);
				checkType(token,TYPE_RANGE);
				types[i++] = token;

				// The solvent type or any token starting with "asa" needs the solvent accessible
				// calculation, wherever a Van der Waals type stands in the list.
				if(token.equalsIgnoreCase(TYPE_RANGE[SOLVENT]) ||
						token.toLowerCase().startsWith("asa")) 
					sa = SOLVENT;
			}
		}
		setSurfaceAreaType(sa);
		
		String pr = params.getProperty("precision");
		setDoublePrecision(pr);

		// Solvent probe radius defaults to 1.4 when the parameter is absent; a non-numeric value
		// throws NumberFormatException.
		setSolventRadius(Double.parseDouble(params.getProperty("solventradius", "1.4")));
	}

	public void setSurfaceAreaType(int saType)
	{
		this.saType = saType;
	}
	
	public void checkMolecule(Molecule mol) throws PluginException
	{
		super.checkMolecule(mol);
		if(mol.isReaction())
			throw new PluginException("Calculation is not defined for reactions.");
		if(isRgrouped(mol))
			throw new PluginException("Calculation is not defined for molecules with R-groups.");
	}

	protected void setInputMolecule(Molecule mconv)throws PluginException
	{
		msa.setMolecule(mconv);
	}
	 
	/**
	 * Runs the calculation engine
	 */
	public boolean run()throws PluginException
	{
		checkLicense();
		
		// Only the selected surface type is computed, and with the solvent type a listed Van der
		// Waals type too; getters for a type not computed are only meaningful after a run with it.
		switch(saType)
		{
			case VAN_DER_WAALS:
				msa.calcVDWSA();
				break;
			case SOLVENT:
				// calcSASA sets the Van der Waals area back to 0, so a listed Van der Waals type is
				// calculated first and its area kept.
				vdwsa = 0.0;
				if(hasType(TYPE_RANGE[VAN_DER_WAALS]))
				{
					msa.calcVDWSA();
					vdwsa = msa.getVDWSA();
				}
				msa.calcSASA();
				break;
		}
		return !msa.getCriticalErrorFlag();
	}

	private boolean hasType(String name)
	{
		for(int i=0; i<types.length; i++)
			if(name.equalsIgnoreCase(types[i].toString()))
				return true;
		return false;
	}

	/**
	 * Returns an empty string if no critical error occurred,
	 * otherwise an error message is returned
	 */
	public String getErrorMessage()
	{
		if(msa.getCriticalErrorFlag())
			return "Inconsistent molecular structure.";
		return "";
	}
	
	public Object[] getResultTypes()
	{
		return types;
	}
	
	/**
	 * Increments are per atom (domain 1, one value per atom); every other type is a single
	 * molecule value (domain 2).
	 */
	public int getResultDomain(Object type)
	{
		// 1: atom domain (increments), 2: molecule domain
		return (type.toString().equalsIgnoreCase(TYPE_RANGE[TYPE_RANGE.length-1]) ? 1 : 2);
	}
	
	public int getResultCount(Object type)
	{
		return (type.toString().equalsIgnoreCase(TYPE_RANGE[TYPE_RANGE.length-1]) ? getAtomCount() : 1);
	}

	/**
	 * Sets solvent probe radius. Default value is 1.4
	 */
	public void setSolventRadius(double r)
	{
		this.msa.setRpobe(r);
	}
	
	/**
	 * Returns  surface area of the AS_type specified by <code>setSurfaceAreaType</code> method
	 */
	public double getSurfaceArea()
	{
		return (saType==SOLVENT ? msa.getSASA() : msa.getVDWSA());
	}
	
	/**
	 * Returns Van der Waals surface area
	 */
	public double getVDWSA()
	{
		return (saType==SOLVENT ? vdwsa : msa.getVDWSA());
	}
	
	/**
	 * Returns solvent accessible surface area
	 */
	public double getASA()
	{
		return msa.getSASA();
	}
	
	/**
	 * Returns positive partial solvent accessible surface area
	 */
	public double getASAPlus()
	{
		return msa.getASAPlus();
	}
	
	/**
	 * Returns negative partial solvent accessible surface area
	 */
	public double getASANegative()
	{
		return msa.getASANegative();
	}
	
	/**
	 * Returns hydrophobic partial solvent accessible surface area
	 */
	public double getASAHydrophobic()
	{
		return msa.getASAHydrophobic();
	}

	/**
	 * Returns polar partial solvent accessible surface area
	 */
	public double getASAPolar()
	{
		return msa.getASAPolar();
	}
	
	/**
	 * Returns the surface area increment of the specified atom
	 * at the type specified by <code>setSurfaceAreaType</code> method
	 */
	public double getAtomicSurfaceAreaIncrement(int index)
	{
		// The index refers to the input molecule and is mapped through the atom index map to the
		// calculation molecule; an unmapped atom (-1) gives NaN.
		index = getAtomIndex(index);
		return (index == -1) ? Double.NaN : msa.getAtomicSA(index);
	}
	
	/**
	 * Returns the 3D molecule used by surface area calculation
	 */
	public Molecule get3DMolecule()
	{
		return msa.getMolecule();
	}
	
	public Object getResult(Object type, int index)throws PluginException
	{
		String typestr = type.toString();
		if(typestr.equalsIgnoreCase(TYPE_RANGE[TYPE_RANGE.length-1]))
			return new Double(getAtomicSurfaceAreaIncrement(index));
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[VAN_DER_WAALS])) 
			return new Double(getVDWSA());
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[2])) 
			return new Double(getASA());
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[3])) 
			return new Double(getASAPlus());
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[4])) 
			return new Double(getASANegative());
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[5])) 
			return new Double(getASAHydrophobic());
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[6])) 
			return new Double(getASAPolar());
		else
			return new Double(getSurfaceArea());
	}
	
	public String getResultAsString(Object type, int index, Object result)throws PluginException
	{
		if(!(result instanceof Double))
			throw new PluginException("Result is not a Double object: "+result);
		
		double x = ((Double)result).doubleValue();
		String resultStr = Double.isNaN(x) ? "" : format(x);

		return resultStr;
	}
	
	protected Molecule getDisplayMolecule()
	{
		// A clone is returned with properties cleared so the calculation molecule is not modified
		// by result labels.
		Molecule mh = msa.getMolecule().cloneMoleculeWithDocument();
                mh.clearProperties();
		return mh;
	}
	
	public String getTypeString(Object type)
	{
		String typestr = type.toString();
		if(typestr.equalsIgnoreCase(TYPE_RANGE[VAN_DER_WAALS]))
			return "Van der Waals surface area (3D)";
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[SOLVENT]))
			return "Solvent accessible surface area (3D)";
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[2]))
			return "ASA";
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[3]))
			return "ASA+";
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[4]))
			return "ASA-";
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[5]))
			return "ASA_H";
		else if(typestr.equalsIgnoreCase(TYPE_RANGE[6]))
			return "ASA_P";
		return typestr;
	}
	
	public Molecule getResultMolecule()throws PluginException
	{
		Molecule mh = getDisplayMolecule();

		String[] prop = null;
		switch(saType)
		{
			case VAN_DER_WAALS:
				prop = new String[]{TYPE_RANGE[VAN_DER_WAALS]};
				break;
			case SOLVENT:
				prop =  new String[]{TYPE_RANGE[2], 
									TYPE_RANGE[3], 
									TYPE_RANGE[4],
									TYPE_RANGE[5],
									TYPE_RANGE[6]};
				break;
		}

		// Values are stored as formatted strings under their type names; the solvent case writes
		// all five ASA values.
		for(int i=0; i<prop.length; i++)
			mh.setProperty(prop[i], format(((Double)getResult(prop[i],0)).doubleValue()));
		
		if(increments)
		{
			// write atomic surface area increments as atom extra labels
			int count = mh.getAtomCount();
			for(int i=0; i<count; i++)
			{
				// Increments here use calculation molecule atom order directly, without the index
				// map.
				String label = format(msa.getAtomicSA(i));
				mh.getAtom(i).setExtraLabel(label);
			}
		}
		return mh;
	}

	public boolean isMultiThreadedRunEnabled()
	{
		return false;
	}
}
