/*
 * Paints polylines that are not arrows by filling the shape that LineRepresentationFactory builds
 * for the polyline under the current transform matrix. The polyline's own line color is used when
 * set, otherwise the foreground color of the paint settings. Changes are made on a copy of the
 * graphics context that is disposed afterwards.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.line.LineRepresentation;
import beldetia.marvin.paint.internal.graphicselement.line.LineRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics2D;
import java.awt.Shape;

class LinePainter implements Painter {

	public LinePainter() {
	}

	@Override
	public boolean accept(MObject o) {
		// Arrow polylines are left to ArrowPainter, which takes only those with certain head
		// flags.
		return o instanceof MPolyline && !((MPolyline) o).isArrow();
	}

	@Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common,
	        MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted) {

		MPolyline polyline = (MPolyline) o;

		LineRepresentation lineRepresentation = LineRepresentationFactory.createRepresentation(polyline);
		// The shape is filled rather than stroked, so its thickness comes from the shape's
		// geometry.
		Shape s = lineRepresentation.getShape(transformations.getTransformMatrix());

		Graphics2D graphics = (Graphics2D) g.create();

		if (polyline.getLineColor() != null) {
			graphics.setColor(polyline.getLineColor());
		} else {
			graphics.setColor(paintSettings.getColors().getForeground());
		}

		graphics.fill(s);
		graphics.dispose();
	}

}
