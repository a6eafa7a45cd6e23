package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.PaintSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Paints a grid spaced by half of 1.54 model units in pixels, walking outward from origo in both
 * directions on each axis.
 */
public class GridLayer implements Layer {

	/**
	 * smallest pixel distance between two parallel grid lines to be painted.
	 */
	private static final int MIN_GRID_GAP_IN_PX = 5;

	private double relativeScale = 1.0d;
	private Dimension screen = null;
	private Point2D origo = new Point2D.Double();

	@Override
	public void paintToGraphics(Graphics2D g, PaintSettings settings) {
		Graphics2D gridGraphics = (Graphics2D) g.create();
		// Worked example: scale 20 and relative scale 1 give 1.54 * 20 / 2 = 15.4 pixels between
		// lines.
		double unit = 1.54d * settings.getScale() * relativeScale / (double) 2;
		// it is necessary otherwise painting the grid lines is too expensive
		if (unit < MIN_GRID_GAP_IN_PX) {
			gridGraphics.dispose();
			return;
		}
		if (screen == null) {
			screen = settings.getScreen();
		}
		drawVerticalLines(gridGraphics, origo.getX(), screen.getWidth(), unit);
		// Walking from origo towards 0 as well as towards the screen edge covers both sides of the
		// origin.
		drawVerticalLines(gridGraphics, origo.getX(), 0d, unit);
		drawHorizontalLines(gridGraphics, origo.getY(), screen.getHeight(), unit);
		drawHorizontalLines(gridGraphics, origo.getY(), 0, unit);
		gridGraphics.dispose();
	}
	
	/**
	 * Draws lines that are parallel to the Y axis, one unit apart, starting at
	 * start and stepping towards end.
	 * 
	 * @param g
	 *            canvas
	 * @param start
	 *            first x coord for grid line
	 * @param end
	 *            x coord to walk towards
	 * @param unit
	 *            distance to nearby grid line.
	 */
	private void drawVerticalLines(Graphics2D g, double start, double end, double unit) {
		StrokeSwitcher strokeSwitcher = new StrokeSwitcher();
		// The loop stops within half a unit of end, so floating point drift cannot overshoot the
		// edge; start equal to end gives no lines, since signum is 0 and the test fails at once.
		for (double i = start; Math.abs(i - end) > unit / (double) 2; i += unit * Math.signum(end - start)) {
			strokeSwitcher.setStroke(g);
			g.draw(new Line2D.Double(i, 0, i, screen.getHeight()));
		}
	}
	
	/**
	 * Draws lines that are parallel to the X axis, one unit apart, starting at
	 * start and stepping towards end.
	 * 
	 * @param g
	 *            canvas
	 * @param start
	 *            first y coord for grid line
	 * @param end
	 *            y coord to walk towards
	 * @param unit
	 *            distance to nearby grid line.
	 */
	private void drawHorizontalLines(Graphics2D g, double start, double end, double unit) {
		StrokeSwitcher strokeSwitcher = new StrokeSwitcher();
		for (double i = start; Math.abs(i - end) > unit / (double) 2; i += unit * Math.signum(end - start)) {
			strokeSwitcher.setStroke(g);
			g.draw(new Line2D.Double(0d, i, screen.getWidth(), i));
		}

	}

	public GridLayer withOrigo(Point2D origo) {
		this.origo = origo;
		return this;
	}

	public GridLayer withRelativeScale(double relativeScale) {
		this.relativeScale = relativeScale;
		return this;
	}

	public GridLayer onScreen(Dimension screen) {
		this.screen = screen;
		return this;
	}

	/**
	 * Marks every fifth line, starting with the first one from origo, in the darker grey; a new
	 * switcher per direction restarts the count at origo.
	 */
	private static class StrokeSwitcher {

		private static final Color COLOR_GRAY = new Color(240, 240, 240);

		private static final Color COLOR_LIGTH_GRAY = new Color(220, 220, 220);

		private Stroke stroke = new BasicStroke(1f);

		private Stroke fatStroke = new BasicStroke(1f);

		private int counter = 1;

		private StrokeSwitcher() {
		}

		private void setStroke(Graphics2D g) {
			if (counter == 1) {
				g.setStroke(fatStroke);
				g.setColor(COLOR_LIGTH_GRAY);
				counter = 5;
			} else {
				g.setStroke(stroke);
				g.setColor(COLOR_GRAY);
				counter--;
			}
		}
	};
}
