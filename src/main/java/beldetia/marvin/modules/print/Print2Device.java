/*
 * Prints a ViewPanel to a printer through the Java print API in two calls. initSettings shows the
 * page dialog and, unless it is cancelled, stores the chosen format in UserSettings under the key
 * "view". doPrint then shows the print dialog and prints. Printing goes through
 * PrintProviderBridge, a Printable that wraps a PrintProvider built by PrintFactory and renders
 * each page into a cached image. In multi-page mode a TableSerializer first saves the view in the
 * background, and SerializeEndListener starts the print when that save ends, passing on its file
 * and molecule count. Both paths meet in performPrint, which needs the bridge that doPrint
 * created.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.PrintMode;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class Print2Device implements PrintControl {
        
    private ViewPanel viewPanel;
    private PrintMode type;
    private final PrinterJob printerJob;
    /**
     * Read from UserSettings in initSettings and passed to setPrintable in doPrint; it is null
     * until initSettings runs.
     */
    private PageFormat pageFormat = null;
    /**
     * Created by each doPrint and cleared at the end of performPrint, so it carries the bound job
     * across the asynchronous serializer step.
     */
    private PrintProviderBridge ppbridge = null;
    private final UserSettings userSettings;
    
    public Print2Device(ViewPanel viewPanel, UserSettings userSettings) throws CancelPrintException {
        setContent(viewPanel);
        this.userSettings = userSettings;
        try {
            // getPrinterJob can throw SecurityException; it is rethrown as CancelPrintException,
            // so the constructor fails with the same exception type that a cancelled dialog uses.
            printerJob = PrinterJob.getPrinterJob();
        } catch (SecurityException sex) {
            throw new CancelPrintException("Printing is not allowed:" + sex.getMessage());
        }
    }
    
    @Override
    public void setContent(Object content) throws ClassCastException {
        this.viewPanel = (ViewPanel) content;
    }

    @Override
    public void initSettings(PrintMode printMode) throws CancelPrintException {
        type = printMode;
        pageFormat = userSettings.getPageFormat("view");
        // pageDialog returns the very object it was given when the user cancels and a new object
        // otherwise, so an identity comparison, not equals, tells the two apart.
        PageFormat newPageFormat = printerJob.pageDialog(pageFormat);
        if (newPageFormat != pageFormat) {
            userSettings.setPageFormat(newPageFormat, "view");
        }
        
        // Cancelling the page dialog aborts printing here, after type has already been set.
        if (newPageFormat == pageFormat) {
            throw new CancelPrintException("Printing cancelled from page settings dialog.");
        }
    }
    
    @Override
    public void doPrint() {
        ppbridge = new PrintProviderBridge();
        try {
            // A fresh job from getPrinterJob is used here, not the one from the constructor; the
            // bridge is bound to it so performPrint can later start it.
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintable(ppbridge, pageFormat);
            ppbridge.bindPrinterJob(printerJob);
            // printDialog returns false on cancel; nothing is printed then, and ppbridge stays set
            // until the next doPrint replaces it.
            boolean commit = printerJob.printDialog();
            if (commit) {
                // In multi-page mode printing waits for the background save, and performPrint then
                // runs from SerializeEndListener instead of here.
                if (PrintMode.MULTI_PAGE.equals(type)) {
                    TableSerializer ts = new TableSerializer(viewPanel);
                    SerializeEndListener selst = new SerializeEndListener();
                    ts.addListener(selst);
                    ts.saveViewPanelInBackground();
                } else {
                    // A null file and a count of -1 mean there is no serialized table;
                    // PrintFactory needs those values only in multi-page mode.
                    performPrint(null, -1);
                }
            }
        } catch (InstantiationException instex) {
            viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
        } catch (SecurityException sex) {
            viewPanel.getErrorDisplay().error("Printing is not allowed.", sex);
        } catch (PrinterException pex) {
            viewPanel.getErrorDisplay().error("Printing failed.", pex);
        }
    }
    
    /**
     * Builds the provider for the current mode, hands it to the bridge and runs the bound job,
     * which calls PrintProviderBridge.print for each page. Because ppbridge is cleared at the end,
     * a second call without a new doPrint fails with PrinterException.
     */
    private void performPrint(File tserFile, int tserMolcount) throws InstantiationException, SecurityException, PrinterException {
        if (ppbridge == null) {
            throw new PrinterException("PrintProviderBridge is null.");
        }
        PrintProvider printProvider = null;
        if (PrintMode.MULTI_PAGE.equals(type)) {
            printProvider = new PrintFactory(viewPanel, tserFile, tserMolcount).createPrintProvider(type);
        } else {
            printProvider = new PrintFactory(viewPanel).createPrintProvider(type);
        }
        ppbridge.setPrintProvider(printProvider);
        ppbridge.print();
        ppbridge.releasePrinterJob();
        ppbridge = null;
    }
    
    /**
     * Runs performPrint once the TableSerializer reports "fileSaveEnd", taking the serializer
     * itself from the event's new value; it removes itself first, so it acts on that serializer
     * only once.
     */
    private class SerializeEndListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            File tserialFile = null;
            int molcount = -1;
            String name = evt.getPropertyName();
            if (name != null && name.equals("fileSaveEnd")) {
                TableSerializer tableSerToClose = (TableSerializer) evt.getNewValue();
                tableSerToClose.removeListener(this);
                tserialFile = tableSerToClose.getFile();
                molcount = tableSerToClose.getMolCount();
                try {
                    Print2Device.this.performPrint(tserialFile, molcount);
                } catch (InstantiationException instex) {
                    viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
                } catch (SecurityException sex) {
                    viewPanel.getErrorDisplay().error("Printing is not allowed.", sex);
                } catch (PrinterException pex) {
                    viewPanel.getErrorDisplay().error("Printing failed.", pex);
                }
            }
        }
        
    } //private class SerializeEndListener
    

    /**
     * Adapts a PrintProvider to Printable. The print system may ask for the same page more than
     * once, so each page is drawn once into an off-screen image keyed by page index and imageable
     * size, and repeated requests draw that image again.
     */
    class PrintProviderBridge implements Printable {

        private PrintProvider printProvider = null;
        private int cachedPage = -1;
        private BufferedImage cachedImage = null;
        private PrinterJob currentPrinterJob = null;

        void setPrintProvider(PrintProvider pp) {
            this.printProvider = pp;
        }

        public void print() throws PrinterException {
            currentPrinterJob.print();
        }

        public void bindPrinterJob(PrinterJob pj) {
            releasePrinterJob();
            currentPrinterJob = pj;
        }

        public void releasePrinterJob() {
            currentPrinterJob = null;
        }

        /**
         * The image has the imageable size in pixels, truncated from points; for example, a 468.5
         * by 648 area gives a 468 by 648 image. A new TYPE_3BYTE_BGR image starts black, hence the
         * white fill. The cache fields change only after the provider draws without throwing.
         */
        private void createCachedImage(PageFormat pageFormat, int pageIndex) throws PrinterException {
            BufferedImage paperSizeImage = new BufferedImage((int) pageFormat.getImageableWidth(),
                                                             (int) pageFormat.getImageableHeight(),
                                                             BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = paperSizeImage.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, paperSizeImage.getWidth(), paperSizeImage.getHeight());
            printProvider.print(g, pageFormat, pageIndex);
            cachedPage = pageIndex;
            cachedImage = paperSizeImage;
        }

        /**
         * Returns false only when the cached image belongs to this page index and has exactly this
         * width and height.
         */
        private boolean isUpdateCachedImage(int w, int h, int pageIndex) {
            if (cachedImage != null && cachedPage == pageIndex) {
                int ciw = cachedImage.getWidth();
                int cih = cachedImage.getHeight();
                if (ciw == w && cih == h) {
                    return false;
                }
            }
            return true;
        }
        
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            // A request for the page already cached always goes ahead, and only a new index checks
            // hasMorePages. For example, with page 2 cached and no pages left, index 2 is drawn
            // again from the cache while index 3 ends the job.
            if ((pageIndex != cachedPage) && !printProvider.hasMorePages()) {
                return Printable.NO_SUCH_PAGE;
            }
            int piw = (int) pageFormat.getImageableWidth();
            int pih = (int) pageFormat.getImageableHeight();
            int ix = (int) pageFormat.getImageableX();
            int iy = (int) pageFormat.getImageableY();
            int x = ix;
            int y = iy;
            // The image is drawn at the imageable origin, and the shift is undone afterwards so
            // the caller's Graphics is left as it was received.
            graphics.translate(x, y);
            try {
                if (isUpdateCachedImage(piw, pih, pageIndex)) {
                    createCachedImage(pageFormat, pageIndex);
                }
                graphics.drawImage(cachedImage, 0, 0, null);
            } catch (PrinterException pex) {
                pex.printStackTrace();
            }
            graphics.translate(-x, -y);
            return PAGE_EXISTS;
        }

    } //class PrintProviderBridge
    
}
