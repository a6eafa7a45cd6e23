package beldetia.marvin.plugin;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseException;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Home of the plugin configuration: the plugin lists (xjars/calc.properties) are loaded as
 * resources relative to this class.
 * <p>
 * It also runs the plugins of the calculation menus of the editor and the viewer: a MolPanel
 * creates it by name and calls it through {@link #callback(String, Object)}: "init" (the panel;
 * null is returned if there is no plugin), "getCount", then "getMenu", "getKey", "getMnemonic",
 * "getGroup", "getGroupMnemonic", "getSeparator" of the menu item at an index, and "runPlugin"
 * (key, molecule, cell index, extra parameters). The menu items are read from
 * xjars/plugins.properties and an external plugins/plugins.properties, or from the files of the
 * panel's "toolfiles" parameter (separated by commas). The results are shown by the plugin's
 * {@link CalculatorPluginDisplay}, one window per plugin.
 * </p>
 */
public class PluginManager implements CallbackIface {

    /**
     * Each name is looked up as a resource from the classpath root first, then as an external
     * file.
     */
    private static final String[] CONFIG_FILES = {"/xjars/plugins.properties", "plugins/plugins.properties"};

    /**
     * A menu item, the fields of a plugins.properties line.
     */
    private static class Entry {
        String key;
        String cl;
        String display;
        String menu;
        Character mnemonic;
        String group;
        Character groupMnemonic;
        Boolean separator;
        String params;
    }

    private final List<Entry> entries = new ArrayList<Entry>();
    private final Map<String, CalculatorPluginDisplay> displays = new Hashtable<String, CalculatorPluginDisplay>();
    private final Map<String, Window> windows = new Hashtable<String, Window>();
    private MolPanel panel = null;

    public Object callback(String method, Object arg) {
        if ("init".equals(method)) {
            panel = (MolPanel) arg;
            readConfig();
            // Null tells the panel there is no plugin to offer.
            return entries.isEmpty() ? null : this;
        } else if ("getCount".equals(method)) {
            return Integer.valueOf(entries.size());
        } else if ("runPlugin".equals(method)) {
            Object[] args = (Object[]) arg;
            // The cell index, args[2], is not used.
            runPlugin((String) args[0], (Molecule) args[1], (String) args[3]);
            return null;
        } else if (!(arg instanceof Integer)) {
            return null;
        }
        // The index must lie between 0 and getCount - 1.
        Entry e = entries.get(((Integer) arg).intValue());
        if ("getMenu".equals(method)) {
            return e.menu;
        } else if ("getKey".equals(method)) {
            return e.key;
        } else if ("getMnemonic".equals(method)) {
            return e.mnemonic;
        } else if ("getGroup".equals(method)) {
            return e.group;
        } else if ("getGroupMnemonic".equals(method)) {
            return e.groupMnemonic;
        } else if ("getSeparator".equals(method)) {
            return e.separator;
        }
        return null;
    }

    /**
     * Reads the menu items: key=~class~display~menu~mnemonic~group~group mnemonic~separator~parameters,
     * the first character of the value being the field separator and "-" an empty field.
     */
    private void readConfig() {
        final Set<String> order = new LinkedHashSet<String>();
        // Records keys in the order they first appear; a later file overrides a value but keeps
        // the key's first position.
        Properties props = new Properties() {
            public synchronized Object put(Object key, Object value) {
                order.add((String) key);
                return super.put(key, value);
            }
        };
        String toolfiles = panel.getParameter("toolfiles");
        // "toolfiles" replaces the default files entirely; names are trimmed.
        String[] files = (toolfiles != null) ? toolfiles.split(",") : CONFIG_FILES;
        for (String file : files) {
            String name = file.trim();
            InputStream is = BasicEnvironment.getResourceAsStream(PluginManager.class,
                    name.startsWith("/") ? name : "/" + name);
            if (is == null) {
                is = new ExternalFileLoader(name).openFileOutJar();
            }
            if (is != null) {
                try {
                    props.load(is);
                    is.close();
                } catch (IOException ex) {
                    System.err.println("Could not load plugin configuration: " + name);
                }
            }
        }
        for (String key : order) {
            String prop = props.getProperty(key);
            // An empty value has no separator character to split on.
            if (prop.length() == 0) {
                System.err.println("Bad plugin configuration line: " + key);
                continue;
            }
            // Limit -1 keeps trailing empty fields, and Pattern.quote makes separators such as "|"
            // or "." literal. "~a.B~-~Calc~C~-~-~false~x=1" gives "a.B", "", "Calc", "C", "", "",
            // "false", "x=1".
            String[] f = prop.substring(1).split(Pattern.quote(prop.substring(0, 1)), -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim().equals("-") ? "" : f[i].trim();
            }
            // Lines with fewer than eight fields are skipped; extra fields are ignored.
            if (f.length < 8) {
                System.err.println("Bad plugin configuration line: " + key);
                continue;
            }
            Entry e = new Entry();
            e.key = key;
            e.cl = f[0];
            e.display = f[1];
            e.menu = f[2];
            // An empty mnemonic becomes null, while an empty group mnemonic becomes the character
            // 0.
            e.mnemonic = (f[3].length() > 0) ? Character.valueOf(f[3].charAt(0)) : null;
            e.group = f[4];
            e.groupMnemonic = Character.valueOf((f[5].length() > 0) ? f[5].charAt(0) : (char) 0);
            // Only "true", in any case, gives true.
            e.separator = Boolean.valueOf(f[6]);
            e.params = f[7];
            entries.add(e);
        }
    }

