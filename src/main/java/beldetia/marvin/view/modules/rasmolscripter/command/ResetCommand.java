/*
 * Clears the accumulated view by resetting the shared base transform to identity; nothing is sent
 * to the executor.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

/**
 * Handles the initialization <tt>reset</tt> command.
 *
 *
 */

public class ResetCommand extends AbstractCommand {

	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		baseTransform.setIdentity();
	}

}
