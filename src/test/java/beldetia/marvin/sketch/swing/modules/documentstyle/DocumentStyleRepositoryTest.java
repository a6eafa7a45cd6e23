package beldetia.marvin.sketch.swing.modules.documentstyle;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The built-in styles under /beldetia/marvin/styles/ hold every value DocumentStyle reads, and the
 * default style matches the editor's default drawing settings, so the Document Style dialog opens
 * on it.
 */
class DocumentStyleRepositoryTest {

    /**
     * The value is read once per instance and restored after each test, because tests point
     * user.home at a temporary directory.
     */
    private final String home = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void builtInStylesAreComplete(@TempDir Path dir) {
        // Anything resolved against the home directory goes into the temporary directory.
        System.setProperty("user.home", dir.toString());
        DocumentStyleRepository repository = new DocumentStyleRepository(dir.resolve("journal_styles").toFile());
        assertTrue(repository.getAvailableStyleNames().size() >= 1);
        for (DocumentStyle style : repository.getAvailableStyleDefinitons()) {
            assertTrue(style.isBuiltInStyle());
            assertNotNull(style.getFontByProperties(DocumentStyle.ATOM_FONT_PROPERTY_NAME,
                    DocumentStyle.ATOM_FONT_SIZE_PROPERTY_NAME));
            for (String key : new String[] {"bondLength", "bondSpacing", "wireThickness",
                    "bondHashSpacing", "boldBondWidth", "marginSize"}) {
                // The message names both the style and the key, so a failure shows which value is
                // not positive.
                assertTrue(style.getDoubleProperty(key) > 0, style.getName() + " " + key);
            }
        }
        // The style is built with an empty name from every user setting, to compare with the
        // repository's default style.
        DocumentStyle editorDefaults = new DocumentStyle("", new UserSettings().asProperties(UserSettings.PROPERTY_TYPE_ALL));
        assertTrue(repository.getDefaultStyle().containsSimilarSettings(editorDefaults));
    }

    /** Edit &gt; Document Style...: the dialog is built with its texts, and OK applies the chosen style. */
    @Test
    void chosenStyleIsApplied(@TempDir Path dir) {
        System.setProperty("user.home", dir.toString());
        UserSettings userSettings = new UserSettings();
        DocumentStyleRepository repository = new DocumentStyleRepository(dir.resolve("journal_styles").toFile());
        DocumentStyleSettings settings = new DocumentStyleSettings(new MDocument(new Molecule()), userSettings, repository);
        assertNotNull(settings.getUI().getComponent());
        settings.addExitListener(() -> { });
        DocumentStyle chosen = new DocumentStyle(repository.getDefaultStyle());
        chosen.setName("Mine");
        chosen.setDoubleProperty(DocumentStyle.BOND_LENGTH_PROPERTY_NAME, 14.4);
        settings.accept(chosen, false);
        assertEquals(14.4, userSettings.getBondLength(), 1e-9);
        assertEquals("Mine", userSettings.getDocumentStyleName());
    }

    /** Saving a custom style again under its name: the list holds it once, with the new values. */
    @Test
    void savedAgainStyleReplacesTheOldOne(@TempDir Path dir) {
        DocumentStyleRepository repository = new DocumentStyleRepository(dir.toFile());
        DocumentStyle style = new DocumentStyle(repository.getDefaultStyle());
        style.setName("Mine");
        style.setBuiltInStyle(false);
        // The same object is stored twice with a changed bond length. The name must be listed
        // once, with 14.4 read back.
        repository.storeCustomStyle(style);
        style.setDoubleProperty(DocumentStyle.BOND_LENGTH_PROPERTY_NAME, 14.4);
        repository.storeCustomStyle(style);
        assertEquals(1, repository.getAvailableStyleNames().stream().filter("Mine"::equals).count());
        assertEquals(14.4, repository.getDocumentStyle("Mine").getDoubleProperty(DocumentStyle.BOND_LENGTH_PROPERTY_NAME), 1e-9);
    }

    /** A custom style with a non-ASCII name is found under that name when the styles are read again. */
    @Test
    void nonAsciiStyleNameSurvivesRestart(@TempDir Path dir) {
        DocumentStyle style = new DocumentStyle(new DocumentStyleRepository(dir.toFile()).getDefaultStyle());
        style.setName("\u00c1bra");
        style.setBuiltInStyle(false);
        // Separate repository instances store and read the style, so the name must survive being
        // written and read back.
        new DocumentStyleRepository(dir.toFile()).storeCustomStyle(style);
        assertTrue(new DocumentStyleRepository(dir.toFile()).getAvailableStyleNames().contains("\u00c1bra"));
    }
}
