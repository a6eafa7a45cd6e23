/*
 * Paints hover feedback and join previews for the molecule editor. Each paint works on a copy of
 * the graphics. It picks a highlight color from the background brightness and from whether the
 * tool is a rubber, then lets the pointed object paint its own marker. When the tool is a
 * selector, or when it points at nothing, the join points between the tool's current fragment or
 * piece and the contained molecule are drawn as thick round-capped lines. The editor context is
 * used on every paint; the tool may be null.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.beldetia.marvin.editor.model.MoleculeWrapper;
import com.beldetia.marvin.editor.molecule.fusion.MolJoin;
import com.beldetia.marvin.editor.molecule.fusion.MolJoinBuilder;
import com.beldetia.marvin.editor.molecule.fusion.filter.JoinPointFilter;
import com.beldetia.marvin.editor.molecule.fusion.filter.OwnMultiCenterFilter;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

public class HighLightLayer implements Layer {

	private EditorContext context;
	private MolPainterTransformations transformations;
	private EditorTool currentTool;
	private MolPainterCommon common;

	@Override
	public void paintToGraphics(Graphics2D g, PaintSettings settings) {
		Graphics2D graphics = (Graphics2D) g.create();
		// The color chosen here is what the graphics holds when paintMarker is called.
		setSelectionColor(settings, graphics);
		
		PointedObject po = context.getPointedObject();
		if (po != null) {
			po.paintMarker(graphics, common, transformations, context.getDocument());
		}
		highlightJoinPoints(graphics);
		graphics.dispose();
	}

	private void highlightJoinPoints(Graphics2D graphics) {
		// Join previews are shown only for a selector tool, or for a tool that points at nothing.
		// Both the current fragment's main graph and the piece are handled, each one
		// independently.
		if (currentTool != null && (currentTool.isSelector() || currentTool.getPointedObject(transformations) == null)) {
			if (currentTool.getCurrentFragment() != null) {
				highlightForFragment(graphics, currentTool.getCurrentFragment().getMainMoleculeGraph());
			}
			if (currentTool.getPiece() != null) {
				highlightForFragment(graphics, currentTool.getPiece());
			}
		}
	}

	private void highlightForFragment(Graphics2D graphics, MoleculeGraph frag) {
		MoleculeWrapper wrapped = new MoleculeWrapper(frag);
		// A fragment that is only a simple bond gets no join highlight.
		if (wrapped.isSimpleBond())
			return;

		// The joint atom is passed as the rotation center only when the move mode is 2 or fragment
		// rotation is enabled. Otherwise the join is built with a null center.
		MolAtom joint = (currentTool.getMoveMode() == 2 || currentTool.isCurrentFragmentRotationEnabled() ?
				currentTool.getJointAtom() : null);
		MolJoinBuilder builder = MolJoin.builder().setHostMolecule(context.getContainedMolecule()).setGuestMolecule(frag)
				.setStickDistance(context.getStickDistance()).setMergeDistance(context.getMergeDistance())
				.setRotationCenter(joint)
				.setViewTranformation(transformations.getViewTransform());
		MolJoin j = builder.createMolJoin();
		// One filter, built from the contained molecule, is applied to both the primary and the
		// secondary join points.
		OwnMultiCenterFilter filter = new OwnMultiCenterFilter(context.getContainedMolecule());
		// This color is set once for both calls, since drawJoinAxis changes only the stroke.
		graphics.setColor(HighlightDisplayConstants.MERGE_JOIN_COLOR);
		highlightAtomPairs(graphics, j.getPrimaryJoinPoints(new JoinPointFilter[]{filter}));
		highlightAtomPairs(graphics, j.getSecondaryJoinPoints(new JoinPointFilter[]{filter}));
	}

	private void highlightAtomPairs(Graphics2D graphics, List<MolAtom> joinPoints) {
		if (joinPoints != null) {
			// Atoms are taken in pairs: (0,1), (2,3) and so on. With 5 entries, i runs through 0
			// and 2 and entry 4 is ignored. An empty list gives a bound of -1, so the loop does
			// not run.
			for (int i = 0; i < joinPoints.size() - 1; i += 2) {
				MolAtom a1 = joinPoints.get(i);
				MolAtom a2 = joinPoints.get(i + 1);
				drawJoinAxis(graphics, a1, a2, HighlightDisplayConstants.JOIN_HIGHLIGHT_RADIUS);

			}
		}
	}
	
	private void drawJoinAxis(Graphics2D graphics, MolAtom a1, MolAtom a2, double r) {
		Stroke oldStroke = graphics.getStroke();

		// The stroke width is the model diameter scaled to pixels. With r = 0.77/3 ≈ 0.2567 and a
		// scale of 40, the width is about 20.5 px. Round caps give a disc of radius r around each
		// atom.
		float strokeWidth = (float)(2 * r * transformations.getTransformScale());
		graphics.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		Point2D a1Location = transformations.transform(a1.getLocation());
		Point2D a2Location = transformations.transform(a2.getLocation());
		graphics.draw(new Line2D.Double(a1Location, a2Location));
		// The old stroke is restored so that later highlights keep their own stroke.
		graphics.setStroke(oldStroke);
	}

	/**
	 * Four cases are possible: light or dark background, each with a rubber or hit color. A null
	 * tool counts as not a rubber.
	 */
	private void setSelectionColor(PaintSettings settings, Graphics2D graphics) {
		if (ColorCollection.isLight(settings.getColors().getBackground())) {
			if (currentTool != null && currentTool.isRubber()) {
				graphics.setColor(HighlightDisplayConstants.LIGHTBG_RUBBER_COLOR);
			} else {
				graphics.setColor(HighlightDisplayConstants.LIGHTBG_HIT_COLOR);
			}
		} else if (currentTool != null && currentTool.isRubber()) {
			graphics.setColor(HighlightDisplayConstants.DARKBG_RUBBER_COLOR);
		} else {
			graphics.setColor(HighlightDisplayConstants.DARKBG_HIT_COLOR);
		}
	}

	public HighLightLayer withEditorContext(EditorContext context) {
		this.context = context;
		return this;
	}

	public HighLightLayer withTransformations(MolPainterTransformations transformations) {
		this.transformations = transformations;
		return this;
	}

	public HighLightLayer withCommon(MolPainterCommon common) {
		this.common = common;
		return this;
	}

	public HighLightLayer withTool(EditorTool currentTool) {
		this.currentTool = currentTool;
		return this;
	}
}
