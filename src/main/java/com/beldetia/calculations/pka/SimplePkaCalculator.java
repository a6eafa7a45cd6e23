/*
 * Runs the pKa plugin on a molecule and packages up to two acidic and two basic macro pKa values,
 * each with its index, into a PkaResult, with values rounded to two decimals.
 */
package com.beldetia.calculations.pka;

import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

public class SimplePkaCalculator {

    /**
     * One plugin per calculator is reused across calls, so each calculate call replaces the
     * molecule the previous call set on it.
     */
    private final pKaPlugin plugin = new pKaPlugin();

    public PkaResult calculate(Molecule mol) {
        try {
            plugin.setMolecule(mol);
            plugin.run();
            // Arrays of length two cap the request at two values per kind.
            double[] acidicPkaValues = new double[2];
            int[] acidicPkaIndexes = new int[2];
            plugin.getMacropKaValues(-1, acidicPkaValues, acidicPkaIndexes);
            double[] basicPkaValues = new double[2];
            int[] basicPkaIndexes = new int[2];
            plugin.getMacropKaValues(1, basicPkaValues, basicPkaIndexes);
            return new PkaResult(mol, createPkaResultSet(acidicPkaIndexes, acidicPkaValues), createPkaResultSet(basicPkaIndexes, basicPkaValues));
        } catch (PluginException e) {
            throw new IllegalArgumentException("Exception in calculation process.", e);
        }
    }

    private static Set<SinglePkaResult> createPkaResultSet(int[] indexes, double[] values) {
        Preconditions.checkArgument(indexes.length == values.length);
        ImmutableSet.Builder<SinglePkaResult> builder = ImmutableSet.builder();
        for (int i = 0; i < indexes.length; i++) {
            // Slots whose index is -1 are left out of the set.
            if (indexes[i] != -1) {
                // Example: 4.745 becomes BigDecimal 4.745 through its decimal string, then 4.75
                // under HALF_UP.
                builder.add(new SinglePkaResult(indexes[i], BigDecimal.valueOf(values[i]).setScale(2, RoundingMode.HALF_UP)));
            }
        }
        return builder.build();
    }
}
