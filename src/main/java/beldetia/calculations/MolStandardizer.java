package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Brings a molecule to the form the atomic calculations (charge, polarizability) expect: a copy
 * in the general aromatic form. The atoms keep their indices, so atomic results refer to the
 * atoms of the given molecule.
 */
public class MolStandardizer {

    public Molecule calculate(Molecule molecule) throws CalculationException {
        Molecule m = molecule.cloneMoleculeWithDocument();
        // Dearomatizing first makes the result independent of how the given molecule was
        // aromatized.
        m.dearomatize();
        m.aromatize(1);
        return m;
    }
}
