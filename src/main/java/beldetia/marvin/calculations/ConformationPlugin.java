/*
 * Runs a conformation search for one molecule and serves the resulting structures through the
 * plugin result interface. An input molecule is prepared by setMol (explicit hydrogens, 3D
 * coordinates, default count limit). run() then builds an MD simulation as the structure source
 * and hands every setting to a ConformationMatch, which selects the conformations that are cached
 * in the conformations field. The result getters call run() lazily through getConformations, and
 * setParameters maps a Properties set onto the same fields. main is a command-line driver that
 * runs the plugin on a separate thread per input molecule and polls the shared cm field to stream
 * conformations as SDF while the search is still going.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.marvin.modelling.struc.ConformationStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.RunClass;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

public class ConformationPlugin extends CalculatorPlugin implements
		Callable<Object> {

	/**
	 * Result types reported by getResultTypes; "structures" is the only entry.
	 */
	private Object[] types = { "structures" };
	private Molecule mol = null; // original input molecule
	/**
	 * Passed to cm in run(). main replaces this default with positive infinity, and setParameters
	 * does the same when its default "Infinity" is taken.
	 */
	private double energyWindow = 5.0;
	private double lowestEnergy = Double.POSITIVE_INFINITY;
	/**
	 * Reference diversity value against which matchLimit is compared when run() derives the
	 * automatic count limit.
	 */
	private final double baseMatchLimit = 1.0;
	/**
	 * Diversity limit handed to cm. In raw mode setMatchLimit stores it multiplied by 5.0e-4, so
	 * the value here depends on whether raw was set before the call.
	 */
	private double matchLimit = 1.0;
	/**
	 * Count limit handed to cm. setMol resets it to ten per atom unless setCount is true.
	 */
	private int countLimit = 100;
	private boolean automatic = false;
	/**
	 * Becomes true once a count limit was given explicitly (-countlimit), so later setMol calls
	 * keep that value instead of overwriting it.
	 */
	private boolean setCount = false;
	/**
	 * Force field object handed to cm. It is created from ffNAme whenever it is still null when
	 * run() or main needs it.
	 */
	private ForceField ff = null;
	/**
	 * "mmff94" selects MMFF94 in every branch; any other name selects Dreiding. "cxn" also makes
	 * ConformationPluginMolCheck reject multifragment input.
	 */
	private String ffNAme = "mmff94";
	/**
	 * run() points this at the MD it has just built. When conformationInput is set, cm reads from
	 * a file-based stream instead.
	 */
	private StructureStream ss = null;
	/**
	 * Cached search result. null means no usable run yet, and setMol clears it so the next
	 * getConformations starts a new search.
	 */
	private Molecule[] conformations = null;
	/**
	 * Length of the cached result, refreshed by getConformationCount. ResultIterator uses it as
	 * its upper bound.
	 */
	private int conformationCount = 0;
	/**
	 * Created inside run(). main reads it from another thread to fetch conformations while the
	 * search runs.
	 */
	private ConformationMatch cm = null;
	private boolean opt = false;
	private boolean raw = false;
	/**
	 * Set by -ci. It lets main run with no input molecule and is forwarded to cm.
	 */
	private boolean hasConformations = false;
	/**
	 * Set when the time limit is given as -1 (seconds) or -1000. It stops run() from installing a
	 * timeout canceller.
	 */
	private boolean noTimeLimit = false;

	/**
	 * File name of precomputed structures. When set, cm selects from this file instead of from the
	 * MD trajectory.
	 */
	private String conformationInput = null;

	/**
	 * Timeout canceller that run() installs, and checks before and after cm.run().
	 */
	private Canceller canceller = null;

	private int maxNumberOfConformations = java.lang.Integer.MAX_VALUE;
	private long timeLimit = 120000L; // Stop after 120 seconds by default

	/**
	 * Above zero, run() and main print their settings to standard error, and MD receives the same
	 * level.
	 */
	private int verboseLevel = 0;

	/**
	 * Both flags are copied into MDSettings by run(). main clears them with -dc and -ric.
	 */
	private boolean coolinternals = true;

	private boolean naturals = true;

	/**
	 * Kelvin, per the usage text of main.
	 */
	private double temperature = 1500;

	/**
	 * Femtoseconds, per the usage text of main.
	 */
	private double timestep = 1.5;

	private int termostat = 2;

	/**
	 * Log file name stored by main. The writer itself is opened by setLog.
	 */
	private String logfile = null;
	private FileWriter log = null;
	/**
	 * Wall-clock time in milliseconds at which conformation selection started, written to the log.
	 */
	private long startTimeStamp = 0L;
	/**
	 * MD simulation from the latest run() call. Its step count is logged after selection.
	 */
	private MD md = null;

	public String getProductName() {
		return "Conformation Plugin Group";
	}

	/**
	 * Routes the plugin framework's input through setMol, so it gets the same hydrogen, coordinate
	 * and count-limit preparation.
	 */
	protected void setInputMolecule(Molecule mol) throws PluginException {
		setMol(mol);
	}

	/**
	 * Returns false for a null molecule, for a multifragment molecule under the "cxn" force field,
	 * and for fewer than two atoms. Each rejection is written to the log when one is open and
	 * always to standard error, so callers such as main only need to skip the molecule.
	 */
	public boolean ConformationPluginMolCheck(Molecule mol) {

		if (mol == null) {

			if (this.getLog() != null) {
				try {
					this.getLog().write("Input molecule is null.");

					this.getLog().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			System.err.println("Input molecule is null.");

			return false;
		}

		if (mol != null && mol.getFragCount(0) > 1
				&& ffNAme.equalsIgnoreCase("cxn")) {

			if (this.getLog() != null) {
				try {
					this.getLog().write(
							"Multifragment molecule is not handled by CXN forcefield.\n");

					this.getLog().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			System.err
					.println("Multifragment molecule is not handled by CXN forcefield.");

			return false;
		}

		// For example, a lone ion with one atom gives getAtomCount() == 1 and is refused here.
		if (mol.getAtomCount() < 2) {

			if (this.getLog() != null) {
				try {
					this.getLog()
							.write("Single atom molecule is not valid for conformation search.");

					this.getLog().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			System.err
					.println("Single atom molecule is not valid for conformation search.");

			return false;
		}

		return true;
	}

	/**
	 * Order matters. The license and molecule checks come first, then MD is built from the
	 * settings, MD becomes the structure source, the force field and cm are created, every setting
	 * is copied into cm, and only then does cm.run() do the search. It returns true only when at
	 * least one conformation was stored in the conformations field.
	 */
	public boolean run() throws PluginException {
		checkLicense();

		if (!ConformationPluginMolCheck(mol)) {
			return false;
		}

		// check singlefragment
		if (mol != null && mol.getFragCount(0) > 1 && !"mmff94".equals(ffNAme)) {
			throw (new PluginException(
					"Conformation plugin (Dreiding) works only for single fragment molecules."));
		}

		// The same name rule as the ff field: exactly "mmff94" gives MMFF94, anything else
		// Dreiding.
		MDSettings mdsettings = new MDSettings();
		if ("mmff94".equals(this.ffNAme))
			mdsettings.setForceFieldType(MDSettings.FF_MMFF94);
		else
			mdsettings.setForceFieldType(MDSettings.FF_DREIDING);

		mdsettings.setNaturals(this.isNaturals());
		mdsettings.setCoolInternals(this.isCoolinternals());

		mdsettings.setStepSize(this.getTimestep());
		mdsettings.setTemperature(this.getTemperature());
		mdsettings.setThermostatTimeConstant(10);
		mdsettings.setCoolInternals(coolinternals);
		mdsettings.setNaturals(naturals);

		// md is cleared first so that a failing constructor leaves it null and run() returns
		// false, instead of going on with the MD of an earlier call.
		md = null;
		try {
			md = new MD(mdsettings, this.mol);
		} catch (MDException e2) {
			if (md == null)
				return false;
		}

		md.setVerbose(this.getVerboseLevel());
		try {
			if (this.getLog() != null) {
				this.getLog().write(
						"ConformationPlugin entered for molecule "
								+ this.mol.getName() + "\n");
				this.getLog().write("Configuration for this run is:\n");
				this.getLog().write("ForceField:\t" + this.ffNAme + "\n");
				this.getLog().write("Temperature:\t" + this.getTemperature()
						+ "\n");
				this.getLog().flush();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {

			String ts = "";
			// Turns the thermostat code of the settings into a log label. Codes other than 0, 1
			// and 2 leave the label empty.
			switch (mdsettings.getThermostat()) {
			case 0:
				ts = "None";
				break;
			case 1:
				ts = "Forced";
				break;
			case 2:
				ts = "Nose-Hoover";
				break;
			}

			String cl = "";
			// The log shows either "Automatic" or the current numeric count limit.
			if (this.isAutomatic()) {
				cl = "Automatic";
			} else {
				cl = " " + this.getCountlimit();
			}

			if (this.getLog() != null) {
				this.getLog().write(
						"Thermostat:\t" + ts + "\nTimestep:"
								+ mdsettings.getStepSize()
								+ "\nSelective cooling:\t"
								+ mdsettings.isCoolInternals()
								+ "\nNatural inernals:\t"
								+ mdsettings.isNaturals() + "\nTime limit:\t"
								+ this.getTimeLimit()
								+ "\nMD step count limit:\t" + cl
								+ "\nEnergy window:\t" + this.getEnergyWindow()
								+ "\nConformer optimization:\t" + this.isOpt()
								+ "\nDiversity limit:\t" + this.getMatchLimit()
								+ "\nMax. number of conformations:"
								+ this.getMaxNumberOfConformations() + "\n");
				this.getLog().flush();
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// An MD that is already cancelled ends the run before any structure is selected.
		if (md.getCanceller() != null && (md.getCanceller().isCancelled())) {
			if (this.getLog() != null) {
				try {
					this.getLog().write("Run cancelled");

					this.getLog().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		// The MD replaces any earlier structure source, including one set by main.
		setStructureStream(md);

		// Automatic mode never lowers the limit: with 30 atoms and a limit of 100, max(100, 300)
		// gives 300.
		if (isAutomatic()) {
			this.setCountlimit(Math.max(this.getCountLimit(),
					mol.getAtomCount() * 10));
		}

		if (ff == null) {
			if (ffNAme.equals("mmff94"))
				setFf(new MMFF94());
			else
				setFf(new Dreiding());

		}

		if (ss == null) {
			throw new PluginException(
					"Structure source (like MD) is not given for ConformationPlugin.");
		}

		if (mol == null && conformationInput == null) {
			throw new PluginException(
					"Input molecule is not given for ConformationPlugin.");
		}

		// With a conformation input the structures come from the named file; otherwise they come
		// from the MD set above. Any failure here is logged and run() returns false before cm is
		// used.
		try {
			if (this.getConformationInput() != null) {
				cm = new ConformationMatch(new ConformationStream(
						new MoleculeLoader(conformationInput)), mol);
			} else {
				cm = new ConformationMatch(ss, mol);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (this.getLog() != null) {
				try {
					this.getLog().write(
							"Interrupt caught:\n" + e.getMessage() + "\n");
					this.getLog().flush();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		cm.setFf(getFf());

		// A new timeout canceller is built per run from the time limit in milliseconds, unless the
		// limit was switched off through setTimeLimit.
		if (!noTimeLimit) {
			Canceller canceller = new TimeoutCancellerImpl(this.getTimeLimit());
			canceller.reset();
			this.setCanceller(canceller);
		}
		if (getVerboseLevel() > 0) {
		}

		cm.setHasConformations(hasConformations);

		if (getVerboseLevel() > 0) {
			System.err.println("Forcefield is: " + ffNAme);
			if (getFf() != null)
				System.err.println("Forcefield class is: "
						+ ff.getClass().getName());
			System.err.println("Energy window: " + energyWindow);
			if (isOpt()) {
				System.err
						.println("Conformations will be optimized, conformer mode.");
			} else {
				System.err
						.println("Conformations won't be optimized, conformation mode.");
			}
			if (automatic) {
				System.err.println("Count limit will be set automatically.");
			} else {
				System.err.println("Maximum count limit is: "
						+ this.getCountlimit());
			}

			System.err.println("Maximum number of conformations is "
					+ getMaxNumberOfConformations());
		}

		if (getFf() == null) {
			if ("mmff94".equals(ffNAme))
				setFf(new MMFF94());
			else
				setFf(new Dreiding());

		}
		// Every setting must reach cm before cm.run(), since the selection reads them during that
		// call.
		cm.setVerboseLevel(getVerboseLevel());
		cm.setFf(getFf());
		cm.setEnergyWindow(getEnergyWindow());
		cm.setOpt(isOpt());
		cm.setHasConformations(hasConformations);
		cm.setAutomatic(automatic);
		cm.setCanceller(getCanceller());
		cm.setMaxNumberOfConformations(maxNumberOfConformations);
		cm.setRaw(isRaw());
		cm.setCanceller(canceller);
		// In automatic mode the count limit grows in proportion to the diversity limit relative to
		// the base of 1.0, scaled like the limit in raw mode. For example, a count limit of 300
		// with a match limit of 0.5 gives round(300 * 0.5) = 150.
		if (automatic) {
			// In raw mode setMatchLimit already multiplied the limit by 5.0e-4, and this divisor
			// removes that again. A user limit of 0.5 is stored as 2.5e-4, 2.5e-4 / 5.0e-4 gives
			// 0.5, and a count limit of 300 becomes 150.
			long limit = Math.round(this.getCountlimit()
					* (matchLimit / (isRaw() ? baseMatchLimit * 5.0e-4 : baseMatchLimit)));
			cm.setCountLimit(limit);
		} else {
			cm.setCountLimit(this.getCountlimit());
		}
		cm.setMatchLimit(this.getMatchLimit());
		// A timeout that has already expired skips the selection entirely.
		if ((this.getCanceller() != null) && (this.getCanceller().isCancelled())) {
			return false;
		}

		if (this.getLog() != null) {
			try {
				startTimeStamp = System.currentTimeMillis();
				this.getLog().write(
						"TimeStamp for starting conformation selection:\t"
								+ startTimeStamp + "\n");
				this.getLog().flush();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// Does the whole selection and returns only when it ends. main polls cm from its own
		// thread during this call.
		cm.run();

		if (this.getLog() != null) {
			try {
				this.getLog().write(
						"TimeStamp for finishing conformation selection:\t"
								+ System.currentTimeMillis() + "\n");
				this.getLog().write(
						"Number of MD steps for this run:\t" + md.getCount()
								+ "\n");
				this.getLog().flush();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// Whatever cm gathered is kept, even when the run was cancelled part way through.
		conformations = cm.getConformations();
		
		if (this.getCanceller() != null
				&& (this.getCanceller().isCancelled())) {
			System.err.println("Run cancelled.");

			if (this.getLog() != null) {
				try {
					this.getLog().write("Run cancelled\n");
					this.getLog().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// An empty or missing result makes run() return false. conformations keeps that value, so
		// getConformations starts another run when it is null.
		if (conformations == null || conformations.length < (1)) {
			System.err.println("There are no available conformations.");
			return false;
		}

		if (conformations != null && this.getLog() != null) {

			try {
				// Reported as the lowest energy found minus the energy of the starting structure.
				this.getLog().write(
						"Lowest relative energy is: "
								+ (cm.getLowestEnergy() - cm.getStartingEnergy())
								+ "\n");
				this.getLog().write(
						"Run finished, # of conformations is "
								+ conformations.length + "\n");
				this.getLog().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * @return the mol
	 */
	public Molecule getMol() {
		return mol;
	}

	/**
	 * @param mol
	 *            the mol to set
	 */
	public void setMol(Molecule mol) {
		// Works on the result of cloneMolecule, adds explicit hydrogens to it, and gives it 3D
		// coordinates when its dimension is below 3. The default count limit uses the atom count
		// of the argument, not of the hydrogenized copy.
		this.mol = mol.cloneMolecule();
		Hydrogenize.convertImplicitHToExplicit(this.mol);

		if (this.mol.getDim() < 3)
			Cleaner.clean(this.mol, 3);

		if (!isSetCount())
			this.setCountlimit(mol.getAtomCount() * 10);
		// Clearing the cache makes the next getConformations search the new molecule.
		conformations = null;
	}

	/**
	 * @return the energyWindow
	 */
	public double getEnergyWindow() {
		return energyWindow;
	}

	/**
	 * @param energyWindow
	 *            the energyWindow to set
	 */
	public void setEnergyWindow(double energyWindow) {
		this.energyWindow = energyWindow;
	}

	/**
	 * @return the lowestEnergy
	 */
	public double getLowestEnergy() {
		return lowestEnergy;
	}

	/**
	 * @param lowestEnergy
	 *            the lowestEnergy to set
	 */
	public void setLowestEnergy(double lowestEnergy) {
		this.lowestEnergy = lowestEnergy;
	}

	/**
	 * @return the countlimit
	 */
	public int getCountlimit() {
		return countLimit;
	}

	/**
	 * @param countlimit
	 *            the countlimit to set
	 */
	public void setCountlimit(int countlimit) {
		this.countLimit = countlimit;
	}

	/**
	 * @return the automatic
	 */
	public boolean isAutomatic() {
		return automatic;
	}

	/**
	 * @param automatic
	 *            the automatic to set
	 */
	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}

	/**
	 * @return the forcefield
	 */
	public ForceField getFf() {
		return ff;
	}

	/**
	 * @param forcefield
	 *            the forcefield to set
	 */
	public void setFf(ForceField forcefield) {
		this.ff = forcefield;
	}

	/**
	 * @param ffName
	 *            the forcefield name to set
	 */
	public void setFf(String ffName) {
		this.ffNAme = ffName;
	}

	/**
	 * @return the structueStream
	 */
	public StructureStream getStructueStream() {
		return ss;
	}

	/**
	 * @param structueStream
	 *            the structueStream to set
	 */
	public void setStructureStream(StructureStream structueStream) {
		this.ss = structueStream;
	}

	/**
	 * Command-line driver. It reads options into the plugin, takes the remaining arguments as
	 * molecule files, and for each molecule runs the search on a new thread while writing
	 * conformations as SDF to standard output or to one file per molecule. A missing value after
	 * an option makes args[i] throw ArrayIndexOutOfBoundsException, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static void main(String[] args) throws PluginException {

		// Only forwarded to cm.setSpeedLevel once cm exists.
		int speedLevel = 0;

		ConformationPlugin cp = new ConformationPlugin();
		String usage = "Usage:\nConformationPlugin [options] <input_molecule>\n\toptions are:\n"
				+ " General options:\n"
				+ "\t-v               "
				+ "\t:\tincrease verbose level\n"
				+ "\t-help           "
				+ "\t:\tPrint this help message\n"
				+ "\t-o <filename>\t\t"
				+ ":\toutput file in SDF format\n"
				+ "\t-ci <filename>\t\t"
				+ ":\tthe structures are taken from file \"filename\", no simulation\n"
				+ "\t-mc <num>       "
				+ "\t:\tmaximum number of conformations\n"
				+ "\t-timelimit <num>"
				+ "\t:\ttime limit in seconds\n"
				+ " Selection options:\n"
				+ "\t-raw        \t\t"
				+ ":\tno selection, results trajectory\n"
				+ "\t-matchlimit <num>"
				+ "\t:\tthe RMS limit between resulting conformations is num\n"
				+ "                           If -raw is set use simple pairwise fit\n"
				+ "\t-energywindow <num>"
				+ "\t:\tSet the energy window for allowed conformations or conformers\n"
				+ "\t-opt\t    \t\t"
				+ ":\toptimize, results conformers\n"
				+ "\t-countlimit <num>"
				+ "\t:\tSet the starting limit of the number of structures to evaluate\n"
				+ "\t-auto           "
				+ "\t:\tAdjust count limit automatically\n"
				+ " Simulation options\n"
				+ "\t-dt              "
				+ "\t:\tStep size in femtoseconds\n"
				+ "\t-T <num>          "
				+ "\t:\tSimulation temperature in Kelvin is num\n"
				+ "\t-dc             "
				+ "\t:\tdisable cooling, the default is enable intenal coordinate cooling\n"
				+ "\t-ric"
				+ "\t\t       "
				+ "\t:\tUse redundant internal coordinates for cooling instead of non-redundant natural internals\n"
				+ "\t-ff [mmff94|cxn]"
				+ "\t:\tForcefield: use MMFF94 or BeldeTia version of the DREIDING forcefield\n"
				+ "\t\t\t\t\t\t\t"
				+ "The default is MMFF94\n"
				+ "\t-log <logfile>\t\t"
				+ ":\tPrint a log summary about the computations in logfile";

		String outname = null;

		// Default values
		cp.setEnergyWindow(Double.POSITIVE_INFINITY);
		// raw is still false here, so no 5.0e-4 scaling is applied yet.
		cp.setMatchLimit(cp.matchLimit);
		cp.setCountlimit(cp.countLimit);
		// 120 seconds, stored as 120000 ms.
		cp.setTimeLimit(120);		
		Vector<String> argV = new Vector<String>();
		// Options that take a value advance i past it. Any argument that is not an option is kept
		// as an input file name.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("-matchlimit")) {
				i++;
				cp.matchLimit = Double.parseDouble(args[i]);
			} else if (arg.equals("-mc")) {
				i++;
				cp.setMaxNumberOfConformations(Integer.parseInt(args[i]));
			} else if (arg.equals("-v")) {
				cp.verboseLevel++;
			} else if (arg.equals("-dc")) {
				cp.setCoolinternals(false);
			} else if (arg.equals("-ric")) {
				cp.setNaturals(false);
			} else if (arg.equals("-help")) {
				System.err.println(usage);
				System.exit(0);
			} else if (arg.equals("-auto")) {
				cp.setAutomatic(true);
			} else if (arg.equals("-countlimit")) {
				i++;
				cp.setCountlimit(Integer.parseInt(args[i]));
				cp.setSetCount(true);
			} else if (arg.equals("-T")) {
				i++;
				cp.setTemperature(Double.parseDouble(args[i]));
			} else if (arg.equals("-dt")) {
				i++;
				cp.setTimestep(Double.parseDouble(args[i]));
			} else if (arg.equals("-energywindow")) {
				i++;
				cp.setEnergyWindow(Double.parseDouble(args[i]));
			} else if (arg.equals("-opt")) {
				// -opt and -raw exclude each other whichever comes first, and the second one
				// throws.
				if (cp.isRaw()) {
					System.err.println("Ambigous options -raw and -opt.");
					throw new PluginException("Ambigous options.");
				}
				cp.setOpt(true);
			} else if (arg.equals("-raw")) {
				if (cp.isOpt()) {
					System.err.println("Ambigous options -raw and -opt.");
					throw new PluginException("Ambigous options.");
				}
				cp.setRaw(true);
			} else if (arg.equals("-o")) {
				i++;
				outname = args[i];
			} else if (arg.equals("-ci")) {
				i++;
				cp.setConformationInput(args[i]);
				// Marks that structures come from a file, so the run may go ahead with no input
				// molecule.
				cp.setHasconformations(true);
			} else if (arg.equals("-timelimit")) {
				i++;
				long timeLimit = Long.parseLong(args[i]);
				cp.setTimeLimit(timeLimit);
			} else if (arg.equals("-speed")) {
				i++;
				speedLevel = Integer.parseInt(args[i]);
			} else if (arg.equals("-ff")) {
				i++;
				String ff = args[i];
				// Any other force field name is ignored and the previous choice stays.
				if (ff.equalsIgnoreCase("mmff94"))
					cp.ffNAme = "mmff94";
				else if (ff.equalsIgnoreCase("cxn"))
					cp.ffNAme = "cxn";
			} else if (arg.equals("-log")) {
				i++;
				cp.setLog(args[i]);
				cp.logfile = args[i];
			} else {
				argV.addElement(args[i]);
			}

		}
		args = new String[argV.size()];
		args = argV.toArray(args);
		// The stored limit is passed through setMatchLimit once, after all options are read, so
		// in raw mode it is multiplied by 5.0e-4 a single time.
		cp.setMatchLimit(cp.matchLimit);
		// Nothing to do without input files or a -ci file, so only the usage text is printed.
		if ((args.length == 0) && ((cp.hasConformations() == false))) {
			System.err.println(usage);
			return;
		}

		ConformationStream css = null;
		if (cp.getConformationInput() != null) {
			css = new ConformationStream(new MoleculeLoader(
					cp.getConformationInput()));
			try {
				ForceField ff;
				// With a conformation file the force field is created up front, since no MD will
				// produce structures.
				if (cp.ffNAme.equals("mmff94"))
					ff = new MMFF94();
				else
					ff = new Dreiding();
				cp.setFf(ff);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		MoleculeLoader ml = null;
		if (args != null && args.length > 0) {
			ml = new MoleculeLoader(args);

		}
		int count = 0;
		long timeStart = 0;
		long timeFinish = 0;

		// The count == 0 test lets the body run once even without a loader, which is the -ci only
		// case.
		while (count == 0 || ml != null && ml.hasNext()) {
			
			try {
				if (cp.getLog() != null) {
					cp.getLog()
							.write("====================================================================================\n");
					cp.getLog().write("Next run is for molecule #" + count+"\n");
					cp.getLog().flush();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}

			timeStart = System.currentTimeMillis();
			// count is raised before reading, so the log line above says "#0" for the first
			// molecule while its output file gets the suffix "_1.sdf".
			count++;
			Molecule mol = null;
			if (ml != null) {
				mol = ml.next();
				// A rejected molecule is skipped after count was raised, so its number is not
				// reused.
				if (!cp.ConformationPluginMolCheck(mol)) {
					System.err
							.println("Molecule does not match criteria, read next.");
					continue;
				}

				// Empty molecules, and molecules whose fragment count is not 1 unless the force
				// field is MMFF94, are skipped as well.
				if (mol == null
						|| mol.isEmpty()
						|| (mol.getFragCount(1) != 1 && !cp.ffNAme
								.equalsIgnoreCase("mmff94"))) {
					continue;
				}
				cp.setInputMolecule(mol);
			}
			try {
				if (cp.getFf() == null) {
					if (cp.ffNAme == "mmff94")
						cp.setFf(new MMFF94());
					else
						cp.setFf(new Dreiding());

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (css != null)
				cp.setStructureStream(css);

			if (cp.getVerboseLevel() > 0) {
				System.err.println("Set match limit to " + cp.matchLimit);
				System.err.println("Set count limit to " + cp.countLimit);
				System.err.println("Counter automata: " + cp.automatic);
				System.err.println("Set speed level to " + speedLevel);
				System.err.println("Forcefield class is:"
						+ cp.getFf().getClass().getName());
			}

			// The search runs on its own thread so this thread can keep writing output while cm
			// fills up.
			Thread cpThread = new Thread(new RunClass(cp));
			cpThread.start();

			MolExporter me = null;
			// Without -o everything goes to standard output. With -o each molecule gets its own
			// "<name>_<count>.sdf" file.
			if (outname == null) {
				try {
					me = new MolExporter(System.out, "sdf");
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					me = new MolExporter(new FileOutputStream(outname + "_"
							+ count + ".sdf"), "sdf");
				} catch (MolExportException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (cp.getVerboseLevel() > 0) {
				if (outname == null) {
					System.err
							.println("Output results to standard output.");
				} else {
					System.err.println("Output results to " + outname + "_"
							+ count + ".sdf");
				}
			}

			while (!cpThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!cpThread.isAlive()) {
					break;
				} else {
					System.exit(-1);
				}
			}

			int cmCount = 0;

			// Waits until run() on the worker thread has created the match object. Until then
			// there is nothing to poll. If run() ends without creating it, the molecule is skipped.
			while (cp.cm == null && cpThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// run() ended without building cm, so the file opened for this molecule is closed and
			// the loop goes on with the next molecule.
			if (cp.cm == null) {
				if (outname != null && me != null) {
					try {
						me.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				count++;
				continue;
			}

			// The speed level can only be set once cm exists, which the wait above ensures.
			if (cp.cm != null) {
				System.err.println("Call cp.cm.setSpeedLevel(" + speedLevel
						+ ").");
				cp.cm.setSpeedLevel(speedLevel);
			}

			// Write out the conformations found so far while the calculation runs
			while (cpThread.isAlive()) {

				// Each pass sleeps 1000 ms before fetching and 990 ms after, so conformations are
				// written roughly every two seconds while the thread is alive.
				if (cp.cm != null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Molecule[] confs = cp.cm.getRemainingConformations();
					if (confs.length > 0) {
						for (int i = 0; i < confs.length; i++) {
							try {
								Molecule m = confs[i];
								String ePKey = cp.cm.getEnergyPropertyKey();
								if (ePKey == null)
									ePKey = "ForceField Energy";
								if (cp.getVerboseLevel() > 0)
									System.err.print(".");
								me.write(m);
							} catch (MolExportException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				try {
					Thread.sleep(990);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Once the thread has ended, one last fetch writes whatever cm still returns.
			Molecule[] confs = cp.cm.getRemainingConformations();

			try {
				String mName = "Null";
				if (mol != null)
					mName = mol.getName();
				for (int i = 0; i < confs.length; i++) {
					Molecule m = confs[i];
					me.write(m);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (MolExportException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only a file exporter is closed; standard output stays open for the next molecule.
			if (outname != null && me != null) {
				try {
					me.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Elapsed time covers reading, searching and writing for this molecule.
			timeFinish = System.currentTimeMillis();
			if (cp.getLog() != null) {
				try {
					cp.getLog().write(
							"Elapsed time is:" + (timeFinish - timeStart)
									+ " ms.\n");
					cp.getLog()
							.write("====================================================================================\n");
					cp.getLog().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lazy entry point for all result getters. While conformations is null, each call runs the
	 * full search again.
	 */
	public Molecule[] getConformations() throws PluginException {
		if (conformations == null)
			run();
		return conformations;
	}

	/**
	 * Also stores the length in conformationCount, which bounds ResultIterator.
	 */
	public int getConformationCount() throws PluginException {
		if (getConformations() == null)
			return 0;
		else {
			this.conformationCount = getConformations().length;
			return conformationCount;
		}
	}

	/**
	 * Call setRaw first. For raw mode the value is stored times 5.0e-4, so 0.5 becomes 2.5e-4,
	 * while without raw it is stored unchanged.
	 */
	public void setMatchLimit(double matchLimit) {
		this.matchLimit = matchLimit;
		if (isRaw()) {
			this.matchLimit *= 5.0e-4;
		}
	}

	public double getMatchLimit() {
		return matchLimit;
	}

	public Molecule[] getResultMolecules() throws PluginException {
		return getConformations();
	}

	/**
	 * Callable entry point. It returns run()'s boolean result boxed as the Object.
	 */
	public Object call() throws Exception {
		return run();
	}

	public void setOpt(boolean b) {
		opt = b;
	}

	public boolean isOpt() {
		return opt;
	}

	public void setHasconformations(boolean hasconformations) {
		this.hasConformations = hasconformations;
	}

	public boolean hasConformations() {
		return hasConformations;
	}

	public void setConformationInput(String conformationInput) {
		this.conformationInput = conformationInput;
	}

	public String getConformationInput() {
		return conformationInput;
	}

	public void setCanceller(Canceller canceller) {
		this.canceller = canceller;
	}

	public Canceller getCanceller() {
		return canceller;
	}

	/**
	 * Also forwarded when cm already exists, so a change made during a run reaches the live
	 * selection.
	 */
	public void setMaxNumberOfConformations(int maxNumberOfConformations) {
		this.maxNumberOfConformations = maxNumberOfConformations;
		if (cm != null) {
			cm.setMaxNumberOfConformations(maxNumberOfConformations);
		}
	}

	public int getMaxNumberOfConformations() {
		return maxNumberOfConformations;
	}

	/**
	 * Takes seconds and stores milliseconds, so 120 becomes 120000. An argument of -1 (or -1000)
	 * instead stores a very large limit and sets noTimeLimit, so run() installs no timeout
	 * canceller.
	 */
	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit * 1000;
		if (timeLimit == -1 || timeLimit == -1000) {
			this.timeLimit = 4611686018427387903L;
			noTimeLimit = true;
		}
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	/**
	 * @return the raw
	 */
	public boolean isRaw() {
		return raw;
	}

	/**
	 * @param raw
	 *            the raw to set
	 */
	public void setRaw(boolean raw) {
		this.raw = raw;
	}

	/**
	 * @return the coolinternals
	 */
	public boolean isCoolinternals() {
		return coolinternals;
	}

	/**
	 * @param coolinternals
	 *            the coolinternals to set
	 */
	public void setCoolinternals(boolean coolinternals) {
		this.coolinternals = coolinternals;
	}

	/**
	 * @return the verboseLevel
	 */
	public int getVerboseLevel() {
		return verboseLevel;
	}

	/**
	 * @param verboseLevel
	 *            the verboseLevel to set
	 */
	public void setVerboseLevel(int verboseLevel) {
		this.verboseLevel = verboseLevel;
	}

	/**
	 * @return the natural
	 */
	public boolean isNaturals() {
		return naturals;
	}

	/**
	 * @param natural
	 *            the natural to set
	 */
	public void setNaturals(boolean natural) {
		this.naturals = natural;
	}

	/**
	 * @return the countLimit
	 */
	public int getCountLimit() {
		return countLimit;
	}

	/**
	 * @param countLimit
	 *            the countLimit to set
	 */
	public void setCountLimit(int countLimit) {
		this.countLimit = countLimit;
	}

	/**
	 * @return the temperature
	 */
	public double getTemperature() {
		return temperature;
	}

	/**
	 * @param temperature
	 *            the temperature to set
	 */
	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	/**
	 * @return the timestep
	 */
	public double getTimestep() {
		return timestep;
	}

	/**
	 * @param timestep
	 *            the timestep to set
	 */
	public void setTimestep(double timestep) {
		this.timestep = timestep;
	}

	/**
	 * @return the Termostat
	 */
	public int getTermostat() {
		return termostat;
	}

	/**
	 * @param Termostat
	 *            the Termostat to set
	 */
	public void setTermostat(int termostat) {
		this.termostat = termostat;
	}

	public FileWriter getLog() {
		return log;
	}

	/**
	 * Opens the file with FileWriter, which replaces any existing content. If opening fails, the
	 * previous writer stays in place, and when there was none, logging is skipped.
	 */
	public void setLog(String logName) {
		try {
			this.log = new FileWriter(logName);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return the setCount
	 */
	public boolean isSetCount() {
		return setCount;
	}

	/**
	 * @param setCount
	 *            the setCount to set
	 */
	public void setSetCount(boolean setCount) {
		this.setCount = setCount;
	}

	/**
	 * "structure" and "structures" both return the single conformation at index. That triggers the
	 * search on first use and throws ArrayIndexOutOfBoundsException for an index outside the
	 * result.
	 */
	public Object getResult(Object type, int index) throws PluginException {

		String typestr = type.toString();
		// "structures" gives one conformation an index (see getResultCount).
		if (typestr.equalsIgnoreCase("structure")
				|| typestr.equalsIgnoreCase("structures"))
			return getStructure(index);
		if (typestr.equalsIgnoreCase("count"))
			return new Integer(getStructureCount());
		if (typestr.equalsIgnoreCase("hasvalidconformer"))
			return new Boolean(hasValidConformer());
		throw new PluginException("Unknown type: " + type);
	}

	/**
	 * True when the search yields at least one conformation, which may start the search.
	 */
	private boolean hasValidConformer() throws PluginException {
		return getStructureCount() > 0;
	}

	private int getStructureCount() throws PluginException {
		return getConformationCount();
	}

	private Object getStructures() throws PluginException {
		return getConformations();
	}

	private Object getStructure(int index) throws PluginException {
		return getConformations()[index];
	}

	public Object[] getResultTypes() {
		return types;
	}

	/**
	 * This method and every override below it down to isMsCalc only pass the call on to
	 * CalculatorPlugin, so the inherited behaviour applies.
	 */
	public boolean isLicensed() {
		return super.isLicensed();
	}

	public void setLicenseEnvironment(String environment) {
		super.setLicenseEnvironment(environment);
	}

	protected void checkType(String type, String[] types)
			throws PluginException {
		super.checkType(type, types);
	}

	public void setProgressMonitor(MProgressMonitor pmon) {
		super.setProgressMonitor(pmon);
	}

	public Molecule setMolecule(Molecule mol, boolean clone)
			throws PluginException {
		return super.setMolecule(mol, clone);
	}

	public Molecule setMolecule(Molecule mol, boolean clone, boolean st)
			throws PluginException {
		return super.setMolecule(mol, clone, st);
	}

	protected Molecule setMolecule(Molecule mol, boolean clone, boolean st,
			boolean setNumber) throws PluginException {
		return super.setMolecule(mol, clone, st, setNumber);
	}

	protected boolean setAtomIndexMap(int[] indexMap) {
		return super.setAtomIndexMap(indexMap);
	}

	protected int[] getAtomIndexMap() {
		return super.getAtomIndexMap();
	}

	protected List<HydrogenData> getExplicitHydrogenData(Molecule mol,
			int atomNo) {
		return super.getExplicitHydrogenData(mol, atomNo);
	}

	protected Molecule createModifiedInputMolecule(Molecule mol)
			throws PluginException {
		return super.createModifiedInputMolecule(mol);
	}

	public int getInputMolDim() {
		return super.getInputMolDim();
	}

	public Molecule getCalcMolecule() {
		return super.getCalcMolecule();
	}

	protected Molecule createStandardizedMolecule(Molecule mol, boolean st)
			throws PluginException {
		return super.createStandardizedMolecule(mol, st);
	}

	protected Molecule createStandardizedMolecule(Molecule mol)
			throws PluginException {
		return super.createStandardizedMolecule(mol);
	}

	protected Molecule getMainMolecule(Molecule mol) throws PluginException {
		return super.getMainMolecule(mol);
	}

	protected Molecule getDisplayMolecule() throws PluginException {
		return super.getDisplayMolecule();
	}

	public boolean handlesMultiFragmentMolecules() {
		return super.handlesMultiFragmentMolecules();
	}

	protected boolean isMsCalc() {
		return super.isMsCalc();
	}

	/**
	 * Defaults differ from the field defaults: raw and auto are on, diversity is 0.5 (stored as
	 * 2.5e-4 because setRaw runs first), the time limit is 120 s, and at most 400 conformations
	 * are kept. Optimization is on only for a value above -1. A log file is always opened,
	 * "confp.log" when no name is given.
	 */
	public void setParameters(Properties params) throws PluginException {
		setRaw(params.getProperty("raw", "true").equalsIgnoreCase("true"));

		setTemperature(Double
				.parseDouble(params.getProperty("temperature", "1500")));

		setTimestep(Double.parseDouble(params.getProperty("timestep", "1.5")));

		setTimeLimit(Long.parseLong(params.getProperty("timelimit", "120")));

		setFf(params.getProperty("forcefield", "mmff94"));

		setOpt(Integer.parseInt(params.getProperty("optimization", "-1")) > (-1));

		// Hydrogenation will always execute.(?)
		
		if("false".equals(params.getProperty("prehydrogenize", "true"))) {
			System.err.println("Forcefield based modeling with no hydrogens is not implemented yet.");
		}
		if ("true".equals(params.getProperty("saveconfdesc", "false"))) {
			System.err
					.println("Saving conformations as conformer descriptor is not implemented yet.");
		}

		setMatchLimit(Double
				.parseDouble(params.getProperty("diversity", "0.5")));

		setLog(params.getProperty("log", "confp.log"));

		if (params.getProperty("auto", "true").equalsIgnoreCase("true"))
			setAutomatic(true);
		else
			setAutomatic(false);

		setCoolinternals(true);
		setNaturals(true);

		setMaxNumberOfConformations(Integer.parseInt(params.getProperty(
				"maxconformations", "400")));

		if (params.getProperty("energywindow", "Infinity") == "Infinity") {
			setEnergyWindow(Double.POSITIVE_INFINITY);
		} else {
			setEnergyWindow(Double.parseDouble(params.getProperty(
					"energywindow", "5.0")));
		}

		setVerboseLevel(Integer.parseInt(params.getProperty("verbose", "0")));
	}

	public double getpH() {
		return super.getpH();
	}

	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
	}

	public boolean isOK() {
		return super.isOK();
	}

	public String getErrorMessage() {
		return super.getErrorMessage();
	}

	public String getWarningMessage() {
		return super.getWarningMessage();
	}

	public String getRemark() {
		return super.getRemark();
	}

	public String getTypeString(Object type) {
		return super.getTypeString(type);
	}

	public int getResultDomain(Object type) {
		return 4;
	}

	public boolean canRepeat() {
		return super.canRepeat();
	}

	/**
	 * For "structures" the count comes from getConformationCount, which can run the whole search.
	 * Any exception there is reported as zero results.
	 */
	public int getResultCount(Object type) {
		String typestr = type.toString();
		if (typestr.equalsIgnoreCase("structures")) {

			try {
				System.err.println("ConformationPlugin called. "
						+ this.getConformationCount());
				return this.getConformationCount();
			} catch (Exception e) {
				return 0;
			}
		} else {
			return super.getResultCount(type);
		}
	}

	public String getResultAsString(Object type, int index, Object result)
			throws PluginException {
		return super.getResultAsString(type, index, result);
	}

	public String getResultsAsString(Object type, int index, Object result)
			throws PluginException {
		return super.getResultsAsString(type, index, result);
	}

	public int getResultAsRGB(Object type, int index, Object result)
			throws PluginException {
		return super.getResultAsRGB(type, index, result);
	}

	public long getResultsAsRGB(Object type, int index, Object result)
			throws PluginException {
		return super.getResultsAsRGB(type, index, result);
	}

	public boolean isNegligibleResult(Object type, int index, Object result)
			throws PluginException {
		return super.isNegligibleResult(type, index, result);
	}

	/**
	 * "structure" parses arg as the index into the conformations. "structures" returns the whole
	 * array, and the remaining types match the index-based getResult.
	 */
	public Object getResult(Object type, String arg) throws PluginException {

		String typestr = type.toString();

		if (typestr.equalsIgnoreCase("structure")) {
			return this.getConformations()[Integer.parseInt(arg)];
		}

		if (typestr.equalsIgnoreCase("structures"))
			return getStructures();
		if (typestr.equalsIgnoreCase("count"))
			return new Integer(getStructureCount());
		if (typestr.equalsIgnoreCase("hasvalidconformer"))
			return new Boolean(hasValidConformer());
		throw new PluginException("Unknown type: " + type);

	}

	public Molecule getResultMolecule() throws PluginException {
		return super.getResultMolecule();
	}

	/**
	 * The iterator reads conformationCount when hasNext is called, and by then
	 * getConformationCount in the same expression has already run the search and refreshed the
	 * count.
	 */
	public PluginMDocSource getResultSource() throws PluginException {
		return new PluginMDocSource(new ResultIterator(),
				this.getConformationCount());
	}

	public int getResultDomain() {
		return 4;
	}

	/**
	 * Same count as getConformationCount, with zero instead of an exception when the search fails.
	 */
	public int getResultCount() {
		try {
			return this.getConformationCount();
		} catch (PluginException e) {
			return 0;
		}
	}

	public Object getResult(int index) throws PluginException {
		return this.getConformations()[index];
	}

	public Object getResult(String arg) throws PluginException {
		return super.getResult(arg);
	}

	/**
	 * A "structure" result is returned as SDF text made by toFormat. "count" is returned as a
	 * decimal string.
	 */
	public String getResultAsString(int index, Object infotype)
			throws PluginException {
		System.err.println("ConformationPlugin called.");
		String typestr = infotype.toString();
		if (typestr.equalsIgnoreCase("structure"))
			return this.getConformations()[index].toFormat("sdf");
		if (typestr.equalsIgnoreCase("count"))
			return this.getConformationCount() + "";
		throw new PluginException("Unknown type: " + infotype);
	}

	public String getResultsAsString(int index, Object infotype)
			throws PluginException {
		return super.getResultsAsString(index, infotype);
	}

	public int getResultAsRGB(int index, Object infotype)
			throws PluginException {
		return super.getResultAsRGB(index, infotype);
	}

	public long getResultsAsRGB(int index, Object infotype)
			throws PluginException {
		return super.getResultsAsRGB(index, infotype);
	}

	/**
	 * From here to finalize the overrides again only pass the call on to CalculatorPlugin.
	 */
	public void standardize(Molecule mol) {
		super.standardize(mol);
	}

	public boolean isMultiThreadedRunEnabled() {
		return super.isMultiThreadedRunEnabled();
	}

	protected boolean restoreExplicitHydrogens(Molecule tmpmol) {
		return super.restoreExplicitHydrogens(tmpmol);
	}

	protected void setKeepHydrogens(Properties params) {
		super.setKeepHydrogens(params);
	}

	protected void arrangeHydrogenIncerments(Molecule currentMolecule,
			int moleculeIndex, String key, double delta) {
		super.arrangeHydrogenIncerments(currentMolecule, moleculeIndex, key,
				delta);
	}

	protected Molecule getOriginalMolecule() {
		return super.getOriginalMolecule();
	}

	public int hashCode() {
		return super.hashCode();
	}

	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return super.toString();
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Walks the cached conformations from index 0 up to conformationCount and wraps each one with
	 * getDocument. Past the end, next() returns null instead of throwing.
	 */
	private class ResultIterator implements Iterator {

		public ResultIterator() {
			currentCount = 0;
		}

		public boolean hasNext() {
			return currentCount < conformationCount;
		}

		public Object next() {
			return hasNext() ? getDocument(conformations[currentCount++])
					: null;
		}

		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException(
					"Element removal is not supported.");
		}

		private int currentCount = 0;
	}

	/**
	 * @return the ffNAme
	 */
	public String getFfNAme() {
		return ffNAme;
	}

	/**
	 * @return the cm
	 */
	public ConformationMatch getCm() {
		// Read by main on its own thread while run() creates and fills the object on the search
		// thread.
		return cm;
	}

}
