/*
 * Treats a pair of simple locants, such as the "1,3" pair, as one locant. Reads and writes of the
 * value go to the first locant only, while printing, equality and hashing use both locants.
 */
package beldetia.naming.n2s.lexer.data;

import java.util.Objects;

/**
 * A locant made of two simple locants, e.g. the "1,3" pair. Two complex locants together
 * can describe a higher order fusion.
 */
public class ComplexLocant extends Locant {
	SimpleLocant firstLocant;
	SimpleLocant secondLocant;

	public ComplexLocant(SimpleLocant firstLocant, SimpleLocant secondLocant) {
		this.firstLocant = firstLocant;
		this.secondLocant = secondLocant;
	}

	public SimpleLocant getFirstLocant() {
		return firstLocant;
	}
	public void setFirstLocant(SimpleLocant firstLocant) {
		this.firstLocant = firstLocant;
	}
	public SimpleLocant getSecondLocant() {
		return secondLocant;
	}
	public void setSecondLocant(SimpleLocant secondLocant) {
		this.secondLocant = secondLocant;
	}
	
	/**
	 * Only the first locant supplies the value. So "1,3" and "1,4" give the same value 1 yet are
	 * not equal.
	 */
	@Override
	public int getValue() {
		return firstLocant.getValue();
	}
	@Override
	public void setValue(int value) {
		firstLocant.setValue(value);
	}
	@Override
	public String toString() {
		return firstLocant.toString() + "," + secondLocant;
	}
	
	@Override
	public boolean equals(Object o) {
		// Anything that is not a ComplexLocant, null included, is unequal. Otherwise both parts
		// must match with equals.
		if(!(o instanceof ComplexLocant))
			return false;
		ComplexLocant oo = (ComplexLocant)o;
		return (firstLocant.equals(oo.firstLocant) && secondLocant.equals(oo.secondLocant));
	}
	@Override
	public int hashCode() {
		return Objects.hash(firstLocant, secondLocant);
	}
}
