/*
 * Reads an axis letter and an angle in degrees, and on execution combines a rotation about the
 * given center with the shared base transform, so that successive rotate commands accumulate.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Handles the <tt>rotate &lt;axis&gt; &lt;angle&gt;</tt> command, where the
 * axis is x, y or z and the angle is given in degrees.
 *
 *
 */

public class RotateCommand extends AbstractCommand {

	private static final int X_AXIS = 0;
	private static final int Y_AXIS = 1;
	private static final int Z_AXIS = 2;

	/**
	 * A value of -1 means no axis; setRotationAxis then leaves the rotation as identity.
	 */
	private int axis = -1;
	private double rotationAngle = 0;


	public void parseAttributes(StreamTokenizer tokenizer) throws IOException {
		axis = readAxis(tokenizer);
		rotationAngle = readRotation(tokenizer);
	}


	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		CTransform3D rotation = new CTransform3D();
		rotation.setIdentity();
		setRotationAxis(rotation);
		rotation.setRotationCenter(rotationCenter);
		// The new rotation is multiplied with the existing transform, and the product replaces
		// baseTransform in place.
		rotation.mul(baseTransform);
		baseTransform.set(rotation);
	}


	private void setRotationAxis(CTransform3D rotation) {
		if (X_AXIS == axis) {
			rotation.setRotation(1, 0, 0, rotationAngle);
		} else if (Y_AXIS == axis) {
			rotation.setRotation(0, 1, 0, rotationAngle);
		} else if (Z_AXIS == axis) {
			rotation.setRotation(0, 0, 1, rotationAngle);
		}
	}


	private int readAxis(StreamTokenizer tokenizer) throws IOException {
		// The axis letter is lower-cased first, so X and x are equivalent; anything else raises an
		// IOException.
		if (tokenizer.nextToken() == StreamTokenizer.TT_WORD) {
			String s = StringUtil.toLowerCase(tokenizer.sval);
			if (s.equals("x")) {
				return X_AXIS;
			} else if (s.equals("y")) {
				return Y_AXIS;
			} else if (s.equals("z")) {
				return Z_AXIS;
			}
		}
		throw new IOException("Axis not specified in rotate <axis> <angle>");
	}


	private double readRotation(StreamTokenizer tokenizer) throws IOException {
		if (tokenizer.nextToken() != StreamTokenizer.TT_NUMBER) {
			throw new IOException("Angle missing in rotate <axis> <angle>");
		}
		// Converts degrees to radians; for example, 90 gives about 1.5708.
		return tokenizer.nval * Math.PI / 180;
	}

}
