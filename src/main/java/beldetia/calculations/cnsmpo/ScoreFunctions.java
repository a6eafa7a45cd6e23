package beldetia.calculations.cnsmpo;

import com.google.common.base.Preconditions;

import java.util.function.Function;

class ScoreFunctions {
	
	/**
	 * Monotonically decreasing function; 1 is returned for values below lower, 0 is returned 
	 * above the upper threshold, linear transition from 1 to 0 between thresholds.
	 * 
	 * @param lower the lower threshold
	 * @param upper the upper threshold
	 * @return function giving 1 or linearly transformed value for x ϵ [lower, upper] or 0
	 * 
	 * @throws IllegalArgumentException if lower is larger or equal to upper.
	 */
	static Function<Double, Double> monotonic(double lower, double upper) {
		
		// Equal thresholds would make the slope divide by zero, so they are rejected when the
		// function is built.
		Preconditions.checkArgument(lower < upper);
		
		return (Double x) -> {
			if (x <= lower) 
				return 1.0;
			if (x > upper) 
				return 0.0;
			// Example for monotonic(3, 5): x = 4 gives 1 - (1 / 2) = 0.5.
			return 1.0 - ((x - lower) / (upper - lower));
		};
	}

	/**
	 * Humped function; hump1 and hump4 are the lower and upper thresholds; values below hump1 or 
	 * above hump4 leads to 0 values. hump2 and hump3 are the upper and lower thresholds of a "plateau",
	 * all x values between these values lead to 1 score. Linear transition between hump1 and hump2 
	 * and hump3 and hump4, all other values lead to 0 score.
	 * 
	 * @param hump1 the first threshold of increasing phase
	 * @param hump2 the second threshold of increasing phase
	 * @param hump3 the first threshold of decreasing phase
	 * @param hump4 the second threshold of decreasing phase
	 * @return function giving the linearly transformed value
	 */
	static Function<Double, Double> hump(double hump1, double hump2, double hump3, double hump4) {
		
		// The falling edge reuses monotonic, so hump3 must be below hump4 or this throws at
		// construction; hump1 < hump2 is not checked.
		Function<Double, Double> monotonicScore = ScoreFunctions.monotonic(hump3, hump4);
		
		return (Double x) -> {
			if (x <= hump1) 
				return 0.0;
			else if (x > hump1 && x <= hump2) 
				return (x - hump1) / (hump2 - hump1);
			else 
				return monotonicScore.apply(x);
		};
	}
}
