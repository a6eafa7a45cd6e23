/*
 * Sets the absolute stereo flag through an AbsoluteStereoCommand with true, the counterpart of the
 * removing action that passes false. Change events of type 0 re-check canSetAbsStereo(true), and
 * other types leave the enabled state alone. The popup entry follows StructureActionUtil and
 * ignores the given context.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.AbsoluteStereoCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for setting the absolute stereo flag. 
 */
public class SetAbsoluteStereoAction extends AbstractContextAction implements PopupActionProvider {

    public SetAbsoluteStereoAction() {        
    }        

    
    public SetAbsoluteStereoAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
    	if (e.getType() == 0) {
            boolean canSetAbsStereo = getPanel().getEditor().getContext().canSetAbsStereo(true);
            setEnabled(canSetAbsStereo);
        }
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	AbsoluteStereoCommand cmd = new AbsoluteStereoCommand(true);
		this.getPanel().execute(cmd);
    }

    @Override
	public Action createLocalInstance(Context ignored) {
        return StructureActionUtil.createLocalInstance(this, this.getEditor());
    }

   
}
