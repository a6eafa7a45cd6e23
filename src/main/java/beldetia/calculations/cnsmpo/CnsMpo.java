package beldetia.calculations.cnsmpo;

import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The Central Nervous System Multiparameter Optimization (CNS MPO) score of a molecule: the sum of
 * the desirability scores (each 0 to 1) of logP, logD (pH 7.4), molecular weight, TPSA, H bond
 * donor count and the most basic pKa, so it lies between 0 and 6.
 */
public final class CnsMpo {

    /**
     * A property value with its desirability score.
     */
    public static final class Property {
        private final double value;
        private final double score;

        /**
         * Package-private, so only this package creates values.
         */
        Property(double value, double score) {
            this.value = value;
            this.score = score;
        }

        public double value() {
            return value;
        }

        public double score() {
            return score;
        }
    }

    private final Map<CnsMpoFunction, Property> properties;
    private final double score;

    private CnsMpo(Map<CnsMpoFunction, Property> properties) {
        // The wrapped EnumMap is made in calculate and not kept elsewhere, so this view never
        // changes.
        this.properties = Collections.unmodifiableMap(properties);
        double sum = 0;
        for (Property p : properties.values()) {
            // Summed once here, since the map cannot change afterwards.
            sum += p.score();
        }
        this.score = sum;
    }

    /**
     * Calculates the properties and the score of the molecule.
     * @throws IllegalArgumentException if a property cannot be calculated
     */
    public static CnsMpo calculate(Molecule molecule) {
        // An EnumMap iterates in the declaration order of CnsMpoFunction, which gives the order
        // properties() documents.
        Map<CnsMpoFunction, Property> properties = new EnumMap<CnsMpoFunction, Property>(CnsMpoFunction.class);
        for (CnsMpoFunction f : CnsMpoFunction.values()) {
            // The first property that throws ends the calculation, with no partial result.
            properties.put(f, f.calculate(molecule));
        }
        return new CnsMpo(properties);
    }

    /**
     * The CNS MPO score, 0 to 6.
     */
    public double score() {
        return score;
    }

    /**
     * The properties by name, in the order logP, logD, MW, TPSA, HBD, pKa.
     */
    public Map<CnsMpoFunction, Property> properties() {
        return properties;
    }
}
