/*
 * Each constant scores one property for a CNS MPO calculation. It pairs a function that measures
 * the property of a Molecule with a function that turns that measurement into a score, and
 * calculate applies them in that order and returns both numbers.
 */
package beldetia.calculations.cnsmpo;

import beldetia.struc.Molecule;

import java.util.function.Function;

public enum CnsMpoFunction {
	
	/**
	 * For example, a logP of 4 lies between the thresholds 3 and 5 and scores 1 - (4 - 3) / (5 -
	 * 3) = 0.5.
	 */
	LOGP(PhysChemFunctions.logP(), ScoreFunctions.monotonic(3, 5)),
	LOGD(PhysChemFunctions.logD(7.4), ScoreFunctions.monotonic(2, 4)),
	MW(PhysChemFunctions.molecularWeight(), ScoreFunctions.monotonic(360, 500)),
	TPSA(PhysChemFunctions.tpsa(), ScoreFunctions.hump(20, 40, 90, 120)),
	/**
	 * The donor count comes back as an Integer, so it is converted to double before the score
	 * function sees it.
	 */
	HBD(PhysChemFunctions.hbd().andThen(Integer::doubleValue), ScoreFunctions.monotonic(0, 4)),
	PKA(PhysChemFunctions.mostBasicPka(), ScoreFunctions.monotonic(8, 10));
	
	private Function<Molecule, Double> propertyFunction;
	private Function<Double, Double> scoreFunction;
	
	private CnsMpoFunction(Function<Molecule, Double> propertyFunction, Function<Double, Double> scoreFunction) {
		this.propertyFunction = propertyFunction;
		this.scoreFunction = scoreFunction;
	}
	
	public CnsMpo.Property calculate(Molecule molecule) {
		double value = propertyFunction.apply(molecule);
		double score = scoreFunction.apply(value);
		return new CnsMpo.Property(value, score);
	}
}
