/*
 * Exercises force-field energies and gradients, gradient optimization, rotation, matrix
 * diagonalization, RMSD superposition, molecular dynamics and conformation selection. Most tests
 * build a 3D molecule with molecule3D and hand it to a ForceField, an MD engine or
 * ConformationMatch. The tests perturb the array from getVariables and then call energy,
 * getFunctionValue and optimize. They rely on that array being the one the force field itself
 * evaluates and moves. Random generators are seeded so each perturbed start repeats between runs.
 */
package beldetia.marvin.modelling;

import beldetia.calculations.clean.Clean3D;
import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.marvin.modelling.struc.ConformationStream;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Force fields, optimization, molecular dynamics and conformation selection.
 */
class ModellingTest {

    /**
     * Cleans in 3 dimensions with the prehydrogenize option. The molecule is changed in place and
     * returned.
     */
    private static Molecule molecule3D(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles, "smiles");
        Cleaner.clean(m, 3, "[prehydrogenize]");
        return m;
    }

    /** The analytic gradient of every term (with a handedness restraint) equals the numeric one. */
    @Test
    void gradientsMatchDifferences() throws Exception {
        // A chiral centre, an ester, an aromatic ring, a double and a triple bond bring many kinds
        // of terms into the energy.
        Molecule m = molecule3D("C[C@H](N)C(=O)Oc1ccccc1C=CC#N");
        for (ForceField ff : new ForceField[] {new Dreiding(), new MMFF94()}) {
            for (boolean soft : new boolean[] {false, true}) {
                // Each of the four force-field and soft combinations re-inits on the same molecule
                // before soft mode and the restraint on atoms 1, 0, 2, 3 are set.
                ff.init(m);
                ff.setSoft(soft);
                ff.addChiralityRestraint(1, 0, 2, 3, -1);
                double[] x = ff.getVariables();
                // Seed 3 fixes the shift. Gaussian noise of sigma 0.2 moves atoms off the cleaned
                // geometry so the gradients are not near zero.
                Random r = new Random(3);
                for (int i = 0; i < x.length; i++) {
                    x[i] += 0.2 * r.nextGaussian();
                }
                double[] g = new double[x.length];
                // Fills g with the analytic gradient. The later calls pass null and use only the
                // returned energy.
                ff.energy(x, g);
                // Central difference per coordinate: (E(x+h) - E(x-h)) / 2h with h = 1e-6 must
                // match g[i] within 1e-4. x[i] is restored before the next coordinate.
                for (int i = 0; i < x.length; i++) {
                    double o = x[i];
                    x[i] = o + 1e-6;
                    double e1 = ff.energy(x, null);
                    x[i] = o - 1e-6;
                    double e2 = ff.energy(x, null);
                    x[i] = o;
                    assertEquals((e1 - e2) / 2e-6, g[i], 1e-4);
                }
            }
        }
    }

    @Test
    void optimizationLowersTheEnergy() throws Exception {
        Molecule m = molecule3D("CCCC");
        MMFF94 ff = new MMFF94();
        ff.init(m);
        double[] x = ff.getVariables();
        Random r = new Random(1);
        for (int i = 0; i < x.length; i++) {
            x[i] += 0.1 * r.nextGaussian();
        }
        // The energy at the perturbed start is read before the optimizer moves the shared
        // variables.
        double before = ff.getFunctionValue();
        ff.setGradientRMSLimit(1e-3);
        assertTrue(ff.optimize());
        assertTrue(ff.getEnergy() < before);
        assertEquals(m.getAtomCount(), ff.getMoleculeWithLastUsedCoordinates().getAtomCount());
    }

    /** The sulfur of a sulfoxide keeps its lone pair: the optimized centre is pyramidal, not flat. */
    @Test
    void sulfoxideSulfurStaysPyramidal() throws Exception {
        MMFF94 ff = new MMFF94();
        ff.init(molecule3D("CS(C)=O"));
        ff.optimize();
        // Atom 1 of CS(C)=O is the sulfur. It has exactly three bonds, so getBond(0) to getBond(2)
        // reach all its neighbours.
        MolAtom s = ff.getMoleculeWithLastUsedCoordinates().getAtom(1);
        double sum = 0;
        // Pairs bond i with bond (i + 1) % 3 to get the three angles 0-1, 1-2 and 2-0. A flat
        // centre sums to 360 degrees, and three tetrahedral angles give about 328, so the limit of
        // 340 separates the two.
        for (int i = 0; i < 3; i++) {
            MolBond b1 = s.getBond(i);
            MolBond b2 = s.getBond((i + 1) % 3);
            DPoint3 u = DPoint3.subtract(b1.getOtherAtom(s).getLocation(), s.getLocation());
            DPoint3 v = DPoint3.subtract(b2.getOtherAtom(s).getLocation(), s.getLocation());
            sum += Math.toDegrees(u.angle3D(v));
        }
        assertTrue(sum < 340, "sum of the angles at S: " + sum);
    }

    /** A positive angle turns right-handed about the axis pointing from the first point to the second. */
    @Test
    void rotationIsRightHandedAboutTheAxis() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 1, 0);
        m.add(a);
        // Rotating (0, 1, 0) by a right angle counter-clockwise about +z gives (-1, 0, 0).
        Rotate.rotate(m, new DPoint3(0, 0, 0), new DPoint3(0, 0, 1), Math.PI / 2);
        assertEquals(-1, a.getX(), 1e-9);
        assertEquals(0, a.getY(), 1e-9);
    }

    /** The optimizer moves the function's own variable array, as MPOptimizer needs. */
    @Test
    void optimizerWorksOnTheFunctionsArray() throws Exception {
        double[] v = {3, -2};
        // A quadratic with its minimum at (1, -0.5), ten times steeper in the second variable. The
        // callbacks read v directly, so they see the optimizer's steps only if it writes into the
        // array getVariables returned. setVariables asserts that identity.
        GradientOptimization.FunctionToMinimize f = new GradientOptimization.FunctionToMinimize() {
            public boolean setVariables(double[] variables) {
                assertTrue(variables == v);
                return true;
            }
            public double getFunctionValue() {
                return (v[0] - 1) * (v[0] - 1) + 10 * (v[1] + 0.5) * (v[1] + 0.5);
            }
            public double[] getFunctionGradient() {
                return new double[] {2 * (v[0] - 1), 20 * (v[1] + 0.5)};
            }
            public double[] getVariables() {
                return v;
            }
            public boolean isCancelled() {
                return false;
            }
            public void print() {
            }
            public void print(String comment) {
            }
        };
        GradientOptimization o = new GradientOptimization(f);
        o.setGradientRMSLimit(1e-8);
        o.run();
        assertTrue(o.isOptimizationConverged());
        assertEquals(1, v[0], 1e-6);
        assertEquals(-0.5, v[1], 1e-6);
    }

    @Test
    void diagonalizationGivesSortedEigenvectorRows() {
        // The upper 2x2 block has eigenvalues 1 and 3, with vectors (1, -1) and (1, 1) over root
        // 2. The third axis is its own eigenvector with value 5.
        JLinAlg.Matrix m = new JLinAlg.Matrix(new double[][] {{2, 1, 0}, {1, 2, 0}, {0, 0, 5}});
        m.diagonalize();
        // aREW must hold the eigenvalues in ascending order.
        assertEquals(1, m.aREW[0], 1e-9);
        assertEquals(3, m.aREW[1], 1e-9);
        assertEquals(5, m.aREW[2], 1e-9);
        // With eigenvectors as the rows of aREV, the product gives dot products with (1, 1, 0).
        // That is 0 for (1, -1)/sqrt2 and sqrt2 for (1, 1)/sqrt2 in row 1. Each vector's sign is
        // free, hence abs.
        double[] p = JLinAlg.mVMultiply(m.aREV, new double[] {1, 1, 0});
        assertEquals(Math.sqrt(2), Math.abs(p[1]), 1e-9);
        assertEquals(0, p[0], 1e-9);
    }

    @Test
    void rmsdIgnoresRotationAndTranslation() {
        double[][] a = {{0, 0, 0}, {1.5, 0, 0}, {2, 1.4, 0}, {3, 1.5, 1}};
        // b is a rotated copy of a, shifted below by 4 along x, so its RMSD to a after best
        // superposition must be 0.
        double[][] b = MolGeom.rot(a, 1.1, 0.3, -0.2, 0.5, 0, 0.6, 0.8);
        for (double[] p : b) {
            p[0] += 4;
        }
        assertEquals(0, ConformerEquivalenceUtils.rmsd(a, b), 1e-6);
        // Moving one of the four points by 1 breaks the superposition, and the residual must
        // exceed 0.2.
        b[3][2] += 1;
        assertTrue(ConformerEquivalenceUtils.rmsd(a, b) > 0.2);
        // mirror images do not superpose
        double[][] c = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        double[][] d = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, -1}};
        // c and d differ only in the sign of the fourth point's z. A rotation cannot mirror, so a
        // residual of 0.5 remains.
        assertEquals(0.5, ConformerEquivalenceUtils.rmsd(c, d), 1e-9);
    }

    /** Hot molecular dynamics feeding the selection of optimized, distinct conformations. */
    @Test
    void mdAndSelectionFindConformations() throws Exception {
        Molecule m = molecule3D("CCCCO");
        MDSettings s = new MDSettings();
        // The high temperature and step size are meant to make the trajectory leave its start, so
        // that more than one conformer is found.
        s.setTemperature(1500);
        s.setStepSize(1.5);
        MD md = new MD(s, m);
        // The matcher draws frames from md and optimizes them with MMFF94. The asserts below
        // expect at least 60 frames drawn and kept conformations pairwise farther apart than 0.3.
        ConformationMatch cm = new ConformationMatch(md, m);
        cm.setFf(new MMFF94());
        cm.setOpt(true);
        cm.setCountLimit(60);
        cm.setMatchLimit(0.3);
        cm.run();
        Molecule[] c = cm.getConformations();
        assertTrue(c.length > 1);
        assertTrue(md.getCount() >= 60);
        assertTrue(md.getTemperature() > 500);
        assertEquals(c.length, cm.getRemainingConformations().length);
        assertEquals(0, cm.getRemainingConformations().length);
        for (Molecule x : c) {
            // Energies are stored as string properties under getEnergyPropertyKey, and none may
            // lie below the reported lowest.
            assertTrue(Double.parseDouble(x.getProperty(cm.getEnergyPropertyKey())) >= cm.getLowestEnergy());
        }
        for (int i = 0; i < c.length; i++) {
            for (int j = i + 1; j < c.length; j++) {
                assertTrue(ConformerEquivalenceUtils.rmsd(ConformerEquivalenceUtils.getMolCoordinates(c[i]),
                        ConformerEquivalenceUtils.getMolCoordinates(c[j])) > 0.3);
            }
        }
    }

    @Test
    void stepwiseDynamicsAdvancesTime() throws Exception {
        MolecularDynamics md = new MolecularDynamics();
        // With a step of 0.5 the loop needs 20 steps for the elapsed time to reach 10.
        md.setTimeStep("0.5");
        md.setTemperature(300);
        md.setInputMolecule(molecule3D("CCO"));
        // InitMD is called once after the settings and input are set. NextStep then advances one
        // step per call and returns the current frame.
        md.InitMD();
        Molecule x = null;
        while (md.getElapsedTime() < 10) {
            x = md.NextStep();
        }
        assertEquals(20, md.getCurrentStepNo());
        // The frame returned by the last step keeps 3D coordinates.
        assertEquals(3, x.getDim());
    }

    /**
     * Conformations read from a file, as ConformationPlugin -ci gives them, each file twice: the
     * repeats are dropped, in raw mode only against the last kept one; the energy window keeps the
     * low ones.
     */
    @Test
    void selectionOfConformationsFromAFile() throws Exception {
        Molecule m = MolImporter.importMol("CCCCO", "smiles");
        Cleaner.clean(m, 3, "c3[prehydrogenize][ca]{10}{10}[diversity]{0.1}E");
        Molecule[] c = new Clean3D().calcConformers(m);
        // Writes the n conformers twice, in the order 0..n-1 then 0..n-1, to a temporary SDF
        // removed at JVM exit. The second pass holds the duplicates the selection must catch.
        File f = File.createTempFile("conformations", ".sdf");
        f.deleteOnExit();
        MolExporter me = new MolExporter(new FileOutputStream(f), "sdf");
        for (int i = 0; i < 2 * c.length; i++) {
            me.write(c[i % c.length]);
        }
        me.close();
        // Raw mode compares each frame only with the last kept one. The copy of conformer 0
        // follows conformer n-1, so every copy differs from its predecessor and all 2n are kept.
        // Non-raw mode keeps n.
        for (double window : new double[] {Double.POSITIVE_INFINITY, 0.5}) {
            for (boolean raw : new boolean[] {false, true}) {
                ConformationMatch cm = new ConformationMatch(new ConformationStream(new MoleculeLoader(f.getPath())), m);
                cm.setFf(new MMFF94());
                cm.setHasConformations(true);
                cm.setRaw(raw);
                cm.setMatchLimit(0.1);
                cm.setEnergyWindow(window);
                cm.run();
                Molecule[] k = cm.getConformations();
                // Only the infinite window passes this test. The 0.5 window must drop some
                // conformers but keep more than one.
                if (window > 1) {
                    assertEquals(raw ? 2 * c.length : c.length, k.length);
                } else {
                    assertTrue(k.length > 1 && k.length < (raw ? 2 : 1) * c.length);
                }
                for (Molecule x : k) {
                    assertTrue(Double.parseDouble(x.getProperty(cm.getEnergyPropertyKey())) - cm.getLowestEnergy() <= window);
                }
            }
        }
    }
}
