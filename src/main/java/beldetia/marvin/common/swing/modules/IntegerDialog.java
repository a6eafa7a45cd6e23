/*
 * The caller sets the document and whichever of the sketch panel, view frame, view panel and view
 * canvas it has, then calls show. show reads the page grid from the document's page settings, asks
 * for a 1-based number and stores it 0-based as the selected page. It then centres and repaints
 * the sketch panel, or else the view canvas.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.action.PagesActions;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Asks for a page number of a multipage document and moves the sketcher or the viewer to that
 * page. The number is 1-based; a number out of range, or not a number, gives an error message.
 */
public class IntegerDialog {

    private MDocument document;
    private SketchPanel sketchPanel;
    private MViewFrame viewFrame;
    private ViewPanel viewPanel;
    private ViewCanvas viewCanvas;

    public void setDocument(MDocument doc) {
        document = doc;
    }

    public void setSketchPanel(SketchPanel p) {
        sketchPanel = p;
    }

    public void setViewFrame(MViewFrame f) {
        viewFrame = f;
    }

    public void setViewPanel(ViewPanel p) {
        viewPanel = p;
    }

    public void setViewCanvas(ViewCanvas c) {
        viewCanvas = c;
    }

    public void show() {
        if (document == null) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        // The page count is the size of the page grid; for example 2 columns by 3 rows gives 6
        // pages and the prompt "Page number (1-6):".
        int count = ps.getColumnCount() * ps.getRowCount();
        // The dialog parent is the sketch panel if set, else the view frame, else the view panel.
        Component parent = sketchPanel != null ? sketchPanel : viewFrame != null ? viewFrame : viewPanel;
        // The suggested value is the current page in 1-based form, so a selected page of 0 shows
        // as "1".
        String s = (String) JOptionPane.showInputDialog(parent, "Page number (1-" + count + "):",
                "Go to Page", JOptionPane.QUESTION_MESSAGE, null, null,
                Integer.toString(ps.getSelectedPage() + 1));
        if (s == null) {
            return;
        }
        // When parsing fails, page stays 0, so text that is not a number falls into the range
        // check below and shows the error dialog.
        int page = 0;
        try {
            page = Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
        }
        if (page < 1 || page > count) {
            PagesActions.showErrorMessageDialog(parent);
            return;
        }
        // An input of 3 becomes selected page 2. If neither the sketch panel nor the view canvas
        // is set, only the page settings change and nothing is repainted.
        ps.setSelectedPage(page - 1);
        if (sketchPanel != null) {
            sketchPanel.centraliseSelectedPage(ps);
            sketchPanel.repaint();
        } else if (viewCanvas != null) {
            viewCanvas.centralize(ps);
            viewCanvas.repaint();
        }
    }
}
