package beldetia.marvin.sketch.command;

import beldetia.struc.CTransform3D;

/**
 * Vertical mirror transformation in the case of non-selected :)
 */
public class VerticalMirrorTransformationCommand extends DefaultTransformationCommand {

    /**
     * 19 is the command identifier passed to the base transformation command.
     */
    public VerticalMirrorTransformationCommand() {
        super(19);
    }
    
    /**
     * Builds the matrix as a vertical mirror.
     */
    @Override
    public CTransform3D getTransform() {
        // Only m11 is negated, so y changes sign and x and z stay, mirroring across the x axis.
        CTransform3D transform = new CTransform3D();
        transform.m11 = -1;
        return transform;
    }
}
