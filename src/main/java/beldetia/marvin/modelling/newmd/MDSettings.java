package beldetia.marvin.modelling.newmd;

/**
 * Settings of a molecular dynamics run.
 */
public class MDSettings {

    /**
     * In MD, any value other than FF_MMFF94 selects Dreiding.
     */
    public static final int FF_DREIDING = 0;
    public static final int FF_MMFF94 = 1;

    /** Thermostats: none, velocity rescaling, Nose-Hoover. */
    public static final int THERMOSTAT_NONE = 0;
    /**
     * In MD, values other than FORCED and NOSE_HOOVER act as no thermostat.
     */
    public static final int THERMOSTAT_FORCED = 1;
    public static final int THERMOSTAT_NOSE_HOOVER = 2;

    /**
     * In MD, any value other than BEEMAN gives velocity Verlet.
     */
    public static final int INTEGRATOR_VELOCITY_VERLET = 0;
    public static final int INTEGRATOR_BEEMAN = 1;

    private int forceFieldType = FF_MMFF94;
    private int thermostat = THERMOSTAT_NOSE_HOOVER;
    private int integrator = INTEGRATOR_VELOCITY_VERLET;
    private double stepSize = 1.0;
    private double temperature = 300;
    /**
     * Counted in steps. MD multiplies it by the step size.
     */
    private double thermostatTimeConstant = 10;
    private boolean coolInternals = true;
    private boolean naturals = true;
    private boolean centerMolecule = true;
    /**
     * At the defaults, a structure is handed out every 10 * 1 fs = 10 fs. Zero or less gives the
     * same structure again on every call.
     */
    private int stepsPerStructure = 10;

    public int getForceFieldType() {
        return forceFieldType;
    }

    public void setForceFieldType(int forceFieldType) {
        this.forceFieldType = forceFieldType;
    }

    public int getThermostat() {
        return thermostat;
    }

    public void setThermostat(int thermostat) {
        this.thermostat = thermostat;
    }

    public int getIntegrator() {
        return integrator;
    }

    public void setIntegrator(int integrator) {
        this.integrator = integrator;
    }

    /** @return the time step in femtoseconds */
    public double getStepSize() {
        return stepSize;
    }

    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    /** @return the temperature in Kelvin */
    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /** @return the relaxation time of the thermostat, in time steps */
    public double getThermostatTimeConstant() {
        return thermostatTimeConstant;
    }

    public void setThermostatTimeConstant(double thermostatTimeConstant) {
        this.thermostatTimeConstant = thermostatTimeConstant;
    }

    /**
     * Selective cooling: after each structure handed out, the velocities of the stiff internal
     * motions (bond stretching) are removed, so the heat goes to the torsions.
     */
    public boolean isCoolInternals() {
        return coolInternals;
    }

    public void setCoolInternals(boolean coolInternals) {
        this.coolInternals = coolInternals;
    }

    /**
     * Whether the cooled internals are the bonds alone (natural internal coordinates) rather than
     * bonds and angles (redundant internals).
     */
    public boolean isNaturals() {
        return naturals;
    }

    public void setNaturals(boolean naturals) {
        this.naturals = naturals;
    }

    public boolean isCenterMolecule() {
        return centerMolecule;
    }

    public void setCenterMolecule(boolean centerMolecule) {
        this.centerMolecule = centerMolecule;
    }

    /** @return the number of time steps between two structures handed out */
    public int getStepsPerStructure() {
        return stepsPerStructure;
    }

    public void setStepsPerStructure(int stepsPerStructure) {
        this.stepsPerStructure = stepsPerStructure;
    }
}
