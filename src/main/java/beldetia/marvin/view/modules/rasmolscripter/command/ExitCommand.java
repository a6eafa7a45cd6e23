/*
 * Accepts the exit command as a no-op: execute changes nothing, and parsing uses the empty default
 * inherited from the base class.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

/**
 * Handles the <tt>exit</tt> command. It does nothing.
 *
 *
 */

public class ExitCommand extends AbstractCommand {

	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
	}

}
