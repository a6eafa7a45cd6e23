/*
 * Paints a half-transparent preview of the bond that the current tool proposes. withTool reads the
 * feedback bond and its parent graph when it is called. On each paint, a GlobalPainterContext is
 * built from the common painter data, the transformations and the settings, and a BondConfigurer
 * is set up from its bond context with a gray chosen by background brightness. A bond
 * representation is then made for the feedback bond and its shape is filled. withCommon and
 * withTransformations supply the values that this context is built from.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.sketch.tool.BondFeedbackSupport;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public class BondFeedbackLayer implements Layer {

	private MolPainterTransformations transformations;
	private BondFeedbackSupport currentTool;
	private MolPainterCommon common;
	private MolBond feedbackBond;
	private MoleculeGraph feedbackBondParent;
	
	@Override
	public void paintToGraphics(Graphics2D g, PaintSettings settings) {
		// Painting goes to a copy, so the colors set here do not carry over to other layers; the
		// copy is disposed afterwards.
		Graphics2D graphics = (Graphics2D) g.create();
		drawBondFeedback(graphics, settings);
		graphics.dispose();
	}
	
	private void drawBondFeedback(Graphics2D graphics, PaintSettings settings) {
		// Nothing is drawn when the tool had no feedback bond, or when that bond's first atom has
		// no parent graph.
		if(feedbackBond == null || feedbackBondParent ==null) return;

		GlobalPainterContext painterContext = new GlobalPainterContext(common, transformations, settings);
		Color bondFeedbackColor = getFeedbackColor(settings);
		
		BondPainterContext bondPainterContext = painterContext.getBondPainterContext();
		BondConfigurer bc = new BondConfigurer(bondPainterContext.getScale(),
				common,
				bondPainterContext.getGpCalc(),
				bondPainterContext.getFontSettings(graphics),
				bondPainterContext.getColors(),
				bondPainterContext.getFogCalculator()
				);
		// Forcing the color makes the representation use the feedback gray instead of the usual
		// bond colors.
		bc.setForcedColor(bondFeedbackColor);
		
		BondRepresentation br = BondRepresentationFactorySelector.createBondShape(feedbackBond, bc);
		Shape s = br.getBondShape();
		// The fill uses the graphics' own color, so it is set to the same gray here as well.
		graphics.setColor(getFeedbackColor(settings));
		graphics.fill(s);
	}

	private Color getFeedbackColor(PaintSettings settings) {
		if(ColorCollection.isLight(settings.getColors().getBackground())) {
			return BondFeedbackConstants.LIGHTBG_FEEDBACK_COLOR;
		} else {
			return BondFeedbackConstants.DARKBG_FEEDBACK_COLOR;
		}
	}
	
	public BondFeedbackLayer withTransformations(MolPainterTransformations transformations) {
		this.transformations = transformations;
		return this;
	}

	public BondFeedbackLayer withCommon(MolPainterCommon common) {
		this.common = common;
		return this;
	}

	public BondFeedbackLayer withTool(BondFeedbackSupport currentTool) {
		this.currentTool = currentTool;
		// The bond is taken once, at this call. A new feedback bond from the tool appears only
		// after withTool is called again.
		feedbackBond = currentTool.getBondFeedback();
		if(feedbackBond!=null) {
			feedbackBondParent = feedbackBond.getAtom1().getParent();
		}
		return this;
	}
}
