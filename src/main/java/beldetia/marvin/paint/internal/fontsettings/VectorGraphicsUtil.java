/*
 * Recognises vector output graphics by the lower-cased class name of the Graphics object, and
 * gives false for null. The PDF, EMF and SVG checks match substrings, so classes in any package
 * qualify. The last check accepts only one fully qualified class name.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Graphics;

public class VectorGraphicsUtil {

	public static boolean isPDFGraphics(Graphics g) {
		return g != null && g.getClass().getName().toLowerCase().contains("pdfgraphics2d");
	}
	public static boolean isEMFGraphics(Graphics g) {
		// Either of two name fragments counts as EMF.
		return g != null && ( g.getClass().getName().toLowerCase().contains("emfgraphics2d") ||
		                      g.getClass().getName().toLowerCase().contains("emfolegraphics2d"));
	}
	public static boolean isSVGGraphics(Graphics g) {
		return g != null && g.getClass().getName().toLowerCase().contains("svggraphics2d");
	}
	public static boolean isITextPDFGraphics(Graphics lastGraphics) {
		// Exact class name match, unlike the substring checks above
		return lastGraphics != null && lastGraphics.getClass().getName().toLowerCase().equals("com.lowagie.text.pdf.pdfgraphics2d");
	}
}
