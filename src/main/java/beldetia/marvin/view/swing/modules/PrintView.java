/*
 * Prints a view panel's records as pages of visibleRows by visibleCols cells. It scrolls the panel
 * to each page, waits for the scheduler to load that page's cells, then prints the visible
 * components. print saves the background and scroll state on the event thread and pads the
 * vertical scroll maximum to whole pages. It then delegates to print0 and restores the maximum,
 * the scroll position and the background in a finally block. setViewPanel must be given a
 * ViewPanel before printing.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * PrintView prints the records of a view panel page by page.
 */

public class PrintView extends Print
{
	/**
	 * Stays null until setViewPanel receives a ViewPanel. The print callback relies on it.
	 */
	private ViewPanel viewPanel = null;
	
	@Override
	public int print(final Graphics g, PageFormat format, int pageIndex)
	{
		/*
		Approach is:
		1. Store the current window scrollbar value somewhere
		2. Set the scrollbar values to the pageNo * (number_of_visible_rows)
		3. Wait until ViewHandler finishes loading all the molecules, so that
		   the mol. images will be valid
		4. Invoke printVisibleComponents()
		5. Restore the original scrollbar values
		*/
		
		ViewHandler viewHandler = viewPanel.getViewHandler();
		MDocStorage ds = viewHandler.getStorage();
		int vrows = viewPanel.getVisibleRows();
		int vcols = viewPanel.getVisibleCols();
		
		int nrecords = ds.getSize();
		// For example, 25 records with 3 visible rows and 4 visible columns give ceil(25/12) = 3
		// pages, with indices 0 to 2.
		int numPages = (int) Math.ceil((double) nrecords/(vrows*vcols));

		if (pageIndex >= numPages)
			return NO_SUCH_PAGE;
		
		// Single-element arrays let the event-thread runnables hand values back to this thread.
		final Color colorArray[] = new Color[1];
		final int scrollBarsMax[] = new int[2];
		final int defScrollValue[] = new int[2];
		
		// get the original background color and scrollbars' value
		try{
			EventQueue.invokeAndWait(new Runnable(){
				public void run(){
					colorArray[0] = molPanel.getBackground();
					
					int[] scrval = viewPanel.getScrollBarsMax();
					int oldrows = scrval[1];
					System.arraycopy(scrval, 0, scrollBarsMax, 0, 2);
					
					scrval = viewPanel.getScrollBarsValue();
					System.arraycopy(scrval, 0, defScrollValue, 0, 2);

					// round the row count up to whole pages
					int rows = ((oldrows-1)/vrows + 1) * vrows;
					// For example, with oldrows 10 and vrows 3, ((10-1)/3+1)*3 = 12.
					viewPanel.setVerticalScrollBarMaximum(rows);
				}
			});
		} catch(InterruptedException e){
		} catch(InvocationTargetException ie){}
	
		final Color oldbg = colorArray[0];
		final int oldrows = scrollBarsMax[1];
		
		try{
			// print0 runs inside try, so the saved scroll and background state is restored even if
			// printing throws.
			print0((Graphics2D)g, format, pageIndex, vrows, defScrollValue);
		} finally{
			try{
				EventQueue.invokeAndWait(new Runnable(){
					public void run(){
						viewPanel.setVerticalScrollBarMaximum(oldrows);
						viewHandler.setScrollBarsValue(0, defScrollValue[1]);
					}
				});
				
				try{
					// Waits for the loading that the scroll restore queued, and only then resets
					// the background.
					viewHandler.getScheduler().waitForAll();
				} catch (InterruptedException e){
				}
				
				EventQueue.invokeAndWait(new Runnable(){
					public void run(){
						molPanel.setBackground(oldbg);
					}
				});
			} catch(InterruptedException e){
			} catch(InvocationTargetException ie){}
		}
		
		// update max recno:
		nrecords = ds.getSize();
		// Fetching the last known record can let the storage grow its size. The page count is then
		// recomputed, so the job asks for more pages if more records turned up.
		if(nrecords > 0){
			try{
				ds.getMainDoc(nrecords - 1);
			} catch(MDocStorage.RecordUnavailableException e){
			} catch(IOException io){}
			
			nrecords = ds.getSize();
		}

		numPages = (int) Math.ceil((double) nrecords/(vrows*vcols));
		
		if(pageIndex < numPages)
			return PAGE_EXISTS;
		else
			return NO_SUCH_PAGE;
	}
	
