package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.util.ShortestPath;

import java.util.Arrays;
import java.util.function.IntToDoubleFunction;
import java.util.function.ToDoubleBiFunction;

/**
 * Topology analysis of molecules. Besides the ring properties of {@link Ring} it gives the atom,
 * bond and fragment counts, the rotatable bonds, the stereo of atoms and double bonds, and the
 * graph-theoretical indices (Wiener, hyper-Wiener, Harary, Szeged, Platt, Randic, Balaban,
 * Wiener polarity, steric effect index ...). The indices and the distances are those of the
 * hydrogen-suppressed graph; they are calculated lazily, on the first request after
 * {@link #setMolecule(MoleculeGraph, int)}, which checks the license.
 */
@PublicAPI
public class TopologyAnalyser extends Ring {

    /**
     * The hydrogen-suppressed graph of the molecule, null until first needed.
     */
    private Graph graph;

    @Override
    public void setMolecule(MoleculeGraph mol, int aromatizationMode) {
        super.setMolecule(mol, aromatizationMode);
        // The cached graph belongs to the previous molecule; it is rebuilt on the next index
        // request.
        graph = null;
    }

    private Graph graph() {
        if (graph == null) {
            graph = new Graph(getMolecule());
        }
        return graph;
    }

    /**
     * @return the number of all atoms of the molecule, implicit hydrogens included
     */
    public int atomCount() {
        // Methane stored as one C with four implicit H gives 5.
        return getMolecule().getAtomCount() + getMolecule().getImplicitHcount();
    }

    /**
     * @return the number of all bonds of the molecule, bonds of implicit hydrogens included
     */
    public int bondCount() {
        // Each implicit hydrogen adds one bond, so that methane gives 4.
        return getMolecule().getBondCount() + getMolecule().getImplicitHcount();
    }

    /**
     * @param b the bond index
     * @return the bond type: 1, 2, 3, or {@link MolBond#AROMATIC} for a bond of an aromatic ring
     */
    public int bondType(int b) {
        // A bond of an aromatic ring is reported as AROMATIC, whatever type it is stored with.
        return isAromaticBond(b) ? MolBond.AROMATIC : getMolecule().getBond(b).getType();
    }

    /**
     * @return the number of fragments
     */
    public int fragmentCount() {
        return getMolecule().getFragCount(MoleculeGraph.FRAG_KEEPING_MULTICENTERS);
    }

    /**
     * @return true if all atoms are connected to each other
     */
    public boolean isConnected() {
        return fragmentCount() <= 1;
    }

    /**
     * @return the fraction of sp3 carbons among the carbon atoms, by {@link Fsp3Calculator}
     */
    public double getFsp3() {
        return new Fsp3Calculator().calcProperty((Molecule) getMolecule());
    }

    /**
     * @return the number of independent rings: bonds - atoms + fragments
     */
    public int cyclomaticNumber() {
        return graph().cyclomaticNumber();
    }

    /**
     * A bond is rotatable if it is a single, non-ring bond between two non-terminal heavy atoms,
     * neither of them in a triple bond, and it is not the C-N bond of an amide.
     *
     * @param b the bond index
     * @return true if the bond is rotatable
     */
    public boolean isRotatableBond(int b) {
        return graph().isRotatable(b);
    }

    /**
     * @return the number of rotatable bonds
     */
    public int rotatableBondCount() {
        int c = 0;
        for (int b = getMolecule().getBondCount() - 1; b >= 0; b--) {
            if (isRotatableBond(b)) {
                c++;
            }
        }
        return c;
    }

    /**
     * @param a the atom index
     * @return "R" or "S" for a chiral atom, else the empty string
     */
    public String stereo(int a) {
        int chirality = getMolecule().getChirality(a);
        return chirality == StereoConstants.CHIRALITY_R ? "R"
                : chirality == StereoConstants.CHIRALITY_S ? "S" : "";
    }

