/*
 * Toggle action that keeps the panel's valence-property visibility in step with its own selection.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ValencePropertiesVisibleAction extends ToggleButtonAction {

    /**
     * Used as both the command name and the resource key for the label.
     */
    private static final String ID = "valencePropertiesVisible";

    private static final long serialVersionUID = -3849965132865038322L;

    private final MolPanel molPanel;

    public ValencePropertiesVisibleAction(final ResourceBundle rc,
                                          final MolPanel p) {
        super(ID, rc.getString(ID));
        molPanel = p;
        // Copies the panel's current state so the toggle starts out matching it.
        setSelected(molPanel.isValencePropertyVisible());
    }

    @Override
    protected void doAction(ActionEvent ev) {
        // Pushes the selection into the panel instead of flipping the panel's flag.
        molPanel.setValencePropertyVisible(isSelected());
    }

}
