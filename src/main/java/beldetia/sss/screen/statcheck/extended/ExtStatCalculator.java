/*
 * Builds an ExtStatStorage for a molecule by walking its atoms. Each atom is classified as
 * possibly cyclic and/or acyclic, given the set of bond environments it can sit in, and counted
 * per element and environment. setMarkush must be called before calculate, because each
 * ExtStatCalcParameter reads ring membership from the classifier that setMarkush creates. The
 * inner changer is reused across atoms and is pointed at each atom's environment set before
 * StatCalculator.addSingleAtomStat runs, so the storage increments land in that atom's
 * environments.
 */
package beldetia.sss.screen.statcheck.extended;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.markush.CalculatorDataProvider;
import beldetia.markush.MarkushDataProvider;
import beldetia.markush.PropertyCalculator;
import beldetia.sss.screen.markush.AmbiguousBondType;
import beldetia.sss.screen.markush.TransformableMarkush;
import beldetia.sss.screen.statcheck.SingleAtomCalculator;
import beldetia.sss.screen.statcheck.StatCalculator;
import beldetia.sss.util.RingMembershipUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Set;

public class ExtStatCalculator implements PropertyCalculator<ExtStatStorage> {
    private RingMembershipUtil ringClassifier;

    private final boolean includeH;

    /**
     * Turns one element occurrence into per-environment updates; an atom with several possible
     * environments is counted only as an upper bound in each, so no single environment claims it
     * for certain.
     */
    private class ExtStatComponentChanger implements StatCalculator.ComponentChanger<ExtStatComponentStorage> {
        private Set<Integer> envIndexes;

        @Override
        public void increase(ExtStatComponentStorage component, int atNo) {
            // Example: environments {2, 5} give increaseMax in environments 2 and 5; a single
            // environment {3} gives an exact increase in 3; an empty set changes nothing.
            boolean optional = envIndexes.size() > 1;
            for (Integer env : envIndexes) {
                if (optional)
                    component.increaseMax(atNo, env);
                else
                    component.increase(atNo, env);
            }
        }

        public void setEnvironment(Set<Integer> envIndexes) {
            this.envIndexes = envIndexes;
        }

        @Override
        public void increaseOptionally(ExtStatComponentStorage component, int atNo) {
            for (Integer env : envIndexes) {
                component.increaseMax(atNo, env);
            }
        }
    }
    
    /**
     * Per-atom inputs gathered once in the constructor; isCyc and isAcyc are both true when ring
     * membership is undecided.
     */
    private class ExtStatCalcParameter {
        public final MolAtom atom;
        public final Set<Integer> envIndexes;
        public final boolean isCyc;
        public final boolean isAcyc;
        public final boolean generatedByHgConversion;
        
        public ExtStatCalcParameter(MolAtom molAtom, int origIdx) {
            this.atom = molAtom;
            // origIdx is the atom's index in the markush molecule the classifier was built from,
            // not its index in the calculation molecule.
            final TernaryBoolean tb = ringClassifier.isRingAtom(atom, origIdx);
            this.isCyc = tb.canBeTrue();
            this.isAcyc = tb.canBeFalse();
            this.generatedByHgConversion = HomologyConversionUtil.hasConvertedProperty(atom);
            this.envIndexes = getEnvIndexes(atom);
        }
    }

    public ExtStatCalculator(boolean includeH) {
        this.includeH = includeH;
    }

    public void setMarkush(TransformableMarkush markush) {
        this.ringClassifier = new RingMembershipUtil(markush.getMolecule(), true, true);
    }

    @Override
    public ExtStatStorage calculate(CalculatorDataProvider cdp) {
        Molecule mol = cdp.getCalcMolecule();
        final int[] atomMap = MarkushDataProvider.getAtomIndexMap(mol);
        ExtStatStorage result = new ExtStatStorage();
        ExtStatComponentChanger changer = new ExtStatComponentChanger();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            if (SingleAtomCalculator.isSkippableSpecialAtom(atom))
                continue;
            int origIdx = atomMap[i];
            ExtStatCalcParameter extStatCalcParameter = new ExtStatCalcParameter(atom, origIdx);
            changer.setEnvironment(extStatCalcParameter.envIndexes);

            // Handlers are tried in order: ordinary atom statistics, then homology aliases, then
            // atomic number 136, which is accepted with nothing recorded; an atom none of them
            // takes aborts the whole calculation.
            if (StatCalculator.addSingleAtomStat(result,
                    extStatCalcParameter.atom,
                    extStatCalcParameter.isAcyc,
                    extStatCalcParameter.isCyc,
                    extStatCalcParameter.generatedByHgConversion,
                    changer)
                    || calcHomologyStat(extStatCalcParameter, result)
                    || (extStatCalcParameter.atom.getAtno() == 136))
                continue;
            throw new IllegalArgumentException("Unhandled atom type. Atno: "
                    + extStatCalcParameter.atom.getAtno() + ", symbol: " + extStatCalcParameter.atom.getSymbol() + ", alias: "
                    + extStatCalcParameter.atom.getAliasstr());
        }
        // Atomic number 1 maps to the shared last slot for unlisted elements, so this forces that
        // slot to the range 0..0 in every environment of these seven components, discarding
        // whatever the loop counted there.
        if (!includeH) {
            result.getAcycNonHG().setRangeForAllEnv(1, 0, 0);
            result.getAcyc().setRangeForAllEnv(1, 0, 0);
            result.getCycNonHG().setRangeForAllEnv(1, 0, 0);
            result.getCycContext().setRangeForAllEnv(1, 0, 0);
            result.getCyc().setRangeForAllEnv(1, 0, 0);
            result.getTotalNonHG().setRangeForAllEnv(1, 0, 0);
            result.getTotal().setRangeForAllEnv(1, 0, 0);
        }
        return result;
    }

    /**
     * Hydrogen ligands are left out; ligands that may or may not be hydrogen are kept but marked
     * ambiguous, and BondEnvironmentHandler.enumerate turns the list into the environment indexes
     * the atom can match.
     */
    Set<Integer> getEnvIndexes(MolAtom atom) {
        ArrayList<AmbiguousBondType> bonds = new ArrayList<AmbiguousBondType>();
        for (int j = 0; j < atom.getBondCount(); j++) {
            MarkushDataProvider.IsHAtom isH = MarkushDataProvider.isHAtom(atom.getLigand(j));
            if (isH == MarkushDataProvider.IsHAtom.YES)
                continue;
            bonds.add(new AmbiguousBondType(atom.getBond(j), isH == MarkushDataProvider.IsHAtom.MAYBE));
        }
        return BondEnvironmentHandler.enumerate(bonds);
    }
    
    /**
     * Returns false without touching the result for aliases HomologyUtil does not handle, letting
     * calculate try its next case.
     */
    private boolean calcHomologyStat(ExtStatCalcParameter extStatCalcParameter, ExtStatStorage result) {
        if (HomologyUtil.isHandledHomology(extStatCalcParameter.atom.getAliasstr())) {
            ExtStatComponentStorage stat = null;
            StatCalculator.addHomologyStatistics(result,
                    extStatCalcParameter.atom,
                    extStatCalcParameter.isAcyc,
                    extStatCalcParameter.isCyc,
                    stat);
            return true;
        } else {
            return false;
        }
    }


}