    /**
     * @param a1 the index of the first atom of the bond
     * @param a2 the index of the second atom of the bond
     * @return "E" or "Z" for a double bond with such stereo, else the empty string
     */
    public String stereo(int a1, int a2) {
        int b = getMolecule().getBondTable().getBondIndex(a1, a2);
        // b is negative when the atoms are not bonded.
        return b < 0 ? "" : ezStereo(getMolecule().getBond(b));
    }

    private String ezStereo(MolBond bond) {
        // Only double bonds are asked for their stereo; other bond types give the empty string.
        int s = bond.getType() == MolBond.DOUBLE ? getMolecule().getStereo2(bond) : 0;
        return s == StereoConstants.TRANS ? "E" : s == StereoConstants.CIS ? "Z" : "";
    }

    /**
     * @return the number of double bonds with E or Z stereo
     */
    public int stereoDoubleBondCount() {
        int c = 0;
        for (int b = getMolecule().getBondCount() - 1; b >= 0; b--) {
            if (!ezStereo(getMolecule().getBond(b)).isEmpty()) {
                c++;
            }
        }
        return c;
    }

    /**
     * @return the number of bonds on the shortest path between the atoms,
     *         Integer.MAX_VALUE if they are not connected
     */
    public int shortestPath(int a1, int a2) {
        return graph().shortestPath(a1, a2);
    }

    /**
     * @return true if there is a path between the atoms
     */
    public boolean isConnected(int a1, int a2) {
        return shortestPath(a1, a2) != Integer.MAX_VALUE;
    }

    /**
     * @return the distance degree of the atom: the sum of its distances to the other atoms
     */
    public int distanceDegree(int a) {
        return graph().distanceDegree(a);
    }

    /**
     * @return the eccentricity of the atom: its largest distance to an other atom
     */
    public int eccentricity(int a) {
        return graph().eccentricity(a);
    }

    /**
     * @return the number of atoms at the given distance from the atom
     */
    public int distanceCount(int a, int distance) {
        return graph().distanceCount(a, distance);
    }

    /**
     * @return the steric effect index of the atom
     */
    public double stericEffectIndex(int a) {
        return graph().stericEffectIndex(a);
    }

    /**
     * @return the Platt index: the sum of the edge degrees
     */
    public int plattIndex() {
        return graph().plattIndex();
    }

    /**
     * @return the Randic index
     */
    public double randicIndex() {
        return graph().randicIndex();
    }

    /**
     * @return the Balaban index
     */
    public double balabanIndex() {
        return graph().balabanIndex();
    }

    /**
     * @return the Harary index
     */
    public double hararyIndex() {
        return graph().hararyIndex();
    }

    /**
     * @return the hyper-Wiener index
     */
    public int hyperWienerIndex() {
        return graph().hyperWienerIndex();
    }

    /**
     * @return the Szeged index
     */
    public int szegedIndex() {
        return graph().szegedIndex();
    }

    /**
     * @return the Wiener index
     */
    public int wienerIndex() {
        return graph().wienerIndex();
    }

    /**
     * @return the Wiener polarity: the number of atom pairs at distance 3
     */
    public int wienerPolarity() {
        return graph().wienerPolarity();
    }

    /**
     * The hydrogen-suppressed graph of a molecule and the topological indices calculated on it.
     * Atoms keep their indices; a hydrogen atom has no neighbours and no distance to any atom.
     */
    static class Graph {
        private final MoleculeGraph mol;

        /**
         * The non-hydrogen neighbours of each atom.
         */
        private final int[][] ctab;

        /**
         * Number of bonds on the shortest path of each pair of atoms, -1 if not connected.
         */
        private final int[][] d;

        /**
         * The atom before the second one on a shortest path from the first.
         */
        private final int[][] pred;

        Graph(MoleculeGraph mol) {
            this.mol = mol;
            int[][] all = mol.getCtab();
            ctab = new int[all.length][];
            for (int i = 0; i < all.length; i++) {
                // Hydrogens keep their rows but lose all neighbours and are removed from other
                // atoms' lists, so indices still match the molecule.
                ctab[i] = isHydrogen(i) ? new int[0]
                        : Arrays.stream(all[i]).filter(j -> !isHydrogen(j)).toArray();
            }
            ShortestPath sp = new ShortestPath(ctab);
            d = sp.getDistanceMatrix();
            pred = sp.getPredecessorMatrix();
        }

