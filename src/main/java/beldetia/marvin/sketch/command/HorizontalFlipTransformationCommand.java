/*
 * Builds a transform that negates x and z, which is a 180-degree rotation about the y axis rather
 * than a reflection.
 */
package beldetia.marvin.sketch.command;

import beldetia.struc.CTransform3D;

public class HorizontalFlipTransformationCommand extends DefaultTransformationCommand {

    public HorizontalFlipTransformationCommand() {
        super(16);
    }

    @Override
    public CTransform3D getTransform() {
        CTransform3D transform = new CTransform3D();
        transform.m00 = -1;
        transform.m22 = -1;
        return transform;
    }
}
