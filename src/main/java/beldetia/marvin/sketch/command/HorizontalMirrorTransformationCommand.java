/*
 * Builds a transform that negates only x, reflecting the structure across the y–z plane.
 */
package beldetia.marvin.sketch.command;

import beldetia.struc.CTransform3D;

public class HorizontalMirrorTransformationCommand extends DefaultTransformationCommand {

    public HorizontalMirrorTransformationCommand() {
        super(18);
    }

    @Override
    public CTransform3D getTransform() {
        CTransform3D transform = new CTransform3D();
        transform.m00 = -1;
        return transform;
    }
}
