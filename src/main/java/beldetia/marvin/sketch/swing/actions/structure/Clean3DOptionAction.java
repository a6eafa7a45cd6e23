/*
 * Radio item for one clean-3D option string, whose value is meant to be one of the entries from
 * getValues. propertyChanged selects it when that string equals the panel's current options, and
 * triggering it stores the string on the panel.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action for changing clean3D options
 */
public class Clean3DOptionAction extends AbstractPropertyAction implements EnumeratedAction<String> {

    private static final String CLEAN3D_OPTS = "clean3dOpts";
    
    private String value;
    
    public Clean3DOptionAction() {
        super(CLEAN3D_OPTS);
        AbstractExtendedAction.setRadio(this, true);
    }
    
    @Override
    public String[] getValues() {
        // These option strings reach the panel unchanged through setClean3dOpts.
        return new String[] {"S{fast}", 
                "S{fine}[prehydrogenize]", 
                "S{fine}", 
                "c31o1S{fine}", 
                "c2o1"};
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
    
    @Override
    protected void propertyChanged() {
        // Calls equals on value, so setValue must run before the first property change or this
        // throws.
        AbstractExtendedAction.setSelected(this, value.equals(getPanel().getClean3dOpts()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().setClean3dOpts(value);
    }
}
