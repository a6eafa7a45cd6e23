/*
 * Checks the property calculations at two levels. Each plugin in the list must throw
 * LicenseException from run when no licence is held. The calculation classes behind the plugins
 * are driven directly, on the molecule that each plugin's setMolecule returns, and their results
 * are compared with fixed values for acetic acid and pyridine. Two tests grant a test licence for
 * a plugin group and remove all read licences in a finally block, so no licence is left for later
 * tests.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.calculations.pka.StandardMoleculeCalculator;
import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorFactory;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.calculations.HlbPluginImpl;
import beldetia.marvin.calculations.HuckelAnalysisPlugin;
import beldetia.marvin.calculations.IonChargePlugin;
import beldetia.marvin.calculations.IsoelectricPointPlugin;
import beldetia.marvin.calculations.MSAPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.calculations.OrbitalElectronegativityPlugin;
import beldetia.marvin.calculations.PolarizabilityPlugin;
import beldetia.marvin.calculations.RefractivityPlugin;
import beldetia.marvin.calculations.logDPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

/**
 * The property plugins refuse without a licence; behind the check, the calculations they run on
 * the molecule that the plugin prepares (acetic acid and pyridine).
 */
class PropertyCalculationsTest {

    /**
     * Atom indexes follow the SMILES order: methyl carbon 0, carboxyl carbon 1, carbonyl oxygen 2,
     * hydroxyl oxygen 3.
     */
    private static final String ACETIC = "CC(=O)O";
    /**
     * The ring nitrogen has index 3, and its two neighbours are atoms 2 and 4.
     */
    private static final String PYRIDINE = "c1ccncc1";

