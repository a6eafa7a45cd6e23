/*
 * Calculates the hybridization of each atom in a molecule. setInputMolecule stores the molecule,
 * and run asks it to compute hybridization states; run throws if no molecule was set. getResult
 * turns each atom's numeric state into a label. With type "all" it returns one label per atom, in
 * atom order. Any other type returns the indices of the atoms whose label matches that type,
 * ignoring case.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class HybridizationFunction extends CalculatorPlugin {

    private Molecule inputMolecule;

    protected void setInputMolecule(Molecule mol) throws PluginException {
        inputMolecule = mol;
    }

    @Override
    public boolean run() throws PluginException {
        if (inputMolecule != null) {
            inputMolecule.calcHybridization();
            return true;
        }
        throw new PluginException("Input molecule is null or not set.");
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("all")) {
            return inputMolecule.atoms().stream().map(HybridizationFunction::hybridizationState).toArray(String[]::new);
        }

        // Example: type "SP3" on a molecule whose atoms 0 and 2 have state 4 yields {0, 2}, with
        // the indices taken from indexOf on the molecule.
        return inputMolecule.atoms().stream().filter(atom -> typestr.equalsIgnoreCase(hybridizationState(atom)))
                .mapToInt(inputMolecule::indexOf).toArray();
    }

    @Override
    public Object[] getResultTypes() {
        return new String[]{"all", "s", "sp", "sp2", "sp3"};
    }

    public int getResultDomain() {
        return 2;
    }

    public String getProductName() {
        return "Structural Calculations";
    }

    /**
     * Only states 1 to 4 get a label; any other value gives "unknown", which getResult can still
     * filter by.
     */
    private static String hybridizationState(MolAtom atom) {
        switch (atom.getHybridizationState()) {
            case 1:
                return "s";
            case 2:
                return "sp";
            case 3:
                return "sp2";
            case 4:
                return "sp3";
            default:
                return "unknown";
        }
    }

}
