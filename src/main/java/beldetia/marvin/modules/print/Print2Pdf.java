/*
 * Exports a ViewPanel into a PDF file instead of sending it to a printer. initSettings picks the
 * print mode, builds a PageFormat from the default page and asks for the output file. doPrint then
 * writes the PDF, either directly or, in multi-page mode, after a TableSerializer has saved the
 * view in the background and SerializeEndListener is notified. createPdf0 takes a PrintProvider
 * from PrintFactory and drives a PDF exporter, loaded by class name, through string-named
 * callbacks: it creates the document, opens, prints and closes each page, and ends the export. The
 * fields set in initSettings (type, pageFormat, outputPdf and markedAtom) are read by these later
 * calls.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.PrintMode;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class Print2Pdf implements PrintControl {
        
    private ViewPanel viewPanel;
    private PrintMode type;
    private PageFormat pageFormat = null;
    private File outputPdf = null;
    private int markedAtom = -1;
    
    /**
     * Leaves viewPanel null, so setContent must be called before initSettings.
     */
    public Print2Pdf() {  }
    
    public Print2Pdf(ViewPanel viewPanel) {
        setContent(viewPanel);
    }
    
    @Override
    public void setContent(Object content) throws ClassCastException {
        this.viewPanel = (ViewPanel) content;
    }

    @Override
    public void initSettings(PrintMode printMode) throws CancelPrintException {
        type = printMode;
        // A panel with only one cell is always exported as that cell, whatever mode was requested.
        if (viewPanel.getCellCount() == 1) {
            type = PrintMode.SINGLE_CELL;
        }
        final PrinterJob pjob = PrinterJob.getPrinterJob();
        // Single-cell exports get an imageable area four times wider and taller while the paper
        // size stays the same. Because createPdf0 sizes the PDF page from the imageable area, a
        // default area of 468 by 648 points becomes a 1872 by 2592 page.
        final int resolutionMag = (type == PrintMode.SINGLE_CELL ? 4 : 1);
        pageFormat = pjob.defaultPage();
        final Paper defaultPaper = pageFormat.getPaper();
        final Paper newPaper = (Paper) defaultPaper.clone();
        newPaper.setSize(defaultPaper.getWidth(), defaultPaper.getHeight());
        newPaper.setImageableArea(defaultPaper.getImageableX(),
                                  defaultPaper.getImageableY(),
                                  defaultPaper.getImageableWidth() * resolutionMag,
                                  defaultPaper.getImageableHeight() * resolutionMag);
        pageFormat.setPaper(newPaper);
        outputPdf = openFileChooser();
        if (outputPdf == null) {
            outputPdf = new File("output.pdf");
        }
        if (type == PrintMode.SINGLE_CELL) {
            // The marked atom is hidden so it does not appear in the PDF, and it is restored after
            // export; it is hidden only once a file is chosen, so a cancel leaves it as it was.
            markedAtom = viewPanel.getMarkedAtom();
            viewPanel.setMarkedAtom(-1, false);
        }
    }

    /**
     * Returns the chosen file with a ".pdf" suffix or throws CancelPrintException; it never
     * returns null.
     */
    private File openFileChooser() throws CancelPrintException {
        JFileChooser jfc = new JFileChooser();
        jfc.putClientProperty("FileChooser.readOnly", Boolean.TRUE);
        FileFilter pdff = new FileFilter()  {
            @Override
            public boolean accept(File f) {
                // The suffix check is case-sensitive, so a file named "a.PDF" is not listed;
                // directories stay visible so the user can move between folders.
                return f.getName().endsWith(".pdf") || f.isDirectory();
            }
            @Override
            public String getDescription() {
                return "Adobe Acrobat Document (.pdf)";
            }
        };
        jfc.addChoosableFileFilter(pdff);
        jfc.setFileFilter(pdff);
        int res = jfc.showSaveDialog(viewPanel);
        if (res == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();
            // The ".pdf" suffix is added before the existence check, so the file asked about is
            // the one written.
            if (!f.getAbsolutePath().endsWith(".pdf")) {
                f = new File(f.getAbsolutePath() + ".pdf");
            }
            // An existing file is deleted right here, before any export runs. Any answer other
            // than Yes, including closing the dialog, cancels the export and keeps the file.
            if (f.exists()) {
                String message = "Are you sure to overwrite\n" + f.getAbsolutePath();
                int confirm = JOptionPane.showConfirmDialog(viewPanel, message);
                if (confirm != JOptionPane.YES_OPTION) {
                    throw new CancelPrintException("The user denied to overwrite " + f.getAbsolutePath());
                } else {
                    if (!f.delete()) {
                        throw new CancelPrintException("Cannot overwrite " + f.getAbsolutePath());
                    }
                }
            }
            return f;
        } else {
            throw new CancelPrintException("Print to PDF is canceled by selecting output file");
        }
    }
    
    @Override
    public void doPrint() {
        // Multi-page output needs the view saved to a file first, so the PDF is written from
        // SerializeEndListener when that save ends.
        if (PrintMode.MULTI_PAGE.equals(type)) {
            TableSerializer ts = new TableSerializer(viewPanel);
            SerializeEndListener selst = new SerializeEndListener();
            ts.addListener(selst);
            ts.saveViewPanelInBackground();
        } else {
            try {
                // The null file and the count of -1 tell PrintFactory that there is no serialized
                // table, which is fine outside multi-page mode.
                createPdf(outputPdf, pageFormat, null, -1);
            } catch (IOException ioex) {
                viewPanel.getErrorDisplay().error("Print to PDF failed.", ioex);
            }
        }
    }
    
    /**
     * On the event dispatch thread the export runs in a new thread, so the UI is not blocked while
     * pages are written. An IOException in that thread is only printed to stderr, so the catch
     * blocks in doPrint and SerializeEndListener see failures only when this is called from
     * another thread.
     */
    private void createPdf(final File f, final PageFormat pageFormat, final File tserialFile, final int tserMolcount) throws IOException {
        if (SwingUtilities.isEventDispatchThread()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        createPdf0(f, pageFormat, tserialFile, tserMolcount);
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
            };
            final Thread th = new Thread(r);
            th.start();
        } else {
            createPdf0(f, pageFormat, tserialFile, tserMolcount);
        }
    }
    
    /**
     * The PDF page size is the imageable width and height of the page format, which initSettings
     * enlarged for single cells. Errors in creating the provider are shown on the panel and end
     * the export before the output file is opened.
     */
    private void createPdf0(File f, PageFormat pageFormat, File tserialFile, int tserMolcount) throws IOException {
        final Dimension d = new Dimension();
        d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
        
        PrintProvider pprovider = null;
        try {
            if (PrintMode.MULTI_PAGE.equals(type)) {
                PrintFactory printFactory = new PrintFactory(viewPanel, tserialFile, tserMolcount);
                pprovider = printFactory.createPrintProvider(type);
            } else {
                PrintFactory printFactory = new PrintFactory(viewPanel);
                pprovider = printFactory.createPrintProvider(type);
            }
        } catch (InstantiationException instex) {
            viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
            return;
        }
        Graphics2D pg2d = null;
        CallbackIface pdfexporter = null;
        try {
            // The exporter is loaded by name and used only through CallbackIface.callback, so its
            // method names are strings and its results come back as Object: a Graphics2D for
            // createPdfDocument, and null or an IOException for openPage and closePage.
            pdfexporter = (CallbackIface) MarvinModule.loadClass("beldetia.marvin.io.formats.vectgraphics.PdfExport", viewPanel);
            if (pdfexporter == null) {
                throw new IOException("Cannot instantiate PDF exporter.");
            }
            // The output stream is opened here; the third argument tells the exporter whether the
            // provider has any page at all.
            pg2d = (Graphics2D) pdfexporter.callback("createPdfDocument", new Object[] {new FileOutputStream(f), d, Boolean.valueOf(pprovider.hasMorePages())});
            if (pg2d == null) {
                throw new IOException("Cannot create PDFGraphics2D.");
            }
        } catch (SecurityException sex) {
            sex.printStackTrace();
            throw new IOException(sex.getMessage());
        }
        // Pages are indexed from 0 for the provider and labelled from 1 for the exporter, so the
        // first page prints index 0 under the label "1".
        int i = 0;
        while (pprovider.hasMorePages()) {
            Object res = pdfexporter.callback("openPage", new Object[] {pg2d, d, String.valueOf(i + 1)});
            if (res != null) {
                throw (IOException) res;
            }
            try {
                pprovider.print(pg2d, pageFormat, i);
            } catch (PrinterException pex) {
                Object res1 = pdfexporter.callback("closePage", pg2d);
                if (res1 != null) {
                    throw (IOException) res1;
                }
                pdfexporter.callback("endExport", pg2d);
                return;
            }
            Object res1 = pdfexporter.callback("closePage", pg2d);
            if (res1 != null) {
                throw (IOException) res1;
            }
            i++;
        }
        pdfexporter.callback("endExport", pg2d);
        // Restored only after a full export; an early return or an exception leaves the marker
        // hidden. Only a single cell export hid it.
        if (type == PrintMode.SINGLE_CELL) {
            viewPanel.setMarkedAtom(markedAtom, false);
        }

        // This message is reached only after the loop has run out of pages and the document has
        // been ended.
        String message = "Printing into PDF format was successful.\nThe output is saved into \n" + f.getAbsolutePath();
        JOptionPane.showMessageDialog(viewPanel, message);
    }
    
    /**
     * Follows the same one-shot pattern as in Print2Device: it reacts only to "fileSaveEnd", takes
     * the serializer from the event's new value, removes itself and exports using that
     * serializer's file and molecule count.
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
                    createPdf(outputPdf, pageFormat, tserialFile, molcount);
                } catch (IOException ioex) {
                    viewPanel.getErrorDisplay().error("Print to PDF failed.", ioex);
                }
            }
        }
        
    } //private class SerializeEndListener
    
}
