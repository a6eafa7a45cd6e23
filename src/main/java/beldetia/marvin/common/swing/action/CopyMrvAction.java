package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/** 
 * Copies the current molecule in the panel into clipboard as its MRV representation.
 */
public class CopyMrvAction extends MAction
{

	private static final String ID_COPY_MRV = "copyMRV";
	private static final long serialVersionUID = -6013601351711370070L;
	private MolPanel molPanel;
    
	/**
	 * Copies the current molecule in the panel into clipboard as its MRV representation.
	 *  
	 * @param rc  The {@link ResourceBundle} instance to provide names.
	 */
	public CopyMrvAction(ResourceBundle rc, MolPanel  molPanel) 
	{
		// ID_COPY_MRV is both the action name and the resource key, so the bundle needs a
		// "copyMRV" entry.
		super(ID_COPY_MRV, rc.getString(ID_COPY_MRV));
		this.molPanel = molPanel;
	}
	
	@Override
	protected void doAction( ActionEvent ev ) 
	{
		// Only a ViewPanel can put MRV on the clipboard; for any other MolPanel the action does
		// nothing.
		if (this.molPanel instanceof ViewPanel)
		{
			ViewPanel viewPanel = (ViewPanel)this.molPanel;
			viewPanel.putMoleculeAsMRVToClipboard();
		}
	}

}
