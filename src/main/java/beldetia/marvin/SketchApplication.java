/*
 * Runs the sketcher as a standalone desktop program: main turns the command line into static
 * settings and a list of structure sources, then builds one window per source on the Swing event
 * thread, each wrapping an MSketchPane whose menu bar is moved onto the frame and extended. Every
 * window is tracked in the shared static sketchWindows list. Closing a window removes it from that
 * list, and when the list becomes empty the process exits, first serializing the last pane if
 * requested. In OLE mode, closing a modified window can print the structure and an image file path
 * to standard output between marker strings. On macOS, About, Open, Preferences and Quit requests
 * are routed into the same window logic.
 */
package beldetia.marvin;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.beans.splash.SplashScreen;
import beldetia.marvin.beans.splash.SplashUtils;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.action.help.CommonAboutAction;
import beldetia.marvin.common.swing.modules.ExceptionFrame;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.PreferencesAction;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.DotfileUtil;
import beldetia.util.mac.ApplicationCommons;
import beldetia.util.mac.MacSpecificsLoader;
import beldetia.util.mac.MacSpecificsLoadingException;

import com.beldetia.version.VersionInfo;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchApplication extends AbstractApplication implements ActionListener, PropertyChangeListener {

    /**
     * Sizes, centers and shows a frame. Boot runs it directly on the event thread, while new
     * windows post it with invokeLater.
     */
    private static class ShowWindow implements Runnable {
        private JFrame win;
        private Dimension userDim;

        ShowWindow(JFrame w, Dimension size) {
            win = w;
            userDim = size;
        }

        @Override
        public void run() {
            // The remembered size is applied before centering, so the centering works from that
            // size.
            FrameSizer.setSize(win, userDim);
            win.getSize();
            SplashUtils.center(win);
            SplashScreen.disposeSplash();
            win.pack();
            win.setVisible(true);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(SketchApplication.class);
    private static final long serialVersionUID = 1L;

    private static final ResourceBundle RESOURCES;
    /**
     * Created in main, so windows can only be constructed after main has started. Each constructor
     * adds its window, and close removes it; an empty list after a close ends the process.
     */
    private static Vector<SketchApplication> sketchWindows;
    /**
     * These marker pairs wrap the structure text and the image path that close prints to standard
     * output in OLE mode.
     */
    private static final String BEGIN_DATA = "<BEGIN_MARVIN_OLE_DATA>";
    private static final String END_DATA = "<END_MARVIN_OLE_DATA>";
    private static final String BEGIN_IMAGE_PATH = "<BEGIN_MARVIN_OLE_IMAGE_PATH>";
    private static final String END_IMAGE_PATH = "<END_MARVIN_OLE_IMAGE_PATH>";
    /**
     * The following static fields are filled by parseCommandLine and read when windows are built.
     */
    private static boolean isOleMode;
    private static int debug;
    private static boolean devel;
    private static String inputSerName;
    private static String outputSerName;
    private static String stdinOpts;
    private static String imageImportServiceURL;
    /**
     * Holds a file requested through openFile while no window exists yet; main0 appends it to the
     * sources and clears it.
     */
    private static String fileWaittingForDisplay;
    private static Thread.UncaughtExceptionHandler handler;
    private MSketchPane sketchPane;
    /**
     * When non-null, the last window to close writes its pane state to this file.
     */
    private String outSerName;

    public static void main(final String[] args) {
        sketchWindows = new Vector<>();
        setupLF();
        // Help is checked before the exception handler, splash or home directory are set up, so -h
        // prints usage and returns without opening a window.
        for (final String arg : args) {
            if (arg.equals("-h") || arg.equals("--help")) {
                printHelp();
                return;
            }
        }
        handler = createHandler(SketchApplication.class, args);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        main0(args, handler);
    }

    /**
     * Always closes the window at index 0 and stops at the first window whose close is refused.
     * The loop makes progress only because close or the removal below takes that window out of the
     * list.
     */
    private static void closeAll() {
        while (sketchWindows.size() > 0) {
            final SketchApplication w =sketchWindows.get(0);
            if (!w.close()) {
                break;
            }
            // close normally removes the window itself; the check avoids a second removal.
            if (sketchWindows.indexOf(w) > -1) {
                sketchWindows.remove(w);
            }
        }
    }

    private static String getProductTitle() {
        return  "MarvinSketch " + VersionInfo.getDisplayVersion();
    }

    /**
     * Order matters here: splash first, then the home directory (which exits the process on
     * failure), then parsing. A null result means help was printed, and nothing opens.
     */
    private static void main0(final String[] args, final Thread.UncaughtExceptionHandler handler) {
        SplashScreen.splash(SplashUtils.Product.MarvinSketch);
        ensureDotDir();
        final Vector<String> molstrs = parseCommandLine(args);
        if (molstrs != null) {
            if (fileWaittingForDisplay != null) {
                molstrs.addElement(fileWaittingForDisplay);
                fileWaittingForDisplay = null;
            }
            // With no sources an empty string is added, so exactly one blank window opens.
            if (molstrs.size() == 0) {
                molstrs.addElement("");
            }
            final UserSettings settings = new UserSettings();
            // Each source gets its own window, and all of them share one UserSettings object. For
            // example, "a.mol b.mol" opens two windows, built one after the other with
            // invokeAndWait.
            for (final String molstr : molstrs) {
                if (imageImportServiceURL != null) {
                    settings.setImageImportServiceURL(imageImportServiceURL);
                }
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        SketchApplication app = new SketchApplication(inputSerName, settings, devel);
                        app.bootSketchApplication(debug, outputSerName, stdinOpts, molstr);
                    });
                } catch (InvocationTargetException | InterruptedException e) {
                    // A failure while building one window goes to the same handler as uncaught
                    // exceptions, and the loop goes on with the next source.
                    handler.uncaughtException(Thread.currentThread(), e.getCause());
                }
            }
            SplashScreen.disposeSplash();
        }
    }

    private static void ensureDotDir() {
        final File dotDir = DotfileUtil.getDotDir();
        // showFatalErrorMessageAndClose exits the process, so a null directory never reaches
        // getAbsolutePath below.
        if (dotDir == null) {
            showFatalErrorMessageAndClose("Fatal error: the reference to Examplesoft home directory is null.", null);
        }
        String errorMsg = "Error while initializing Examplesoft home directory: " + dotDir.getAbsolutePath() + "\n";
        try {
            createDotDir(dotDir.getAbsolutePath());
        } catch (IOException e) {
            errorMsg += "Creation of Examplesoft home directory failed with the following message:\n" + e.getMessage();
            showFatalErrorMessageAndClose(errorMsg, e);
        }
    }

    /**
     * Recursive method for creating the home dir.
     */
    private static void createDotDir(final String path) throws IOException {
        // An existing path must be a directory that is readable and writable. Any existing
        // ancestor reached by the recursion is held to the same checks.
        final Path absolutePath = Paths.get(path).toAbsolutePath();
        if (Files.exists(absolutePath)) {
            if (!Files.isDirectory(absolutePath)) {
                throw new IOException(absolutePath + " already exists but it is not a directory.");
            }
            if (!Files.isReadable(absolutePath)) {
                throw new IOException(
                        absolutePath + " is not readable.\n" 
                        + "Probably the current user does not have reading permission to the directory.");
            }
            if (!Files.isWritable(absolutePath)) {
                throw new IOException(
                        absolutePath + " is not writable.\n"
                        + "Probably the current user does not have writing permission to the directory.");
            }
        } else {
            // Missing ancestors are created first, from the top down. For example, with /a
            // existing and /a/b/c missing, the recursion checks /a, creates /a/b, then creates
            // /a/b/c.
            final Path parent = absolutePath.getParent();
            if (parent != null) {
                try {
                    createDotDir(parent.toString());
                } catch (IOException e) {
                    throw e;
                }
            }
            try {
                Files.createDirectory(absolutePath);
            } catch (IOException e) {
                // The original exception message is replaced by one naming the path.
                throw new IOException(absolutePath + "Could not be created");
            }
        }
    }

    /**
     * Never returns normally: it shows the error frame, prints any stack trace, removes the splash
     * and exits with status 1.
     */
    private static void showFatalErrorMessageAndClose(final String message, final Throwable e) {
        final ExceptionFrame d = new ExceptionFrame(message, "", e, false, null);
        d.plainShow();
        if (e != null) {
            e.printStackTrace();
        }
        SplashScreen.disposeSplash();
        System.exit(1);
    }

    /**
     * This is reached from the macOS open handler. With one window whose molecule is empty, the
     * file is loaded into it. With one non-empty window or several windows, a new window opens.
     * With no windows, the name is stashed for main0.
     */
    private static void openFile(final String filename) {
        if (sketchWindows.size() == 1) {
            final SketchApplication w = sketchWindows.get(0);
            if (w.sketchPane.getMol().isEmpty()) {
                w.sketchPane.setMol(filename);
            } else {
                openFileInNewWindow(filename);
            }
        } else if (sketchWindows.size() == 0) {
            fileWaittingForDisplay = filename;
        } else {
            openFileInNewWindow(filename);
        }
    }

    private static void openFileInNewWindow(final String filename) {
        // The new window copies the settings and experimental flag of the most recently added
        // window. Showing it is deferred to the event thread, while the file is loaded at once.
        final int x = sketchWindows.size() - 1;
        final SketchApplication pw = sketchWindows.get(x);
        final SketchApplication w = new SketchApplication(null, pw.sketchPane.getUserSettings(),
                pw.sketchPane.isExperimentalEnabled());
        SwingUtilities.invokeLater(new ShowWindow(w, pw.sketchPane.getUserSettings().getLastSketchFrameSize()));
        w.sketchPane.setMol(new File(filename), null);
    }

    /**
     * Returns null only for --help, and otherwise returns the sources in command-line order.
     * Options are stored in static fields, and a later option of the same kind overwrites an
     * earlier one.
     */
    private static Vector<String> parseCommandLine(final String[] args) {
        final Vector<String> molstrs = new Vector<>();
        for (String arg : args) {
            if (arg.startsWith("--")) {
                if (arg.equals("--help")) {
                    printHelp();
                    return null;
                }
                if (arg.equals("--debug")) {
                    // Each --debug raises the level by one, so "--debug --debug" gives 2.
                    debug++;
                } else if (arg.equals("--serialize")) {
                    outputSerName = "MarvinSketch.ser";
                } else if (arg.equals("--deserialize")) {
                    inputSerName = "MarvinSketch.ser";
                } else if (arg.equals("--devel")) {
                    devel = true;
                } else if (arg.equals("--olemode")) {
                    isOleMode = true;
                } else if (arg.startsWith("--imageImportServiceURL=")) {
                    String url = arg.trim().substring("--imageImportServiceURL=".length());
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    if (!url.trim().equals("http://")) {
                        imageImportServiceURL = url;
                    }
                } else {
                    System.err.println("WARNING: Unknown option " + arg);
                }
            } else {
                if (arg.equals("-")) {
                    molstrs.addElement("-");
                } else if ((arg.startsWith("-(") && arg.endsWith(")")) || (arg.startsWith("-{") && arg.endsWith("}"))) {
                    molstrs.addElement("-");
                    stdinOpts = arg.substring(2, arg.length() - 1);
                } else if (arg.startsWith("-")) {
                    // Any other dash argument gives one warning per character, so "-xy" prints two
                    // warnings.
                    for (int j = 1; j < arg.length(); j++) {
                        System.err.println("WARNING: Unknown option -" + arg.charAt(j));
                    }
                } else {
                    molstrs.addElement(arg);
                }
            }
        }
        return molstrs;
    }

    private static void printHelp() {
        final String strhelp = "MarvinSketch " + MarvinPane.VERSION + ", (C) 2000-2021 Examplesoft Ltd.\n"
                + "Licenses of additionally used third party programs can be found in license.html\n"
                + "Online version: http://www.examplesoft.example/marvin/license.html \n"
                + "Usage: msketch [options] [files or URLs...]\n" + "Options:\n"
                + "-h  --help     this help message\n"
                + "-              import a structure from standard input\n" + "--debug        debug mode\n"
                + "--serialize    write state into the file MarvinSketch.ser at exit\n"
                + "--deserialize  read state from the file MarvinSketch.ser at start\n" + 
                "--imageImportServiceURL=[URL]\t"
                + "specifies the URL of an image import service for the Sketcher to use.";
        System.out.println(strhelp);
    }

    /**
     * Opens a blank window that shares this pane's settings and experimental flag, shown later on
     * the event thread at the last saved frame size.
     */
    private final Action newWindowAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(final ActionEvent ev) {
            final SketchApplication w = new SketchApplication(null, sketchPane.getUserSettings(),
                    sketchPane.isExperimentalEnabled());
            SwingUtilities.invokeLater(new ShowWindow(w, sketchPane.getUserSettings().getLastSketchFrameSize()));
        }
    };

    private final Action exitAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(final ActionEvent ev) {
            // In the first pass every window is asked whether exit is cancelled, and one refusal
            // aborts the whole exit before any window closes.
            for (int i = sketchWindows.size() - 1; i >= 0; --i) {
                final SketchApplication w = sketchWindows.elementAt(i);
                if (w.sketchPane.isExitCanceled()) {
                    return;
                }
            }
            // The loop runs backwards because close removes entries from the vector, which keeps
            // the lower indices valid. The last close exits the process.
            for (int i = sketchWindows.size() - 1; i >= 0; --i) {
                final SketchApplication w = sketchWindows.elementAt(i);
                w.close();
            }
        }
    };

    static {
        // The property is set in the static initializer, before any menu bar is created, so that
        // it takes effect.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // A local variable is used so the final RESOURCES is assigned exactly once; without the
        // bundle the process exits with status 1.
        ResourceBundle rc = null;
        try {
            rc = MarvinPane.getResourceBundle(SketchApplication.class.getName());
        } catch (final MissingResourceException ex) {
            System.err.println("Sketch.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
        Environment.installPlasticLookAndFeel(false);
        fileWaittingForDisplay = null;
    }

    private SketchApplication(final String inSerName, final UserSettings settings, final boolean devel) {
        super(SplashUtils.getActiveScreenDevice().getDefaultConfiguration());
        initActions();
        // The window is registered first, so even a window whose setup later exits the process is
        // already counted.
        sketchWindows.addElement(this);
        setTitle(getProductTitle());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        if (inSerName != null) {
            // loadBeanState also moves the stored menu bar onto this frame; a failed load ends the
            // process with status 1.
            sketchPane = loadBeanState(inSerName);
            if (sketchPane == null) {
                System.exit(1);
            }
        } else {
            Environment.setSkinEnabled(true);
            sketchPane = new MSketchPane(settings);
            sketchPane.setExperimentalEnabled(devel);
            // OLE mode turns off the exit confirmation and ini saving. Instead, close asks whether
            // to update the embedded object.
            if (isOleMode) {
                sketchPane.setConfirmExit(false);
            }
            sketchPane.setSaveIniEnabled(!isOleMode);
        }
        setContentPane(sketchPane);
        sketchPane.addActionListener(this);
        sketchPane.addPropertyChangeListener(this);
        if (inSerName == null) {
            // The pane's menu bar is detached and placed on the frame after adding the new-window
            // and exit items. This is skipped for a deserialized pane, whose bar was already moved
            // unchanged.
            final JMenuBar menubar = sketchPane.getJMenuBar();
            customizeMenuBar(menubar);
            sketchPane.setJMenuBar(null);
            setJMenuBar(menubar);
        }
        // Whenever the pane replaces its menu bar, the new bar is customized the same way and
        // moved onto the frame.
        sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
            @Override
            public void menuBarChanged(final JMenuBar menubar) {
                customizeMenuBar(menubar);
                setJMenuBar(menubar);
                validate();
            }
        });
        final URL u = getClass().getResource("/com/beldetia/icons/products/marvinsketch64.png");
        final Image img = (new ImageIcon(u)).getImage();
        this.setIconImage(img);
    }

    @Override
    public void actionPerformed(final ActionEvent ev) {
        final String cmd = ev.getActionCommand();
        // Only the pane's "close" command is handled here; other commands are ignored.
        if (cmd != null) {
            if (cmd.equals("close")) {
                close();
            }
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent ev) {
        final String name = ev.getPropertyName();
        // A "file" change puts the file name in the title, except in OLE mode or when the file is
        // null, where only the product title is shown.
        if (name.equals("file")) {
            final File f = (File) ev.getNewValue();
            if (f != null) {
                if (!isOleMode) {
                    setTitle(f.getName() + " - " + getProductTitle());
                } else {
                    setTitle(getProductTitle());
                }
            } else {
                setTitle(getProductTitle());
            }
        }
    }

    /**
     * This runs on the event thread inside main0's invokeAndWait. The window is shown before its
     * source is loaded.
     */
    private void bootSketchApplication(final int debug, final String outSerName, final String stdinOpts,
            final String molstr) {
        if (BasicEnvironment.isMacOs()) {
            setupOSXSpecifics();
        }
        if (debug > 0) {
            sketchPane.setDebug(debug);
        }
        this.outSerName = outSerName;
        new ShowWindow(this, sketchPane.getUserSettings().getLastSketchFrameSize()).run();
        boolean isdir = false;
        // "-" reads the first document from standard input using stdinOpts. The hourglass is
        // always ended and the importer always closed in the finally block.
        if (molstr.equals("-")) {
            MolImporter mi = null;
            try {
                sketchPane.beginHourglass();
                mi = new MolImporter(System.in, stdinOpts);
                Molecule m = new RgMolecule();
                final MDocument doc = mi.nextDoc();
                m = doc.getPrimaryMolecule();
                // A primary molecule with fewer than 2 dimensions is cleaned to 2D before it is
                // shown.
                if (m.getDim() < 2) {
                    Cleaner.clean(m, 2, null);
                }
                sketchPane.setDocument(doc);
            } catch (final IOException ioe) {
                sketchPane.showErrorDialog("Read error on the standard input:\n" + ioe.getMessage(), ioe);
            } finally {
                if(mi != null) {
                    try {
                        mi.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                sketchPane.endHourglass();
            }
        } else if (molstr.length() != 0) {
            final File f = new File(molstr);
            if (f.isDirectory()) {
                isdir = true;
                sketchPane.setDirectory(f);
            } else {
                if (f.isFile()) {
                    sketchPane.setMol(f, null);
                } else {
                    sketchPane.setMol(molstr);
                }
            }
        }

        if (isdir) {
            sketchPane.showFileOpenDialog();
        }
        if (sketchPane.getUserSettings().isStartupSelectorShown()) {
            sketchPane.showStartupSelector();
        }
    }

    /**
     * Returns false when the pane refuses to exit. It returns true only while other windows
     * remain, because closing the last window exits the process.
     */
    private boolean close() {
        if (sketchPane.isExitCanceled()) {
            return false;
        }

        if (isOleMode && sketchPane.isLoadedMolModified()) {
            int r = 0;
            r = JOptionPane.showConfirmDialog(this, "Would you like to update the Marvin OLE object?",
                    "Update Marvin OLE", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // On yes, the structure is printed as mrv text between the data markers, followed by
            // the path of an image temp file between the image-path markers. If the image cannot
            // be created, only a message goes to standard error.
            if (r == JOptionPane.YES_OPTION) {
                System.out.print(BEGIN_DATA + sketchPane.getMol("mrv") + END_DATA);
                try {
                    final File tempfile = createImageTempFile();
                    System.out.print(BEGIN_IMAGE_PATH + tempfile.getCanonicalPath() + END_IMAGE_PATH);
                } catch (final Exception e) {
                    System.err.println("Cannot create temporary file");
                }
            }
        }
        sketchPane.exit();
        setVisible(false);
        dispose();

        sketchWindows.remove(this);
        if (sketchWindows.size() == 0) {
            boolean success = true;
            if (outSerName != null) {
                // The listeners are removed first, so the pane no longer refers back to this frame
                // when it is serialized. A failed save gives exit status 1.
                sketchPane.removeActionListener(this);
                sketchPane.removePropertyChangeListener(this);
                success = saveBeanState(outSerName);
            }
            System.exit(success ? 0 : 1);
        }

        return true;
    }

    /**
     * Re-imports the pane's mrv text and exports it in the emf format to a new temp file, whose
     * path close then prints.
     */
    private File createImageTempFile()
            throws IOException, MolFormatException, MolExportException, FileNotFoundException {
        final File tempfile = File.createTempFile("ole", "emf");
        final FileOutputStream outputStream = new FileOutputStream(tempfile);
        final MolExporter exporter = new MolExporter(outputStream, "emf");
        exporter.write(MolImporter.importMol(sketchPane.getMol("mrv")));
        exporter.close();
        outputStream.close();
        return tempfile;
    }

    private void customizeMenuBar(final JMenuBar menubar) {
        // A null bar or a bar with no menus is left untouched. Otherwise menu 0 is treated as the
        // file menu.
        if (menubar == null) {
            return;
        }
        if (menubar.getMenuCount() == 0) {
            return;
        }
        final JMenu filemenu = menubar.getMenu(0);
        filemenu.setSelected(true);
        filemenu.setSelected(false);

        boolean hasExit = false;
        // Null entries such as separators are skipped.
        for (int j = 0; j < filemenu.getItemCount(); ++j) {
            JMenuItem mi;
            if ((mi = filemenu.getItem(j)) == null) {
                continue;
            }
            final String cmd = mi.getActionCommand();
            // The "new" item is replaced by a "new" submenu that holds the old item, relabelled as
            // clearDesk, and the new-window action. For example, File[New, Open] becomes File[New
            // > {clearDesk, New Window}, Open].
            if (cmd.equals("new")) {
                filemenu.remove(j);
                final JMenu newMenu = SwingUtil.createMenu(RESOURCES, "new");
                filemenu.insert(newMenu, j);
                newMenu.add(mi);
                SwingUtil.initButton(mi, RESOURCES, "clearDesk");
                newMenu.add(new JMenuItem(newWindowAction));
            } else if (cmd.equals("exit")) {
                hasExit = true;
            }
        }
        // Exit is appended only when the menu has no exit item and hasNoMacMenu reports true.
        if (!hasExit && hasNoMacMenu()) {
            filemenu.addSeparator();
            JMenuItem mi;
            filemenu.add(mi = new JMenuItem(exitAction));
            mi.setActionCommand("exit");
        }
    }

    /**
     * Must run before customizeMenuBar adds these actions. The constructor calls it first. The
     * actions are bound to the command-key shortcuts Q and N.
     */
    private void initActions() {
        SwingUtil.initAction(exitAction, RESOURCES, "exit", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
        SwingUtil.initAction(newWindowAction, RESOURCES, "newWindow", SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
    }

    /**
     * Accepts either an MSketch wrapper or a bare pane, and moves the pane's menu bar onto this
     * frame. Any failure prints a message and returns null.
     */
    private MSketchPane loadBeanState(final String fname) {
        try {
            final FileInputStream in = new FileInputStream(fname);
            final ObjectInputStream ois = new ObjectInputStream(in);
            Object o = ois.readObject();
            ois.close();
            MSketchPane newPane;
            if (o instanceof MSketch) {
                newPane = ((MSketch) o).getMSketchPane();
            } else if (o instanceof MSketchPane) {
                newPane = (MSketchPane) o;
            } else {
                System.err.println("Cannot deserialize " + o);
                return null;
            }
            setJMenuBar(newPane.getJMenuBar());
            newPane.setJMenuBar(null);
            return newPane;
        } catch (final FileNotFoundException ex) {
            System.err.println(fname + " not found");
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private boolean saveBeanState(final String fname) {
        try {
            final FileOutputStream out = new FileOutputStream(fname);
            final ObjectOutputStream oos = new ObjectOutputStream(out);
            // The frame's menu bar is put back into the pane only while it is written, so it is
            // stored inside the MSketch. Afterwards it returns to the frame.
            final JMenuBar menubar = getJMenuBar();
            sketchPane.setJMenuBar(menubar);
            setJMenuBar(null);
            oos.writeObject(new MSketch(sketchPane));
            setJMenuBar(menubar);
            sketchPane.setJMenuBar(null);
            oos.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * With DO_NOTHING_ON_CLOSE, close alone decides whether the window goes away.
     */
    @Override
    public void windowClosing(final WindowEvent ev) {
        close();
    }

    /**
     * Routes the macOS About, Open, Preferences and Quit requests to this window's actions and to
     * the static window logic. Quit uses closeAll, which stops at the first refused close. A
     * loading failure is only logged.
     */
    private void setupOSXSpecifics() {
        final SketchPanel p = sketchPane.getMolPanel();
        ApplicationCommons applicationCommons = new ApplicationCommons() {
            @Override
            public void about() {
                CommonAboutAction a = new CommonAboutAction(p);
                a.actionPerformed(new ActionEvent(p, 99998, "about"));
            }

            @Override
            public void openFile(final File file) {
                SketchApplication.openFile(file.getAbsolutePath());
            }

            @Override
            public void preferences() {
                PreferencesAction a = new PreferencesAction(p);
                a.actionPerformed(new ActionEvent(p, 99999, "preferences"));
            }

            @Override
            public void quit() {
                closeAll();
            }
        };
        try {
            MacSpecificsLoader.load(applicationCommons);
        } catch (final MacSpecificsLoadingException e) {
            LOG.warn("Failed to set up Mac specific handlers");
        }
    }
}
