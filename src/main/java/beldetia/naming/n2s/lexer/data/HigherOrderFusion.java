/*
 * Pairs higher-order locants with lower-order locants. The order is the prime count of the first
 * higher-order locant, and resolving atoms leaves the parent untouched.
 */
package beldetia.naming.n2s.lexer.data;

import java.util.List;

public class HigherOrderFusion extends SingleFusion{
	private final List<Locant> higherOrderLocants;
	private final List<Locant> lowerOrderLocants;
	public HigherOrderFusion(List<Locant> higherOrderLocants,List<Locant> lowerOrderLocants) {
		this.higherOrderLocants = higherOrderLocants;
		this.lowerOrderLocants = lowerOrderLocants;
	}

	public List<Locant> getHigherOrderLocants() {
		return higherOrderLocants;
	}

	public List<Locant> getLowerOrderLocants() {
		return lowerOrderLocants;
	}
	
	@Override
	public int getOrder() {
		// Reads element 0, so an empty higher-order list throws here.
		return higherOrderLocants.get(0).getPrimes();
	}
	
	@Override
	public String toString(){
		return "[" + higherOrderLocants + ':' + lowerOrderLocants + ']';
	}

	@Override
	public void resolveAtoms(Str parent) {
	}
}
