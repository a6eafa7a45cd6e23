package beldetia.marvin.sketch.swing.modules.propertyeditor;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Abstract class responsible for choosing renderers and editors for a PropertyEditorTable instance.
 * Extended classes should override methods <code>setUpItemProperties</code>,<code>initializeRendererCache</code>,
 * <code>initializeEditorCache</code>, and call the constructor <code>PresentationChooser (true)</code> to assign a suitable set of textual explanations to available client
 * side properties, with read-only properties having entries ending with .reserved set to true. An extended class also has to
 * initialize itemProperties and editorCache and rendererCache in the overriding initializeRendererCache and initializeEditorCache methods.
 * If no initialization is needed then constructor PresentationChooser (false) should be used.
 */

public abstract class PresentationChooser {
	
	/**
	 * Shared by every chooser and table, and returned for any context id without its own cache
	 * entry.
	 */
	private static final TableCellEditor defaultEditor = new DefaultCellEditor(new JTextField());
	private static final TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
	private Map<String, TableCellRenderer> rendererCache;
	private Map<String, TableCellEditor> editorCache;
	private Properties itemProperties;

	/**Constructor for a  PresentationChooser
	 * @param useDefaultEditorsAndRenderers Boolean value indicating whether to use default editors and renderers for property rows or not*/
	public PresentationChooser(boolean useDefaultEditorsAndRenderers) {
		// These overrides run from this constructor, before subclass fields are initialized, so
		// they may use only locals. With true they must not return null, because the lookups and
		// renderers below use the results directly.
		if (useDefaultEditorsAndRenderers) {
			itemProperties = setUpItemProperties();
			rendererCache = initializeRendererCache();
			editorCache = initializeEditorCache();
		} else {
			itemProperties = new Properties();
			rendererCache = new HashMap<>();
			editorCache = new HashMap<>();
		}
	}

	/**
	 * Method to initialize renderer - map associations for property keys. Used only if <code>PresentationChooser(true)</code> constructor was called.
	 * @return The map
	 */
	protected abstract Map<String, TableCellRenderer> initializeRendererCache();

	/**
	 * Method to initialize editor - map associations for property keys. Used only if <code>PresentationChooser(true)</code> constructor was called.
	 * @return The map
	 */
	protected abstract Map<String, TableCellEditor> initializeEditorCache();

	/**
	 * Method setting up value - meaning pairs for property keys. Used only if <code>PresentationChooser(true)</code> constructor was called.
	 * Pairs are saved with .name suffix on property key, and values true/false assigned with .reserved suffix on the property key.
	 * @return The property set
	 */
	protected abstract Properties setUpItemProperties();
	

	/**
	 * Defines default renderer for rows of a PropertyEditorTable  which has keys as elements.
	 */
	protected TableCellRenderer propertyKeyRenderer = new DefaultTableCellRenderer() {

		private static final long serialVersionUID = 7670688331831470559L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Reserved keys, marked by "<key>.reserved" set to "true", show in bold with their
			// ".name" text or else the key itself. Their ".help" text becomes the tooltip, and
			// absent help means no tooltip.
			if (value != null && Boolean.parseBoolean(itemProperties.getProperty(value.toString() + ".reserved", "false"))) {
				label.setEnabled(true);
				label.setText("<html><b>" + itemProperties.getProperty(value.toString() + ".name", value.toString()) + "</b></html>");
				label.setToolTipText(itemProperties.getProperty(value.toString() + ".help"));
			} else if (row + 1 == table.getRowCount() && value == null) {
				label.setText("<Type new property name here>");
				label.setToolTipText("Add new property");
				label.setEnabled(false);
			} else {
				label.setEnabled(true);
				// The tooltip repeats the key so truncated names can be read in full.
				label.setToolTipText(label.getText());
			}
			return label;
		}
	};
	
	/**
	 * Defines default editor for editing property keys (String element).
	 */
	protected TableCellEditor propertyKeyEditor = new DefaultCellEditor(new JTextField()) {

		private static final long serialVersionUID = -4304165453900672710L;

		@Override
		public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column) {
			if (value != null && Boolean.parseBoolean(itemProperties.getProperty(value.toString() + ".reserved", "false"))) {
				// reserved keys are not editable, move editing to the value column
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						table.editCellAt(row, 1);
					}
				});
				// A null component makes JTable abandon editing the key cell.
				return null;
			}
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	};

	/**
	 * Method returning the renderer used for properties keys.
	 * @return the cell renderer used for keys in the property editor table
	 */
	public TableCellRenderer getPropertyKeyRenderer() {
		return propertyKeyRenderer;
	}

	/**
	 * Method returning the editor used for editing properties keys.
	 * @return the cell editor used for editing keys in the property editor table
	 */

	public TableCellEditor getPropertyKeyEditor() {
		return propertyKeyEditor;
	}

	/**
	 * Method returning the editor associated to property keys for editing property values, if available.
	 * Otherwise it returns a default editor.
	 * @param contextId name of the context in the table
	 * @return the cell editor for values
	 */
	
	public TableCellEditor getPropertyValueEditor(String contextId) {
		// containsKey rather than a null check, so a key mapped to null yields null, not the
		// default editor.
		if (editorCache.containsKey(contextId)) {
			return editorCache.get(contextId);
		} else {
			return defaultEditor;
		}
	}

	/**
	 * Method returning the renderer associated to property keys rendering property values, if available.
	 * Otherwise, returns a default renderer.
	 * @param contextId name of the context in the table
	 * @return the cell renderer for values
	 */
	public TableCellRenderer getPropertyValueRenderer(String contextId) {
		if (rendererCache.containsKey(contextId)) {
			return rendererCache.get(contextId);
		} else {
			return defaultRenderer;
		}
	}
}
