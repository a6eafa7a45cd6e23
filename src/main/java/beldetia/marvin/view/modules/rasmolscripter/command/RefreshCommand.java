/*
 * Pushes the accumulated base transform to the target cell and repaints it, so that earlier
 * rotate, zoom or reset changes become visible.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

public class RefreshCommand extends AbstractCommand {

	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		executor.rasmolSetTransform(getTargetCellIndex(), baseTransform);
		executor.rasmolRepaint(getTargetCellIndex());
	}

}
