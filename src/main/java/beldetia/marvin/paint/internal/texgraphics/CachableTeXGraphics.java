package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;

/**
 * A special TeXGraphics implementation that can be used as part of the TeXGraphicsFactory
 *
 **/
class CachableTeXGraphics extends AbstractTeXGraphics {

	/**
	 * Source text is parsed into its own document for each instance, so cached instances never
	 * share a mutable document.
	 */
	public CachableTeXGraphics(TeXGraphicsConfiguration conf) {
		super(new SimpleTeXDocument(conf.getSource()), conf.getFontSettings(), conf.getAtom(), conf.getSource(), conf.getLabelPosition());
	}
}
