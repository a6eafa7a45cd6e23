package beldetia.naming.n2s.parser;

import beldetia.common.util.IntVector;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lexer.data.ComplexLocant;
import beldetia.naming.n2s.lexer.data.LocantList;

/**
 * Utility class for building and formatting ring SMILES strings.
 */
class RingUtil {
	
	/** Appends an atom to a StringBuffer and its number to the ';'-separated numbering.
	 * @param strbuff
	 * @param numbering
	 * @param symbol
	 * @param number
	 */
	public static void appendAtom(StringBuffer strbuff, StringBuffer numbering, String symbol, int number) {
		strbuff.append(symbol);
		numbering.append(Integer.toString(number)+";");
	}
	
	/** Appends an atom to a StringBuffer and its number to the atom numbers.
	 * @param strbuff
	 * @param atomnumbers
	 * @param symbol
	 * @param number
	 */
	protected static void appendAtom(StringBuffer strbuff, IntVector atomnumbers, String symbol, int number) {
		strbuff.append(symbol);
		atomnumbers.add(number);
	}
	
	/** Appends a chain to a StringBuffer.
	 * @param strbuff
	 * @param numbering
	 * @param parent1 the number in the numbering of an atom where the bridge begins
	 * @param parent2 the number in the numbering of an atom where the bridge finishes
	 * @param len length of the bridge
	 * @param ringNum
	 * @param atom the element
	 * @param startnum 
	 */
	public static void appendBridge(StringBuffer strbuff, StringBuffer numbering, int parent1, int parent2, int len, int ringNum, String atom, int startnum) {
		// Both positions are looked up before anything is inserted, so they refer to the atom
		// order as it stood on entry.
		int index1 = getIndexInString(strbuff.toString(), numbering.toString(),parent1);
		int index2 = getIndexInString(strbuff.toString(), numbering.toString(), parent2);
		// Ring closure numbers above 9 need the '%' prefix in SMILES; for example, 12 becomes
		// "%12" and 7 stays "7".
		String ringIndex = ringNum > 9 ? ("%"+ringNum) : ("" + ringNum) ;
		StringBuffer bridge;
		StringBuffer numbers = new StringBuffer();
		// A zero-length bridge is a direct bond, so only the ring closure digit is placed after
		// the first parent atom.
		if (len == 0) { //no atoms to add
			bridge = new StringBuffer(ringIndex);
		} else {
			bridge = new StringBuffer("(");
			// The new atoms take consecutive numbers from startnum; for example, len 3 with
			// startnum 10 numbers them 10, 11 and 12.
			for (int i=0; i<len; i++){
				appendAtom(bridge, numbers,atom, startnum++);
			}
			bridge.append(ringIndex).append(')');
		}
		// The closure goes in at the later parent first, so that index1, which is assumed to come
		// earlier, still points at the right place afterwards.
		insertString(strbuff, new StringBuffer(ringIndex), index2); //insert bond closure atom
		insertString(strbuff, bridge, index1); //insert bridge
		// The numbering gets the new atom numbers at the same atom position as the bridge, so the
		// text and the numbering stay aligned atom by atom.
		insertString(numbering, numbers, index1); //insert numbering
	}

	/** Appends a chain to a StringBuffer.
	 * @param strbuff
	 * @param atomnumbers
	 * @param parent1 the number in the atomnumbers of an atom where the bridge begins
	 * @param parent2 the number in the atomnumbers of an atom where the bridge finishes
	 * @param len length of the bridge
	 * @param ringNum
	 * @param atom the element
	 * @param startnum
	 */
	protected static void appendBridge(StringBuffer strbuff, IntVector atomnumbers, int parent1, int parent2, int len, int ringNum, String atom, int startnum) {
		// The IntVector variant has the same ordering rules as the StringBuffer one; the two
		// positions are computed before any insertion.
		int index1 = getIndexInString(strbuff.toString(), atomnumbers,parent1);
		int index2 = getIndexInString(strbuff.toString(), atomnumbers, parent2);
		String ringIndex = ringNum > 9 ? ("%"+ringNum) : ("" + ringNum) ;
		StringBuffer bridge;
		IntVector numbers = new IntVector();
		if (len == 0) { //no atoms to add
			bridge = new StringBuffer(ringIndex);
		} else {
			bridge = new StringBuffer("(");
			for (int i=0; i<len; i++){
				appendAtom(bridge, numbers, atom, startnum++);
			}
			bridge.append(ringIndex).append(')');
		}
		// The closure digit is inserted at index2 before the bridge is inserted at index1, so
		// index1 is not moved by the bridge text.
		insertString(strbuff, new StringBuffer(ringIndex), index2); //insert bond closure atom
		insertString(strbuff, bridge, index1); //insert bridge
		// The new numbers go at list position index1, which is the 0-based slot just after the
		// atom at 1-based position index1.
		insertAtomNumbering(atomnumbers, numbers, index1); //insert numbering
	}
	
