/*
 * Ties together the parts that paint a chemical document view: a shared context object, one view
 * transform holder, an atom labeller, a bound provider, molecule calculations and the molecule
 * painter. The constructor builds these parts and hands them one shared PaintSettings and one
 * MolPainterTransformations. Most public methods pass the call on to one of these parts. Several
 * methods that read or change atom size, the view transform or bounds lock on the shared context
 * object. The class also draws its own drag feedback (a move box, a rotation ring or tilted
 * ellipse, and an angle readout). It also maps multipage grid cells to and from screen
 * coordinates.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.bond.BondPainter;
import beldetia.marvin.paint.internal.bounds.BoundCalculationSettings;
import beldetia.marvin.paint.internal.bounds.DefaultMoleculeBoundProvider;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProvider;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.prop.MDoubleArrayProp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MolPainter implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(MolPainter.class);

	/**
	 * This one instance is passed to every component built in the constructor, so any change to
	 * the view transform is seen by all of them; the final field keeps them bound to the same
	 * object.
	 */
	private final MolPainterTransformations transformations = new MolPainterTransformations();

	/**
	 * Document property key under which the view's three Euler angles are read and written.
	 */
	private static final String VIEW_EULER_ANGLES = "viewEulerAngles";
	private static final long serialVersionUID = 6671219186650256734L;

	/**
	 * Only remembered here for isPaintWarning; the color switch itself is done in setPaintWaring.
	 */
	private boolean paintWarnings;

	/**
	 * Drag feedback state: whether a drag has started, and the angle at its start, so rotStr can
	 * show the rotation relative to that start.
	 */
	private boolean wasDragged;
	private double zPhi;
	/**
	 * Last rotation direction seen by rot3dPic; a change of direction restarts the relative angle.
	 */
	private int prevAxis;

	private final MolPainterCommon common;

	private final AtomLabeller atomLabeller;
	private final GraphicalPointCalculator graphicalPointCalculator;
	private final MoleculeBoundProvider moleculeBoundProvider;
	private final MoleculeCalculations moleculeCalculations;
	private final DefaultMoleculeStates moleculeStates;
	private final MoleculePainter moleculePainter;

	/**
	 * Order matters: paintSettings must exist before moleculeStates, moleculeCalculations and
	 * moleculePainter, and the bound provider can only get the label register after
	 * moleculePainter is built. The lone pair delegate receives this object before construction
	 * finishes.
	 */
	public MolPainter(final MolPainterCommon common) {
		this.common = common;

		atomLabeller = new AtomLabeller(common);

		final PaintSettings paintSettings = new PaintSettings(MolPainterCommon.DEFAULT_PAINT_SCALE);
		paintSettings.setColors(common.reuseColorCollection(Color.white));
		moleculeStates = new DefaultMoleculeStates(common, atomLabeller, paintSettings, transformations);

		graphicalPointCalculator = new GraphicalPointCalculator(common, transformations);
		moleculeBoundProvider = new DefaultMoleculeBoundProvider(common, transformations);
		moleculeBoundProvider.setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);

		final LonePairCalculatorDelegate lonePairCalculatorDelegate = new LonePairCalculatorDelegate(this);
		moleculeCalculations = new MoleculeCalculations(common, moleculeBoundProvider, paintSettings, moleculeStates, atomLabeller, transformations, lonePairCalculatorDelegate);
		moleculePainter = new MoleculePainter(moleculeCalculations, moleculeStates, common, paintSettings, transformations);
		moleculeBoundProvider.setLabelRegister(moleculePainter.getPainterContext().getLabelRegister());
	}

	/**
	 * sets back scale and view transform to their defaults
	 */
	public void resetMolPainter() {
		// setScale updates both the painter settings and the bound provider; setIdentityTransform
		// then recomputes the bounds.
		setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
		setIdentityTransform();
	}

	/**
	 * re-initializes LabelRegister, so it forgets reserved spaces
	 */
	public void resetLabelRegister() {
		moleculePainter.getPainterContext().getLabelRegister().unregisterAllShapes();
	}

	/**
	 * sets upper left corner of paint within the image
	 */
	public void setCorner(final Point2D pt) {
		moleculeBoundProvider.setCorner(pt);
	}

	/**
	 * @return upper left corner of paint
	 */
	public Point getCorner() {
		final Point2D p2d = moleculeBoundProvider.getCorner();
		// The casts truncate toward zero, e.g. a corner of (12.7, -3.4) is returned as (12, -3).
		return new Point((int) p2d.getX(), (int) p2d.getY());
	}

	/**
	 * @return atom size in molecule mode in molecule coordinates
	 * @see #getScale()
	 */
	public double getAtomSize() {
		final double atomSize;
		synchronized(common) {
			atomSize = common.getAtomSize();
		}
		return atomSize;
	}

	/**
	 * sets atom size in molecule mode in molecule coordinates
	 * 
	 * @param atomSize
	 *            new value
	 */
	public void setAtomSize(final double atomSize) {
		synchronized(common) {
			common.setAtomSize(atomSize);
			// Fonts are rebuilt inside the same lock, so other code that locks on common always
			// sees fonts that match the new atom size.
			resetFonts();
		}
	}

	/**
	 * @return current coordinate scale
	 * @see #setScale(double)
	 */
	public double getScale() {
		return moleculePainter.getPainterSettingsScale();
	}

	/**
	 * sets local zoom
	 * 
	 * @param scale
	 */
	public void setScale(final double scale) {
		// The scale is kept in two places, the painter settings and the bound provider; both must
		// be changed together or painting and bounds disagree.
		moleculePainter.setPainterSettingsScale(scale);
		moleculeBoundProvider.setScale(scale);
	}

	/**
	 * get workspace background color
	 * 
	 * @return Color
	 */
	public Color getBackground() {
		return moleculePainter.getBackground();
	}

	/**
	 * sets workspace background color
	 * 
	 * @param color
	 *            color to set
	 */
	public void setBackground(final Color color) {
		// A null color is ignored, and so is a color equal to the current background, which avoids
		// rebuilding the color collection for nothing.
		final boolean colorIsPresent = color != null;
		if (colorIsPresent) {
			final Color backgroundColor = moleculePainter.getBackground();
			final boolean isNotTheSameAsTheBackgroundColor = !color.equals(backgroundColor);
			if (isNotTheSameAsTheBackgroundColor) {
					// The old collection is dropped from the shared map before one for the new
					// color is fetched; the painter context is then rebuilt so it uses the new
					// colors.
					getCommon().removeColorCollectionFromMap(moleculePainter.getColors());
				moleculePainter.setColors(common.reuseColorCollection(color));
				moleculePainter.initializePainterContext(transformations);
			}
		}
	}

	/**
	 * @return non-transparent color to use in multipage
	 */
	Color getMultipageColor() {
		// A light collection gets black, any other gets white; getMultipageSelectionColor below
		// makes the same choice.
		final ColorCollection colorCollection = getColors();
		if (colorCollection.isLight()) {
			return Color.black;
		}
		return Color.white;
	}

	/**
	 * @return selection color to use in multipage
	 */
	Color getMultipageSelectionColor() {
		final ColorCollection colorCollection = getColors();
		if (colorCollection.isLight()) {
			return Color.black;
		}
		return Color.white;
	}

	/**
	 * transforms graphical point to molecule coordinates, used in move
	 * 
	 * @param dPoint3
	 *            point to transform
	 * @see #calcGP(DPoint3)
	 */
	public void calcMolP(final DPoint3 dPoint3) {
		synchronized(common) {
			// The point is changed in place; unlike calcGP this runs under the lock on common.
			transformations.invTransform(dPoint3);
		}
	}

	/**
	 * transforms molecule point to graphical coordinates
	 * 
	 * @param dPoint3
	 *            point to transform
	 * @see #calcMolP(DPoint3)
	 */
	public void calcGP(final DPoint3 dPoint3) {
		transformations.transform(dPoint3);
	}

	/**
	 * set transform within actual transform, used by rotations
	 * 
	 * @param transform
	 *            CTransform3D to multiply actual transform with
	 */
	public void transform(final CTransform3D transform, final boolean rescale) {
		synchronized(common) {
			// The given transform is multiplied in place, so the caller's object ends up as the
			// new rotation combined with the current view and is then installed as the view.
			transform.mul(transformations.getViewTransform());
			setRTransform(transform, rescale);
		}
	}

	/**
	 * @return paint settings (scale, colors, labels etc.)
	 * @see PaintSettings
	 */
	public PaintSettings getPaintSettings() {
		return moleculePainter.getPainterSettings();
	}

    /**
     * returns true if the molecule is seen from a non-trivial inclination
     */
    public boolean isViewRotated() {
        return transformations.getViewTransform().is3d();
    }

	/**
	 * restores default 2D view (without Z angle)
	 */
	public void setIdentityTransform() {
		synchronized(common) {
			transformations.setViewTransformIdentity();
			moleculeBoundProvider.updateBounds();
		}
	}

	/**
	 * sets 3D view transform
	 */
	public void setRTransform(final beldetia.struc.CTransform3D rt) {
		setRTransform(rt, false);
	}

	private void setRTransform(final CTransform3D transform, final boolean rescale) {
		synchronized(common) {
			transformations.updateViewTransform(transform);
			double scale = 1.0;
			// With rescale, the transform's scale is moved out of the view transform and into the
			// painter scale, e.g. a current scale of 2 and a transform scale of 1.5 give a new
			// scale of 3; fonts are then rebuilt for it.
			if (rescale) {
				scale = transform.getScale();
				transformations.rescaleViewTransform(scale);
			}
			if (rescale) {
				setScale(getScale() * scale);
				resetFonts();
			}
			// Bounds are recomputed after every view change, whether or not it was rescaled.
			moleculeBoundProvider.updateBounds();
		}
	}

	/**
	 * sets view transform from Document property
	 */
	public void setRTransformFromDocument(final MDocument document) {
		final MProp viewEulerAngles = document.properties().get(VIEW_EULER_ANGLES);
		final boolean viewEulerAnglesPresent = viewEulerAngles != null;
		// Only a double array property is used; it must hold at least psi, theta and phi in that
		// order. Any other property, or none, leaves the view unchanged.
		if (viewEulerAnglesPresent && viewEulerAngles instanceof MDoubleArrayProp) {
			final CTransform3D transform = new CTransform3D();
			final MDoubleArrayProp eulerAngles = (MDoubleArrayProp) viewEulerAngles;
			final double[] x = eulerAngles.getDoubleArray();
			final double psi = x[0];
			final double theta = x[1];
			final double phi = x[2];
			transform.setEuler(psi, theta, phi);
			setRTransform(transform);
		}
	}

	/**
	 * Stores current view transform in Document property
	 */
	public void storeRTransformInDocument(final MDocument document) {
		// Angles are stored only for a 3D main molecule whose view is rotated; otherwise null is
		// passed as the property value.
		Object viewEulerAngles = null;
		final MoleculeGraph mainMoleculeGraph = document.getMainMoleculeGraph();
		final boolean isThreeDimension = mainMoleculeGraph.getDim() == 3;
		if (isThreeDimension) {
			final MolPainterTransformations transformations = getTransformations();
			final CTransform3D viewTransform = transformations.getViewTransform();
			final double[] euler = viewTransform.getEuler();
			// The sum of squares must exceed 1e-18, i.e. the angle vector must be longer than 1e-9
			// radians; an unrotated view (0, 0, 0) stores null.
			if (euler[0] * euler[0] + euler[1] * euler[1] + euler[2] * euler[2] > 1e-18) {
				viewEulerAngles = euler;
			}
		}
		document.properties().setObject(VIEW_EULER_ANGLES, viewEulerAngles);
	}

	/**
	 * Paints document.
	 * 
	 * @param g
	 *            the back buffer graphics
	 * @param doc
	 *            the document
	 * @see MDocument
	 */
	public void paintDocument(final Graphics2D g, final MDocument doc) throws java.lang.SecurityException {
		// A null molecule argument paints the whole document; paintMolecule passes a graph to
		// paint only that molecule of its document.
		moleculePainter.paintDocument(g, doc, null);
	}

	/**
	 * Paints a single molecule of its document.
	 */
	public void paintMolecule(final Graphics2D g, final MoleculeGraph molg) throws java.lang.SecurityException {
		final MDocument document = molg.getDocument();
		moleculePainter.paintDocument(g, document, molg);
	}
	

	/**
	 * paints multipage info text
	 */
	public void paintMultipageInfo(final Graphics2D g, final Dimension size, final String page) {
		moleculePainter.paintMultipageInfo(g, size, page);
	}

	/**
	 * paints multipage box and molecules
	 */
	public void paintMultipage(final Graphics2D g, final MDocument doc) {
        moleculePainter.paintMultipage(g, doc, getMultipageColor(),
				getMultipageSelectionColor());
	}

	/**
	 * paints header of a page
	 */
	public void paintMultipageHeader(final Graphics2D g, final MDocument doc) {
        moleculePainter.paintMultipageHeader(g, doc, getMultipageColor());
	}

	/**
	 * paints a box to be moved, fixed size, movin only
	 */
	public void movPic(final DPoint3 c, final double r, final Graphics2D g) {
		// The center is cloned so transforming it does not move the caller's point. Example: r 1.5
		// at scale 10 gives radius 15 and a 30 pixel square centered on the point.
		final DPoint3 p = c.clone();
		transformations.transform(p);
		final double radius = r * getScale();
		final int w = (int) (2.0 * radius + 0.5);
		g.setColor(getColors().getAtomHighlightColor());
		g.drawRect((int) (p.x - radius), (int) (p.y - radius), w, w);
	}

	/**
	 * paints a circle to be rotated, fixed size, no Z rotation
	 */
	public void rot2dPic(final DPoint3 c, final double r, final double phi,
			final Graphics2D g, final boolean dragged) {
		final DPoint3 q = c.clone();
		transformations.transform(q);
		// Releasing the drag resets the state; the first dragged call captures phi, so the readout
		// starts at zero.
		if (!dragged) {
			wasDragged = false;
			zPhi = 0.0;
		}
		// first rotation
		if (!wasDragged && dragged) {
			wasDragged = true;
			zPhi = phi;
		}
		// string
		if (dragged) {
			rotStr(phi, g);
		}
		// Six sawtooth spokes drawn flat, with no tilt transform.
		rotPic(q, r, phi, null, 6, true, g);
	}

	/**
	 * paints an ellipse to be rotated, two Z rotations
	 */
	public void rot3dPic(final DPoint3 c, final double r, final double xphi,
			final double yphi, final double phi, final Graphics2D g,
			final boolean dragged, final int rotDirection) {
		final DPoint3 q = c.clone();
		transformations.transform(q);
		final CTransform3D t = new CTransform3D();
		// x 0 -> y 0
		final double rotdirX = xphi == 0.0 && yphi == 0.0 ? 1.0 : xphi; // must
																		// be
																		// OK
																		// due
																		// to
																		// Euler
																		// definition
		t.setRotation(-yphi, rotdirX, 0, Math.PI / 2);
		t.setRotationCenter(q);
		// y -> x
		final boolean paintString = dragged && rotDirection != 0;
		// A new rotation direction restarts the relative angle, so the readout begins at zero for
		// each axis.
		if (rotDirection != prevAxis) {
			zPhi = phi;
			prevAxis = rotDirection;
		}
		// Releasing the drag also forgets the axis, so the next drag starts fresh.
		if (!dragged) {
			prevAxis = 0;
			wasDragged = false;
			zPhi = 0.0;
		}
		// first rotation
		if (!wasDragged && dragged) {
			wasDragged = true;
			zPhi = phi;
		}
		// string
		if (paintString) {
			rotStr(phi, g);
		}
		// Nine plain points with no sawtooth, tilted by t around the transformed center.
		rotPic(q, r, phi, t, 9, false, g);
	}

	private void rotStr(final double phi, final Graphics2D g) {
		g.setColor(getColors().getForeground());
		final FontMetrics fm = g.getFontMetrics();
		// The angle since the drag started is put into degrees and brought into the range -180 to
		// 180. Example: 7 radians is 401.07 degrees, which becomes 41.07; -200 becomes 160.
		double phiC = Math.toDegrees(phi - zPhi);
		while (phiC > 360.0) {
			phiC -= 360.0;
		}
		while (phiC < -360) {
			phiC += 360.0;
		}
		if (phiC < -180.0)
			phiC += 360.0;
		if (phiC > 180.0)
			phiC -= 360.0;

		// Two decimals plus a degree sign, right aligned at the top edge of the clip; the graphics
		// must have a clip set.
		final String phiS = String.format("%2.2f\u00b0", phiC);
		final int phiW = fm.stringWidth(phiS) + 1;
		drawStringToCanvas(phiS, g, g.getClipBounds().x
				+ g.getClipBounds().width - phiW, g.getClipBounds().y
				+ fm.getHeight());
	}

	/**
	 * Builds two rings of n points around q at z plus and minus rad/3. With saw, each point is
	 * followed by one farther out at rad + rad/3, giving 2n points in a zigzag. The optional
	 * transform t tilts both rings.
	 */
	private void rotPic(final DPoint3 q, final double r, final double phi,
			final CTransform3D t, final int n, final boolean saw,
			final Graphics2D g) {
		final double rad = r * getScale();
		final double d = rad / 3;
		g.setColor(getColors().getAtomHighlightColor());
		final DPoint3[] pts1 = new DPoint3[saw ? 2 * n : n];
		final DPoint3[] pts2 = new DPoint3[saw ? 2 * n : n];
		final double dz = rad / 3;
		for (int i = 0; i < n; i++) {
			final double f = phi + Math.PI * 2 * i / n;
			final double c = Math.cos(f);
			final double s = Math.sin(f);
			final int k = saw ? 2 * i : i;
			pts1[k] = new DPoint3(q.x + rad * c, q.y - rad * s, q.z + dz);
			pts2[k] = new DPoint3(pts1[k].x, pts1[k].y, q.z - dz);
			if (saw) {
				pts1[k + 1] = new DPoint3(q.x + (rad + d) * c, q.y - (rad + d)
						* s, q.z + dz);
				pts2[k + 1] = new DPoint3(pts1[k + 1].x, pts1[k + 1].y, q.z
						- dz);
			}
		}
		if (t != null) {
			for (int i = 0; i < pts1.length; i++) {
				t.transform(pts1[i]);
				t.transform(pts2[i]);
			}
		}
		// The modulo wraps the last point to the first so each ring is closed.
		for (int i = 0; i < pts1.length; i++) {
			final int k = (i + 1) % pts1.length;
			// Ring edges are drawn only when both ends lie below q.z, and cross edges when either
			// end does. Untilted, the first ring sits above q.z and is never drawn, while the
			// second ring and all cross edges are drawn.
			if (pts1[i].z < q.z && pts1[k].z < q.z) {
				g.drawLine((int) pts1[i].x, (int) pts1[i].y, (int) pts1[k].x,
						(int) pts1[k].y);
			}
			if (pts2[i].z < q.z && pts2[k].z < q.z) {
				g.drawLine((int) pts2[i].x, (int) pts2[i].y, (int) pts2[k].x,
						(int) pts2[k].y);
			}
			if (pts1[i].z < q.z || pts2[k].z < q.z) {
				g.drawLine((int) pts1[i].x, (int) pts1[i].y, (int) pts2[k].x,
						(int) pts2[k].y);
			}
		}
	}

	private void drawStringToCanvas(final String string, final Graphics2D g, final int x, final int y) {
		moleculePainter.drawStringToCanvas(string, g, x, y);
	}

	/**
	 * paints the corners of the selection
	 */
    public void drawSelectionCorners(final Graphics2D g,
            final DPoint3[] selectionHPoints) {
        moleculePainter.drawSelectionCorners(g, selectionHPoints);
    }

	/**
	 * window appearance
	 * 
	 * @param dim
	 *            dimension of window
	 */
	public void setScreen(final Dimension dim) {
		moleculeBoundProvider.setScreen(dim);
	}

	/**
	 * check whether bounds are set or not
	 * 
	 */
	public boolean areBoundsSet() {
		final boolean z;
		synchronized(common) {
			// An empty bounds rectangle means no bounds have been set yet.
			z = !moleculeBoundProvider.getBounds().isEmpty();
		}
		return z;
	}

	/**
	 * checks what would be the scale if you wanted to fit to a window of
	 * specified width and height
	 * 
	 */
	public double maxScale(final Dimension dim) {
		return moleculeBoundProvider.getMaxScaleFor(dim);
	}

	/**
	 * align molecule center to bounds center if so, or draw from the top left
	 * 
	 */
	public void setCentralized(final boolean cent) {
		moleculeBoundProvider.setCentralized(cent);
	}

	/**
	 * pre-calculates mol's bounds for fit to screen mode
	 * 
	 */
	public double[] preCalcBounds(final MoleculeGraph mg) {
		return moleculeBoundProvider.preCalcBounds(mg, false);
	}

	/**
	 * get graphical bounds
	 * 
	 */
	public Rectangle getBounds() {
		// getBounds turns the double rectangle into the smallest integer rectangle that encloses
		// it.
		return moleculeBoundProvider.getBounds().getBounds();
	}

	/**
	 * creates a rectangle that contains a molecule, used to determine where to
	 * paint frames
	 * 
	 */
	public Rectangle2D getBoundsFor(final MoleculeGraph mol) {
		return moleculeBoundProvider.getBoundsFor(mol);
	}

	/**
	 * creates a rectangle that contains a molecule, used to determine where to
	 * paint frames
	 * 
	 */
	public Rectangle getBoundsFor(final MDocument doc) {
		// Only the document's primary molecule is measured.
		return getBoundsFor(doc.getPrimaryMolecule()).getBounds();
	}
	
	public FontSettings getFontSettings(final Graphics2D g) {
		return moleculePainter.getFontSettings(g);
	}

	public FontSettings getFontSettings() {
		// Null means no graphics is given to measure fonts with.
		return getFontSettings(null);
	}

	private void setBoundsFor(final Molecule m) {
		setBoundsFor(m, false);
	}

	public void setBoundsFor(final MoleculeGraph m, final boolean inToolbar) {
		// A null molecule is ignored and leaves the current bounds as they are.
		if (m != null) {
			moleculeBoundProvider.setBoundsFor(m, inToolbar);
		}
	}

	/**
	 * sets molecule's window bounds for fit to screen mode
	 * 
	 */
	public void setBoundsFor(final MoleculeGraph mol) {
		setBoundsFor(mol, false);
	}

	public void setBoundsFor(final MDocument doc) {
		if (doc != null) {
		// Whichever overload the primary molecule picks, inToolbar ends up false.
		setBoundsFor(doc.getPrimaryMolecule());
		}
	}

	/**
	 * @return the shared MolPainterCommon context
	 */
	public MolPainterCommon getCommon() {
		return common;
	}

    public ColorCollection getColors() {
		return moleculePainter.getColors();
	}

	/**
	 * draws text, eliminates subscript tags from string
	 * 
	 */
	public void drawTextNoSubscript(final Graphics2D g, final DPoint3 point, final String text) {
		moleculePainter.drawTextNoSubscript(g, point, text, moleculeStates.isTransparent());
	}

	public static DPoint3 crossing(final MoleculeGraph umol, final MolBond b, MolBond bb) {
		return BondPainter.crossing(umol, b, bb);
	}

	/**
	 * resets fonts from the current font settings
	 */
	public void resetFonts() {
		setFontSettings();
	}

	public static Font makeFont(final int style, final int size, final MolPainterCommon common) {
		// The base font gets the given style, and the int size is widened to the float size
		// deriveFont takes.
		return common.getBaseFontSettings().getFont().deriveFont(style, size);
	}

	public void initZoom() {
		// The view transform and its inverse both get scale 1 so they stay consistent, then bounds
		// follow.
		transformations.getViewTransform().setScale(1.0);
		transformations.getInvViewTransform().setScale(1.0);
		moleculeBoundProvider.updateBounds();
	}

	public DPoint3 getSelectedMultipageCell(final PageSettings ps) {
		final DPoint3 dp3 = ps.getUpperLeftPoint().clone();
		// Pages are numbered row by row: with 3 columns, page 7 is column 1, row 2. That cell's
		// corner is then offset from the grid origin and transformed to screen.
		final int column = ps.getSelectedPage() % ps.getColumnCount();
		final int row = ps.getSelectedPage() / ps.getColumnCount();

		dp3.x += column * ps.getWidth();
		dp3.y += row * ps.getHeight();

		transformations.transform(dp3);
		return dp3;		
	}

	public Dimension getMultipageCellBounds(final PageSettings ps) {
		// Both page corners are transformed and the absolute differences truncated to whole
		// pixels.
		final Dimension retd = new Dimension(0, 0);
		final DPoint3 dp1 = ps.getUpperLeftPoint().clone();
		final DPoint3 dp2 = new DPoint3(dp1.x + ps.getWidth(),
				dp1.y + ps.getHeight(), dp1.z);

		transformations.transform(dp1);
		transformations.transform(dp2);

		retd.height = (int) Math.abs(dp1.y - dp2.y);
		retd.width = (int) Math.abs(dp1.x - dp2.x);

		return retd;
	}

	public double getWidthFitScale(final Dimension d, final MDocument doc) {
		final PageSettings ps = doc.getPageSettings();
		final DPoint3 dp1 = ps.getUpperLeftPoint().clone();
		final DPoint3 dp2 = new DPoint3(dp1.x + ps.getWidth(),
				dp1.y + ps.getHeight(), dp1.z);

		transformations.transform(dp1);
		transformations.transform(dp2);

		final double w = Math.abs(dp1.x - dp2.x);
		// A 5 pixel margin is kept, e.g. a width of 805 and a page 200 pixels wide give 4.0. The
		// division is in double, so a zero page width gives infinity rather than an exception.
		return (d.width - 5)/ w;
	}

	public double getHeightFitScale(final Dimension d, final MDocument doc) {
		final PageSettings ps = doc.getPageSettings();
		final DPoint3 dp1 = ps.getUpperLeftPoint().clone();
		final DPoint3 dp2 = new DPoint3(dp1.x + ps.getWidth(),
				dp1.y + ps.getHeight(), dp1.z);

		transformations.transform(dp1);
		transformations.transform(dp2);

		final double h = Math.abs(dp1.y - dp2.y);
		return (d.height - 5)/ h;

	}

	public void updateMultipage(final PageSettings ps,
			final Dimension d) {

		// The window center is mapped to a grid cell. Example: center x 400, grid left 100, page
		// width 200 gives column 1.
		final double wc = d.width / 2.0;
		final double hc = d.height / 2.0;
		/*
		 * set column and row calculating the multipage box size
		 */
		final DPoint3 dp1 = ps.getUpperLeftPoint().clone();
		final DPoint3 dp2 = new DPoint3(dp1.x + ps.getWidth(),
				dp1.y + ps.getHeight(), dp1.z);

		transformations.transform(dp1);
		transformations.transform(dp2);

		final double w = Math.abs(dp1.x - dp2.x);
		final double h = Math.abs(dp1.y - dp2.y);
				
		int column = (int) ((wc - dp1.x) / w);
		int row = (int) ((hc - dp1.y) / h);
		/*
		 * clamp column and row to the valid range when the center is
		 * outside the page grid
		 */
		if (row < 0) {
			row = 0;
		}
		if (row >= ps.getRowCount()) {
			row = ps.getRowCount() - 1;
		}
		if (column < 0) {
			column = 0;
		}
		if (column >= ps.getColumnCount()) {
			column = ps.getColumnCount() - 1;
		}

		// Stored row by row, the inverse of getSelectedMultipageCell.
		ps.setSelectedPage(row * ps.getColumnCount() + column);
	}

	
	private double getRgroupLabelWidth(int rgid) {
		// For id 3 the measured text is "  R3 = " in bold; id 0 gives "  R = ".
		final String s = rgid != 0 ? "  R" + rgid + " = " : "  R = ";
		return  getFontSettings(null).getBounds(s, FontType.Bold).getWidth();
	}

	/**
	 * fit a molecule fragment to the default Fragment related internal frame
	 * size
	 *
	 */
	public Rectangle fitFragment(final MoleculeGraph[] molgs, final int id) {
		// Fragments are laid out from the top left rather than centered.
		setCentralized(false);
		final boolean isScaffold = id == 0;
		Rectangle bounds = calcBoundsForMultipleFragments(molgs, isScaffold);
		bounds = moveBoundsOfRgroups(bounds, isScaffold, id);
		return bounds;
	}

	private Rectangle moveBoundsOfRgroups(Rectangle bounds, boolean isScaffold, int id) {
		int labelWidth = 0;
		int boundsx = (int) bounds.getX();
		int boundswidth = (int) Math.ceil(bounds.getWidth());
		int boundsheight = (int) Math.ceil(bounds.height);
		// For a non-scaffold group, the left edge moves out by the label width and the right edge
		// stays put, e.g. x 10 and width 50 with a 20 pixel label become x -10 and width 70.
		if (!isScaffold) {
			labelWidth = (int) Math.ceil(getRgroupLabelWidth(id));
			boundsx -= labelWidth;
			boundswidth += labelWidth; 
		}
		return new Rectangle(boundsx, bounds.y, boundswidth, boundsheight);
	}

	private Rectangle calcBoundsForMultipleFragments(MoleculeGraph[] molgs, boolean isScaffold) {
		BoundCalculationSettings settings = new BoundCalculationSettings();
		// The bounds are enlarged for 3D rotation, and R-logic is taken into account only for the
		// scaffold.
		settings.setEnlargeFor3dRot(true);
		settings.setCalcRlogic(isScaffold);
		Rectangle2D bound = null;
		for (MoleculeGraph molg : molgs) {
			Rectangle2D b = moleculeBoundProvider.getSimpleBoundsFor(molg, settings);
			// The union of all fragment bounds is built up; an empty array gives a zero rectangle
			// at the origin.
			if (bound == null) {
				bound =  b;
			} else {
				bound.add(b);
			}
		}
		if (bound != null) {
			return bound.getBounds();
		}
		return new Rectangle(0, 0, 0, 0);
	}

	public void setToAlignNameTextBox() {
		moleculeCalculations.setToAlignNameTextBox();
	}

	public void alignNameBox(Graphics2D g, Molecule mol, MNameTextBox textBox) {
		moleculeCalculations.alignNameBox(g, mol, textBox);
	}

	@Override
	protected void finalize() throws Throwable {
		// The painter's color collection is removed from the shared map when this object is
		// finalized; any error is logged, and super.finalize runs either way.
		if (common != null) {
			try {
				common.removeColorCollectionFromMap(moleculePainter.getColors());
			} catch (Exception exception) {
				LOG.error("MolPainter.finalize", exception);
			}
		}
		super.finalize();
	}

	public void setTransparent(boolean isTransparent) {
		moleculeStates.setTransparent(isTransparent);
	}

	public AtomLabeller getAtomLabeller() {
		return atomLabeller;
	}
	
	public GraphicalPointCalculator getGraphicalPointCalculator() {
		return graphicalPointCalculator;
	}
	
	public void setPaintWaring(final boolean paintWarning) {
		paintWarnings = paintWarning;
		// Warnings switch the painter's colors to the delete-mode set; turning them off goes back
		// to the basic set.
		if (paintWarning) {
			moleculePainter.getColors().toDeleteModeColorCollection();
		} else {
			moleculePainter.getColors().toBasicColorCollection();
		}
	}

	public boolean isPaintWarning() {
		return paintWarnings;
	}

	public void setBondLength(double bondLength) {
		common.setBondLength(bondLength);
		// Bounds are recomputed after the shared bond length changes.
		moleculeBoundProvider.updateBounds();
	}

	private void setFontSettings() {
		// Font settings are fetched without a graphics and pushed to the painter.
		moleculePainter.setFontSettings(getFontSettings());
	}

	public void paintShadowOnDocument(final Graphics2D g, final MDocument doc, final Color color) {
		moleculePainter.paintShadowOnDocument(g, doc, color);
	}

	public MolPainterTransformations getTransformations() {
		return transformations;
	}

	public boolean isTransparent() {
		return moleculeStates.isTransparent();
	}
	
	public DPoint3 calcMolP(final int x, final int y) {
		return moleculeCalculations.calcMolP(x, y);
	}
	
}