        private boolean isHydrogen(int a) {
            return mol.getAtom(a).getAtno() == 1;
        }

        /**
         * @return bonds - atoms + fragments, all of the hydrogen-suppressed graph
         */
        int cyclomaticNumber() {
            int c = 0;
            // Degrees sum to twice the bonds, and subtracting 2 per non-first atom removes atoms
            // minus fragments. A benzene ring gives 12 - 5 * 2 = 2, halved to 1. A hydrogen has no
            // earlier connected atom and subtracts nothing.
            for (int i = 0; i < ctab.length; i++) {
                c += ctab[i].length;
                // each atom but the first one of its fragment
                for (int j = 0; j < i; j++) {
                    if (d[i][j] > 0) {
                        c -= 2;
                        break;
                    }
                }
            }
            return c / 2;
        }

        boolean isRotatable(int b) {
            MolBond bond = mol.getBond(b);
            int i = mol.indexOf(bond.getAtom1());
            int j = mol.indexOf(bond.getAtom2());
            // Non-terminal counts heavy neighbours only, so the C-O bond of a hydroxyl, whose O
            // has only H beyond it, is not rotatable.
            return bond.getType() == MolBond.SINGLE && !mol.isRingBond(b) && ctab[i].length > 1 && ctab[j].length > 1
                    && !hasTripleBond(bond.getAtom1()) && !hasTripleBond(bond.getAtom2())
                    && !isAmide(bond.getAtom1(), bond.getAtom2()) && !isAmide(bond.getAtom2(), bond.getAtom1());
        }

