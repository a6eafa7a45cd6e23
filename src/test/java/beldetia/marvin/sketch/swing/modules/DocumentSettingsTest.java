package beldetia.marvin.sketch.swing.modules;

import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Edit &gt; Document Settings... of the editor.
 */
class DocumentSettingsTest {

    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /**
     * This is a depth-first search that returns the first button whose text equals the given text
     * exactly, or null if there is none.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            AbstractButton inner = k instanceof Container ? button((Container) k, text) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** OK on a page of a size that is none of the listed papers keeps that size. */
    @Test
    void okKeepsACustomPageSize() {
        TestLicenses.grant("Marvin Beans");
        SketchPanel panel = new MSketchPane(new UserSettings()).getMolPanel();
        MDocument document = panel.getEditor().getDocument();
        PageSettings page = new PageSettings();
        // A 50 by 60 page matches none of the listed paper sizes.
        page.setWidth(50.0);
        page.setHeight(60.0);
        document.setPageSettings(page);
        new DocumentSettings(panel, panel.getCanvas(), document).show();
        // OK is clicked on every visible dialog. If one has no OK button, button returns null and
        // doClick throws.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isVisible()) {
                button(w, "OK").doClick();
            }
        }
        assertEquals(50.0, document.getPageSettings().getWidth(), 1e-9);
        assertEquals(60.0, document.getPageSettings().getHeight(), 1e-9);
    }
}
