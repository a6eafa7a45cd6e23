/*
 * Converts between text such as "control shift F1" and Swing KeyStroke objects, using two static
 * maps between key names and KeyEvent key codes. The maps stay null until the first lookup, when
 * the synchronized getters build both together. They are filled by reflection over KeyEvent's VK_
 * constants, or from a fixed list of the same names if reflection is refused. stringToKey reads
 * modifier words and then looks up the last word as a key name, while keyToString writes the
 * modifiers in a fixed order followed by the key name.
 */
package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.Utils;
import beldetia.util.StringUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Utility for {@link Shortcut}s.
 */
public class ShortcutUtil
{
	/**
	 * Never instantiated; every member is static.
	 */
	private ShortcutUtil() {
	}

	/**
	 * Modifier words are matched ignoring case when parsing. SHORTCUT_MODIFIER is only ever
	 * parsed: addModifiers writes out the concrete modifier it stands for.
	 */
	public static final String SHIFT_MODIFIER = "shift";
	public static final String ALT_MODIFIER = "alt";
	public static final String META_MODIFIER = "meta";
	public static final String CONTROL_MODIFIER = "control";
	public static final String SHORTCUT_MODIFIER = "shortcut";
	/**
	 * Both maps are created and filled by initKeyMaps on first use. When two names share one code,
	 * codeToName keeps whichever name was added last.
	 */
	private static Map<Integer, String> codeToName;
	private static Map<String, Integer> nameToCode;
	
	
	/**
	 * Starts from fresh maps each time. If getFields throws SecurityException, nothing has been
	 * added yet and the hard-coded list is used instead. Callers hold the same class lock, so the
	 * nested synchronized call from a getter re-enters without blocking.
	 */
	private static synchronized void initKeyMaps() {
		codeToName = Utils.newMap();
		nameToCode = Utils.newMap();

        try {
           initKeyMapsFromFields(KeyEvent.class.getFields());
        } catch (SecurityException e) {
            initKeyMapsFromConstants();
        }
	}

