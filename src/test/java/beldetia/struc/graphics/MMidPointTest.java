package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Moving the midpoint of a straight line bends the line into the arc through the new position,
 * from the first move on.
 */
class MMidPointTest {

    @Test
    void firstMoveOfMidpointBendsLineThroughNewPosition() {
        MPolyline moved = new MPolyline(new MPoint(0, 0, 0), new MPoint(2, 0, 0));
        moved.getPointRef(2, null).setLocation(new DPoint3(1, 1, 0), null);
        assertEquals(180, Math.abs(moved.getArcAngle()), 1e-6);

        MPolyline transformed = new MPolyline(new MPoint(0, 0, 0), new MPoint(2, 0, 0));
        CTransform3D up = new CTransform3D();
        up.setTranslation(0, 1, 0);
        transformed.getPointRef(2, null).transform(up, 0, null);
        assertEquals(180, Math.abs(transformed.getArcAngle()), 1e-6);
    }
}
