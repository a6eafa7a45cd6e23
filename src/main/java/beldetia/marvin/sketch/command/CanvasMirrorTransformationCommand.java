/*
 * Supplies a transform with only m22 set to -1, negating the z coordinate of transformed points.
 */
package beldetia.marvin.sketch.command;

import beldetia.struc.CTransform3D;

public class CanvasMirrorTransformationCommand extends DefaultTransformationCommand {

    public CanvasMirrorTransformationCommand() {
        super(32);
    }

    @Override
    public CTransform3D getTransform() {
        CTransform3D transform = new CTransform3D();
        transform.m22 = -1;
        return transform;
    }
}
