/*
 * Builds a print provider for a view panel and shows its pages in a preview dialog. initSettings
 * must run before doPrint, because it sets the print mode and the default page format that the
 * panels below read without null checks. For MULTI_PAGE, doPrint first saves the table in the
 * background and opens the preview only when SerializeEndListener receives "fileSaveEnd".
 * Otherwise it builds the provider straight away. PaperPanel renders the page at the shared
 * pageIndex, and PreviewPanel's Next button advances that index and repaints. PaperPanel fires
 * "firstPage" and "lastPage" events, which make PreviewPanel refresh its button state.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.PrintMode;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Class is used to create a preview of the print progression.
 *
 */
public class PrintPreview implements PrintControl {

	/** Print based on the PrintFactory. */
	private PrintProvider printProvider;
	
	private ViewPanel viewPanel;	
	private PrintMode type;

	/** Data about the printed sheet. */
	private PageFormat pageFormat;

    /**
     * Zero-based page shown in the preview; changed by next/previous and compared by PaperPanel
     * against its cached page.
     */
    private int pageIndex;

	/**
	 * Leaves viewPanel null, so setContent must be called before doPrint.
	 */
	public PrintPreview() {
		pageFormat = null;
		printProvider = null;
        pageIndex = 0;
	}
		
	public PrintPreview(ViewPanel viewPanel) {
		pageFormat = null;
		printProvider = null;
        pageIndex = 0;
		setContent(viewPanel);
	}

	/**
	 * Any argument that is not a ViewPanel fails here with ClassCastException.
	 */
	public void setContent(Object content) throws ClassCastException
	{
		this.viewPanel = (ViewPanel)content;
	}	
    
    
    /**
     * Takes the default page of the system printer job without showing a page dialog, and restarts
     * the preview at page 0.
     */
    public void initSettings(PrintMode printMode) throws CancelPrintException
    { 
        this.type = printMode; 
        PrinterJob pjob = PrinterJob.getPrinterJob(); 
        pageFormat = pjob.defaultPage();
        pageIndex = 0; 
    }

  
    public void doPrint()
    {
        // create print provider and dialog
        if (PrintMode.MULTI_PAGE.equals(type)) {
            // The preview cannot open here for multi-page tables; it opens from
            // SerializeEndListener once the background save has finished.
            TableSerializer ts = new TableSerializer(viewPanel);
            SerializeEndListener selst = new SerializeEndListener();
            ts.addListener(selst);
            ts.saveViewPanelInBackground();
        } else {
            try {
                // If the factory cannot create a provider, the error goes to the view panel's
                // error display and no dialog is shown.
                printProvider = (new PrintFactory(viewPanel)).createPrintProvider(type);
            } catch (InstantiationException instex) {
                viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
                return;
            }
            PreviewPanel previewPanel = new PreviewPanel();
            previewPanel.showInDialog();
        }
    }

    
    private void next() {
        pageIndex++;
    }

  
    private void previous()
    {
        pageIndex--;
    }

    /**
     * Reacts only to "fileSaveEnd", whose new value is the TableSerializer that finished.
     */
    private class SerializeEndListener implements PropertyChangeListener
    {

        public void propertyChange(PropertyChangeEvent evt)
        {
            File tserialFile = null;
            int molcount = -1;
            String name = evt.getPropertyName();
            if (name != null && name.equals("fileSaveEnd")) {
                TableSerializer tableSerToClose = (TableSerializer)evt.getNewValue();
                // Detaching first keeps any later event from the same serializer from opening a
                // second preview.
                tableSerToClose.removeListener(this);
                tserialFile = tableSerToClose.getFile();
                molcount = tableSerToClose.getMolCount();

                try {
                    // The provider receives the saved file and the molecule count from the
                    // serializer.
                    printProvider = (new PrintFactory(viewPanel, tserialFile, molcount)).createPrintProvider(type);
                } catch (InstantiationException instex) {
                    viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
                    return;
                }
                PreviewPanel previewPanel = new PreviewPanel();
                previewPanel.showInDialog();
            }
        }

    }

    

