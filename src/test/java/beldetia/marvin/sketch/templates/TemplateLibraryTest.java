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

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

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

    /** My Templates given to the editor without the "*My Templates*" marker is read whole. */
    @Test
    void myTemplatesParameterWithoutTheMarkerIsReadWhole(@TempDir Path dir) {
        System.setProperty("user.home", dir.toString());
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        TemplateLibrary.getInstance().clear();
        Properties p = new Properties();
        p.setProperty(TemplateHandler.MYTEMPLATES_KEY, "CCO");
        pane.getMolPanel().getTemplateHandler().setProperties(p);
        assertEquals(1, TemplateLibrary.getInstance().getMyTemplates().getTemplates().size());
    }

    /** The template label size set while the library manager dialog is not open is kept and saved. */
    @Test
    void labelSizeIsSavedWithTheLibraryManagerNotOpen(@TempDir Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        pane.getMolPanel().getTemplateHandler().setTemplateLabelSize(150);
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve(".beldetia/marvin.templates.properties"))) {
            saved.load(in);
        }
        assertEquals("150", saved.getProperty("labelSize"));
    }

    /** Template sets given to the editor by its tmpls, ttmpls and xtmpls parameters stay in the library. */
    @Test
    void templateParametersKeepTheirSets(@TempDir Path dir) {
        System.setProperty("user.home", dir.toString());
        TestLicenses.grant("Marvin Beans");
        UserSettings settings = new UserSettings();
        settings.setProperty("tmpls3", ":Mine:/beldetia/marvin/templates/vitamins.mrv");
        settings.setProperty("ttmpls4", ":Shown:/beldetia/marvin/templates/flavonoids.mrv");
        settings.setProperty("xtmpls", "/beldetia/marvin/templates/nucleobases.mrv");
        MSketchPane pane = new MSketchPane(settings);
        TemplateLibrary lib = TemplateLibrary.getInstance();
        assertEquals("Mine", lib.getTemplateSetLocation(3).getName());
        assertTrue(pane.getMolPanel().getTemplateHandler().isTemplateSetVisibleOnToolbar(lib.getTemplateSet(4)));
        assertNotNull(lib.getTemplateSetLocation("Extra Templates"));
    }

    /** A template's icon is drawn in the "Small" document style. */
    @Test
    void templateIconIsDrawn() throws Exception {
        Template benzene = Template.createTemplate(MolImporter.importMol("c1ccccc1"), 0);
        assertEquals(40, TemplateIconFactory.getInstance().getIcon(benzene, new TemplateDisplayOption(40)).getIconWidth());
    }
}
