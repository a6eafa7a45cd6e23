/*
 * Supplies the property editor with per-key renderers, per-key editors and label and help text for
 * the reserved homology atom properties. The public constructor passes true, so the superclass
 * fills its item properties, renderer cache and editor cache from the three overrides here.
 * Renderers and editors are looked up by property name, and any name missing from a map gets the
 * superclass default text renderer or text-field editor.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.atom;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PresentationChooser;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors.HomologyBranchingAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors.HomologyRingTypeAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors.HomologySaturationAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors.HomologySizeAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.editors.AbstractTextBasedPropertyEditor;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class AtomPropertyPresentationChooser extends PresentationChooser {

    /**
     * Passing true makes the superclass constructor call the three overrides before this
     * constructor's body runs. That is why they build everything in local variables instead of
     * reading instance state.
     */
    public AtomPropertyPresentationChooser() {
        super(true);
    }
    
    /**
     * With false, the superclass starts from an empty Properties and empty maps and never calls
     * the overrides, so a subclass gets no homology presentation.
     */
    protected AtomPropertyPresentationChooser(boolean useDefaultEditorsAndRenderers) {
		super(useDefaultEditorsAndRenderers);
	}

    /**
     * Each custom editor object also serves as the renderer for its key. initializeEditorCache
     * builds a second set of new instances, so rendering and editing the same key never share one
     * component.
     */
    @Override
	protected Map<String, TableCellRenderer> initializeRendererCache() {
		Map<String, TableCellRenderer> rendererCache = new HashMap<String, TableCellRenderer>();

		rendererCache.put("BRANCHING", new HomologyBranchingAtomPropertyEditor());
		rendererCache.put("RINGTYPE", new HomologyRingTypeAtomPropertyEditor());
		rendererCache.put("SATURATION", new HomologySaturationAtomPropertyEditor());
		rendererCache.put("SIZE", new HomologySizeAtomPropertyEditor());
		// DTCOUNT and TEXTNOTES use an anonymous text-based editor whose isValid checks the string
		// against the matching homology property type. A null value is treated as the empty
		// string.
		rendererCache.put("DTCOUNT", new AbstractTextBasedPropertyEditor() {
			@Override
			protected boolean isValid(String value) {
				return HomologyPropertyTypes.DeuteriumTritium.isValidPropertyString(value == null ? "" : value);
			}
		});
		rendererCache.put("TEXTNOTES", new AbstractTextBasedPropertyEditor() {
			@Override
			protected boolean isValid(String value) {
				return HomologyPropertyTypes.Textnotes.isValidPropertyString(value == null ? "" : value);
			}
		});

		return rendererCache;
	}

	/**
	 * Holds the same six keys as the renderer map. A key added to only one map would get a custom
	 * renderer with the default text-field editor, or the reverse.
	 */
	@Override
	protected Map<String, TableCellEditor> initializeEditorCache() {
		Map<String, TableCellEditor> editorCache = new HashMap<String, TableCellEditor>();

		editorCache.put("BRANCHING", new HomologyBranchingAtomPropertyEditor());
		editorCache.put("RINGTYPE", new HomologyRingTypeAtomPropertyEditor());
		editorCache.put("SATURATION", new HomologySaturationAtomPropertyEditor());
		editorCache.put("SIZE", new HomologySizeAtomPropertyEditor());
		editorCache.put("DTCOUNT", new AbstractTextBasedPropertyEditor() {
			@Override
			protected boolean isValid(String value) {
				return HomologyPropertyTypes.DeuteriumTritium.isValidPropertyString(value == null ? "" : value);
			}
		});
		editorCache.put("TEXTNOTES", new AbstractTextBasedPropertyEditor() {
			@Override
			protected boolean isValid(String value) {
				return HomologyPropertyTypes.Textnotes.isValidPropertyString(value == null ? "" : value);
			}
		});

		return editorCache;
	}

	/**
	 * Builds the lookup read by the superclass key renderer and key editor. KEY.reserved set to
	 * true shows the key in bold and moves editing to the value column. KEY.name is the label
	 * shown in place of the raw key, and KEY.help becomes its tooltip.
	 */
	@Override
	protected Properties setUpItemProperties() {
		Properties itemProperties = new Properties();

		// Every reserved homology name is flagged, even one without a .name or .help entry below.
		// Such a key is shown in bold under its raw name with no tooltip.
		String[] propNames = HomologyPropertyTypes.getAllReservedPropertyNames();

		for (int i = 0; i < propNames.length; i++) {
			itemProperties.setProperty(propNames[i] + ".reserved", "true");
		}

		// Display labels exist only for these six keys. Other keys that are not reserved keep
		// their raw text, which is also used as their tooltip.
		itemProperties.setProperty("BRANCHING.name", "Branching");
		itemProperties.setProperty("RINGTYPE.name", "Ring Type");
		itemProperties.setProperty("SATURATION.name", "Saturation");
		itemProperties.setProperty("SIZE.name", "Size");
		itemProperties.setProperty("DTCOUNT.name", "Deuterium or Tritium Count");
		itemProperties.setProperty("TEXTNOTES.name", "Additional Text Notes");

		// HTML so the tooltip can break lines; "&nbsp" indents each listed value.
		itemProperties.setProperty("BRANCHING.help", "<html><body>Branching property" + "<BR>" + "Values:<br>&nbsp branched <br>&nbsp straight" + "</body></html>");
		// Like its neighbours, this help text is HTML so the tooltip can break lines; the "&nbsp"
		// before each listed value indents it.
		itemProperties.setProperty("RINGTYPE.help", "<html><body>Ring Type property" + " <br>" + "Values:<br>&nbsp multicyclic <br>&nbsp monocyclic" + "</body></html>");
		itemProperties.setProperty("SATURATION.help", "<html><body>Saturation property" + "<BR>" + "Values:<br>&nbsp saturated <br>&nbsp unsaturated" + "</body></html>");
		itemProperties.setProperty(
				"SIZE.help",
				"<html><body>Size property" + "<BR>" + "Specifies the number of carbon atoms.<br>" + "Values: low (1-6), mid (7-10), high (11-)"
						+ "<br>Multiple selections are possible</body></html>");
		itemProperties.setProperty(
				"DTCOUNT.help",
				"<html><body>Deuterium or Tritium Count property<br>" + "Text format:D&lt;number range&gt and/or T&lt;number range&gt<br>" + "e.g. D1-4T3" + "</body></html>");
		itemProperties.setProperty(
				"TEXTNOTES.help",
				"<html><body>Additional Text Notes property" + "<br>" + "Text format: Letters denoting different parameters followed by number ranges. " + "<br>"
						+ " These entries are separated by commas (,). Specification of attachment atom type is also possible."
						+ "<br>Possible parameters: <dl><dt><b>E</b></dt><dd>Number of double bonds</dd>"
						+ "<dt><b>Y</b></dt><dd>Number of triple bonds</dd>" + "<dt><b>C</b></dt><dd>Number of carbon atoms</dd>"
						+ "<dt><b>Hetero atom symbol</b></dt><dd>Number of occurrences of a particular heteroatom</dd>"
						+ "<dt><b>X</b></dt><dd>Number of occurrences of heteroatoms  not defined otherwise</dd>"
						+ "<dt><b>Q</b></dt><dd>Number of occurrences of heteroatoms including defined ones as well</dd>"
						+ "<dt><b>HAL</b></dt><dd>Number of occurrences of halogen atoms (e.g., HAL1-5)</dd>"
						+ "<dt><b>NR</b></dt><dd>Number of rings in a ring system</dd>" + "<dt><b>RA</b></dt><dd>Number of atoms in a ring system</dd>"
						+ "<dt><b>&gt;atomic symbol</b></dt><dd>Presence of one attachment to the specified atom</dd>"
						+ "<dt><b>&gt&gt;atomic symbol</b></dt><dd>Presence of more than one attachment <br>to the specified atom</dd></dl> e.g N1-3,NR4,E1-2,&gt&gt;C"
						+ "</body></html>");
		
		// The caller stores this as the superclass itemProperties, which the key renderer and key
		// editor consult on every cell.
		return itemProperties;
	}
}