	/**
	 * Expects both maps to exist already, so initKeyMaps or a getter must have run first. The
	 * names match the VK_ field names without their prefix, so either path yields the same lookup
	 * keys. VK_SEPARATER and VK_SEPARATOR share a code, so codeToName ends up with "SEPARATOR",
	 * which is added second.
	 */
	static void initKeyMapsFromConstants() {
		codeToName.clear();
		nameToCode.clear();

		addKeyCode("0", KeyEvent.VK_0);
		addKeyCode("1", KeyEvent.VK_1);
		addKeyCode("2", KeyEvent.VK_2);
		addKeyCode("3", KeyEvent.VK_3);
		addKeyCode("4", KeyEvent.VK_4);
		addKeyCode("5", KeyEvent.VK_5);
		addKeyCode("6", KeyEvent.VK_6);
		addKeyCode("7", KeyEvent.VK_7);
		addKeyCode("8", KeyEvent.VK_8);
		addKeyCode("9", KeyEvent.VK_9);
		addKeyCode("A", KeyEvent.VK_A);
		addKeyCode("ACCEPT", KeyEvent.VK_ACCEPT);
		addKeyCode("ADD", KeyEvent.VK_ADD);
		addKeyCode("AGAIN", KeyEvent.VK_AGAIN);
		addKeyCode("ALL_CANDIDATES", KeyEvent.VK_ALL_CANDIDATES);
		addKeyCode("ALPHANUMERIC", KeyEvent.VK_ALPHANUMERIC);
		addKeyCode("ALT", KeyEvent.VK_ALT);
		addKeyCode("ALT_GRAPH", KeyEvent.VK_ALT_GRAPH);
		addKeyCode("AMPERSAND", KeyEvent.VK_AMPERSAND);
		addKeyCode("ASTERISK", KeyEvent.VK_ASTERISK);
		addKeyCode("AT", KeyEvent.VK_AT);
		addKeyCode("B", KeyEvent.VK_B);
		addKeyCode("BACK_QUOTE", KeyEvent.VK_BACK_QUOTE);
		addKeyCode("BACK_SLASH", KeyEvent.VK_BACK_SLASH);
		addKeyCode("BACK_SPACE", KeyEvent.VK_BACK_SPACE);
		addKeyCode("BRACELEFT", KeyEvent.VK_BRACELEFT);
		addKeyCode("BRACERIGHT", KeyEvent.VK_BRACERIGHT);
		addKeyCode("C", KeyEvent.VK_C);
		addKeyCode("CANCEL", KeyEvent.VK_CANCEL);
		addKeyCode("CAPS_LOCK", KeyEvent.VK_CAPS_LOCK);
		addKeyCode("CIRCUMFLEX", KeyEvent.VK_CIRCUMFLEX);
		addKeyCode("CLEAR", KeyEvent.VK_CLEAR);
		addKeyCode("CLOSE_BRACKET", KeyEvent.VK_CLOSE_BRACKET);
		addKeyCode("CODE_INPUT", KeyEvent.VK_CODE_INPUT);
		addKeyCode("COLON", KeyEvent.VK_COLON);
		addKeyCode("COMMA", KeyEvent.VK_COMMA);
		addKeyCode("COMPOSE", KeyEvent.VK_COMPOSE);
		addKeyCode("CONTROL", KeyEvent.VK_CONTROL);
		addKeyCode("CONVERT", KeyEvent.VK_CONVERT);
		addKeyCode("COPY", KeyEvent.VK_COPY);
		addKeyCode("CUT", KeyEvent.VK_CUT);
		addKeyCode("D", KeyEvent.VK_D);
		addKeyCode("DEAD_ABOVEDOT", KeyEvent.VK_DEAD_ABOVEDOT);
		addKeyCode("DEAD_ABOVERING", KeyEvent.VK_DEAD_ABOVERING);
		addKeyCode("DEAD_ACUTE", KeyEvent.VK_DEAD_ACUTE);
		addKeyCode("DEAD_BREVE", KeyEvent.VK_DEAD_BREVE);
		addKeyCode("DEAD_CARON", KeyEvent.VK_DEAD_CARON);
		addKeyCode("DEAD_CEDILLA", KeyEvent.VK_DEAD_CEDILLA);
		addKeyCode("DEAD_CIRCUMFLEX", KeyEvent.VK_DEAD_CIRCUMFLEX);
		addKeyCode("DEAD_DIAERESIS", KeyEvent.VK_DEAD_DIAERESIS);
		addKeyCode("DEAD_DOUBLEACUTE", KeyEvent.VK_DEAD_DOUBLEACUTE);
		addKeyCode("DEAD_GRAVE", KeyEvent.VK_DEAD_GRAVE);
		addKeyCode("DEAD_IOTA", KeyEvent.VK_DEAD_IOTA);
		addKeyCode("DEAD_MACRON", KeyEvent.VK_DEAD_MACRON);
		addKeyCode("DEAD_OGONEK", KeyEvent.VK_DEAD_OGONEK);
		addKeyCode("DEAD_SEMIVOICED_SOUND", KeyEvent.VK_DEAD_SEMIVOICED_SOUND);
		addKeyCode("DEAD_TILDE", KeyEvent.VK_DEAD_TILDE);
		addKeyCode("DEAD_VOICED_SOUND", KeyEvent.VK_DEAD_VOICED_SOUND);
		addKeyCode("DECIMAL", KeyEvent.VK_DECIMAL);
		addKeyCode("DELETE", KeyEvent.VK_DELETE);
		addKeyCode("DIVIDE", KeyEvent.VK_DIVIDE);
		addKeyCode("DOLLAR", KeyEvent.VK_DOLLAR);
		addKeyCode("DOWN", KeyEvent.VK_DOWN);
		addKeyCode("E", KeyEvent.VK_E);
		addKeyCode("END", KeyEvent.VK_END);
		addKeyCode("ENTER", KeyEvent.VK_ENTER);
		addKeyCode("EQUALS", KeyEvent.VK_EQUALS);
		addKeyCode("ESCAPE", KeyEvent.VK_ESCAPE);
		addKeyCode("EURO_SIGN", KeyEvent.VK_EURO_SIGN);
		addKeyCode("EXCLAMATION_MARK", KeyEvent.VK_EXCLAMATION_MARK);
		addKeyCode("F", KeyEvent.VK_F);
		addKeyCode("F1", KeyEvent.VK_F1);
		addKeyCode("F10", KeyEvent.VK_F10);
		addKeyCode("F11", KeyEvent.VK_F11);
		addKeyCode("F12", KeyEvent.VK_F12);
		addKeyCode("F13", KeyEvent.VK_F13);
		addKeyCode("F14", KeyEvent.VK_F14);
		addKeyCode("F15", KeyEvent.VK_F15);
		addKeyCode("F16", KeyEvent.VK_F16);
		addKeyCode("F17", KeyEvent.VK_F17);
		addKeyCode("F18", KeyEvent.VK_F18);
		addKeyCode("F19", KeyEvent.VK_F19);
		addKeyCode("F2", KeyEvent.VK_F2);
		addKeyCode("F20", KeyEvent.VK_F20);
		addKeyCode("F21", KeyEvent.VK_F21);
		addKeyCode("F22", KeyEvent.VK_F22);
		addKeyCode("F23", KeyEvent.VK_F23);
		addKeyCode("F24", KeyEvent.VK_F24);
		addKeyCode("F3", KeyEvent.VK_F3);
		addKeyCode("F4", KeyEvent.VK_F4);
		addKeyCode("F5", KeyEvent.VK_F5);
		addKeyCode("F6", KeyEvent.VK_F6);
		addKeyCode("F7", KeyEvent.VK_F7);
		addKeyCode("F8", KeyEvent.VK_F8);
		addKeyCode("F9", KeyEvent.VK_F9);
		addKeyCode("FINAL", KeyEvent.VK_FINAL);
		addKeyCode("FIND", KeyEvent.VK_FIND);
		addKeyCode("FULL_WIDTH", KeyEvent.VK_FULL_WIDTH);
		addKeyCode("G", KeyEvent.VK_G);
		addKeyCode("GREATER", KeyEvent.VK_GREATER);
		addKeyCode("H", KeyEvent.VK_H);
		addKeyCode("HALF_WIDTH", KeyEvent.VK_HALF_WIDTH);
		addKeyCode("HELP", KeyEvent.VK_HELP);
		addKeyCode("HIRAGANA", KeyEvent.VK_HIRAGANA);
		addKeyCode("HOME", KeyEvent.VK_HOME);
		addKeyCode("I", KeyEvent.VK_I);
		addKeyCode("INPUT_METHOD_ON_OFF", KeyEvent.VK_INPUT_METHOD_ON_OFF);
		addKeyCode("INSERT", KeyEvent.VK_INSERT);
		addKeyCode("INVERTED_EXCLAMATION_MARK", KeyEvent.VK_INVERTED_EXCLAMATION_MARK);
		addKeyCode("J", KeyEvent.VK_J);
		addKeyCode("JAPANESE_HIRAGANA", KeyEvent.VK_JAPANESE_HIRAGANA);
		addKeyCode("JAPANESE_KATAKANA", KeyEvent.VK_JAPANESE_KATAKANA);
		addKeyCode("JAPANESE_ROMAN", KeyEvent.VK_JAPANESE_ROMAN);
		addKeyCode("K", KeyEvent.VK_K);
		addKeyCode("KANA", KeyEvent.VK_KANA);
		addKeyCode("KANA_LOCK", KeyEvent.VK_KANA_LOCK);
		addKeyCode("KANJI", KeyEvent.VK_KANJI);
		addKeyCode("KATAKANA", KeyEvent.VK_KATAKANA);
		addKeyCode("KP_DOWN", KeyEvent.VK_KP_DOWN);
		addKeyCode("KP_LEFT", KeyEvent.VK_KP_LEFT);
		addKeyCode("KP_RIGHT", KeyEvent.VK_KP_RIGHT);
		addKeyCode("KP_UP", KeyEvent.VK_KP_UP);
		addKeyCode("L", KeyEvent.VK_L);
		addKeyCode("LEFT", KeyEvent.VK_LEFT);
		addKeyCode("LEFT_PARENTHESIS", KeyEvent.VK_LEFT_PARENTHESIS);
		addKeyCode("LESS", KeyEvent.VK_LESS);
		addKeyCode("M", KeyEvent.VK_M);
		addKeyCode("META", KeyEvent.VK_META);
		addKeyCode("MINUS", KeyEvent.VK_MINUS);
		addKeyCode("MODECHANGE", KeyEvent.VK_MODECHANGE);
		addKeyCode("MULTIPLY", KeyEvent.VK_MULTIPLY);
		addKeyCode("N", KeyEvent.VK_N);
		addKeyCode("NONCONVERT", KeyEvent.VK_NONCONVERT);
		addKeyCode("NUM_LOCK", KeyEvent.VK_NUM_LOCK);
		addKeyCode("NUMBER_SIGN", KeyEvent.VK_NUMBER_SIGN);
		addKeyCode("NUMPAD0", KeyEvent.VK_NUMPAD0);
		addKeyCode("NUMPAD1", KeyEvent.VK_NUMPAD1);
		addKeyCode("NUMPAD2", KeyEvent.VK_NUMPAD2);
		addKeyCode("NUMPAD3", KeyEvent.VK_NUMPAD3);
		addKeyCode("NUMPAD4", KeyEvent.VK_NUMPAD4);
		addKeyCode("NUMPAD5", KeyEvent.VK_NUMPAD5);
		addKeyCode("NUMPAD6", KeyEvent.VK_NUMPAD6);
		addKeyCode("NUMPAD7", KeyEvent.VK_NUMPAD7);
		addKeyCode("NUMPAD8", KeyEvent.VK_NUMPAD8);
		addKeyCode("NUMPAD9", KeyEvent.VK_NUMPAD9);
		addKeyCode("O", KeyEvent.VK_O);
		addKeyCode("OPEN_BRACKET", KeyEvent.VK_OPEN_BRACKET);
		addKeyCode("P", KeyEvent.VK_P);
		addKeyCode("PAGE_DOWN", KeyEvent.VK_PAGE_DOWN);
		addKeyCode("PAGE_UP", KeyEvent.VK_PAGE_UP);
		addKeyCode("PASTE", KeyEvent.VK_PASTE);
		addKeyCode("PAUSE", KeyEvent.VK_PAUSE);
		addKeyCode("PERIOD", KeyEvent.VK_PERIOD);
		addKeyCode("PLUS", KeyEvent.VK_PLUS);
		addKeyCode("PREVIOUS_CANDIDATE", KeyEvent.VK_PREVIOUS_CANDIDATE);
		addKeyCode("PRINTSCREEN", KeyEvent.VK_PRINTSCREEN);
		addKeyCode("PROPS", KeyEvent.VK_PROPS);
		addKeyCode("Q", KeyEvent.VK_Q);
		addKeyCode("QUOTE", KeyEvent.VK_QUOTE);
		addKeyCode("QUOTEDBL", KeyEvent.VK_QUOTEDBL);
		addKeyCode("R", KeyEvent.VK_R);
		addKeyCode("RIGHT", KeyEvent.VK_RIGHT);
		addKeyCode("RIGHT_PARENTHESIS", KeyEvent.VK_RIGHT_PARENTHESIS);
		addKeyCode("ROMAN_CHARACTERS", KeyEvent.VK_ROMAN_CHARACTERS);
		addKeyCode("S", KeyEvent.VK_S);
		addKeyCode("SCROLL_LOCK", KeyEvent.VK_SCROLL_LOCK);
		addKeyCode("SEMICOLON", KeyEvent.VK_SEMICOLON);
		addKeyCode("SEPARATER", KeyEvent.VK_SEPARATER);
		addKeyCode("SEPARATOR", KeyEvent.VK_SEPARATOR);
		addKeyCode("SHIFT", KeyEvent.VK_SHIFT);
		addKeyCode("SLASH", KeyEvent.VK_SLASH);
		addKeyCode("SPACE", KeyEvent.VK_SPACE);
		addKeyCode("STOP", KeyEvent.VK_STOP);
		addKeyCode("SUBTRACT", KeyEvent.VK_SUBTRACT);
		addKeyCode("T", KeyEvent.VK_T);
		addKeyCode("TAB", KeyEvent.VK_TAB);
		addKeyCode("U", KeyEvent.VK_U);
		addKeyCode("UNDEFINED", KeyEvent.VK_UNDEFINED);
		addKeyCode("UNDERSCORE", KeyEvent.VK_UNDERSCORE);
		addKeyCode("UNDO", KeyEvent.VK_UNDO);
		addKeyCode("UP", KeyEvent.VK_UP);
		addKeyCode("V", KeyEvent.VK_V);
		addKeyCode("W", KeyEvent.VK_W);
		addKeyCode("X", KeyEvent.VK_X);
		addKeyCode("Y", KeyEvent.VK_Y);
		addKeyCode("Z", KeyEvent.VK_Z);
	}


