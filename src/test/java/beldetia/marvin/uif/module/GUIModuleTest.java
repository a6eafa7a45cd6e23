/*
 * Parses XML module configurations from strings into GUIModule instances, registers recording
 * actions under the configured IDs, and checks the Swing menus, tool bars, popup menus and key
 * bindings that result. Each test registers its actions before it asks for the menu bar, tool bar,
 * popups or key bindings. Performed actions append their IDs to the performed list, which is new
 * for each test instance. Further tests drive DefaultModuleConfiguration export and import
 * directly, run the ConfigurationModel export dialogs on the event thread, and check the parser's
 * messages for malformed input.
 */
package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A module configuration builds the menus, tool bar, popups and shortcuts it defines.
 */
class GUIModuleTest {

    /**
     * The module declares three actions, two shortcut schemes (mine, whose parent is default) and
     * one UI called main, which holds a two-menu bar, a tool bar and a popup. The & in a name,
     * written as &amp;, marks the mnemonic letter and is left out of the shown text. control N is
     * bound twice in default, first to new and then to open.
     */
    private static final String MODULE = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<module default='main'><action-set><actions>"
            + "<action id='new' name='&amp;New'/><action id='open' name='&amp;Open...'/>"
            + "<action id='delete' name='&amp;Delete'/></actions>"
            + "<scheme id='default' name='Default'/><scheme id='mine' parent='default'/>"
            + "<keyboard-shortcut key='control N' scheme='default' commandID='new'/>"
            + "<keyboard-shortcut key='control O' scheme='default' commandID='open'/>"
            + "<keyboard-shortcut key='control N' scheme='default' commandID='open'/>"
            + "<keyboard-shortcut key='shift DELETE' scheme='mine' commandID='new'/>"
            + "</action-set><action-ui id='main'><menubar>"
            + "<menu id='file' name='&amp;File'><item id='new'/><separator/><item id='open'/></menu>"
            + "<menu id='edit' name='&amp;Edit'><item id='delete'/></menu></menubar>"
            + "<toolbar id='general'><item id='new'/><item id='open'/></toolbar>"
            + "<popup id='object'><item id='delete'/><item id='open'/></popup></action-ui></module>";

    /**
     * IDs appended by Recording actions in the order they run. Assertions compare it with the
     * expected sequence of clicks.
     */
    private final List<String> performed = new ArrayList<>();

    /** Records its id when performed; the configuration may rename it. */
    private class Recording extends AbstractAction {
        /**
         * Copied from the constructor argument, so what is recorded does not change when the
         * configuration replaces the NAME value.
         */
        private final String id;

        Recording(String id) {
            super(id);
            this.id = id;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performed.add(id);
        }
    }

    /** Offers "Delete" for a selected label: disabled for an empty one, left out without one. */
    private class DeleteAction extends Recording implements PopupActionProvider {
        DeleteAction() {
            super("Delete");
        }

        /**
         * Without a bound String the action is left out of the popup (null). Otherwise the local
         * copy records a name built from the label, for example "atom 3" gives "Delete atom 3". It
         * is enabled only for a non-empty label.
         */
        @Override
        public Action createLocalInstance(Context context) {
            String label = context.lookup(String.class);
            if (label == null) {
                return null;
            }
            Action local = new Recording("Delete " + label);
            local.setEnabled(!label.isEmpty());
            return local;
        }
    }

    /** Stands for an action until the menu asks for it, as the editor's plugin actions do. */
    private static class Stub extends AbstractAction implements ActionStub {
        /**
         * The action newInstance hands back. canReturnNull returns false, declaring that this stub
         * never yields null.
         */
        private final Action instance;

        Stub(Action instance) {
            this.instance = instance;
        }

        @Override
        public Action newInstance() {
            return instance;
        }

