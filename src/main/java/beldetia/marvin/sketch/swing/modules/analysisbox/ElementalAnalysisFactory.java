/*
 * Builds elemental analyses, either from a molecule or from a formula string. The molecule path
 * works on a clone, takes the first structure from a Markush enumerator, and ungroups every sgroup
 * except repeating units and multiple groups. It then counts elements: atoms outside any sgroup
 * are counted once, and atoms inside sgroups are weighted by the product of their enclosing
 * multipliers. MolecularFormulas builds the matching formula. Pseudo atoms are read by parsing
 * their alias as a formula, and each step creates its own CachedPeriodicTable.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import com.beldetia.calculations.elemanal.ElementalAnalysis;
import com.beldetia.calculations.elemanal.ElementalAnalysisImpl;
import com.beldetia.calculations.elemanal.FormulaConverters;
import com.beldetia.calculations.elemanal.ImmutableRealMultiset;
import com.beldetia.calculations.elemanal.RealMultiset;
import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.formula.MolecularFormula;
import com.beldetia.calculations.elemanal.formula.parser.MolecularFormulaParser;
import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Ints;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Constructs {@link ElementalAnalysis} objects of atom count multisets from given input.
 * Elemental analysis data can be created from a molecular formula or a molecule.
 */
public class ElementalAnalysisFactory {

    private ElementalAnalysisFactory() {
        //no op
    }

    /**
     * Creates an ElementalAnalysis object corresponding to the given molecule.
     * @param m the input molecule
     * @return a corresponding {@link ElementalAnalysis} object
     */
    public static ElementalAnalysis createAnalysis(Molecule m) {
        // The enumerator and the ungrouping step operate on the result of clone() rather than on m
        // itself.
        Molecule molecule = m.clone();
        MarkushEnumeratorFactory mef = new MarkushEnumeratorFactory(2048);
        MolEnumerator me = mef.createEnumerator(molecule);
        // Only the first enumerated structure is analysed; no further enumerations are requested.
        Molecule input = me.nextElement();

        // Every sgroup type except repeating units and multiple groups is ungrouped, because
        // MoleculeWrapper.sgroupAtoms accepts only those two types and throws for any other.
        input.ungroupSgroups(EnumSet.complementOf(
            EnumSet.of(SgroupType.SRU, SgroupType.MULTIPLE)));

        // Element counts and formula are derived from the same prepared molecule, so both reflect
        // the same enumeration and ungrouping.
        return new ElementalAnalysisImpl(
                new CachedPeriodicTable(),
                fromMolecule(input),
                MolecularFormulas.fromMolecule(input));
    }

    /**
     * Creates an ElementalAnalysis object corresponding to the given molecular formula string.
     * The molecular formula string is parsed.
     * @param formula a string representing the input molecular formula
     * @return an ElementalAnalysis object corresponding to the given formula
     */
    public static ElementalAnalysis createAnalysis(String formula) {
        // Here the element multiset is obtained by converting each atom of the parsed formula
        // through the periodic table, and the parsed formula itself is kept as the formula.
        PeriodicTable periodicTable = new CachedPeriodicTable();
        MolecularFormula molecularFormula = MolecularFormulaParser.parse(formula);

        return new ElementalAnalysisImpl(periodicTable,
                molecularFormula.toMultiset().transform(FormulaConverters.formulaAtomToElement(periodicTable)),
                molecularFormula);
    }

    /**
     * Atoms in no sgroup are added with weight one; then each root sgroup is walked recursively
     * starting from multiplier one, so sgroup atoms carry their accumulated multipliers.
     */
    private static RealMultiset<ChemicalElement> fromMolecule(Molecule molecule) {
        MoleculeWrapper moleculeWrapper = new MoleculeWrapper(molecule);
        final ImmutableRealMultiset.Builder<ChemicalElement> builder = ImmutableRealMultiset.builder();

        moleculeWrapper.atoms().stream()
                .filter(atom -> !moleculeWrapper.findSgroupOf(atom).isPresent())
                .forEach(atom -> builder.addAll(fromMolAtom(atom)));

        Arrays.stream(molecule.getRootSgroups())
                .forEach(sgroup ->
                        addSgroupAtomsToBuilder(moleculeWrapper, sgroup, BigDecimal.ONE, builder));

        return builder.build();
    }

    private static void addSgroupAtomsToBuilder(
            MoleculeWrapper wrapper, Sgroup sgroup,
            BigDecimal multiplier, ImmutableRealMultiset.Builder<ChemicalElement> builder) {

        // Multipliers compound down the nesting: a subscript of 3 inside a parent weighted 2 gives
        // 6, computed under DECIMAL64. A subscript that is not an integer, such as n, makes
        // Ints.tryParse return null and firstNonNull falls back to 1.
        BigDecimal groupMultiplier = MoleculeWrapper.sgroupMultiplier(sgroup)
                .map(s -> MoreObjects.firstNonNull(Ints.tryParse(s), 1))
                .map(BigDecimal::valueOf)
                .map(m -> m.multiply(multiplier, MathContext.DECIMAL64))
                .get();

        // Only atoms whose own sgroup is this one are added here; atoms of child sgroups are added
        // by the recursive calls below with the child's multiplier.
        wrapper.sgroupAtoms(sgroup).stream()
                .map(ElementalAnalysisFactory::fromMolAtom)
                .forEach(elements -> builder.addAll(elements, groupMultiplier));

        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            addSgroupAtomsToBuilder(wrapper,
                    sgroup.getChildSgroup(i), groupMultiplier, builder);
        }
    }

    /**
     * A pseudo atom's alias is parsed as a formula; if parsing fails, the atom contributes an
     * empty multiset instead of aborting the whole analysis.
     */
    private static RealMultiset<ChemicalElement> fromMolAtom(MolAtom atom) {

        PeriodicTable periodicTable = new CachedPeriodicTable();

        if (atom.isPseudo()) {
            try {
                return MolecularFormulaParser.parse(atom.getAliasstr()).toMultiset()
                .transform(FormulaConverters.formulaAtomToElement(periodicTable));
            } catch (InvalidFormulaException ife) {
                return ImmutableRealMultiset.<ChemicalElement>builder().build();
            }
        } else {
            final ImmutableRealMultiset.Builder<ChemicalElement> elements = ImmutableRealMultiset.builder();

            // A mass number of zero selects the plain element, any other value selects that
            // isotope; the atom's charge is passed to both lookups.
            elements.add(atom.getMassno() == 0
                         ? periodicTable.getElement(atom.getAtno(), atom.getCharge())
                         : periodicTable.getIsotope(
                            atom.getAtno(),
                            atom.getMassno(),
                            atom.getCharge()));

            // Implicit hydrogens are added as neutral hydrogen with their count as multiplicity,
            // e.g. a carbon with three implicit hydrogens yields C once and H three times.
            elements.add(periodicTable.getElement(1, 0),
                         BigDecimal.valueOf(atom.getImplicitHcount()));

            return elements.build();
        }
    }
}
