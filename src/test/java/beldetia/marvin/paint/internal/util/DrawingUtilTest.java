package beldetia.marvin.paint.internal.util;

import beldetia.struc.DPoint3;

import org.junit.jupiter.api.Test;

import java.awt.geom.Rectangle2D;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Script positions of a repeating unit bracket, in screen coordinates (y grows downwards).
 */
class DrawingUtilTest {

    /** The superscript of an upright bracket with its ticks to the right goes to the top end, away from the subscript. */
    @Test
    void superscriptOfABracketWithTicksToTheRightIsAtTheTopEnd() {
        DPoint3[] q = {new DPoint3(10, 50, 0), new DPoint3(10, 10, 0), new DPoint3(15, 50, 0), new DPoint3(15, 10, 0)};
        DPoint3[] sc = DrawingUtil.calcScriptPosition(new Rectangle2D.Double(0, 0, 6, 8), new Rectangle2D.Double(0, 0, 12, 8), q);
        assertEquals(18, sc[0].x, 1e-9);
        assertEquals(46, sc[0].y, 1e-9);
        assertEquals(-2, sc[1].x, 1e-9);
        assertEquals(10, sc[1].y, 1e-9);
    }
}
