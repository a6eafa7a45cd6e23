/*
 * Estimates a polarizability value for one atom from a table of reference values (APOL). The entry
 * is chosen by element, neighbour count, aromatic bonds, functional-group codes and, optionally,
 * the atom's partial charge. The molecule is standardized lazily on first use and a Charge object
 * is built on it once, so every atom index refers to the standardized molecule.
 * getAtomPolarizability dispatches on atomic number to one element method, which returns {table
 * value, atomic number, 4·value²/atomic number}. Results are cached per atom unless the charge
 * effect is on; calculate returns the third entry and getPolarizabilityParameter the first two.
 */
package beldetia.calculations;

import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Atomic polarizability calculator
 */
public class AtomPolarizability {
    /**
     * Kept as given; it is the input to standardization and the molecule written as SMILES in the
     * error message.
     */
    protected final Molecule originalMolecule;
    /**
     * Built on first request by getStandardizedMolecule; every getAtom, getAtomCount and indexOf
     * call below works on this molecule, not on originalMolecule.
     */
    protected Molecule standardizedMolecule = null;
    /**
     * Created by getCharge on first call; getPolarizabilityParameter reads the field directly and
     * depends on errorCheck having called getCharge just before.
     */
    protected Charge charge;
    // is the molecule modified
    protected boolean isMolStandardized = false;
    // Enables the effect of the partial charge on the polarizability.
    // This effect is turned off by default.
    private boolean polCharge = false;
    /**
    * Caching: if charges are not calculated with polCharge
    * charge then atomic polarizabilities are cached
    */

    private double[][] atomPolarizability;

    /** The reference polarizability values for various atoms */
    protected final double[] APOL = {
        .314, // H
        1.294, // Csp3
        1.428, // Car
        1.800,
        1.393,
        1.435,
        1.262,
        1.220,
        1.304,
        1.290,
        1.216,
        1.099,
        1.046, // F
        3.130, // Cl
        5.577, // Br
        8.820, // I
        3.000, // P
        3.496,
        2.982,
        3.967,
        1.290,
        1.290,
        3.5,
        1.320,
        1.380,
        1.470,
        1.333,
        1.320,
        1.150,
        1.250,
        1.300,
        1.250,
        1.316,
        3.500
    };

    /**
     * Only stores the molecule; standardization and charge calculation wait until the first query.
     */
    public AtomPolarizability(Molecule molecule) {
        this.originalMolecule = molecule;
    }
    /**
     * Calculates the polarizability of the given atom.
     * @param atomIndex The index of the atom in the molecule which polarizabilty is calculated.
     * @return the polarizability of the atom
     */
    public double calculate(Integer atomIndex) throws CalculationException {
        // Runs first because it calls getCharge, which standardizes the molecule and computes
        // charges before any atom lookup.
        errorCheck();
        // Index 2 holds 4·value²/atomic number; getDefaultPolarizability has a traced example.
        return getAtomPolarizability(atomIndex, polCharge, getCharge())[2];
    }
    /**
     * Throws a CalculationException if the charge calculation reported a critical error.
     */
    private void errorCheck() {
        // The first call may build the standardized molecule and run the charge calculation here.
        if (getCharge().getCriticalErrorFlag()) {
            String molString;
            try {
                // The message shows the original molecule, not the standardized one.
                molString = ": " + MolExporter.exportToFormat(originalMolecule, "smiles");
            } catch (IOException e) {
                // If export fails, the message just ends with a period and the exception is still
                // thrown.
                molString = ".";
            }
            throw new CalculationException("Invalid molecule for polarizibility calculation" + molString);
        }
    }

    public Molecule getMolecule() {
        return getStandardizedMolecule();
    }

    protected Molecule getStandardizedMolecule() {
        // A CalculationException from the standardizer reaches whichever caller asks first; the
        // field then stays null, so the next call tries again.
        if (standardizedMolecule == null) {
            standardizedMolecule = createStandardizedMolecule(originalMolecule);
        }
        return standardizedMolecule;
    }

