/*
 * Ranks two nodes under CIP rule 1: higher weight first, then, if either carries a mass number,
 * higher mass, where a real atom without one takes its element's mass from the periodic table;
 * negative means node1 ranks first.
 */
package beldetia.calculations.cip;

import beldetia.struc.PeriodicSystem;

import java.util.Comparator;

/**
 * Comparator implementation for sorting atom based on their weight according to the 1. CIP rule
 */
final class Rule1Comparator implements Comparator<CIPObject> {
    @Override
    public int compare(CIPObject node1, CIPObject node2) {
        // Weights 8 against 6 give signum(6 - 8) = -1.
        double d = node2.getWeight() - node1.getWeight();

        if (d != 0) {
            return (int) Math.signum(d);
        }

        double massno2 = node2.getMassNo();
        double massno1 = node1.getMassNo();

        if (massno1 != 0 || massno2 != 0) {
            if (!node1.isPhantom()) {
                massno1 = massno1 == 0 ? PeriodicSystem.getMass((int) node1.getWeight()) : massno1;
            }

            if (!node2.isPhantom()) {
                massno2 = massno2 == 0 ? PeriodicSystem.getMass((int) node2.getWeight()) : massno2;
            }

            d = Math.signum(massno2 - massno1);

            if (d != 0) {
                return (int) d;
            }
        }

        return 0;
    }
}
