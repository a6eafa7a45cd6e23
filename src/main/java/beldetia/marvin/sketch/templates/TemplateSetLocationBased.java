/*
 * Reads templates from its location on the first getTemplates call and caches them, so later
 * maxCount values are ignored. Sets that contain subsets get an empty list, and an editable set
 * marks each loaded template editable.
 */
package beldetia.marvin.sketch.templates;

import java.util.ArrayList;

public class TemplateSetLocationBased extends TemplateSet {

    public TemplateSetLocationBased(String identifier) {
        super(identifier);
    }
    
    public TemplateSetLocationBased(String identifier, int behaviour) {
        super(identifier, behaviour);
    }    

    @Override
	public ArrayList<Template> getTemplates(int maxCount) {        
        if (templates == null) {
            templates = containsTemplates ? TemplateSetLocation.importTemplates(location, maxCount, behaviour) :
                new ArrayList<Template>();
            if (editable) {
                for (Template t : templates) {
                    t.setEditable(editable);
                }
            }
        }
        
        return templates;
    }
}
