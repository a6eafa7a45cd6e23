/*
 * Drives calculation plugins through the sketcher's menu bar and tests loading addons through the
 * addon registry. The item helper searches a menu tree depth-first for an action command. The two
 * GUI tests grant a license and are skipped when there is no display, and revoke removes the read
 * licenses after all tests. The window test clicks Topology Analysis, polls the open windows until
 * that dialog appears, then waits for the layout to settle before checking the structure views.
 * The configuration test points cxn.codebasedir at a temporary plugins.properties, and the addon
 * test builds a jar with a service entry.
 */
package beldetia.marvin.plugin;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.spi.addon.DefaultAddonRegistry;
import beldetia.marvin.spi.addon.MarvinAddon;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.view.swing.ViewCanvas;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * A calculation of the editor's Calculations menu, run by the PluginManager, its result in a window.
 */
class PluginManagerTest {

    @AfterAll
    static void revoke() {
        // Runs once after all tests and removes the licenses that were read, including those
        // granted here.
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /**
     * Returns the first match in depth-first order, or null when there is none. Items are matched
     * by action command, not by their label.
     */
    private static JMenuItem item(MenuElement menu, String command) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenu) {
                ((JMenu) e).setSelected(true); // the menu fills itself when it opens
            }
            // An element that is not a matching item, a JMenu for instance, is searched through
            // its own sub-elements.
            JMenuItem found = (e instanceof JMenuItem && command.equals(((JMenuItem) e).getActionCommand()))
                    ? (JMenuItem) e : item(e, command);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The Topology Analysis window shows its four structures whole, above the long result text. */
    @Test
    void resultWindowShowsTheStructures() throws Exception {
        // The test is skipped, not failed, in a headless run.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        pane.setMol(MolImporter.importMol("OC(=O)c1ccccc1"));
        // If the command is missing, item returns null and this line throws NullPointerException.
        item(pane.getJMenuBar(), "plugin_topologyanalysis").doClick();
        Optional<Window> w = Optional.empty();
        // Polls up to 600 times at 100 ms, about 60 seconds. Before each look for a showing dialog
        // titled Topology Analysis, an empty invokeAndWait lets pending events run.
        for (int i = 0; i < 600 && !w.isPresent(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
            w = Arrays.stream(Window.getWindows()).filter(x -> x.isShowing() && x instanceof JDialog
                    && "Topology Analysis".equals(((JDialog) x).getTitle())).findFirst();
        }
        try {
            // If no dialog appeared, w.get() throws here and the finally block has nothing to
            // dispose. The first child of the content pane is the panel whose layout is checked.
            Container vp = (Container) ((JDialog) w.get()).getContentPane().getComponent(0);
            // the window system may report the size of the first pack a moment before the second
            for (int i = 0; i < 50 && vp.getHeight() != vp.getPreferredSize().height; i++) {
                // Waits at most 50 rounds of 100 ms for the height to reach the preferred height.
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> { });
            }
            // the texts have their widths now, so the panel asks for their wrapped heights
            assertEquals(vp.getPreferredSize().height, vp.getHeight());
            // Counts the ViewCanvas children that are exactly 250 by 250 pixels, and all four must
            // be.
            long whole = Arrays.stream(vp.getComponents())
                    .filter(c -> c instanceof ViewCanvas && c.getWidth() == 250 && c.getHeight() == 250).count();
            assertEquals(4, whole);
        } finally {
            // Disposes the dialog even when an assertion fails, so it does not stay open for later
            // tests.
            w.ifPresent(Window::dispose);
        }
    }

    /** A plugin emptied in the user's plugins/plugins.properties is left out; the plugins after it stay. */
    @Test
    void emptyLineOfExternalConfigurationIsSkipped(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        TestLicenses.grant("Marvin Beans");
        Files.createDirectories(dir.resolve("plugins"));
        // The key pka with an empty value is the emptied entry.
        Files.writeString(dir.resolve("plugins/plugins.properties"), "pka=\n");
        // The property points at the temporary directory that holds plugins/plugins.properties,
        // and the finally block clears it again.
        System.setProperty("cxn.codebasedir", dir.toString());
        try {
            MSketchPane pane = new MSketchPane(new UserSettings());
            // The topology analysis item must still be in the menu despite the emptied pka entry.
            assertNotNull(item(pane.getJMenuBar(), "plugin_topologyanalysis"));
        } finally {
            System.clearProperty("cxn.codebasedir");
        }
    }

    /** An addon of a jar registered after the registry was made is among the registry's addons. */
    @Test
    void addonOfAJarRegisteredLaterIsLoaded(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("addon.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The service file named after MarvinAddon lists Addon's class name, the layout that
            // ServiceLoader discovery reads.
            out.putNextEntry(new JarEntry("META-INF/services/" + MarvinAddon.class.getName()));
            out.write(Addon.class.getName().getBytes("UTF-8"));
        }
        // The registry is created first and the jar registered afterwards, and exactly one Addon
        // instance must be among the addons.
        DefaultAddonRegistry registry = new DefaultAddonRegistry(false);
        registry.registerJarUrl(jar.toUri().toURL());
        assertEquals(1, registry.getAddons().stream().filter(a -> a instanceof Addon).count());
    }

    /**
     * Public, static and with an implicit no-argument constructor, so it can be created from the
     * class name in the service file. Its methods do nothing.
     */
    public static class Addon implements MarvinAddon {
        public JPanel createPreferencesAddonPanel(MolPanel molPanel, Map<Integer, DelegatingAction> uiActions) {
            return null;
        }

        public void setUpPanel(MolPanel molPanel) {
        }

        public void setUpAddon(UserSettings usr) {
        }
    }
}
