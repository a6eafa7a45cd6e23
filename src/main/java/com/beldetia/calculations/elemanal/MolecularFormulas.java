/*
 * Builds MolecularFormula objects from formula strings or molecules. For a molecule, only the
 * first structure from a Markush enumerator is used, and only its SRU and MULTIPLE Sgroups are
 * kept. A clone is then split into fragments. Each fragment becomes a FormulaFragment with
 * multiplier one. Its single atom group holds the free atoms plus one nested group per Sgroup,
 * each carrying that Sgroup's multiplier string. Unlike the element counting in
 * ElementalAnalysisFactory, multipliers are stored rather than applied, atoms with symbol "*" are
 * dropped, and atoms stay FormulaAtoms built from their symbols.
 */
package com.beldetia.calculations.elemanal;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.beldetia.calculations.elemanal.formula.FormulaAtomGroup;
import com.beldetia.calculations.elemanal.formula.FormulaFragment;
import com.beldetia.calculations.elemanal.formula.MolecularFormula;
import com.beldetia.calculations.elemanal.formula.parser.MolecularFormulaParser;
import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;
import com.beldetia.common.annotations.PublicAPI;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Factory class for molecular formula calculations.
 */
@PublicAPI
public class MolecularFormulas
{
    /**
     * Only static methods are offered, so no instances are created.
     */
    private MolecularFormulas()
    {
    }

    /**
     * Mostly for internal use.
     *
     * @param formula the formula string
     * @return the molecular formula instance
     * @throws RuntimeException if failed to parse
     */
    public static MolecularFormula fromFormula( String formula )
    {
        return MolecularFormulaParser.parse( formula );
    }

    /**
     * Creates the molecular formula of a molecule with given pseudo label handling
     *
     * @param molecule the molecule to calculate
     * @param ignorePseudoLabels if true, pseudo atoms are ignored; otherwise their labels are parsed as formulas
     * @return the molecular formula instance
     */
    public static MolecularFormula fromMolecule( final Molecule molecule, boolean ignorePseudoLabels )
    {
        // A null molecule fails here with NullPointerException, before enumeration.
        Preconditions.checkNotNull( molecule );

        MarkushEnumeratorFactory mef = new MarkushEnumeratorFactory( 2048 );
        MolEnumerator me = mef.createEnumerator( molecule );

        // Only the first enumerated structure is used.
        final Molecule input = me.nextElement();
        // Only SRU and MULTIPLE Sgroups remain, because MoleculeWrapper.sgroupAtoms handles no
        // other type.
        input.ungroupSgroups( EnumSet.complementOf( EnumSet.of( SgroupType.SRU, SgroupType.MULTIPLE ) ));

        // Each fragment that findFrags returns from a clone of the prepared molecule becomes one
        // FormulaFragment with multiplier ONE, holding a single top-level atom group.
        return new MolecularFormula(
                Arrays.stream( input.clone().findFrags( Molecule.class, 2 ) )
                    .map( mol -> new FormulaFragment(
                            BigDecimal.ONE, Arrays.asList( toFormulaAtomGroups( mol, ignorePseudoLabels ) )
                    ))
                    .collect( Collectors.toList() )
        );
    }




    /**
     * Creates the molecular formula of a molecule.
     *
     * @param molecule the molecule to calculate
     * @return the molecular formula instance
     */
    public static MolecularFormula fromMolecule( final Molecule molecule )
    {
        return fromMolecule( molecule, false );
    }

    /**
     * Calculates the formula, mass, exact mass and isotope distribution from a molecular formula string.
     *
     * @param formula the formula
     * @return a new elemental analysis instance
     */
    public static ElementalAnalysis createAnalysis( final String formula )
    {
        // Delegates unchanged to ElementalAnalysisFactory.createAnalysis(String).
        return ElementalAnalysisFactory.createAnalysis( formula );

    }




