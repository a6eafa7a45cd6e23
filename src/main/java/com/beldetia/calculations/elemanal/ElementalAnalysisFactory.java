/*
 * Builds ElementalAnalysis instances from either a molecule or a formula string. For a molecule,
 * only the first structure from a Markush enumerator is used. Every Sgroup except repeating units
 * and multiple groups is ungrouped, and elements are then counted into a real-valued multiset.
 * Atoms outside any Sgroup count once, while atoms inside the remaining Sgroups are weighted by
 * the product of their own Sgroup's multiplier and those of its ancestors. Each analysis also gets
 * a fresh CachedPeriodicTable and the MolecularFormula that MolecularFormulas.fromMolecule builds
 * from the same prepared molecule. For a formula string, the parsed formula's atoms are mapped to
 * elements instead.
 */
package com.beldetia.calculations.elemanal;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import com.beldetia.calculations.elemanal.elements.CachedPeriodicTable;
import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.formula.MolecularFormula;
import com.beldetia.calculations.elemanal.formula.parser.MolecularFormulaParser;
import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.EnumSet;

public class ElementalAnalysisFactory
{
    /**
     * Only static factory methods are offered, so no instances are created.
     */
    private ElementalAnalysisFactory()
    {
    }

    /**
     * Calculates the formula, mass, exact mass and isotope distribution with given pseudo label handling.
     * Use this method if the molecule can contain invalid pseudo labels (containing atom symbols incompatible with
     * formula parsers)
     *
     * @param molecule the molecule to calculate
     * @param ignorePseudoLabels if true, pseudo atoms are ignored; otherwise their labels are parsed as formulas
     * @return a new elemental analysis instance
     */
    public static ElementalAnalysis createAnalysis( final Molecule molecule, boolean ignorePseudoLabels )
    {
        // A null molecule fails here with NullPointerException, before any enumeration work.
        Preconditions.checkNotNull( molecule );

        MarkushEnumeratorFactory mef = new MarkushEnumeratorFactory( 2048 );
        MolEnumerator me = mef.createEnumerator( molecule );

        // Only the first enumerated structure is analysed; any further enumerations are never
        // requested.
        final Molecule input = me.nextElement();
        // Only SRU and MULTIPLE Sgroups are kept. MoleculeWrapper.sgroupAtoms throws for every
        // other type, so the root Sgroups visited by fromMolecule must already be limited to these
        // two.
        input.ungroupSgroups( EnumSet.complementOf( EnumSet.of( SgroupType.SRU, SgroupType.MULTIPLE ) ) );

        return new ElementalAnalysisImpl(
            new CachedPeriodicTable(),
            fromMolecule( input, ignorePseudoLabels ),
            MolecularFormulas.fromMolecule( input, ignorePseudoLabels )
        );

    }



    /**
     * Calculates the formula, mass, exact mass and isotope distribution.
     *
     * @param molecule the molecule to calculate
     * @return a new elemental analysis instance
     */
    public static ElementalAnalysis createAnalysis( final Molecule molecule )
    {
        // Passing false means pseudo atom labels are parsed as formulas rather than skipped.
        return createAnalysis( molecule, false );
    }

    /**
     * Calculates the formula, mass, exact mass and isotope distribution from a formula string.
     *
     * @param formula the formula
     * @return a new elemental analysis instance
     */
    public static ElementalAnalysis createAnalysis( final String formula )
    {
        PeriodicTable periodicTable = new CachedPeriodicTable();
        MolecularFormula molecularFormula = MolecularFormulaParser.parse( formula );



        // Element counts come from mapping each FormulaAtom of the parsed formula to its
        // ChemicalElement through the same periodic table that the analysis receives.
        return new ElementalAnalysisImpl(
                periodicTable,
                molecularFormula.toMultiset().transform( FormulaConverters.formulaAtomToElement( periodicTable ) ),
                molecularFormula
        );
    }

