/*
 * Runs a DistributeCommand for one of four distribution modes, using the int that setValue stored,
 * when the action fires.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.DistributeCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.uif.action.manager.EnumeratedAction;

import java.awt.event.ActionEvent;

public class DistributeAction extends AbstractAlignAndDistributeAction implements EnumeratedAction<Integer> {

	private static final long serialVersionUID = 6951986932044488139L;
	
	private int cmd;
	
	public DistributeAction(){
		
		putValue("DisabledActionVisibleInPopup", Boolean.FALSE);
	}

	public Integer[] getValues() {
		Integer[] values = {HDISTRIBUTE, VDISTRIBUTE, HALIGN_AND_DISTRIBUTE, VALIGN_AND_DISTRIBUTE};
		return values;
	}

	/**
	 * Unboxing the Integer means a null value throws NullPointerException; until the first call,
	 * cmd stays 0.
	 */
	public void setValue(Integer value) {
		this.cmd = value;
		
	}

	public void actionPerformed(ActionEvent e) {
		RunnableSketchCommand command = new DistributeCommand(cmd);
		getPanel().execute(command );
		
	}
	

}