	/**
	 * Draws one sheet: white page, gray 20-pixel border, and the current page's image placed at
	 * the imageable origin.
	 */
	private class PaperPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		/**
		 * Stays 0 here, so the preferred size equals the page size.
		 */
		private int emptyInset;
        private int cachedPage;
        private BufferedImage cachedImage;
		
		public PaperPanel()
		{
			super();
			emptyInset = 0;
            cachedPage = -1;
            cachedImage = null;
			setBackground(Color.white);
			LineBorder border = new LineBorder(Color.gray, 20);
			setBorder(border);
		}

		public Dimension getPreferredSize()
		{
			return new Dimension((int)pageFormat.getWidth() + emptyInset*2, 
					(int)pageFormat.getHeight() + emptyInset*2);			
		}
	
		/**
		 * Renders the page into a white image of imageable size; if the provider answers
		 * NO_SUCH_PAGE, the image simply stays white.
		 */
		private void createCachedImage() throws PrinterException {
            BufferedImage paperSizeImage = new BufferedImage((int)pageFormat.getImageableWidth(), 
                (int)pageFormat.getImageableHeight(), BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = paperSizeImage.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, paperSizeImage.getWidth(), paperSizeImage.getHeight());
            printProvider.print(g, pageFormat, pageIndex);
            cachedPage = pageIndex;
            cachedImage = paperSizeImage;			
		}
		
		/**
		 * Re-renders when there is no image, the page index changed, or the imageable size
		 * differs; after next() moves pageIndex from 0 to 1, cachedPage 0 no longer matches, so
		 * page 1 is rendered.
		 */
		private boolean isUpdateCachedImage(int w, int h) {
			if ((cachedImage == null) || (cachedPage != pageIndex)) {
				return true;
			}
            int ciw = cachedImage.getWidth();
            int cih = cachedImage.getHeight();
            if ((ciw != w) || (cih != h)) {		 
				return true;
			}
            return false;
		}
		
