/*
 * Provides the sketch editor's drawing surface: a Swing canvas that starts at the size of the
 * screen under the pointer, grows its preferred size when content reaches past it, and repaints
 * the document in layers. paintGraphics is the one paint path for both screen and image export. It
 * saves the painter's scale, corner and display options, then paints background, grid, guides,
 * selection, the document (or a clone with a sprouted fragment merged in), feedback bonds,
 * multipage decorations, tool temporaries and highlights, and finally restores that state. The
 * current tool, editor context and painter are shared state read throughout; setTool and
 * setPainter also pass the new values to the guide-line mouse listener so it keeps using the same
 * tool and coordinates. Typed keyboard input and its completions are drawn last, as text at the
 * visible area's top-left.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.paint.internal.canvas.layers.BackgroundLayer;
import beldetia.marvin.paint.internal.canvas.layers.BondFeedbackLayer;
import beldetia.marvin.paint.internal.canvas.layers.GridLayer;
import beldetia.marvin.paint.internal.canvas.layers.GuideLayer;
import beldetia.marvin.paint.internal.canvas.layers.HighLightLayer;
import beldetia.marvin.paint.internal.canvas.layers.SelectionLayer;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.canvas.guides.GuideLineMouseListener;
import beldetia.marvin.sketch.swing.canvas.guides.GuideSettings;
import beldetia.marvin.sketch.tool.BondFeedbackSupport;
import beldetia.marvin.sketch.tool.ChainSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.MergeUtil;

import com.beldetia.marvin.editor.model.MoleculeWrapper;
import com.beldetia.marvin.editor.molecule.fusion.MolJoin;
import com.beldetia.marvin.editor.molecule.fusion.MolJoinBuilder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

public class SketchCanvas extends MolCanvas {
	private static final long serialVersionUID = -6133440285863686988L;

	/**
	 * Cap on completion lines. When there are more, one fewer are drawn and an ellipsis fills the
	 * last line; for example, 20 completions show 15 names plus "...".
	 */
	private static final int MAX_COMPLETIONS = 16;

	/**
	 * Base padding around content, multiplied by the painter scale in padBounds; at scale 20 this
	 * gives 100 pixels on each side.
	 */
	static final int PADDING_UNIT = 5;

	/**
	 * Area covered by the keyin text and its completions, placed at the visible rect's top-left.
	 * displayPossibleAbbreviations zeroes its size before each draw and displayKeyin only ever
	 * grows it.
	 */
	private Rectangle keyboardInputRect = new Rectangle(0, 0, 0, 0);

	/*
	 * State variables:
	 */
	private MolPainter painter;
	private KeyboardInput keyBoardInput;
	private EditorTool currentTool;
	private EditorContext context;
	/**
	 * Passed as popvis to paintAnythingOverSomethingElse, where true suppresses painting of the
	 * floating piece.
	 */
	private boolean hasVisiblePopup;
	/**
	 * When true, paintAnythingOverSomethingElse reshapes the piece in hand to follow the drag
	 * angle before painting it.
	 */
	private boolean bondDraggedAlong;
	private JComponent popup;
	private GuideSettings guideSettings = new GuideSettings();
	/**
	 * Receives the tool and transformations at construction, so setTool and setPainter must update
	 * it whenever either changes.
	 */
	private GuideLineMouseListener guideMouseListener;

	/**
	 * currentTool is still null when handed to the guide listener, and paintGraphics calls the
	 * tool without a null check, so setTool must run before the first paint. painter and context
	 * are assigned first because the setPreferredSize override reads both.
	 */
	SketchCanvas(MolPainter painter, KeyboardInput input, EditorContext context) {
		this.painter = painter;
		keyBoardInput = input;
		this.context = context;

		guideMouseListener = new GuideLineMouseListener(this, currentTool, painter.getTransformations());
		addMouseListener(guideMouseListener);
		addMouseMotionListener(guideMouseListener);
		setPreferredSizeToScreen();
	}

	/**
	 * Sets both the preferred and the actual size to the bounds of the graphics device that holds
	 * the mouse pointer, then asks the layout to revalidate.
	 */
	private void setPreferredSizeToScreen() {
		PointerInfo pi = MouseInfo.getPointerInfo();
		Dimension d = pi.getDevice().getDefaultConfiguration().getBounds().getSize();
		setPreferredSize(d);
		setSize(d);
		revalidate();
	}

	/**
	 * Returns true when a new preferred size was applied. Example: view 400x300, content at
	 * (1000,1000) sized 100x100, scale 20, canvas 800x600. The view-sized rect centered on the
	 * content is (850,900,400,300); padding by 100 gives (750,800,600,500). That lies outside the
	 * canvas, so the union is 1350x1300 and the new size is 2700x2600.
	 */
	boolean increaseCanvasIfNeeded(Rectangle2D bounds) {
		Rectangle2D canvasBounds = new Rectangle2D.Double(0, 0, getWidth(), getHeight());
		// Only the view's width and height are used; its origin is fixed at 0,0.
		Rectangle2D viewBounds = new Rectangle2D.Double(0, 0, getViewRect().getWidth(), getViewRect().getHeight());
		Rectangle2D centerable = expandBoundsToBeAbleToCentralize(bounds, viewBounds);
		Rectangle2D padded = padBounds(centerable);

		Dimension newSize = getNewSize(canvasBounds, padded, bounds);

		return setNewCanvasSize(newSize);
	}

	/**
	 * Three cases. If the padded rect sticks out, the result is the union of padded rect, canvas
	 * and raw bounds. If only the raw bounds (with positive width) stick out, it is the union of
	 * canvas and bounds. Otherwise the union stays empty and 0x0 is returned, which
	 * setNewCanvasSize rejects.
	 */
	private Dimension getNewSize(Rectangle2D canvasBounds, Rectangle2D padded, Rectangle2D bounds) {
		Rectangle2D union = new Rectangle2D.Double();
		if (!canvasBounds.contains(padded)) {
			// The canvas has to be larger than the union of the canvas and the new bounds.
			Rectangle2D.union(padded, canvasBounds, union);
			if (!union.contains(bounds)) {
				Rectangle2D.union(union, bounds, union);
			}
		} else if (bounds.getWidth() > 0 && !canvasBounds.contains(bounds)) {
			Rectangle2D.union(canvasBounds, bounds, union);
		}
		// Union extent is doubled and truncated to int, e.g. 1350.7 x 1300 becomes 2701 x 2600.
		Dimension dimension = new Dimension((int) (union.getWidth() * 2), (int) (union.getHeight() * 2));
		return dimension;
	}

	private boolean setNewCanvasSize(Dimension newSize) {
		// A zero width means no growth case matched; only the width is tested, and the size is
		// left untouched when false is returned.
		if (newSize.width > 0) {
			setPreferredSize(newSize);
			revalidate();
			return true;
		}
		return false;
	}

	/**
	 * The second argument is the view size here. Result is a view-sized rect centered on the
	 * bounds' center: bounds (1000,1000,100,100) with a 400x300 view gives x = 1000+50-200 = 850
	 * and y = 1000+50-150 = 900.
	 */
	private Rectangle2D expandBoundsToBeAbleToCentralize(Rectangle2D bounds, Rectangle2D canvasBounds) {
		Rectangle2D centerable = new Rectangle2D.Double();
		double centerableX = bounds.getX() + bounds.getWidth() / 2 - canvasBounds.getWidth() / 2;
		double centerableY = bounds.getY() + bounds.getHeight() / 2 - canvasBounds.getHeight() / 2;
		centerable.setRect(centerableX, centerableY, canvasBounds.getWidth(), canvasBounds.getHeight());
		return centerable;
	}

	private Rectangle2D padBounds(Rectangle2D bounds) {
		// Scaled padding is truncated to int, so a scale of 0.1 yields no padding.
		int padding = (int) (PADDING_UNIT * painter.getScale());
		double paddedX = bounds.getX() - padding;
		double paddedY = bounds.getY() - padding;
		double paddedWidth = bounds.getWidth() + padding * 2;
		double paddedHeight = bounds.getHeight() + padding * 2;
		Rectangle2D padded = new Rectangle2D.Double(paddedX, paddedY, paddedWidth, paddedHeight);
		return padded;
	}

	public void setPainter(MolPainter painter) {
		this.painter = painter;
		// Keeps guide hit-testing in the new painter's coordinate system.
		guideMouseListener.setTransformations(painter.getTransformations());
	}

	@Override
	public MolPainter getPainter() {
		return painter;
	}

	public void setTool(EditorTool tool) {
		currentTool = tool;
		guideMouseListener.setCurrentTool(tool);
	}

	public void setBondDraggedAlong(boolean isDraggedAlong) {
		bondDraggedAlong = isDraggedAlong;
	}

	/**
	 * True until the layout has given the canvas a positive width and height.
	 */
	boolean isUnsized() {
		Dimension d = getSize();
		return d.width <= 0 || d.height <= 0;
	}

	void popupShown(JComponent popup) {
		this.popup = popup;
	}

	void popupHidden() {
		// Calling this again does nothing because the field is cleared after hiding.
		if (popup != null) {
			popup.setVisible(false);
			popup = null;
		}
	}

	boolean popupVisible() {
		return popup != null && popup.isVisible();
	}

	/**
	 * Resets to the screen size, then rescales the preferred size by the default-to-current scale
	 * ratio; the painter's scale itself is not set here.
	 */
	void reinitialize() {
		setPreferredSizeToScreen();
		changeScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
	}

	/**
	 * Multiplies the preferred size by new/old scale. Old 20 and new 40 give a ratio of 2, so
	 * 1920x1080 becomes 3840x2160. Dimension.setSize with doubles rounds up. The override below
	 * forwards the result to the context and painter.
	 */
	void changeScale(double scale) {
		double oldScale = getPainter().getScale();
		double relativeScale = scale / oldScale;
		Dimension canvasSize = getPreferredSize();
		canvasSize.setSize(relativeScale * canvasSize.width, relativeScale * canvasSize.height);
		setPreferredSize(canvasSize);
		// scale canvas, not view
		revalidate();
	}

	/**
	 * Every preferred-size change also moves the editor corner and gives the painter the new
	 * screen size, so both follow the canvas.
	 */
	@Override
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
		context.updateEditorCorner(preferredSize);
		painter.setScreen(preferredSize);
	}

	Rectangle getViewRect() {
		// Requires the parent to be a JViewport; any other parent makes the cast fail.
		return ((JViewport) getParent()).getViewRect();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Screen painting uses the component's own size and relative scale 1, so scale and corner
		// stay as they are.
		paintGraphics((Graphics2D) g, getSize(), false, 1.0);
	}

	/**
	 * Paints graphics on canvas or an offScreen.
	 * 
	 * @param g             graphics object to paint on
	 * @param screenSize    size of the screen to paint on
	 * @param imageExport   whether the painting is done for image export
	 * @param relativeScale relative scale
	 */
	public void paintGraphics(Graphics2D g, Dimension screenSize, boolean imageExport, final double relativeScale) {
		// An empty target paints nothing at all, including the keyin text and the disabled veil.
		if (screenSize.width <= 0 || screenSize.height <= 0) {
			return;
		}

		// Locks the canvas so the swap of painter state and its restore happen as one unit against
		// other code synchronized on this canvas.
		synchronized (this) {
			// These saved values are put back by restoreState; scale and corner are restored only
			// for export, the one path that changes them.
			Point2D originalCorner = getPainter().getCorner();
			double originalScale = getPainter().getScale();
			int originalDisplayOptions = getPainter().getCommon().getDispopts();

			// The tool prepares before anything below asks it for pointed objects or fragments.
			currentTool.prepareMolPaint();

			// Gives a clip covering the whole target when the caller supplied none.
			if (g.getClip() == null) {
				g.setClip(0, 0, screenSize.width, screenSize.height);
			}

			// Export rescales the painter and leaves out background, grid and guides.
			if (imageExport) {
				setNewScaleAndCorner(relativeScale, originalCorner);
			} else {
				paintBackground(g, screenSize);
				if (guideSettings.isGridVisible()) {
					paintGrid(g, screenSize, relativeScale);
				}
				if (guideSettings.isGuidesVisible()) {
					paintGuide(g);
				}
			}

			paintSelection(g);

			// A shadowed fragment from the tool is painted under the document in a light green.
			MDocument shadowedFragment = currentTool.getShadowedFragment();
			if (shadowedFragment != null) {
				getPainter().paintShadowOnDocument(g, shadowedFragment, new Color(0x99, 0xff, 0x66));
			}

			// Molecule paint (awt)
			PointedObject po = currentTool.getPointedObject(painter.getTransformations());
			// The instanceof test also rules out null. Pointing at an atom while the tool has a
			// sprouted fragment paints a preview clone; otherwise the real document is painted.
			if (po != null && po instanceof AtomPO && currentTool.getSproutedFragment() != null) {
				MolAtom pnta = ((AtomPO) po).getAtom();
				paintDocumentWithSproutedElements(g, pnta);
			} else {
				getPainter().paintDocument(g, context.getDocument());
			}

			// feedback bond drawing
			paintFeedbackBond(g);
			// Multipage decorations and the temporaries gate follow the document, so they are
			// drawn over it.
			paintMultiPageStuff(g);

			if (isToPaintTemporaries(imageExport)) {
				paintTemporaries(g, po);
			}

			paintHighlight(g);

			// Restored inside the lock, before the keyin text is drawn.
			restoreState(originalDisplayOptions, originalScale, originalCorner, imageExport);
		}

		// Keyin text is drawn outside the lock and after every layer, so it appears on top.
		String keys = keyBoardInput.getString();
		if (keys != null && keys.length() != 0) {
			Color fg = getPainter().getColors().getForeground();
			Color bg = getPainter().getBackground();
			displayPossibleAbbreviations(keys, g, fg, bg);
		}

		if (!isEnabled()) {
			// The translucent veil is the last thing drawn and covers everything.
			decorateDisabled(g, screenSize, getPainter().getBackground());
		}
	}

	private void paintBackground(Graphics2D g, Dimension screenSize) {
		BackgroundLayer background = new BackgroundLayer();
		background.onScreen(screenSize).paintToGraphics(g, getPainter().getPaintSettings());
	}

	private void paintFeedbackBond(Graphics2D g) {
		// Only tools that implement BondFeedbackSupport get a feedback bond; the tool is first
		// told the current pointed object, then the layer paints with it.
		if (!(currentTool instanceof BondFeedbackSupport)) {
			return;
		}

		BondFeedbackSupport bondFeedbackSupport = (BondFeedbackSupport) currentTool;
		bondFeedbackSupport.checkPointedObject(currentTool.getPointedObject(painter.getTransformations()));
		BondFeedbackLayer bondFeedbackLayer = new BondFeedbackLayer();
		bondFeedbackLayer.withTransformations(getPainter().getTransformations()).withTool(bondFeedbackSupport)
				.withCommon(painter.getCommon()).paintToGraphics(g, getPainter().getPaintSettings());
	}

	/**
	 * Scale and corner are multiplied by the same factor so the same region fills the image.
	 * Relative 2 with scale 20 and corner (30,40) gives scale 40 and corner (60,80).
	 */
	private void setNewScaleAndCorner(final double relativeScale, Point2D corner) {
		getPainter().setScale(relativeScale * getPainter().getScale());
		getPainter().setCorner(new Point2D.Double(corner.getX() * relativeScale, corner.getY() * relativeScale));
	}

	private void paintGrid(Graphics2D g, Dimension screenSize, double relativeScale) {
		GridLayer grid = new GridLayer();
		// The grid origin is the model origin passed through the painter's transformations, so the
		// grid follows panning and zooming.
		grid.withOrigo(getPainter().getTransformations().transform(new DPoint3())).withRelativeScale(relativeScale)
				.onScreen(screenSize).paintToGraphics(g, getPainter().getPaintSettings());
	}

	private void paintGuide(Graphics2D g) {
		GuideLayer guide = new GuideLayer();
		// Guides are painted with null paint settings, unlike the other layers.
		guide.withGuides(guideSettings.getGuideLines()).withTransformations(getPainter().getTransformations())
				.paintToGraphics(g, null);
	}

	private void paintSelection(Graphics2D g) {
		SelectionLayer selection = new SelectionLayer();
		selection.withDocument(context.getDocument()).withTransformations(getPainter().getTransformations())
				.withTool(currentTool).withCommon(painter.getCommon()).paintToGraphics(g,
						getPainter().getPaintSettings());
	}

	/**
	 * Builds the preview on clones so the real document is not changed. Returns to plain painting
	 * when no atom is given or when implicit H count minus bond count exceeds 2; for example, 3
	 * implicit H and no bonds gives 3.
	 */
	private void paintDocumentWithSproutedElements(Graphics2D g, MolAtom pnta) {
		if (pnta == null || pnta.getImplicitHcount() - pnta.getBondCount() > 2) {
			getPainter().paintDocument(g, context.getDocument());
			return;
		}

		// findAtomClone maps the pointed atom into the clone; if it gives null, the original
		// document is painted instead.
		Molecule clonem = context.getContainedMolecule().cloneMoleculeWithDocument();
		MDocument mdoc = clonem.getDocument();
		MolAtom cpnta = clonem.findAtomClone(pnta);
		Molecule showMolClone = currentTool.getSproutedFragment().cloneMoleculeWithDocument();
		MolAtom showMolCloneAtom = showMolClone.getAtom(0);

		if (cpnta != null) {

			// An Sgroup host atom is merged when the fragment's first atom is not an Sgroup atom,
			// or when the two groups' attachment points do not clash; the merged atom then
			// replaces the host in the clone.
			if (cpnta instanceof SgroupAtom
					&& (!(showMolCloneAtom instanceof SgroupAtom) || isMergeIsPossibleBetweenSgroupAtoms(
							(SgroupAtom) cpnta, (SgroupAtom) showMolCloneAtom))) {
				MergeUtil.mergeAtoms(cpnta, showMolCloneAtom, true);
				MoleculeWrapper.replaceAtom(cpnta, showMolCloneAtom, clonem);

			} else if (!(cpnta instanceof SgroupAtom)) {
				if (MoleculeDrawingUtil.isSgroup(currentTool.getSproutedFragment())) {
					MolJoinBuilder builder = MolJoin.builder().setHostMolecule(clonem)
							.setGuestMolecule(showMolClone).setStickDistance(context.getStickDistance())
							.setMergeDistance(context.getMergeDistance())
							.setRotationCenter(currentTool.getJointAtom())
							.setViewTranformation(getPainterViewTransform());
					MolJoin molJoin = builder.createMolJoin();
					molJoin.join(showMolClone, 4);
				} else {
					cpnta.setImplicitHcount(0);
				}
			}

			// Rewires set points to the fragment atom in every case, because a replaced atom would
			// leave them pointing at an object no longer in the clone.
			fixMAtomSetPointsAfterMerge(mdoc, showMolCloneAtom, cpnta);

			// Checker marks are copied so the preview still shows them.
			MDocument.CheckerMark[] marks = context.getDocument().getCheckerMarks();
			if (marks != null) {
				for (MDocument.CheckerMark mark : marks) {
					mdoc.addCheckerMark(mark);
				}
			}

			getPainter().paintDocument(g, mdoc);

		} else {
			getPainter().paintDocument(g, context.getDocument());
		}
	}

	/**
	 * After {@code atomAfterMerge} replaced the {@code originalAtom} in the
	 * document possibly there is some MAtomSetPoints that refers to originalAtom.
	 * Since MAtomSetPoints refer to MolAtom object directly and not by index or id,
	 * the replaced atom would lost it's effect on paint and graph representation.
	 * This method will fix the MAtomSetPoints iterating through the document.
	 *
	 * @param document        document which contains the originalAtom
	 * @param atomAfterMerge  the merge result molAtom which object replaced the
	 *                        originalAtom
	 * @param originalAtom    the original molAtom which object replaced by the
	 *                        atomAfterMerge
	 */
	private void fixMAtomSetPointsAfterMerge(MDocument document, MolAtom atomAfterMerge,
			MolAtom originalAtom) {
		if (document == null) {
			return;
		}
		
		// Goes through every point reference of every object, passing a fresh CTransform3D to
		// getPointRef. Only atom-set points and electron-flow base points that hold the original
		// atom are rewired. The cast to Object lets the second instanceof compile whatever the
		// type relation to MPoint.
		for (MObject obj : document.getAllObjects()) {
			for (int i = 0; i < obj.getPointRefCount(); i++) {
				MPoint pointRef = obj.getPointRef(i, new CTransform3D());
				if ((pointRef instanceof MAtomSetPoint || (Object) pointRef instanceof MEFlowBasePoint)
						&& pointRef.containsAtom(originalAtom)) {
					pointRef.replaceAtom(originalAtom, atomAfterMerge);
				}
			}
		}
	}

	private void paintMultiPageStuff(Graphics2D g) {
		getPainter().paintMultipage(g, context.getDocument());
		getPainter().paintMultipageHeader(g, context.getDocument());
	}

	/**
	 * Temporaries need an enabled tool, the pointer inside the canvas or a drag in progress,
	 * screen painting, and none of the 0x38 display bits set.
	 */
	private boolean isToPaintTemporaries(boolean imageExport) {
		return currentTool.isEnabled()
				&& (context.getInputState().isMouseInside() || context.getInputState().isDragged()) && !imageExport
				&& (getPainter().getCommon().getDispopts() & 0x38) == 0;
	}

	private void paintTemporaries(Graphics2D g, PointedObject po) {
		// Error display is off while temporaries paint and is set back to true at the end,
		// whatever it was before.
		getPainter().getCommon().setErrorVisible(false);

		// is it shows/highlights add operation (temporary object joining)??
		MoleculeGraph frag = (currentTool.getCurrentFragment() != null && !currentTool.getCurrentFragment().isEmpty())
				? currentTool.getCurrentFragment().getMainMoleculeGraph()
				: currentTool.getPiece();
		// The current fragment's main graph is used when it is non-empty, otherwise the tool's
		// piece; curfragmol stays null when there is no current fragment.
		MoleculeGraph curfragmol = (currentTool.getCurrentFragment() != null)
				? currentTool.getCurrentFragment().getMainMoleculeGraph()
				: null;
		MolJoin j = null;
		// A join is built only when the tool highlights joins and the piece is not a lone
		// potential bond, unless the current fragment is itself a bond or chain.
		if (frag != null && currentTool.isCurrentJoinHighlighted() &&
		// and it is not a potential bond
				(currentTool.getPiece() == null || !MoleculeDrawingUtil.isBond(currentTool.getPiece())
						|| MoleculeDrawingUtil.isBond(curfragmol) || MoleculeDrawingUtil.isChain(curfragmol))) {
			// A rotation center is given only in move mode 2 or when fragment rotation is enabled.
			MolAtom joint = (currentTool.getMoveMode() == 2
					|| currentTool.isCurrentFragmentRotationEnabled()) ? currentTool.getJointAtom() : null;
			// Every fragment atom's corners are zeroed before the join is computed.
			for (int i = 0; i < frag.getAtomCount(); i++) {
				frag.getAtom(i).setCorners(0, 0, 0, 0);
			}
			
			MolJoinBuilder builder = MolJoin.builder()
					.setHostMolecule(context.getContainedMolecule())
					.setGuestMolecule(frag)
					.setStickDistance(context.getStickDistance())
					.setMergeDistance(context.getMergeDistance())
					.setRotationCenter(joint)
					.setViewTranformation(getPainterViewTransform());
			
			j = builder.createMolJoin();
		}

		// At most one of the three branches runs, in this priority: sprout preview, floating piece
		// over an empty current fragment, then bond, chain or atom-branch drawing.
		if (isSproutDrawingIsValid(po)) {
			paintShowMoleculeWhileDrawing(g, currentTool.getSproutedFragment());
		} else if (currentTool.getCurrentFragment() != null && currentTool.getCurrentFragment().isEmpty()) {
			paintAnythingOverSomethingElse(g, j, hasVisiblePopup);
		} else if (currentTool.getPiece() != null
				&& ((MoleculeDrawingUtil.isBond(currentTool.getPiece()) && MoleculeDrawingUtil.isBond(curfragmol))
						|| (MoleculeDrawingUtil.isChain(currentTool.getPiece())
								&& MoleculeDrawingUtil.isChain(curfragmol))
						|| currentTool.isAtomBranchPieceSet())) {
			paintBondWhileDrawing(g, frag, j, hasVisiblePopup);
		}

		getPainter().getCommon().setErrorVisible(true);

		if (currentTool.isTemporaryObjectPaintingNeeded()) {
			currentTool.paintTemporaryObject(g);
		}

		MObject mo = null;
		if (po != null && (po instanceof MObjectPO)) {
			mo = ((MObjectPO) po).getMObject();
		}
		// && binds tighter than ||: feedback is drawn when nothing is pointed at, or the pointed
		// object is neither the document focus nor internally selectable.
		if (mo == null || mo != context.getDocument().getFocus() && !mo.isInternalSelectable()) {
			paintSelectionFeedback(g);
		}
		currentTool.paintTemps1(g);
	}

	/**
	 * True only when an atom or bond with a non-null target is pointed at, a sprouted fragment
	 * exists and the pointer is dragging.
	 */
	private boolean isSproutDrawingIsValid(PointedObject pointedObject) {
		return isPointingToAtomOrBond(pointedObject) && currentTool.getSproutedFragment() != null
				&& context.getInputState().isDragged();
	}

	private boolean isPointingToAtomOrBond(PointedObject pointedObject) {
		return pointedObject != null && ((pointedObject instanceof AtomPO && ((AtomPO) pointedObject).getAtom() != null)
				|| (pointedObject instanceof BondPO && ((BondPO) pointedObject).getBond() != null));
	}

	private void paintHighlight(Graphics2D g) {
		HighLightLayer highlight = new HighLightLayer();
		highlight.withEditorContext(context).withTransformations(getPainter().getTransformations())
				.withTool(currentTool).withCommon(painter.getCommon()).paintToGraphics(g,
						getPainter().getPaintSettings());
	}

	private void restoreState(int displayOptions, double scale, Point2D corner, boolean imageExport) {
		// state restoration
		getPainter().getCommon().setDispopts(displayOptions);
		// Scale and corner are reset only after export because only setNewScaleAndCorner changes
		// them.
		if (imageExport) {
			getPainter().setScale(scale);
			getPainter().setCorner(corner);
		}
	}

	/**
	 * Draws one picture chosen by move mode. Mode 2, or mode 0 with rotation, gives the 2D
	 * rotation picture; mode 3 gives the 3D one; mode 1, or mode 0 with translation, gives the
	 * move picture. Rotation is tested first, so mode 0 with both enabled shows rotation.
	 */
	private void paintSelectionFeedback(Graphics2D g) {
		if (currentTool.getMoveMode() == 2
				|| (currentTool.getMoveMode() == 0
						&& currentTool.isCurrentFragmentRotationEnabled())) {
			getPainter().rot2dPic(currentTool.getRotationCenter(), currentTool.getCurrentFragmentRadius(),
					currentTool.getRotateZPhi(), g, context.getInputState().isDragged());
		} else if (currentTool.getMoveMode() == 3) {
			DPoint3 o = currentTool.getRotationCenter();
			if (currentTool.getRotationAxisPoint() != null) {
				// With an axis point, the 3D picture is centered midway between it and the
				// rotation center; (0,0,0) and (2,4,0) give (1,2,0).
				o = new DPoint3(((currentTool.getRotationAxisPoint().x + currentTool.getRotationCenter().x) / 2.0),
						((currentTool.getRotationAxisPoint().y + currentTool.getRotationCenter().y) / 2.0),
						((currentTool.getRotationAxisPoint().z + currentTool.getRotationCenter().z) / 2.0));
			}
			getPainter().rot3dPic(o, currentTool.getCurrentFragmentRadius(), currentTool.getRotate3DPhiVectorX(),
					currentTool.getRotate3DPhiVectorY(), currentTool.get3DRotationAngle(), g,
					context.getInputState().isDragged(), currentTool.get3DRotationDirection());
		} else if (currentTool.getMoveMode() == 1
				|| (currentTool.getMoveMode() == 0
						&& currentTool.isCurrentFragmentTranslationEnabled())) {
			getPainter().movPic(currentTool.getRotationCenter(), currentTool.getCurrentFragmentRadius(), g);
		} else if (isSelectionBlueBoxPaintingNeeded()) {
			// Corner painting needs at least three points, since index 2 positions the scale
			// factor while dragging.
			DPoint3 selectionHPoints[] = context.getSelectionHPoints();
			getPainter().drawSelectionCorners(g, selectionHPoints);
			// paint scalefactor only when scaling is performed
			if (context.getInputState().isDragged()) {
				DPoint3 p = selectionHPoints[2].clone();
				currentTool.paintScaleFactor(g, p);
			}
		}
	}

	/**
	 * getObjectContainingSelection runs before hasSelection is checked, so the selection document
	 * must be non-null even with nothing selected.
	 */
	private boolean isSelectionBlueBoxPaintingNeeded() {
		MDocument selectionDoc = context.getSelection();
		MObject selectedObject = selectionDoc.getObjectContainingSelection();
		boolean isNotTextBoxWhileDrawing = !(selectedObject instanceof MTextBox);
		boolean isViewNotRotated = !getPainter().isViewRotated();
		return context.hasSelection() && isNotTextBoxWhileDrawing && isViewNotRotated;
	}
	
	/**
	 * For each host attachment order: if the guest has the same order, it fails only when both
	 * points are occupied; if not, it fails when the host point is occupied. Host [1,2] and guest
	 * [1], with host 1 occupied and guest 1 free and host 2 free, gives true; an occupied host 2
	 * gives false. Guest-only orders are never checked, and an empty host list gives true.
	 */
	private boolean isMergeIsPossibleBetweenSgroupAtoms(final SgroupAtom hostAtom, final SgroupAtom guestAtom) {
		
		SuperatomSgroup host = hostAtom.getSgroup();
		SuperatomSgroup guest = guestAtom.getSgroup();
		
		List<Integer> hostAttachments = host.getAttachmentPointOrders();
		List<Integer> guestAttachments = guest.getAttachmentPointOrders();
		
		for (int h : hostAttachments) {
			if (guestAttachments.contains(h)) {
				if (!host.getAttachmentPoint(h).isFree() && !guest.getAttachmentPoint(h).isFree()) {
					return false;
				}
			} else {
				if (!host.getAttachmentPoint(h).isFree()) {
					return false;
				}				
			}
		}
		return true;
	}
	
	private void paintAnythingOverSomethingElse(Graphics2D g, MolJoin j, boolean popvis) {
		PointedObject po = currentTool.getPointedObject(this.painter.getTransformations());
		
		// Painting needs a piece and no popup, and either nothing pointed at or a piece that is
		// neither bond nor atom.
		if (currentTool.getPiece() != null
				&& (po == null
						|| !(MoleculeDrawingUtil.isBond(currentTool.getPiece()) || MoleculeDrawingUtil.isAtom(currentTool.getPiece())))
				&& !popvis) {

			MolBond bond = MoleculeDrawingUtil.isBond(currentTool.getPiece()) ? currentTool.getPiece().getBond(0) : null;

			if (bondDraggedAlong) {
				// bond != null: we are dragging the potential bond.
				if (bond != null) {
					if (currentTool.getFlyingBondMol() == null) {
						// as soon as user changes the state from click to press + move
						// we change bond length to a value most often used
						double l = 1.54; // preferred bond length
						// Sets the two bond atoms 1.54 apart along the drag angle turned by pi,
						// and only while the tool has no flying bond molecule.
						MoleculeRelatedUtilities.regularize(currentTool.getPiece().getAtom(0), currentTool.getPiece().getAtom(1),
								l, context.getInputState().getPointerDragPhi() + Math.PI,
								getPainter().getTransformations());
					}
				} else if (currentTool instanceof ChainSM && MoleculeDrawingUtil.isChainInHand(currentTool.getPiece())) {
					ChainSM sm = (ChainSM) currentTool;
					sm.regularizeChainInHand(currentTool.getPiece(), context.getInputState().getPointerDragPhi());
				}
			}

			// Originals are saved first; the masks are cleared only for atom and bond pieces, and
			// the options change only around the floating paint.
			MolPainterCommon common = getPainter().getCommon();
			int dispopts = common.getDispopts();
			int dispoptsExt = common.getDispoptsExt();
			int o = dispopts;
			int o2 = dispoptsExt;
			// If this is an atom or bond - supress error
			// and hydrogens
			if (MoleculeDrawingUtil.isAtom(currentTool.getPiece()) || MoleculeDrawingUtil.isBond(currentTool.getPiece())) {
				o &= ~0x2a00;
				o2 &= ~8;
			}
			if (currentTool.isFloatingObjectPainted()) {
				common.setDispopts(o);
				common.setDispoptsExt(o2);

				// A piece with its own document is painted as a document, with atom mapping and
				// numbering switched off and then restored; otherwise lone pairs are shown exactly
				// when auto-calculation is off, then reset.
				MDocument piecedoc = currentTool.getPiece().getDocument();
				if (piecedoc != null) {
					MolPainter painter = getPainter();
					boolean tempB = painter.getCommon().isAtomMappingVisible();
					int tempN = painter.getCommon().getAtomNumberingType();

					painter.getCommon().setAtomMappingVisible(false);
					painter.getCommon().setAtomNumberingType(0);

					painter.paintDocument(g, piecedoc);

					painter.getCommon().setAtomMappingVisible(tempB);
					painter.getCommon().setAtomNumberingType(tempN);
				} else {
					boolean lpvisible = common.areLonePairsVisible();
					if (common.areLonePairsAutoCalc()) {
						common.setLonePairsVisible(false);
					} else {
						common.setLonePairsVisible(true);
					}
					getPainter().paintMolecule(g, currentTool.getPiece());
					common.setLonePairsVisible(lpvisible);
				}

				common.setDispopts(dispopts);
				common.setDispoptsExt(dispoptsExt);
			}
		}
	}

	/**
	 * Uses the flying bond molecule and its join instead when the host join has no primary points,
	 * or exactly two whose second is the fragment's first atom.
	 */
	private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph fragment, MolJoin j, boolean popvis) {
		MoleculeGraph frag = fragment;
		MolJoin join = j;
		Molecule mol = context.getContainedMolecule();
		double sr = context.getStickDistance();
		double mr = context.getMergeDistance();

		if (currentTool.isCurrentJoinHighlighted() && currentTool.getFlyingBondMol() != null) {
			List<MolAtom> p = null;
			MolJoinBuilder builder = MolJoin.builder()
					.setHostMolecule(mol)
					.setGuestMolecule(currentTool.getFlyingBondMol())
					.setStickDistance(sr)
					.setMergeDistance(mr)
					.setRotationCenter(currentTool.getJointAtom())
					.setViewTranformation(getPainterViewTransform());
			
			MolJoin j2 = builder.createMolJoin();
			p = join.getPrimaryJoinPoints();
			List<MolAtom> p2 = j2.getPrimaryJoinPoints();
			if (p == null || (p.size() == 2 && p.get(1) == frag.getAtom(0))) {
				frag = currentTool.getFlyingBondMol();
				join = j2;
				p = p2;
			}
		}

		// Compare first atom x,y coordinates with pointed x and y
		// We should use something better.
		MolAtom a = frag.getAtom(0);
		// The first atom's location goes to view coordinates. Nothing is painted when it lies
		// within stick distance of the pointer and the fragment has at most two atoms.
		DPoint3 pa = a.getLocation();
		getPainterViewTransform().transform(pa);
		if (pa.distance2D(context.getInputState().getPointerLocation()) < sr && frag.getAtomCount() <= 2) {
		} else {
			MolPainterCommon common = getPainter().getCommon();
			int dispopts = common.getDispopts();
			int dispoptsExt = common.getDispoptsExt();
			// Clears the 0xa00 and extended 8 bits only for this paint; both option sets are
			// restored after.
			int o = dispopts & ~0xa00;
			int o2 = dispoptsExt & ~8;
			common.setDispopts(o);
			common.setDispoptsExt(o2);
			getPainter().paintMolecule(g, frag);
			// paint chain length
			if (frag.getAtomCount() > 2 && MoleculeDrawingUtil.isChain(frag)) {
				paintChainSize(g, frag);
			}
			common.setDispopts(dispopts);
			common.setDispoptsExt(dispoptsExt);
		}
	}

	private void paintShowMoleculeWhileDrawing(Graphics2D g, MoleculeGraph frag) {
		MolPainterCommon common = getPainter().getCommon();
		boolean prevAttachmentVisibility = common.areAttachmentPointsVisible();
		// Attachment points are hidden during the preview and put back at the end, whatever the
		// branch.
		common.setAttachmentPointsVisible(false);

		// pointed atom of a contracted abbreviation group fragment
		PointedObject po = currentTool.getPointedObject(painter.getTransformations());
		boolean pointtoSgroup = false;
		if (po != null && po instanceof AtomPO && ((AtomPO) po).getAtom() != null) {
			MolAtom ha = ((AtomPO) po).getAtom();
			pointtoSgroup = ha instanceof SgroupAtom;
			pointtoSgroup = true;
		}

		// contracted abb group in this position we
		// will skip temp paint
		boolean skippainting = false;
		// The cast requires the fragment to be a Molecule; a contracted Sgroup fragment is not
		// painted when pointtoSgroup is set.
		if (MoleculeDrawingUtil.isSgroup((Molecule) frag)) {
			boolean iscontracted = GUIContracter.checkContracted((Molecule) frag);
			skippainting = (iscontracted && pointtoSgroup);
		}
		if (!skippainting) {

			if (currentTool.isPaintOnlyTheSproutedFragment()) {
				// STOP PAINTING ECHT AFTER ATOM WHILE IT IS UNDER MOUSE
				int dispopts = common.getDispopts();
				// Sets one extra display bit for this single paint and restores the options right
				// after.
				int o = dispopts | 0x40000000;
				common.setDispopts(o);
				getPainter().paintMolecule(g, frag);
				common.setDispopts(dispopts);
			} else {
				getPainter().paintMolecule(g, frag);
			}
		}
		common.setAttachmentPointsVisible(prevAttachmentVisibility);
	}

	private void paintChainSize(Graphics2D g, MoleculeGraph m) {
		DPoint3 p = context.getInputState().getPointerLocation();

		// The pointer location is passed through the inverse view transform before it is used as
		// the label position.
		getPainter().getTransformations().getInvViewTransform().transform(p);
		int[] n = countAtomsInChain(m, context.getMergeDistance());
		String s;
		// The label is the adjusted count, with the second count in parentheses only when
		// positive, e.g. "6" or "5(1)".
		if (n[1] > 0) {
			s = new String(String.valueOf(n[0]) + "(" + String.valueOf(n[1]) + ")");
		} else {
			s = String.valueOf(n[0]);
		}
		getPainter().drawTextNoSubscript(g, p, s);
	}

	/**
	 * Each atom not already marked removes from the count every other atom within mr of it and
	 * marks those atoms. Six atoms with the last near the first: the first atom marks the last,
	 * giving [5, 0]. No close pairs give [6, -1]. Three mutually close atoms are reduced by two
	 * when the first is processed.
	 */
	private int[] countAtomsInChain(MoleculeGraph mcf, double mr) {
		int[] chainSize = new int[2];
		chainSize[0] = mcf.getAtomCount();
		// get rid of closing bond, useless info now
		MolAtom ratoms[] = mcf.getAtomArray();
		MolAtom atoms[] = mcf.getAtomArray();
		List<MolAtom> atomList = new ArrayList<>();
		// if two atom are to close that means the chain made a closing bond,
		// it should not counts as two different atoms.

		// TODO:
		// The best solution is when this calculation would be done during the stickers creation...
		for (MolAtom atom : atoms) {
			if (!atomList.contains(atom)) {
				for (MolAtom a : ratoms) {
					if (a != atom && a.getLocation().distance2D(atom.getLocation()) < mr) {
						chainSize[0]--;
						atomList.add(a);
					}
				}
			}
		}
		chainSize[1] = atomList.size() - 1;
		return chainSize;
	}

	private CTransform3D getPainterViewTransform() {
		return getPainter().getTransformations().getViewTransform();
	}

	private void displayPossibleAbbreviations(String keys, Graphics2D g, Color fg, Color bg) {
		String typedIn = keys;

		Font f = getFont();
		FontMetrics fm = getFontMetrics(f);
		g.setFont(getFont());

		String[] completions = keyBoardInput.getPossibleCompletions();
		int n = completions.length;
		// we have to keep user's set/upper/lowercase policy
		if (n != 0) {
			typedIn = completions[0].substring(0, typedIn.length());
		}
		keyboardInputRect.width = 0;
		keyboardInputRect.height = 0;
		boolean more = false;
		if (n > MAX_COMPLETIONS) {
			n = MAX_COMPLETIONS - 1; // more lines will be displayed
			more = true;
		}

		boolean updaterect = true;
		if (n > 0) { // completions exists
			// Channel-wise average, so a white background with black text gives gray 127.
			Color c = new Color((bg.getRed() + fg.getRed()) / 2, (bg.getGreen() + fg.getGreen()) / 2,
					(bg.getBlue() + fg.getBlue()) / 2);
			g.setColor(c);
			for (int i = 0; i < n; i++) {
				String s = completions[i];
				if (i == 0) {
					s = typedIn.concat(s.substring(typedIn.length()));
				}
				displayKeyin(s, i, g, fm, updaterect);
			}
			if (more) {
				displayKeyin("...", n, g, fm, updaterect);
			}
			// After completions are drawn, the typed text no longer enlarges the rectangle; with
			// no completions it sets the rectangle alone.
			updaterect = false;
		}
		g.setColor(fg);
		displayKeyin(typedIn, 0, g, fm, updaterect);
	}

	private void decorateDisabled(Graphics2D g, Dimension d, Color c) {
		// Background color at alpha 180 over the whole target, which dims everything painted
		// before.
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 180));
		g.fillRect(0, 0, d.width, d.height);
	}

	private void displayKeyin(String keys, int i, Graphics g, FontMetrics fm, boolean updaterect) {
		keyboardInputRect.setLocation((int) getVisibleRect().getX(), (int) getVisibleRect().getY());
		int y = fm.getAscent() + i * fm.getHeight();
		g.drawString(keys, (int) keyboardInputRect.getX() + 0, (int) keyboardInputRect.getY() + y);

		if (updaterect) {
			int w = fm.stringWidth(keys);
			int h = y + fm.getDescent();
			// The rectangle only grows here, giving the widest line and the deepest line bottom
			// seen since the last reset.
			if (keyboardInputRect.width < w) {
				keyboardInputRect.width = w;
			}
			if (keyboardInputRect.height < h) {
				keyboardInputRect.height = h;
			}
		}
	}

	/**
	 * Measures the keyboard input text and its completions, then repaints the
	 * canvas.
	 */
	void repaintKeyinString() {
		keyboardInputRect.setLocation((int) getVisibleRect().getX(), (int) getVisibleRect().getY());

		Font f = getFont();
		FontMetrics fm = getFontMetrics(f);

		String[] completions = keyBoardInput.getPossibleCompletions();
		String keys = keyBoardInput.getString();
		if (completions.length != 0) {
			// The first completion must be at least as long as the typed string for this
			// substring.
			keys = completions[0].substring(0, keys.length());
		}
		int w = fm.stringWidth(keys);
		for (int i = 0; i < completions.length; i++) {
			String s = completions[i];
			if (i == 0) {
				s = keys.concat(s.substring(keys.length()));
			}

			int ww = fm.stringWidth(s);
			if (ww > w) {
				w = ww;
			}
		}
		int h = fm.getHeight();
		if (completions.length != 0) {
			// Height is line height times MAX_COMPLETIONS or the completion count if larger; 3
			// completions at height 15 give 240.
			h *= completions.length > MAX_COMPLETIONS ? completions.length : MAX_COMPLETIONS;
		}

		if (w < keyboardInputRect.width) {
			w = keyboardInputRect.width;
		}
		if (h < keyboardInputRect.height) {
			h = keyboardInputRect.height;
		}

		repaint();
	}

	void setDraggedPointer(int x, int y) {
		// Stores the last dragged pointer coordinates for the two getters below.
		draggedPointerX = x;
		draggedPointerY = y;
	}

	int getDraggedPointerX() {
		return draggedPointerX;
	}

	int getDraggedPointerY() {
		return draggedPointerY;
	}

	public GuideSettings getGuideSettings() {
		return guideSettings;
	}

	/**
	 * Allows event propagation to this canvas (awt must be prepared)
	 */
	public void doProcessMouseEvent(MouseEvent e) {
		// Public entry to the protected processMouseEvent, so other components can forward events
		// here.
		super.processMouseEvent(e); // TODO: processMouseEvent literal call must be eliminated
	}

	/**
	 * Allows event redirection into processKeyBinding
	 */
	public boolean doProcessKeyBinding(KeyStroke ks, KeyEvent ke) {
		// Runs this component's WHEN_FOCUSED bindings as if the key were pressed, and returns
		// whether one handled it.
		return super.processKeyBinding(ks, ke, WHEN_FOCUSED, true);
	}

	/**
	 * Rewraps every auto-size text box and recomputes its corners with the painter's current
	 * transform matrix and common settings; other text boxes are left as they are.
	 */
	void updateTextBoxSizes() {
		MDocument document = context.getDocument();
		List<MObject> mObjects = document.getAllObjects();
		mObjects.stream().filter(mObject -> mObject instanceof MTextBox && ((MTextBox) mObject).isAutoSize())
				.forEach(mObject -> BoundCalculator.wrapTextAndCalculateTextBoxCorners((MTextBox)mObject, getPainter().getTransformations().getTransformMatrix(), getPainter().getCommon()));
	}
}