    /**
     * Atoms without an Sgroup go into the top-level multiset, except those with symbol "*". Every
     * root Sgroup becomes a nested group, so no atom is counted at two levels.
     */
    private static FormulaAtomGroup toFormulaAtomGroups(Molecule molecule, boolean ignorePseudoLabels)
    {
        MoleculeWrapper moleculeWrapper = new MoleculeWrapper( molecule );
        ImmutableRealMultiset.Builder<FormulaAtom> atoms = ImmutableRealMultiset.builder();

        moleculeWrapper.atoms().stream()
                .filter( atom -> !moleculeWrapper.findSgroupOf( atom ).isPresent() )
                .filter( atom -> !atom.getSymbol().equals( "*" ) )
                .forEach( atom -> atoms.addAll( toFormulaAtoms( atom, ignorePseudoLabels ) ) );

        List<FormulaAtomGroup> nestedGroups = Arrays.stream( molecule.getRootSgroups() )
                .map( sg -> sgroupToAtomGroup( moleculeWrapper, sg, ignorePseudoLabels ) )
                .collect( Collectors.toList() );


        return new FormulaAtomGroup( atoms.build(), nestedGroups );
    }

    /**
     * Recurses through child Sgroups to mirror the Sgroup tree. The multiplier is passed on as an
     * uninterpreted Optional string, so an SRU subscript "n" stays "n".
     */
    private static FormulaAtomGroup sgroupToAtomGroup(
            MoleculeWrapper wrapper, Sgroup sgroup, boolean ignorePseudoLabels )
    {
        ImmutableRealMultiset.Builder<FormulaAtom> atoms = ImmutableRealMultiset.builder();

        wrapper.sgroupAtoms( sgroup ).stream().
                filter( atom -> !atom.getSymbol().equals( "*" ) )
                .map( a -> toFormulaAtoms( a, ignorePseudoLabels ) )
                .forEach( c -> atoms.addAll( c ) );

        List<FormulaAtomGroup> nestedGroups = new ArrayList<>();
        for ( int i = 0; i < sgroup.getChildSgroupCount(); i++ )
        {
            nestedGroups.add(
                   sgroupToAtomGroup( wrapper, sgroup.getChildSgroup( i ), ignorePseudoLabels )
            );
        }

        return new FormulaAtomGroup(
                atoms.build(),
                MoleculeWrapper.sgroupMultiplier( sgroup ),
                nestedGroups
        );


    }

    /**
     * Mirrors the per-atom logic in ElementalAnalysisFactory, but yields FormulaAtoms built from
     * symbols instead of periodic-table elements. A parsed pseudo alias is returned as its own
     * multiset, and an unparsable alias yields an empty one.
     */
    private static RealMultiset<FormulaAtom> toFormulaAtoms( MolAtom atom, boolean ignorePseudoLabels )
    {

        if ( ignorePseudoLabels && atom.isPseudo() )
        {
            // ignore pseudo atoms
            return ImmutableRealMultiset.builder().build();
        }

        if ( !ignorePseudoLabels && atom.isPseudo() )
        {
            try
            {
                return MolecularFormulaParser.parse( atom.getAliasstr() )
                    .toMultiset();
            } catch ( InvalidFormulaException ife )
            {
                return ImmutableRealMultiset.builder().build();
            }
        }

        else
        {
            ImmutableRealMultiset.Builder<FormulaAtom> atoms = ImmutableRealMultiset.builder();

            // A mass number of 0 means no isotope is set, so the atom is built from its symbol and
            // charge alone.
            atoms.add(
                atom.getMassno() == 0 ? FormulaAtom.from( atom.getSymbol(), atom.getCharge() )
                : FormulaAtom.from( atom.getSymbol(), atom.getMassno(),  atom.getCharge() )
            );

            // Implicit hydrogens are added as a plain "H" atom, weighted by the implicit hydrogen
            // count.
            atoms.add(
                    FormulaAtom.from( "H" ),
                    BigDecimal.valueOf( atom.getImplicitHcount() )
            );
            return atoms.build();
        }

    }

}
