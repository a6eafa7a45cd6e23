package beldetia.marvin.sketch.swing;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.actions.PluginActionStub;
import beldetia.marvin.sketch.swing.actions.SketchPanelSetter;
import beldetia.marvin.sketch.swing.modules.TextBoxEditorToolBar;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.marvin.uif.util.Utils;
import beldetia.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

/**
 * This module represents the GUI of the SketchPanel,
 * and uses the new User Interface Framework.
 */
public final class SketchGUIModule extends GUIModule implements CommonStatusBar.PageActionProvider {


    /**
     * This category will be used to group actions that are
     * needed by Plugins.
     */
    private static final String PLUGIN_CATEGORY_ID = "calculation";

    // Compile directories
    private static final String DEFAULT_PERSONALIZATION_DIRECTORY = "%BELDETIA_HOME%/%VERSION%";
    private static final String DEFAULT_MENU_RESOURCE = "SketchPanel.xml";
    private static final String DEFAULT_ACTION_RESOURCE = "SketchPanelActions.xml";
    private static final String VIEW_BUTTON_MENU_RESOURCE = "ViewButtonBarMenu.xml";

    private static final String CUSTOMIZATION_FILE = "customization.xml";
    private static final String SHURTCUT_FILE = "shortcuts.xml";

    private static final String BELDETIA_HOME = "%BELDETIA_HOME%";
    private static final String USER_HOME = "%USER_HOME%";
    private static final String VERSION = "%VERSION%";

    private static final String[] COMPATIBLE_VERSIONS;

    /**
     * Static initializers run in textual order, so PROPERTIES must be declared before the block
     * that parses COMPATIBLE_VERSIONS from it.
     */
    private static final Properties PROPERTIES = loadProperties();

    // Parsed only after PROPERTIES has been loaded
    static {
        COMPATIBLE_VERSIONS = parseProperties();
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        InputStream is = SketchGUIModule.class.getResourceAsStream("SketchGUIModule.properties");
        // A missing or unreadable resource yields empty properties instead of an error, so no
        // plugin actions get registered and only the empty version entry is searched.
        if (is == null) {
            System.err.println("Missing resource file: SketchGUIModule.properties");
            return properties;
        }
        try {
            properties.load(is);
        } catch (IOException e) {
            System.err.println("Missing resource file: SketchGUIModule.properties");
            return properties;
        } finally {
            Utils.close(is);
        }
        return properties;
    }


    private static String[] parseProperties() {
        // With no property the split yields one empty entry, so COMPATIBLE_VERSIONS then has
        // length one, not zero.
        String[] versions = PROPERTIES.getProperty("compatible.versions", "").split(";");
        for (int i = 0; i < versions.length; ++i) {
            versions[i] = versions[i].trim();
        }
        return versions;
    }


    /*
     * Plugin actions should have a specific prefix.
     * Their values are passed to PluginActionStub.
     */
    private static final String PLUGIN_PREFIX = "plugin.";

    private String menuResource = null;
    private String personalizationDirectory = null;
    private String compiledPersonalizationDirectory = null;

    private JMenuBar viewButtonMenuBar;
    private TopLevelController<JMenuBar> viewButtonMenuBarController;

    private final SketchPanel panel;
    private final ConfigurationProvider provider;


    private LabelEditorToolBar labelEditorToolBar;
    private TextBoxEditorToolBar textEditorToolBar;


    public SketchGUIModule(final SketchPanel panel) throws ConfigurationException {
        this(panel, null);
    }

    /**
     * Creates the module with the given menu resource, or with the
     * default one if it is null.
     * @param menuResource
     * @param panel
     * @throws ConfigurationException
     */
    public SketchGUIModule(final SketchPanel panel, final String menuResource)
            throws ConfigurationException {

        setButtonFactory(new SketchComponentFactory(panel.getCanvas()));
        addConfigurer(new SketchPanelSetter(panel));

        this.panel = panel;
        this.menuResource = (menuResource != null) ? menuResource : DEFAULT_MENU_RESOURCE;

        provider = createProvider();
        setConfiguration(
                provider.getConfiguration(SketchPanel.class, this.menuResource, DEFAULT_ACTION_RESOURCE));
    }

    private ConfigurationProvider createProvider() {
        // The default menu resource gets the full configuration provider; any custom menu resource
        // gets the simple one.
        if (DEFAULT_MENU_RESOURCE.equals(menuResource)) {
            return (ConfigurationProvider) newInstance("beldetia.marvin.uif.builder.DefaultConfigurationProvider");

        } else {
            return (ConfigurationProvider) newInstance("beldetia.marvin.sketch.swing.SimpleConfigurationProvider");

        }
    }

