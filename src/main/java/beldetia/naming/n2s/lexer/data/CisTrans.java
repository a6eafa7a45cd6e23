/*
 * A stereo locant recording whether a pair of locants is cis or trans; every stereo query reads
 * the single isCis flag.
 */
package beldetia.naming.n2s.lexer.data;

public class CisTrans extends Locant {
	public final boolean isCis;
	public final Locant locant1;
	public final Locant locant2;
	
	public CisTrans(boolean isCis, Locant locant1, Locant locant2) {
		this.isCis = isCis;
		this.locant1 = locant1;
		this.locant2 = locant2;
	}
	
	@Override
	public boolean isStereo() {
		return true;
	}

	@Override
	public boolean isCis() {
		return isCis;
	}

	@Override
	public boolean isTrans() {
		return !isCis;
	}
	
	@Override
	public String toString() {
		// Prints as the two locants joined by a comma, then a dash and "cis" or "trans".
		return locant1 + "," + locant2 + "-" + (isCis ? "cis" : "trans");
	}
	
}