	private static void initKeyMapsFromFields(Field[] fields)
	{
		// The modifier set must equal exactly public static final. A field with any further
		// modifier bit is skipped.
		int expected_modifiers = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;
		for (int i = 0; i < fields.length; i++)
		{
			try
			{
				if (fields[i].getModifiers() == expected_modifiers
						&& fields[i].getType() == Integer.TYPE
						&& fields[i].getName().startsWith("VK_"))
				{
					// Strips the "VK_" prefix, so VK_F1 is stored as "F1". For a static field, the
					// object passed to getInt is ignored.
					addKeyCode(fields[i].getName().substring(3),
							fields[i].getInt(KeyEvent.class));
				}
			}
			catch (IllegalAccessException e)
			{
				// A field that cannot be read is reported and skipped, and the remaining fields
				// are still processed.
				System.err.println("Failed to build key cache");
			}
		}
	}

	
	private static void addKeyCode(String name, int keyCode) {
		// A later call with the same name or code overwrites the earlier entry in that map.
		Integer key = new Integer(keyCode);
		
		codeToName.put(key, name);
		nameToCode.put(name, key);
	}

	
	/**
	 * Lazily builds both maps on first call; the nameToCode getter shares the same initialisation.
	 */
	private static synchronized Map<Integer, String> getCodeToNameMap() {
		if (codeToName == null) {
			initKeyMaps();
		}

		return codeToName;
	}

	
	private static synchronized Map<String, Integer> getNameToCodeMap() {
		if (nameToCode == null) {
			initKeyMaps();
		}

		return nameToCode;
	}

	
	/**
	 * Convert a string to a keystroke.
	 * @param text A text like "control a"; "alt enter" or "f1"
	 * @return 	The parsed keystroke. <b>Note, that
	 *         <code>null</code> will be returned if the keystroke could not be parsed</b>
	 */
	public static KeyStroke stringToKey(String text)
	{
		if (text == null)
		{
			return null;
		}
		// Splitting on single spaces can leave empty segments, for example between doubled spaces.
		// As modifiers these match nothing and are ignored. Trailing empty segments are dropped by
		// split.
		String[] segments = text.split(" ");
		// Happens only when the text consists solely of spaces, since split then drops every
		// segment.
		if (segments.length == 0)
		{
			return null;
		}
		// Every segment before the last is treated as a modifier word. For "control shift f1" this
		// gives CTRL_DOWN_MASK | SHIFT_DOWN_MASK.
		int modifiers = getModifiers(segments);

		// The key name is upper-cased before lookup, so "f1" finds the "F1" entry. An unknown name
		// makes the method return null, whatever the modifiers were.
		Integer keyCode = getNameToCodeMap().get(
				StringUtil.toUpperCase(segments[segments.length - 1]));
		
		if (keyCode == null) {
			return null;
		}
		
		return KeyStroke.getKeyStroke(keyCode, modifiers);
	}

	
	/**
	 * Convert a keystroke to a string.
	 * @return The string representation of the keystroke, or null if the
	 *         keystroke is null.
	 */
	public static String keyToString(KeyStroke key)
	{
		if (key == null)
		{
			return null;
		}
		// Output looks like "control shift F1": lower-case modifiers, a single space, then the
		// upper-case map name. stringToKey accepts that form back.
		StringBuilder result = new StringBuilder();
		// addModifiers removes its own trailing space, so the separator before the key is added
		// here, and only when at least one modifier was written.
		if (addModifiers(result, key.getModifiers()))
		{
			result.append(' ');
		}
		
		String keyName = getCodeToNameMap().get(new Integer(key.getKeyCode()));
		if (keyName != null)
		{
			result.append(keyName);
		}
		else
		{
			// The key code has no name in the map, so the stroke's key char is written instead of
			// a map name.
			result.append(key.getKeyChar());
		}
		return result.toString();
	}

	
	/**
	 * Given an array of modifiers that appeared in an accelerator text
	 * along with a character loosely interpret them into a combined integer
	 * of modifiers.
	 * @param segments array of string modifiers followed by the key name
	 * @return the parsed/combined java.awt.event.InputEvent modifiers
	 */
	private static int getModifiers(String[] segments)
	{
		int modifier = 0;
		// Stops one short of the end because the last segment is the key, not a modifier.
		// Unrecognised words are silently skipped.
		for (int i = 0; i < segments.length - 1; i++)
		{
			if (segments[i].equalsIgnoreCase(ShortcutUtil.SHIFT_MODIFIER))
			{
				modifier |= InputEvent.SHIFT_DOWN_MASK;
			}
			else if (segments[i].equalsIgnoreCase(ShortcutUtil.CONTROL_MODIFIER))
			{
				modifier |= InputEvent.CTRL_DOWN_MASK;
			}
			else if (segments[i].equalsIgnoreCase(ShortcutUtil.ALT_MODIFIER))
			{
				modifier |= InputEvent.ALT_DOWN_MASK;
			}
			else if (segments[i].equalsIgnoreCase(ShortcutUtil.META_MODIFIER))
			{
				modifier |= InputEvent.META_DOWN_MASK;
			}
			else if (segments[i].equalsIgnoreCase(ShortcutUtil.SHORTCUT_MODIFIER))
			{
				// In a headless environment this uses CTRL_MASK without asking the Toolkit.
				// Otherwise it uses the platform's menu shortcut mask, so "shortcut" can become a
				// different modifier on different platforms.
				modifier |= GraphicsEnvironment.isHeadless() 
				? InputEvent.CTRL_MASK
				: Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			}
		}
		return modifier;
	}

