package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Molecular Dynamics plugin.
 * <p>
 * The following types can be specified:
 * <p>
 * <table border="1" width="100%" cellpadding="3" cellspacing="0">
 *   <tr align="center" valign="top">
 *     <td><b>Type</b></td><td><b>Description</b></td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>structure</td><td>Returns a single conformer.</td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>structures</td><td>Returns all generated conformers.</td>
 *   </tr>
 *   <tr align="center" valign="top">
 *     <td>count</td><td>Returns the number of conformers in the array.</td>
 *   </tr>
 * </table>
 *
 * <br>Plugin parameters:
 * <br><b>stepno</b> (Number of simulation steps)
 * <br><b>steptime</b> (Elapsed time during a single simulation step, fs)
 * <pre>&lt;param name="steptime" value="1"&gt;
 * &lt;param name="steptime" value="0.1"&gt;</pre>
 * <br><b>forcefield</b> (Force field type that the minimization is based on)
 * <pre>&lt;param name="forcefield" value="dreiding"&gt; Universal force field
 * &lt;param name="forcefield" value="mmff94"&gt;   MMFF94 force field
 * &lt;param name="forcefield" value="amber"&gt;  AMBER force field</pre>
 * <br><b>integrator</b> (Algorithm used for the numerical time integration)
 * <pre>&lt;param name="integrator" value="velocityverlet"&gt; Velocity Verlet
 * &lt;param name="integrator" value="beeman"&gt; Beeman algotithm</pre>
 * <br><b>savestart</b>
 * <pre>&lt;param name="savestart" value="10"&gt;
 * &lt;param name="savestart" value="50.5"&gt;</pre>
 * <br><b>samplinginterval</b>
 * <pre>&lt;param name="samplinginterval" value="3"&gt;
 * &lt;param name="samplinginterval" value="1.5"&gt;</pre>
 * <br><b>temperature</b> (initial temperature)
 * <pre>&lt;param name="temperature" value="300"&gt;
 * &lt;param name="temperature" value="823"&gt;</pre>
 * <br><b>display</b>
 * <pre>&lt;param name="display" value="animation"&gt; Frames are displayed as animation.
 * &lt;param name="display" value="multiple"&gt;  Frames are displayed on multiples panels.</pre>
 *
 * <br>Example 1:
 * <br>Print the first conformation
 * <pre>&lt;marvin id="molecule"&gt;P-1.mrv
 *
 * Plugin Param="forcefield" value="universal"
 * Plugin Param="stepno" value="1000"
 * Plugin Param="steptime" value="0.1"
 * Plugin Param="savestart" value="10"
 * Plugin Param="samplinginterval" value="1.5"
 * Plugin Param="temperature" value="300"
 * Plugin Param="integrator" value="velocityverlet"
 *
 * Plot type="pre" color="#0000FF"
 * molecule.getMolecularDynamics("structure",0).getMol("mrv")</pre>
 *
 * <br>Example 2:
 * <br>Print the third conformation
 * <pre>&lt;marvin id="molecule"&gt;P-1.mrv
 * Plugin type="structures"
 * Plugin Param="forcefield" value="universal"
 * Plugin Param="stepno" value="1000"
 * Plugin Param="steptime" value="0.1"
 * Plugin Param="savestart" value="10"
 * Plugin Param="samplinginterval" value="1.5"
 * Plugin Param="temperature" value="300"
 * Plugin Param="integrator" value="velocityverlet"
 * Plugin Param="display" value="multiple"
 * molecule.getMolecularDynamics().getMol(2,"mrv")</pre>
 */
@PublicAPI
public class MolecularDynamicsPlugin extends CalculatorPlugin {

    /**
     * Accepted values for the "type" parameter; each comma-separated token is validated against
     * this list in setParameters.
     */
    private static String[] TYPE_RANGE = new String[] {
        "structure", "structures", "count"
    };

    /**
     * Iterator for the structures array.
     */
    private class ResultIterator implements Iterator {

