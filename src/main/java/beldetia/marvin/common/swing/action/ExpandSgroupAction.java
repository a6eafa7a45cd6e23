/*
 * An action with the command name and label resource key "expandSgroup"; it adds no event handler
 * of its own.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.util.ResourceBundle;

public class ExpandSgroupAction extends MAction {
    private static final long serialVersionUID = 4625448814340533363L;

    public ExpandSgroupAction(ResourceBundle rc) {
        super("expandSgroup", rc.getString("expandSgroup"));
    }
}
