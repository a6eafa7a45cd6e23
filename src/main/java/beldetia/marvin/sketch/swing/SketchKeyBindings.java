/*
 * Routes keyboard input on the sketch canvas to text-box editing, keyin typing, moving the
 * selection and modifier-key tracking. A custom InputMap decides which named action a keystroke
 * triggers. While a text box is focused, the text-box map is checked first. Otherwise unbound
 * typed characters become "keytype". Most actions feed the shared KeyboardInput, refresh the text
 * box editor, then call handleKeyType, which presses whatever sketch mode the input produced at
 * the pointer. A consumed flag links a pressed-key action to the typed-key event that follows it,
 * so a key is not handled twice.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.actions.ZoomModel;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SketchKeyBindings {

    /**
     * SketchPanel hosting the keybindings
     */
    private SketchPanel sketchPanel;

    /**
     * SketchCanvas of the SketchPanel
     */
    private SketchCanvas sketchCanvas;

    /**
     * Holds the typed keyin buffer and the text cursor. Every text and typing action reads or
     * changes it, and handleKeyType asks it for the resulting sketch mode.
     */
    private KeyboardInput keyboardInput;


    /**
     * Unit steps in screen convention, where y grows downward, so UP is (0, -1). move uses them as
     * translation factors and scrollBy uses them directly as scroll amounts.
     */
    private enum Direction {
        UP(0, -1),
        DOWN(0, 1),
        LEFT(-1, 0),
        RIGHT(1, 0);

        private final int dx;
        private final int dy;

        Direction(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }

        public int getDx() {
            return dx;
        }

        public int getDy() {
            return dy;
        }
    }

    /**
     * True if the current keytype should not be treated (implementing actions, textboxedit...)
     */
    private boolean consumed = false;

    /**
     * Refreshed by updateTextBoxEditor after cursor or style changes. When null, that refresh does
     * nothing.
     */
    private MObjectEditor textBoxEditor;

    /**
     * Holds the last TextEditor passed to setTextBoxEditor. The bold, italic, subscript and
     * superscript actions use it.
     */
    private TextEditor textEditor;

    /**
     * Built by initTextBoxKeyMap. SketchInputMap consults it before the canvas bindings, but only
     * while the editor has a focused text box.
     */
    private InputMap boxInputMap;


    /**
     * Direction of the last keyboard move. Both start at 0, which matches no Direction, so the
     * first move counts as a change of direction.
     */
    private int previousDirectionX = 0;
    private int previousDirectionY = 0;


    /**
     * The canvas is read from the panel once here, and every binding is installed on that canvas
     * instance. setTextBoxEditor runs before initKeyMap, so the editor fields are set before any
     * action can fire.
     */
    public SketchKeyBindings(SketchPanel sketchPanel, KeyboardInput keyboardInput, MObjectEditor textBoxEditor) {
        this.sketchPanel = sketchPanel;
        this.sketchCanvas = sketchPanel.getCanvas();
        this.keyboardInput = keyboardInput;

        this.setTextBoxEditor(textBoxEditor);
        this.initKeyMap();

    }

    /**
     * textEditor is replaced only when mo is a TextEditor. Any other value, null included, updates
     * textBoxEditor but leaves the previous textEditor in place.
     */
    public void setTextBoxEditor(MObjectEditor mo) {
        this.textBoxEditor = mo;
        if (mo instanceof TextEditor) {
            this.textEditor = (TextEditor) mo;
        }
    }

    /**
     * Builds the key map of the focused text box and registers the text box actions
     * that can be reached with the keyboard.
     */
    void initTextBoxKeyMap() {
        //Key actions of clipboard
        boxInputMap = new InputMap();
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS. Ctrl+Insert and
        // Shift+Insert are kept as alternative copy and paste keys.
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "textboxcopy");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "textboxcopy");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "textboxpaste");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_DOWN_MASK), "textboxpaste");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "textboxcut");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK), "shifthome");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controlhome");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controlshifthome");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "end");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK), "shiftend");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controlend");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controlshiftend");

        // Plain and Shift arrows are also bound in the canvas map to move the selection. Because
        // this map wins while a text box is focused, Shift+Up there extends the text selection
        // instead of moving objects.
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK), "shiftup");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK), "shiftdown");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK), "shiftright");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK), "shiftleft");

        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "boldfont");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "italicfont");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK), "subscript");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK), "superscript");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "selectall");

        sketchCanvas.getActionMap().put("textboxcopy", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The focused box's selected document is copied, and the keyin buffer cleared,
                // only when insertChar(true) reports true.
                if (keyboardInput.insertChar(true)) {
                    copyTextBoxSelection();
                    keyboardInput.clear();
                }
                // Marks the key as handled, so the next "keytype" event is swallowed instead of
                // being added as a character.
                consumed(true);
            }
        });
        sketchCanvas.getActionMap().put("textboxpaste", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                MolEditor editor = sketchPanel.getEditor();
                // History recording is switched off during the paste, and its previous state is
                // kept so the finally block can restore it.
                boolean histEnabled = editor.setHistorizeEnabled(false);
                try {
                    sketchPanel.pasteIntoTextBox(editor.getFocusedMTextBox());
                } finally {
                    editor.setHistorizeEnabled(histEnabled);
                    editor.historize(true);
                    sketchPanel.updateCanvas();
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });
        sketchCanvas.getActionMap().put("textboxcut", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    // When deleteChar(true) reports nothing to cut, the DEL character (127) is
                    // passed to the keyin input with the canvas instead.
                    if (keyboardInput.deleteChar(true)) {
                        copyTextBoxSelection();
                        keyboardInput.clear();
                    } else {
                        keyboardInput.add((char) 127, sketchCanvas);
                    }
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.updateCanvas();
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });

        sketchCanvas.getActionMap().put("selectall", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Moving the cursor home without extending, then to the end with extending,
                // selects the whole text.
                keyboardInput.cursorHome(false);
                keyboardInput.cursorEnd(true);
                updateTextBoxEditor();
                handleKeyType();
                consumed(true);
            }
        });
        // The cursor actions share one pattern: move the cursor (the Shift variants pass true),
        // refresh the text box editor, then let handleKeyType repaint or press a sketch mode. They
        // don't set consumed.
        sketchCanvas.getActionMap().put("home", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorToRowStart(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("shifthome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorToRowStart(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("controlhome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorHome(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("controlshifthome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorHome(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("end", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // When cursorToRowEnd reports false, End calls complete() on the keyin input
                // instead. The other End variants work the same way.
                if (!keyboardInput.cursorToRowEnd(false)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("shiftend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!keyboardInput.cursorToRowEnd(true)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("controlend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!keyboardInput.cursorEnd(false)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("controlshiftend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!keyboardInput.cursorEnd(true)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("up", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorUp(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("shiftup", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorUp(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("down", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorDown(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("shiftdown", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorDown(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("right", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorRight(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("shiftright", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorRight(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("left", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorLeft(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("shiftleft", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorLeft(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });

        // The style actions invert the editor's current state and repaint. They don't go through
        // handleKeyType.
        sketchCanvas.getActionMap().put("boldfont", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                textEditor.setBoldFont(!textEditor.isBoldFont());
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
        });
        sketchCanvas.getActionMap().put("italicfont", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                textEditor.setItalicFont(!textEditor.isItalicFont());
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
        });
        sketchCanvas.getActionMap().put("subscript", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                textEditor.setSubscript(!textEditor.isSubscript());
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
        });
        sketchCanvas.getActionMap().put("superscript", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                textEditor.setSuperscript(!textEditor.isSuperscript());
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
        });

    }

    /**
     * Applying val & mask with mask -1 keeps every bit of val. The masked value is also stored as
     * the editor's input-state modifiers. Returns true when the tool's modkeyChange result is
     * nonzero, which callers treat as a request to repaint.
     */
    public boolean changeModKey(SketchPanel p, int val, int mask) {
        int ret = p.getTool().modkeyChange(val & mask);
        p.getEditor().getInputState().setModifiers((val & mask));
        return (ret != 0);
    }

    /**
     * initTextBoxKeyMap must run first, because SketchInputMap.get reads boxInputMap on every
     * lookup.
     */
    void initKeyMap() {
        int condition = JComponent.WHEN_FOCUSED;
        initTextBoxKeyMap();
        // Keys without an own binding are mapped to "keytype"; while a text box is focused,
        // its own key map takes precedence.
        InputMap inputMap = new SketchInputMap();
        // Keeping the canvas's existing focused map as parent lets super.get in SketchInputMap
        // still resolve bindings made elsewhere.
        inputMap.setParent(sketchCanvas.getInputMap(condition));
        sketchCanvas.setFocusable(true);
        //needed so that the tab key reaches the "texttab" binding
        sketchCanvas.setFocusTraversalKeysEnabled(false);
        sketchCanvas.setInputMap(condition, inputMap);

        // Without a selection these arrow bindings scroll the view. Shift selects the large move
        // step.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK), "shiftdownarrow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK), "shiftuparrow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK), "shiftleftarrow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK), "shiftrightarrow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downarrow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "uparrow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "leftarrow");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "rightarrow");

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "texttab");

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "backspace");

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK), "shiftdelete");

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageup");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pagedown");

        // Shift is bound on press (with the Shift mask) and on release (no modifiers). Both run
        // the same action, which works out the change from the event's modifiers.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK, false), "shiftmodifier");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true), "shiftmodifier");

        sketchCanvas.getActionMap().put("shiftmodifier", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // getModifiers returns the legacy masks, which match SHIFT_MASK, ALT_MASK and
                // CTRL_MASK below.
                final int mod = e.getModifiers();
                final int oldmod = sketchPanel.getEditor().getModifiers();
                int mask = InputEvent.SHIFT_MASK | InputEvent.ALT_MASK | InputEvent.CTRL_MASK;
                // The action only acts when Shift, Alt or Ctrl differ from the editor's stored
                // modifiers. For example, auto-repeated presses of a held Shift report the same
                // bits after the first and do nothing.
                if ((oldmod & mask) != (mod & mask)) {
                    EditorTool sm = sketchPanel.getTool();
                    if (sm instanceof MoleculeSM ||
                            sm instanceof AtomSM ||
                            sm instanceof BondSM ||
                            sm instanceof AbstractSelectSM) {
                        // These tool types receive the full modifier word. The other tools see
                        // only the Shift, Alt and Ctrl bits.
                        if (changeModKey(sketchPanel, mod, -1))
                            sketchPanel.repaint();
                    } else {
                        if (changeModKey(sketchPanel, mod, mask))
                            sketchPanel.repaint();
                    }
                }
            }
        });

        //Arrow keys move the selection or scroll the view
        sketchCanvas.getActionMap().put("shiftdownarrow", new MoveAction(Direction.DOWN, true));
        sketchCanvas.getActionMap().put("shiftuparrow", new MoveAction(Direction.UP, true));
        sketchCanvas.getActionMap().put("shiftleftarrow", new MoveAction(Direction.LEFT, true));
        sketchCanvas.getActionMap().put("shiftrightarrow", new MoveAction(Direction.RIGHT, true));
        sketchCanvas.getActionMap().put("downarrow", new MoveAction(Direction.DOWN, false));
        sketchCanvas.getActionMap().put("uparrow", new MoveAction(Direction.UP, false));
        sketchCanvas.getActionMap().put("leftarrow", new MoveAction(Direction.LEFT, false));
        sketchCanvas.getActionMap().put("rightarrow", new MoveAction(Direction.RIGHT, false));


        // Sets consumed, so the typed backspace character (8), which SketchInputMap still maps to
        // "keytype", is swallowed rather than handled again.
        sketchCanvas.getActionMap().put("backspace", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    handleBackspace();
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.updateCanvas();
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });
        // The typed DEL character (127) that follows the key press is at or above 0x1f, so it
        // reaches "keytype". consumed makes it skip.
        sketchCanvas.getActionMap().put("delete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    handleDelete(false);
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.updateCanvas();
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });
        sketchCanvas.getActionMap().put("shiftdelete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    handleDelete(true);
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.updateCanvas();
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });
        // The tab character typed after the press is below 0x1f, so SketchInputMap drops it. This
        // action therefore does not need to set consumed.
        sketchCanvas.getActionMap().put("texttab", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.add((char) 9);
                handleKeyType();
            }
        });
        // Escape resets the current tool, clears the selection and the keyin buffer, then presses
        // the panel's default button state.
        sketchCanvas.getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                sketchPanel.resetCurrentTool();
                sketchPanel.getEditor().unselect();
                keyboardInput.clear();
                sketchPanel.pressButton();
            }
        });
        sketchCanvas.getActionMap().put("enter", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    // When enter() reports false, a completable keyin is completed and applied.
                    // Otherwise the buffer is discarded and only the keyin text is redrawn.
                    if (!keyboardInput.enter()) {
                        if (keyboardInput.isUnfinishedButCompletionPossible()) {
                            keyboardInput.complete();
                            handleKeyType();
                        } else {
                            keyboardInput.clear();
                            sketchCanvas.repaintKeyinString();
                        }
                    } else {
                        handleKeyType();
                    }
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.updateCanvas();
                    sketchCanvas.repaint();
                }
            }
        });
        sketchCanvas.getActionMap().put("pageup", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                sketchPanel.pageUp();
                // Page keys clear consumed, so the next typed character is handled normally.
                consumed(false);
            }
        });
        sketchCanvas.getActionMap().put("pagedown", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                sketchPanel.pageDown();
                consumed(false);
            }
        });
        // Handles typed keys that have no own binding.
        sketchCanvas.getActionMap().put("keytype", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // A pending consumed flag is cleared by the first "keytype" event and that event
                // is dropped, so one press never acts twice.
                if (consumed) {
                    consumed(false);
                } else {
                    // Only the first character of the action command is fed to the keyin input. An
                    // empty or null command is ignored.
                    String content = e.getActionCommand();
                    int mod = e.getModifiers();

                    //Ignored when exactly one of alt and ctrl is down
                    if ((content != null) && (content.length() > 0) &&
                            (((mod & InputEvent.ALT_MASK) != 0) == ((mod & InputEvent.CTRL_MASK) != 0))) {
                        keyboardInput.add(content.charAt(0));
                        handleKeyType();
                    }
                }
            }
        });
    }

    private void consumed(boolean b) {
        consumed = b;
    }

    /**
     * backspace() true means the text edit was handled in place. Otherwise the backspace character
     * (8) goes to the keyin input, which may change the pending sketch mode.
     */
    private void handleBackspace() {
        if (keyboardInput.backspace()) {
            updateTextBoxEditor();
            sketchCanvas.repaint();
        } else {
            keyboardInput.add((char) 8);
            updateTextBoxEditor();
            handleKeyType();
        }
    }

    /**
     * With fCutAllowed, a successful deleteChar(true) also copies the focused box's selection to
     * the clipboard, and nothing happens when it reports false. Without it, a failed
     * deleteChar(false) feeds DEL (127) to the keyin input and clears the buffer after
     * handleKeyType has used it.
     */
    private void handleDelete(boolean fCutAllowed) {
        if (fCutAllowed) {
            if (keyboardInput.deleteChar(true)) {
                updateTextBoxEditor();
                copyTextBoxSelection();
                sketchCanvas.repaint();
            }
        } else {
            if (keyboardInput.deleteChar(false)) {
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
            else {
                keyboardInput.add((char) 127, sketchCanvas);
                updateTextBoxEditor();
                handleKeyType();
                keyboardInput.clear();
            }
        }
    }

    /**
     * Handle molecules/tools etc.
     * <p>
     * If we were waiting for a new atom, bond, ring etc...
     */
    private void handleKeyType() {
        // The sketch mode is pressed only when the editor allows its molecule, and it is first
        // moved to the pointer position. A RubberSM gets the canvas as cursor owner whether or not
        // it was allowed. With no sketch mode, only the canvas and the keyin text are repainted.
        DPoint3 ptrPos = sketchPanel.getPointerPos();
        SketchMode sketchMode = keyboardInput.getSketchMode();
        if (sketchMode != null) {
            Molecule mol = sketchMode.getMol();
            if (sketchPanel.getEditor().isAllowed(mol)) {
                sketchMode.moveTo(ptrPos);
                sketchPanel.pressButton(sketchMode, false);
            }
            if (sketchMode instanceof RubberSM) {
                ((RubberSM) sketchMode).setCursorOwner(sketchCanvas);
                ((RubberSM) sketchMode).setRubberCursor();
            }
        } else {
            sketchCanvas.repaint();
            sketchCanvas.repaintKeyinString();
        }
    }

    /**
     * The focused text box may have updates after some keyboard action. To make things working, the
     * textEditor may needs an update.
     */
    private void updateTextBoxEditor() {
        // Skips the update unless both an editor is set and a text box is focused, so callers may
        // call it after any key.
        MolEditor editor = sketchPanel.getEditor();
        if ((this.textBoxEditor != null) && (editor.getFocusedMTextBox() != null)) {
            this.textBoxEditor.update();
        }
    }

    /**
     * Callers must have a focused text box, since the result of getFocusedMTextBox is used
     * directly. A null selected document copies nothing.
     */
    private void copyTextBoxSelection() {
        MTextBox mtextBox = sketchPanel.getEditor().getFocusedMTextBox();
        MTextDocument mTextDocument = mtextBox.getSelectedDocument();
        if (mTextDocument != null) {
            ClipboardHandler.putTransferableToClipboard(new MTextDocumentTransferable(mTextDocument));
        }
    }


    /**
     * Moves every transformable object of the selection document, plus its NoStructure items, by
     * one keyboard step in the given screen direction.
     */
    private void move(Direction direction, boolean largeMove) {
        List<MObject> objlist = sketchPanel.getEditor().getSelectionDoc().getAllObjects();
        CTransform3D mat1 = new CTransform3D();
        CTransform3D rot1 = new CTransform3D();
        // rot1 takes the painter's current transform matrix, and rotminus is its inverse.
        rot1.set(sketchCanvas.getPainter().getTransformations().getTransformMatrix());

        CTransform3D rotminus = new CTransform3D();
        rotminus.set(rot1);
        rotminus.invert();
        CTransform3D mat2 = new CTransform3D();

        // Step length is normalizedScale * 0.18, divided by 30 for a small move. For example, a
        // normalized scale of 1 gives 0.18 for a Shift move and 0.006 for a plain one, so LEFT
        // translates by (-0.006, 0, 0).
        double moveDiffUnit = new ZoomModel(sketchPanel, MolPainterCommon.DEFAULT_PAINT_SCALE).getNormalizedScale() * 0.18 / (largeMove ? 1 : 30);
        mat2.setTranslation(direction.getDx() * moveDiffUnit, direction.getDy() * moveDiffUnit, 0);
        // The translation is placed between the inverse view transform and the view transform, so
        // the step is applied relative to the current view rather than raw coordinates.
        mat1.mul(rotminus);
        mat1.mul(mat2);
        mat1.mul(rot1);
        for (MObject current : objlist) {
            // Objects that report themselves not transformable keep their position.
            if (current.isTransformable()) {
                current.transform(mat1, 0, null);
            }
        }
        for (NoStructure structure : NoStructure.getAllFromDocument(sketchPanel.getEditor().getSelectionDoc())) {
            structure.transform(mat1);
        }
        // Clears the editor's move-mode feedback after the coordinates change.
        sketchPanel.getEditor().resetMoveModeFeedBack();
    }

    /**
     * Moves the selection by a small or large step when there is one. Otherwise it scrolls the
     * panel by the direction's unit step.
     */
    private final class MoveAction extends AbstractAction {

        private final Direction direction;
        private final boolean largeMove;

        public MoveAction(Direction direction, boolean largeMove) {
            this.direction = direction;
            this.largeMove = largeMove;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (sketchPanel.getEditor().hasSelection()) {
                // A history step is due at the start of a new keyboard motion, or when the
                // direction differs from the previous move. Repeated presses in one direction
                // therefore form a single step.
                boolean historize = (sketchPanel.getEditor().isNewKeyboardMotion() ||
                        (previousDirectionX != direction.dx || previousDirectionY != direction.dy));
                // For a direction change within an ongoing motion, history is briefly enabled so
                // the state before this move is recorded. The previous enable state is then
                // restored.
                if (historize && !sketchPanel.getEditor().isNewKeyboardMotion()) {
                    boolean hist = sketchPanel.getEditor().setHistorizeEnabled(true);
                    sketchPanel.getEditor().historize(true);
                    sketchPanel.getEditor().setHistorizeEnabled(hist);
                }
                move(direction, largeMove);
                previousDirectionX = direction.dx;
                previousDirectionY = direction.dy;
                // Clearing the flag makes the following presses in the same direction count as one
                // motion.
                sketchPanel.getEditor().setNewKeyboardMotion(false);
                sketchCanvas.repaint();
            } else {
                sketchPanel.scrollBy(direction.dx, direction.dy);
            }
            // Runs after both moving and scrolling, so the selection's hot points follow either
            // change.
            sketchPanel.getEditor().updateSelectionHPoints();
        }
    }

    /**
     * Resolves a keystroke in three stages: the text-box map while a text box is focused, then
     * this map and its parent, then "keytype" for typed characters that have no binding.
     */
    private class SketchInputMap extends InputMap {
        public Object get(KeyStroke key) {
            Object koObject = super.get(key);
            MTextBox mtb = sketchPanel.getEditor().getFocusedMTextBox();
            if (mtb != null) {
                Object ret = boxInputMap.get(key);
                if (ret != null) {
                    return ret;
                }
            }
            // Only typed-key strokes have a defined key char. An unbound typed 'C' becomes
            // "keytype", while unbound pressed keys stay null.
            Object ret = ((koObject == null) && (key.getKeyChar() != KeyEvent.CHAR_UNDEFINED)) ? "keytype" :
                    koObject;
            // Drops "keytype" for control characters below 0x1f except backspace. For example,
            // Ctrl+C types character 3 and resolves to null, while backspace (8) still resolves to
            // "keytype".
            if (ret != null && ret.equals("keytype") && key.getKeyChar() != KeyEvent.VK_BACK_SPACE && key.getKeyChar() < 0x1f) {
                ret = null;
            }
            return ret;
        }
    }
}
