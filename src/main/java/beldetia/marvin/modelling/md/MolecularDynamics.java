package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.struc.Molecule;

/**
 * A molecular dynamics simulation run step by step: the settings are given by name, then
 * {@link #InitMD()} starts it and each {@link #NextStep()} advances it by one time step. The
 * simulation itself is done by {@link MD}, with no thermostat after the start temperature.
 */
public class MolecularDynamics {

    private final MDSettings settings = new MDSettings();
    private Molecule input;
    private MD md;
    private int stepNo = 1000;

    public MolecularDynamics() {
        settings.setThermostat(MDSettings.THERMOSTAT_NONE);
        settings.setCoolInternals(false);
        // One step per structure, so each NextStep returns the structure after exactly one time
        // step.
        settings.setStepsPerStructure(1);
        settings.setForceFieldType(MDSettings.FF_DREIDING);
    }

    /** @param forcefield "dreiding" or "mmff94"; other names give Dreiding */
    public void setForceField(String forcefield) {
        // The comparison ignores case. Any other name, null included, selects Dreiding.
        settings.setForceFieldType("mmff94".equalsIgnoreCase(forcefield) ? MDSettings.FF_MMFF94
                : MDSettings.FF_DREIDING);
    }

    /** @param integrator "velocityverlet" or "beeman" */
    public void setIntegrator(String integrator) {
        // Any other name, null included, selects velocity Verlet.
        settings.setIntegrator("beeman".equalsIgnoreCase(integrator) ? MDSettings.INTEGRATOR_BEEMAN
                : MDSettings.INTEGRATOR_VELOCITY_VERLET);
    }

    /** Sets the planned number of steps; the caller stops stepping there. */
    public void setStepNo(int stepNo) {
        this.stepNo = stepNo;
    }

    /** @param timeStep the time step in femtoseconds, as a number */
    public void setTimeStep(String timeStep) {
        // A non-numeric string throws NumberFormatException, and null throws NullPointerException.
        settings.setStepSize(Double.parseDouble(timeStep));
    }

    /** @return the time step in femtoseconds */
    public double getTimeStep() {
        return settings.getStepSize();
    }

    /** @param temperature the start temperature in Kelvin */
    public void setTemperature(double temperature) {
        settings.setTemperature(temperature);
    }

    public void setCenterMolecule(boolean centerMolecule) {
        settings.setCenterMolecule(centerMolecule);
    }

    /**
     * @param mol a molecule with 3D coordinates and explicit hydrogens
     */
    public void setInputMolecule(Molecule mol) throws MDException {
        if (mol == null || mol.getDim() != 3) {
            throw new MDException("A molecule with 3D coordinates is needed.");
        }
        input = mol;
        // Dropping the running simulation makes the next NextStep start over from the new
        // molecule.
        md = null;
    }

    /** Starts the simulation from the input molecule. */
    public void InitMD() throws MDException {
        if (input == null) {
            throw new MDException("No input molecule.");
        }
        try {
            md = new MD(settings, input);
        } catch (beldetia.marvin.modelling.newmd.MDException e) {
            // The exception of the simulation package is rewrapped, with the original kept as the
            // cause.
            throw new MDException(e);
        }
    }

    /** @return the molecule after one more time step */
    public Molecule NextStep() throws MDException {
        if (md == null) {
            // Starts on demand, so callers need not call InitMD first.
            InitMD();
        }
        return md.nextStructure();
    }

    /** @return the number of steps made */
    public int getCurrentStepNo() {
        // Reports 0 before the start and after a new input molecule.
        return md == null ? 0 : (int) md.getCount();
    }

    /** @return the simulated time in femtoseconds */
    public double getElapsedTime() {
        return md == null ? 0 : md.getElapsedTime();
    }
}