    private static Molecule read(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    @Test
    void pluginsRefuseWithoutLicence() throws Exception {
        // Only run is expected to throw, so setting a molecule is allowed without a licence; the
        // class name becomes the failure message.
        CalculatorPlugin[] plugins = {new ChargePlugin(), new IonChargePlugin(), new OrbitalElectronegativityPlugin(),
            new PolarizabilityPlugin(), new HuckelAnalysisPlugin(), new HBDAPlugin(), new MSAPlugin(),
            new RefractivityPlugin(), new HlbPluginImpl(), new logPPlugin(), new logDPlugin(), new pKaPlugin(),
            new MajorMicrospeciesPlugin(), new IsoelectricPointPlugin()};
        for (CalculatorPlugin p : plugins) {
            p.setMolecule(read(ACETIC));
            assertThrows(LicenseException.class, p::run, p.getClass().getName());
        }
    }

    @Test
    void partialChargesOfThePreparedMolecule() throws Exception {
        // Charge works on the molecule prepared by ChargePlugin, not on the one read, and charges
        // are taken by index in SMILES order.
        Charge charge = new Charge();
        charge.setMolecule(new ChargePlugin().setMolecule(read(ACETIC)));
        charge.calcCharges();
        double[] expected = {0.022, 0.133, -0.257, -0.220};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], charge.getTotalCharge(i), 1e-3);
        }
        // The same Charge object is reused for pyridine; the nitrogen carries -0.255, and its two
        // ring neighbours must match each other to 1e-9.
        charge.setMolecule(new ChargePlugin().setMolecule(read(PYRIDINE)));
        charge.calcCharges();
        assertEquals(-0.255, charge.getTotalCharge(3), 1e-3);
        assertEquals(charge.getTotalCharge(2), charge.getTotalCharge(4), 1e-9);
    }

    @Test
    void logPIsTheSumOfItsAtomicIncrements() throws Exception {
        // Hydrogens are made implicit before prediction, so the atomic increments of pyridine are
        // indexed by its six ring atoms.
        StandardMoleculeCalculator st = new StandardMoleculeCalculator.Builder().setImplicitizeHs(true).build();
        LogPPredictor predictor = LogPPredictorFactory.createLogPPredictor();
        Molecule acetic = st.calculate(read(ACETIC));
        assertEquals(-0.22, predictor.predict(acetic), 0.01);
        Molecule pyridine = st.calculate(read(PYRIDINE));
        double[] inc = predictor.predictAtomicIncrements(pyridine);
        // The loop rebuilds logP as the structural increment plus every atomic increment, which
        // must equal predict to 1e-6.
        double sum = predictor.predictStructuralIncrement(pyridine)[0];
        for (double d : inc) {
            sum += d;
        }
        assertEquals(0.76, predictor.predict(pyridine), 0.01);
        assertEquals(predictor.predict(pyridine), sum, 1e-6);
        assertEquals(inc[0], inc[5], 1e-9);
        assertTrue(inc[3] < 0, "the ring nitrogen lowers logP");
    }

    @Test
    void logDFollowsTheIonizationWithPh() throws Exception {
        // At pH 2 the acid's logD must equal its logP of -0.22 from the test above, within 0.02.
        LogDPredictor logD = new LogDPredictor();
        // the neutral acid at low pH, the acetate at pH 7.4
        assertEquals(-0.22, logD.predict(read(ACETIC), 2), 0.02);
        assertEquals(-3.16, logD.predict(read(ACETIC), 7.4), 0.01);
        // the base is the other way round
        assertEquals(0.10, logD.predict(read(PYRIDINE), 2), 0.01);
        // Pyridine rises from 0.10 to 0.75, close to its logP of 0.76, as pH goes from 2 to 7.4.
        assertEquals(0.75, logD.predict(read(PYRIDINE), 7.4), 0.01);
    }

    @Test
    void logDCalculatorIonizesAnAcidDrawnWithItsHydrogens() throws Exception {
        // LogDCalculator needs this group; the finally block removes every read licence, so the
        // refusal test still finds none.
        TestLicenses.grant("Partitioning Plugin Group");
        try {
            // Acetic acid with explicit hydrogens drawn before its heavy atoms must give the same
            // -3.16 as the implicit form, both from the result list and from the pH overload.
            Molecule acid = read("[H]OC(=O)C([H])([H])[H]");
            LogDCalculator calc = new LogDCalculator.Builder().setPH(7.4).build();
            assertEquals(-3.16, calc.calculate(acid).getLogDValues().get(0).getValue(), 0.01);
            assertEquals(-3.16, calc.calculate(acid, 7.4), 0.01);
        } finally {
            LicenseHandler.getInstance().removeAllReadLicenses();
        }
    }

    @Test
    void polarizabilityRefractivityAndHlb() throws Exception {
        // Polarizability uses the molecules prepared by PolarizabilityPlugin, and only the
        // molecular sums are compared.
        Molecule acetic = new PolarizabilityPlugin().setMolecule(read(ACETIC));
        Molecule pyridine = new PolarizabilityPlugin().setMolecule(read(PYRIDINE));
        assertEquals(5.03, MolPolarizability.calculate(new AtomPolarizability(acetic)).doubleValue(), 0.01);
        assertEquals(9.44, MolPolarizability.calculate(new AtomPolarizability(pyridine)).doubleValue(), 0.01);

        // One Refractivity object is reused, so calcAtomicRefrac has to be called again after each
        // setMolecule.
        Refractivity r = new Refractivity();
        r.setMolecule(new RefractivityPlugin().setMolecule(read(ACETIC)));
        r.calcAtomicRefrac();
        assertEquals(12.64, r.getRefractivity(), 0.01);
        r.setMolecule(new RefractivityPlugin().setMolecule(read(PYRIDINE)));
        r.calcAtomicRefrac();
        assertEquals(23.90, r.getRefractivity(), 0.01);

        // A single calculateHLBValues call fills three scales; for pyridine only the default one
        // is checked.
        HLBCalculation hlb = new HLBCalculation();
        hlb.setMolecule(new HlbPluginImpl().setMolecule(read(ACETIC)));
        hlb.calculateHLBValues();
        assertEquals(11.17, hlb.getHLBValueCxn(), 0.01);
        assertEquals(8.63, hlb.getDaviesHLBValue(), 0.01);
        assertEquals(15.00, hlb.getGriffinHLBValue(), 0.01);
        hlb.setMolecule(new HlbPluginImpl().setMolecule(read(PYRIDINE)));
        hlb.calculateHLBValues();
        assertEquals(7.41, hlb.getHLBValueCxn(), 0.01);
    }

    @Test
    void refractivityCountsTheHalogensOfACarbonWithFour() throws Exception {
        Refractivity r = new Refractivity();
        // A carbon with four chlorines, each of which has to count toward the 26.85 total.
        r.setMolecule(new RefractivityPlugin().setMolecule(read("ClC(Cl)(Cl)Cl")));
        r.calcAtomicRefrac();
        assertEquals(26.85, r.getRefractivity(), 0.01);
    }

    /** Sorbitan monolaurate: its ester group still counts in the Davies sum after the Griffin one. */
    @Test
    void daviesHlbOfASorbitanEster() throws Exception {
        HLBCalculation hlb = new HLBCalculation();
        hlb.setMolecule(new HlbPluginImpl().setMolecule(read("CCCCCCCCCCCC(=O)OCC(O)C1OCC(O)C1O")));
        hlb.calculateHLBValues();
        assertEquals(8.53, hlb.getDaviesHLBValue(), 0.01);
    }

    @Test
    void hydrogenBondSitesOfTheNeutralFormAndOfTheMacroStateAtPh() throws Exception {
        Interaction acid = new Interaction();
        acid.setMolecule(new HBDAPlugin().setMolecule(read(ACETIC)));
        // the plugin's order: the macro state at a pH first, then the neutral microspecies
        acid.calcAcceptorDonorCount(7.4);
        assertEquals(0, acid.getDonorSiteCountOfMacroState(), 0.01);
        assertEquals(5, acid.getAcceptorSiteCountOfMacroState(), 0.01);
        acid.calcAcceptorDonorCount();
        assertEquals(1, acid.getDonorSiteCountOfMicrospecies());
        assertEquals(4, acid.getAcceptorSiteCountOfMicrospecies());

        Interaction base = new Interaction();
        base.setMolecule(new HBDAPlugin().setMolecule(read(PYRIDINE)));
        // At pH 1 pyridine counts as its protonated form, with one donor and no acceptor; neutral
        // pyridine has its nitrogen as its only acceptor.
        base.calcAcceptorDonorCount(1);
        assertEquals(1, base.getDonorSiteCountOfMacroState(), 0.01);
        assertEquals(0, base.getAcceptorSiteCountOfMacroState(), 0.01);
        base.calcAcceptorDonorCount();
        assertEquals(0, base.getDonorSiteCountOfMicrospecies());
        assertEquals(1, base.getAcceptorSiteCountOfMicrospecies());
    }

    /** The neutral form, then a pH scan, of a molecule whose hydrogens are drawn before its heavy atoms. */
    @Test
    void hydrogenBondSitesAtEachPhOfAScanAfterTheNeutralForm() throws Exception {
        Interaction nitrile = new Interaction();
        nitrile.setMolecule(new HBDAPlugin().setMolecule(read("[H]C([H])([H])C#N")));
        // The neutral form is counted first here, the reverse of the order above, and each pH of
        // the scan must still give one acceptor.
        nitrile.calcAcceptorDonorCount();
        for (double pH : new double[] {2, 7.4}) {
            nitrile.calcAcceptorDonorCount(pH);
            assertEquals(1, nitrile.getAcceptorSiteCountOfMacroState(), 0.01);
        }
    }

    @Test
    void vanDerWaalsAndSolventAccessibleSurfaceArea() throws Exception {
        // SASA is computed after VDWSA on the same object; for pyridine only VDWSA is checked.
        MolSurfaceArea sa = new MolSurfaceArea();
        sa.setMolecule(new MSAPlugin().setMolecule(read(ACETIC)));
        sa.calcVDWSA();
        assertEquals(91.64, sa.getVDWSA(), 0.01);
        sa.calcSASA();
        assertEquals(195.88, sa.getSASA(), 0.01);
        sa.setMolecule(new MSAPlugin().setMolecule(read(PYRIDINE)));
        sa.calcVDWSA();
        assertEquals(116.68, sa.getVDWSA(), 0.01);
    }

    @Test
    void chargeAtAPhAskedAfterTheRangeCalculation() throws Exception {
        TestLicenses.grant("Protonation Plugin Group");
        try {
            // With setpH called before run, the plugin gives the reference charge at that single
            // pH.
            IsoelectricPointPlugin single = new IsoelectricPointPlugin();
            single.setpH(7.4);
            single.setMolecule(read("NCC(O)=O"));
            single.run();
            // Without setpH, run covers a pH range and finds pI; getResult with the pH as a string
            // must then match the single-pH charge.
            IsoelectricPointPlugin plugin = new IsoelectricPointPlugin();
            plugin.setMolecule(read("NCC(O)=O"));
            plugin.run();
            double pI = plugin.getpI();
            assertEquals(single.getChargeDistribution()[0], (Double) plugin.getResult("pI", "7.4"), 1e-9);
            // the range calculation keeps its results
            assertEquals(pI, plugin.getpI(), 1e-9);
        } finally {
            LicenseHandler.getInstance().removeAllReadLicenses();
        }
    }
}
