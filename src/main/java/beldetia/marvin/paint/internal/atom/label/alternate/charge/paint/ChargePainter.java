/*
 * Fills the charge sign of one atom label onto a fixed Graphics2D, using a ChargeContext that is
 * shared across calls and pointed at each new atom before its position is computed. When debug
 * logging is on, it also outlines the join point, the chosen position and the bounds of both the
 * sign and the atom label. Each outline restores the previous drawing color.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.paint;

import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChargePainter extends AtomLabelPainter {

	private static final Logger LOG = LoggerFactory.getLogger(ChargePainter.class.getName());	
	private final Graphics2D graphics;
	private final ChargeContext chargeContext;

	public ChargePainter(GlobalPainterContext painterContext, Graphics2D graphics, ChargeContext chargeContext) {
		super(painterContext);
		this.graphics = graphics;
		this.chargeContext = chargeContext;
	}

	@Override
	public void paintTo(LabelingSubject atom) {
		// The atom must be stored in the shared, mutable context before the calculator is built,
		// because the calculator reads its inputs from that context.
		chargeContext.setAtom(atom);
		ChargeAtomLabelPositionCalculator calc = new ChargeAtomLabelPositionCalculator(chargeContext);
		Area positionedChargeSign = calc.getPositionedArea();
		graphics.fill(positionedChargeSign);

		// Debug markers are drawn after the fill, so they appear on top of the sign.
		if(LOG.isDebugEnabled()) {
			debugRectangle(calc.getJoinPosition(), 3, Color.BLUE);
			debugRectangle(calc.getPosition(), 2, Color.CYAN);
			Rectangle2D bounds = positionedChargeSign.getBounds2D();
			DPoint3 dPoint3 = new DPoint3(bounds.getX(), bounds.getY(), 0);
			debugEllipse(dPoint3, (int)bounds.getWidth(), (int)bounds.getHeight(), Color.LIGHT_GRAY);
			Rectangle2D labelBounds = chargeContext.getAtomLabelArea().getBounds2D();
			DPoint3 labelDPoint3 = new DPoint3(labelBounds.getX(), labelBounds.getY(), 0);
			debugEllipse(labelDPoint3, (int) labelBounds.getWidth(), (int) labelBounds.getHeight(), Color.LIGHT_GRAY);
		}
	}

	private void debugRectangle(Point2D point, int width, Color color) {
		Color previousColor = graphics.getColor();
		graphics.setColor(color);
		// Centers a square of side width on the point. For width 3 at (10.7, 20.2), the casts and
		// the integer half give a square whose corner is at (9, 19).
		graphics.drawRect((int) point.getX() - width / 2, (int) point.getY() - width / 2, width, width);
		graphics.setColor(previousColor);
	}

	private void debugEllipse(DPoint3 point, int width, int height, Color color) {
		Color previousColor = graphics.getColor();
		graphics.setColor(color);
		graphics.drawOval((int) point.x, (int) point.y, width, height);
		graphics.setColor(previousColor);
	}
}
