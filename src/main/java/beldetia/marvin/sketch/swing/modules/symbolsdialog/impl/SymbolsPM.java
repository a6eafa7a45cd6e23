/*
 * Keeps a CharacterModel and the Swing models of the symbol dialog in step in both directions.
 * User edits arrive through listeners on the font and subset combo models, on the four selection
 * models, on the hex code document and through the insert action. Each handler writes the change
 * into the model and then calls updateSwingModels, which reads the model back out into every Swing
 * model. While that write-back runs, the updating flag is set, so the events it fires re-enter the
 * handlers and return at once instead of looping. The character grid and the recently used strip
 * are both COLUMN_COUNT columns wide.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.Character.UnicodeBlock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

final class SymbolsPM {
    /**
     * Width of both tables, and the cap on how many recent symbols are kept in the strip or
     * returned by getLRUList.
     */
    private static final int COLUMN_COUNT = 16;
    private CharacterModel model;
    private Document characterCode;
    private ComboBoxModel fonts;
    private DefaultComboBoxModel subsets;
    private CharacterMapAdapter characters;
    private SymbolListAdapter lruSymbols;
    private ListSelectionModel rowSelection;
    private ListSelectionModel columnSelection;
    private ListSelectionModel lruColumnSelection;
    private ListSelectionModel lruRowSelection;
    private Action insertAction;
    private DoubleClickHandler doubleClickHandler;
    private InputVerifier verifier;
    private InputVerifier lruVerifier;
    /**
     * True while updateSwingModels pushes model state out; every change handler checks it and
     * ignores the events that this push fires.
     */
    private boolean updating;

    /**
     * Creates a new {@link SymbolsPM} instance.
     */
    public SymbolsPM(CharacterModel model) {
        this.model = model;
        initSwingModels();
    }

    /**
     * Listeners are attached before the first updateSwingModels(true), which runs with updating
     * set, so the initial fill never writes back into the model; the grid adapter starts with no
     * map and receives the model's map in that call.
     */
    private void initSwingModels() {
        String[] fontFamilyNames = getFontFamilyNames();
        fonts = new DefaultComboBoxModel(fontFamilyNames);
        subsets = new DefaultComboBoxModel();
        characters = new CharacterMapAdapter(new CharacterMap(null));
        lruSymbols = new SymbolListAdapter();
        rowSelection = createSelection();
        rowSelection.addListSelectionListener(new ListSelectionHandler());
        columnSelection = createSelection();
        columnSelection.addListSelectionListener(new ListSelectionHandler());
        lruRowSelection = createSelection();
        lruRowSelection.addListSelectionListener(new LRUSelectionHandler());
        lruColumnSelection = createSelection();
        lruColumnSelection.addListSelectionListener(new LRUSelectionHandler());
        insertAction = new InsertAction();
        doubleClickHandler = new DoubleClickHandler();
        verifier = new Verifier();
        lruVerifier = new LRUVerifier();
        subsets.addListDataListener(new SectionChangeHandler());
        fonts.addListDataListener(new FontChangeHandler());
        characterCode = new PlainDocument();
        characterCode.addDocumentListener(new DocumentHandler());
        updateSwingModels(true);
    }

    private void updateSwingModels() {
        updateSwingModels(false);
    }

    /**
     * With fontChanged the font selection, subset list and grid map are rebuilt first, since the
     * available blocks come from the current map; the block, recent strip, grid selection, hex
     * text and the insert action's enabled state then follow the model.
     */
    private void updateSwingModels(boolean fontChanged) {
        updating = true;

        try {
            if (fontChanged) {
                fonts.setSelectedItem(model.getFontFamily());
                // Removing and adding blocks fires list events, including the selection addElement
                // makes on an empty model; with updating set they are ignored, and the model's
                // block is applied right after.
                subsets.removeAllElements();

                for (Iterator<UnicodeBlock> bi = model.getMap().getSupportedBlocks().iterator(); bi.hasNext();) {
                    subsets.addElement(bi.next());
                }

                characters.setMap(model.getMap());
            }

            subsets.setSelectedItem(model.getBlock());
            // The recent strip is reloaded only when the current symbol is not in it, so picking
            // from the strip does not reorder it under the user; updateLRUSymbols selects again
            // after reloading.
            updateLRUSelection();

            if (!hasLRUSelection()) {
                updateLRUSymbols();
            }

            updateSelection();
            updateCharacterCodeIfNeeded();
            insertAction.setEnabled(hasSelectedSymbol());
        } finally {
            updating = false;
        }
    }

    private void updateLRUSymbols() {
        lruSymbols.setSymbols(model.getSymbols());
        updateLRUSelection();
    }

    private void updateSelection() {
        updateSelection(rowSelection, columnSelection, characters, model.getCharacterIndex());
    }

    private void updateLRUSelection() {
        updateSelection(lruRowSelection, lruColumnSelection, lruSymbols, lruSymbols.indexOf(model.getSymbol()));
    }

    /**
     * Both models are marked adjusting while row and column are set, so the selection handlers,
     * which skip adjusting events, never act on a half-updated pair; the adapter turns the flat
     * index into a row and a column.
     */
    private void updateSelection(ListSelectionModel rowModel, ListSelectionModel columnModel, AbstractTableAdapter adapter, int index) {
        rowModel.setValueIsAdjusting(true);
        columnModel.setValueIsAdjusting(true);
        updateIfNeeded(rowModel, adapter.toModelRow(index));
        updateIfNeeded(columnModel, adapter.toModelColumn(index));
        rowModel.setValueIsAdjusting(false);
        columnModel.setValueIsAdjusting(false);
    }

    private boolean hasSelectedSymbol() {
        return model.getSymbol() != null;
    }

    private boolean hasLRUSelection() {
        return hasSelection(lruRowSelection, lruColumnSelection);
    }

    private static boolean hasSelection(ListSelectionModel rowSelection, ListSelectionModel columnSelection) {
        return !rowSelection.isSelectionEmpty() && !columnSelection.isSelectionEmpty();
    }

    public void updateCharacterCode() {
        update(characterCode, getCharacterCodeString());
    }

    /**
     * Nothing changes when the index is -1 and the selection is already empty, or when the index
     * is already selected; otherwise index 5 becomes the single interval 5..5 and -1 clears the
     * selection.
     */
    private void updateIfNeeded(ListSelectionModel selection, int index) {
        if (index == -1 && selection.isSelectionEmpty() || selection.isSelectedIndex(index)) {
            return;
        }

        if (index != -1) {
            selection.setSelectionInterval(index, index);
        } else {
            selection.clearSelection();
        }
    }

    /**
     * Typed text is kept when it already parses as the selected character, e.g. "41" with 0x41
     * selected, which preserves the user's spelling and caret; unparsable text, or any text while
     * nothing is selected, is rewritten.
     */
    private void updateCharacterCodeIfNeeded() {
        try {
            int code = Integer.parseInt(getText(characterCode), 16);

            if (hasSelectedSymbol() && model.getSymbol().getCharacter() == code) {
                return;
            }
        } catch (NumberFormatException e) {
        }

        updateCharacterCode();
    }

    /**
     * Replaces the whole text; remove and insert both notify DocumentHandler, so when this runs
     * outside updateSwingModels the inserted code is parsed back by infoChanged.
     */
    private void update(Document document, String text) {
        try {
            document.remove(0, document.getLength());
            document.insertString(0, text, null);
        } catch (BadLocationException e) {
        }
    }

    public ComboBoxModel getFonts() {
        return fonts;
    }

    public ComboBoxModel getSubsets() {
        return subsets;
    }

    public TableModel getCharacters() {
        return characters;
    }

    public TableModel getLRUSymbols() {
        return lruSymbols;
    }

    /**
     * Snapshot of the model's symbols taken at call time; later model changes do not reach it, and
     * its size is capped at COLUMN_COUNT.
     */
    public ListModel getLRUList() {
        final List<Symbol> symbols = new ArrayList<Symbol>(model.getSymbols());

        return new AbstractListModel() {
            public int getSize() {
                return Math.min(symbols.size(), COLUMN_COUNT);
            }

            public Object getElementAt(int index) {
                return symbols.get(index);
            }
        };
    }

    public ListSelectionModel getLRUColumnSelection() {
        return lruColumnSelection;
    }

    public ListSelectionModel getLRURowSelection() {
        return lruRowSelection;
    }

    public ListSelectionModel getColumnSelection() {
        return columnSelection;
    }

    public ListSelectionModel getRowSelection() {
        return rowSelection;
    }

    public MouseListener getDoubleClickHandler() {
        return doubleClickHandler;
    }

    public InputVerifier getCharacterCodeVerifier() {
        return verifier;
    }

    public InputVerifier getLRUVerifier() {
        return lruVerifier;
    }

    public Action getInsertAction() {
        return insertAction;
    }

    public Document getCharacterCode() {
        return characterCode;
    }

    /**
     * A font change rebuilds the subsets and the grid, so updateSwingModels is told the font
     * changed.
     */
    private void fontChanged() {
        if (updating) {
            return;
        }

        model.setFont((String) fonts.getSelectedItem());
        updateSwingModels(true);
    }

    /**
     * Not guarded by updating, since it is reached only from the insert action and a double click.
     */
    private void insert() {
        model.insert();
        updateSwingModels(false);
    }

    private void infoChanged() {
        if (updating) {
            return;
        }

        // The text is read as hexadecimal, so "41" gives 65. Codes the current map lacks and text
        // that does not parse, including the empty text between remove and insert in update, leave
        // the model unchanged.
        try {
            int code = Integer.parseInt(getText(characterCode), 16);

            if (model.getMap().indexOf(code) != -1) {
                model.setCharacter(code);
                updateSwingModels();
            }
        } catch (NumberFormatException e) {
        }
    }

    private void lruSelectionChanged() {
        if (updating) {
            return;
        }

        // The strip has one row, so row 0 plus the selected column gives the symbol; an empty
        // column selection clears the model's symbol.
        Symbol newValue = !lruColumnSelection.isSelectionEmpty() ? (Symbol) lruSymbols.getValueAt(0, lruColumnSelection.getMinSelectionIndex()) : null;
        model.setSymbol(newValue);
        updateSwingModels();
    }

    private void selectionChanged() {
        if (updating) {
            return;
        }

        Symbol newValue = null;

        // A grid cell needs both a row and a column; with either empty the model's symbol becomes
        // null.
        if (!rowSelection.isSelectionEmpty() && !columnSelection.isSelectionEmpty()) {
            newValue = (Symbol) characters.getValueAt(rowSelection.getMinSelectionIndex(), columnSelection.getMinSelectionIndex());
        }

        model.setSymbol(newValue);
        updateSwingModels();
    }

    private void sectionChanged() {
        if (updating) {
            return;
        }

        model.setBlock((UnicodeBlock) subsets.getSelectedItem());
        updateSwingModels();
    }

    private String getCharacterCodeString() {
        // Empty text while no symbol is selected.
        return hasSelectedSymbol() ? Symbol.toHexString(model.getSymbol().getCharacter()) : "";
    }

    private DefaultListSelectionModel createSelection() {
        DefaultListSelectionModel result = new DefaultListSelectionModel();
        // Single selection keeps getMinSelectionIndex equal to the one selected index, which the
        // handlers rely on.
        result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        return result;
    }

    /**
     * A failure yields empty text, which then fails hex parsing in the callers.
     */
    private static String getText(Document document) {
        try {
            return document.getText(0, document.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    private static String[] getFontFamilyNames() {
        String[] fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // Sorted so the font combo lists families alphabetically.
        Arrays.sort(fontFamilyNames);

        return fontFamilyNames;
    }

    /**
     * Labelled "Insert" with mnemonic I; updateSwingModels enables it only while a symbol is
     * selected.
     */
    private class InsertAction extends AbstractAction {
        public InsertAction() {
            super("Insert");
            putValue(MNEMONIC_KEY, KeyEvent.VK_I);
        }

        public void actionPerformed(ActionEvent e) {
            SymbolsPM.this.insert();
        }
    }

    private class DoubleClickHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Only a left-button double click inserts; single clicks just select through the
            // selection models.
            if ((e.getClickCount() == 2) && SwingUtilities.isLeftMouseButton(e)) {
                SymbolsPM.this.insert();
            }
        }
    }

    private class LRUSelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Adjusting events, including those raised inside updateSelection, are skipped so only
            // the final event reaches the model.
            if (e.getValueIsAdjusting()) {
                return;
            }

            SymbolsPM.this.lruSelectionChanged();
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }

            SymbolsPM.this.selectionChanged();
        }
    }

    private class SectionChangeHandler extends ListDataAdapter {
        public void contentsChanged(ListDataEvent e) {
            // DefaultComboBoxModel reports a selection change as contentsChanged with index -1;
            // other content events from adding or removing blocks do not count.
            if (e.getIndex0() == -1) {
                SymbolsPM.this.sectionChanged();
            }
        }
    }

    private class FontChangeHandler extends ListDataAdapter {
        public void contentsChanged(ListDataEvent e) {
            // Same -1 test as for subsets: only a change of the selected font family is forwarded.
            if (e.getIndex0() == -1) {
                SymbolsPM.this.fontChanged();
            }
        }
    }

    /**
     * One-row table over at most COLUMN_COUNT recent symbols.
     */
    private static final class SymbolListAdapter extends AbstractTableAdapter {
        private List<Symbol> symbols = Collections.<Symbol>emptyList();

        /**
         * Creates a new {@link SymbolListAdapter} instance.
         */
        public SymbolListAdapter() {
            super(COLUMN_COUNT, Symbol.class);
        }

        public void setSymbols(Collection<Symbol> symbols) {
            // Copies the collection and keeps only the first 16, so 20 recent symbols show as 16
            // cells, then fires a structure change.
            this.symbols = new ArrayList<Symbol>(symbols);

            if (this.symbols.size() > COLUMN_COUNT) {
                this.symbols = this.symbols.subList(0, COLUMN_COUNT);
            }

            fireTableStructureChanged();
        }

        public int indexOf(Object o) {
            return symbols.indexOf(o);
        }

        protected Object get(int index) {
            return symbols.get(index);
        }

        protected int getListSize() {
            return symbols.size();
        }

        @Override
        public int getRowCount() {
            return 1;
        }
    }

    private static final class CharacterMapAdapter extends AbstractTableAdapter {
        private CharacterMap map;

        /**
         * Creates a new {@link CharacterMapAdapter} instance.
         */
        public CharacterMapAdapter(CharacterMap map) {
            super(COLUMN_COUNT, Symbol.class);
            this.map = map;
        }

        /**
         * No map means zero cells, as at construction before updateSwingModels supplies one.
         */
        protected int getListSize() {
            return (map != null) ? map.getCharacterCount() : 0;
        }

        protected Object get(int index) {
            // A new Symbol is built on each call from the map's font family and the character at
            // that index.
            return (map != null) ? new Symbol(map.getFont().getFamily(), map.getCharacter(index)) : null;
        }

        public void setMap(CharacterMap map) {
            this.map = map;
            fireTableDataChanged();
        }
    }

    private final class DocumentHandler implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            SymbolsPM.this.infoChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            SymbolsPM.this.infoChanged();
        }

        /**
         * Attribute changes leave the text as it is, so only insert and remove are forwarded.
         */
        public void changedUpdate(DocumentEvent e) {
        }
    }

    private final class Verifier extends InputVerifier {
        public boolean shouldYieldFocus(JComponent input) {
            // When the hex field loses focus, its text is rewritten to the selected symbol's code,
            // dropping partial or invalid input; focus is always allowed to leave.
            SymbolsPM.this.updateCharacterCode();

            return true;
        }

        public boolean verify(JComponent input) {
            return true;
        }
    }

    private final class LRUVerifier extends InputVerifier {
        public boolean shouldYieldFocus(JComponent input) {
            // When focus leaves the recent strip with nothing selected there, the strip is
            // reloaded from the model; focus is always allowed to leave.
            if (!SymbolsPM.this.hasLRUSelection()) {
                SymbolsPM.this.updateLRUSymbols();
            }

            return true;
        }

        public boolean verify(JComponent input) {
            return false;
        }
    }
}
