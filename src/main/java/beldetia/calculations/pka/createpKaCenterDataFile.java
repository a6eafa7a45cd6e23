package beldetia.calculations.pka;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a pKa correction library from experimental pKa values (used by {@link PKaTraining}).
 * <p>
 * For each experimental (pKa, atom) couple the intrinsic pKa of the atom is calculated; the type
 * (acidic or basic) whose value is closer to the experimental one is taken, and the deviation is
 * recorded with the center descriptor of the atom (see {@link Ionizer#getCenterParameters}). The
 * correction of a center is the mean deviation of its records. The library is written as
 * {@code <TYPE>pKa.dat/0.dat} files with "center TAB correction" lines under the work directory,
 * which PKaTraining zips into the .pkadata file that {@link PKaTrainingUtil} reads.
 */
class createpKaCenterDataFile {

    /** One observation: molecule index, type, center, deviation from the prediction. */
    private static class Record {
        final int molIndex;
        final PKaTrainingResult.PKaType type;
        final String center;
        final double deviation;

        Record(int molIndex, PKaTrainingResult.PKaType type, String center, double deviation) {
            this.molIndex = molIndex;
            this.type = type;
            this.center = center;
            this.deviation = deviation;
        }
    }

    private String workdirectoryPath;
    private String pKaModelFileName;
    private double[][] pKaCouples;
    private int actMolIndex;
    private boolean looCV = false;
    private final List<Record> records = new ArrayList<Record>();
    private PKaTrainingResult reduced;

    void setWorkdirectoryPath(String path) {
        workdirectoryPath = path;
    }

    /** The file the cross validation results are written to. */
    void setpKaModelFileName(String name) {
        pKaModelFileName = name;
    }

    void initCenterDirectories() {
        for (PKaTrainingResult.PKaType type : PKaTrainingResult.PKaType.values()) {
            new File(workdirectoryPath, type + "pKa.dat").mkdirs();
        }
    }

    /** Row 0: experimental pKa values, row 1: their (0-based) atom indices. */
    void setpKaExpAtomIdCouples(double[][] couples) {
        pKaCouples = couples;
    }

    void setActMolIndex(int index) {
        actMolIndex = index;
    }

    void setLOOCVFlag(boolean b) {
        looCV = b;
    }

    /**
     * Records the deviations of the experimental pKa values of the molecule from the calculated
     * ones.
     */
    void createpKaCenterDataFile2(Molecule mol) {
        Ionizer ionizer = newIonizer(mol);
        for (int i = 0; i < pKaCouples[0].length; i++) {
            if (Double.isNaN(pKaCouples[0][i])) {
                continue;
            }
            // The atom index is stored as a double in row 1 and is 0-based.
            int atom = (int) pKaCouples[1][i];
            double exp = pKaCouples[0][i];
            int type = getType(ionizer, atom, exp);
            if (type == Ionizer.UNKNOWN) {
                continue;
            }
            double calc = ionizer.getpKa(atom, type);
            String center = getCenter(mol, atom);
            // The deviation is experimental minus calculated, so a positive value means the
            // experiment lies above the calculation. The record type depends on both the element
            // and the chosen ionization.
            records.add(new Record(actMolIndex, Ionizer.getPKaType(mol.getAtom(atom).getAtno(), type), center, exp - calc));
        }
    }

    private static Ionizer newIonizer(Molecule mol) {
        Ionizer ionizer = new Ionizer();
        ionizer.setMolecule(mol);
        // These are the same settings as in calcPredictedpKa, so training and prediction read the
        // same calculated values.
        ionizer.setmicropKaCalc(true);
        ionizer.setAcidicpKaUpperLimit(100);
        ionizer.setBasicpKaLowerLimit(-100);
        ionizer.initMsCalculation();
        return ionizer;
    }

    /** ACIDIC or BASIC, whichever calculated value is closer to the experimental one. */
    private static int getType(Ionizer ionizer, int atom, double exp) {
        double a = ionizer.getpKa(atom, Ionizer.ACIDIC);
        double b = ionizer.getpKa(atom, Ionizer.BASIC);
        if (Double.isNaN(a) && Double.isNaN(b)) {
            return Ionizer.UNKNOWN;
        }
        // If only one value is calculated, that one wins. On equal distance, acidic is taken.
        if (Double.isNaN(b) || (!Double.isNaN(a) && Math.abs(a - exp) <= Math.abs(b - exp))) {
            return Ionizer.ACIDIC;
        }
        return Ionizer.BASIC;
    }

    /** The most specific center descriptor of the atom (two shells of neighbours). */
    private static String getCenter(Molecule mol, int atom) {
        return Ionizer.getCenterParameters(mol, atom)[2];
    }

    /**
     * Writes the correction of every center recorded into the work directory.
     */
    void setUnknownpKaParameters() {
        // Passing -1 excludes no molecule, as long as no record was added with molecule index -1.
        Map<PKaTrainingResult.PKaType, Map<String, double[]>> sums = getSums(-1);
        for (Map.Entry<PKaTrainingResult.PKaType, Map<String, double[]>> e : sums.entrySet()) {
            // The directory must already exist from initCenterDirectories, or the writer fails
            // with IllegalStateException. An existing 0.dat is overwritten.
            File f = new File(new File(workdirectoryPath, e.getKey() + "pKa.dat"), "0.dat");
            try (PrintWriter w = new PrintWriter(new FileWriter(f))) {
                for (Map.Entry<String, double[]> c : e.getValue().entrySet()) {
                    // This is the mean deviation: records of 0.4 and -0.2 give 0.1. The count is
                    // at least 1, because an entry is created only for a record.
                    w.println(c.getKey() + "\t" + c.getValue()[0] / c.getValue()[1]);
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot write " + f, ex);
            }
        }
    }

    /**
     * Builds the corrections without the records of the given molecule (leave-one-out cross
     * validation); they are used while the LOOCV flag is set.
     */
    void setReducedUnknownpKaParameters(int molIndex) {
        // This replaces any earlier set. A center seen only in the excluded molecule gets no
        // correction.
        reduced = new PKaTrainingResult("loocv");
        for (Map.Entry<PKaTrainingResult.PKaType, Map<String, double[]>> e : getSums(molIndex).entrySet()) {
            for (Map.Entry<String, double[]> c : e.getValue().entrySet()) {
                reduced.addParameter(e.getKey(), 0, c.getKey(), c.getValue()[0] / c.getValue()[1]);
            }
        }
    }

    private Map<PKaTrainingResult.PKaType, Map<String, double[]>> getSums(int excludedMol) {
        Map<PKaTrainingResult.PKaType, Map<String, double[]>> sums = new HashMap<PKaTrainingResult.PKaType, Map<String, double[]>>();
        for (Record r : records) {
            if (r.molIndex == excludedMol) {
                continue;
            }
            Map<String, double[]> m = sums.get(r.type);
            if (m == null) {
                m = new HashMap<String, double[]>();
                sums.put(r.type, m);
            }
            double[] s = m.get(r.center);
            if (s == null) {
                s = new double[2];
                m.put(r.center, s);
            }
            s[0] += r.deviation;
            // Element 0 holds the deviation sum and element 1 the record count.
            s[1]++;
        }
        return sums;
    }

    /**
     * Predicts the pKa values of the experimental couples with the corrections (the library of
     * the work directory, or the leave-one-out corrections) and writes "molecule, atom,
     * experimental, predicted" lines into the validation file; appends unless it is the first
     * molecule.
     */
    void calcPredictedpKa(Molecule mol, int molIndex, boolean append) throws IOException {
        Ionizer ionizer = new Ionizer();
        ionizer.setMolecule(mol);
        ionizer.setmicropKaCalc(true);
        ionizer.setAcidicpKaUpperLimit(100);
        ionizer.setBasicpKaLowerLimit(-100);
        // The leave-one-out set is used only if the flag is set and setReducedUnknownpKaParameters
        // has run. Otherwise the library is read from the work directory.
        if (looCV && reduced != null) {
            ionizer.setCorrectionData(reduced);
        } else {
            ionizer.setCorrectionLibraryAbsolutePath(workdirectoryPath);
            ionizer.setCorrectionParameters();
        }
        ionizer.initMsCalculation();
        // Without a file name, nothing is written.
        if (pKaModelFileName == null || pKaModelFileName.length() == 0) {
            return;
        }
        // With append false, the file is truncated.
        try (PrintWriter w = new PrintWriter(new FileWriter(pKaModelFileName, append))) {
            for (int i = 0; i < pKaCouples[0].length; i++) {
                if (Double.isNaN(pKaCouples[0][i])) {
                    continue;
                }
                int atom = (int) pKaCouples[1][i];
                // The type follows the same closest-to-experiment rule as in training. The
                // prediction is NaN when neither value can be calculated.
                int type = getType(ionizer, atom, pKaCouples[0][i]);
                double pred = type == Ionizer.UNKNOWN ? Double.NaN : ionizer.getpKa(atom, type);
                // The atom number is written 1-based.
                w.println(molIndex + "\t" + (atom + 1) + "\t" + pKaCouples[0][i] + "\t" + pred
                        + (looCV ? "\tLOOCV" : ""));
            }
        }
    }
}
