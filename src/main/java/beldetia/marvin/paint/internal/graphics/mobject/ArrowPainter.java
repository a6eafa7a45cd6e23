/*
 * Paints electron-flow arrows, reaction arrows and arrow polylines whose head flag at index 1 is
 * in the accepted set. accept decides by type alone, and paint asks ArrowRepresentationFactory for
 * a representation built with the current transformations. paint then fills the representation's
 * main shape and its optional shape, and draws an optional label under the third control point,
 * all on a copy of the graphics context that is disposed afterwards.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

class ArrowPainter implements Painter {

	// arrow head flags of polyline arrows painted by this painter
	private static Integer[] acceptedHeads = new Integer[] { 64, 128, 32, 16, 8, 0 };

	@Override
	public boolean accept(MObject o) {
		// Electron-flow and reaction arrows are accepted whatever their flags.
		if (o instanceof MEFlow) {
			return true;
		} else if (o instanceof MRArrow) {
			return true;
		} else if (o instanceof MPolyline) {
			MPolyline mpl = (MPolyline) o;
			// A polyline that is not an arrow is rejected before its flags are read, since &&
			// short-circuits; the flag is compared with equals against the boxed values in
			// acceptedHeads.
			if (mpl.isArrow() && Arrays.asList(acceptedHeads).contains(mpl.getArrowFlags(1))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void paint(Graphics2D g, MDocument doc, PaintSettings settings, MolPainterCommon common, MolPainterTransformations transformations, MObject o,
			boolean lonePairsArePainted) {

		ArrowRepresentation representation = createRepresentationForMObject(o, transformations);
		// A null representation means nothing is painted for this object.
		if (representation != null) {

			// Working on a copy keeps the color, paint and font changes below from leaking into
			// the caller's context.
			Graphics2D graphics = (Graphics2D) g.create();

			// The representation's own color wins, and the foreground color of the settings is the
			// fallback.
			if (representation.getColor() != null) {
				graphics.setColor(representation.getColor());
			} else {
				graphics.setColor(settings.getColors().getForeground());
			}

			graphics.fill(representation.getShape(transformations.getTransformMatrix()));

			// The optional shape is filled after the main shape, so it lies on top where they
			// overlap.
			graphics.setPaint(representation.getOptionalShapeColor());
			graphics.fill(representation.getOptionalShape(transformations.getTransformMatrix()));

			graphics.setFont(settings.getFontSettings().getSmallFont());
			// The label is placed at control point index 2 and moved down by the small font's
			// height, so its baseline sits one line below that point.
			if (!representation.getLabel().isEmpty()) {
				graphics.drawString(representation.getLabel(), Math.round(representation.getControlPoints().get(2).getX()), Math.round(representation.getControlPoints().get(2)
						.getY()) + settings.getFontSettings().getHeight("", FontType.Small));
			}
			graphics.dispose();
		}
	}

	/**
	 * Delegates to the factory, which receives the transformations as well as the object.
	 */
	private ArrowRepresentation createRepresentationForMObject(MObject o, MolPainterTransformations transformations) {
		return ArrowRepresentationFactory.createFor(o, transformations);
	}
}
