/*
 * Edits the selected text box from a docked toolbar. Every toolbar action goes to one listener,
 * which chooses a method by action command. Those methods change the box's current font family,
 * size, bold or italic style, script level or colour, or open a recent-symbols dialog. The
 * listener then re-wraps the box, repaints the canvas and syncs the toolbar back through update().
 * setMObject must run before the listener or any accessor that reads textBox. beginEditing docks
 * the toolbar; endEditing hides it and its host dialog and saves the recent symbols to user
 * settings.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.swing.MObjectEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TextEditor;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.impl.LRUDialog;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.SymbolsDialogProvider;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MTextBoxEditor extends MObjectEditor implements TextEditor {

    /**
     * Caps how many recent symbols endEditing saves. createLRUSymbols also uses it to place
     * parameter symbols and to decide whether to append defaults.
     */
    private static final int LRU_MAX_LENGTH = 24;
    private static final long serialVersionUID = 6171276549093071089L;

    private SketchPanel sketchPanel;
    private MTextBox textBox;

    /**
     * Recent symbols with the most recent first. It stays null until getUserSymbols loads it from
     * the recentSymbols parameter; addLRUSymbol reorders it and endEditing saves it.
     */
    private List<Symbol> userSymbols;

    private TextBoxEditorToolBar toolBar;

    public MTextBoxEditor(SketchPanel panel) {
        sketchPanel = panel;
        // The toolbar is looked up by name and cast, so the GUI module must register a
        // TextBoxEditorToolBar under this key. Its single listener is the dispatcher built below.
        toolBar = (TextBoxEditorToolBar) panel.getGUIModule().getToolBar("MTextEditorToolBar");
        toolBar.setActionListener(createActionListener());
    }

    public void init(SketchPanel panel) {
        sketchPanel = panel;
    }

    public void addString(String str) {
        textBox.addString(str);
        sketchPanel.getCanvas().repaint();
    }

    /**
     * MObjectEditor interface implementation
     */
    public void beginEditing() {
        sketchPanel.dockPositionable("MTextEditorToolBar");
        restoreKeyboardFocus();
    }

    public void endEditing() {
        sketchPanel.hidePositionable("MTextEditorToolBar");
        /*
            hide the dialog hosting the toolbar, if any
        */
        Component p = toolBar.getParent();
        if (p != null && p instanceof JPanel) {
            p = p.getParent();
            if (p != null && p instanceof JLayeredPane) {
                p = p.getParent();
                if (p != null) {
                    p = p.getParent();
                    if (p != null && p instanceof JDialog) {
                        p.setVisible(false);
                    }
                }
            }
        }
        // Saves only when the list was loaded this session and is not empty. The first
        // LRU_MAX_LENGTH entries are the most recent ones, so with 30 entries, entries 0 to 23 are
        // saved.
        if (userSymbols != null && userSymbols.size() > 0) {
            Symbol[] symbols = userSymbols.toArray(new Symbol[userSymbols.size()]);
            if (symbols.length > LRU_MAX_LENGTH) {
                symbols = Arrays.copyOf(symbols, LRU_MAX_LENGTH);
            }
            if (symbols.length > 0) {
                sketchPanel.getUserSettings().setProperty("recentSymbols", Symbol.formatSymbols(symbols));
            }
        }
    }

    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    public void setMObject(MObject t) {
        this.textBox = (MTextBox) t;
        // Enables or disables the font controls to match the box being editable, before update()
        // fills them in.
        setEnabledFontSettingsPanel(textBox.isEditable());
        update();
    }

    private void setEnabledFontSettingsPanel(boolean isEditable) {
        // The range stops at count minus one, so every toolbar component except the last one is
        // toggled.
        IntStream.range(0, toolBar.getComponentCount() - 1).forEach(it -> {
            toolBar.getComponent(it).setEnabled(isEditable);
        });
    }

    /**
     * Copies the current attributes and resolved font of the box into the toolbar. It does nothing
     * when no text box is set.
     */
    public void update() {
        MTextBox t = textBox;
        if (t != null) {
            int attrSet = 24;

            MTextAttributes attr = t.getCurrentTextAttributes(attrSet);
            int flags = (attr != null) ? attr.getSet() : 0;
            MTextDocument tdoc = t.getTextDocument();
            MFont mft = tdoc.getAttrFont(attr);

            toolBar.setSelectedBoldFont(mft.isBold());
            toolBar.setSelectedItalicFont(mft.isItalic());
            
            // The family is shown when there are no attributes or bit 8 is set; the size when
            // there are none or bit 0x10 is set. These are the flag values setFontFamily (8) and
            // setFontSize (16) pass, so flags 8 shows the family and size 0.0.
            boolean fntfam = (attr == null || (flags & 8) != 0);
            boolean fntsiz = (attr == null || (flags & 0x10) != 0);

            toolBar.setFontFamily(fntfam ? mft.getFamily() : null);
            toolBar.setFontFamilySize(fntsiz ? mft.getSizeDouble() : 0.0);

            updateSubScript();
        }
    }

    /**
     * The sign of the current sub level selects the sub or superscript button. At level 0 both
     * directions are enabled. Inside a script, the opposite direction is enabled only if
     * getCurrentScriptCount at the negated level is zero; at level 2 that count is taken at -2.
     */
    private void updateSubScript() {
        toolBar.setSelectedSubScript(isSubscript());
        toolBar.setSelectedSuperScript(isSuperscript());

        int subl = textBox.getCurrentSubLevel();
        if (subl == 0) {
            toolBar.setEnabledSubScript(true);
            toolBar.setEnabledSuperScript(true);
        } else if (subl > 0) {
            toolBar.setEnabledSubScript(textBox.getCurrentScriptCount(-subl) == 0);
            toolBar.setEnabledSuperScript(true);
        } else if (subl < 0) {
            toolBar.setEnabledSubScript(true);
            toolBar.setEnabledSuperScript(textBox.getCurrentScriptCount(-subl) == 0);
        }
    }

    /**
     * Resolves the font the same way update() does and returns false when no text box is set.
     */
    public boolean isBoldFont() {
        if (textBox == null) {
            return false;
        }
        int attrSet = 24;
        
        MTextAttributes attr = textBox.getCurrentTextAttributes(attrSet);
        MFont mft = textBox.getTextDocument().getAttrFont(attr);

        return mft.isBold();
    }

    public boolean isItalicFont() {
        if (textBox == null) {
            return false;
        }
        int attrSet = 24;
        
        MTextAttributes attr = textBox.getCurrentTextAttributes(attrSet);
        MFont mft = textBox.getTextDocument().getAttrFont(attr);

        return mft.isItalic();
    }

    public void setBoldFont(boolean bold) {
        // Passes 1 as the bits to set when bold is true, or as the bits to clear when false, with
        // 32 as the flags for setCurrentFont. So style 2 becomes 3 when bold and returns to 2 when
        // bold is cleared.
        int oldFont = (bold) ? 1 : 0;
        int newFont = (bold) ? 0 : 1;
        setFontStyle(oldFont, newFont, 32);
    }

    public void setItalicFont(boolean italic) {
        // Mirrors setBoldFont with style value 2 and flags 64.
        int oldFont = (italic) ? 2 : 0;
        int newFont = (italic) ? 0 : 2;
        setFontStyle(oldFont, newFont, 64);
    }

    public boolean isSubscript() {
        // Negative levels mean subscript and positive levels superscript, matching the signs
        // beginSubscript assigns.
        return textBox.getCurrentSubLevel() < 0;
    }

    public void setSubscript(boolean b) {
        if (b) {
            beginSubscript(true);
        } else {
            endSubscript();
        }
        restoreKeyboardFocus(); // to ensure that key type works
    }

    public boolean isSuperscript() {
        return textBox.getCurrentSubLevel() > 0;
    }

    public void setSuperscript(boolean b) {
        if (b) {
            beginSubscript(false);
        } else {
            endSubscript();
        }
        restoreKeyboardFocus(); // to ensure that key type works
    }

    public String getFontFamily() {
        // Uses the base font of the current attributes. It falls back to the document default when
        // there are no attributes or no base font.
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = (attr != null) ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        return mft.getFamily();
    }

    public void setFontFamily(String family) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = (attr != null) ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        // Asks the document for a font with the new family and the old style and size. It is
        // applied with flag 8, the bit update() checks before showing the family.
        mft = text.reuseFont(family, mft.getStyle(), mft.getSizeDouble());
        textBox.setCurrentFont(mft, 8);
    }

    public double getFontSize() {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = (attr != null) ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        return mft.getSizeDouble();
    }

    public void setFontSize(double v) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont mft = (attr != null) ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = text.getDefaultFont();
        }
        // Keeps family and style and changes only the size. Flag 16 equals the 0x10 bit update()
        // checks before showing the size.
        mft = text.reuseFont(mft.getFamily(), mft.getStyle(), v);
        textBox.setCurrentFont(mft, 16);
    }

    /**
     * Gets color of text. Without a text box the painter's foreground
     * color is returned.
     */
    public Color getForegroundColor() {
        return (textBox != null) ? textBox.getCurrentForeground()
                : sketchPanel.getCanvas().getPainter().getColors().getForeground();
    }

    /**
     * Color can be null too; then nothing changes.
     */
    public void setForegroundColor(Color c) {
        if (textBox != null && c != null) {
            textBox.setCurrentForeground(c);
        }
    }

    private ActionListener createActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // attr is read before the command is handled, so the nested-script branch starts
                // from the attributes as they were when the action fired.
                MTextAttributes attr = textBox.getCurrentTextAttributes(0);
                String cmd = event.getActionCommand();
                if (cmd.equals("subscript") ) {
                    setSubscript(toolBar.isSelectedSubScript());
                } else if ("symbol".equals(cmd)) {
                    Component source = (Component) event.getSource();
                    SymbolsDialogProvider provider = new LRUDialog();
                    // The dialog gets a read-only view of the merged recent list, and an adapter
                    // that inserts the chosen symbol through this editor.
                    Collection<Symbol> symbols = Collections.unmodifiableCollection(getLRUSymbols());
                    provider.open(source, 5, symbols, new EditableAdapter(MTextBoxEditor.this));
                } else if (cmd.equals("superscript")) {
                    setSuperscript(toolBar.isSelectedSuperScript());
                } else if (cmd.equals("endsubscript")) {
                    toolBar.setEnabledSubScript(false);
                    toolBar.setEnabledSuperScript(false);
                    endSubscript();
                } else if (attr != null && (cmd.equals("subsubscript") || cmd.equals("subsuperscript"))) {
                    int subl = Math.abs(attr.getSubLevel());
                    double scale = attr.getScale();
                    double dy;
                    if (cmd.equals("subsubscript")) {
                        subl = -subl - 1;
                        dy = -0.5;
                    } else {
                        subl++;
                        dy = 1.0;
                    }
                    attr = new MTextAttributes(
                        641,
                        subl, attr.getForeground(), attr.getBaseFont(),
                        .7 * scale, attr.getDx(), dy
                    );
                    textBox.setCurrentTextAttributes(attr);
                } else if (cmd.equals("chooseColor")) {
                    Color c = sketchPanel.showColorChooserDialog(getForegroundColor());
                    setForegroundColor(c);
                } else if (cmd.equals("defaultFont")) {
                    toolBar.setFontFamilySize(0.0); // 0.0 means default size
                    textBox.setCurrentFont(null, 4);
                } else if (cmd.equals("regularFont")) {
                    toolBar.setSelectedBoldFont(false);
                    toolBar.setSelectedItalicFont(false);
                    // Clears both style values 1 and 2 with flags 96, the sum of the bold (32) and
                    // italic (64) flags.
                    setFontStyle(0, 3, 96);
                // setFontStyle checks if font set is default after action and if yes - delete
                } else if (cmd.equals("boldFont")) {
                    setBoldFont(toolBar.isSelectedBoldFont());
                } else if (cmd.equals("italicFont")) {
                    setItalicFont(toolBar.isSelectedItalicFont());
                } else if (cmd.equals("fontFamily")) {
                    setFontFamily(toolBar.getFontFamily());
                } else if (cmd.equals("fontSize")) {
                    setFontSize(toolBar.getFontFamilySize());
                } else if (cmd.equals("fontFamilySizePopupClosed")) {
                    restoreKeyboardFocus(); // to ensure that key type works
                }
                // Every command, unknown ones included, ends by re-wrapping the box under the
                // current transform, repainting and syncing the toolbar.
                MolPainter painter = sketchPanel.getEditor().getPainter();
                BoundCalculator.wrapTextAndCalculateTextBoxCorners(textBox, painter.getTransformations().getTransformMatrix(), painter.getCommon());
                sketchPanel.getCanvas().repaint();
                update();
            }
        };
    }

    /**
     * Builds attributes one script level further out. With no attributes, or when already inside a
     * script, it starts from the nearest earlier normal-text section if one exists; otherwise from
     * the current attributes.
     */
    private void beginSubscript(boolean subscript) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont defaultFont = text.getDefaultFont();
        MTextAttributes prevAttr = null;

        if (attr == null || attr.getSubLevel() != 0) {
            int sectionIndex = textBox.getPreviousNormalTextSectionIndex();
            if (sectionIndex >= 0) {
                prevAttr = text.getSection(sectionIndex).getAttributes();
            }
        }

        MFont mft = null;
        int baseSubl = 0;
        // From an earlier section at scale 1.0 the new scale is 0.7. From current level-0
        // attributes at scale 1.0 it is also 0.7. From current attributes already inside a script,
        // the scale is kept.
        double scale = .7;
        if (prevAttr != null) {
            mft = prevAttr.getBaseFont();
            baseSubl = prevAttr.getSubLevel();
            scale = .7 * prevAttr.getScale();
        } else if (attr != null) {
            mft = attr.getBaseFont();
            scale = attr.getScale();
            if (attr.getSubLevel() == 0) {
                scale *= .7;
            }
        }
        if (mft == null) {
            mft = defaultFont;
        }
        int subl;
        double dy;
        if (subscript) {
            // The new level is one past the base in absolute value, signed by direction. baseSubl
            // is still 0 unless an earlier section was found, so the common result is -1 for
            // subscript or +1 for superscript.
            subl = -Math.abs(baseSubl) - 1;
            dy = -0.4;
        } else {
            subl = Math.abs(baseSubl) + 1;
            dy = 0.6;
        }
        if (attr != null) {
            // Foreground and dx are copied from the current attributes when they exist; otherwise
            // foreground is null and dx is 0.0.
            attr = new MTextAttributes(641, subl, attr.getForeground(), mft, scale, attr.getDx(), dy);
        } else {
            attr = new MTextAttributes(641, subl, null, mft, scale, 0.0, dy);
        }
        textBox.setCurrentTextAttributes(attr);
    }

    /**
     * Drops back a level. It prefers copying font, colour, level and scale from the nearest
     * earlier normal-text section. Otherwise it moves the current level one step toward zero at
     * scale 1.0, so 2 becomes 1 and -1 becomes 0. The vertical offset is reset to 0.0 in both
     * branches.
     */
    private void endSubscript() {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        int sectionIndex = textBox.getPreviousNormalTextSectionIndex();
        MTextAttributes prevAttr = sectionIndex >= 0
                ? text.getSection(sectionIndex).getAttributes() : null;

        MFont mft = null;
        Color fg = null;
        int subl = 0;
        double scale = 1.0;

        if (prevAttr != null) {
            mft = prevAttr.getBaseFont();
            fg = prevAttr.getForeground();
            subl = prevAttr.getSubLevel();
            scale = prevAttr.getScale();
        } else if (attr != null) {
            mft = attr.getBaseFont();
            int asubl = attr.getSubLevel();
            subl = (asubl > 0) ? asubl - 1 : (asubl < 0) ? asubl + 1 : 0;
            scale = 1.0;
            fg = attr.getForeground();
        }
        if (attr != null) {
            attr = new MTextAttributes(641, subl, fg, mft, scale, attr.getDx(), 0.0);
        } else {
            attr = new MTextAttributes(641, subl, null, mft, scale, 0.0, 0.0);
        }
        textBox.setCurrentTextAttributes(attr);
    }

    private void setFontStyle(int set, int unset, int setflags) {
        MTextDocument text = textBox.getTextDocument();
        MTextAttributes attr = textBox.getCurrentTextAttributes(0);
        MFont defaultFont = text.getDefaultFont();
        MFont mft = (attr != null) ? attr.getBaseFont() : null;
        if (mft == null) {
            mft = defaultFont;
        }

        // Clears the unset bits first, then sets the set bits. regularFont's set 0 and unset 3
        // turn style 3 into 0.
        int style = mft.getStyle() & ~unset | set;
        mft = text.reuseFont(mft.getFamily(), style, mft.getSizeDouble());
        
        if (mft.equals(defaultFont)) {
            mft = null;     // it's need to delete the useless setting
        }
        textBox.setCurrentFont(mft, setflags);
    }
    
    /**
     * Queues the focus request on the event dispatch thread to run after pending events, instead
     * of requesting focus inside the current handler.
     */
    private void restoreKeyboardFocus() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sketchPanel.requestFocus();
            }
        });
    }
    
    private Collection<Symbol> getLRUSymbols() {
        return createLRUSymbols();
    }
    
    /**
     * Removes any equal entry before inserting at the front, so the symbol appears only once.
     * userSymbols must already be loaded, which getLRUSymbols does when the dialog opens.
     */
    private void addLRUSymbol(Symbol symbol) {
        userSymbols.remove(symbol);
        userSymbols.add(0, symbol);
    }
    
    private Collection<Symbol> getUserSymbols() {
        if (userSymbols == null) {
            // Copies into an ArrayList because the list from getSymbols cannot be resized and
            // addLRUSymbol adds to it.
            userSymbols = new ArrayList<Symbol>(getSymbols("recentSymbols", Symbol.Source.USER));
        }
        return userSymbols;
    }
    
    private Collection<Symbol> getParameterSymbols() {
        return getSymbols("symbols", Symbol.Source.PARAMETER);
    } 
    
    /**
     * Returns an empty list when the parameter is missing; otherwise parses the string and tags
     * each symbol with the given source.
     */
    private Collection<Symbol> getSymbols(String key, Symbol.Source source) {
        String str = sketchPanel.getParameter(key);
        if (str == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(Symbol.parseSymbols(str, source));
    }
    
    /**
     * Merges without duplicates. User symbols come first. Parameter symbols not yet present go in
     * at index min(userCount, max(0, 24 - paramCount)). Defaults not yet present are appended only
     * while the total is below 24. With 22 user and 4 new parameter symbols, the parameters go in
     * at index 20, giving 26 entries and no defaults.
     */
    private List<Symbol> createLRUSymbols() {
        List<Symbol> result = new ArrayList<Symbol>();
        result.addAll(getUserSymbols());
        Collection<Symbol> parameters 
                = remainder(getParameterSymbols(), result);
        result.addAll(Math.min(result.size(), Math.max(0, LRU_MAX_LENGTH - parameters.size())), parameters);
        if (result.size() < LRU_MAX_LENGTH) {
            result.addAll(remainder(Symbol.getDefaults(), result));
        }
        return result;
        
    }
    
    /**
     * Returns c1's elements that are not in c2, as a new set in c1's order with duplicates
     * dropped.
     */
    private static <E> Collection<E> remainder(Collection<E> c1, Collection<E> c2) {
        Collection<E> result = new LinkedHashSet<E>(c1);
        result.removeAll(c2);
        return result;
    }
    
    /**
     * Lets the symbols dialog read the current family and insert symbols through the editor.
     */
    private static class EditableAdapter implements Editable {

        private final MTextBoxEditor editor;

        EditableAdapter(MTextBoxEditor editor) {
            this.editor = editor;
        }

        public String getDefaultFontFamily() {
            return editor.getFontFamily();
        }
        
        /**
         * Switches the current family to the symbol's, inserts its character and re-wraps the box.
         * The finally block restores the earlier family even if insertion throws. The symbol is
         * recorded as recent only after a normal return.
         */
        public void insert(Symbol symbol) {
            String font = editor.getFontFamily();
            try {
                editor.setFontFamily(symbol.getFontFamily());
                editor.addString(Symbol.newString(symbol.getCharacter()));
                update();
            } finally {
                editor.setFontFamily(font);
            }
            editor.addLRUSymbol(symbol);
        }

        /**
         * Re-wraps the box under the current transform without repainting; addString has already
         * asked the canvas to repaint.
         */
        private void update() {
            BoundCalculator.wrapTextAndCalculateTextBoxCorners(
                    editor.textBox,
                    editor.sketchPanel.getEditor().getPainter().getTransformations().getTransformMatrix(),
                    editor.sketchPanel.painterCommon);
        }
    }
}
