/*
 * Checks that confirming Document Settings keeps a 50 by 60 page, a size that matches none of the
 * listed papers. A licensed sketch pane supplies the panel and its document. The dialog is shown,
 * then the OK button of each visible JDialog is pressed.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.Components;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.awt.Window;

import javax.swing.JDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Edit &gt; Document Settings... of the editor.
 */
class DocumentSettingsTest {

    /**
     * Drops the license granted in the test, so test classes run later do not inherit it.
     */
    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /** OK on a page of a size that is none of the listed papers keeps that size. */
    @Test
    void okKeepsACustomPageSize() {
        TestLicenses.grant("Marvin Beans");
        SketchPanel panel = new MSketchPane(new UserSettings()).getMolPanel();
        MDocument document = panel.getEditor().getDocument();
        PageSettings page = new PageSettings();
        page.setWidth(50.0);
        page.setHeight(60.0);
        document.setPageSettings(page);
        new DocumentSettings(panel, panel.getCanvas(), document).show();
        // Presses OK in every visible dialog found among all open windows, not through a reference
        // to the dialog.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isVisible()) {
                Components.button(w, "OK").doClick();
            }
        }
        // Tolerance 1e-9: the size must come back unchanged, not replaced by the size of a listed
        // paper.
        assertEquals(50.0, document.getPageSettings().getWidth(), 1e-9);
        assertEquals(60.0, document.getPageSettings().getHeight(), 1e-9);
    }
}
