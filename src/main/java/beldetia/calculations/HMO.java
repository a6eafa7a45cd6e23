package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Simple Hückel molecular orbital calculation of one delocalized island of a molecule.
 * <p>
 * The Hückel matrix is built in units of beta with alpha = 0: H(r,r) = h(X), H(r,s) = k(X) k(Y)
 * for bonded island atoms, where h and k are the heteroatom parameters of Streitwieser
 * (Molecular Orbital Theory for Organic Chemists, Wiley 1961, table 5-3): pyridine-type N h 0.5,
 * pyrrole/amine-type N h 1.5 k 0.8, N+ h 2.0, carbonyl O h 1.0, ether/hydroxyl O h 2.0 k 0.8,
 * O+ h 2.5, F h 3.0 k 0.7, Cl h 2.0 k 0.4, Br h 1.5 k 0.3, B h -1.0 k 0.7, and the hyperconjugating
 * alkyl group treated as a two-electron heteroatom with h 2.0 k 0.7. The orbital energies are
 * alpha + x beta; the orbitals are ordered by decreasing x (increasing energy, as beta is
 * negative) and filled with the pi electrons of the island.
 * <p>
 * Array conventions kept by the callers: {@link #map} is indexed by atom and holds the 1-based row
 * of the atom in the eigenvector matrix (0 if the atom is not in the island); {@link #orbType} is
 * 1-based and holds 1 for occupied orbitals; the eigenvector matrix is indexed [row][orbital] with
 * 0-based orbitals; charge arrays are indexed by atom.
 */
public class HMO {

    private static final int UNKNOWN = -1;

    /** Molecule of the calculation. */
    protected Molecule mol;

    /** Total pi energy (sum of n x over the occupied orbitals, in beta units); -1 before any run. */
    protected double piEnergy = UNKNOWN;

    /** 1-based row of each atom in the eigenvector matrix, 0 for atoms outside the island. */
    public int[] map;

    /** 1-based orbital occupation flags: 1 occupied, 0 empty. */
    public int[] orbType;

    private int molAtoms;
    private int[] islandAtoms = new int[0];
    private int[] hyperC;
    private int[] carboxy;

    private double[] eigenValues;
    private double[][] eigenVectors;
    private double[] occupation;
    private double[] piChargeDens;
    private double[] totalCharge;
    private int homoLevel;

    private boolean standardCalc = true;
    private boolean chargeCalcType = true;
    private int requiredParameterType = 0;
    private boolean eNuCalc = false;
    private boolean allowedResParameters = false;
    private boolean takeResonance = false;
    private int electronCorrection = 0;
    private int lockedElectrons = -1;
    private int lastElectronCount = 0;

    public HMO() {
    }

    public HMO(Molecule m) {
        mol = m;
    }

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /**
     * false selects the calculation used for spreading formal charges (Charge), true the full
     * one; both use the same parameters.
     */
    public void setHMOCalcType(boolean t) {
        chargeCalcType = t;
    }

    /** Standard HMO: no hyperconjugation parameters for alkyl groups of the island. */
    public void setStdHMOCalc(boolean std) {
        standardCalc = std;
    }

    public void setRequiredParameterType(int t) {
        requiredParameterType = t;
    }

    /** Set while electrophilic or nucleophilic localization energies are calculated. */
    public void setENuCalc(boolean b) {
        eNuCalc = b;
    }

    public void setAllowedResParameters(boolean b) {
        allowedResParameters = b;
    }

    /**
     * Asks for a resonance structure of the island before the calculation. No other structure is
     * generated here, so {@link #isNewResStrucGenerated()} stays false and the given structure
     * is used.
     */
    public void setTakeResonance(boolean b) {
        takeResonance = b;
    }

    public boolean isNewResStrucGenerated() {
        return false;
    }

    public Molecule getNewResStruct() {
        return mol;
    }

    /** Electrons added to (or, if negative, removed from) the island in the next calculations. */
    public void setElectronCorrection(int c) {
        electronCorrection = c;
    }

    /**
     * Keeps the electron count of the last calculated island (of the given atom count) for the
     * following calculations, in which atoms are taken out of the island (localization energies).
     */
    public void setIslandECount(int islandAtomCount) {
        lockedElectrons = lastElectronCount;
    }

    public void reSetIslandEACount() {
        lockedElectrons = -1;
    }

    /**
     * Sets the island: the atoms of sAtoms that are not -1 (at most MOLATOMS entries).
     */
    public void setHMOVariables(int molAtomCount, Molecule m, int[] sAtoms, int delocLength, int[] hyperConj, int[] carboxyTypes) {
        molAtoms = molAtomCount;
        mol = m;
        hyperC = hyperConj;
        carboxy = carboxyTypes;
        int n = 0;
        for (int i = 0; i < sAtoms.length && i < molAtomCount; i++) {
            if (sAtoms[i] >= 0 && sAtoms[i] < molAtomCount) {
                n++;
            }
        }
        islandAtoms = new int[n];
        n = 0;
        for (int i = 0; i < sAtoms.length && i < molAtomCount; i++) {
            if (sAtoms[i] >= 0 && sAtoms[i] < molAtomCount) {
                islandAtoms[n++] = sAtoms[i];
            }
        }
    }

    /**
     * Solves the Hückel problem of the island set by setHMOVariables.
     */
    public void calcHMO(Molecule m) {
        if (m != null) {
            mol = m;
        }
        int atomCount = Math.max(molAtoms, mol.getAtomCount());
        int n = islandAtoms.length;
        map = new int[atomCount];
        for (int i = 0; i < n; i++) {
            map[islandAtoms[i]] = i + 1;
        }
        double[][] h = new double[n][n];
        int electrons = 0;
        double[] kPar = new double[n];
        for (int i = 0; i < n; i++) {
            double[] p = getParameters(islandAtoms[i]);
            h[i][i] = p[0];
            kPar[i] = p[1];
            electrons += (int) p[2];
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(islandAtoms[i]);
            for (int b = 0; b < a.getBondCount(); b++) {
                MolAtom o = a.getBond(b).getOtherAtom(a);
                int j = mol.indexOf(o);
                if (j >= 0 && j < atomCount && map[j] > 0) {
                    h[i][map[j] - 1] = kPar[i] * kPar[map[j] - 1];
                }
            }
        }
        if (lockedElectrons < 0) {
            lastElectronCount = electrons;
        } else {
            electrons = lockedElectrons;
        }
        electrons = Math.max(0, Math.min(2 * n, electrons + electronCorrection));
        diagonalize(h, n);

        occupation = new double[n];
        orbType = new int[n + 2];
        int left = electrons;
        piEnergy = 0;
        homoLevel = 0;
        for (int j = 0; j < n && left > 0; j++) {
            occupation[j] = Math.min(2, left);
            left -= (int) occupation[j];
            orbType[j + 1] = 1;
            homoLevel = j + 1;
            piEnergy += occupation[j] * eigenValues[j];
        }
        piChargeDens = new double[atomCount];
        totalCharge = new double[atomCount];
        for (int i = 0; i < n; i++) {
            double q = 0;
            for (int j = 0; j < n; j++) {
                q += occupation[j] * eigenVectors[i][j] * eigenVectors[i][j];
            }
            int a = islandAtoms[i];
            piChargeDens[a] = q;
            totalCharge[a] = mol.getAtom(a).getCharge() + getParameters(a)[2] - q;
        }
    }

    /**
     * Coulomb parameter h, resonance parameter k and the number of pi electrons of an island
     * atom.
     */
    private double[] getParameters(int ai) {
        MolAtom a = mol.getAtom(ai);
        int atno = a.getAtno();
        int chg = a.getCharge();
        boolean multiple = false, aromatic = false;
        for (int b = 0; b < a.getBondCount(); b++) {
            MolBond bond = a.getBond(b);
            if (bond.getType() == MolBond.AROMATIC) {
                aromatic = true;
            } else if (bond.getType() > 1) {
                multiple = true;
            }
        }
        int connections = a.getBondCount() + a.getImplicitHcount();
        switch (atno) {
            case 6:
                if (chg < 0) {
                    return new double[]{0.0, 1.0, 2};
                } else if (chg > 0) {
                    return new double[]{0.0, 1.0, 0};
                } else if (!standardCalc && ((hyperC != null && ai < hyperC.length && hyperC[ai] == 1)
                        || (!multiple && !aromatic && connections == 4))) {
                    return new double[]{2.0, 0.7, 2};
                }
                return new double[]{0.0, 1.0, 1};
            case 7:
            case 15: {
                double shift = atno == 15 ? -0.7 : 0.0;
                if (chg > 0) {
                    return new double[]{2.0 + shift, 1.0, (multiple || aromatic) ? 1 : 0};
                } else if (chg < 0) {
                    return new double[]{1.0 + shift, 0.8, 2};
                } else if (multiple || (aromatic && connections == 2)) {
                    return new double[]{0.5 + shift, 1.0, 1};
                }
                return new double[]{1.5 + shift, 0.8, 2};
            }
            case 8:
            case 16: {
                double shift = atno == 16 ? -1.0 : 0.0;
                if (chg > 0) {
                    return new double[]{2.5 + shift, 1.0, (multiple || aromatic) ? 1 : 2};
                } else if (chg < 0) {
                    return new double[]{1.0 + shift, 1.0, 2};
                } else if (multiple) {
                    return new double[]{1.0 + shift, 1.0, 1};
                }
                return new double[]{2.0 + shift, 0.8, 2};
            }
            case 9:
                return new double[]{3.0, 0.7, 2};
            case 17:
                return new double[]{2.0, 0.4, 2};
            case 35:
                return new double[]{1.5, 0.3, 2};
            case 53:
                return new double[]{1.0, 0.2, 2};
            case 5:
                return new double[]{-1.0, 0.7, 0};
            default:
                return new double[]{0.0, 1.0, 1};
        }
    }

    /**
     * Jacobi diagonalization; eigenvalues in decreasing order (increasing orbital energy).
     */
    private void diagonalize(double[][] h, int n) {
        double[][] s = new double[n][n];
        double[][] v = new double[n][n];
        for (int i = 0; i < n; i++) {
            s[i] = h[i].clone();
            v[i][i] = 1;
        }
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += s[p][q] * s[p][q];
                }
            }
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    if (Math.abs(s[p][q]) < 1e-300) {
                        continue;
                    }
                    double theta = (s[q][q] - s[p][p]) / (2 * s[p][q]);
                    double t = Math.signum(theta == 0 ? 1 : theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    double c = 1 / Math.sqrt(t * t + 1);
                    double sn = t * c;
                    for (int k = 0; k < n; k++) {
                        double x = s[k][p], y = s[k][q];
                        s[k][p] = c * x - sn * y;
                        s[k][q] = sn * x + c * y;
                    }
                    for (int k = 0; k < n; k++) {
                        double x = s[p][k], y = s[q][k];
                        s[p][k] = c * x - sn * y;
                        s[q][k] = sn * x + c * y;
                    }
                    for (int k = 0; k < n; k++) {
                        double x = v[k][p], y = v[k][q];
                        v[k][p] = c * x - sn * y;
                        v[k][q] = sn * x + c * y;
                    }
                }
            }
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        java.util.Arrays.sort(order, (x, y) -> Double.compare(s[y][y], s[x][x]));
        eigenValues = new double[n];
        eigenVectors = new double[n][n];
        for (int j = 0; j < n; j++) {
            eigenValues[j] = s[order[j]][order[j]];
            for (int i = 0; i < n; i++) {
                eigenVectors[i][j] = v[i][order[j]];
            }
        }
    }

    public double getPiEnergy() {
        return piEnergy;
    }

    /** Eigenvalues x (orbital energy alpha + x beta), occupied orbitals first. */
    public double[] getRealEigenValue() {
        return eigenValues;
    }

    /** Eigenvectors: [island row][orbital]. */
    public double[][] getEigenVector() {
        return eigenVectors;
    }

    /** Pi electron density of the island atoms, indexed by atom. */
    public double[] getPiChargeDens() {
        return piChargeDens;
    }

    /**
     * Net charge (formal charge plus pi electrons given minus pi electron density), indexed by
     * atom.
     */
    public double[] getTotalCharge() {
        return totalCharge;
    }

    public int[] getMappingVector() {
        return map;
    }

    /** Number of occupied orbitals. */
    public int getHOMOLevel() {
        return homoLevel;
    }
}
