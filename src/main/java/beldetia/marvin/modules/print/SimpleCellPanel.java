package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Class for simple cell pannel print. <br>
 *	 It can print one page only and is a PrintProvider.
 */
class SimpleCellPanel implements PrintProvider {
	private ViewCanvas canvas = null;
	
	private Color background = null;
	
	private int previousPage = -1;
	
	/**
	 * SimpleCellPanel constructor. Initialises the
	 * instance variables.
	 */
	public SimpleCellPanel(ViewCanvas c, Color bg) {
		canvas = c;
		background = bg;
	}
	
	/**
	 * Tells if more pages will be printed.
	 * @return 	true if more pages to print.
	 */
	public boolean hasMorePages() {
		// True until page 0 has been printed once by this instance.
		return(previousPage == -1);
	}
	
	public boolean isMultiPageSupported() {
	    return false;
	}
    
    
    /**
     * Renders page 0 at most once per instance. Any later call, and any page above 0, returns
     * NO_SUCH_PAGE without drawing.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) 
															throws PrinterException {
		if (pageIndex > 0) {								// don't want more than one page
				return Printable.NO_SUCH_PAGE;
		}
				
		if (pageIndex == previousPage) {						// already printed
				return Printable.NO_SUCH_PAGE;
		}
		
		previousPage = pageIndex;
		Dimension d = new Dimension();
		d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
		// The imageable area is filled with the given background before the canvas paints over it.
		graphics.setColor(background);
		graphics.fillRect(0,0,d.width,d.height);
		canvas.paintGraphics(graphics, d, true, 0);
		return(Printable.PAGE_EXISTS);
	}
}
