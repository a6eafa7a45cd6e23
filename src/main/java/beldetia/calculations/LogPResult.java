/*
 * Holds a molecule's predicted logP and, when requested, its per-atom and structural increments,
 * which the calculator fills through the protected setters.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

public class LogPResult {

    private final Molecule molecule;

    private double logP;

    /**
     * Starts empty rather than null, so readers can loop over it without a null check;
     * setIncrements stores the given array without copying it.
     */
    private double[] increments = new double[0];

    private double strucIncrement;

    public LogPResult(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    protected void setLogP(double logP) {
        this.logP = logP;
    }

    public double getLogP() {
        return logP;
    }

    protected void setIncrements(double[] increments, double strucIncrement) {
        this.increments = increments;
        this.strucIncrement = strucIncrement;
    }

    public double[] getAtomicIncrements() {
        return increments;
    }

    public double getStructuralIncrement() {
        return strucIncrement;
    }
}
