package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Class implements 'Copy As SMILES' action.
 */
public class CopySMILESAction extends MAction
{
	private static final long serialVersionUID = 6213215105553776181L;

	private MolPanel molPanel;


	/**
	 * Creates an instance of the action using the provided string.
	 */
	public CopySMILESAction(ResourceBundle rc, MolPanel p)
	{
	    // The key "copySMILES" must exist in the bundle; the accelerator is the command modifier
	    // plus L.
	    super("copySMILES", rc.getString( "copySMILES" ), SwingUtil.getCommandKeyStroke(KeyEvent.VK_L));
	    // Every invocation is forwarded to this panel, so it must not be null when the action
	    // fires.
	    molPanel = p;
	}


	/**
	 * Perform action with assigned MolPanel.
	 */
	@Override
	protected void doAction(ActionEvent ev)
	{ molPanel.doCopySMILES(); }
}
