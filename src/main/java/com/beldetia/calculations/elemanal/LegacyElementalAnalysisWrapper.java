/*
 * Adapts ElementalAnalysis and MolecularFormula to an older API of ints, doubles, strings and Pair
 * lists. One of the setMolecule methods must be called first. It fills both fields, which every
 * query reads, so calling a query beforehand fails with NullPointerException. Count and mass
 * queries return -1 or NaN when the stored formula reports a non-numeric group multiplier. Formula
 * and composition strings never show charge. The isotope variants keep mass numbers and can
 * rewrite the hydrogen isotopes 2H and 3H as D and T.
 */
package com.beldetia.calculations.elemanal;

import beldetia.common.util.Pair;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.beldetia.calculations.elemanal.formula.MolecularFormula;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.TreeMultiset;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LegacyElementalAnalysisWrapper {

    /**
     * Source of masses, isotope formulas, compositions and distributions.
     */
    private ElementalAnalysis analysis;
    /**
     * Source of the plain formula strings, and the only input to the non-numeric multiplier check.
     */
    private MolecularFormula formula;


    /**
     * Set the molecule to be used for calculating formula, mass, etc.
     *
     * @param mol Molecule containing one/many molecule data or markush structure.
     * @param formulafrompseudo If true, the pseudoatom-labels of the molecule are
     * considered by the returned molecular formula.
     */
    public void setMolecule(beldetia.struc.Molecule mol, boolean formulafrompseudo) throws beldetia.marvin.plugin.PluginException {
        
        // formulafrompseudo is inverted into ignorePseudoLabels. An IllegalArgumentException from
        // either builder is rethrown as a PluginException.
        try {
            analysis = ElementalAnalysisFactory.createAnalysis(
            mol,!formulafrompseudo);

            this.formula = MolecularFormulas.fromMolecule( mol, !formulafrompseudo );
        } catch ( IllegalArgumentException iae ) {
            throw new PluginException(iae);
        }
    }
    
    /**
     * Unlike the molecule overload, this one does not wrap exceptions, so any parse failure
     * propagates unchanged.
     */
    public void setMolecule(java.lang.String formula) {
        this.analysis = ElementalAnalysisFactory.createAnalysis(formula);
        this.formula = MolecularFormulas.fromFormula( formula );
    }
    
    public int atomCount() {
        // Returns -1 as a sentinel because the count cannot be a number when a multiplier is
        // non-numeric.
        if ( formula.containsNonNumericGroupMultiplier() ) {
            return -1;
        }
        return analysis.atomCount().intValue();
    }
    
    public int atomCount(int z) {
        if ( formula.containsNonNumericGroupMultiplier() ) {
            return -1;
        }
        return analysis.atomCount( z ).intValue();
    }
    
    public int atomCount(int z,int m) {
        if ( formula.containsNonNumericGroupMultiplier() ) {
            return -1;
        }
        return analysis.atomCount( z, m ).intValue();
    }
    
    public double mass() {
        if ( formula.containsNonNumericGroupMultiplier() ) {
            return Double.NaN;
        }
        return analysis.mass().doubleValue();
    }
    
    /**
     * Precision is the decimal scale of the mass value; for example, a mass of 46.069 gives 3.
     */
    public int massPrecision() {
        if ( formula.containsNonNumericGroupMultiplier() ) {
            return -1;
        }
        return analysis.mass().scale();
    }    
    
    public double exactMass() {
        if ( formula.containsNonNumericGroupMultiplier() ) {
            return Double.NaN;
        }
        return analysis.exactMass().doubleValue();
    }
    
    /**
     * The same rule as massPrecision, but for the exact mass value.
     */
    public int exactMassPrecision() {
        if ( formula.containsNonNumericGroupMultiplier() ) {
            return -1;
        }
        return analysis.exactMass().scale();
    }       
    
    /**
     * Nested groups are flattened before printing, and both charge and mass numbers are left out.
     */
    public java.lang.String formula() {
        return formula.collapseNestedGroups().toString(
            EnumSet.of( FormulaGenerationRule.IGNORE_CHARGE, FormulaGenerationRule.IGNORE_MASS_NUMBERS )
        );
    }
    
    /**
     * digits sets the minimum number of integer digits, so with digits 2 a count of 3 prints as
     * "03". Grouping is turned off, so 1500 stays "1500". Counts with a non-zero scale bypass the
     * formatter, so 3.0 prints as "3.0". The formatter uses the default locale.
     */
    public java.lang.String formula(int digits) {
        final NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumIntegerDigits( digits );
        formatter.setGroupingUsed( false );
        
        return formula.collapseNestedGroups().toString(
                EnumSet.of( FormulaGenerationRule.IGNORE_CHARGE, FormulaGenerationRule.IGNORE_MASS_NUMBERS ),
                bigDecimal -> bigDecimal.scale() == 0
                        ? formatter.format( bigDecimal.longValue() )
                        : bigDecimal.toString()
        );
    }    
    
    public java.lang.String isotopeFormula() {
        return isotopeFormula( true );
    }
    
    public java.lang.String isotopeFormula(boolean symbolD) {
        // Mass numbers are kept here and only the charge is dropped. By default, 2H and 3H are
        // then shown as D and T.
        String isotopeFormula = analysis.formula( EnumSet.of( FormulaGenerationRule.IGNORE_CHARGE ) );

        return symbolD ? replaceHydrogenIsotopesToDT( isotopeFormula ) : isotopeFormula;
    }

    /**
     * Fragments are separated by '.' and reordered longest first; mass numbers and charge are
     * dropped.
     */
    public java.lang.String dotDisconnectedFormula() {
        return sortFragmentByLength( analysis.formula( EnumSet.of(
            FormulaGenerationRule.DOT_DISCONNECTED_FRAGMENTS,
            FormulaGenerationRule.IGNORE_MASS_NUMBERS,
            FormulaGenerationRule.IGNORE_CHARGE
        )));
    }

    /**
     * Identical fragments merge into "count*fragment", for example "C2H6O.H2O.H2O" gives
     * "C2H6O.2*H2O". The multiset orders by length, longest first, and distinct fragments of equal
     * length alphabetically.
     */
    public java.lang.String dotDisconnectedFormulaWithGrouping() {
        // Counts each distinct fragment. The TreeMultiset's comparator sets the order in which the
        // entries are later visited.
        Multiset<String> groupedFragments =
            Splitter.on('.')
            .splitToList( dotDisconnectedFormula() )
            .stream()
            .collect( Collectors.toCollection( () ->
                TreeMultiset.create( Comparator.comparing( String::length ).reversed()
                    .thenComparing( Comparator.naturalOrder() ) )
            ));

        // For example, "H2O.NaCl.H2O" gives NaCl (length 4) first, then H2O with count 2,
        // producing "NaCl.2*H2O".
        return groupedFragments.entrySet().stream()
            .map( e -> e.getCount() > 1
                ? e.getCount() + "*" + e.getElement()
                : e.getElement()
            )
            .collect( Collectors.joining( "." ) );
    }
    
    public java.lang.String dotDisconnectedIsotopeFormula() {
        return sortFragmentByLength( analysis.formula( EnumSet.of(
            FormulaGenerationRule.DOT_DISCONNECTED_FRAGMENTS,
            FormulaGenerationRule.IGNORE_CHARGE
        )));
    }
    
    /**
     * The result is sorted again after replacement, because turning "[2H]" into "D" shortens a
     * fragment and can change the length order.
     */
    public java.lang.String dotDisconnectedIsotopeFormula(boolean symbolD) {
        return sortFragmentByLength( symbolD
            ? replaceHydrogenIsotopesToDT( dotDisconnectedIsotopeFormula() )
            : dotDisconnectedIsotopeFormula()
        );
    }    
    
    /**
     * A LinkedHashMap keeps elements in first-seen order. For example, percentages of 45 for C and
     * 5 for 13C are merged into a single C entry of 50.
     */
    public java.lang.String composition(int precision) {
        // Isotopes are added to their element, so only element symbols are shown.
        final Map<FormulaAtom, BigDecimal> elements = new LinkedHashMap<>();
        analysis.composition().forEach( ( atom, percent ) -> elements.merge( atom.withoutMassNumber(), percent, BigDecimal::add ) );
        return compositionMapToString( elements, precision );
    }
    
    public java.lang.String isotopeComposition(int precision) {
        return isotopeComposition( precision, true );
    }
    
    /**
     * Percentages are rounded before 2H and 3H are replaced by D and T, so the replacement only
     * changes symbols.
     */
    public java.lang.String isotopeComposition(int precision,boolean symbolD) {
        String isotopeComposition = compositionMapToString( analysis.composition(), precision );

        return symbolD ? replaceHydrogenIsotopesToDT( isotopeComposition ) : isotopeComposition;
    }

    /**
     * Each map entry becomes a Pair of key and value, kept in the map's iteration order.
     */
    public java.util.List<beldetia.common.util.Pair<java.math.BigDecimal,java.math.BigDecimal>> calcIsotopeDistribution(boolean exactMass) {
        final Map<BigDecimal, BigDecimal> isotopeDistr = analysis.isotopeDistribution( exactMass );
        final List<Pair<BigDecimal, BigDecimal>> list = Lists.newArrayList();

        for ( Map.Entry<BigDecimal, BigDecimal> entry : isotopeDistr.entrySet() ) {
            list.add( new Pair<>( entry.getKey(), entry.getValue() ) );
        }

        return list;
    } 

    /**
     * Each entry prints as symbol plus percentage rounded HALF_UP to scale decimals, for example C
     * at 52.1428 with scale 2 gives "C (52.14%)". Entries are joined by ", ".
     */
    private static String compositionMapToString(
        Map<FormulaAtom, BigDecimal> composition, int scale  )
    {
        Iterable<String> strings = Iterables.transform(
                composition.entrySet(),
                new Function<Map.Entry<FormulaAtom, BigDecimal>, String>()
                {
                    @Override
                    public String apply( Map.Entry<FormulaAtom, BigDecimal> input )
                    {
                        return input.getKey().toString()
                                + " (" + input.getValue().setScale( scale, RoundingMode.HALF_UP ) + "%)";
                    }
                }
        );
        return Joiner.on( ", " ).join( strings );
    }

    private static String replaceHydrogenIsotopesToDT( String formula )
    {
        // A whole "[2H]" becomes "D". Inside a charged bracket, only the "2H" is replaced, so
        // "[2H+]" becomes "[D+]" because the lookbehind and lookahead keep the bracket and sign.
        // The same rules apply to 3H and T.
        return formula
            .replaceAll( "\\[2H\\]|(?<=\\[)2H(?=[+-])", "D" )
            .replaceAll( "\\[3H\\]|(?<=\\[)3H(?=[+-])", "T" );


    }

    private static String sortFragmentByLength( String formula )
    {
        // Fragments are sorted longest first. Stream sorting is stable here, so fragments of equal
        // length keep their input order.
        return Splitter.on( "." )
            .splitToList(  formula )
            .stream()
            .sorted( Comparator.comparing( String::length ).reversed() )
            .collect( Collectors.joining( "." ) );
    }
}