    /**
     * Runs the plugin on the molecule and shows the result; errors and licence refusals are
     * shown in message dialogs.
     * @param extra parameters added to the configured ones (name=value pairs separated by ";")
     */
    private void runPlugin(String key, Molecule mol, String extra) {
        Entry e = null;
        for (Entry entry : entries) {
            if (entry.key.equals(key)) {
                e = entry;
            }
        }
        if (e == null) {
            return;
        }
        MProgressMonitor pm = null;
        try {
            CalculatorPlugin plugin = CalculatorPlugin.create(e.cl, null);
            Properties params = new Properties();
            // Extra pairs follow the configured ones, so they override them. Pairs without "=" or
            // with an empty name are skipped, so a null extra, joined as "null", adds nothing.
            for (String pair : (e.params + ";" + extra).split(";")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    params.setProperty(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
                }
            }
            // One display per key is reused across runs; it keeps the results of earlier runs.
            CalculatorPluginDisplay display = getDisplay(e, plugin);
            display.setPlugin(plugin);
            plugin.setParameters(params);
            display.setParameters(params);
            // The molecule is checked before any progress monitor appears, so a rejected molecule
            // shows only the error dialog.
            plugin.checkMolecule(mol);
            pm = display.getProgressMonitor(panel);
            plugin.setProgressMonitor(pm);
            plugin.setMolecule(mol);
            if (!plugin.run()) {
                error(plugin.getErrorMessage(), "Calculation error");
                return;
            }
            // A cancelled run shows nothing and leaves the stored results as they were.
            if (pm != null && pm.isCanceled()) {
                return;
            }
            // Results pile up in the open window of a multiple display; otherwise they start anew.
            Window old = windows.get(key);
            if (old == null || !old.isDisplayable() || !display.isMultipleDisplay()) {
                display.clear();
            }
            display.store();
            Component c;
            try {
                c = display.getResultComponent();
            } catch (PluginException ex) {
                // Drops the result just stored, so a failed view does not carry it into the next
                // run.
                display.pop();
                throw ex;
            }
            if (c == null) {
                String msg = plugin.getResultMessage();
                // "No result." stands in for an empty or null message.
                error((msg == null || msg.length() == 0) ? "No result." : msg, display.getTitle());
                return;
            }
            show(key, display.getTitle(), c);
        } catch (PluginException ex) {
            error(ex.getMessage(), "Calculation error");
        } catch (LicenseException ex) {
            error(ex.getLocalizedMessage(), "License error");
        } finally {
            // Runs on every path, returns included, so a dialog monitor never stays open.
            if (pm instanceof MDialogProgressMonitor) {
                ((MDialogProgressMonitor) pm).close();
            }
        }
    }

    /**
     * The display of the plugin: the configured class, else the plugin class name + "Display" if
     * there is one, else {@link CalculatorPluginDisplay}.
     */
    private CalculatorPluginDisplay getDisplay(Entry e, CalculatorPlugin plugin) throws PluginException {
        CalculatorPluginDisplay display = displays.get(e.key);
        if (display == null) {
            // With no class found, the default display is used. A found class needs a no-argument
            // constructor and must extend CalculatorPluginDisplay, otherwise a PluginException is
            // thrown.
            Class<?> cl = plugin.loadClass(e.display.length() > 0 ? e.display : plugin.getClass().getName() + "Display");
            try {
                display = (cl != null) ? (CalculatorPluginDisplay) cl.getDeclaredConstructor().newInstance()
                        : new CalculatorPluginDisplay();
            } catch (ReflectiveOperationException | ClassCastException ex) {
                throw new PluginException("Could not create plugin display: " + cl.getName(), ex);
            }
            // Parent and title are set only when the display is first created.
            display.parent = panel;
            display.title = e.menu;
            displays.put(e.key, display);
        }
        return display;
    }

    /**
     * Shows the result component (a window itself, or put in one) in place of the plugin's
     * previous result window.
     */
    private void show(final String key, final String title, final Component c) {
        // The window is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Window w;
                if (c instanceof Window) {
                    w = (Window) c;
                } else {
                    JDialog d = new JDialog(SwingUtilities.getWindowAncestor(panel), title);
                    d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    d.getContentPane().add(c);
                    w = d;
                }
                // A wrapped result text knows its height only from its width, which the first
                // layout gives it; the second pack makes room for that height under the structures.
                w.pack();
                w.pack();
                // The new window takes the place of the old one: it opens at the old window's
                // location, and the old window is unregistered from the panel.
                Window old = windows.put(key, w);
                if (old != null && old.isDisplayable()) {
                    w.setLocation(old.getLocation());
                    panel.unregWindow(old);
                } else {
                    w.setLocationRelativeTo(panel);
                }
                panel.showWindow(w);
            }
        });
    }

    private void error(String msg, String title) {
        JOptionPane.showMessageDialog(panel, msg, title, JOptionPane.ERROR_MESSAGE);
    }
}
