/*
 * Hit test for a label-only item. On each call it builds a centred TeX graphics configuration from
 * the label and font settings, gets the rendered bounds at the item's transformed location, grows
 * them by the hit radius and checks whether the pointer lies inside.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.NoStructure;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class NoStructureTarget extends AbstractChemicalTarget {

	private final NoStructure noStructure;
	private final FontSettings fontSettings;

	NoStructureTarget(NoStructure noStructure, MolPainterTransformations transforms, FontSettings fontSettings) {
		super(transforms);
		this.noStructure = noStructure;
		this.fontSettings = fontSettings;
	}


	@Override
	public boolean contains(Point2D point, double hitRadius) {
		TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(
			null,
			noStructure.getLabel(),
			fontSettings,
			LabelPosition.CENTER
		);

		// The factory may return null, and then the item is never hit.
		TeXGraphics graphics = TeXGraphicsFactory.getTeXGraphics(conf);
		Point2D loc = transformToGraphical(noStructure.getLocation());

		if (graphics != null) {
			Rectangle bounds = graphics.getBounds(loc);
			// The int cast truncates, so a radius of 4.9 grows each side by 4. For example, bounds
			// at (0,0) of size 20x10 become (-4,-4) of size 28x18.
			bounds.grow((int) hitRadius, (int) hitRadius);
			return bounds.contains(point);
		} else {
			return false;
		}
	}

	@Override
	public PointedObject getAsPointedObject() {
		return new NoStructurePO(noStructure);
	}
}
