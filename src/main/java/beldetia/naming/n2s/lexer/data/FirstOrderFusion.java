/*
 * Describes a first-order ring fusion by optional numeric locants and by letters naming the
 * parent's peripheral bonds. resolveAtoms walks the parent's periphery, starting from atom 1
 * toward atom 2, to collect the atoms along the lettered bonds, which getParentAtoms then returns.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;

public class FirstOrderFusion extends SingleFusion {
	private final int[] numbers;	//a list / range of locants
	private final char[] letters;
	private MolAtom[] parentAtoms;
	public FirstOrderFusion(int[] numbers, char[] letters) {
		// normalize the letters to lower case latin ones
		for (int i = 0; i < letters.length; i++) {
			char letter = letters[i];
			// Upper case is shifted to lower case by adding 0x20, and α and β map to a and b. So
			// 'B' and 'β' both become 'b'.
			if(letter >= 'A' && letter <= 'Z') letter += 0x20;
			switch(letter){
				case 'α': letter = 'a'; break;
				case 'β': letter = 'b'; break;
			}
			assert letter >= 'a' && letter <= 'z';
			letters[i] = letter;
		}
		this.numbers = numbers;
		this.letters = letters;
	}
	
	public SimpleLocant getNumber(int rank) {
		// Without explicit numbers, rank 0 gives locant 1 and rank 1 gives locant 2. Past the end
		// of the given numbers the result is null.
		if (numbers == null) return new SimpleLocant(rank + 1);
		if (rank < numbers.length) return new SimpleLocant(numbers[rank]);
		return null;
	}	

	public char[] getLetters() {
		return letters;
	}

	public MolAtom[] getParentAtoms() {
		return parentAtoms;
	}

	@Override
	public int getOrder() {
		return 0;
	}
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append('[');
		if (numbers != null) {
			for (int i = 0; i < numbers.length; i++) {
				if (i > 0) res.append(',');
				res.append(numbers[i]);
			}
			res.append('-');
		}
		for(char c: letters) res.append(c);
		res.append(']');
		return res.toString();
	}
	@Override
	public void resolveAtoms(Str parent) {
		MolAtom prev = parent.getAtom(SimpleLocant.One);
		MolAtom cur = parent.getAtom(SimpleLocant.Two);
		// Letter 'c' gives index 2. Starting on bond 1-2 (letter a), two steps along the periphery
		// land on the bond for c, with prev at its start.
		int index = letters[0] - 'a';
		while(index-- > 0) {
			MolAtom next = peripheryNeighbour(cur, prev);
			prev = cur;
			cur = next;
		}
		// For n letters, n+1 atoms are stored. For "cd" the loop runs once: the start of bond c,
		// then the shared atom, then the end of bond d.
		parentAtoms = new MolAtom[letters.length + 1];
		for (int i = 0; i < letters.length - 1; i++) {
			parentAtoms[i] = prev;
			MolAtom next = peripheryNeighbour(cur, prev);
			prev = cur;
			cur = next;
		}
		parentAtoms[letters.length - 1] = prev;
		parentAtoms[letters.length] = cur;
	}

	private static MolAtom peripheryNeighbour(MolAtom cur, MolAtom prev) {
		MolAtom fusionAtom = null;
		for(MolAtom next: cur.ligands()) {
			if (next == prev) continue;
			// A neighbour with exactly two bonds is taken at once. Otherwise the last fusion
			// neighbour seen is kept, stopping early when its locant is the letter successor of
			// cur's, as with 4a then 4b.
			if (next.getBondCount() == 2) return next;	//returns a non-fusion neighbour or else a next fusion atom.
			fusionAtom = next;
			if (nextFusion(Str.getLocant(cur), Str.getLocant(next))) break;
		}
		return fusionAtom;
	}	

	private static boolean nextFusion(String locant1, String locant2) {
		// Only locants ending in a lower-case letter can match. That last letter is incremented
		// and the rest of the locant is kept.
		char letter = locant1.charAt(locant1.length() - 1);
		if(!(letter >= 'a' && letter <= 'z')){
			return false;
		}
		letter++;
		String next1 = locant1.substring(0, locant1.length() - 1) + letter;
		return next1.equals(locant2);
	}
}
