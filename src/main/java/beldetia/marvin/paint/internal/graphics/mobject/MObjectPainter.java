/*
 * Sends an MObject to the first painter in a fixed list whose accept returns true. accept reports
 * whether any painter can handle the object, and paint hands the object to that first painter
 * only, so the list order decides which painter wins when more than one accepts.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;

public class MObjectPainter {

	/**
	 * Shared by all instances; put more specific painters before broader ones.
	 */
	private static List<Painter> painters = Arrays.asList(new AtomSetPainter(), new TextBoxPainter(), new ArrowPainter(), new BracketPainter(), new ShapePainter(),
			new LinePainter(), new ElectronPainter());

	public boolean accept(MObject o) {
		for (Painter painter : painters) {
			if (painter.accept(o)) {
				return true;
			}
		}
		return false;
	}

	public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common, MolPainterTransformations transformations, MObject o,
			boolean lonePairsArePainted) {
		for (Painter painter : painters) {
			if (painter.accept(o)) {
				painter.paint(g, doc, paintSettings, common, transformations, o, lonePairsArePainted);
				// Stops after the first match, and an object that no painter accepts is skipped
				// without error.
				return;
			}
		}
	}
}
