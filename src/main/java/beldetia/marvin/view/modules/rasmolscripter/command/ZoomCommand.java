/*
 * Reads a zoom percentage and, on execution, composes a scaling about the rotation center with the
 * shared base transform.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Handles the <tt>zoom <em>%</em></tt> command. It takes a zoom value in percents.
 * 
 *
 */

public class ZoomCommand extends AbstractCommand {

	private double zoom = 1;


	public void parseAttributes(StreamTokenizer tokenizer) throws IOException {
		tokenizer.nextToken();
		if (tokenizer.ttype != StreamTokenizer.TT_NUMBER) {
			throw new IOException("Zoom value (percentage) missing in zoom <value>");
		}
		// Percent to factor: zoom 150 gives 1.5.
		zoom = 0.01 * tokenizer.nval;
	}


	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
        CTransform3D zoomTransform = new CTransform3D();
		// The scale of a freshly constructed transform is read before setIdentity and used as the
		// reference scale.
		double scale0 = zoomTransform.getScale();
		zoomTransform.setIdentity();
		// Dividing by the current scale makes the composed result land on zoom times scale0,
		// rather than compounding with earlier zooms; for example, zoom 1.5, scale0 1 and base
		// scale 2 give a factor of 0.75.
		zoomTransform.setScale(zoom * scale0 / baseTransform.getScale());
		zoomTransform.setRotationCenter(rotationCenter);
		zoomTransform.mul(baseTransform);
		baseTransform.set(zoomTransform);
	}

}
