package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.util.ResourceBundle;

/**
 * Class implements 'Contract sGroups' action.
 */
public class ContractSgroupAction extends MAction
{
	private static final long serialVersionUID = 9082050784379966201L;


	/**
	 * Creates an instance of the action using the provided string.
	 */
	public ContractSgroupAction(ResourceBundle rc)
	{
	    // The same key serves as the action name and as the resource lookup, so the bundle must
	    // contain "contractSgroup".
	    super("contractSgroup", rc.getString("contractSgroup"));
	}   
}
