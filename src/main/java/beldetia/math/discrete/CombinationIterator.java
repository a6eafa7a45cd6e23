package beldetia.math.discrete;

import java.util.NoSuchElementException;

/**
 * A combination iterator goes through all<br>
 * k-combinations of a listning of n objects.<br>
 * That is if objects are numerated from 0<br>
 * to n-1, then a k-combination is an ordered<br>
 * subset of 0, ..., n-1 of size k.<br><br>
 * 
 * Usage example.
 * <pre>
 *      int n=5, k=3;
 *      CombinationIterator ci = new CombinationIterator(n,k);
 *      while (ci.hasNext())
 *          System.out.println(Arrays.toString(ci.next()));
 * </pre>
 * 
 */
public class CombinationIterator {

	/**
	 * Upper bound for every index; a combination holds values in 0..n-1.
	 */
	private int the_n;
	/**
	 * Kept sorted ascending; null once the last combination has been returned, which ends
	 * iteration.
	 */
	private int[] nextCombination;

	/**
	 * Constructs a CombinationIterator that generates
	 * all k-combinations of n objects.<br><br>
	 */
	public CombinationIterator(int n,int k) {
		the_n = n;
		if (n<k)
			throw new IllegalArgumentException("Cannot create combination iterator, the total number of objects ("+ n +") is smaller than the objects to choose ("+ k +")");
		if (k<0)
			throw new IllegalArgumentException("Cannot create combination iterator for negative number of objects (k="+ k +")");
		// For k=0 this is an empty array, so exactly one empty combination is returned.
		nextCombination = new int[k];
		for (int i=0; i<k; i++) nextCombination[i]=i;
	}

	/**
	 * Returns whether there are combinations left.
	 */
	public boolean hasNext() {
		return nextCombination!=null;
	}

	/**
	 * Return next combination.
	 */
	public int[] next() {
		if (nextCombination!=null) {
			// return new int vector with the next combination
			int k = nextCombination.length;
			int[] ret = new int[k];
			// A copy is returned so callers cannot disturb the state used to compute the following
			// combination.
			System.arraycopy(nextCombination,0,ret,0,k);
			// increase next combination
			if (!next(nextCombination,the_n)) nextCombination = null;
			return ret;
		} else {
			throw new NoSuchElementException("No more combinations.");
		}
	}

	// generates next k-combination of n objects
	private static boolean next(int[] arr,int n) {
		int k = arr.length;
		for (int i=k-1; i>=0; i--) {
			// Position i may rise to at most n-k+i; e.g. n=5, k=3 gives caps 2, 3, 4 for positions
			// 0, 1, 2.
			if (arr[i]<n-(k-i)) {
				arr[i]++;
				// Refill the tail with consecutive values after arr[i], the smallest sorted
				// continuation; e.g. {0,3,4} becomes {1,2,3}.
				for (int j=i+1; j<k; j++)
					arr[j]=arr[i]+j-i;
				return true;
			}
		}
		// Every position is at its cap, so the last combination was already produced.
		return false;
	}
}
