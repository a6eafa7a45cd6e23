/*
 * Draws guide lines that span the current clip, each placed at its model location mapped to view
 * coordinates. A hit guide also gets two round handles near its ends. For each line the graphics
 * is translated to the line's origin, the line and handles are drawn in local coordinates, and the
 * same translation is undone. All guides share one 1-pixel-stroke copy of the graphics, which is
 * disposed at the end.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.swing.canvas.guides.GuideLine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuideLayer implements Layer {

	private static final Logger LOG = LoggerFactory.getLogger(GuideLayer.class);
	private static final int CONTROL_RADIUS = 5;
	private static final Color COLOR = new Color(0, 100, 120, 120);
	private static final Color COLOR_CTRL = new Color(100, 100, 100, 120);

	/**
	 * Starts empty, so painting before withGuides draws nothing. withGuides stores the caller's
	 * list itself, so later changes to that list show on the next paint.
	 */
	private List<GuideLine> guideLines = new LinkedList<GuideLine>();
	private MolPainterTransformations transformations;

	@Override
	public void paintToGraphics(Graphics2D g, PaintSettings settings) {
		Graphics2D g2 = createAndConfigureGraphics(g);
		for(GuideLine guideLine: guideLines) {
			// The color is reset for each guide because drawControlPoint leaves the graphics set
			// to the handle outline color.
			g2.setColor(COLOR);
			// Only the two listed orientations draw anything.
			switch(guideLine.getOrientation()) {
			case VERTICAL:
				drawVerticalControl(g2, guideLine);
				break;
			case HORIZONTAL:
				drawHorizontalControl(g2, guideLine);
				break;
			}
		}
		g2.dispose();
	}

	private Graphics2D createAndConfigureGraphics(Graphics2D g) {
		Graphics2D g2 = (Graphics2D)g.create();
		BasicStroke stroke = new BasicStroke(1.0f);
		g2.setStroke(stroke);
		return g2;
	}

	private void drawVerticalControl(Graphics2D g, GuideLine guideLine) {
		Point2D viewLocation = guideLine.getTransformedLocation(transformations);
		LOG.debug("Guide transform: {}", transformations.getTransformMatrix());
		LOG.debug("Guide location model {}, view: {}", guideLine.getLocation(), viewLocation);
		// The line's length and offset come from the clip bounds, so the guide covers exactly the
		// clipped area.
		Rectangle bounds = g.getClip().getBounds();
		g.translate(viewLocation.getX(), bounds.getY());
		g.draw(new Line2D.Double(0, 0, 0, bounds.height));
		if (guideLine.isHit()) {
			drawVerticalControlPoints(g);
		}
		// The same graphics is reused for every guide, so this exact undo is needed. Without it,
		// each guide's offset would add to the next one.
		g.translate(-viewLocation.getX(), -bounds.getY());

	}

	private void drawVerticalControlPoints(Graphics2D g) {
		Rectangle bounds = g.getClip().getBounds();
		// x = -CONTROL_RADIUS centers each 10-pixel circle on the line. With a clip height of 400,
		// the handles cover y 10 to 20 and 380 to 390.
		drawControlPoint(g, -CONTROL_RADIUS, 2 * CONTROL_RADIUS);
		drawControlPoint(g, -CONTROL_RADIUS, bounds.height - 4 * CONTROL_RADIUS);
	}

	private void drawHorizontalControl(Graphics2D g, GuideLine guideLine) {
		Point2D viewLocation = guideLine.getTransformedLocation(transformations);
		Rectangle bounds = g.getClip().getBounds();
		g.translate(bounds.getX(), viewLocation.getY());
		g.draw(new Line2D.Double(0, 0, bounds.width, 0));
		if (guideLine.isHit()) {
			drawHorizontalControlPoints(g);
		}
		g.translate(-bounds.getX(), -viewLocation.getY());
	}

	private void drawHorizontalControlPoints(Graphics2D g) {
		Rectangle bounds = g.getClip().getBounds();
		drawControlPoint(g, 2 * CONTROL_RADIUS, -CONTROL_RADIUS);
		drawControlPoint(g, bounds.width - 4 * CONTROL_RADIUS, -CONTROL_RADIUS);
	}

	private void drawControlPoint(Graphics2D g, double x, double y) {
		Ellipse2D.Double circle = new Ellipse2D.Double(x, y, 2 * CONTROL_RADIUS, 2 * CONTROL_RADIUS);
		// A white fill under a translucent gray outline makes the handle cover the guide line
		// beneath it.
		g.setColor(Color.WHITE);
		g.fill(circle);
		g.setColor(COLOR_CTRL);
		g.draw(circle);
	}

	public GuideLayer withGuides(List<GuideLine> guideLines) {
		this.guideLines = guideLines;
		return this;
	}

	public GuideLayer withTransformations(MolPainterTransformations transformations) {
		this.transformations = transformations;
		return this;
	}
}