        /**
         * Returns <code>true</code> if there is another conformer to return,
         * <code>false</code> otherwise.
         */
        public boolean hasNext() {
            // Relies on the plugin's frame counters, so every iterator created after run() shares
            // one simulation and one position in it.
            return hasNextStructure();
        }

        /**
         * Returns the next conformer.
         */
        public Object next() {
            try {
                // Past the last frame this returns null instead of throwing, unlike the usual
                // Iterator contract.
                return hasNext() ? (Object)getDocument(getNextStructure()) : null;
            } catch (PluginException ex) {
                // A calculation failure while advancing the simulation surfaces to the caller only
                // as a NoSuchElementException, and the original cause is dropped.
                throw new NoSuchElementException();
            }
        }

        /**
         * Unimplemented method.
         */
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    /**
     * Source for the structures array. Returns an iterator using a ResultIterator.
     */
    private static class ResultSource extends PluginMDocSource {

        public ResultSource(Iterator iterator, int maxCount) {
            super(iterator, maxCount);
        }

        /**
         * Returns the next frames energy as its label.
         */
        public String getDocLabel(int k, MDocument doc) {
            Molecule mol = (Molecule)doc.getMainMoleculeGraph();
            // The label rounds the "Energy" property to two decimals, e.g. 12.3456 gives 12.35.
            // Parsing throws if a frame has no numeric "Energy" property.
            return "Frame: "+ (k+1) + "  Energy: " + Math.rint(Double.parseDouble(mol.getProperty("Energy")) * 100)/100
               + " kcal/mol " + mol.getComment();
        }
    }

    /**
     * Until setParameters supplies "type", only the single-conformer result is returned.
     */
    private Object[] types = new Object[] {"structure"};

    private MolecularDynamics md = null;
    private ArrayList framesList = null;
    private boolean firstStep = true;
    private int currentFrameNumber = 0;
    /**
     * Computed in run(); it is both the result count and the limit on generated frames.
     */
    private int totalFrameNumber = 0;
    /**
     * Sampling times are measured in the same units as stepNumber * getTimeStep(), as in the
     * frame-count formula in run().
     */
    private double samplingStartTime = 0;
    private double samplingInterval = 10;
    private int stepNumber = 1000;

    private MProgressMonitor progressMonitor = null;

    public MolecularDynamicsPlugin() {
        md = new MolecularDynamics();
    }

    /**
     * Sets the force field used to calculate the potential energy during
     * the molecular dynamics simulations.
     * @param forcefield The force field to be used.
     *      It can be <code>dreiding</code> (default), <code>mmff94</code>
     *      or <code>amber</code>.
     */
    public void setForceField(String forcefield) {
        if (forcefield.equalsIgnoreCase("mmff94")) {
            // Once MMFF94 has been chosen, multi-fragment input stays enabled for this instance,
            // because switching to another force field never clears the flag.
            handlesMultiFragment = true;
        }
        md.setForceField(forcefield);
    }

    /**
     * Sets the algorithm used for the numerical time integration.
     * @param integrator The integrator to be used.
     *       It can be <code>velocityverlet</code> (default) or <code>beeman</code>.
     */
    public void setIntegrator(String integrator) {
        md.setIntegrator(integrator);
    }

    /**
     * Sets the total number of simulation steps.
     */
    public void setStepNumber(int stepno) {
        stepNumber = stepno;
        md.setStepNo(stepno);
    }

    /**
     * Sets the time span during a singe simulation step.
     * @param timestep Time span to set (fs).
     */
    public void setStepTime(double timestep) {
        // The simulation engine takes the time step as a string, so the double is converted here.
        md.setTimeStep(Double.toString(timestep));
    }

    /**
     * Sets the the initial temperature of the simulation.
     * @param temperature to set (K).
     */
    public void setInitialTemperature(double temperature) {
        md.setTemperature(temperature);
    }

    /**
     * Sets the time when the first sample of the simulation is saved.
     * @param sampstart time.
     */
    public void setSamplingStart(double sampstart) {
        samplingStartTime = sampstart;
    }

