/*
 * Holds logD values computed for one molecule, one entry per pH in the order added. The list stays
 * null until addLogDValue or setLogDValues is called, so getLogDValues may return null, and
 * getPHList and getLogDValueAt need at least one prior call.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class LogDResult {
    public static class SingleLogDResult {

        private final double pH;

        private final double value;

        public SingleLogDResult(double pH, double value) {
            this.pH = pH;
            this.value = value;
        }

        public double getpH() {
            return pH;
        }

        public double getValue() {
            return value;
        }
    }

    private final Molecule molecule;

    private List<SingleLogDResult> results;

    public LogDResult(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Replaces any earlier entries with a new list holding the given ones.
     */
    protected void setLogDValues(List<SingleLogDResult> resultsBySteps) {
        results = new ArrayList<SingleLogDResult>();
        results.addAll(resultsBySteps);
    }

    public List<SingleLogDResult> getLogDValues() {
        return results;
    }

    public double[] getPHList() {
        double[] list = new double[results.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = results.get(i).getpH();
        }
        return list;
    }

    /**
     * Returns the first entry whose pH lies within 0.001 of the argument, otherwise NaN; an entry
     * at 7.4 matches a query of 7.4005 but not 7.402.
     */
    public double getLogDValueAt(double pH) {
        for (int i = 0; i < results.size(); i++) {
            if (Math.abs(results.get(i).getpH() - pH) < 0.001) {
                return results.get(i).getValue();
            }
        }
        return Double.NaN;
    }

    protected void addLogDValue(SingleLogDResult value) {
        if (results == null) {
            results = new ArrayList<SingleLogDResult>();
        }
        results.add(value);
    }

}
