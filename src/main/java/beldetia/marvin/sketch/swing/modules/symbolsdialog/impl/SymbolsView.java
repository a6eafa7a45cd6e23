/*
 * Builds the symbol dialog's components on top of the models a SymbolsPM exposes, so the state
 * lives in the presentation model and this class only wires and lays out. buildComponent creates
 * the components, attaches the mouse and scroll listeners, then stacks three panels vertically:
 * the font and subset choosers above the character grid, the recently used strip, and the hex code
 * field. Both tables are CharacterTable instances that share the PM's row and column selection
 * models and are drawn by FontRenderer, so each symbol appears in its own font.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.Character.UnicodeBlock;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

final class SymbolsView extends AbstractView {
    /**
     * Point size used when a symbol is drawn in a family other than the table's font.
     */
    private static final int DEFAULT_FONT_SIZE = 18;
    /**
     * Visible rows of the character grid; the rest is reached by scrolling.
     */
    private static final int ROW_COUNT = 4;
    private final SymbolsPM model;
    private JComboBox fontChooser;
    private JComboBox sectionChooser;
    private JTable characters;
    private JTable lruSymbols;
    private JTextField infoField;
    private JLabel recentLabel;
    private JLabel fontLabel;
    private JLabel sectionLabel;
    private JLabel infoLabel;
    private JScrollPane recentPane;
    private JScrollPane charactersPanel;

    /**
     * Creates a new {@link SymbolsView} instance.
     */
    public SymbolsView(SymbolsPM model) {
        this.model = model;
    }

    private void initComponents() {
        fontChooser = new JComboBox(model.getFonts());
        fontLabel = new JLabel("Font:");
        fontLabel.setLabelFor(fontChooser);
        fontLabel.setDisplayedMnemonic('f');
        fontLabel.setDisplayedMnemonicIndex(0);

        sectionChooser = new JComboBox(model.getSubsets());
        sectionChooser.setRenderer(new UnicodeBlockRenderer(sectionChooser.getRenderer()));
        // The combo's width comes from this long block name passed through the renderer, so it
        // does not resize as the subset list changes.
        sectionChooser.setPrototypeDisplayValue(UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);
        sectionLabel = new JLabel("Subset:");
        sectionLabel.setLabelFor(sectionChooser);
        sectionLabel.setDisplayedMnemonic('u');
        sectionLabel.setDisplayedMnemonicIndex(1);
        // The grid shows ROW_COUNT rows at a time and the recent strip one; each table uses the
        // PM's selection models, so clicks reach the PM's handlers directly.
        characters = configure(model.getCharacters(), ROW_COUNT, model.getRowSelection(), model.getColumnSelection());
        lruSymbols = configure(model.getLRUSymbols(), 1, model.getLRURowSelection(), model.getLRUColumnSelection());
        lruSymbols.setInputVerifier(model.getLRUVerifier());
        // The field edits the PM's document directly and is 6 columns wide.
        infoField = new JTextField(model.getCharacterCode(), null, 6);
        infoField.addFocusListener(new FocusHandler());
        infoField.setInputVerifier(model.getCharacterCodeVerifier());
        infoLabel = new JLabel("Unicode (hex):");
        infoLabel.setDisplayedMnemonic('C');
        infoLabel.setLabelFor(infoField);
        recentLabel = new JLabel("Recently used symbols:");
        recentLabel.setDisplayedMnemonic('R');
        recentLabel.setLabelFor(lruSymbols);
        recentLabel.setAlignmentY(0);
        recentLabel.setAlignmentX(0);
        // The strip's vertical bar is always present but disabled, matching the grid pane's
        // always-shown bar, so both tables get the same width.
        recentPane = new JScrollPane(lruSymbols, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        recentPane.getVerticalScrollBar().setEnabled(false);
        charactersPanel = new JScrollPane(characters, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Brings the selection made by the PM at construction into view.
        scrollToSelcetion(characters);
    }

    private static JTable configure(TableModel model, int rowCount, ListSelectionModel rowSelection, ListSelectionModel columnSelection) {
        JTable table = new CharacterTable(model, rowCount);
        table.setSelectionModel(rowSelection);
        table.getColumnModel().setSelectionModel(columnSelection);
        // With the header removed and cell selection on, a row selection and a column selection
        // together pick exactly one symbol.
        table.setTableHeader(null);
        table.setRowHeight(32);
        table.setCellSelectionEnabled(true);
        table.setDefaultRenderer(Symbol.class, new FontRenderer());
        table.setAutoscrolls(true);

        return table;
    }

    private void initEventHandling() {
        // A double click on either table runs the PM's insert; the grid scrolls after changes in
        // either of its two selection models.
        lruSymbols.addMouseListener(model.getDoubleClickHandler());
        characters.addMouseListener(model.getDoubleClickHandler());
        characters.getSelectionModel().addListSelectionListener(new ScrollHandler(characters));
        characters.getColumnModel().getSelectionModel().addListSelectionListener(new ScrollHandler(characters));
    }

    public JComponent getInitialFocusedComponent() {
        return characters;
    }

    public Action getDefaultAction() {
        return model.getInsertAction();
    }

    /**
     * Components are built here rather than in the constructor, and must exist before
     * initEventHandling attaches to them.
     */
    protected JComponent buildComponent() {
        initComponents();
        initEventHandling();

        JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
        result.add(createSelectorPanel());
        result.add(Box.createVerticalStrut(6));
        result.add(createLRUPanel());
        result.add(Box.createVerticalStrut(4));
        result.add(createInformationPanel());

        return result;
    }

    private Component createLRUPanel() {
        JPanel result = new JPanel();
        result.setLayout(new FormLayout("default:grow",
                "default, 2dlu, default"));

        CellConstraints cc = new CellConstraints();
        result.add(recentLabel, cc.xy(1, 1));
        result.add(recentPane, cc.xy(1, 3));

        return result;
    }

    private Component createInformationPanel() {
        JPanel result = new JPanel();
        result.setLayout(new FormLayout("default, 4dlu, default",
                "default"));

        CellConstraints cc = new CellConstraints();
        result.add(infoLabel, cc.xy(1, 1));
        result.add(infoField, cc.xy(3, 1));

        return result;
    }

    private Component createSelectorPanel() {
        JPanel result = new JPanel();
        result.setLayout(new FormLayout("default, 4dlu, default, 20dlu:grow, default, 4dlu, default",
                "default, 2dlu, default"));

        CellConstraints cc = new CellConstraints();
        result.add(fontLabel, cc.xy(1, 1));
        result.add(fontChooser, cc.xy(3, 1));
        result.add(sectionLabel, cc.xy(5, 1));
        result.add(sectionChooser, cc.xy(7, 1));
        result.add(charactersPanel, cc.xyw(1, 3, 7));

        return result;
    }

    private static void scrollToSelcetion(JTable table) {
        table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, true));
    }


    /**
     * JTable whose viewport height is capped at a given number of rows and which never selects
     * empty cells.
     */
    private static final class CharacterTable extends JTable {
        private final int rowCount;

        /**
         * Creates a new {@link CharacterTable} instance.
         */
        public CharacterTable(TableModel dm, int rowCount) {
            super(dm);
            this.rowCount = rowCount;
        }

        public Dimension getPreferredScrollableViewportSize() {
            Dimension preferredSize = super.getPreferredScrollableViewportSize();

            if (preferredSize == null) {
                return null;
            }

            Insets insets = getInsets();
            int dy = insets.top + insets.bottom;
            // Height is the capped row count times the row height plus insets: 4 rows of 32 with
            // no insets give 128, and a table of 2 rows capped at 4 gives 64.
            preferredSize.height = Math.min(rowCount, getRowCount()) * getRowHeight() + dy;

            return preferredSize;
        }

        public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
            // Cells whose value is null are left unselected, so neither the mouse nor keyboard
            // navigation can land on them.
            if (getValueAt(rowIndex, columnIndex) != null) {
                super.changeSelection(rowIndex, columnIndex, toggle, extend);
            }
        }
    }

    private static class FontRenderer extends DefaultTableCellRenderer {
        /**
         * Creates a new {@link FontRenderer} instance.
         */
        public FontRenderer() {
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Symbol symbol = (Symbol) value;
            // The symbol becomes its text; a null cell renders empty.
            String str = (symbol != null) ? Symbol.newString(symbol.getCharacter()) : null;
            Component result = super.getTableCellRendererComponent(table, str, isSelected, hasFocus, row, column);

            // The superclass applies the table's font; only when that family differs is it
            // replaced by the symbol's family at 18 points, so a symbol in the table's own family
            // keeps the table's size.
            if ((symbol != null) && !result.getFont().getFamily().equals(symbol.getFontFamily())) {
                result.setFont(new Font(symbol.getFontFamily(), Font.PLAIN, DEFAULT_FONT_SIZE));
            }

            return result;
        }
    }

    private static class ScrollHandler implements ListSelectionListener {
        private JTable table;

        /**
         * Creates a new {@link ScrollHandler} instance.
         */
        public ScrollHandler(JTable table) {
            this.table = table;
        }

        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }

            // Scrolling needs both a selected row and column, since either model alone does not
            // name a cell.
            if ((table.getSelectedRow() != -1) && (table.getSelectedColumn() != -1)) {
                scrollToSelcetion(table);
            }
        }
    }

    private static class FocusHandler extends FocusAdapter {
        public void focusGained(FocusEvent e) {
            // Selecting all text on focus lets typing replace the whole hex code.
            if (e.getComponent() instanceof JTextComponent) {
                ((JTextComponent) e.getComponent()).selectAll();
            }
        }
    }

    private static class UnicodeBlockRenderer implements ListCellRenderer {
        private final ListCellRenderer delegate;

        /**
         * Creates a new {@link UnicodeBlockRenderer} instance.
         */
        public UnicodeBlockRenderer(ListCellRenderer delegate) {
            this.delegate = delegate;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The combo holds UnicodeBlock values; the delegate receives the name
            // UnicodeBlockNames gives each one, so the default look is kept.
            return delegate.getListCellRendererComponent(list, UnicodeBlockNames.lookupName((UnicodeBlock) value), index, isSelected, cellHasFocus);
        }
    }
}
