/*
 * Supplies a transform with m00 and m11 set to -1, negating the x and y of transformed points; the
 * other entries keep the constructor's values.
 */
package beldetia.marvin.sketch.command;

import beldetia.struc.CTransform3D;

public class CanvasFlipTransformationCommand extends DefaultTransformationCommand {

    public CanvasFlipTransformationCommand() {
        super(31);
    }

    @Override
    public CTransform3D getTransform() {
        CTransform3D transform = new CTransform3D();
        transform.m00 = -1;
        transform.m11 = -1;
        return transform;
    }
}
