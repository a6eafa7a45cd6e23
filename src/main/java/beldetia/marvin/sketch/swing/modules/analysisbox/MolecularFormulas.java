/*
 * Builds MolecularFormula trees from molecules or formula strings. Each fragment returned by
 * findFrags becomes a formula fragment with count one. It holds one atom group whose own multiset
 * contains the atoms outside any sgroup and whose nested groups mirror the sgroup tree, each with
 * that sgroup's multiplier text. MoleculeWrapper supplies sgroup membership, and atoms are turned
 * into formula atoms by symbol, charge and mass number. The string-based methods delegate to the
 * parser and to ElementalAnalysisFactory.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import com.beldetia.calculations.elemanal.ElementalAnalysis;
import com.beldetia.calculations.elemanal.ImmutableRealMultiset;
import com.beldetia.calculations.elemanal.RealMultiset;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.beldetia.calculations.elemanal.formula.FormulaAtomGroup;
import com.beldetia.calculations.elemanal.formula.FormulaFragment;
import com.beldetia.calculations.elemanal.formula.MolecularFormula;
import com.beldetia.calculations.elemanal.formula.parser.MolecularFormulaParser;
import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MolecularFormulas {

    private MolecularFormulas() {
        // No op
    }

    public static MolecularFormula fromFormula(String formula) {
        return MolecularFormulaParser.parse(formula);
    }

    /**
     * Each fragment becomes a formula fragment with count one, holding the single atom group built
     * from that fragment.
     */
    public static MolecularFormula fromMolecule(Molecule molecule) {
        return new MolecularFormula(
                Arrays.stream(molecule.clone().findFrags(Molecule.class, 2))
                .map(mol -> new FormulaFragment(
                        BigDecimal.ONE,
                        Arrays.asList(toFormulaAtomGroups(mol)))
                ).collect(Collectors.toList()));
    }

    public static ElementalAnalysis createAnalysis(String formula) {
        return ElementalAnalysisFactory.createAnalysis(formula);
    }

    /**
     * Atoms in no sgroup form the group's own multiset; each root sgroup becomes a nested group.
     */
    private static FormulaAtomGroup toFormulaAtomGroups(Molecule molecule) {
        MoleculeWrapper moleculeWrapper = new MoleculeWrapper(molecule);
        final ImmutableRealMultiset.Builder<FormulaAtom> atoms = ImmutableRealMultiset.builder();

        moleculeWrapper.atoms().stream()
                .filter(atom -> !moleculeWrapper.findSgroupOf(atom).isPresent())
                .forEach(atom -> atoms.addAll(toFormulaAtoms(atom)));

        List<FormulaAtomGroup> nestedGroups = Arrays.stream(molecule.getRootSgroups())
                .map(sgroup -> sgroupToAtomGroup(moleculeWrapper, sgroup))
                .collect(Collectors.toList());

        return new FormulaAtomGroup(atoms.build(), nestedGroups);
    }

    /**
     * The multiplier is passed as the sgroup's raw text, unlike ElementalAnalysisFactory, which
     * parses it; child sgroups become nested groups in child-index order.
     */
    private static FormulaAtomGroup sgroupToAtomGroup(MoleculeWrapper wrapper, Sgroup sgroup) {
        final ImmutableRealMultiset.Builder<FormulaAtom> atoms = ImmutableRealMultiset.builder();

        wrapper.sgroupAtoms(sgroup).stream()
                .map(MolecularFormulas::toFormulaAtoms)
                .forEach(c -> atoms.addAll(c));

        List<FormulaAtomGroup> nestedGroups = new ArrayList<>();
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            nestedGroups.add(sgroupToAtomGroup(wrapper, sgroup.getChildSgroup(i)));
        }

        return new FormulaAtomGroup(
                atoms.build(), MoleculeWrapper.sgroupMultiplier(sgroup), nestedGroups);
    }

    /**
     * Mirrors ElementalAnalysisFactory.fromMolAtom but yields formula atoms by symbol instead of
     * periodic-table elements; a pseudo atom whose alias fails to parse contributes an empty
     * multiset.
     */
    private static RealMultiset<FormulaAtom> toFormulaAtoms(MolAtom atom) {
        if (atom.isPseudo()) {
            try {
                return MolecularFormulaParser.parse(atom.getAliasstr()).toMultiset();
            } catch (InvalidFormulaException ife) {
                return ImmutableRealMultiset.<FormulaAtom>builder().build();
            }
        } else {
            ImmutableRealMultiset.Builder<FormulaAtom> atoms =
                    ImmutableRealMultiset.builder();

            // Mass number zero produces an atom without an isotope label; implicit hydrogens then
            // follow as H with their count as multiplicity.
            atoms.add(atom.getMassno() == 0
                    ? FormulaAtom.from(atom.getSymbol(), atom.getCharge())
                    : FormulaAtom.from(atom.getSymbol(), atom.getMassno(), atom.getCharge()));

            atoms.add(FormulaAtom.from("H"),
                    BigDecimal.valueOf(atom.getImplicitHcount()));

            return atoms.build();
        }
    }
}
