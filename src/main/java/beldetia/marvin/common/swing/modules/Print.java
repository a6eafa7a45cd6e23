package beldetia.marvin.common.swing.modules;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

/**
 * Prints one document or molecule on one page, scaled to fit the imageable area of the page.
 * The page format is taken from the user settings and stored back there when the user changes it
 * in the page dialog.
 */
public class Print implements Printable {

    /** The panel whose components {@link #printVisibleComponents} prints; set by subclasses. */
    protected MolPanel molPanel = null;

    private MDocument document = null;
    private Molecule mol = null;
    private int dispopts = 0;
    /**
     * A value of -1 means unset; only positive sizes are passed to the printer.
     */
    private double atomSize = -1;
    private double bondSpacing = -1;
    private UserSettings userSettings = null;

    public void setDocument(MDocument doc) {
        document = doc;
        // Only one of the document and the molecule is kept, so setting one clears the other.
        mol = null;
    }

    public void setMol(Molecule m) {
        mol = m;
        document = null;
    }

    public void setDispopts(int f) {
        dispopts = f;
    }

    public void setAtomSize(double s) {
        atomSize = s;
    }

    public void setBondSpacing(double s) {
        bondSpacing = s;
    }

    /**
     * Shows the page and print dialogs with the page format stored in the given settings, then
     * prints. Nothing is printed if either dialog is cancelled.
     */
    public void print(UserSettings settings) throws PrinterException {
        userSettings = settings;
        print();
    }

    /**
     * Shows the page and print dialogs, then prints. Nothing is printed if either dialog is
     * cancelled.
     */
    public void print() throws PrinterException {
        PrinterJob job;
        try {
            // Getting a job can throw a SecurityException; the user is then warned and nothing is
            // printed.
            job = PrinterJob.getPrinterJob();
        } catch (SecurityException ex) {
            showWarning();
            return;
        }
        // The sketcher prints a document, the viewer a molecule; each keeps its own page format.
        String panelType = document != null ? "sketch" : "view";
        // Without settings the job's default page is used, and the chosen format is not stored.
        PageFormat format = userSettings != null ? userSettings.getPageFormat(panelType) : job.defaultPage();
        PageFormat newFormat = job.pageDialog(format);
        // The page dialog returns the same object it was given when it is cancelled; an accepted
        // dialog gives a new object.
        if (newFormat == format) {
            return;
        }
        if (userSettings != null) {
            userSettings.setPageFormat(newFormat, panelType);
        }
        job.setPrintable(this, newFormat);
        if (job.printDialog()) {
            job.print();
        }
    }

    /**
     * Prints the molecule on the first page, fitted to the imageable area.
     */
    @Override
    public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
        // Everything goes on one page, so any index above 0 ends the job; with nothing set there
        // is no page at all.
        if (pageIndex > 0 || (document == null && mol == null)) {
            return NO_SUCH_PAGE;
        }
        MolPrinter printer = document != null ? new MolPrinter(document) : new MolPrinter(mol);
        printer.setDispopts(dispopts);
        if (atomSize > 0) {
            printer.setAtomSize(atomSize);
        }
        if (bondSpacing > 0) {
            printer.setBondSpacing(bondSpacing);
        }
        // The origin is rounded up and the size truncated to whole pixels; for example x 72.4 and
        // width 451.8 give 73 and 451.
        Rectangle r = new Rectangle((int) Math.ceil(format.getImageableX()),
                (int) Math.ceil(format.getImageableY()),
                (int) format.getImageableWidth(), (int) format.getImageableHeight());
        // The largest scale at which the drawing fits the rectangle.
        printer.setScale(printer.maxScale(r));
        printer.paint(g, r);
        return PAGE_EXISTS;
    }

    /**
     * Prints the components of the panel as they are shown, scaled down if needed to fit the
     * image size and moved by the margin.
     */
    protected void printVisibleComponents(Graphics2D g, Dimension image, Dimension margin) {
        Component c = molPanel;
        // A panel without a size prints nothing.
        if (c == null || c.getWidth() <= 0 || c.getHeight() <= 0) {
            return;
        }
        // The transforms are applied to a copy that is disposed, so the caller's graphics stay
        // unchanged.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(margin.width, margin.height);
            // Capped at 1, so the panel is only shrunk; for example an 800x600 panel in a 400x400
            // image gives 0.5.
            double scale = Math.min(1.0, Math.min(image.getWidth() / c.getWidth(),
                    image.getHeight() / c.getHeight()));
            g2.scale(scale, scale);
            c.printAll(g2);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Tells the user that printing is not allowed in this environment.
     */
    protected void showWarning() {
        JOptionPane.showMessageDialog(molPanel, "Printing is not allowed.", "Warning",
                JOptionPane.WARNING_MESSAGE);
    }
}
