package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Class implements 'Copy As OLE' action.
 */
public class CopyAsOLEAction extends MAction
{
	private static final long serialVersionUID = -2474189542416246017L;

	private MolPanel molPanel;


	/**
	 * Creates an instance of the action using the provided string.
	 */
	public CopyAsOLEAction( ResourceBundle rc, MolPanel p )
	{
	    // The key "copyAsOLE" must exist in the bundle; the accelerator is the command modifier
	    // plus D.
	    super("copyAsOLE", rc.getString("copyAsOLE"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_D));
	    // Every invocation is forwarded to this panel, so it must not be null when the action
	    // fires.
	    molPanel = p;
	}


	/**
	 * Perform action with assigned MolPanel.
	 */
	@Override
	protected void doAction( ActionEvent ev )
	{ molPanel.doCopyAsOLEDirect(); }
}
