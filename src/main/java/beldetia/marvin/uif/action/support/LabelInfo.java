/*
 * Converts between a label string with an embedded '&' mnemonic marker and a plain name plus a
 * mnemonic key code and index, then applies the result to actions, menu items, labels and
 * ActionProperties. A doubled '&&' stands for a literal '&'. parse takes the first single '&',
 * uses the uppercased character after it as the mnemonic, and uses its position in the decoded
 * text as the index; getEncodedString rebuilds an encoded form from these values.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

public class LabelInfo {
	
	public static final char MNEMONIC_CHAR = '&';
	
	public static final int NO_MNEMONIC = 0;
	
	private String name;
	private int mnemonic;
	/**
	 * Position of the mnemonic character in name, or -1 when there is none.
	 */
	private int mnemonicIndex;
	
	
	public LabelInfo() {
		this(null);
	}
	
	
	public LabelInfo(String name) {
		this(name, NO_MNEMONIC);
	}

	
	public LabelInfo(String name, Integer mnemonic) {
		this(name, mnemonic != null ? mnemonic.intValue() : NO_MNEMONIC);
	}

	
	/**
	 * The index is found by searching name for the mnemonic character in either case: "Open" with
	 * mnemonic 'P' finds no 'P' but finds 'p' at 1, so the index is 1.
	 */
	public LabelInfo(String name, int mnemonic) {
		this(name, mnemonic, findMnemonicIndex(name, mnemonic));
	}

	
	/**
	 * A null index becomes -1 without searching name, unlike the constructor that takes only a
	 * mnemonic.
	 */
	public LabelInfo(String name, Integer mnemonic, Integer mnemonicIndex) {
		this(name, mnemonic != null ? mnemonic.intValue() : NO_MNEMONIC, 
				mnemonicIndex != null ? mnemonicIndex.intValue() : -1);
	}
	
	
	public LabelInfo(String name, int mnemonic, int mnemonicIndex) {
		this.name = name;
		this.mnemonic = mnemonic;
		this.mnemonicIndex = mnemonicIndex;
	}
	
	
	/**
	 * The casts throw ClassCastException if the action holds values of other types under these
	 * keys.
	 */
	public static LabelInfo parse(Action action) {
		return new LabelInfo((String) action.getValue(Action.NAME), 
				(Integer) action.getValue(Action.MNEMONIC_KEY), 
				(Integer) action.getValue(
						"SwingDisplayedMnemonicIndexKey"));
	}
	
	
	/**
	 * Example: "Save &As" yields marker index 5, mnemonic 'A', prefix "Save " and suffix "As",
	 * giving the name "Save As" with index 5.
	 */
	public static LabelInfo parse(String encodedName) {
		if (encodedName == null) {
			return new LabelInfo(null);
		}
		
		int mnemonicIndex = getMnemonicIndex(encodedName);
		if (mnemonicIndex == -1) {
			return new LabelInfo(decode(encodedName));
		}

		
		// For letters and digits, the uppercased character code equals the matching KeyEvent VK_
		// code.
		int mnemonic = 
			Character.toUpperCase(encodedName.charAt(mnemonicIndex + 1));
		String prefix = decode(encodedName.substring(0, mnemonicIndex));
		// Starting after the marker drops the '&' but keeps the mnemonic character at the start of
		// the suffix.
		String suffix = decode(
				encodedName.substring(mnemonicIndex + 1));
		// The index is the length of the decoded prefix, so escapes before the marker count once:
		// "A&&B &C" gives the name "A&B C" with index 4, not 5.
		return new LabelInfo(prefix + suffix, 
				mnemonic, prefix.length());
	}
	
	
	public static void configure(Action action, String name) {
		LabelInfo.parse(name).configure(action);
	}
	
	
	private static String decode(String name) {
		if (name.indexOf(MNEMONIC_CHAR) == -1) {
			return name;
		}
		// '&' has no special meaning in a regular expression, so replaceAll matches it literally.
		return name.replaceAll(
				new String(new char[] {MNEMONIC_CHAR, MNEMONIC_CHAR}), 
				Character.toString(MNEMONIC_CHAR));
	}


	private static String encode(String name) {
		if (name.indexOf(MNEMONIC_CHAR) == -1) {
			return name;
		}
		return name.replaceAll(Character.toString(MNEMONIC_CHAR), 
					new String(new char[] {MNEMONIC_CHAR, MNEMONIC_CHAR}));
	}


	/**
	 * Skips '&&' pairs and ignores a lone '&' in last position: for "a&" the check at index 1
	 * fails, the next search returns -1, and so does this method.
	 */
	private static int getMnemonicIndex(String encodedName) {
		if (encodedName == null) {
			return -1;
		}
		
		int mnemonicIndex = encodedName.indexOf(MNEMONIC_CHAR);
		while (mnemonicIndex != -1) {
			if (mnemonicIndex + 1 < encodedName.length()) {
				if (encodedName.charAt(mnemonicIndex + 1) != MNEMONIC_CHAR) {
					return mnemonicIndex;
				}
				mnemonicIndex++;
			}
			mnemonicIndex = encodedName.indexOf(MNEMONIC_CHAR, mnemonicIndex + 1);
		}
		
		return -1;
	}
	
	
	/**
	 * Finds and returns the index of an MNEMONIC character.
	 * @param str the candidate to find an MNEMONIC in
	 * @param mnemonic the MNEMONIC, which is matched on its character e.g. 'g'
	 * @return the index of the MNEMONIC, or -1 if the MNEMONIC is not found.
	 */
	private static int findMnemonicIndex(String str, int mnemonic) {
		if ((str == null) || (mnemonic == NO_MNEMONIC)) {
			return -1;
		}
		
		char uc = Character.toUpperCase((char) mnemonic);
		char lc = Character.toLowerCase((char) mnemonic);
		
		int uci = str.indexOf(uc);
	    int lci = str.indexOf(lc);
	
	    // Whichever case occurs first wins, so "aA" with mnemonic 'A' gives 0.
	    if (uci == -1) return lci;
	    if (lci == -1) return uci;
        return (lci < uci) ? lci : uci;
	}
	
	
	/**
	 * Example: "Save As" with index 5 becomes "Save " + "&" + "As"; both halves are escaped so
	 * that literal '&' characters survive a later parse.
	 */
	public String getEncodedString() {
		if (mnemonicIndex == -1 || name == null) {
			return name;
		}
		return encode(name.substring(0, mnemonicIndex)) + MNEMONIC_CHAR + 
				encode(name.substring(mnemonicIndex));
	}

	
	public String getName() {
		return name;
	}

	
	public int getMnemonic() {
		return mnemonic;
	}

	
	/**
	 * Returns the index, where the mnemonic letter from {@link #getMnemonic()}
	 * is embedded in {@link #getName()}.
	 * @return index, where the mnemonic letter from {@link #getMnemonic()}
	 * is embedded in {@link #getName()}.
	 */
	public int getMnemonicIndex() {
		return mnemonicIndex;
	}
	
	
	public void configure(Action action) {
		action.putValue(Action.NAME, name);
		// Stores the values even when there is no mnemonic, that is 0 for the key and -1 for the
		// index.
		action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		action.putValue("SwingDisplayedMnemonicIndexKey", 
				new Integer(mnemonicIndex));
	}
	
	
	public void configure(JMenuItem menu) {
		menu.setText(name);
		menu.setMnemonic(mnemonic);
		menu.setDisplayedMnemonicIndex(mnemonicIndex);
	}
	
	
	public void configure(JLabel label) {
		label.setText(name);
		label.setDisplayedMnemonic(mnemonic);
		label.setDisplayedMnemonicIndex(mnemonicIndex);
	}
	
	
	/**
	 * With a null name the mnemonic values are cleared to null instead of being set to 0 and -1.
	 */
	public void configure(ActionProperties properties) {
		properties.setName(name);
		if (name != null) {
			properties.setMnemonicKey(new Integer(mnemonic));
			properties.setDisplayedMnemonicIndex(new Integer(mnemonicIndex));
		} else {
			properties.setMnemonicKey(null);
			properties.setDisplayedMnemonicIndex(null);
		}
	}

}