    /**
     * Sets the time interval between sample saves during the simulation.
     * @param sampinterval spacing between conformations.
     */
    public void setSamplingInterval(double sampinterval) {
        samplingInterval = sampinterval;
    }


    /**
     * Sets the centering of the molecule.
     */
    public void setCenterMolecule(boolean centerMolecule) {
        md.setCenterMolecule(centerMolecule);
    }

    /**
     * Sets the progress monitor for this calculation.
     * @param pmon <code>ProgressMonitor</code> dialog that displays progress
     * @see MProgressMonitor
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }

    /**
     * Returns the product name "Conformation Plugin Group" for license checking.
     */
    public String getProductName() {
        return "Conformation Plugin Group";
    }

    /**
     * Sets molecular dynamic parameters.
     */
    public void setParameters(Properties params) throws PluginException {
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i] = token;
            }
        }
        // Centering is switched on every time parameters are applied, overriding any earlier
        // setCenterMolecule(false).
        setCenterMolecule(true);
        setForceField(params.getProperty("forcefield", "dreiding"));
        setIntegrator(params.getProperty("integrator", "velocityverlet"));
        // Non-numeric values throw NumberFormatException here rather than PluginException.
        setStepNumber(Integer.valueOf(params.getProperty("stepno", "1000")).intValue());
        setStepTime(Double.valueOf(params.getProperty("steptime", "0.1")).doubleValue());
        setSamplingStart(Double.valueOf(params.getProperty("savestart", "0")).doubleValue());
        setSamplingInterval(Double.valueOf(params.getProperty("samplinginterval", "10")).doubleValue());
        setInitialTemperature(Double.valueOf(params.getProperty("temperature", "300")).doubleValue());
    }

    private boolean handlesMultiFragment = false;

    public boolean handlesMultiFragmentMolecules() {
        return handlesMultiFragment;
    }

    /**
     * Overrides <code>CalculatorPlugin.checkMolecule</code>.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    /**
     * Sets the input molecule. Molecules with fewer than 3 dimensions are cleaned in 3D first.
     * @param mol Molecule to be set.
     * @exception PluginException if the molecule is not valid.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        if (mol.getDim() < 3) {
            // The dynamics needs 3D coordinates, so 0D and 2D input is cleaned in place, which
            // changes the caller's molecule.
            mol.clean(3, "c3[prehydrogenize]");
        }
        try {
            md.setInputMolecule(mol);
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    /**
     * Performs the calculation.
     * @return <code>true</code> if the molecular dynamics is done correctly; <code>false</code> otherwise.
     */
    public boolean run() throws PluginException {
        checkLicense();
        try {
            md.InitMD();
            firstStep = true;
            currentFrameNumber = 0;
            framesList = null;
            // Expected frame count, e.g. 1000 steps * 0.1 fs = 100 fs, with start 10 and interval
            // 1.5, gives ceil(90 / 1.5) = 60. If the start is at or past the run length, the count
            // is zero or negative.
            totalFrameNumber = (int)Math.ceil((stepNumber * md.getTimeStep()  - samplingStartTime)/ samplingInterval);

            if (progressMonitor != null) {
                progressMonitor.initProgressMonitor("Calculating trajectories", 0, totalFrameNumber);
            }

            Molecule nextStepMol = null;
            framesList = new ArrayList();
            // The loop runs at least once when the start time is 0, so nextStepMol is never null
            // when the loop ends. With a start time beyond the run length, it keeps stepping with
            // no step limit.
            while (md.getElapsedTime() <= samplingStartTime) {
                // advance the simulation up to the sampling start time
                nextStepMol = md.NextStep();
            }
            // The frame at or just past the start time becomes frame 0. getNextStructure hands it
            // out on its first call instead of stepping again.
            framesList.add(nextStepMol.cloneMolecule());
            currentFrameNumber++;
            return true;
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    /**
     * Returns an array of conformers as its result.
     * @return <code>ResultSource</code> instance.
     */
    public PluginMDocSource getResultSource() throws PluginException {
        // Results are produced lazily: frames are simulated only as the iterator asks for them.
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    /**
     * @return The number of Frames in the trajectory file.
     */
    public int getStructureCount() {
        return totalFrameNumber;
    }

    /**
     * Returns the next conformer.
     * @return Conformer Molecule.
     */
    private Molecule getNextStructure() throws PluginException {
        try {
            // framesList is null before run(). Without that null check, the first call would skip
            // the saved frame.
            if (firstStep && framesList != null) {  //first frame was sampled at start
                firstStep = false;
                return (Molecule)framesList.get(0);
            } else {
                Molecule nextStepMol = null;
                // This steps until elapsed time reaches currentFrameNumber * interval, measured
                // from the sampling start, and it never goes past stepNumber.
                while (md.getCurrentStepNo() < stepNumber && md.getElapsedTime() < samplingStartTime + currentFrameNumber * samplingInterval) {
                    nextStepMol = md.NextStep();
                }
                if (nextStepMol == null) {
                    // If the loop did no work (the target time was already reached or the step
                    // limit was hit), it takes one step anyway so that each frame is a new state.
                    nextStepMol = md.NextStep();
                }
                // The engine may reuse its molecule between steps, so each stored frame is a
                // separate clone.
                nextStepMol = nextStepMol.cloneMolecule();
                framesList.add(nextStepMol);
                currentFrameNumber++;
                if (progressMonitor != null) {
                    progressMonitor.setProgressValue(currentFrameNumber);
                }
                return nextStepMol;
            }
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    /**
     * Checks whether there is a next conformer or not.
     * @return <code>true</code> if there is a next conformer; <code>false</code> otherwise.
     */
    private boolean hasNextStructure() {
        return (currentFrameNumber < totalFrameNumber);
    }

    private int getCurrentFrameNumber() {
        return currentFrameNumber;
    }

    /**
     * Returns a conformer with the specified index.
     * @param index of the conformer.
     * @return Conformer Molecule.
     */
    public Molecule getStructure(int index) throws PluginException {
        // Frames are generated in order, so asking for index n simulates every frame before it.
        // Earlier frames are cached in framesList and reused.
        while (getCurrentFrameNumber() <= index) {
            getNextStructure();
        }
        return (Molecule)framesList.get(index);
    }

    /**
     * Returns the conformer array.
     * @return Array of Molecules.
     */
    public Molecule[] getStructures() throws PluginException {
        while (getCurrentFrameNumber() < getStructureCount()) {
            getNextStructure();
        }

        // The array is sized by the expected count. If framesList holds more frames, toArray
        // allocates a larger array instead.
        Molecule[] frames = new Molecule[getStructureCount()];
        framesList.toArray(frames);
        return frames;
    }

    /**
     * Gets the returnable types for this calculation.
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Gets the domain of a result type.
     */
    public int getResultDomain(Object type) {
        // Every result type reports domain 4.
        return 4;
    }

    /**
     * Returns the number of results of a given type.
     */
    public int getResultCount(Object type) {
        String typestr = type.toString();
        // Only "structure" is indexed per conformer. "structures" and "count" each yield a single
        // result.
        return typestr.equalsIgnoreCase("structure") ? getStructureCount() : 1;
    }

    /**
     * Returns a result.
     * @param type the requested result type.
     * @param index the index of the requested result
     *         (there could be multiple values of the same type).
     * @exception <code>PluginException</code> if can't return result.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(index);
        } else if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * Returns a string representation of the result.
     * @param result A result that is returned by <code>getResult</code>.
     * @return Molecular dynamics data as a MOL file.
     * @exception <code>PluginException</code> if can't generate the string.
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            // Each conformer is written as SDF with the "-a" option, and arrays are concatenated
            // record by record.
            return ((Molecule)result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        } else if (result instanceof Integer) {
            return result.toString();
        } else {
            throw new PluginException("Unknown result: " + result);
        }
    }

    /**
     * Applies cleaning to a molecule.
     */
    public void standardize(Molecule mol) {
        // S-groups are ungrouped before the calculation so the dynamics sees plain atoms.
        mol.ungroupSgroups();
    }

}
