/*
 * Builds read-only Swing tables that list licenses, one row per license across nine text columns,
 * and tints the expiration cells of licenses that have run out or are close to it. Each create
 * method makes a fresh table with createOverviewTable, keeps it in a field and fills it through
 * updateLicenseOverviewTable(Collection, JTable). The matching update methods refill that stored
 * table, so the create call has to come first. Cell colours live in ColouredDefaultTableModel,
 * keyed by row and column; they are cleared and rebuilt on every refill and read back by
 * ColouredMultiLineCellRenderer when a cell is painted. setCustomLicenseState rewrites only the
 * Status column of the rows already present.
 */
package beldetia.license;

import beldetia.common.util.Pair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class LicenseDescriptionGUIFactory {

    /**
     * Header order must match the order in which getRowVector adds values, because the code
     * addresses columns by index: 1 Status, 4 Expiration Date, 5 Support Expiration Date, 6
     * Restriction.
     */
    String[] columnNames = {
        "Software",
        "Status",
        "License Term",
        "Licensee",
        "Expiration Date",
        "Support Expiration Date",
        "Restriction",
        "Number of Users",
        "Comment"
    };

    private Font baseFont;
    private JTable licenseTable, licenseOverviewTable, installOverviewTable;
    private long time = 0;

    public LicenseDescriptionGUIFactory(Font baseFont) {
        this.baseFont = baseFont;
    }

    /**
     * Each call replaces the stored licenseTable, so a later updateLicenseTable refills only the
     * most recently created table.
     */
    public JTable createLicenseTable(String product) {
        licenseTable = createOverviewTable();

        Collection<License> licenses = LicenseProvider.getAvailableLicenses(product);
        updateLicenseOverviewTable(licenses, licenseTable);

        return licenseTable;
    }

    /**
     * Needs createLicenseTable to have run first, since it refills the stored licenseTable rather
     * than creating one.
     */
    public void updateLicenseTable(String product) {
        Collection<License> licenses = LicenseProvider.getAvailableLicenses(product);
        updateLicenseOverviewTable(licenses, licenseTable);
    }

    /**
     * Filled through the no-argument update, which takes every license from
     * LicenseProvider.getAvailableLicenses() with no product filter.
     */
    public JTable createLicenseOverviewTable() {
        licenseOverviewTable = createOverviewTable();
        updateLicenseOverviewTable();

        return licenseOverviewTable;
    }

    public JTable createInstallOverviewTable(Collection<License> installedLicenses) {
        installOverviewTable = createOverviewTable();
        updateLicenseOverviewTable(installedLicenses, installOverviewTable);

        return installOverviewTable;
    }

    @SuppressWarnings("serial")
    private JTable createOverviewTable() {
        JTable overviewTable = new JTable();

        // Every column reports String.class, so the String renderer registered below handles all
        // nine columns, and no cell can be edited.
        DefaultTableModel tmodel = new ColouredDefaultTableModel() {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false; // readonly tables by default
            }

            @Override
            public Class getColumnClass(int columnIndex) {
                return String.class;
            }
        };
        tmodel.setColumnIdentifiers(columnNames);
        overviewTable.setModel(tmodel);

        overviewTable.setFont(baseFont);
        // Widths are set by column index (0 Software, 1 Status, 6 Restriction); the other columns
        // keep the default width.
        overviewTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        overviewTable.getColumnModel().getColumn(1).setPreferredWidth(40);
        overviewTable.getColumnModel().getColumn(6).setPreferredWidth(200);
        overviewTable.setDefaultRenderer(String.class, new ColouredMultiLineCellRenderer());
        // Triple row height leaves room for the wrapped text drawn by the multi-line renderer.
        overviewTable.setRowHeight(overviewTable.getRowHeight() * 3);

        return overviewTable;
    }

    /**
     * Values are added in the same order as columnNames; the last one is read through the generic
     * field lookup under "Comment".
     */
    private Vector<String> getRowVector(License lic) {
        //Adding new table row:
        Vector<String> v = new Vector<String>();
        v.addElement(lic.getSoftware());
        v.addElement(lic.getValidationState().getText());
        v.addElement(lic.getLicenseTerm());
        v.addElement(lic.getLicensee());
        v.addElement(lic.getExpirationDate());
        v.addElement(lic.getSupportExpirationDate());
        v.addElement(lic.getRestrictions());
        v.addElement(lic.getLicensedUnitCount());
        v.addElement(lic.getFieldValue("Comment"));
        return v;

    }

    public void updateLicenseOverviewTable() {
        updateLicenseOverviewTable(LicenseProvider.getAvailableLicenses(), licenseOverviewTable);
    }

    /**
     * Rebuilds the table's rows from scratch: the data vector and the colour map are emptied, then
     * each license becomes one row, and its colours are set by that row's index. The support
     * column turns red when its date text sorts before today's date formatted as yyyy-MM-dd; this
     * string comparison follows calendar order only when the stored text uses the same zero-padded
     * year-month-day form. The expiration column is red for EXPIRED, yellow for ABOUT_TO_EXPIRE
     * and white for any other state. The table's model must be a ColouredDefaultTableModel, or the
     * cast fails.
     */
    public void updateLicenseOverviewTable(Collection<License> licenses, JTable table) {
        ColouredDefaultTableModel model = (ColouredDefaultTableModel) table.getModel();
        // Editing the data vector directly fires no model events, which is why the method ends
        // with revalidate and repaint.
        model.getDataVector().clear();
        time = System.currentTimeMillis();
        // Colours are keyed by row index, so entries left over from the previous fill would tint
        // whatever new row lands at the same index.
        model.clearColurings();
        for (License lic : licenses) {
            Vector<String> licenseData = getRowVector(lic);
            model.getDataVector().add(licenseData);
            String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String supportExpirationDate = lic.getSupportExpirationDate();
            // The row just appended is the last one, so its index is rowCount minus one; for the
            // third license this is 2.
            int currentRow = model.getRowCount() - 1;
            // column 5: support expiration date, column 4: expiration date
            if (supportExpirationDate.compareTo(currentDate) < 0) {
                model.setBackgroundColor(currentRow, 5, ColouredDefaultTableModel.ERROR_COLOR);
            }
            if (lic.getValidationState() == LicenseValidationState.EXPIRED) {
                model.setBackgroundColor(currentRow, 4, ColouredDefaultTableModel.ERROR_COLOR);
            } else if (lic.getValidationState() == LicenseValidationState.ABOUT_TO_EXPIRE) {
                model.setBackgroundColor(currentRow, 4, ColouredDefaultTableModel.SOON_TO_BE_EXPIRED);
            }
        }
        table.setModel(model);
        table.revalidate();
        table.repaint();
    }

    /**
     * Overwrites column 1 of every current row with the given text and leaves the colours
     * untouched; the next refill restores each license's own state text.
     */
    public void setCustomLicenseState(JTable table, String state) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        Vector rows = model.getDataVector();
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            // Rows that are not vectors are left as they are.
            if (row instanceof Vector) {
                Vector rowVector = (Vector) row;
                // column 1 holds the validation state
                rowVector.remove(1);
                rowVector.add(1, state);
            }
        }
        table.setModel(model);
        table.revalidate();
        table.repaint();
    }

    /**
     * One JTextArea instance is reused for every cell, so each call resets both the text and the
     * background; null values show as empty text. The isSelected and hasFocus flags are not used,
     * so selected rows keep the model's colours.
     */
    private class ColouredMultiLineCellRenderer extends JTextArea implements TableCellRenderer {

        public ColouredMultiLineCellRenderer() {
            this.setLineWrap(true);
            this.setWrapStyleWord(true);
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            setText((value == null) ? "" : value.toString());
            ColouredDefaultTableModel model = (ColouredDefaultTableModel) table.getModel();
            setBackground(model.getBackgroundColor(row, column));
            return this;
        }
    }

    /**
     * Keeps per-cell backgrounds beside the table data. The map does not follow row insertions or
     * removals, so callers reset it with clearColurings whenever the rows are rebuilt.
     */
    private static class ColouredDefaultTableModel extends DefaultTableModel {
        private Map<Pair<Integer, Integer>, Color> coluredCells = new HashMap<Pair<Integer, Integer>, Color>();
        private static final Color ERROR_COLOR = new Color(0xF78181);
        private static final Color SOON_TO_BE_EXPIRED = new Color(0xF7E652);
        private static final Color DEFAULT_COLOR = Color.WHITE;

        public Color getBackgroundColor(int row, int column) {
            Color color = coluredCells.get(new Pair<Integer, Integer>(row, column));
            // Cells without an entry fall back to white.
            return color == null ? DEFAULT_COLOR : color;
        }

        public void setBackgroundColor(int row, int column, Color color) {
            coluredCells.put(new Pair<Integer, Integer>(row, column), color);
        }

        public void clearColurings() {
            coluredCells.clear();
        }
    }
}
