package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Class implements 'Copy As' action.
 */
public class CopyAsAction extends MAction
{
	private static final long serialVersionUID = -8947413609081436565L;

	private MolPanel molPanel;


	/**
	 * Creates an instance of the action using the provided string.
	 */
	public CopyAsAction( ResourceBundle rc, MolPanel p )
	{
	    // The key "copyAs" must exist in the bundle; the accelerator is the command modifier plus
	    // K.
	    super( "copyAs", rc.getString( "copyAs" ), SwingUtil.getCommandKeyStroke( KeyEvent.VK_K ) );
	    // Every invocation is forwarded to this panel, so it must not be null when the action
	    // fires.
	    molPanel = p;
	}


	/**
	 * Perform action with assigned MolPanel.
	 */
	@Override
	protected void doAction( ActionEvent ev )
	{ molPanel.doCopyAs(); }
}