	/** Appends a chain to a StringBuffer. The two given elements alternate along the chain.
	 * @param strbuff
	 * @param numbering
	 * @param parent1 the number in the numbering of an atom where the bridge begins
	 * @param parent2 the number in the numbering of an atom where the bridge finishes
	 * @param len length of the bridge
	 * @param ringNum
	 * @param atoms elements of the range
	 * @param startnum
	 * @param shift start from the second element if shift is odd
	 */
	public static void appendBridge(StringBuffer strbuff, StringBuffer numbering, int parent1, int parent2, int len, int ringNum, String[] atoms, int startnum, int shift) {
		int index1 = getIndexInString(strbuff.toString(), numbering.toString(),parent1);
		int index2 = getIndexInString(strbuff.toString(), numbering.toString(), parent2);
		String ringIndex = ringNum > 9 ? ("%"+ringNum) : ("" + ringNum) ;
		StringBuffer bridge;
		StringBuffer numbers = new StringBuffer();
		if (len == 0) { //no atoms to add
			bridge = new StringBuffer(ringIndex);
		} else {
			bridge = new StringBuffer("(");
			for (int i=0; i<len; i++){
				// The symbols alternate by the parity of shift; for example, shift 1 with len 3
				// gives atoms[1], atoms[0], atoms[1].
				String symbol = atoms[shift++%2];
				appendAtom(bridge, numbers, symbol, startnum++);
			}
			bridge.append(ringIndex).append(')');
		}
		insertString(strbuff, new StringBuffer(ringIndex), index2); //insert bond closure atom
		insertString(strbuff, bridge, index1); //insert bridge
		insertString(numbering, numbers, index1); //insert numbering
	}

	/** Appends a chain to a StringBuffer. The two given elements alternate along the chain.
	 * @param strbuff
	 * @param atomnumbers
	 * @param parent1 the number in the atomnumbers of an atom where the bridge begins
	 * @param parent2 the number in the atomnumbers of an atom where the bridge finishes
	 * @param len length of the bridge
	 * @param ringNum
	 * @param atoms elements of the range
	 * @param startnum
	 * @param shift start from the second element if shift is odd
	 */
	protected static void appendBridge(StringBuffer strbuff, IntVector atomnumbers, int parent1, int parent2, int len, int ringNum,String[] atoms, int startnum, int shift) {
		int index1 = getIndexInString(strbuff.toString(), atomnumbers,parent1);
		int index2 = getIndexInString(strbuff.toString(), atomnumbers, parent2);
		String ringIndex = ringNum > 9 ? ("%"+ringNum) : ("" + ringNum) ;
		StringBuffer bridge;
		IntVector numbers = new IntVector();
		if (len == 0) { //no atoms to add
			bridge = new StringBuffer(ringIndex);
		} else {
			bridge = new StringBuffer("(");
			for (int i=0; i<len; i++){
				String symbol = atoms[shift++%2];
				appendAtom(bridge, numbers, symbol, startnum++);
			}
			bridge.append(ringIndex).append(')');
		}
		insertString(strbuff, new StringBuffer(ringIndex), index2); //insert bond closure atom
		insertString(strbuff, bridge, index1); //insert bridge
		insertAtomNumbering(atomnumbers, numbers, index1); //insert numbering
	}
	
