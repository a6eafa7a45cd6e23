/*
 * Runs an AlignCommand for one alignment picked from the full AlignCommand.Alignment enumeration,
 * with the chosen value stored by setValue and read back when the action fires.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.AlignCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.uif.action.manager.EnumeratedAction;

import java.awt.event.ActionEvent;

public class AlignAction extends AbstractAlignAndDistributeAction implements EnumeratedAction<AlignCommand.Alignment> {

	private static final long serialVersionUID = -6437295388869736236L;
	private AlignCommand.Alignment cmd;
	
	public AlignAction(){
		super();
		
		putValue("DisabledActionVisibleInPopup", Boolean.FALSE);
	}
	
	public AlignCommand.Alignment[] getValues() {
		return AlignCommand.Alignment.values();
	}

	public void setValue(AlignCommand.Alignment value) {
		cmd = value;
		
	}

	public void actionPerformed(ActionEvent e) {
		// Uses whatever setValue last stored; until the first call, cmd is still null and is
		// passed on unchanged.
		RunnableSketchCommand command = new AlignCommand(cmd) ;
		getPanel().execute(command );
		
	}
	

}