    /**
     * Built lazily and once; synchronized so concurrent callers never build two menu bars.
     */
    synchronized JMenuBar getViewButtonMenuBar() {
        if (viewButtonMenuBar == null) {
            viewButtonMenuBar = createViewButtonMenuBar();
        }
        return viewButtonMenuBar;
    }

    private JMenuBar createViewButtonMenuBar() {
        try {
            GUIRegistry registry = provider
                    .getRegistry(SketchPanel.class, VIEW_BUTTON_MENU_RESOURCE);
            viewButtonMenuBarController = createFactory(getActions()).createMenuBar(
                    registry.getMenuBar());
            return viewButtonMenuBarController.getComponent();

        } catch (ConfigurationException e) {
            // A broken view-button configuration degrades to an empty menu bar instead of failing
            // the caller.
            e.printStackTrace();
            return new JMenuBar();
        }
    }


    /**
     * Label editor toolbar should only be created when it is needed, and
     * if it created then created only once.
     */
    @Override
    public synchronized JToolBar getToolBar(String id) {
        // The registry group is added before the toolbar is returned, so customization entries for
        // this id have a group to apply to.
        if ("LabelEditorToolBar".equals(id)) {
            if (getGUIRegistry().getToolBar("LabelEditorToolBar") == null) {
                initImperativeToolBar("LabelEditorToolBar", "Label editor");
            }
            if (labelEditorToolBar == null) {
                labelEditorToolBar = new LabelEditorToolBar(getUseLargeIcons());
            }
            return labelEditorToolBar;


        } else if ("MTextEditorToolBar".equals(id)) {
            if (getGUIRegistry().getToolBar("MTextEditorToolBar") == null) {
                initImperativeToolBar("MTextEditorToolBar", "Text editor");
            }
            if (textEditorToolBar == null) {
                textEditorToolBar = new TextBoxEditorToolBar();
            }
            return textEditorToolBar;
        }

        return super.getToolBar(id);
    }


    /**
     * Placed at index 0, row 0 of the south anchor, matching the built-in default customization.
     */
    private void initImperativeToolBar(String id, String name) {
        // the group doesn't exist
        DefaultToolbarGroup grp = new DefaultToolbarGroup(id, name,
                JToolBar.HORIZONTAL);
        grp.setIndex(0);
        grp.setRow(0);
        grp.setAnchor("south");
        getGUIRegistry().addToolBar(grp);
    }