	/** Returns the 1-based position of the atom numbered <code>index</code> in the ';'-separated numbering,
	 * or -1 if not found.
	 * @param index
	 */
	private static int getIndexInString(String smiles, String numbering, int index) {
		// The first two characters of the numbering are skipped before splitting on ';'. A number
		// that is not an integer makes parseInt throw.
		String[] numbers = numbering.substring(2).split(";");
		for (int i=0;i<numbers.length;i++) {
			if (Integer.parseInt(numbers[i]) == index)
				return i+1;
		}
		return -1;
	}
	
	/** Returns the 1-based position of the atom numbered <code>index</code> in the numbering, or -1 if not found.
	 * @param index
	 */
	private static int getIndexInString(String smiles, IntVector numbering, int index) {
		for (int i = 0;i<numbering.size();i++) {
			if (numbering.get(i) == index)
				return i+1;
		}
		return -1;
	}
	
	/**
	 * Each child number is inserted at position+i, so the child keeps its order in the parent; an
	 * empty child leaves the parent unchanged.
	 */
	private static void insertAtomNumbering(IntVector parent, IntVector child, int position){
		for (int i=0; i<child.size(); i++){
			parent.add(position+i, child.get(i));
		}
	}
	
	/** Inserts a string into another one. The insertion is done after the <code>index</code>th element.
	 * @param parent the string we want to insert into
	 * @param child the string we want to insert
	 * @param index
	 */
	private static void insertString(StringBuffer parent, StringBuffer child, int index) {		
		int indexInString = -1;
		// When the buffer holds ';' it is the numbering, and the insertion goes right after the
		// index-th ';'. Otherwise it is SMILES text and the position comes from the element count.
		if (parent.indexOf(";") > -1) {
			indexInString = indexOf(parent,';', index) + 1; //we need the position after the ';' character
		} else {
			indexInString = UtilLegacy.getLastIndexOfElement(parent.toString(), index) + 1;
			// The insertion is moved back in front of any '(' or ')' directly before it, so the
			// inserted text attaches to the atom and not inside a branch.
			while ((indexInString > 0) && ((parent.charAt(indexInString-1) == ')') || 
					(parent.charAt(indexInString-1)== '('))) {
				indexInString--;
			}
		}
		parent.insert(indexInString, child);
	}
	
	/** Returns the position of the <code>matchIndex</code>th occurrence of pattern in a string, or -1.
	 * @param string
	 * @param pattern
	 * @param matchIndex
	 */
	private static int indexOf(StringBuffer string, char pattern, int matchIndex) {
		int match = 0;
		for (int i=0; i< string.length(); i++){
			if (string.charAt(i) == pattern) 
				match++;
			// With matchIndex 0 this returns 0 at the first character, unless that character is
			// the pattern itself.
			if (match == matchIndex) 
				return i;
		}
		return -1;
	}
	
	/** Converts a dict-formatted string, where atoms may carry their numbers like [C:28],
	 * to a SMILES string with the atom numbers given as atom labels.
	 * @param dict
	 * @return the SMILES string
	 */
	public static String dictFormatToSmiles(String dict){
		int index;
		// Text that is already labelled, and has no "_R" label after the "|$", is returned
		// unchanged.
		if ((index = dict.indexOf("|$")) > -1 && dict.indexOf("_R", index) < 0)//labelled, but without R labels
			return dict;
		String molinfo = "";
		// Everything from " |" onward is extended SMILES information; it is cut off and appended
		// again after the converted atoms.
		if ((index = dict.indexOf(" |")) > -1) {
			molinfo = dict.substring(index);
			dict = dict.substring(0, index);
		}
		StringBuilder sb = new StringBuilder(dict);
		StringBuilder smi = new StringBuilder();
		StringBuilder numbering = new StringBuilder(" |$");
		StringBuilder atom;
		while ((atom = remFirstAtom(sb)) != null){ //take the next atom
			StringBuilder smiAtom = new StringBuilder(); 
			index = convertAtomToSmiles(atom, smiAtom);
			smi.append(smiAtom);
			if (index > 0)
				numbering.append(index);
			// Every atom adds a ';', even one without a number, so label positions stay matched to
			// atom order.
			numbering.append(";");
		}
		smi.append(molinfo);
		numbering.deleteCharAt(numbering.length()-1); //delete the last ';' character
		// The buffer always starts with " |$", so a length above 3 means at least one label or
		// separator remains after the trailing ';' is removed.
		if (numbering.length() > 3) // contains atom numbers
			smi.append(numbering).append("$|");
		return smi.toString();
	}

