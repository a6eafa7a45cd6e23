/*
 * Chooses table cell renderers and editors for molecule property values by context id, which is
 * the MProp type name the table reports for a row, or ARRAY_ID. Both caches map the type names of
 * string, integer, double and boolean props to an instance of the matching editor, and that editor
 * also serves as the renderer. The type names are read from throwaway props, so the keys match
 * what getPropType returns at run time. The editor lookup then drops any editor that isn't one of
 * these.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PresentationChooser;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors.AbstractMPropEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors.MBooleanPropEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors.MDoublePropEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors.MIntegerPropEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors.MStringPropEditor;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MStringProp;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class MoleculePropertyPresentationChooser extends PresentationChooser {

	/** Context id of arrays and collections; an array's type name is that of its single-value element. */
	static final String ARRAY_ID = "array";

	public MoleculePropertyPresentationChooser() {
		super(true);
	}

	public MoleculePropertyPresentationChooser(boolean useDefaultEditorsAndRenderers) {
		super(useDefaultEditorsAndRenderers);
	}

	@Override
	protected Properties setUpItemProperties() {
		// An empty Properties, so no item properties are configured for this chooser.
		return new Properties();
	}

	@Override
	protected Map<String, TableCellRenderer> initializeRendererCache() {
		Map<String,TableCellRenderer> cache = new HashMap<String,TableCellRenderer>();
		cache.put(new MStringProp("").getPropType(), new MStringPropEditor());
		cache.put(new MIntegerProp(0).getPropType(), new MIntegerPropEditor());
		// The "0.0" argument only serves to build a prop whose type name can be read; its value is
		// never used.
		cache.put(new MDoubleProp("0.0").getPropType(), new MDoublePropEditor());
		cache.put(new MBooleanProp(false).getPropType(), new MBooleanPropEditor());
		return cache;
	}

	@Override
	protected Map<String, TableCellEditor> initializeEditorCache() {
		Map<String,TableCellEditor> cache = new HashMap<String,TableCellEditor>();
		cache.put(new MStringProp("").getPropType(), new MStringPropEditor());
		cache.put(new MIntegerProp(0).getPropType(), new MIntegerPropEditor());
		cache.put(new MDoubleProp("0.0").getPropType(), new MDoublePropEditor());
		cache.put(new MBooleanProp(false).getPropType(), new MBooleanPropEditor());
		return cache;
	}

	@Override
	public TableCellEditor getPropertyValueEditor(String contextId) {
		// Only the types above are edited. Any other value, such as an array or a molecule, is
		// shown but not edited: the default text editor would store a String in its place.
		TableCellEditor editor = super.getPropertyValueEditor(contextId);
		// Any editor that is not an AbstractMPropEditor, and a null from the superclass, both
		// yield null here.
		return editor instanceof AbstractMPropEditor ? editor : null;
	}

}