    /**
     * Works in two passes so that no atom is counted twice. Atoms without an Sgroup are added once
     * each. Then each root Sgroup is walked recursively, starting from multiplier ONE, so that its
     * atoms and those of its descendants get their compounded weight.
     */
    private static RealMultiset<ChemicalElement> fromMolecule( Molecule molecule, boolean ignorePseudoLabels )
    {
        MoleculeWrapper moleculeWrapper = new MoleculeWrapper( molecule );
        ImmutableRealMultiset.Builder<ChemicalElement> builder = ImmutableRealMultiset.builder();

        moleculeWrapper.atoms().stream()
            .filter(atom -> !moleculeWrapper.findSgroupOf( atom ).isPresent())
            .forEach(atom -> builder.addAll( fromMolAtom( atom, ignorePseudoLabels ) ));

        Arrays.stream( molecule.getRootSgroups() )
            .forEach(sg -> addSgroupAtomsToBuilder( moleculeWrapper, sg, BigDecimal.ONE, builder, ignorePseudoLabels ));
        return builder.build();
    }


    private static void addSgroupAtomsToBuilder(
            MoleculeWrapper wrapper,
            Sgroup sgroup,
            BigDecimal multiplier,
            ImmutableRealMultiset.Builder<ChemicalElement> builder,
            boolean ignorePseudoLabels )
    {
        // The group weight is the Sgroup's multiplier times the inherited one, computed with
        // 16-digit DECIMAL64 rounding. A subscript that is not an integer, such as "n", counts as
        // 1. For example, a MULTIPLE group of 3 containing an SRU with subscript "2" gives 3 × 2 =
        // 6 for the inner atoms.
        BigDecimal groupMultiplier = MoleculeWrapper.sgroupMultiplier( sgroup )
                .map( s -> MoreObjects.firstNonNull( Ints.tryParse( s ), 1 ) )
                .map( BigDecimal::valueOf )
                .map( m -> m.multiply( multiplier, MathContext.DECIMAL64 ) )
                .get();
        // Every element of each atom, including its implicit hydrogens, is added with weight
        // groupMultiplier.
        wrapper.sgroupAtoms( sgroup ).stream()
                .map( a -> fromMolAtom( a, ignorePseudoLabels ) )
                .forEach( elements -> builder.addAll( elements, groupMultiplier ) );

        // Children receive groupMultiplier as their inherited multiplier, so the weights compound
        // at each level of nesting.
        for ( int i = 0; i < sgroup.getChildSgroupCount(); i++ )
        {
            addSgroupAtomsToBuilder(
                    wrapper, sgroup.getChildSgroup( i ), groupMultiplier, builder, ignorePseudoLabels
            );
        }
    }

    /**
     * There are three cases. A pseudo atom is either ignored or has its alias parsed as a formula.
     * Any other atom yields its element or isotope plus its implicit hydrogens.
     */
    private static RealMultiset<ChemicalElement> fromMolAtom( MolAtom atom, boolean ignorePseudoLabels )
    {
        PeriodicTable periodicTable = new CachedPeriodicTable();

        // An ignored pseudo atom contributes an empty multiset and so adds nothing to any count or
        // mass.
        if ( ignorePseudoLabels && atom.isPseudo() )
        {
            // ignore pseudo atoms
            return ImmutableRealMultiset.builder().build();
        }

        if ( !ignorePseudoLabels && atom.isPseudo() )
        {
            try
            {
                // If the alias cannot be parsed, the atom silently contributes nothing instead of
                // failing the whole analysis.
                return MolecularFormulaParser.parse( atom.getAliasstr() )
                    .toMultiset()
                    .transform( FormulaConverters.formulaAtomToElement( periodicTable ) );
            } catch ( InvalidFormulaException ife )
            {
                return ImmutableRealMultiset.builder().build();
            }
        }

        else
        {
            ImmutableRealMultiset.Builder<ChemicalElement> elements = ImmutableRealMultiset.builder();
            // A mass number of 0 means no isotope is set, so the plain element is used; otherwise
            // that specific isotope is looked up. The atom's charge is passed in both cases.
            elements.add(
                atom.getMassno() == 0 ? periodicTable.getElement( atom.getAtno(), atom.getCharge() )
                : periodicTable.getIsotope( atom.getAtno(), atom.getMassno(), atom.getCharge() )
            );

            // Implicit hydrogens are added as neutral element 1, weighted by the implicit hydrogen
            // count.
            elements.add(
                    periodicTable.getElement( 1, 0 ),
                    BigDecimal.valueOf( atom.getImplicitHcount() )
            );
            return elements.build();

        }



    }


}