    /**
     * Returns null when the file is null or still cannot be opened after one retry 50 ms later; an
     * interrupt during the wait also gives null.
     */
    private FileInputStream getFileStream(File file) {
        if (file == null) {
            return null;
        }
        try {
            return new FileInputStream(file);

        } catch (FileNotFoundException e) {
            try { // retry once after a short delay
                Thread.sleep(50);
            } catch (InterruptedException e1) {
                return null;
            }
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e1) {
                return null;
            }
        }
    }

    void loadPersonalisation() throws IOException {
        // Without a customization file the built-in default scheme is loaded so the editor
        // toolbars start hidden.
        FileInputStream guiFile = getFileStream(getConfigFile(CUSTOMIZATION_FILE));
        if (guiFile != null) {
            loadGUI(guiFile);
        }
        else {
            loadGUI(initializationHack());
        }


        // Shortcuts are optional; with no file the current shortcut configuration is kept.
        FileInputStream shortcutFile = getFileStream(getConfigFile(SHURTCUT_FILE));
        if (shortcutFile != null) {
            loadShortcuts(shortcutFile);
        }
    }

    void loadPersonalisation(String configurationURL, String shortcutURL) throws IOException {
        // Either URL may be null or unresolvable; that part is then skipped.
        InputStream guiIS = findInputStream(configurationURL);
        InputStream shortuctIS = findInputStream(shortcutURL);
        if (guiIS != null) {
            loadGUI(guiIS);
        }
        if (shortuctIS != null) {
            loadShortcuts(shortuctIS);
        }
    }


    /**
     * @return the default customization used when no customization file exists
     */
    private InputStream initializationHack() {
        String spec = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><customization active=\"sketch6default\">\n  <scheme id=\"sketch6default\">\n    <modify path=\"toolbar/mytemplates\" index=\"3\"/>\n    <toolbar id=\"MTextEditorToolBar\" visible=\"false\" name=\"Text editor\" anchor=\"south\" row=\"0\" index=\"1\"/>\n    <toolbar id=\"LabelEditorToolBar\" visible=\"false\" name=\"Label editor\" anchor=\"south\" row=\"0\" index=\"0\"/>\n  </scheme>\n</customization>";
        // The bytes use the platform default charset; the text is ASCII, so the UTF-8 declaration
        // still holds.
        return new ByteArrayInputStream(spec.getBytes());
    }

    synchronized void writePersonalisation() throws IOException {
        File directory = new File(getPersonalizationWorkDirectory());
        if (!directory.exists()) {
            directory.mkdirs();
        }

        /*
         * To avoid partial/corrupt files, we write first into a temporary and
         * rename it at the close.
         */

        //  #### GUI configuration

        File guiFile = new File(directory, CUSTOMIZATION_FILE);
        // The temp file sits in the target directory so the final rename stays on one file system.
        File tmpGUIFile = createTempFile(directory, "cus");

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(tmpGUIFile));
            saveConfiguration(os);
            // Closed and nulled before renaming so the data is flushed and the finally block does
            // not close it twice.
            os.close();
            os = null;
            rename(tmpGUIFile, guiFile);

        } finally {
            Utils.close(os);
        }

        //  #### Shortcut configuration

        File shortcutFile = new File(directory, SHURTCUT_FILE);
        // Written after the GUI file; a failure there throws before the shortcut file is touched.
        File tmpShortcutFile = createTempFile(directory, "sho");
        try {
            os = new BufferedOutputStream(new FileOutputStream(tmpShortcutFile));
            saveShortcutConfiguration(os);
            os.close();
            os = null;
            rename(tmpShortcutFile, shortcutFile);

        } finally {
            Utils.close(os);
        }
    }

    private File createTempFile(File directory, String prefix) throws IOException {
        File result = File.createTempFile(prefix, null, directory);
        // If renaming fails the temp file is not left behind after the JVM exits.
        result.deleteOnExit(); // To clean up if rename is failed
        return result;
    }

    private void rename(File src, File dest) {
        // The old file is removed first because renameTo may refuse to overwrite an existing
        // target.
        if (dest.exists())
            dest.delete();
        // if file cannot be deleted rename fails silently returning
        // false, the temp file will be deleted on exit
        src.renameTo(dest);
    }

    /**
     * Returns null for a missing or zero-length file; a zero-length file is also deleted from
     * disk.
     */
    private File getConfigFile(String fileName) {
        File result = getFile(fileName);

        /*
         * Empty config files are deleted and ignored.
         */
        if (result != null && result.length() == 0) {
            result.delete();
            return null;
        }

        return result;
    }

    /*
     * Gets a GUI configuration file that inhabits in the working directories.
     * The first directory that has it is used.
     */
    private File getFile(String fileName) {
        // Directories are searched in order, so the current version wins over compatible older
        // ones.
        String[] dirs = guessPersonalizationWorkDirectory();
        for (int i = 0; i < dirs.length; ++i) {
            File result = new File(dirs[i], fileName);
            if (result.exists()) {
                return result;
            }
        }
        return null;
    }

    private InputStream findInputStream(String url) {
        if (url == null) {
            return null;
        }

        // Classpath resources relative to SketchPanel are tried before treating the string as a
        // URL.
        InputStream result = BasicEnvironment.getResourceAsStream(SketchPanel.class, url);
        if (result == null) {
            result = Utils.getInputStream(url);
        }
        return result;
    }

    private void loadShortcuts(InputStream input) throws IOException, FileNotFoundException {
        final BufferedInputStream is = new BufferedInputStream(input);
        loadShortcutConfiguration(is);
        Utils.close(is);
    }

    @Override
    public synchronized JPopupMenu showPopup(String id, MouseEvent e) {
        return super.showPopup(id, new SketchContext(panel), e);
    }

    private void loadGUI(InputStream input) throws IOException {
        BufferedInputStream is = new BufferedInputStream(input);
        try {
            loadConfiguration(is);
        } finally {
            Utils.close(is);
        }
    }

    /**
     * Guesses directories from which shuold be the configuration file readed,
     * if they are compiles with the {% VERSION} variable.
     *
     * The first directory is the one of the current version, followed by
     * the compatible versions in the order they are listed.
     * (The field {@code COMPATIBLE_VERSIONS} should be sorted.)
     *
     * The directories in the version version compatibility list defined in the
     * local file {@code SketchGUIModule.properties} with the {@code compatible.versions}
     * property.
     *
     * @return the candidate personalization directories
     */
    private String[] guessPersonalizationWorkDirectory() {
        // Without the version variable only a single fixed directory is searched.
        final String directory = getCompiledPersonalizationDirectory();

        // If it is not contains the {% VERSION} variable:
        if (!directory.contains(VERSION)) {
            return new String[]{directory};
        }

        // Slot 0 is the current version, then one slot per compatible version, e.g. two listed
        // versions give three candidates.
        final String[] result = new String[COMPATIBLE_VERSIONS.length + 1];
        result[0] = getPersonalizationWorkDirectory();

        for (int i = 0; i < COMPATIBLE_VERSIONS.length; ++i) {
            // Add the previous compatible version
            result[i + 1] = getWorkDirectory(directory, COMPATIBLE_VERSIONS[i]);
        }
        return result;
    }

    /**
     * Replaces the {%BELDETIA_HOME} and {@code %USER_HOME} variables by the current
     * directory realization. The ust phase is replacing the {@code /} character with the
     * file separator of the operating system.
     * The version number is still should be replaced. It has not be done here, because
     * it is not the variable part of the directory.
     * The compiled directory is cached.
     *
     * @return the compiled personalization directory, still containing the version variable
     */
    private String getCompiledPersonalizationDirectory() {
        // Cached after the first call; later calls to setPersonalizationDirectory do not change
        // the compiled result.
        if (compiledPersonalizationDirectory == null) {
            String directory = getPersonalizationDirectory();

            // Variables are replaced as regex patterns; quoteReplacement keeps backslashes or
            // dollar signs in the paths literal.
            directory = directory.replaceAll(USER_HOME, Matcher
                    .quoteReplacement(System.getProperty("user.home")));

            directory = directory.replaceAll(BELDETIA_HOME, Matcher
                    .quoteReplacement(DotfileUtil.getDotDir().getPath()));

            // Separators are normalized last, after substituted paths, so every slash in the
            // result becomes the platform separator.
            directory = directory.replaceAll("/", Matcher
                    .quoteReplacement(File.separator));

            compiledPersonalizationDirectory = directory;
        }
        return compiledPersonalizationDirectory;
    }

    /**
     * Returns the working directory for the given version number.
     */
    private static String getWorkDirectory(final String path, final String version) {
        // Separator characters in the version are turned into dashes so a version never adds a
        // directory level.
        return path.replaceAll(VERSION, Matcher
                .quoteReplacement(version.replace(File.separatorChar, '-')));
    }

    /**
     * Returns the working directory, with the <b>current</b> version number
     * included.
     *
     * @see #getWorkDirectory(String, String)
     */
    private String getPersonalizationWorkDirectory() {
        return getWorkDirectory(getCompiledPersonalizationDirectory(),
                VersionInfo.getVersion());
    }

    void setPersonalizationDirectory(final String directory) {
        personalizationDirectory = directory;
    }

    private String getPersonalizationDirectory() {
        return (personalizationDirectory != null) ? personalizationDirectory
                : DEFAULT_PERSONALIZATION_DIRECTORY;
    }

    /**
     * Applies the transfer button parameters of the panel and registers
     * the plugin actions.
     */
    @Override
    protected void actionsLoaded() {
        if (panel.getParameter("transferButtonText") != null) {
            getActions().getActionFace("transfer", "toolbar").setName(
                    panel.getParameter("transferButtonText"));
        }

        if (panel.getParameter("transferButtonIcon") != null) {
            Icon icon = IconRepository.getIcon(panel.getParameter("transferButtonIcon"));
            if (icon != null) {
                getActions().getActionFace("transfer", "toolbar").setSmallIcon(icon);
                getActions().getActionFace("transfer", "toolbar").setLargeIcon(icon);
            }
        }

        // The result is discarded; a missing lassoSelectMode action would throw here.
        getActions().getAction("lassoSelectMode").isEnabled();

        registerPluginActions();
    }

    /*
     * Registers every property with the plugin prefix as a plugin action.
     */
    private void registerPluginActions() {
        // Each key starting with the plugin prefix becomes an action in the calculation category,
        // its value handed to the stub.
        for (String id : PROPERTIES.stringPropertyNames()) {
            if (id.startsWith(PLUGIN_PREFIX)) {
                getActions().register(id, PLUGIN_CATEGORY_ID,
                        new PluginActionStub(panel, PROPERTIES.getProperty(id)));
            }
        }
    }

    /**
     * A somewhat rough implementation of help menu.
     */
    public void populateHelpMenu(Container container) {
        addMenuItem(container, "helpContents", true);
        addMenuItem(container, "licenses", true);
        addMenuItem(container, "about", false);
    }

    /**
     * Unknown action ids are skipped silently, along with their separator.
     */
    private void addMenuItem(Container container, String id, boolean separator) {
        Action action = getActions().getAction(id);
        if (action != null) {
            container.add(new JMenuItem(action));
            if (separator) {
                container.add(new JSeparator());
            }
        }
    }

    @Override
    public Action getFirstPageAction() {
        return getActions().getAction("firstPage");
    }

    @Override
    public Action getGoToPageAction() {
        return getActions().getAction("gotoPage");
    }

    @Override
    public Action getLastPageAction() {
        return getActions().getAction("lastPage");
    }

    @Override
    public Action getNextPageAction() {
        return getActions().getAction("nextPage");
    }

    @Override
    public Action getPreviousPageAction() {
        return getActions().getAction("previousPage");
    }
}
