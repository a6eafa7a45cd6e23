/*
 * Collects the single fusions of one fusion descriptor and builds a higher-order fusion from a
 * two-item locant list. With two complex locants, each one's two parts form one side of the
 * fusion. Two simple locants with equal primes are instead paired with implied locants 1 and 2
 * carrying one more prime.
 */
package beldetia.naming.n2s.lexer.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FusionDescriptor extends Token {
	
	private final List<SingleFusion> fusions;
	
    public FusionDescriptor(){
		name = "";
		fusions = new ArrayList<SingleFusion>();
    }
    public FusionDescriptor(SingleFusion fusion){
    	this();
    	add(fusion);
    }

	public void add(SingleFusion f) {
		fusions.add(f);
	}
	public int size()
	{
		return fusions.size();
	}
	public SingleFusion getFusion(int i) {
		return fusions.get(i);
	}
	@Override
	public String getValue() {
		return "[Fusion]";
	}		
	
	@Override
	public String toString() {
		// An empty descriptor prints as the empty string, one fusion as itself, and several as a
		// bracketed list.
		if(fusions.isEmpty()) return "";
		if(fusions.size() == 1) return fusions.get(0).toString();
		return fusions.toString();
	}
	
	public static FusionDescriptor fromLocantList(LocantList locants){
		if(locants.getLocantListType() == 3){
			return fromComplexLocants(locants);
		}
		// Lists of any other size, lists where isAllNumGreek is true, and pairs with different
		// prime counts all give null.
		if(locants.size() != 2 || true == locants.isAllNumGreek()){
			return null;
		}
		int primes0 = locants.getLocant(0).getPrimes();
		int primes1 = locants.getLocant(1).getPrimes();
		if(primes0 != primes1){
			return null;
		}
		// Example: two locants with 1 prime each give implied higher-order locants 1 and 2 with 2
		// primes.
		int impliedPrimes = primes0 + 1;
		List<Locant> implicitLocants = Arrays.asList(new Locant[] {new SimpleLocant(1, impliedPrimes), new SimpleLocant(2, impliedPrimes)});
		return new FusionDescriptor(new HigherOrderFusion(implicitLocants, locants.getLocantsList()));
	}
	
	private static FusionDescriptor fromComplexLocants(LocantList locants){
		if(locants.size() != 2){
			return null;
		}
		ArrayList<Locant> list = locants.getLocantsList();
		// A type-3 list is cast element by element to ComplexLocant.
		ComplexLocant cl1 = (ComplexLocant) list.get(0);
		ComplexLocant cl2 = (ComplexLocant) list.get(1);
		List<Locant> l1 = Arrays.asList(new Locant[]{cl1.getFirstLocant(),cl1.getSecondLocant()});
		List<Locant> l2 = Arrays.asList(new Locant[]{cl2.getFirstLocant(),cl2.getSecondLocant()});
		HigherOrderFusion higher = new HigherOrderFusion(l1, l2);
		return new FusionDescriptor(higher);
	}
}
