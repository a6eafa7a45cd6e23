package beldetia.marvin.sketch.swing.modules.propertyeditor.uif;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyContainer;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.editors.PropertyValidationSupport;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A class for editing properties of an object that implements
 * {@link PropertyContainer} interface.
 */
public abstract class AbstractPropertyEditorDialog implements PropertyEditorDialog {


    /**
     * Keys that may stay in the table with a null value without being written back to the target
     * on OK.
     */
    private static final String[] RESERVED_HOMOLOGY_PROPERTIES = HomologyPropertyTypes.getAllReservedPropertyNames();

    private JComponent parent; // TODO WeakReference<V>
    private PropertyContainer targetAccessor;
    private boolean historizableActionHappened;

    /**
     * constructor
     * @param parentComponent
     * @param target
     */
    public AbstractPropertyEditorDialog(JComponent parentComponent, PropertyContainer target) {
        parent = parentComponent;
        targetAccessor = target;
    }

    /**
     *
     * @return true if some action was performed which changes the accessor return values
     * and the property edition is cancelable with the ctrl+z
     */
    public boolean needHistorize() {
        return historizableActionHappened;
    }

    /**
     * {@inheritDoc}
     */
    public void showDialog() {
        if (parent == null) {
            throw new IllegalStateException("The sketch panel has not been set");
        }
        // Building, packing and positioning happen on the calling thread; only making the dialog
        // visible is moved to the event dispatch thread.
        final JDialog component = setUpComponent();
        component.pack();
        component.setLocationRelativeTo(parent);

        Runnable r = new Runnable() {
            public void run() {
                component.setVisible(true);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Creates an empty JTable containing two columns
     * @return an empty JTable containing two generic columns with proper default CellEditors
     */
    protected abstract JTable createTable();

    /**
     * creates the table model by default one column is named "Property key" the other is "Property value"
     * override this if you need diferent column names
     * @return the table model whit two column
     */
    protected DefaultTableModel createTableModel() {
        return new DefaultTableModel(new Object[]{"Property key", "Property value"}, 0);
    }

    /**
     * @return the parent component
     */
    protected JComponent getParentComponent() {
        return parent;
    }

    /**
     * @return the target accessor
     */
    protected PropertyContainer getTargetAccessor() {
        return targetAccessor;
    }

    /**
     * @return the title
     */
    protected abstract String getTitle();


    /**
     * Sets some properties or a set of property categories non-removable.
     * @param table the property table
     */
    protected abstract void setUpReservedProperties(JTable table);

    /**
     * creates a cancel button
     * @param component
     * @return the cancel button
     */
    private JButton createCancelButton(final JDialog component) {
        return new JButton(
                new AbstractAction("Cancel") {
                    public void actionPerformed(ActionEvent e) {
                        component.setVisible(false);
                    }
                }
        );
    }

    /**
     * @return default FormLayout for the dialog
     */
    private FormLayout createComponentLayout() {
        FormLayout layout = new FormLayout(
                "4dlu, fill:min:grow," +    // 1
                        " min, 2dlu, min," +    // 2
                        " fill:min:grow, 4dlu", // 3
                "4dlu, fill:min:grow," +  // 1
                        " 2dlu, min," +         // 2
                        " 4dlu"                 // 3
        );


        // Columns 3 and 5 hold the OK and Cancel buttons; grouping them gives both buttons the
        // same width.
        layout.setColumnGroups(new int[][]{{3, 5}});

        return layout;
    }

    /**
     * creates an OK button
     * @param table
     * @param component
     * @return the OK button
     */
    private JButton createOKButton(final JTable table, final JDialog component) {
        return new JButton(
                new AbstractAction("Ok") {
                    @SuppressWarnings("unchecked")
                    public void actionPerformed(ActionEvent e) {
                        // Commits any in-progress cell edit first, so the value being typed is in
                        // the model before validation and copying.
                        TableCellEditor editor = table.getCellEditor();

                        if (editor != null) {
                            editor.stopCellEditing();
                        }

                        for (int i = 0; i < table.getRowCount(); i++) {
                            CellEditor cellEditor = table.getCellEditor(i, 1);

                            // A single invalid value editor aborts the whole OK action and leaves
                            // the dialog open with the target untouched.
                            if (cellEditor instanceof PropertyValidationSupport
                                    && !((PropertyValidationSupport) cellEditor).isValid()) {
                                return;
                            }
                        }

                        // The table always ends with one blank row for new entries, so a row count
                        // that differs from propertyCount() + 1 means a property was added or
                        // removed.
                        if (targetAccessor.propertyCount() != table.getRowCount() - 1) { //there is always an empty last line
                            historizableActionHappened = true;
                        } else {
                            for (int i = 0; i < table.getRowCount(); i++) {
                                // Rows with a null key or value are skipped in this comparison, so
                                // clearing a value alone does not mark the edit as historizable.
                                if (table.getValueAt(i, 0) != null && table.getValueAt(i, 1) != null &&
                                        !table.getValueAt(i, 1).equals(
                                                targetAccessor.getProperty(
                                                        table.getValueAt(i, 0).toString()))) {
                                    historizableActionHappened = true;
                                }
                            }
                        }

                        // Non-visible properties are never shown in the table, so they are saved
                        // here and restored after the clear; without this, OK would delete them.
                        Map<String, Object> toAddBackProperties = new HashMap<String, Object>();
                        for (NonVisiblePropertyKey gpk : NonVisiblePropertyKey.values()) {
                            Object prop = targetAccessor.getProperty(gpk.toString());
                            if (prop != null) {
                                toAddBackProperties.put(gpk.toString(), prop);
                            }
                        }

                        // The target is rebuilt from the table rather than patched, so removed
                        // rows disappear from the target.
                        targetAccessor.clearProperties();

                        for (String key : toAddBackProperties.keySet()) {
                            targetAccessor.putProperty(key, toAddBackProperties.get(key));
                        }

                        for (int i = 0; i < table.getRowCount(); i++) {
                            Object key = table.getValueAt(i, 0);
                            if (key != null) {
                                Object value = table.getValueAt(i, 1);
                                // A null value is still written for ordinary keys, but a reserved
                                // homology key with a null value is dropped.
                                if (value != null ||
                                        !ArrayUtils.contains(RESERVED_HOMOLOGY_PROPERTIES, key)) {
                                    targetAccessor.putProperty((String) key, value);
                                }
                            }

                        }

                        component.setVisible(false);
                    }
                }
        );
    }

    /**
     * creates a TableModelListener, that listens <code>table</code>'s changes and
     * enables/disables <code>okButton</code>.
     * @param table
     * @param okButton
     * @return the TableModelListener
     */
    private TableModelListener createTableModelListener(final JTable table, final JButton okButton) {
        return new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                boolean valid = true;

                // Stops at the first invalid editor; OK is enabled only when every value-column
                // editor that supports validation reports valid.
                for (int i = 0; i < table.getRowCount() && valid; i++) {
                    CellEditor editor = table.getCellEditor(i, 1);

                    if (editor != null && editor instanceof PropertyValidationSupport) {
                        valid = ((PropertyValidationSupport) editor).isValid();
                    }

                }

                okButton.setEnabled(valid);
            }
        };
    }

    /**
     * creates a WindowListener for listen windowEvents on the dialog
     * @return a WindowListener
     */
    private WindowListener createWindowListener() {
        return new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                parent.requestFocus();
            }
        };
    }

    /**
     * fills the table with targetAccessor properties
     * @param table
     */
    private void fillTable(JTable table) {
        for (Map.Entry<String, Object> entry : targetAccessor.propertySet()) {
            if (!NonVisiblePropertyKey.isNonVisiblePropertyKey(entry.getKey())) {
                ((DefaultTableModel) table.getModel()).addRow(new Object[]{entry.getKey(), entry.getValue()});
            }
        }
    }

    /**
     * Sets up the component
     * @return the dialog that contains the property editor table
     */
    private JDialog setUpComponent() {
        JDialog component;
        // The owner must be a Dialog or a Frame; any other window ancestor makes the Frame cast
        // fail.
        final Window parentWindow = SwingUtilities.getWindowAncestor(parent);
        if (parentWindow instanceof JDialog) {
            component = new JDialog((Dialog) parentWindow);
        } else {
            component = new JDialog((Frame) parentWindow);
        }
        component.addWindowListener(createWindowListener());

        component.setTitle(getTitle());
        component.getContentPane().setLayout(createComponentLayout());
        JTable table = setUpPropertyTable();
        CellConstraints cc = new CellConstraints();

        JScrollPane scroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.getViewport().setBackground(table.getBackground());
        scroll.setMinimumSize(new Dimension(100, 200));

        JButton okButton = createOKButton(table, component);
        JButton cancelButton = createCancelButton(component);

        table.getModel().addTableModelListener(createTableModelListener(table, okButton));

        component.getContentPane().add(scroll, cc.xyw(2, 2, 5));
        component.getContentPane().add(okButton, cc.xy(3, 4));
        component.getContentPane().add(cancelButton, cc.xy(5, 4));
        return component;
    }


    /**
     * sets up the property table
     * @return a table which has the properties in the two columns
     */
    private JTable setUpPropertyTable() {
        JTable table = createTable();
        fillTable(table);
        setUpReservedProperties(table);
        // Order matters: reserved-property setup sees the filled rows, sorting happens before the
        // blank row is added so that row stays last, and the structure-changed event refreshes the
        // view before it.
        sortTableData(table);
        ((DefaultTableModel) table.getModel()).fireTableStructureChanged();
        ((DefaultTableModel) table.getModel()).addRow(new Object[]{null, null});
        return table;
    }

    /**
     * sorts the table
     * @param table
     */
    private void sortTableData(JTable table) {
        // Sorts the model's live data vector in place by key; rows whose keys are not Comparable
        // compare as equal and keep their relative order.
        Vector<Vector> vector = ((DefaultTableModel) table.getModel()).getDataVector();
        Collections.sort(vector, new Comparator<Vector>() {
            public int compare(Vector o1, Vector o2) {
                if (o1.get(0) instanceof Comparable && o2.get(0) instanceof Comparable) {
                    // Assumes all Comparable keys are mutually comparable, for example all
                    // Strings; mixed key types would throw ClassCastException.
                    return ((Comparable) o1.get(0)).compareTo(o2.get(0));
                } else {
                    return 0;
                }
            }
        });
    }
}