	/**
	 * @param result the String builder to add modifier strings to
	 * @param modifiers an int consisting of java.awt.event.InputEvent modifier bits
	 * @return true if any modifiers were added to result.
	 */
	private static boolean addModifiers(StringBuilder result, int modifiers)
	{
		// The starting length shows afterwards whether anything was appended. Modifiers are always
		// written in the order control, alt, meta, shift, whatever order they were parsed in. For
		// example, "shift control a" comes back as "control shift A".
		int length = result.length();
		if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
		{
			result.append(ShortcutUtil.CONTROL_MODIFIER);
			result.append(' ');
		}
		if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0)
		{
			result.append(ShortcutUtil.ALT_MODIFIER);
			result.append(' ');
		}
		if ((modifiers & InputEvent.META_DOWN_MASK) != 0)
		{
			result.append(ShortcutUtil.META_MODIFIER);
			result.append(' ');
		}
		if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0)
		{
			result.append(ShortcutUtil.SHIFT_MODIFIER);
			result.append(' ');
		}
		// Each modifier word was followed by a space, so the last one is dropped and the caller
		// adds the separator before the key name.
		if (result.length() != length)
		{
			// we appended a modifier, remove the last space
			result.deleteCharAt(result.length() - 1);
			return true;
		}
		return false;
	}
	
}