        @Override
        public boolean canReturnNull() {
            return false;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * Reads the XML as UTF-8 through DefaultModuleConfiguration. Parse and validation errors
     * surface as ConfigurationException, which malformedConfigurationIsRejected unwraps.
     */
    private static GUIModule module(String xml) throws ConfigurationException {
        return new GUIModule(new DefaultModuleConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    /** The items of a menu, built when it is selected. */
    private static List<Component> items(JMenu menu) {
        // Selecting and then deselecting the menu builds its items without leaving the menu
        // selected.
        menu.setSelected(true);
        menu.setSelected(false);
        return List.of(menu.getMenuComponents());
    }

    private static String text(Component c) {
        // A separator becomes "-" so that a whole menu compares as one list of strings. Any other
        // component is cast to JMenuItem, and the cast throws if it is something else.
        return c instanceof JSeparator ? "-" : ((JMenuItem) c).getText();
    }

    /**
     * Java-serializes the object into memory and returns a stream over the bytes, in the form
     * importConfiguration reads when its serialized flag is true.
     */
    private static ByteArrayInputStream serialized(Object o) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(o);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** Waits for a dialog showing the given pane. */
    private static <T> T shown(Class<T> type) throws InterruptedException {
        // Polls all windows up to 100 times, 50 ms apart (about 5 seconds), for a showing JDialog
        // whose first content child has the given type, and returns that child. It runs on the
        // test thread while the event thread holds the modal dialog.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog d && type.isInstance(d.getContentPane().getComponent(0))) {
                    return type.cast(d.getContentPane().getComponent(0));
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    void configurationBuildsMenusAndToolBar() throws Exception {
        GUIModule module = module(MODULE);
        Action open = new Recording("open");
        module.registerAction("new", new Recording("new"));
        module.registerAction("open", open);
        module.registerAction("delete", new DeleteAction());
        // main is the module's default UI, so it is active without being set.
        assertEquals("main", module.getActive());

        JMenuBar bar = module.getMenuBar();
        assertEquals(2, bar.getMenuCount());
        JMenu file = bar.getMenu(0);
        assertEquals("File", file.getText());
        // The mnemonic is the letter after the & in the configured name "&File".
        assertEquals('F', file.getMnemonic());
        List<Component> fileItems = items(file);
        assertEquals(List.of("New", "-", "Open..."), fileItems.stream().map(GUIModuleTest::text).toList());
        // The configured separator sits between New and Open..., so Open... is item 2.
        assertEquals('O', ((JMenuItem) fileItems.get(2)).getMnemonic());
        ((JMenuItem) fileItems.get(2)).doClick();
        // The menu item runs the action registered under open, so its Recording logs "open".
        assertEquals(List.of("open"), performed);

        JToolBar tools = module.getToolBar("general");
        // Buttons appear in the configured order: component 0 is new and component 1 is open.
        AbstractButton newButton = (AbstractButton) tools.getComponent(0);
        newButton.doClick();
        assertEquals(List.of("open", "new"), performed);

        // items follow the enabled state of their actions
        open.setEnabled(false);
        assertFalse(fileItems.get(2).isEnabled());
        assertFalse(tools.getComponent(1).isEnabled());
        open.setEnabled(true);
        assertTrue(tools.getComponent(1).isEnabled());
        // An unknown tool bar ID gives null rather than an exception.
        assertNull(module.getToolBar("nosuch"));
    }

    /** An action created from a stub keeps its own command; one without a command gets the ID. */
    @Test
    void stubActionKeepsItsCommand() throws Exception {
        // Each Stub hands over its real action on newInstance. The menu item uses that action's
        // own command when one is set (open_file) and the configuration ID otherwise (new).
        GUIModule module = module(MODULE);
        Action open = new Recording("open");
        open.putValue(Action.ACTION_COMMAND_KEY, "open_file");
        module.registerAction("new", new Stub(new Recording("new")));
        module.registerAction("open", new Stub(open));
        List<Component> fileItems = items(module.getMenuBar().getMenu(0));
        assertEquals("new", ((JMenuItem) fileItems.get(0)).getActionCommand());
        assertEquals("open_file", ((JMenuItem) fileItems.get(2)).getActionCommand());
    }

    @Test
    void popupActionsFollowTheirContext() throws Exception {
        GUIModule module = module(MODULE);
        module.registerAction("open", new Recording("open"));
        module.registerAction("delete", new DeleteAction());
        SimpleContext selected = new SimpleContext();
        // DeleteAction.createLocalInstance looks up this String to build a copy of itself for this
        // popup.
        selected.bind("atom 3");
        Component[] items = module.createPopupController("object", selected).getComponent().getComponents();
        // Item 0 is the copy named from the label, and clicking it records that name rather than
        // "Delete".
        assertEquals("Delete atom 3", text(items[0]));
        assertTrue(items[0].isEnabled());
        ((JMenuItem) items[0]).doClick();
        assertEquals(List.of("Delete atom 3"), performed);

        SimpleContext empty = new SimpleContext();
        empty.bind("");
        // An empty label still yields an item, but a disabled one.
        assertFalse(module.createPopupController("object", empty).getComponent().getComponent(0).isEnabled());
        // Without a context, DeleteAction returns null and is left out, so only open remains. It
        // shows "Open..." because the configured name replaced the registered one.
        Component[] none = module.createPopupController("object").getComponent().getComponents();
        assertEquals(1, none.length);
        assertEquals("Open...", text(none[0]));
    }

    @Test
    void laterShortcutTakesTheKeyFromAnEarlierCommand() throws Exception {
        GUIModule module = module(MODULE);
        Action create = new Recording("new");
        Action open = new Recording("open");
        module.registerAction("new", create);
        module.registerAction("open", open);
        ShortcutManager shortcuts = module.getShortcutManager();
        // default is active although mine is also declared.
        assertEquals("default", shortcuts.getActive());
        ShortcutScheme scheme = shortcuts.getActiveShortcutScheme();
        KeyStroke controlN = KeyStroke.getKeyStroke("ctrl N");
        // control N was given to new and then to open in default. The later entry takes the key,
        // so new is left with no shortcut and open with two (control O and control N).
        assertEquals("open", scheme.getCommandID(new KeyboardShortcut(controlN)));
        assertEquals(0, scheme.getShortcuts("new").length);
        assertEquals(2, scheme.getShortcuts("open").length);
        // new has no key in the active scheme, so it gets no accelerator.
        assertNull(create.getValue(Action.ACCELERATOR_KEY));

        JPanel panel = new JPanel();
        // Installs the active scheme's keys in the panel's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        // input map. The test then fetches the bound action and runs it directly instead of
        // sending a key event.
        module.bindComponent(panel);
        InputMap keys = panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        panel.getActionMap().get(keys.get(controlN)).actionPerformed(new ActionEvent(panel, 0, null));
        assertEquals(List.of("open"), performed);

        // a scheme built on another one adds its own keys and inherits the rest
        shortcuts.setActive("mine");
        ShortcutScheme mine = shortcuts.getActiveShortcutScheme();
        KeyStroke shiftDelete = KeyStroke.getKeyStroke("shift DELETE");
        assertEquals("open", mine.getCommandID(new KeyboardShortcut(controlN)));
        assertEquals("new", mine.getCommandID(new KeyboardShortcut(shiftDelete)));
        // shift DELETE is declared only in mine, so the parent scheme does not resolve it.
        assertNull(scheme.getCommandID(new KeyboardShortcut(shiftDelete)));
        // Activating mine updated the accelerator on the registered new action.
        assertEquals(shiftDelete, create.getValue(Action.ACCELERATOR_KEY));
        panel.getActionMap().get(keys.get(shiftDelete)).actionPerformed(new ActionEvent(panel, 0, null));
        assertEquals(List.of("open", "new"), performed);
        // rebinding in the derived scheme leaves the parent as it was
        mine.addShortcut("new", new KeyboardShortcut(controlN));
        assertEquals("new", mine.getCommandID(new KeyboardShortcut(controlN)));
        assertEquals("open", scheme.getCommandID(new KeyboardShortcut(controlN)));
    }

    /** A configuration exported before it was ever shown imports back as a copy of it. */
    @Test
    void unshownConfigurationIsExported() throws Exception {
        // Unlike MODULE, this configuration has no shortcut schemes. The false flags select the
        // XML form for both export and import, and importConfiguration returns the name it stored
        // the copy under.
        String xml = "<module default='main'><action-set><actions><action id='new' name='New'/></actions></action-set>"
                + "<action-ui id='main' name='Main'><menubar><menu id='file' name='File'><item id='new'/></menu></menubar>"
                + "</action-ui></module>";
        DefaultModuleConfiguration config = new DefaultModuleConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.exportConfiguration(out, "main", false);
        String copy = config.importConfiguration(new ByteArrayInputStream(out.toByteArray()), false);
        assertEquals("file", config.getRegistry(copy).getMenuBar().getItem(0).getID());
    }

    /** A serialized configuration of an older version reads back; a file holding another object is refused. */
    @Test
    void serializedConfigurationHoldsOnlyARegistry() throws Exception {
        DefaultModuleConfiguration config = new DefaultModuleConfiguration(new ByteArrayInputStream(MODULE.getBytes(StandardCharsets.UTF_8)));
        // The registry of main, serialized as it stands, is accepted and stored under a new name.
        String copy = config.importConfiguration(serialized(config.getRegistry("main")), true);
        assertEquals("file", config.getRegistry(copy).getMenuBar().getItem(0).getID());
        // A serialized ArrayList is refused with IOException instead of being read as a
        // configuration.
        assertThrows(IOException.class, () -> config.importConfiguration(serialized(new ArrayList<String>()), true));
    }

    /** Exporting under a name without extension asks before replacing the file that has it. */
    @Test
    void exportAsksBeforeReplacingAFile(@TempDir Path dir) throws Exception {
        // mine.xml must keep its content. The chooser is given "mine" without the extension, and
        // the export resolves that to this same file, so it asks first.
        Files.writeString(dir.resolve("mine.xml"), "kept");
        ConfigurationModel model = new ConfigurationModel(module(MODULE), null);
        // The export action opens modal dialogs, so it starts on the event thread while the test
        // thread waits for each dialog through shown.
        SwingUtilities.invokeLater(() -> model.getExportAction().actionPerformed(null));
        JFileChooser chooser = shown(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(dir.resolve("mine").toFile());
            chooser.approveSelection();
        });
        JOptionPane confirm = shown(JOptionPane.class);
        // Answering No leaves the existing content in place.
        SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.NO_OPTION));
        assertEquals("kept", Files.readString(dir.resolve("mine.xml")));
    }

    @Test
    void malformedConfigurationIsRejected() {
        // Each case pairs malformed XML with text expected in the innermost cause's message. The
        // cases are an unknown tag in a menu bar, an unknown tool bar style, a menu without an id,
        // and a document carrying a DOCTYPE declaration.
        String[][] cases = {
            {"<module><action-ui id='a'><menubar><submenu id='x'/></menubar></action-ui></module>", "Unknown tag: submenu"},
            {"<module><action-ui id='a'><toolbar id='t' style='huge'/></action-ui></module>", "Unknown toolbar style huge!"},
            {"<module><action-ui id='a'><menubar><menu name='x'/></menubar></action-ui></module>", "Missing mandatory attribute id"},
            {"<!DOCTYPE module [<!ENTITY x SYSTEM 'file:///etc/hostname'>]><module/>", "DOCTYPE is disallowed"}};
        for (String[] c : cases) {
            Throwable t = assertThrows(ConfigurationException.class, () -> module(c[0]));
            // The parser's message may be wrapped several times, so the cause chain is followed to
            // its root before matching.
            while (t.getCause() != null) {
                t = t.getCause();
            }
            // The actual message is passed as the failure text, so a mismatch shows it.
            assertTrue(t.getMessage().contains(c[1]), t.getMessage());
        }
    }
}
