/*
 * Points user.home at a scratch folder so UserSettings saves its file there. It saves a mix of
 * changed, default and other keys, reads the raw file, then reads everything back through a fresh
 * UserSettings. user.home is a JVM-wide property, so it is put back after each test.
 */
package beldetia.marvin.common;

import beldetia.util.DotfileUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Settings are written to the user's settings file when a panel closes and read from it by the
 * next panel; only what differs from the defaults, and no transient key, is written.
 */
class UserSettingsTest {

    /**
     * Read when JUnit creates the instance for each test, before the test changes it.
     */
    private final String home = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void savedSettingsAreReadBack(@TempDir Path dir) throws Exception {
        // Set before any UserSettings exists, so both the save and the later read use the scratch
        // folder.
        System.setProperty("user.home", dir.toString());
        UserSettings us = new UserSettings();
        us.setBondLength(30.5);
        us.setSketchColorScheme("cpk"); // the default
        // The file must not hold this key, and the next UserSettings must not have it.
        us.setProperty("menubar", "false");
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(500, 700);
        paper.setImageableArea(20, 30, 460, 640);
        pf.setPaper(paper);
        pf.setOrientation(PageFormat.LANDSCAPE);
        us.setPageFormat(pf, "view");
        us.save("Marvin parameters"); // as MolPanel.exit does

        Properties file = new Properties();
        // The raw file is read to see exactly which keys were written.
        try (InputStream in = new FileInputStream(DotfileUtil.getDotFile(UserSettings.MARVIN_CONFIG_DEFAULT_PATH))) {
            file.load(in);
        }
        assertEquals("30.5", file.getProperty("bondLength"));
        assertFalse(file.containsKey("sketchColorScheme"));
        assertFalse(file.containsKey("menubar"));

        UserSettings next = new UserSettings();
        assertEquals(30.5, next.getBondLength());
        assertEquals("cpk", next.getSketchColorScheme());
        assertNull(next.getProperty("menubar"));
        // The page format written under "view" comes back with its orientation and imageable area.
        PageFormat back = next.getPageFormat("view");
        assertEquals(PageFormat.LANDSCAPE, back.getOrientation());
        assertEquals(460, back.getPaper().getImageableWidth());
        assertEquals(30, back.getPaper().getImageableY());
    }
}