		/**
		 * The provider's print is called only when the cache is stale, so repeated repaints of the
		 * same page do not print it again.
		 */
		public void paint(Graphics g) 
		{		
			int pw = (int)pageFormat.getWidth();
			int ph = (int)pageFormat.getHeight();
			int piw = (int)pageFormat.getImageableWidth();
			int pih = (int)pageFormat.getImageableHeight();
			g.setColor(Color.white);
			g.fillRect(0, 0, pw, ph);
			int w = getWidth();
			int h = getHeight();
			getBorder().paintBorder(this, g, 0, 0, w, h);
			int ix = (int)pageFormat.getImageableX();
			int iy = (int)pageFormat.getImageableY();
			int x = ix;
			int y = iy;
			g.translate(x,y);
			try { 
				if (isUpdateCachedImage(piw, pih)) {
					createCachedImage();
				}
				g.drawImage(cachedImage, 0, 0, null);
                // A provider that reports multi-page support is cast to MultiPageTable. Both
                // values are null, so PropertyChangeSupport fires these events on every such
                // paint.
                if (printProvider.isMultiPageSupported()) {
                    boolean firstPage = ((MultiPageTable)printProvider).isFirstPage();
                    boolean lastPage = !printProvider.hasMorePages();
                    if (firstPage) {
                        firePropertyChange("firstPage", null, null);                    	
                    }
                    if (lastPage) {
                        firePropertyChange("lastPage", null, null);                    	
                    }
                }
			} catch (PrinterException pex) {
				// The exception only goes to the error stream, and the translation below is still
				// undone.
				pex.printStackTrace();
			}	
			g.translate(-x,-y);			
		}
	}
	
	
	private class PreviewPanel extends JPanel implements ActionListener, PropertyChangeListener {
				
		private static final long serialVersionUID = 1L;
		
		JDialog dialog = null;
		JButton nextButton = null;
		PaperPanel paperPanel = null;
				
		public PreviewPanel() {
			super();
			initGUI();
		}
		
		/**
		 * Limits the preview to the page size and the usable screen; for a 612x792 page on
		 * 1920x1040 bounds, min(1920,612)=612 and min(1000,792)=792.
		 */
		private Dimension calcMaxSize() {
			// usable screen area
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Rectangle rect = ge.getMaximumWindowBounds();
			int w = Math.min(rect.width, (int)pageFormat.getWidth());
			int h = Math.min(rect.height - 40, (int)pageFormat.getHeight());
			return new Dimension(w, h);
		}
		
		/**
		 * Next is enabled only for a MultiPageTable provider that still reports more pages.
		 */
		private void updateControlButtons() {
            if (printProvider instanceof MultiPageTable) {
               nextButton.setEnabled(printProvider.hasMorePages());
            } else {
                nextButton.setEnabled(false);
            } 
		}

		private void initGUI() {		
			this.setLayout(new BorderLayout());

			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBackground(Color.gray);
			paperPanel = new PaperPanel();
			scrollPane.setViewportView(paperPanel);
			this.add(scrollPane, BorderLayout.CENTER);
			this.setPreferredSize(calcMaxSize());
				
			//control buttons 
			JToolBar toolbar = new JToolBar();
			nextButton = new JButton();
				nextButton.setText("Next");
				nextButton.setActionCommand("next");
				nextButton.addActionListener(this);
			toolbar.add(nextButton);	
			String labelTxt = "Paper size: " + Integer.toString((int)pageFormat.getWidth()) + "x" + 
                Integer.toString((int)pageFormat.getHeight()) + " pixel";
			JLabel label = new JLabel(labelTxt);
			label.setBorder(new EmptyBorder(0, 5, 0, 5));
			toolbar.add(label);
				
			this.add(toolbar, BorderLayout.PAGE_START);
            // Providers without multi-page support start with Next disabled.
            if (!printProvider.isMultiPageSupported()) { 
                nextButton.setEnabled(false);
            }	
            paperPanel.addPropertyChangeListener("firstPage", this);
            paperPanel.addPropertyChangeListener("lastPage", this);
        }
		
		/**
		 * A parent dialog takes precedence over the parent frame. DISPOSE_ON_CLOSE frees the
		 * window on close, the 1x1 grid makes this panel fill it, and pack applies the size from
		 * calcMaxSize.
		 */
		public void showInDialog() {			
			Dialog parentDialog = viewPanel.getParentDialog();
			Frame parentFrame = viewPanel.getParentFrame();
			if (parentDialog != null) {
				dialog = new JDialog(parentDialog, "Print Preview");
			} else {
				dialog = new JDialog(parentFrame, "Print Preview");
			}
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.getContentPane().setLayout(new GridLayout(1,1));
			dialog.getContentPane().add(this);
	
			dialog.pack();
			dialog.setVisible(true);
		}

		/**
		 * repaint only schedules painting, so updateControlButtons here still sees the provider's
		 * state before the new page is rendered. The paint then fires firstPage/lastPage, which
		 * updates the buttons again.
		 */
		public void actionPerformed(ActionEvent e)
		{
			String cmd = e.getActionCommand();
			if (cmd.equals("next")) {
				next();
            } else if (cmd.equals("previous")) {
                previous();
            }
			paperPanel.repaint();
			updateControlButtons();
		}

        /**
         * <code>propertyChange</code> method, to receive the first and last page
         * notices fired by the paper panel.
         *
         * @param evt the property change event
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            String name = evt.getPropertyName();
            if (name != null && (name.equals("firstPage") || name.equals("lastPage"))) {
                updateControlButtons();
            }
        }
    }

}