	private void print0(final Graphics2D g, PageFormat format, final int pageIndex, 
								final int vrows,
								final int[] defScrollValue){

		final ViewHandler viewHandler = viewPanel.getViewHandler();
		Dimension image = new Dimension((int)Math.ceil(format.getImageableWidth()), 
				(int)Math.ceil(format.getImageableHeight()));
		// page size as given by PageFormat corresponds to chosen orientation

		// Page size: compute positioning of print area within jobs 'page'
		Dimension page = new Dimension((int)Math.ceil(format.getWidth()), 
				(int)Math.ceil(format.getHeight()));

		// The margin centers the imageable area on the page. For example, a page 612 wide with an
		// image 468 wide gives a horizontal margin of 72.
		Dimension margin = new Dimension(
				(int) Math.ceil((page.width - image.width) / 2.0),
				(int) Math.ceil((page.height - image.height) / 2.0));

		final int[] scrollBarsMin = new int[2];
		
		try{
			EventQueue.invokeAndWait(new Runnable(){
				public void run(){
					// Printing uses a white background. print puts the original back afterwards.
					molPanel.setBackground(Color.white);
					g.setColor(molPanel.getBackground());
					
					System.arraycopy(viewPanel.getScrollBarsMin(), 0, scrollBarsMin, 0, 2);
				}
			});
		} catch(InterruptedException e){
		} catch(InvocationTargetException ie){}
		
		// set scrollbar values to visible rows of current page
		if(defScrollValue[0] == -1){
			// Only taken when the first saved scroll value is -1. For example, with min 0, page 2,
			// vrows 3 and a row increment of 1, the vertical value is 6.
			try{
				EventQueue.invokeAndWait(new Runnable(){
					public void run(){
						int rowInc = viewHandler.getScrollBarRowIncrement();
						int scrVal = scrollBarsMin[1] + pageIndex * vrows * rowInc;
						
						// set the vertical scrollbar
						viewHandler.setScrollBarsValue(-1, scrVal);
					}
				});
				
				// Blocks until the page's cells are loaded, so their images are valid before they
				// are drawn.
				viewHandler.getScheduler().waitForAll();
			} catch(InterruptedException ie){
			} 
			catch(InvocationTargetException e){}
		} else{
			System.out.println("other scrollbar(s)");
		}
		
		try{
			EventQueue.invokeAndWait(new Runnable(){
				public void run(){
					printVisibleComponents(g, image, margin);
				}
			});

			viewHandler.getScheduler().waitForAll();
		} catch(InterruptedException e){
		} catch(InvocationTargetException ie){}
	}
	
	/**
	 * The inherited molPanel is always set, but viewPanel is set only for a ViewPanel.
	 */
	public void setViewPanel(MolPanel molpanel){
		if(molpanel instanceof ViewPanel){
			viewPanel = (ViewPanel)molpanel;
		} 
		
		molPanel = molpanel;
	}
	
	@Override
	public void print()
	{
		PrinterJob printerJob = null;

		try {
			printerJob = PrinterJob.getPrinterJob();
		} catch(SecurityException sex) {
			showWarning();
		}

		if(printerJob != null)
		{
			PageFormat format0 = new PageFormat();
			PageFormat format = printerJob.pageDialog(format0);
			// pageDialog returns the same object when the user cancels, so nothing is printed
			// then.
			if(format != format0)
			{
				printerJob.setPrintable(this, format);
				boolean doPrint = printerJob.printDialog();
				if(doPrint){
					final PrinterJob job = printerJob;
					// The job runs on its own thread because the print callback uses
					// invokeAndWait, which cannot be called from the event dispatch thread.
					Thread t = new Thread(){
						public void run(){
							try{
								job.print();
							} catch(PrinterException pex){
								pex.printStackTrace();
							}
						}
					};
					
					t.start();
				}
			}
		}
	}
}
