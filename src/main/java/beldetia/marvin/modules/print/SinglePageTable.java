/*
 * Prints the visible contents of a view panel onto a single page, scaled uniformly to fit the
 * imageable area and centered on the axis with spare room. Only page 0 exists, and it is printed
 * at most once per instance: previousPage records it, after which print returns NO_SUCH_PAGE and
 * hasMorePages becomes false. The scaled size is the panel size minus scroll and progress bars.
 * For views whose name starts with "SpreadsheetView", those bars are looked for inside
 * JScrollPanes within JPanel children.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Scrollbar;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

class SinglePageTable implements PrintProvider {
	/**
	 * -1 until page 0 has been printed.
	 */
	private int previousPage;
    private ViewPanel viewPanel;


    public SinglePageTable(ViewPanel viewPanel) {
        previousPage = -1;
        this.viewPanel = viewPanel;
    }

    /**
     * First call with page 0 prints and returns PAGE_EXISTS; a repeated page 0, or page 1 and
     * above, returns NO_SUCH_PAGE.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    	boolean noSuchPage = pageIndex > 0;
        boolean alreadyPrinted = pageIndex == previousPage;
        if (noSuchPage || alreadyPrinted) {
            return Printable.NO_SUCH_PAGE;
        }
        previousPage = pageIndex;


        Dimension pageDimension = new Dimension();
		
		double pageWidth = pageFormat.getImageableWidth();
		double pageHeight = pageFormat.getImageableHeight();
		
		// Dimension.setSize(double, double) rounds up, so an imageable width of 451.3 becomes 452.
		pageDimension.setSize(pageWidth, pageHeight);

        Dimension printDimension;
        ViewHandler viewHandler  = viewPanel.getViewHandler();
        String nameAndArgs = viewHandler.getNameAndArgs();
        Graphics2D graphics2D = (Graphics2D)graphics;
        if (nameAndArgs.startsWith(("SpreadsheetView"))) {
            printDimension = getPrintingSpreadSheetViewSize();
            printVisibleComponents(graphics2D, pageDimension, printDimension);
        } else {
            printDimension = getPrintingViewPanelSize();
            printVisibleComponents(graphics2D, pageDimension, printDimension);
        }

		return Printable.PAGE_EXISTS;
    }

    public boolean hasMorePages() {
        return previousPage == -1;
    }

    public boolean isMultiPageSupported() {
        return false;
    }

    
    /**
     * Worked case: page 500x700 and print size 1000x800 give scaleX 0.5 and scaleY 0.875. The
     * smaller, 0.5, keeps the aspect ratio. The filled area is 500x400, placed at y offset
     * ceil((700-400)/2)=150.
     */
    private void printVisibleComponents(Graphics2D graphics, Dimension pageDimension, Dimension printDimension) {
        double scaleX = pageDimension.getWidth() / printDimension.getWidth();
        double scaleY = pageDimension.getHeight() / printDimension.getHeight();

        double corrugatedScale= scaleX > scaleY ? scaleY : scaleX;
        
        // calculate offset to position the picture at the center
        Point offset = calculateOffset(pageDimension, printDimension, scaleX, scaleY, corrugatedScale);

        // fill the scaled area white and clip painting to it
        Color color = graphics.getColor();
        graphics.setColor(Color.white);
        int width = (int)Math.ceil(printDimension.width * corrugatedScale);
        int heigth = (int)Math.ceil(printDimension.height * corrugatedScale);

        graphics.fillRect(offset.x, offset.y, width, heigth);
        Rectangle rectangle = new Rectangle(offset.x, offset.y, width, heigth);
        // The clip is set before translating and scaling, so it bounds exactly the filled page
        // rectangle.
        graphics.setClip(rectangle);
        graphics.setColor(color);
        graphics.translate(offset.x, offset.y);
        graphics.scale(corrugatedScale, corrugatedScale);
        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
       // Double buffering is switched off only for this paint and then turned back on, leaving the
       // panel's setting as it was.
       if (viewPanel.isDoubleBuffered()) {
            viewPanel.setDoubleBuffered(false);
            viewPanel.paintComponents(graphics);
            viewPanel.setDoubleBuffered(true);
        } else {
            viewPanel.paintComponents(graphics);
        }
        // Reverses the scale applied above; a scale of 0.5 followed by 2.0 returns to 1.
        double newScale = 1/corrugatedScale;
        graphics.scale(newScale, newScale);
    }


    private boolean isSkipComponent(Component c) {
        // skip scroll bars and progress bars
        if  (c instanceof JScrollBar || c instanceof Scrollbar || c instanceof JProgressBar) {
            return true;
        }
        return false;
    }

    /**
     * Only the panel's direct children are checked for bars.
     */
    private Dimension getPrintingViewPanelSize() {
        Component[] components = viewPanel.getComponents();
        Dimension printDimension = viewPanel.getSize();
        for (Component component : components) {
            // skip scrool bars
            if  (isSkipComponent(component)) {
                decreasePrintDimension(printDimension, component);
            }
        }
        return printDimension;
    }

    /**
     * Centers along one axis only: the y axis when width limits the scale, otherwise the x axis.
     * When the two scales are equal, the x offset comes out as 0.
     */
    private Point calculateOffset(Dimension pageDimension, Dimension printDimension, double scaleX, double scaleY, double corrugatedScale) {
        Point offset = new Point(0, 0);
        if (scaleX < scaleY) {
            offset.y = (int)Math.ceil((pageDimension.height - printDimension.height * corrugatedScale) / 2);
        } else {
            offset.x = (int)Math.ceil((pageDimension.width - printDimension.width * corrugatedScale) / 2);
        }
        return offset;
    }

    /**
     * Searches the JScrollPanes inside the panel's JPanel children for bars and subtracts each one
     * from the panel size.
     */
    private Dimension getPrintingSpreadSheetViewSize() {
        Dimension size = viewPanel.getSize();
        Component[] components = viewPanel.getComponents();
        for (Component component : components) {
            if (component instanceof JPanel) {
                Component[] panelComponents = ((JPanel)component).getComponents();
                for (Component panelComp : panelComponents) {
                    if  (panelComp instanceof JScrollPane) {
                        JScrollPane scrollPane = (JScrollPane)panelComp;
                        Component[] scrollPaneComponents = scrollPane.getComponents();
                        for (Component scrollComponenet : scrollPaneComponents) {
                            if (isSkipComponent(scrollComponenet)) {
                                decreasePrintDimension(size, scrollComponenet);
                            }
                        }
                    }
                }
            }
        }
        return size;
    }


    /**
     * A component wider than tall is taken as a horizontal bar and reduces the height; any other
     * reduces the width. A 17x400 vertical bar cuts 17+1=18 from the width.
     */
    private void decreasePrintDimension(Dimension printDimension, Component component) {
        int extraCrop = 1; //pixel
        Dimension componentSize = component.getSize();
        int width = componentSize.width;
        int height = componentSize.height;
        if (width > height) {
            printDimension.height -= extraCrop + height;
        } else {
            printDimension.width -= extraCrop + width;
        }
    }
}
