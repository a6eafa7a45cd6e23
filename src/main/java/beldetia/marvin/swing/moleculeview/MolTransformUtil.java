/*
 * Static helpers that change how a MolPainter maps a molecule onto a component: pixel shifts of
 * the painter's corner, scaling about a pixel, rotation about a 3D point, and fitting a fragment
 * into the middle of the component. zoomToFragment ties these together: it fits the painter to the
 * graphs, moves the chosen center's pixel onto the component's middle, then scales about that
 * middle. calcAngle gives the signed angle that turns a mouse drag into a rotation. The class
 * holds no state and acts only on the painter passed in.
 */
package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Utility class for easy transformation (I.e. rotate, move, zoom) of MolPainter objects
 * in a component based way.
 */
public final class MolTransformUtil {
    /**
     * To make a more "roomy" display this scalefactor is used by default when using MoleculeViewComponent object.
     */
    public static final double RELATIVE_PAINTER_SCALEFACTOR = 0.6d;
    /**
     * Passed as the R-group id when the fragment is not an R-group. MoleculeViewComponent also
     * puts it in R-group number sets to stand for the scaffold.
     */
    public static final int NOT_AN_RGROUP = -1;

    /**
     * Returns the signed angle in radians, within [-pi, pi], from the ray center→start to the ray
     * center→end. It is 0 when start or end lies on center, since no direction exists there.
     */
    public static double calcAngle(Point start, Point center, Point end) {
        Point centerToStart = getDifference(start, center);
        Point centerToEnd = getDifference(end, center);
        Point startToEnd = getDifference(end, start);
        double sLength = getLength(centerToStart);
        double eLength = getLength(centerToEnd);
        double diffLength = getLength(getDifference(centerToStart, centerToEnd));
        if (eLength * sLength == 0.0d) {
            return 0;
        }
        // Law of cosines: |s-e|^2 = |s|^2 + |e|^2 - 2|s||e|cos(a). The clamp to [-1, 1] stops
        // rounding from pushing the value outside that range, where acos would give NaN. Example: s=(1,0),
        // e=(0,1) gives (2-1-1)/-2 = 0, so the angle is pi/2.
        double angle = Math.acos(Math.max(-1, Math.min(1, (diffLength * diffLength - sLength * sLength - eLength * eLength)
                / (-2d * sLength * eLength))));
        // The sign comes from the cross product of center→start and start→end, which equals that
        // of center→start and center→end. Example: start=(1,0) and end=(0,1) relative to center
        // give start→end=(-1,1), and 1*1-0*(-1)=1>0, so the result is -pi/2. Swapping start and
        // end gives +pi/2.
        return centerToStart.x * startToEnd.y - centerToStart.y * startToEnd.x > 0 ? -angle : angle;
    }

    public static Point getDifference(Point minuend, Point substrahend) {
        return new Point(minuend.x - substrahend.x, minuend.y - substrahend.y);
    }

    private static double getLength(Point point) {
        return Math.sqrt(point.x * point.x + point.y * point.y);
    }

    public static void translate(int dx, int dy, MolPainter painter) {
        Point corner = painter.getCorner();
        painter.setCorner(new Point2D.Double(corner.x + dx, corner.y + dy));
    }

    /**
     * Applies a uniform scaling transform, then recomputes the corner as scalingVolume*corner +
     * (scalingVolume-1)*fixPoint, so the zoom centers on fixPoint. Example: corner x=10, fixPoint
     * x=100 and factor 2 give -100 - 2*(-10-100) = 120.
     */
    public static void scale(double scalingVolume, Point fixPoint, MolPainter painter) {
        CTransform3D scaling = new CTransform3D();
        scaling.setScale(scalingVolume);
        painter.transform(scaling, true);
        Point corner = painter.getCorner();
        painter.setCorner(new Point2D.Double(-fixPoint.x - scalingVolume * (-corner.x - fixPoint.x),
                -fixPoint.y - scalingVolume * (-corner.y - fixPoint.y)));
    }

