package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Calculates the molecular polarizability from atomic polarizability
 * parameters.
 */
public class MolPolarizability {

    /**
     * Calculates the molecular polarizability of the given molecule.
     * 
     * @param molecule the molecule
     * @return the molecular polarizability
     * @throws CalculationException
     */
    public Double calculate(Molecule molecule) throws CalculationException {

        AtomPolarizability atomPol = new AtomPolarizability(molecule);
        return calculate(atomPol);
    }

    /**
     * Calculates the molecular polarizability from atomic parameters.
     * 
     * The formula is as follows:
     * <br>
     * Alfa = 4 * Sum(tau_i) * Sum(tau_i) / Sum(e_i)
     * <br>
     * <br>
     * where i runs over all atoms, including implicit hydrogens, tau_i is the
     * first and e_i the second polarizability parameter of atom i.
     * 
     * @param atomPol the atomic polarizability calculator
     * @return the molecular polarizability
     * @throws CalculationException
     */
    public static Double calculate(AtomPolarizability atomPol) throws CalculationException {
        double[] sm = new double[3];
        double sumTau = 0;
        double sumEcount = 0;

        Molecule molecule = atomPol.getMolecule();
        // The charge effect is switched on only for this sum and switched off again afterwards. If
        // getPolarizabilityParameter throws, it stays on.
        atomPol.setChargePolEffect(true);  // include the charge polarization effect

        // Implicit hydrogens are indexed after the explicit atoms, so the loop covers heavy atoms
        // and implicit H together.
        int atomCount = molecule.getAtomCount() + molecule.getImplicitHcount();

        for (int i = 0; i < atomCount; i++) {
            sm = atomPol.getPolarizabilityParameter(i);
            sumTau = sumTau + sm[0];
            // The second parameter is accumulated into a double, so fractional values are kept
            // in the running sum.
            sumEcount += sm[1];
        }
        atomPol.setChargePolEffect(false);

        // A zero sum gives Infinity or NaN, because this is double division with no exception.
        return 4 * sumTau * sumTau / sumEcount;
    }
}