	/** Removes the first atom from the dict-formated SMILES string and returns it, starting from the first capital letter. 
	 * @param string
	 * @return first atom in string
	 */
	private static StringBuilder remFirstAtom(StringBuilder string) {
		if (string.length()==0) return null;
		StringBuilder atom = new StringBuilder();
		boolean start = false;
		for (int i=0; i<string.length(); i++){
			if (string.charAt(i) == '[') {
				// A bracket after an atom has already begun ends that atom. A bracket at the start
				// is taken whole, up to the first ']'.
				if (start) { //in this case atoms like [C@@H] cause problem
					atom.append(string.substring(0, i));
					string.delete(0, i);
					return atom;
				} else {
					int index = string.indexOf("]");
					atom.append(string.substring(0, index+1));
					string.delete(0, index+1);
					return atom;
				}
			}
			if (Character.isUpperCase(string.charAt(i))){ //capital letter (start element) TODO 'Ca' interfere with this
				if (start){
					atom.append(string.substring(0,i));
					string.delete(0, i);
					return atom;
				} else {
					start = true;
				}
			} else if (Character.isLowerCase(string.charAt(i))){
				// A lowercase letter right after an uppercase one is the second letter of the same
				// symbol, as in "Cl", so it does not start a new atom.
				if ((i!=0) && Character.isUpperCase(string.charAt(i-1)))// second letter of an element symbol
					continue;
				if (start) {
					atom.append(string.substring(0, i));
					string.delete(0, i);
					return atom;
				} else {
					start = true;
				}
			}
		}
		// When no later atom start is found, the rest of the string is the final atom, and the
		// buffer is left empty.
		atom.append(string);
		string.delete(0, string.length());
		return atom;
	}
	
	/** Converts the dict-formated atom to SMILES atom, gives back associated atom numbereing to the atom.
	 * ex. [C:28] -> C (where 28 is the atom numbering of the atom)
	 * @param atom
	 * @return atom numbering
	 */
	private static int convertAtomToSmiles(StringBuilder atom, StringBuilder smiAtom) {
		int index=0;
		String[] commonAtoms = {"B","C","N","O","P","S","F","Cl","Br","I"};
		boolean common = false;
		char bond = ' ';
		
		if (atom.indexOf(":") < 0) { // no atom number
			smiAtom.append(atom);
			return index;
		}
		int begin = atom.indexOf("[");
		int center = atom.indexOf(":");
		int end = atom.indexOf("]");
		String symbol = atom.substring(begin+1, center);
		// A bond sign written inside the brackets is moved back out in front of the symbol.
		if ((symbol.startsWith("=")) || (symbol.startsWith("#"))){
			bond = symbol.charAt(0);
			symbol = symbol.substring(1);
		}
		index = UtilLegacy.stringToLocant(atom.substring(center+1, end));

		for (int i=0; i<commonAtoms.length; i++){
			if (symbol.equalsIgnoreCase(commonAtoms[i])) {
				common = true;
			}
		}
		if (common && bond != ' ')
			symbol = bond + symbol;
		// Symbols from the organic subset can be written without brackets; any other symbol keeps
		// its brackets. The atom number is dropped in both cases.
		if (common){
			smiAtom.append(atom.substring(0,begin)).append(symbol).append(atom.substring(end+1, atom.length()));
		} else {
			smiAtom.append(atom.substring(0,begin)).append(bond != ' ' ? String.valueOf(bond) : "").append("[").append(symbol).append("]").append(atom.substring(end+1, atom.length()));
		}
		return index;
	}
	
	/** Gets the maximum prime count of the locants in the LocantList. Used in bridges.
	 * @param list
	 */
	protected static int getMaxParent(LocantList list){
		int maxParent=0;
		for (int i=0; i< list.size(); i++){
			// Each entry is cast to ComplexLocant, so a list with plain locants throws
			// ClassCastException. An empty list gives 0.
			ComplexLocant locant = (ComplexLocant) list.getLocant(i); //a bridge
			maxParent = Math.max(locant.getFirstLocant().getPrimes(), maxParent);
			maxParent = Math.max(locant.getSecondLocant().getPrimes(), maxParent);
		}
		return maxParent;
	}
}
