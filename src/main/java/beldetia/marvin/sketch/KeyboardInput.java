/*
 * Turns keystrokes on a sketch panel into one of two things: edits of the focused text box, or a
 * pending sketch mode picked from a short typed code. Codes include a bond number, element symbol,
 * charge, query property, R-group, atom map, stereo group, atom list or abbreviation group. Typed
 * characters collect in a buffer, and after each one add checks that the buffer still fits some
 * category, computes tab completions, then runs the try methods in a fixed order; the first match
 * stores its SketchMode for getSketchMode. A Swing timer, restarted on each buffered key, calls
 * clear after five seconds without keys, and clear notifies the listener.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.SketchMode;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MTextBox;
import beldetia.util.StringUtil;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.Timer;

public class KeyboardInput {
	
	/**
	 * Shared zero-length result used by clear0 and getElementsList, so getPossibleCompletions
	 * returns an empty array rather than null after a clear.
	 */
	private static final String[] EMPTY_ARRAY = new String[0];
	
	/**
	 * canBeEnhancedStereo accepts any input of two or more characters that is a prefix of one of
	 * these, so "ab" or "an" keep the buffer alive while the keyword is typed.
	 */
	private static final String[] STGRP_NAMES = new String[]{
		"abs", "or", "&", "and"
	};
	
	/**
	 * Matched against uppercased input; every prefix of an entry is itself an entry, so any
	 * accepted prefix is also a complete code for tryQueryAtom.
	 */
	private static final String[] QUERY_ATOMS = new String[]{
		"A",  "AH", "Q", "QH", "M", "MH", "X", "XH"
	};
	
	/**
	 * Element symbols for indices counted from 1, gathered once at class load for prefix matching
	 * in findAtomCompletions.
	 */
	private static final String[] ATOM_LABELS;
	static {
		List<String> atomLabels = new ArrayList<String>(PeriodicSystem.getElementCount());
		for (int i = 1; i < PeriodicSystem.getElementCount(); i++) {
			atomLabels.add(PeriodicSystem.getSymbol(i));
		}
		ATOM_LABELS = atomLabels.toArray(new String[0]); 
	}
	
	/**
	 * Milliseconds of inactivity before the timer calls clear.
	 */
	private static final int DEFAULT_CLEAR_DELAY = 5000;

	/**
	 * Raw typed characters; add appends or removes here, and may reset it to the newest character
	 * alone when the whole no longer fits any category.
	 */
	private StringBuilder keysSbuf = new StringBuilder();
	/**
	 * Snapshot of the buffer taken in add after that check; all try and find methods read this,
	 * not the builder.
	 */
	private String keysString;

	private
	String[] possibleCompletions;

	/**
	 * Longest common prefix of the candidates, taken in the case of the first sorted candidate, or
	 * the lowercased buffer when there are none; complete copies it into the buffer.
	 */
	private
	String completion;
	
	/**
	 * Set by the last successful try method; null after clear0 when nothing matched.
	 */
	private
	SketchMode sketchObject;
	
	/**
	 * While null, abbreviation completion and lookup are skipped; tryAbbrevGroup locks on this
	 * object.
	 */
	private AbbrevGroupStorage abbrevGroups;
	private MolEditor molEditor;
	/**
	 * Text saved by deleteChar or insertChar and handed out once by
	 * getTemporaryTextClipboardContents.
	 */
	private String temporaryTextClipboard;

	/**
	 * Restarted on every buffered key so the delay counts from the latest keystroke; Swing timers
	 * fire on the event dispatch thread.
	 */
	private Timer timer;
	
	private KeyBufferListener observer;
	
	private SketchPanel panel;
	
	/**
	 * Copy of the atom under the pointer when "M" was typed; a following map code writes it back
	 * into that atom. Cleared by clear and after the write-back.
	 */
	private MolAtom tmpAtomStore;
	
	public KeyboardInput(SketchPanel panel, KeyBufferListener observer) {
		this.panel = panel;
		molEditor = panel.getEditor();
		this.timer = new Timer(DEFAULT_CLEAR_DELAY, createClearAction());
		// Runs while observer is still null, so construction does not call keyBufferCleared; it
		// also sets the string fields to empty so getString and isUnfinishedButCompletionPossible
		// work before any key.
		clear();
		this.observer = observer;
	}
	
	/**
	 * Stops the timer first because Swing timers repeat by default; then resets the buffer,
	 * results and saved map atom. Called by the timer, by add when a text box has focus, and by
	 * outside callers.
	 */
	public void clear() {
		stopTimer();
		// clear the char buffer
		keysSbuf.setLength(0);
		clear0();
		tmpAtomStore = null;
		if (observer != null) {
			observer.keyBufferCleared();
		}
	}
	
	/**
	 * Locks this object, whereas tryAbbrevGroup locks the storage itself.
	 */
	public synchronized void setAbbrevGroups(AbbrevGroupStorage abbrevGroups) {
		this.abbrevGroups = abbrevGroups;
	}

	public void add(char ch) {
		add(ch, null);
	}

	/**
	 * If a text box has focus, an uneditable box swallows the key; otherwise the key buffer is
	 * discarded and the character edits the box. Without a focused box, tab completes, backspace
	 * drops the last buffered character and anything else is appended; the buffer is then
	 * reinterpreted. cursorOwner reaches only the eraser mode.
	 */
	public void add(char ch, Component cursorOwner) {

		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			if (!t.isEditable())
				return;
			clear();
			// VK_BACK_SPACE equals '\b', so comparing a char with it detects the backspace
			// character.
			if (ch == KeyEvent.VK_BACK_SPACE) {
				t.deleteCharBackward();
			} else if (ch == KeyEvent.CHAR_UNDEFINED) {
				// undefined characters are ignored
			} else {
				t.addChar(ch);
			}
			setSelection(t);
		} else {
			// Restarted before any early return, so ignored keys and tab also postpone the
			// automatic clear.
			restartTimer();
			
			if (ch == KeyEvent.CHAR_UNDEFINED)
				return;
			
			if (ch == '\t') {
				complete();
				return;
			}

			if (ch == KeyEvent.VK_BACK_SPACE) {
				// Backspace on an empty buffer returns before results are recomputed, leaving the
				// previous mode in place.
				if (keysSbuf.length() == 0)
					return;
	
				keysSbuf.deleteCharAt(keysSbuf.length() - 1);
			} else {
				keysSbuf.append(ch);
			}
			
			String s = keysSbuf.toString();
			// A whitespace-only buffer also returns early, with the earlier sketch mode and
			// completions untouched.
			if (s.trim().isEmpty())
				return;

			// The checks accept unfinished prefixes such as "." for query properties or "an" for
			// "and", so multi-character codes survive while being typed; only a buffer that fits
			// nothing restarts from the newest character.
			if (!canBeBond(s) && !canBeEraser(s)
					&& !canBeCharge(s)
					&& !canBeStarAtom(s)
					&& !canBeEnhancedStereo(s)
					&& !canBeRgroupOrMap(s)
					&& !canBeQueryAtom(s)
					&& !canBeQueryProp(s)
					&& !canBeValenceProp(s, true)
					&& !canBeElement(s)
					&& !canBeAbbrevGroup(s)
					&& !canBeAtomList(s)
					&& !canBePolymer(s)
					&& !canBePeriodicSystemGroup(s)) {
				keysSbuf.setLength(0);
				keysSbuf.append(ch);
			}
			
			// Reset before the tries so a buffer that matches nothing leaves getSketchMode null.
			clear0();
			keysString = keysSbuf.toString();
			findCompletions();
			// Order settles overlaps: "1" then "2" first gives bond type 1, then "12" gives type
			// 5; "R" becomes R-group 0 before elements are tried; "x" becomes query atom "X"; "M"
			// fails the map try and becomes query atom "M".
			if (tryBond())
				return;
			if (tryEraser(cursorOwner))
				return;
			if (tryPolPesudoAtom())
				return;
			if (tryCharge())
				return;
			if (tryStarAtom())
				return;
			if (tryEnhancedStereo())
				return;
			if (tryRgroupAndMap())
				return;
			if (tryQueryAtom())
				return;
			if (tryQueryProp())
				return;
			if (tryValenceProp())
				return;
			// Mixed-case input such as "Cl" or "Ph" tries elements before abbreviation groups,
			// while single-case input such as "ph" or "CL" tries abbreviation groups first. The
			// two conditions are exact complements. If neither order handles the input, a
			// periodic-table group is tried last.
			if (isCaseSensitiveInput(keysString)) {
				if (tryElement())
					return;
				if (tryAbbrevGroup())
					return;
				if (tryAtomList())
					return;
			} else if (!isCaseSensitiveInput(keysString)) {
				if (tryAbbrevGroup())
					return;
				if (tryElement())
					return;
				if (tryAtomList())
					return;
			}
			// Reached only when nothing earlier matched; then "g5", for example, becomes a pseudo
			// atom with alias "G5".
			if (tryPeriodicSystemGroup()) {
				return;
			}
		}
	}

	/**
	 * Wraps the text of the text box and recalculates its corners.
	 * @param textBox the text box
	 */
	private void calculateTextBoxBounds(MTextBox textBox) {
		// Uses the painter's current transformation matrix, so the corners follow the current
		// view.
		BoundCalculator.
			wrapTextAndCalculateTextBoxCorners(
					textBox,
					molEditor.getPainter().getTransformations().getTransformMatrix(),
					molEditor.getPainter().getCommon());
	}

	private boolean tryPeriodicSystemGroup() {
		if (canBePeriodicSystemGroup(keysString)) {
			// pseudo atom labelled with the group
			MolAtom a = new MolAtom(136);
			a.setAliasstr("G" + keysString.substring(1));
			setAtomSM(a);
			return true;
		}
		return false;
	}

	/**
	 * Accepts "G" alone or "G1" to "G18" in either case; a non-numeric tail such as "Gx" makes
	 * Integer.valueOf throw, which the catch turns into false.
	 */
	private boolean canBePeriodicSystemGroup(String s) {
		try {
			return StringUtil.toUpperCase(s).startsWith("G")
					&& (s.length() == 1 || (Integer.valueOf(s.substring(1)) < 19 && Integer.valueOf(s.substring(1)) > 0));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Matches "pol" in any case and always labels the pseudo atom "Pol", the same label
	 * findSpecialCompletions offers.
	 */
	private boolean tryPolPesudoAtom() {
		if (canBePolymer(keysString)) {
			// pseudo atom labelled "Pol"
			MolAtom a = new MolAtom(136);
			a.setAliasstr("Pol");
			setAtomSM(a);
			return true;
		}
		return false;
	}

	private static boolean canBePolymer(String s) {
		return s.equalsIgnoreCase("pol");
	}
	
	
	/**
	 * Moves the cursor in the focused box, extending the selection when shift is held; unlike the
	 * methods below it reports nothing when no box has focus.
	 */
	public void cursorLeft(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorLeft(shiftPressed);
			setSelection(t);
		}
	}

	public void cursorRight(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorRight(shiftPressed);
			setSelection(t);
		}
	}

	/**
	 * Each boolean cursor method returns false when no text box has focus, so the caller can
	 * handle the key otherwise; Home and End jump to offset 0 and to the text length.
	 */
	public boolean cursorHome(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.setCursorPos(0, shiftPressed);
			setSelection(t);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The row variants stay within the current line, while cursorHome and cursorEnd cover the
	 * whole text.
	 */
	public boolean cursorToRowStart(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorToRowStart(shiftPressed);
			setSelection(t);
			return true;
		} else {
			return false;
		}
	}

	public boolean cursorToRowEnd(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorToRowEnd(shiftPressed);
			setSelection(t);
			return true;
		} else {
			return false;
		}
	}

	public boolean cursorEnd(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.setCursorPos(t.getText().length(), shiftPressed);
			setSelection(t);
			return true;
		} else {
			return false;
		}
	}

	public boolean cursorUp(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorUp(shiftPressed);
			setSelection(t);
			return true;
		} else {
			return false;
		}
	}

	public boolean cursorDown(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.cursorDown(shiftPressed);
			setSelection(t);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a '\n' to the focused box, which lets a text box hold several rows; false when no box
	 * has focus.
	 */
	public boolean enter() {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.addChar('\n');
			setSelection(t);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes before the cursor and then calls historize(false) on the editor, which the backspace
	 * branch in add does not do.
	 */
	public boolean backspace() {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			t.deleteCharBackward();
			setSelection(t);
			molEditor.historize(false);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Needs an editable box; with shift held the selection is saved first, so the deleted text can
	 * be fetched afterwards from getTemporaryTextClipboardContents.
	 */
	public boolean deleteChar(boolean shiftPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null && t.isEditable()) {
			if (shiftPressed) {
				temporaryTextClipboard = t.getSelectedString();
			}
			t.deleteChar();
			setSelection(t);
			molEditor.historize(false);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Changes no text: with ctrl held it only saves the current selection. Returns true whenever a
	 * box has focus.
	 */
	public boolean insertChar(boolean ctrlPressed) {
		MTextBox t = molEditor.getFocusedMTextBox();
		if (t != null) {
			if (ctrlPressed) {
				temporaryTextClipboard = t.getSelectedString();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A second call returns null until deleteChar or insertChar stores new text.
	 */
	public String getTemporaryTextClipboardContents() {
		String s = temporaryTextClipboard;
		temporaryTextClipboard = null;
		return s;
	}

	/**
	 * Marks the box as the object holding the selection in both documents, then re-wraps its text;
	 * each text-editing path here calls it after changing the box.
	 */
	public void setSelection(MTextBox textBox) {
		molEditor.getDocument().setObjectContainingSelection(textBox);
		molEditor.getSelectionDoc().setObjectContainingSelection(textBox);
		calculateTextBoxBounds(textBox);
	}

	public String getString() {
		return keysString;
	}

	public String[] getPossibleCompletions() {
		return possibleCompletions;
	}

	public String getCompletion() {
		return completion;
	}

	/**
	 * True when something is typed and the completion differs in length, meaning the candidates
	 * share a longer prefix. With no matching abbreviations, "G1" has candidates "G10" to "G18",
	 * completion "G1" and gives false.
	 */
	public boolean isUnfinishedButCompletionPossible() {
		int l = keysString.length();
		return l != 0 && l != completion.length();
	}

	public SketchMode getSketchMode() {
		return sketchObject;
	}

	/**
	 * <p>Prepares abbreviation group with the following rules</p>
	 * <ul>
	 *   <li>If a molecule has Sgroups, they are expanded, the molecule is moved to
	 *   {@code (0, 0, 0)} and the Sgroups are contracted again.</li>
	 *   <li>Atoms are then shifted with respect to the first atom.</li>
	 *   <li>Without Sgroups, the location of the molecule is set to its center.</li>
	 * </ul>
	 * @param m the abbreviation group molecule
	 */
	public void prepareAbbrevGroup(Molecule m) {
		if (m.getSgroupCount() > 0) {
			m.expandSgroups();
			DPoint3 p = m.calcCenter();
			m.moveTo(p);
			m.setLocation(new DPoint3(0, 0, 0));
			m.contractSgroups();
			// Copied before the loop because the loop also moves atom 0 itself to the origin;
			// getAtom(0) needs at least one atom.
			DPoint3 t = new DPoint3(m.getAtom(0).getLocation());
			for (MolAtom a : m.getAtomArray()) {
			    a.setLocation(DPoint3.subtract(a.getLocation(), t));
			}
		} else {
			DPoint3 p = m.calcCenter();
			m.setLocation(p);
		}
	}

	/**
	 * Retries only the abbreviation lookup; the sketch mode and candidate list from the previous
	 * key stay unless an abbreviation name matches the completed text exactly.
	 */
	public void complete() {
		// This is a reference comparison. The two strings differ in identity after
		// findCompletions, because completion is produced by toLowerCase or by substring of a
		// candidate, so this branch runs whenever a completion has been computed.
		if (keysString != completion) {
			keysString = completion;
			keysSbuf.setLength(0);
			keysSbuf.append(keysString);
			tryAbbrevGroup();
		}
	}

	/**
	 * Collects candidates from element symbols, query property hints, query atoms, periodic-table
	 * groups, the polymer label and abbreviation names. For candidates "Abc" and "abd", the
	 * case-insensitive common prefix has length 2, so completion is "Ab".
	 */
	private void findCompletions() {
		List<String> v = new Vector<String>();
		// n becomes the length of the common prefix of the candidates (a single candidate is its
		// own prefix); with no candidate completion is the lowercased buffer.
		int n = Integer.MAX_VALUE;

		findAtomCompletions(v);
		findQPropCompletions(v);
		findQueryAtomCompletions(v);
		findPeriodiSystemGroupCompletions(v);
		findSpecialCompletions(v);

		String keys = StringUtil.toLowerCase(keysString);
		
		if (abbrevGroups != null && !keys.isEmpty()) {
			List<String> abbrevs = abbrevGroups.getAbbreviationNames();
			for (int i = 0; i < abbrevs.size(); ++i) {
				if (isValidCompletion(keys, abbrevs.get(i))) {
				    v.add(abbrevs.get(i));
				}
			}
		}

		// Natural String order puts uppercase before lowercase, and completion takes its case from
		// the first candidate.
		Collections.sort(v);

		if (v.size() == 0) {
			completion = keys;
		} else {
			String first = StringUtil.toLowerCase(v.get(0));
			// The first candidate is compared with itself too, giving its full length, so a lone
			// candidate completes to itself.
			for (String c : v) {
				String lc = StringUtil.toLowerCase(c);
				int k = 0;
				while (k < first.length() && k < lc.length() && first.charAt(k) == lc.charAt(k)) {
					k++;
				}
				n = Math.min(n, k);
			}
			completion = v.get(0).substring(0, n);
		}

		possibleCompletions = new String[v.size()];
		possibleCompletions = v.toArray(possibleCompletions);
	}

	/**
	 * Offers "G1" to "G18" after a lone "G" and "G10" to "G18" after "G1", keeping the typed case
	 * of the letter; other inputs offer nothing here.
	 */
	private void findPeriodiSystemGroupCompletions(List<String> v) {
		if (canBePeriodicSystemGroup(keysString)) {
			if (keysString.length() == 2) {
				if (keysString.equalsIgnoreCase("G1")) {
					for (int i = 0; i < 9; i++) {
							v.add(keysString + i);
					}
				}
			} else if (keysString.equalsIgnoreCase("G")) {
				for (int i = 1; i < 19; i++) {
					v.add(keysString + i);
				}
			}			
		}
	}

	/**
	 * Compares ignoring case, so "p", "Po" and "POL" all offer "Pol".
	 */
	private void findSpecialCompletions(List<String> v) {
		if (isValidCompletion(keysString, "pol")) {
			v.add("Pol");
		}
	}

	private void findAtomCompletions(List<String> v) {
		for (String s : ATOM_LABELS) {
			if (isValidCompletion(keysString, s))
				v.add(s);
		}
	}

	/**
	 * Both sides are uppercased, so case is ignored; an empty prototype matches every candidate.
	 */
	static private
	boolean isValidCompletion(String prototype, String toMeasure) {
		return (toMeasure.length() >= prototype.length()) && StringUtil.toUpperCase(toMeasure).
				startsWith(StringUtil.toUpperCase(prototype));
	}

	/**
	 * Leaves the raw buffer intact so add can recompute results from the same characters.
	 */
	private void clear0() {
		keysString = "";
		completion = "";
		possibleCompletions = EMPTY_ARRAY;
		sketchObject = null;
	}

	private void setSketchMode(SketchMode so) {
		sketchObject = so;
	}

	/**
	 * Every atom-producing try wraps its prepared atom in an AtomSM bound to the editor and panel.
	 */
	private void setAtomSM(MolAtom a) {
		setSketchMode(new AtomSM(molEditor, panel, a));
	}

	/**
	 * "1" stays acceptable because it may grow into "12" or "14", and "2" because of "24".
	 */
	private static boolean canBeBond(String s) {
		if (s.length() == 1) {
			char c = s.charAt(0);
			return c >= '0' && c <= '7';
		} else
			return s.equals("12") || s.equals("14") || s.equals("24");
	}

	/**
	 * Maps codes to the value for BondSM.createBond: "0" to "4" give their own digit, "12", "14"
	 * and "24" give 5, 6 and 7, "7" gives 49. "5" and "6" give 17 and 33 only when the molecule
	 * dimension is not 3; otherwise t stays -1 and later tries run.
	 */
	private boolean tryBond() {
		String s = keysString;
		if (!canBeBond(s))
			return false;

		int t = -1;
		if (s.equals("12")) {
			t = 5;
		} else if (s.equals("14")) {
			t = 6;
	    } else if (s.equals("24")) {
	    	t = 7;
		} else if (s.equals("5")) {
			if (molEditor.getMolDim() != 3)
				t = 17;
		} else if (s.equals("6")) {
			if (molEditor.getMolDim() != 3)
				t = 33;
		} else if (s.equals("7")) {
			t = 49;
		} else if (s.length() == 1) {
			int c = s.charAt(0);
			t = c - '0';
		}

		if (t >= 0) {
			BondSM bondSM = new BondSM(molEditor, panel,
					BondSM.createBond(t));
			setSketchMode(bondSM);
			return true;
		} else
			return false;
	}

	/**
	 * Matches only the delete character U+007F.
	 */
	private static boolean canBeEraser(String s) {
		return s.equals("\u007f");
	}

	private boolean tryEraser(Component cursorOwner) {
		if (canBeEraser(keysString)) {
			setSketchMode(new RubberSM(molEditor, panel, cursorOwner));
			return true;
		} else
			return false;
	}

	private static boolean canBeCharge(String s) {
		return s.equals("-") || s.equals("+");
	}

	/**
	 * The single character decides the sign: "-" gives charge -1 on a MolAtom(0), "+" gives +1.
	 */
	private boolean tryCharge() {
		if (canBeCharge(keysString)) {
			int c = keysString.charAt(0);
			MolAtom a = new MolAtom(0);
			a.setCharge(c == '-' ? -1 : 1);
			setAtomSM(a);
			return true;
		} else
			return false;
	}

	private static boolean canBeStarAtom(String s) {
		return s.equals("*");
	}

	private boolean tryStarAtom() {
		if (canBeStarAtom(keysString)) {
			setAtomSM(new MolAtom(133));
			return true;
		} else
			return false;
	}

	/**
	 * True when some code starts with the uppercased input, so "a", "ah" and "xH" all qualify.
	 */
	private static boolean canBeQueryAtom(String s) {
		boolean canbe = false;
		for (String a : QUERY_ATOMS) {
			canbe |= a.startsWith(StringUtil.toUpperCase(s));
		}
		return canbe;
	}
	
	/**
	 * "A" and "Q" get their own atom kinds; every other code becomes a pseudo atom aliased with
	 * the uppercased input, so "mh" gives "MH".
	 */
	private boolean tryQueryAtom() {
		if (canBeQueryAtom(keysString)) {
			if ("A".equalsIgnoreCase(keysString)) {
				setAtomSM(new MolAtom(131));
			} else if ("Q".equalsIgnoreCase(keysString)) {
				setAtomSM(new MolAtom(132));
			} else {
				MolAtom a = new MolAtom(136);
				a.setAliasstr(StringUtil.toUpperCase(keysString));
				setAtomSM(a);
			}
			return true;
		} else
			return false;
	}

	/**
	 * Accepts "R", "M", "M=", "M+", R with 1 to 32767 and M with 0 to 1023, in either case.
	 * getNonnegativeInteger rejects leading zeros and signs, so "R01" and "M-1" fail.
	 */
	private static boolean canBeRgroupOrMap(String str) {
		String s = str;
		if (s.length() >= 1) {
			char c = Character.toUpperCase(s.charAt(0));
			if (c != 'R' && c != 'M')
				return false;
			else {
				s = s.substring(1);
				if (s.length() == 0) {
					return true; // 'R', 'M'
				} else {
					if (c == 'M' && (s.equals("=") || s.equals("+"))) {
						return true; // 'M=', 'M+'
					} else { // canBeNumber
						int n = getNonnegativeInteger(s);
						return c == 'R' && n >= 1 && n <= 32767
							|| c == 'M' && n >= 0 && n <= 1023;
					}
				}
			}
		} else
			return false;
	}

	/**
	 * Typing "M" over an atom saves a copy of that atom and then fails, so "M" falls through to
	 * the query atom try. When the next key completes a map code such as "M3", the copy is written
	 * back into the pointed atom before the map atom is built.
	 */
	private boolean tryRgroupAndMap() {
		String s = keysString;
		if (!canBeRgroupOrMap(s))
			return false;

		if (s.equalsIgnoreCase("M") 
				&& molEditor.getPointedObject() != null 
				&& molEditor.getPointedObject().getContainedObject() instanceof MolAtom) {
			tmpAtomStore = new MolAtom(((MolAtom)molEditor.getPointedObject().getContainedObject()).getAtno());
			tmpAtomStore.set((MolAtom)(molEditor.getPointedObject().getContainedObject()));
		}

		// "R" is the only one-character code that succeeds here, and it yields R-group 0.
		if (s.length() < 2 && !s.equalsIgnoreCase("R"))
			return false;
		else {
			try {			
				char c = Character.toUpperCase(s.charAt(0));
			    MolAtom a = null;
				if (c == 'R') { 
					a = new MolAtom(134);
					int k;
					if (s.equalsIgnoreCase("R")) {
						k = 0;
					} else {
						k = Integer.parseInt(s.substring(1));
					}
					a.setRgroup(k);
				} else if (c == 'M') {
					char d = s.charAt(1);
					// The write-back needs both a saved copy and an atom still under the pointer.
					if (tmpAtomStore != null 
							&& molEditor.getPointedObject() != null
							&& molEditor.getPointedObject().getContainedObject() instanceof MolAtom) {
						((MolAtom)(molEditor.getPointedObject().getContainedObject())).set(tmpAtomStore);
						tmpAtomStore = null;
					}
					// Both "M+" and "M=" take the number returned by findFreeAtomMap for the
					// current molecule.
					if (d == '+' || d == '=') {
						// automatic atom map
						a = new MolAtom(210);
						int k = MoleculeRelatedUtilities.findFreeAtomMap(molEditor.getMol());
						a.setAtomMap(k);
					} else {
						// explicit atom map number
						a = new MolAtom(209);
						// "M0" passes canBeRgroupOrMap, giving map number 0.
						int k = Integer.parseInt(s.substring(1));
						a.setAtomMap(k);
					}
				} else
					return false;
				setAtomSM(a);
				return true;
			} catch (NumberFormatException ex) {
				return false;
			}
		}
	}

	private void findQueryAtomCompletions(List<String> v) {
		// Only inputs of at most two characters, the longest code length, can match a query atom
		// code.
		if (keysString.length() <= 2) {
			for (String s : QUERY_ATOMS) {
				if (s.startsWith(StringUtil.toUpperCase(keysString)))
					v.add(s);
			}
		}
	}

	/**
	 * The hints are descriptive strings such as ".H# - number of hydrogens", offered for inputs
	 * shorter than three characters, or four for ".rb". A lone "." lists all of them, and with no
	 * abbreviation starting with "." the completion stays ".".
	 */
	private void findQPropCompletions(List<String> v) {
		int l = keysString.length();

		if (l < 3) {
			if (canBeQProp_a(keysString, true))
				v.add(".a - aromatic");
			if (canBeQProp_A(keysString, true))
				v.add(".A - aliphatic");
			if (canBeMDLUnsat(keysString, true))
				v.add(".u - unsaturated");
			if (canBeQProp_H(keysString, true))
				v.add(".H# - number of hydrogens");
			if (canBeQProp_h(keysString, true))
				v.add(".h# - implicit hydrogens");
			if (canBeQProp_X(keysString, true))
				v.add(".X# - connectivity");
			if (canBeQProp_D(keysString, true))
				v.add(".D# - degree ");
			if (canBeQProp_R(keysString, true))
				v.add(".R# - number of rings");
			if (canBeQProp_r(keysString, true))
				v.add(".r# - smallest ring size");
			if (canBeMDLSubstCount(keysString, true))
				v.add(".s# - substitution count");
			if (canBeValenceProp(keysString, true))
				v.add(".v# - valence");
		}

		if (l < 4
				&& canBeMDLRBCount(keysString, true))
			v.add(".rb# - ring bond count");
	}

	/**
	 * Uppercases first, so ".x3" and ".X3" both match; in incomplete mode "", "." and ".X" pass,
	 * while complete mode needs ".X" plus a non-negative integer without leading zeros.
	 */
	private static boolean canBeQProp_X(String str, boolean incomplete) {
		String s = StringUtil.toUpperCase(str);
		if (incomplete && ".X".startsWith(s))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".X") && s.length() >= 3) {
				off = 2;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}

	/**
	 * For ".X5" the offset is 2, so 5 is stored as the "X" query property of a MolAtom(0); the
	 * other numeric property tries follow the same steps.
	 */
	private boolean tryQProp_X() {
		String s = keysString;
		if (canBeQProp_X(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("X", k);
			setAtomSM(a);
			return true;
		} else
			return false;
	}
	
	private static boolean canBeQProp_D(String str, boolean incomplete) {
		String s = StringUtil.toUpperCase(str);
		if (incomplete && ".D".startsWith(s))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".D") && s.length() >= 3) {
				off = 2;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}

	private boolean tryQProp_D() {
		String s = keysString;
		if (canBeQProp_D(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("D", k);
			setAtomSM(a);
			return true;
		} else
			return false;
	}
	
	/**
	 * Unlike the X and D checks this does not uppercase, so ".H2" sets property "H" while ".h2"
	 * reaches canBeQProp_h and sets "h".
	 */
	private static boolean canBeQProp_H(String s, boolean incomplete) {
		if (incomplete && ".H".startsWith(s))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".H") && s.length() >= 3) {
				off = 2;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}

	private boolean tryQProp_H() {
		String s = keysString;
		if (canBeQProp_H(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("H", k);
			setAtomSM(a);
			return true;
		} else
			return false;
	}

	private static boolean canBeQProp_h(String s, boolean incomplete) {
		if (incomplete && ".h".startsWith(s))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".h") && s.length() >= 3) {
				off = 2;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}

	private boolean tryQProp_h() {
		String s = keysString;
		if (canBeQProp_h(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("h", k);
			setAtomSM(a);
			return true;
		} else
			return false;
	}
	
	private static boolean canBeQProp_R(String s, boolean incomplete) {
		if (incomplete && ".R".startsWith(s))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".R") && s.length() >= 3) {
				off = 2;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}

	private boolean tryQProp_R() {
		String s = keysString;
		if (canBeQProp_R(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("R", k);
			setAtomSM(a);
			return true;
		} else
			return false;
	}

	/**
	 * ".rb5" fails here because "b5" is not a number, so tryQueryProp reaches tryMDLRBCount for
	 * it.
	 */
	private static boolean canBeQProp_r(String s, boolean incomplete) {
		if (incomplete && ".r".startsWith(s))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".r") && s.length() >= 3) {
				off = 2;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}

	private boolean tryQProp_r() {
		String s = keysString;
		if (canBeQProp_r(s, false)) {
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			MolAtom a = new MolAtom(0);
			a.setQProp("r", k);
			setAtomSM(a);
			return true;
		} else
			return false;
	}
	
	private static boolean canBeQProp_a(String s, boolean incomplete) {
		if (incomplete && ".a".startsWith(s))
			return true;
		else
			return s.equals(".a");
	}

	private boolean tryQProp_a() {
		String s = keysString;
		if (canBeQProp_a(s, false)) {
			MolAtom a = new MolAtom(0);
			// aromatic
			a.setQueryAromaticity(1);
			setAtomSM(a);
			return true;
		} else
			return false;
	}

	/**
	 * ".A" differs from ".a" only in case; tryQProp_A stores aromaticity 2 where tryQProp_a stores
	 * 1.
	 */
	private static boolean canBeQProp_A(String s, boolean incomplete) {
		if (incomplete && ".A".startsWith(s))
			return true;
		else
			return s.equals(".A");
	}

	private boolean tryQProp_A() {
		String s = keysString;
		if (canBeQProp_A(s, false)) {
			MolAtom a = new MolAtom(0);
			// aliphatic
			a.setQueryAromaticity(2);
			setAtomSM(a);
			return true;
		} else
			return false;
	}
	
	/**
	 * Also accepts ".s*" exactly, which tryMDLSubstCount stores as -2 instead of a count.
	 */
	private static boolean canBeMDLSubstCount(String s, boolean incomplete) {
		if (incomplete && ".s".startsWith(s))
			return true;
		else if (s.equals(".s*"))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".s") && s.length() >= 3) {
				off = 2;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}

	private boolean tryMDLSubstCount() {
		String s = keysString;
		if (canBeMDLSubstCount(s, false)) {
			MolAtom a = null;
			if (s.equalsIgnoreCase(".s*") || s.equalsIgnoreCase("s*")) {
				a = new MolAtom(0);
				a.setQProp("s", -2);
				
			} else {
				int off = s.startsWith(".") ? 2 : 1;
				int k = getNonnegativeInteger(s.substring(off));
				a = new MolAtom(0);
				a.setQProp("s", k);
			}
			setAtomSM(a);
			return true;
		} else
			return false;
	}

	/**
	 * The prefix has three characters, so the number starts at offset 3 and ".rb" alone is only an
	 * unfinished prefix; ".rb*" is stored as -2.
	 */
	private static boolean canBeMDLRBCount(String s, boolean incomplete) {
		if (incomplete && ".rb".startsWith(s))
			return true;
		else if (s.equals(".rb*"))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".rb") && s.length() >= 4) {
				off = 3;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}

	private boolean tryMDLRBCount() {
		String s = keysString;
		if (canBeMDLRBCount(s, false)) {
			MolAtom a = null;
			if (s.equalsIgnoreCase(".rb*") || s.equalsIgnoreCase("rb*")) {
				a = new MolAtom(0);
				a.setQProp("rb", -2);
			} else {
				int off = s.startsWith(".") ? 3 : 2;
				int k = getNonnegativeInteger(s.substring(off));
				a = new MolAtom(0);
				a.setQProp("rb", k);
			}
			setAtomSM(a);
			return true;
		} else
			return false;
	}

	
	/**
	 * ".u" takes no number; tryMDLUnsat always stores property "u" as 1.
	 */
	private static boolean canBeMDLUnsat(String s, boolean incomplete) {
		if (incomplete && ".u".startsWith(s))
			return true;
		else
			return s.equals(".u");
	}

	private boolean tryMDLUnsat() {
		String s = keysString;
		if (canBeMDLUnsat(s, false)) {
			MolAtom a = new MolAtom(0);
			a.setQProp("u", 1);
			setAtomSM(a);
			return true;
		}
		else 
			return false;
	}

	/**
	 * Incomplete-mode union used by add to decide whether to keep the buffer; a lone "." passes
	 * every member.
	 */
	private static boolean canBeQueryProp(String s) {
		return canBeQProp_X(s, true)
			|| canBeQProp_D(s, true)
			|| canBeQProp_H(s, true)
			|| canBeQProp_h(s, true)
			|| canBeQProp_R(s, true)
			|| canBeQProp_r(s, true)
			|| canBeQProp_a(s, true)
			|| canBeQProp_A(s, true)
			|| canBeMDLSubstCount(s, true)
			|| canBeMDLRBCount(s, true)
			|| canBeMDLUnsat(s, true);
	}
	
	/**
	 * Exact forms are tried in this order and the first success wins.
	 */
	private boolean tryQueryProp() {
		if (tryQProp_X())
			return true;
		if (tryQProp_D())
			return true;
		if (tryQProp_H())
			return true;
		if (tryQProp_h())
			return true;
		if (tryQProp_R())
			return true;
		if (tryQProp_r())
			return true;
		if (tryQProp_a())
			return true;
		if (tryQProp_A())
			return true;
		if (tryMDLSubstCount())
			return true;
		if (tryMDLRBCount())
			return true;
		if (tryMDLUnsat())
			return true;
		return false;
	}
	
	/**
	 * Same pattern as the query property checks, for ".v" plus a number; add and
	 * findQPropCompletions call it directly, and tryValenceProp stores the number with
	 * setValenceProp.
	 */
	private static boolean canBeValenceProp(String s, boolean incomplete) {
		if (incomplete && ".v".startsWith(s))
			return true;
		else {
			int off = 0;
			if (s.startsWith(".v") && s.length() >= 3) {
				off = 2;
				return getNonnegativeInteger(s.substring(off)) >= 0;
			} else
				return false;
		}
	}
	
	private boolean tryValenceProp() {
		String s = keysString;
		if (canBeValenceProp(s, false)) {
			MolAtom a = null;
			int off = s.startsWith(".") ? 2 : 1;
			int k = getNonnegativeInteger(s.substring(off));
			a = new MolAtom(0);
			a.setValenceProp(k);
			setAtomSM(a);
			return true;
		} else
			return false;
	}

	/**
	 * Inputs shorter than two characters fail, so a lone "&" or "o" does not keep the buffer; a
	 * number after "or", "and" or "&" must be at least 1, so "&0" fails.
	 */
	private static boolean canBeEnhancedStereo(String str) {
		if (str.length() < 2)
			return false;
		String s = StringUtil.toLowerCase(str);
		for (int i = 0; i < STGRP_NAMES.length; i++) {
			if (STGRP_NAMES[i].startsWith(s))
				return true;
		}
		return (s.startsWith("or")
				&& getNonnegativeInteger(s.substring(2)) > 0)
			|| (s.startsWith("and")
				&& getNonnegativeInteger(s.substring(3)) > 0)
			|| (s.startsWith("&")
					&& getNonnegativeInteger(s.substring(1)) > 0);
	}

	/**
	 * Type 1 needs exactly "abs"; types 2 and 3 need a positive number, so "or" alone fails here
	 * while canBeEnhancedStereo still keeps it, and "&2" and "and2" give the same group.
	 */
	private boolean tryEnhancedStereo() {
		String s = keysString;
		if (s.length() < 2) {
			return false;
		}
		s = StringUtil.toLowerCase(s);
		// stereo group type: 0 none, 1 absolute, 2 or, 3 and
		int t = 0;
		int k = 0;
		
		if (s.equals("abs")) {
			t = 1;
		} else if (s.startsWith("or")) {
			t = 2;
			k = getNonnegativeInteger(s.substring(2));
		} else if (s.startsWith("and")) {
			t = 3;
			k = getNonnegativeInteger(s.substring(3));
		} else if (s.startsWith("&")) {
			t = 3;
			k = getNonnegativeInteger(s.substring(1));
		}
		if (k < 0) {
			return false;
		}
		if (t == 0
				|| (t == 2 || t == 3)
				&& !(k >= 1)) {
			return false;
		} else {
			MolAtom a = new MolAtom(0);
			a.setStereoGroupType(t);
			if (k > 0) {
				a.setStereoGroupNumber(k);
			}
			setAtomSM(a);
			return true;
		}
	}

	/**
	 * Any single letter passes even without a matching symbol, which keeps the buffer for
	 * two-letter symbols; two characters pass only when the lookup of the capitalized form finds a
	 * positive atomic number, and lookup errors count as no.
	 */
	private static boolean canBeElement(String s) {
		int l = s.length();
		if (l == 1) {
			char c = Character.toUpperCase(s.charAt(0));
			return c >= 'A' && c <= 'Z';
		} else if (l == 2) {
			try {
				return PeriodicSystem.findAtomicNumber(capitalize(s)) > 0;
			} catch (IllegalArgumentException e) {
				return false;
			}
		} else
			return false;
	}

	
	/**
	 * Only the first character changes, so "cL" becomes "CL".
	 */
	private static String capitalize(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		} else if (Character.isUpperCase(str.charAt(0))) {
			return str;
		} else {
			char [] chars = str.toCharArray();
			chars[0] = Character.toUpperCase(chars[0]);
			return new String(chars);
		}
	}
	
	/**
	 * Allows an unfinished list: every entry but the last must be a known symbol, while the last
	 * may be empty or a possible element, so a list ending in a comma passes here though
	 * tryAtomList rejects it.
	 */
	private static boolean canBeAtomList(String s) {
		if (s.isEmpty()) {
			return false;
		}
		String[] elements = getElementsList(s);
		assert elements.length > 0;
		return canConvertToAtomicNumber(Arrays.copyOf(elements, elements.length - 1))
			&& (elements[elements.length - 1].isEmpty()
				|| canBeElement(elements[elements.length - 1]));
	}
	
	private static String[] getElementsList(String s) {
		if (s.isEmpty()) {
			return EMPTY_ARRAY;
		}
		String elements = s;
		if (s.charAt(0) == '!') {
			elements = s.substring(1);
		}
		// The limit -1 keeps trailing empty strings, so "C," yields two entries and the empty one
		// marks a list still being typed.
		String[] result = elements.split(",", -1);
		for (int i = 0; i < result.length; i++) {
			result[i] = capitalize(result[i]);
		}
		return result;
	}
	
	/**
	 * Unknown symbols become -1 instead of throwing; tryAtomList calls this only after every entry
	 * converted.
	 */
	private static int[] convertToAtomicNumber(String[] elements) {
		int[] result = new int[elements.length];
		for (int i = 0; i < result.length; i++) {
			try {
				result[i] = PeriodicSystem.findAtomicNumber(elements[i]);
			} catch (IllegalArgumentException e) {
				result[i] = -1;
			}
		}
		return result;
	}

	/**
	 * The single-entry check may throw IllegalArgumentException from the lookup; it is caught here
	 * and treated as failure.
	 */
	private static boolean canConvertToAtomicNumber(String[] elements) {
		try {
			for (String element : elements) {
				if (!canConvertToAtomicNumber(element)) {
					return false;
				}
			}
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	private static boolean canConvertToAtomicNumber(String elements) throws IllegalArgumentException {
		return !elements.isEmpty()
			&& PeriodicSystem.findAtomicNumber(elements) != -1;
	}
	
	/**
	 * One letter is uppercased, and "D" or "T" give atomic number 1 with mass number 2 or 3 and
	 * the isotope symbol preferred. Two letters keep the second as typed, so "cl" looks up "Cl"
	 * and "CL" looks up "CL". Only numbers 1 to 118 produce an atom.
	 */
	private boolean tryElement() {
		String s = keysString;
		if (canBeElement(s))
			;
		else
			return false;

		int l = s.length();
		int atno = 0;
		int iso = 0;
		boolean specIsoSymPref = false;
		if (l == 1) {
			char c = Character.toUpperCase(s.charAt(0)); // A-Z
			try {
				atno = PeriodicSystem.findAtomicNumber(String.valueOf(c));
			} catch (IllegalArgumentException e) {
				atno = -1;
			}
			if (c == 'D') {
				atno = 1; iso = 2; specIsoSymPref = true;
			} else if (c == 'T') {
				atno = 1; iso = 3; specIsoSymPref = true;
			}
		} else if (l == 2) {
			char[] name = new char[2];
			name[0] = Character.toUpperCase(s.charAt(0));
			name[1] = s.charAt(1);
			try {
				atno = PeriodicSystem.findAtomicNumber(new String(name));
			} catch (IllegalArgumentException e) {
				atno = -1;
			}
		} else
			return false;

		if (atno >= 1 && atno <= 118) {
			MolAtom a = new MolAtom(atno);
			a.setSpecIsotopeSymbolPreferred(specIsoSymPref);
			if (iso != 0) {
				a.setMassno(iso);
			}
			setAtomSM(a);
			return true;
		} else
			return false;
	}
	
	/**
	 * Every entry must be a known symbol, so a trailing comma fails; a single symbol also
	 * qualifies when the element try did not claim it.
	 */
	private boolean tryAtomList() {
		if (keysString.isEmpty()) {
			return false;
		}

		String[] elements = getElementsList(keysString);
		if (!canConvertToAtomicNumber(elements)) {
			return false;
		}
		
		// '!' prefix gives a forbidden (NOT) list
		MolAtom a = new MolAtom(keysString.charAt(0) == '!'
			? 129 : 128);
		a.setList(convertToAtomicNumber(elements));
		a.setXYZ(0, 0, 0);
		setAtomSM(a);
		return true;
	}
	
	/**
	 * Mixed-case input must match the start of a name exactly; single-case input ignores case, so
	 * "ph" and "PH" both keep a buffer aimed at a name "Ph".
	 */
	private boolean canBeAbbrevGroup(String s) {
		boolean cs = isCaseSensitiveInput(s);
		String sLC = StringUtil.toLowerCase(s);
		if (abbrevGroups != null) {
			List<String> abbreviationNames = abbrevGroups.getAbbreviationNames();
			for (int i = 0; i < abbreviationNames.size(); i++) {
				String name = abbreviationNames.get(i);
				if (((cs) && (name.startsWith(s)))
						|| (!cs && StringUtil.toLowerCase(name).startsWith(sLC))) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean tryAbbrevGroup() {
		// The lock is taken on abbrevGroups, so a missing storage is checked first and gives
		// false. complete() reaches here directly, as does add for single-case input.
		if (abbrevGroups == null) {
			return false;
		}
		synchronized (abbrevGroups) {
			String s = keysString;
			if (s.length() < 1) {
				return false;
			}
			boolean caseSensitive = isCaseSensitiveInput(s);
			if (abbrevGroups != null) {
				List<String> abbreviationNames = abbrevGroups.getAbbreviationNames();
				for (int i = 0; i < abbreviationNames.size(); i++) {
					String name = abbreviationNames.get(i);
					// Exact match, not prefix; with names "Ph" and "PH", input "ph" picks
					// whichever comes first in the list.
					if ((caseSensitive && name.equals(s))
							|| (!caseSensitive && StringUtil.toLowerCase(name).equals(StringUtil.toLowerCase(s)))) {
						Molecule abbrevGroup = abbrevGroups.getAbbrevGroup(name);
						// prepareAbbrevGroup changes the molecule object it receives before
						// SketchModeFactory builds the mode from it.
						prepareAbbrevGroup(abbrevGroup);
						SketchMode sm = SketchModeFactory.create(abbrevGroup, molEditor, panel);
						setSketchMode(sm);
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	private ActionListener createClearAction() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clear();
			}
		};
	}

	private void stopTimer() {
		timer.stop();
	}

	/**
	 * Restarting cancels any pending firing and waits the full delay again.
	 */
	private void restartTimer() {
		timer.restart();
	}
	
	/**
	 * Digits, '-', '+' and '*' count as neutral, so "Cl" and ".a" are case sensitive while "cl",
	 * "CL", "12" and "" are not.
	 */
	private static boolean isCaseSensitiveInput(String s) {
		return !s.matches("[A-Z0-9\\-+*]*")
				&& !s.matches("[a-z0-9\\-+*]*");
	}

	/**
	 * Returns a non-negative integer if the string is valid.
	 * An empty string gives 0.
	 * @param s string representing an integer
	 * @return an integer value > -1, if the string may be interpreted
	 *   as a non-negative integer, -1 otherwise.
	 */
	private static int getNonnegativeInteger(String s) {
		if (s.length() == 0) {
			return 0;
		}
		int c = s.charAt(0);
		// Leading zeros and signs give -1, as in "05" or "+5"; values too large for int make
		// parseInt throw, which also gives -1.
		if (s.equals("0")) {
			return 0;
		} else if (c >= '1' && c <= '9') {
			for (int i = 1; i < s.length(); i++) {
				if (c >= '0' && c <= '9') {
					;
				} else {
                    return -1;
				}
			}	
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException ex) {
				return -1;
			}
		} else {
            return -1;
		}
	}

	/**
	 * Receives keyBufferCleared after each clear once the observer is set, including clears from
	 * the timer and from text-box input.
	 */
	public static interface KeyBufferListener {

		public void keyBufferCleared();

	}
}
