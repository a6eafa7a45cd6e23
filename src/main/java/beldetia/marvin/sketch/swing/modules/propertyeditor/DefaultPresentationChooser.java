package beldetia.marvin.sketch.swing.modules.propertyeditor;

import java.util.Map;
import java.util.Properties;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * This is a fallback implementation of the PresentationChooser class. It is used to provide initial functionality of the PropertyEditor Module, so that presentation chooser
 * always exists.
 * 
 */
public class DefaultPresentationChooser extends PresentationChooser {

	/**
	 * Constructor for a DefaultPresentationChooser.
	 */
	public DefaultPresentationChooser() {
		// With false the base constructor uses empty maps and properties, so the null-returning
		// overrides below are never called.
		super(false);
	}

	@Override
	protected Properties setUpItemProperties() {
		return null;
	}

	@Override
	protected Map<String, TableCellRenderer> initializeRendererCache() {
		return null;
	}

	@Override
	protected Map<String, TableCellEditor> initializeEditorCache() {
		return null;
	}

}
