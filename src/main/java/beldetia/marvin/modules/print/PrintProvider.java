package beldetia.marvin.modules.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

/**
 * Renders the pages of a print job one after the other, for a printer, a PDF file or the
 * preview.
 */
interface PrintProvider {

    /**
     * Renders the given page into the graphics context.
     */
    int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException;

    /**
     * True while there are pages not yet rendered.
     */
    boolean hasMorePages();

    /**
     * True if the provider can give more than one page.
     */
    boolean isMultiPageSupported();
}
