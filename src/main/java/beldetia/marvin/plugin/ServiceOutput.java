package beldetia.marvin.plugin;

import beldetia.calculator.CalculatorFormatter;
import beldetia.struc.Molecule;

/**
 * The result of a service call in the Calculator command: a molecule result is written by the
 * molecule exporter (in SMILES in table output, or in the format of a calculator's result), any
 * other result as its text.
 */
public class ServiceOutput implements CalculatorResultAccess {

    /**
     * Header of the result and the name of the molecule property it is stored in by
     * getResultMolecule.
     */
    private final String name;
    private final Object result;

    public ServiceOutput(String name, Object result) {
        this.name = name;
        this.result = result;
    }

    /**
     * The molecule format of the result in table output, or null if the result is not a molecule.
     */
    public String getResultFormat() {
        if (result instanceof CalculatorFormatter.FormattedResult) {
            return ((CalculatorFormatter.FormattedResult) result).getFormat();
        }
        // A formatted result brings its own format; a plain molecule or molecule array goes out as
        // SMILES, and any other result has none.
        return (result instanceof Molecule || result instanceof Molecule[]) ? "smiles" : null;
    }

    public String getHeader() {
        return name;
    }

    public String getResult(Molecule target) {
        // A result with a format is written by the molecule exporter, so it has no text; a null
        // result gives "" rather than "null".
        if (result == null || getResultFormat() != null) {
            return "";
        }
        // Array elements are joined by ';', e.g. {1.5, 2} gives "1.5;2". Molecule arrays never get
        // here, having a format.
        if (result instanceof Object[]) {
            StringBuilder s = new StringBuilder();
            for (Object o : (Object[]) result) {
                s.append(s.length() > 0 ? ";" : "").append(o);
            }
            return s.toString();
        }
        return String.valueOf(result);
    }

    public Molecule getResultMolecule(Molecule target) {
        if (result instanceof Molecule) {
            return (Molecule) result;
        }
        // A non-molecule result is stored as a property named by the header; for a formatted
        // result or molecule array that text is "".
        Molecule mol = target.cloneMoleculeWithDocument();
        mol.setProperty(name, getResult(target));
        return mol;
    }

    public Molecule[] getResultMolecules(Molecule target) {
        if (result instanceof CalculatorFormatter.FormattedResult) {
            return ((CalculatorFormatter.FormattedResult) result).getMolecules();
        }
        if (result instanceof Molecule) {
            return new Molecule[] {(Molecule) result};
        }
        // Null for any result that is not a molecule, an array of them or a formatted result.
        return (result instanceof Molecule[]) ? (Molecule[]) result : null;
    }

    /**
     * A service output always reports success, with no message, remark or throwable.
     */
    public boolean isOK() {
        return true;
    }

    public String getResultMessage() {
        return "";
    }

    public String getRemark() {
        return null;
    }

    public Throwable getThrowable() {
        return null;
    }
}
