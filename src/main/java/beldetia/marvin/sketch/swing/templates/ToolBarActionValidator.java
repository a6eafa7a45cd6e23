/*
 * Walks every template set in the library depth-first and, according to the given Properties,
 * appends templates to the presentation model's toolbar. A set whose library location names a set
 * with the same name is added when "<name>.toolbar" parses as true. For any other set, a
 * "<parent>.extratoolbar.<name>" key, if present, names a set inside the parent whose templates
 * are added instead. Each addition is capped by the model's maxTemplateCount and fires a toolbar
 * event, and because the model appends, running validate twice without clearing adds the templates
 * again.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.templates.TemplateSetLocation;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

class ToolBarActionValidator {

	private final TemplateLibrary templateLibrary;
	private TemplatePresentationModel templatePresentationModel;
	private final Properties templateProperties;

	public ToolBarActionValidator(TemplateLibrary templateLibrary, TemplatePresentationModel templatePresentationModel, Properties templateProperties) {
		this.templateLibrary = templateLibrary;
		this.templatePresentationModel = templatePresentationModel;
		this.templateProperties = templateProperties;
	}

	public void validate() {
		ArrayList<TemplateSet> sets = templateLibrary.getTemplateSets();
		Set<String> keys = templateProperties.stringPropertyNames();
		validateToolbarActions(sets, keys);
	}

	private void validateToolbarActions(ArrayList<TemplateSet> templateSets, Set<String> keys) {
		for (TemplateSet templateSet : templateSets) {
			validateToolbarActions(keys, templateSet);
		}
	}

	private void validateToolbarActions(Set<String> keys, TemplateSet templateSet) {
		TemplateSetLocation templateSetLocation = templateLibrary.getTemplateSetLocation(templateSet);
		TemplateSet parentSet = templateSetLocation.getTemplateSet();
		String parentSetName = parentSet.getName();
		if (parentSetName.equals(templateSet.getName())) {
			addTemplatesToParent(keys, templateSet);
		} else {
			addTemplates(keys, templateSet, parentSet);
		}
		// Children are visited after the set itself, so a parent's templates come before its
		// subsets' templates on the toolbar.
		validateToolbarActions(templateSet.getTemplateSets(), keys);
	}

	private void addTemplates(Set<String> keys, TemplateSet templateSet, TemplateSet parentSet) {
		boolean keysArePresent = keys != null;
		// Example: child "Extra" under parent "Rings" is checked against the key
		// "Rings.extratoolbar.Extra". The key's value, not the child itself, picks the set whose
		// templates are added.
		String key = parentSet.getName() + ".extratoolbar." + templateSet.getName();
		if (keysArePresent && keys.contains(key)) {
			String identifier = templateProperties.getProperty(key);
			TemplateSet templates = parentSet.getTemplateSet(identifier);
			addTemplatesToToolBar(templates);
		}
	}

	private void addTemplatesToParent(Set<String> keys, TemplateSet templateSet) {

		boolean keysArePresent = keys != null;
		String key = templateSet.getName() + ".toolbar";
		String rawPropertyValue = templateProperties.getProperty(key);
		// Boolean.parseBoolean returns false for null and for anything other than a
		// case-insensitive "true". So "Rings.toolbar=TRUE" adds Rings, while a missing key or
		// "yes" leaves it off the toolbar.
		boolean propertyValue = Boolean.parseBoolean(rawPropertyValue);
		if (keysArePresent && keys.contains(key) && propertyValue) {
			addTemplatesToToolBar(templateSet);
		}
	}

	private void addTemplatesToToolBar(TemplateSet templateSet) {
		int maxTemplateCount = templatePresentationModel.getMaxTemplateCount();
		ArrayList<Template> templates = templateSet.getTemplates(maxTemplateCount);

		templatePresentationModel.addToolbarTemplates(templates);
	}

}
