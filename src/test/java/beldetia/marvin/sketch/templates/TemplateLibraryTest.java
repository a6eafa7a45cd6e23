package beldetia.marvin.sketch.templates;

import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.swing.templates.TemplateDisplayOption;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplateIconFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The template library, its My Templates set and its icons, with the settings folder in a
 * temporary home.
 */
class TemplateLibraryTest {

    private final String home = System.getProperty("user.home");

    @AfterEach
    void restore() {
        System.setProperty("user.home", home);
        TemplateHandler.myTemplatesEnabled = true;
        TemplateLibrary.getInstance().clear();
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /** My Templates given as a string fills a library that has no My Templates set yet, and is saved. */
    @Test
    void myTemplatesStringFillsALibraryWithoutTheSet(@TempDir Path dir) {
        System.setProperty("user.home", dir.toString());
        TemplateLibrary lib = TemplateLibrary.getInstance();
        lib.clear();
        lib.setMyTemplatesProperty("CCO");
        assertEquals(1, lib.getMyTemplates().getTemplates().size());
        assertTrue(Files.exists(dir.resolve(".beldetia/marvin.mytemplates")));
    }

    /** The editor starts with My Templates turned off by its parameter. */
    @Test
    void editorStartsWithMyTemplatesDisabled(@TempDir Path dir) {
        System.setProperty("user.home", dir.toString());
        TestLicenses.grant("Marvin Beans");
        UserSettings settings = new UserSettings();
        settings.setProperty("isMyTemplatesEnabled", "false");
        new MSketchPane(settings);
        assertNull(TemplateLibrary.getInstance().getMyTemplates());
    }

    /**
     * A template handler asked for its presentation model before init builds the model with the
     * user's saved template settings and the template toolbar.
     */
    @Test
    void presentationModelAskedBeforeInitIsBuilt(@TempDir Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        Files.createDirectories(dir.resolve(".beldetia"));
        Files.write(dir.resolve(".beldetia/marvin.templates.properties"), "maxTemplateCount=30\n".getBytes());
        TemplateHandler handler = new TemplateHandler(pane.getMolPanel());
        assertEquals(30, handler.getTemplatePresentationModel().getMaxTemplateCount());
        assertNotNull(handler.getTemplateToolBar());
    }

    /** A template's icon is drawn in the "Small" document style. */
    @Test
    void templateIconIsDrawn() throws Exception {
        Template benzene = Template.createTemplate(MolImporter.importMol("c1ccccc1"), 0);
        assertEquals(40, TemplateIconFactory.getInstance().getIcon(benzene, new TemplateDisplayOption(40)).getIconWidth());
    }
}