    /**
     * Rotates around the given center point by the given angles around the X, Y and Z axes,
     * applied in that order.
     * @param center center of rotation
     * @param xAngle angle around the X axis, in radians
     * @param yAngle angle around the Y axis, in radians
     * @param zAngle angle around the Z axis, in radians
     * @param painter to transform
     */
    public static void rotate(DPoint3 center, double xAngle, double yAngle, double zAngle, MolPainter painter) {
        CTransform3D rotation = new CTransform3D();
        if (xAngle != 0) {
            rotation.setRotation(1, 0, 0, xAngle);
            rotation.setRotationCenter(center);
            painter.transform(rotation, false);
        }
        if (yAngle != 0) {
            // The one transform object is reused and reset to identity before the next axis, so
            // each painter.transform call applies a single-axis rotation. An angle of exactly 0
            // skips its axis.
            rotation.setIdentity();
            rotation.setRotation(0, 1, 0, yAngle);
            rotation.setRotationCenter(center);
            painter.transform(rotation, false);
        }
        if (zAngle != 0) {
            rotation.setIdentity();
            rotation.setRotation(0, 0, 1, zAngle);
            rotation.setRotationCenter(center);
            painter.transform(rotation, false);
        }
    }

    /**
     * Example: a center at pixel (300,200) in a 400x300 component gives a panel center of
     * (200,150) and translate(100,50), then scale(scaleFactor) about (200,150).
     */
    private static void zoomToFragment(MoleculeGraph[] molGraphArray, DPoint3 center, Dimension componentSize,
            MolPainter painter, int rGroupID, double scaleFactor) {
        painter.fitFragment(molGraphArray, rGroupID);
        // The center's pixel is read only after fitFragment, so it reflects the fitted view.
        DPoint3 fragCenter = center == null ? calcMolGraphsCenter(molGraphArray) : center;
        Point centerInPixels = painter.getGraphicalPointCalculator().calcGP(fragCenter.x, fragCenter.y, fragCenter.z);
        Point panelCenter = new Point(componentSize.width / 2, componentSize.height / 2);
        translate(centerInPixels.x - panelCenter.x, centerInPixels.y - panelCenter.y, painter);
        scale(scaleFactor, panelCenter, painter);
    }

    /**
     * The overloads only fill in arguments: with an explicit center the R-group id is 0, and
     * without one it is the given id or NOT_AN_RGROUP.
     */
    public static void zoomToFragment(MoleculeGraph[] molGraphArray, DPoint3 center, Dimension componentSize,
            MolPainter painter) {
        zoomToFragment(molGraphArray, center, componentSize, painter, 0, RELATIVE_PAINTER_SCALEFACTOR);
    }

    public static void zoomToFragment(MoleculeGraph[] molGraphArray, DPoint3 center, Dimension componentSize,
            MolPainter painter, double scaleFactor) {
        zoomToFragment(molGraphArray, center, componentSize, painter, 0, scaleFactor);
    }

    public static void zoomToFragment(MoleculeGraph[] molGraphArray, Dimension componentSize, MolPainter painter,
            int rGroupID) {
        zoomToFragment(molGraphArray, null, componentSize, painter, rGroupID, RELATIVE_PAINTER_SCALEFACTOR);
    }

    public static void zoomToFragment(MoleculeGraph[] molGraphArray, Dimension componentSize, MolPainter painter,
            int rGroupID, double scaleFactor) {
        zoomToFragment(molGraphArray, null, componentSize, painter, rGroupID, scaleFactor);
    }

    public static void zoomToFragment(MoleculeGraph[] molGraphArray, Dimension componentSize, MolPainter painter) {
        zoomToFragment(molGraphArray, null, componentSize, painter, NOT_AN_RGROUP, RELATIVE_PAINTER_SCALEFACTOR);
    }

    public static void zoomToFragment(MoleculeGraph[] molGraphArray, Dimension componentSize, MolPainter painter,
            double scaleFactor) {
        zoomToFragment(molGraphArray, null, componentSize, painter, NOT_AN_RGROUP, scaleFactor);
    }

    /**
     * Midpoint of the atoms' axis-aligned bounding box, not their mean position. With no atoms the
     * bounds keep their start values, each MAX_VALUE + -MAX_VALUE sums to 0, and the result is the
     * origin.
     */
    private static DPoint3 calcMolGraphsCenter(MoleculeGraph[] molGraphArray) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (MoleculeGraph graph : molGraphArray) {
            for (MolAtom atom : graph.getAtomArray()) {
                minX = Math.min(minX, atom.getX());
                minY = Math.min(minY, atom.getY());
                minZ = Math.min(minZ, atom.getZ());
                maxX = Math.max(maxX, atom.getX());
                maxY = Math.max(maxY, atom.getY());
                maxZ = Math.max(maxZ, atom.getZ());
            }
        }
        return new DPoint3((minX + maxX) / 2d, (minY + maxY) / 2d, (minZ + maxZ) / 2d);
    }
}
