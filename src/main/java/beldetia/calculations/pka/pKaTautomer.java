package beldetia.calculations.pka;

import beldetia.calculations.Tautomerization;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * pKa of a tautomeric mixture. The tautomers interconvert fast and share their ions, so the
 * observed acid constant of an atom is the distribution weighted mean of the acid constants of
 * the tautomers: pKa = -log10(sum x(t) 10^-pKa(t)); for a base pKa = log10(sum x(t) 10^pKa(t)).
 * The tautomers keep the atom order of the molecule, so the values are indexed by atom.
 */
public class pKaTautomer {

    private static final int ACIDIC = 0;
    private static final int BASIC = 1;
    private static final int NONE = -1;

    private Molecule molecule;
    private final List<Molecule> tautomers = new ArrayList<Molecule>();
    private final List<Double> distributions = new ArrayList<Double>();
    private double[] pKa = new double[0];
    private int[] pKaType = new int[0];

    public void setMolecule(Molecule m) {
        molecule = m;
        tautomers.clear();
        distributions.clear();
    }

    /** Adds a tautomer with its distribution (any scale, e.g. percent). */
    public void setMoleculeWithDistribution(Molecule m, double distribution) {
        // The first tautomer becomes the reference molecule if none is set. Its atom count sets
        // the length of the results.
        if (molecule == null) {
            molecule = m;
        }
        tautomers.add(m);
        distributions.add(distribution);
    }

    /**
     * Calculates the dominant tautomers of the molecule and the pKa values of their mixture.
     */
    public void calcpKaFromDomTau() {
        Tautomerization tautomerization = new Tautomerization();
        Molecule m = molecule.cloneMoleculeWithDocument();
        tautomerization.setMolecule(m);
        tautomerization.setTakeDominantTautomers(true);
        tautomerization.calcDominantTautomerDistribution();
        tautomers.clear();
        distributions.clear();
        for (int i = 0; i < tautomerization.getTCount(); i++) {
            tautomers.add(tautomerization.getTMolecule(i));
            distributions.add(tautomerization.getTauDistribution(i));
        }
        calcpKaFromGivenDistribution();
    }

    /**
     * Calculates the pKa values of the mixture of the tautomers given.
     */
    public void calcpKaFromGivenDistribution() {
        int n = molecule == null ? 0 : molecule.getAtomCount();
        double[] acid = new double[n];
        double[] base = new double[n];
        double total = 0;
        // Distributions are normalized by their sum, so 75 and 25 give weights 0.75 and 0.25. A
        // sum of zero or below adds nothing, and every entry stays NaN.
        for (double d : distributions) {
            total += d;
        }
        for (int t = 0; t < tautomers.size() && total > 0; t++) {
            double x = distributions.get(t) / total;
            Ionizer ionizer = new Ionizer();
            ionizer.setMolecule(tautomers.get(t));
            ionizer.calculatepKa();
            // Only atoms present in both the reference molecule and the tautomer are used.
            for (int i = 0; i < n && i < tautomers.get(t).getAtomCount(); i++) {
                double a = ionizer.getpKa(i, Ionizer.ACIDIC);
                double b = ionizer.getpKa(i, Ionizer.BASIC);
                // A tautomer contributes only the ionization type its own calculation reports for
                // the atom.
                if (!Double.isNaN(a) && ionizer.getpKaType(i) == Ionizer.ACIDIC) {
                    // Example: acid pKa 4 and 6 at 50/50 give 0.5e-4 + 0.5e-6 = 5.05e-5, which is
                    // pKa ≈ 4.30.
                    acid[i] += x * Math.pow(10, -a);
                }
                if (!Double.isNaN(b) && ionizer.getpKaType(i) == Ionizer.BASIC) {
                    base[i] += x * Math.pow(10, b);
                }
            }
        }
        // The results are rebuilt on each call. An atom with no contribution keeps NaN and NONE.
        pKa = new double[n];
        pKaType = new int[n];
        Arrays.fill(pKa, Double.NaN);
        Arrays.fill(pKaType, NONE);
        for (int i = 0; i < n; i++) {
            // the stronger ionization of the atom is reported
            double a = acid[i] > 0 ? -Math.log10(acid[i]) : Double.NaN;
            double b = base[i] > 0 ? Math.log10(base[i]) : Double.NaN;
            // 14 - b is the pKb of the base (pKw = 14). The acid is reported only if its pKa is
            // lower. Example: a = 10 and b = 5 give 10 < 9, false, so basic. On equality, basic is
            // reported.
            if (!Double.isNaN(a) && (Double.isNaN(b) || a < 14 - b)) {
                pKa[i] = a;
                pKaType[i] = ACIDIC;
            } else if (!Double.isNaN(b)) {
                pKa[i] = b;
                pKaType[i] = BASIC;
            }
        }
    }

    /** The number of atoms with a (possibly NaN) pKa entry. */
    public int getpKaCount() {
        return pKa.length;
    }

    public double getpKa(int atom) {
        return pKa[atom];
    }

    /** 0 acidic, 1 basic, -1 none. */
    public double getpKaType(int atom) {
        return pKaType[atom];
    }
}
