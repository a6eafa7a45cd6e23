/*
 * Resets the base transform to identity and asks the executor to clear the target cell.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

public class ZapCommand extends AbstractCommand {

	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		baseTransform.setIdentity();
		executor.rasmolZap(getTargetCellIndex());
	}

}