        private static boolean hasTripleBond(MolAtom a) {
            for (int k = 0; k < a.getBondCount(); k++) {
                if (a.getBond(k).getType() == MolBond.TRIPLE) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return true if c is a carbonyl carbon and n a nitrogen
         */
        private static boolean isAmide(MolAtom c, MolAtom n) {
            // Only c is checked for a C=O, and n only has to be nitrogen. isRotatable calls this
            // in both orders, so bond direction does not matter.
            if (c.getAtno() != 6 || n.getAtno() != 7) {
                return false;
            }
            for (int k = 0; k < c.getBondCount(); k++) {
                MolBond bond = c.getBond(k);
                if (bond.getType() == MolBond.DOUBLE && bond.getOtherAtom(c).getAtno() == 8) {
                    return true;
                }
            }
            return false;
        }

        int shortestPath(int a1, int a2) {
            // Negative indices and unconnected pairs (d = -1) give Integer.MAX_VALUE.
            return a1 < 0 || a2 < 0 || d[a1][a2] < 0 ? Integer.MAX_VALUE : d[a1][a2];
        }

        int distanceDegree(int a) {
            int s = 0;
            for (int x : d[a]) {
                // Unconnected atoms (-1) add nothing, so the sum stays within the atom's fragment.
                s += Math.max(x, 0);
            }
            return s;
        }

        int eccentricity(int a) {
            int e = 0;
            for (int x : d[a]) {
                // Unconnected atoms (-1) never raise the maximum, so an isolated atom gets 0.
                e = Math.max(e, x);
            }
            return e;
        }

        int distanceCount(int a, int distance) {
            int c = 0;
            for (int j = 0; j < d.length; j++) {
                if (d[a][j] == distance) {
                    c++;
                }
            }
            return c;
        }

        /**
         * The topological steric effect index of an atom: the sum of r<sup>3</sup>/R<sup>2</sup>
         * over the other atoms, where r is the covalent radius of the atom and R its distance,
         * the sum of the bond lengths (covalent radii of the bond atoms) along the shortest path.
         */
        double stericEffectIndex(int a) {
            double s = 0;
            for (int j = 0; j < d.length; j++) {
                if (d[a][j] > 0) {
                    double r = 0;
                    // Walks the predecessor chain from j back to a, adding both radii of each
                    // bond. With all radii 0.77 and two bonds, R = 3.08 and the term is 0.77^3 /
                    // 3.08^2 = 0.048. The cubed radius is that of j, not of a.
                    for (int k = j; k != a; k = pred[a][k]) {
                        r += radius(k) + radius(pred[a][k]);
                    }
                    s += Math.pow(radius(j), 3) / (r * r);
                }
            }
            return s;
        }

        private double radius(int a) {
            return PeriodicSystem.getCovalentRadius(mol.getAtom(a).getAtno());
        }

        /**
         * @return the sum of f over the bonds (i &lt; j) of the hydrogen-suppressed graph
         */
        private double bondSum(ToDoubleBiFunction<Integer, Integer> f) {
            double s = 0;
            for (int i = 0; i < ctab.length; i++) {
                for (int j : ctab[i]) {
                    // i < j takes each bond once.
                    if (i < j) {
                        s += f.applyAsDouble(i, j);
                    }
                }
            }
            return s;
        }

        /**
         * @return the sum of f over the distances of the connected atom pairs
         */
        private double pairSum(IntToDoubleFunction f) {
            double s = 0;
            for (int i = 0; i < d.length; i++) {
                for (int j = 0; j < i; j++) {
                    // Each unordered connected pair counts once; unconnected pairs (-1) and the
                    // atom itself (0) are skipped.
                    if (d[i][j] > 0) {
                        s += f.applyAsDouble(d[i][j]);
                    }
                }
            }
            return s;
        }

        int plattIndex() {
            // The edge degree counts the neighbours of both ends, less the two bond atoms. Propane
            // gives 1 + 1 = 2.
            return (int) bondSum((i, j) -> ctab[i].length + ctab[j].length - 2);
        }

        double randicIndex() {
            // Propane gives 2 / sqrt(1 * 2) = 1.414.
            return bondSum((i, j) -> 1 / Math.sqrt(ctab[i].length * ctab[j].length));
        }

        /**
         * J = m / (mu + 1) * sum over the bonds of 1 / sqrt(s<sub>i</sub> s<sub>j</sub>), where m is
         * the number of bonds, mu the cyclomatic number and s the distance degrees.
         */
        double balabanIndex() {
            double m = bondSum((i, j) -> 1);
            double s = bondSum((i, j) -> 1 / Math.sqrt((double) distanceDegree(i) * distanceDegree(j)));
            // No bonds gives 0. Propane has m 2, mu 0 and distance degrees 3, 2, 3, so J = 2 * 2 /
            // sqrt(6) = 1.633.
            return m == 0 ? 0 : m * s / (cyclomaticNumber() + 1);
        }

        double hararyIndex() {
            // Propane gives 1 + 1 + 1/2 = 2.5.
            return pairSum(x -> 1.0 / x);
        }

        /**
         * @return the sum of (d + d<sup>2</sup>) / 2 over the atom pairs
         */
        int hyperWienerIndex() {
            // x(x + 1) is always even, so the integer halving is exact. Propane gives 1 + 1 + 3 =
            // 5.
            return (int) pairSum(x -> x * (x + 1) / 2);
        }

        /**
         * @return the sum over the bonds of the products of the numbers of atoms closer to one end
         *         than to the other
         */
        int szegedIndex() {
            return (int) bondSum((i, j) -> {
                int ni = 0;
                int nj = 0;
                for (int k = 0; k < d.length; k++) {
                    // Atoms outside the bond's fragment (d = -1) are skipped, and atoms equally
                    // far from both ends count for neither. Propane gives 1 * 2 per bond, an index
                    // of 4.
                    if (d[k][i] >= 0) {
                        ni += d[k][i] < d[k][j] ? 1 : 0;
                        nj += d[k][j] < d[k][i] ? 1 : 0;
                    }
                }
                return ni * nj;
            });
        }

        int wienerIndex() {
            // Propane gives 1 + 1 + 2 = 4.
            return (int) pairSum(x -> x);
        }

        int wienerPolarity() {
            // Butane has one pair at distance 3: the two end carbons.
            return (int) pairSum(x -> x == 3 ? 1 : 0);
        }
    }
}
