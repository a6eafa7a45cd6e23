package beldetia.marvin.sketch.command;

import beldetia.struc.CTransform3D;

/**
* Vertical flip transformation in the case of non-selected :)
*/
public class VerticalFlipTransformationCommand extends DefaultTransformationCommand {
    
    /**
     * 17 is the command identifier passed to the base transformation command.
     */
    public VerticalFlipTransformationCommand() {
        super(17);
    }
    
    /**
     * Builds the matrix as a vertical flip.
     */
    @Override
    public CTransform3D getTransform() {
        // Negating m11 and m22 turns the flip into a 180-degree rotation about the x axis, so y
        // and z both change sign.
        CTransform3D transform = new CTransform3D();
        transform.m11 = -1;
        transform.m22 = -1;
        return transform;
    }
}
