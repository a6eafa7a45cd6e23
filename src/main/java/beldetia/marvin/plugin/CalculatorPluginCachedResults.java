package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * Results of a calculation taken out of its plugin, so the plugin can work on the next molecule
 * while these are written; also carries the error of a failed calculation.
 */
public class CalculatorPluginCachedResults implements CalculatorResultAccess {

    private final String header;
    private final String result;
    private final Molecule resultMolecule;
    private final Molecule[] resultMolecules;
    private final String resultMessage;
    private final String remark;
    private final Throwable throwable;
    private final boolean ok;

    /**
     * The values are returned as given; ok alone tells success, the throwable is only carried
     * along.
     */
    public CalculatorPluginCachedResults(String header, String result, Molecule resultMolecule,
            Molecule[] resultMolecules, String resultMessage, String remark, Throwable throwable,
            boolean ok) {
        this.header = header;
        this.result = result;
        this.resultMolecule = resultMolecule;
        this.resultMolecules = resultMolecules;
        this.resultMessage = resultMessage;
        this.remark = remark;
        this.throwable = throwable;
        this.ok = ok;
    }

    public String getHeader() {
        return header;
    }

    /**
     * The target is ignored: the text belongs to the molecule the results were computed for.
     */
    public String getResult(Molecule target) {
        return result;
    }

    public Molecule getResultMolecule(Molecule target) {
        return resultMolecule;
    }

    /**
     * The array is handed out as stored, so a caller's changes are seen by later callers.
     */
    public Molecule[] getResultMolecules(Molecule target) {
        return resultMolecules;
    }

    public boolean isOK() {
        return ok;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getRemark() {
        return remark;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