    public Molecule getOriginalMolecule() {
        return originalMolecule;
    }

    /**
     * Subclasses can override this to standardize differently; the result is used for all atom
     * lookups.
     */
    protected Molecule createStandardizedMolecule(final Molecule molecule) throws CalculationException {
        final MolStandardizer standardizer = new MolStandardizer();
        return standardizer.calculate(molecule);
    }

    protected Charge getCharge() {
        if (charge == null) {
            charge = new Charge();
            // setMolecule must precede calcCharges; using the standardized molecule keeps charge
            // indices equal to atom indices.
            charge.setMolecule(getStandardizedMolecule());
            charge.calcCharges();
        }
        return charge;
    }

    protected void setChargePolEffect(boolean polCharge) {
        // Turning this on bypasses the cache, but turning it off again returns entries that were
        // stored earlier without the charge term.
        this.polCharge = polCharge;
    }

    /**
     * Returns {table value, atomic number, 4·value²/atomic number}; polCharge and charge are
     * passed on to the element methods that use them.
     */
    protected double[] getAtomPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        // try to get value from cache
        double[] cachedValue = getFromCache(atomIndex);
        // A cache hit returns the stored array itself, so a caller writing into it changes later
        // results for that atom.
        if (cachedValue != null) {
            return cachedValue;
        }
        // indices beyond the atom count denote implicit hydrogens
        final boolean isImplicitH = atomIndex >= getStandardizedMolecule().getAtomCount();
        final int protonCount = isImplicitH ? 1 : getStandardizedMolecule().getAtom(atomIndex).getAtno();
        // try to calculate
        switch (protonCount) {
            case 1:
                cachedValue = getHydrogenPolarizability();
                break;
            case 6:
                cachedValue = getCarbonPolarizability(atomIndex, charge, polCharge);
                break;
            case 7:
                // The functional-group code is fetched here only for nitrogen; the carbon and
                // oxygen methods query Charge themselves.
                cachedValue = getNitrogenPolarizability(atomIndex, charge, charge.getCarboxy(atomIndex));
                break;
            case 8:
                cachedValue = getOxigenPolarizability(atomIndex, charge);
                break;
            case 9:
                cachedValue = getFluorPolarizability(atomIndex, polCharge, charge);
                break;
            case 15:
                cachedValue = getPhosphinePolarizability();
                break;
            case 16:
            case 34:
                // Atomic numbers 16 and 34 share one rule set; only index 1 and the divisor for
                // index 2 differ.
                cachedValue = getSulfurPolarizability(atomIndex, charge, protonCount, polCharge);
                break;
            case 17:
                cachedValue = getChlorPolarizability(atomIndex, polCharge, charge);
                break;
            case 35:
                cachedValue = getBrominePolarizability(atomIndex, polCharge, charge);
                break;
            case 53:
                cachedValue = getIodinePolarizability(atomIndex, polCharge, charge);
                break;
            default:
                // Any element without a case, such as atomic number 14, uses the linear formula.
                cachedValue = getDefaultPolarizability(protonCount);
        }
        // Stored only when caching applies and the index lies within the atom count, so implicit
        // hydrogens are recomputed on each call.
        setCache(atomIndex, cachedValue);
        return cachedValue;
    }
    protected double[] getPolarizabilityParameter(int atomIndex) {
        errorCheck();
        // Uses the charge field, which errorCheck has just filled through getCharge.
        double[] params = this.getAtomPolarizability(atomIndex, polCharge, charge);
        // A new two-element array, so callers cannot alter the cached entry through it.
        return new double[] {params[0],params[1]};
    }

    protected double[] getDefaultPolarizability(int protonCount) {
        double[] result = new double[3];
        // Example for atomic number 14: 0.1493·14 + 0.713 = 2.8032, and index 2 is 4·2.8032²/14 ≈
        // 2.245. For atomic number 0, the double division yields positive infinity.
        result[0] = 0.1493*protonCount+0.713;
        result[1] = protonCount;
        result[2] = 4.0*result[0]*result[0]/protonCount;
        return result;
    }

    protected double[] getSulfurPolarizability(int atomIndex, Charge charge, int protonCount, boolean polCharge) {
        MolAtom atom = getStandardizedMolecule().getAtom(atomIndex);
        double[] res = new double[] {0, protonCount, 0};
        // Explicit bonds plus implicit hydrogens: a neighbour count, not a sum of bond orders.
        int valence = getBondCount(atom);
        switch (valence) {
            case 1:
                if (polCharge) {
                    // Example: a total charge of −0.1 gives (1 − 0.05·(−0.170 + 0.1))·3.967 =
                    // 1.0035·3.967 ≈ 3.981.
                    res[0] =  (1.0 - 0.05 * (-0.170 - charge.getTotalCharge(atomIndex))) * APOL[19];
                } else {
                    res[0] = APOL[19];
                }
                res[2] = 4.0*res[0]*res[0]/protonCount;
                return res;
            case 2:
                if (atom.hasAromaticBond()) {
                    if (polCharge) {
                        res[0] = (1.0 - 0.05 * (-0.231 - charge.getTotalCharge(atomIndex))) * APOL[18];
                    } else {
                        res[0] = APOL[18];
                    }
                    res[2] = 4.0*res[0]*res[0]/protonCount;
                } else {
                    if (polCharge) {
                        // Reached only by atoms without an aromatic bond, which is also the only
                        // case where hasAromaticNeighbour can return true.
                        if (hasAromaticNeighbour(atom)) {
                            res[0] = (1.0 - 0.05 * (-0.131 - charge.getTotalCharge(atomIndex))) * APOL[17];
                        } else {
                            res[0] = (1.0 - 0.05 * (-0.1968 - charge.getTotalCharge(atomIndex))) * APOL[17];
                        }
                    } else {
                        res[0] = APOL[17];
                    }
                    res[2] = 4.0*res[0]*res[0]/protonCount;
                }
                return res;
            case 3:
            case 4:
                // Three or four neighbours take a fixed entry with no charge term, even when
                // polCharge is set.
                res[0] = APOL[33];
                res[2] = 4.0*res[0]*res[0]/protonCount;
                return res;
            default:
                // Zero neighbours or five or more fall back to the entry of the non-aromatic
                // two-neighbour case.
                res[0] = APOL[17];// fallback
                res[2] = 4.0*res[0]*res[0]/protonCount;
                return res;
        }
    }

    protected double[] getNitrogenPolarizability(int atomIndex, Charge charge, int carboxyType)
    {
        MolAtom atom = getStandardizedMolecule().getAtom(atomIndex);
        int valence = getBondCount(atom);
        int ind = 0;
        double[] res = new double[] {0, 7, 0};
        switch (valence) {
            case 1:
                res[0] = APOL[8];
                res[2] = 4.0*res[0]*res[0]/7;
                return res;
            case 2:
                res[0] = APOL[6];
                res[2] = 4.0*res[0]*res[0]/7;
                return res;
            case 3:
                // The tests run in order and the first match wins, so an aromatic nitrogen never
                // reaches the formal-charge or nitrogen-neighbour tests; five of the branches
                // select entry 7.
                if (atom.hasAromaticBond()) {
                    ind = 7;
                } else if (carboxyType == BasicAtomicFunctionals.ARNO2 || carboxyType == BasicAtomicFunctionals.NO2) {
                    ind = 7;
                } else if (carboxyType == BasicAtomicFunctionals.CONH2 || carboxyType == BasicAtomicFunctionals.PhCONH2) {
                    ind = 7;
                } else if (hasDelocableCarbonNeighbour(charge, atom)) {
                    ind = 7;
                } else if (hasAromaticNeighbour(atom)) {
                    ind = 7;
                } else if (atom.getCharge() == 1) {
                    ind = 6;
                } else if (getNeighbourCountOf(atom, 7, false) > 0) {
                    ind = 24;
                } else {
                    ind = 5;
                }
                res[0] = APOL[ind];
                res[2] = 4.0*res[0]*res[0]/7;
                return res;
            case 4:
                // Four neighbours use the literal 1.2, which is not an APOL entry.
                res[0] = 1.2;
                res[2] = 4.0*res[0]*res[0]/7;
                return res;
            default:
                res[0] = APOL[5];
                res[2] = 4.0*res[0]*res[0]/7;
                return res;
        }
    }

    protected boolean hasDelocableCarbonNeighbour(Charge charge, MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom neigbour = atom.getBond(i).getOtherAtom(atom);
            // indexOf converts the neighbour back to its position in the standardized molecule,
            // which is the index Charge expects.
            if ((6 == neigbour.getAtno()) && charge.isDelocable(getStandardizedMolecule().indexOf(neigbour))) {
                return true;
            }
        }
        return false;
    }

    protected double[] getOxigenPolarizability(int atomIndex, Charge charge) {
        MolAtom atom = getStandardizedMolecule().getAtom(atomIndex);
        int valence = getBondCount(atom);
        int ind = 0;

        switch (valence) {
            case 1:
                ind = 10;
                // The negative formal charge is tested before any group code, so it takes
                // precedence over them.
                if (atom.getCharge() == -1) {
                    ind = 20;
                } else if (charge.getCarboxy(atomIndex) == 1) {
                    // Takes the first bonded neighbour and requires it to have at least two carbon
                    // neighbours that have an aromatic bond.
                    if (getNeighbourCountOf(atom.getBond(0).getOtherAtom(atom), 6, true) >= 2) {
                        ind = 32;
                    }
                } else if (charge.getCarboxy(atomIndex) == BasicAtomicFunctionals.ARNO2 || charge.getCarboxy(atomIndex) == BasicAtomicFunctionals.NO2) {
                    ind = 23;
                }
                break;
            case 2:
                ind = 9;
                if (atom.hasAromaticBond()) {
                    ind = 11;
                } else if (charge.getCarboxy(atomIndex) == BasicAtomicFunctionals.ArOAr) {
                    ind = 26;
                } else if (charge.getCarboxy(atomIndex) == BasicAtomicFunctionals.CARBOXYL) {
                    ind = 28;
                } else if (charge.getCarboxy(atomIndex) == BasicAtomicFunctionals.ROH && !isWater(atom)) {
                    ind = 29;
                }
                break;
            default:
                // Other neighbour counts use the atomic-number formula with 8.
                return getDefaultPolarizability(8);
        }
        double res = APOL[ind];
        // Example: entry 9 (1.290) gives 4·1.290²/8 ≈ 0.832.
        return new double[] {res,8,4.0*res*res/8};
    }
    /**
     * Checks whether all neighbours of the atom are hydrogens.
     */
    protected boolean isWater(MolAtom atom) {
        // Implicit hydrogens are not visited, so an oxygen with no explicit bonds also returns
        // true.
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getOtherAtom(atom).getAtno() > 1) {
                return false;
            }
        }
        return  true;
    }

    protected double[] getPhosphinePolarizability() {
        // The third value is precomputed as 4·3.0²/15 = 2.4.
        return	new double[] {
           APOL[16], 15, 2.4
        };
    }

    protected double[] getIodinePolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[] {0, 53, 0};
        MolAtom atom = getStandardizedMolecule().getAtom(atomIndex);
        double iodinePol = APOL[15];
        if (polCharge) {
            if (hasAromaticNeighbour(atom)) {
                // Next to an aromatic-bonded atom, the charge term is five times stronger (0.25
                // instead of 0.05); bromine and chlorine follow the same pattern.
                res[0] = (1.0 - 0.25 * (-0.090 - charge.getTotalCharge(atomIndex))) * iodinePol;
            } else {
                res[0] = (1.0 - 0.05 * (-0.090 - charge.getTotalCharge(atomIndex))) * iodinePol;
            }
        } else {
            res[0] = iodinePol;
        }
        res[2] = 4.0*res[0]*res[0]/53;
        return res;
    }

    protected double[] getBrominePolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[] {0, 35, 0};
        MolAtom atom = getStandardizedMolecule().getAtom(atomIndex);
        double brominePol = APOL[14];
        if (polCharge) {
            if (hasAromaticNeighbour(atom)) {
                res[0] = (1.0 - 0.25 * (-0.0964 - charge.getTotalCharge(atomIndex))) * brominePol;
            } else {
                // Example: a total charge of −0.2 gives (1 − 0.05·(−0.0964 + 0.2))·5.577 =
                // 0.99482·5.577 ≈ 5.548.
                res[0] = (1.0 - 0.05 * (-0.0964 - charge.getTotalCharge(atomIndex))) * brominePol;
            }
        } else {
            res[0] = brominePol;
        }
        res[2] = 4.0*res[0]*res[0]/35;
        return res;
    }

    protected double[] getChlorPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[] {0, 17, 0};
        MolAtom atom = getStandardizedMolecule().getAtom(atomIndex);
        double chlorPol = APOL[13];
        if (polCharge) {
            if (hasAromaticNeighbour(atom)) {
                res[0] = (1.0 - 0.25 * (-0.1303 - charge.getTotalCharge(atomIndex))) * chlorPol;
            } else {
                res[0] = (1.0 - 0.05 * (-0.1303 - charge.getTotalCharge(atomIndex))) * chlorPol;
            }
        } else {
            res[0] = chlorPol;
        }
        res[2] = 4.0*res[0]*res[0]/17;
        return res;
    }

    protected double[] getFluorPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[] {0, 9, 0};
        MolAtom atom = getStandardizedMolecule().getAtom(atomIndex);
        double fluorPol = APOL[12];
        if (polCharge) {
            if (hasAromaticNeighbour(atom)) {
                // Unlike the other halogens, the aromatic-neighbour case adds the term with factor
                // 0.1 and uses its own reference charge of −0.1656.
                res[0] = (1.0 + 0.1 * (-0.1656 - charge.getTotalCharge(atomIndex))) * fluorPol;
            } else {
                res[0] = (1.0 - 0.05 * (-0.2545 - charge.getTotalCharge(atomIndex))) * fluorPol;
            }
        } else {
            res[0] = fluorPol;
        }
        res[2] = 4.0*res[0]*res[0]/9;
        return res;
    }

    protected double[] getHydrogenPolarizability() {
        // 0.394384 is 4·0.314²/1, the same formula the other elements compute at run time.
        return new double[] {
           APOL[0], 1, 0.394384
        };
    }

    protected double[] getCarbonPolarizability(int atomIndex, Charge charge, boolean polCharge) {
        MolAtom atom = getStandardizedMolecule().getAtom(atomIndex);
        final int protonCount = 6;
        double[] res = new double[] {0, protonCount, 0};

        int valence = getBondCount(atom);
        switch (valence) {
            case 2:
                // The group code and the absence of an aromatic neighbour are both needed before
                // the hydrogen test; otherwise entry 4 is used.
                if (charge.getCarboxy(atomIndex) == BasicAtomicFunctionals.CYANO && !hasAromaticNeighbour(atom)) {
                    // Includes implicit hydrogens, so a carbon carrying any hydrogen keeps entry
                    // 4.
                    if (getNeighbourCountOf(atom, 1, false) == 0) {
                        res[0] = APOL[30];
                    } else {
                        res[0] = APOL[4];
                    }
                } else {
                    res[0] = APOL[4];
                }
                res[2] = 4.0*res[0]*res[0]/protonCount;
                return res;
            case 3:
                if (atom.hasAromaticBond()) {
                    if (polCharge) {
                        // The sign here is +, so a more negative charge raises the value: at −0.2,
                        // (1 + 0.05·0.1378)·1.428 ≈ 1.438.
                        res[0] = (1.0 + 0.05 * (-0.0622 - charge.getTotalCharge(atomIndex))) * APOL[2];
                    } else {
                        res[0] = APOL[2];
                    }
                    // With three or more aromatic-bonded neighbours, a plain table entry replaces
                    // the value above, so the charge term has no effect for such atoms.
                    if (getAromaticNeighbourCount(atom) >= 3) {
                        if (getNeighbourCountOf(atom, 6, true) >= 2) {
                            res[0] = APOL[3];
                        } else {
                            res[0] = APOL[2];
                        }
                    }
                } else if (hasAromaticNeighbour(atom) && charge.getCarboxy(atomIndex) == -1) {
                    res[0] = APOL[25];
                } else if (hasAromaticNeighbour(atom) && charge.getCarboxy(atomIndex) == BasicAtomicFunctionals.CONH2) {
                    res[0] = APOL[27];
                } else {
                    res[0] = APOL[2];
                }
                res[2] = 4.0*res[0]*res[0]/protonCount;
                return res;
            case 4:
                // The third value is derived from the chosen table entry.
                res[0] = APOL[charge.getHConj(atomIndex) == 1 ? 31 : 1];
                res[2] = 4.0*res[0]*res[0]/protonCount;
                return res;
            default:
                // Carbons with zero or one neighbour, or with five or more, use the atomic-number
                // formula.
                return getDefaultPolarizability(6);
        }
    }
    /**
     *
     * @param atom
     * @return whether a non-aromatic atom has a neighbour with an aromatic bond
     */
    protected boolean hasAromaticNeighbour(MolAtom atom) {
        // An atom with its own aromatic bond reports false, so true marks only non-aromatic atoms
        // bonded to aromatic-bonded ones.
        if (atom.hasAromaticBond()) {
            return false;
        } else {
            for (int i = 0; i < atom.getBondCount(); i++) {
                if (atom.getBond(i).getOtherAtom(atom).hasAromaticBond()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected int getNeighbourCountOf(MolAtom atom, int atno, boolean onlyAromatic) {
        int fit = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom other = atom.getBond(i).getOtherAtom(atom);
            if (!onlyAromatic || other.hasAromaticBond()) {
                if (other.getAtno() == atno) {
                    fit++;
                }
            }
        }
        // Implicit hydrogens have no bond objects, so they are added here; with onlyAromatic they
        // are left out.
        if (atno == 1 && !onlyAromatic)
        {
            fit += atom.getImplicitHcount();
        }
        return fit;
    }
    /**
     * Number of neighbours of the atom including implicit hydrogens.
     */
    protected int getBondCount(MolAtom atom) {
        // Example: a carbon with two explicit bonds and one implicit hydrogen counts 3 and goes to
        // the three-neighbour rules.
        return atom.getBondCount() + atom.getImplicitHcount();
    }

    protected int getAromaticNeighbourCount(MolAtom atom) {
        int fit = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            // Neighbours of any element count; implicit hydrogens never do.
            if (atom.getBond(i).getOtherAtom(atom).hasAromaticBond()) {
                fit++;
            }
        }
        return fit;
    }
    private double[] getFromCache(int index) {
        // Returns before allocating, so the array can still be null while polCharge is true;
        // setCache also returns early in that state.
        if (polCharge) // no caching with polCharge activated
        {
            return null;
        } else {
            if (atomPolarizability == null) {
                // Allocated once, sized to the explicit atom count at first use; rows stay null
                // until they are filled.
                atomPolarizability = new double[getStandardizedMolecule().getAtomCount()][];
            }
            // Indices at or past the atom count belong to implicit hydrogens and are never cached.
            if (index < 0 || index >= atomPolarizability.length)
            {   // index outside the cached atoms
                return null;
            }
            return atomPolarizability[index];
        }
    }
    private boolean setCache(int index, double[] valueToCache) {
        if (polCharge) // no caching with polCharge activated
        {
            return false;
        } else {
            // The array was allocated by getFromCache, which getAtomPolarizability calls before
            // this on the same path.
            if (index < 0 || index >= atomPolarizability.length) {
                // index outside the cached atoms
                return false;
            } else {
                atomPolarizability[index] = valueToCache;
            }
            return true;
        }
    }
}
