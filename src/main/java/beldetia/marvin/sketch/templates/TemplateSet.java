/*
 * Base for a named group of templates that subclasses supply through getTemplates(int); it may
 * also hold nested sets, and a set whose containsTemplates is false acts as a container that
 * getTemplateSet searches inside. The templates list stays null until setTemplates is called and
 * again after unload, and setBehaviour pushes a cleaning behaviour down to loaded templates and
 * nested sets.
 */
package beldetia.marvin.sketch.templates;

import java.util.ArrayList;

public abstract class TemplateSet {

	protected String name;
	protected String location;
	protected String identifier;
	protected String dictionary = "";
	protected int behaviour;
	protected boolean containsTemplates = true;
	protected boolean editable = false;
	/**
	 * Null means not loaded yet or unloaded.
	 */
	protected ArrayList<Template> templates = null;
	protected ArrayList<TemplateSet> templateSets = new ArrayList<TemplateSet>();
	
	public TemplateSet(String identifier) {
		this(identifier, 0);
	}

	public TemplateSet(String identifier, int behaviour) {
		this.identifier = identifier;
		this.behaviour = behaviour;
	}

	public String getIdentifier() {
		return identifier;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isContainsTemplates() {
		return containsTemplates;
	}

	public void setContainsTemplates(boolean containsTemplates) {
		this.containsTemplates = containsTemplates;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Returns all templates of the template set
	 * @return templates of the template set
	 */
	public ArrayList<Template> getTemplates() {
		// Integer.MAX_VALUE asks the subclass for every template it has.
		return getTemplates(Integer.MAX_VALUE);
	}
	
	public abstract ArrayList<Template> getTemplates(int maxCount);	

	public ArrayList<TemplateSet> getTemplateSets() {
		return templateSets;
	}

	/**
	 * Returns a TemplateSet with the given location.
	 * @param loc
	 * @return A TemplateSet with the given location or null.
	 */
	public TemplateSet getTemplateSet(String loc) {
		// Depth-first: a container's nested sets are searched before its own location is compared,
		// and loc must not be null.
		for (TemplateSet set : templateSets) { // nested template sets are supported!
			if (!set.containsTemplates) {
				TemplateSet subset = set.getTemplateSet(loc);
				if (subset != null) {
					return subset;
				}
			}
			if (loc.equals(set.getLocation())) {
				return set;
			}
		}
		return null;
	}

	public void setTemplates(ArrayList<Template> templates) {
		this.templates = templates;
	}

	public void setTemplateSets(ArrayList<TemplateSet> templateSets) {
		this.templateSets = templateSets;
	}	

	@Override
	public String toString() {
		return getName();
	}

	public void unload() {
		this.templates = null;
	}
	
	public int getBehaviour() {
		return behaviour;
	}
	
	/**
	 * Recurses into nested sets so the whole subtree gets the value; templates not yet loaded are
	 * left untouched.
	 */
	public void setBehaviour(int behaviour) {
		this.behaviour = behaviour;
		if (templates != null) {
			for (Template t : templates) {
				t.setBehaviour(behaviour);
			}
		}
		if (templateSets != null) {
			for (TemplateSet set : templateSets) {
				set.setBehaviour(behaviour);
			}
		}
	}

	public String getDictionary() {
		return dictionary;
	}

	public void setDictionary(String dictionary) {
		this.dictionary = dictionary;
	}
}
