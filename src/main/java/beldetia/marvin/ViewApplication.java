/*
 * Runs a Swing viewer for chemical structure files from the command line. main parses the options
 * into static fields, builds a window on the event thread, loads the named file, standard input or
 * a literal structure string, and then shows the window. The static viewWindows list tracks every
 * open window, and closing the last one ends the JVM unless --disposeonexit was given. Files that
 * arrive later, through the pane's "file" action or the macOS open-file hook, go into the single
 * existing window when it is empty, and otherwise into a new window. In real-time mode a
 * background thread keeps replacing the first document with each newly read one.
 */
package beldetia.marvin;

import beldetia.common.swing.io.output.FileSaveResult;
import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ColorParser;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.beans.splash.SplashUtils;
import beldetia.marvin.common.swing.SwingErrorDisplay;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;
import beldetia.util.mac.ApplicationCommons;
import beldetia.util.mac.MacSpecificsLoader;
import beldetia.util.mac.MacSpecificsLoadingException;

import com.beldetia.version.VersionInfo;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Swing based application using class {@link MViewPane}.
 * 
 */
public class ViewApplication extends AbstractApplication {

    /**
     * Used only for a failed macOS handler setup and for attached option values that do not parse
     * as integers.
     */
    private static Logger LOG = LoggerFactory.getLogger(ViewApplication.class);

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the static initializer, which exits with status 1 if the bundle is missing;
     * supplies the Table menu text.
     */
    private static final ResourceBundle RESOURCES;

    /**
     * These defaults are shared by the option fields, the help text and openFileInNewWindow, so
     * the help always reports the values actually used.
     */
    private static final int VCOLS_DEFAULT = 4;

    private static final int VROWS_DEFAULT = 4;

    private static final int MAXSIZE_DEFAULT = 0;

    private static final int STARTAT_DEFAULT = 1;
    /**
     * Set by setColoring: one entry per palette key other than "other" and "empty", with its
     * slash-separated tokens sorted; entry i belongs to atom set i + 1.
     */
    private List<String> colorKeys = null;

    /**
     * Printed by both --help and -h. Parsing continues after it is printed, so any other options
     * and the file still take effect.
     */
    private static String help = "MarvinView "
            + MarvinPane.VERSION
            + ", (C) 2000-2021 Example Vendor Inc.\n"
            + "Licenses of additionally used third party programs can be found in license.html\nOnline version: http://www.vendor.example/marvin/license.html \nDisplays chemical structures from a file.\n"
            + "Usage: mview [options] [structure file or URL]\n"
            + "Options:\n"
            + "-h  --help          this help message\n"
            + "-                   import structures from standard input\n"
            + "--geometry WxH+X+Y  set preferred window size (W x H) and location (X, Y)\n"
            + "--real-time     display input stream in real time as a movie\n"
            + "--spreadsheet   use spreadsheet-like viewer with one row per input record\n"
            + "--gridbag       use compact matrix-like viewer with more molecules in a row\n"
            + "-c <number>     maximum number of visible columns for GridBagView (default: "
            + VCOLS_DEFAULT
            + ")\n-r <number>     maximum number of visible rows for GridBagView (default: "
            + VROWS_DEFAULT
            + ")\n-n <number>     maximum number of molecules to import\n"
            + "-s <number>     start at the molecule specified by the number (default: "
            + STARTAT_DEFAULT
            + ")\n"
            + "-S              display unique SMILES code\n"
            + "-f <f1>:<f2>... show specified fields (<f1>, <f2>, ...) in the given order\n"
            + "                from an SDfile. Field names are separated by colons.\n\n"
            + "Options for displaying additional atomic properties stored in SDfile:\n"
            + "-p < file>       palette definition property file\n"
            + "-t <tagName>    name of the tag in the SDfile that contains property symbols\n\n"
            + "The structure file may be SDfile, SMILES, or other format supported by Marvin\n"
            + "Examples:\n"
            + "1) Displaying the first 1000 structures from str.smi:\n"
            + "     mview str.smi\n"
            + "2) Viewing 500 structures starting at the 9500-th one from str.smi:\n"
            + "     mview -n 500 -s 9500 str.smi\n"
            + "3) Showing structures and 3 fields (ID, name, and stock) from stock.sdf:\n"
            + "     mview -f \"ID:name:stock\" stock.sdf\n"
            + "4) Display in 2 columns, show SMILES code:\n"
            + "     mview -Sc 2 stock.sdf\n"
            + "5) Search using JChem's command line search module and display the\n"
            + "   structure and the ID field from the results:\n"
            + "     jcsearch -q 'Clc1ccccc1' -f sdf input.sdf | mview -f ID -\n"
            + "6) Displaying the progress of a molecular dynamics simulation in real time:\n"
            + "     program_producing_molfiles_on_stdout | mview --real-time -\n"
            + "7) Atom coloring according to property symbols in SDFile:\n"
            + "     mview -p colors.ini -t PPL stock.sdf\n";

    /**
     * Created in main before any window exists. Each constructor adds its window and windowClosing
     * removes it; openFile and closeAll decide what to do from its size and order.
     */
    private static Vector<ViewApplication> viewWindows;

    /**
     * Field names from -f, split at colons. "-f all" leaves this unchanged, so the table keeps its
     * own field selection.
     */
    private static String[] incFields;

    private static boolean shSmiles;

    private static boolean shFields;

    private static int startAt = STARTAT_DEFAULT;

    private static int maxSize = MAXSIZE_DEFAULT;

    private static int vRows = VROWS_DEFAULT;

    private static int vCols = VCOLS_DEFAULT;

    /**
     * The text between the brackets of a "-(...)" or "-{...}" argument, handed to the
     * standard-input importer; null when only "-" was given.
     */
    private static String stdinOpts;

    /**
     * 0 means no layout option was given, and the constructor then uses the user's stored layout;
     * --gridbag sets 1 and --spreadsheet sets 2.
     */
    private static int vhtype = 0;

    /**
     * Null when --geometry is absent; otherwise the parts that were not given hold
     * Integer.MIN_VALUE.
     */
    private static Rectangle geometry;

    /**
     * Counts the --debug options. Any non-zero value makes an option error print its stack trace,
     * and the count is passed to the pane.
     */
    private static int debug;

    private static boolean devel;

    /**
     * Set by --tabscale, where the word "uniform" stands for the fixed value 26.4 and anything
     * else must parse as a double.
     */
    private static double tabScale;

    private static String paletteFileName;

    private static boolean realTime;

    /**
     * When set, standard input is read and fileName is ignored by loadMolFiles.
     */
    private static boolean fromSTDIn;

    /**
     * Only the first argument that is not an option is kept; later ones are dropped without a
     * warning.
     */
    private static String fileName;

    private MViewPane viewPane;

    /**
     * The movie thread that currently owns the display. Setting it to null, or to another thread,
     * makes the running thread stop before it stores its next document.
     */
    private transient Thread realTimeMovieThread;

    /**
     * A path from an open request that came before a window could take it; main uses it when no
     * file name was given on the command line.
     */
    private static String fileWaittingForDisplay;

    /**
     * The tag from -t and the palette from -p must be given together; initSdfColoring enforces
     * this and loads the palette into sdfColoringProps.
     */
    private static String sdfColoringPropertyTag;

    private static Properties sdfColoringProps;

    /**
     * Cleared by --disposeonexit, so closing the last window only disposes it and does not call
     * System.exit.
     */
    private static boolean shouldExit = true;

    /**
     * The save-before-close step runs first, and the open dialog appears only when that step
     * completed; a cancelled save leaves the current content loaded.
     */
    private final Action openAction = new AbstractAction() {

        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
            FileSaveResult saveResult = viewPane.getMolPanel().doSaveAllBeforeClose();
            if (saveResult.isCompleted()) {
                viewPane.showFileDialog("open", null);
            }
        }
    };

    private final Action printAction = new AbstractAction() {

        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
            viewPane.print();
        }
    };

    /**
     * Closes every window through closeAll unless this window's save step was cancelled or failed;
     * each window's own windowClosing then checks again.
     */
    private final Action exitAction = new AbstractAction() {

        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
            if (!viewPane.getMolPanel().doSaveAllBeforeClose().isCancelledOrError()) {
                closeAll();
            }
        }
    };

    /**
     * Built in main and installed as the default uncaught-exception handler; createInEDT also
     * sends window-construction failures to it.
     */
    private static Thread.UncaughtExceptionHandler handler;

    /**
     * Both creators call this on the event dispatch thread. It reads the static SDF coloring
     * fields, so initSdfColoring has to run first for -t and -p to apply.
     */
    public ViewApplication(int startAt, int maxSize, boolean shSmiles, boolean shFields,
            String[] incFields, int maxCols, int maxRows, int viewHandlerType) {

        // Uses the configuration of the active screen device, so the frame opens on that screen.
        super(SplashUtils.getActiveScreenDevice().getDefaultConfiguration());

        // A local copy, so that a 0 can be replaced by the stored layout below.
        int vhtype = viewHandlerType;
        // The window registers itself first, so openFile and windowClosing can find it from here
        // on.
        viewWindows.addElement(this);

        Environment.installPlasticLookAndFeel(false);

        initActions();

        URL u = getClass().getResource("/com/beldetia/icons/products/marvinview64.png");
        Image img = new ImageIcon(u).getImage();
        setIconImage(img);
        setTitle(getProductTitle());

        Container contentPane = getContentPane();
        contentPane.setLayout(new GridLayout(1, 1));

        Environment.setSkinEnabled(true);
        contentPane.add(viewPane = new MViewPane());
        // Closing the window goes through windowClosing instead, where exit listeners or the
        // unsaved-changes prompt can stop the close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        viewPane.setBorderWidth(1);
        viewPane.setBackground(new Color(0xcccccc));
        viewPane.setEditable(1);
        viewPane.setSaveIniEnabled(true);
        // Handles files chosen in the pane. A missing file is reported and removed from the
        // recent-file list. Otherwise its format is detected and appended in braces, so "<path>"
        // becomes "<path>{<format>}" for the importer, and TableSupport.start reads the file in
        // the background.
        viewPane.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                String cmd = ev.getActionCommand();
                if (cmd.equals("file")) {
                    // Stops any real-time movie, so it cannot overwrite the display of the newly
                    // chosen file.
                    realTimeMovieThread = null;
                    File f = viewPane.getFile();
                    if (f != null) {
                        if (!f.exists()) {
                            JOptionPane.showMessageDialog(viewPane, "File " + f.getName()
                                    + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
                            viewPane.getMolPanel().removeRecentFile(f);
                            return;
                        }
                        String path = f.getPath();
                        // A null result, which recognizeFormat returns on an I/O error, leaves the
                        // plain path for the importer to handle.
                        String format = recognizeFormat(f);
                        if (format != null) {
                            path += "{" + format + "}";
                        }
                        MolImporter mi;
                        try {
                            mi = new MolImporter(path, ViewApplication.this, "Reading %p");
                            // do file reading in thread
                        } catch (IOException ex) {
                            handleImportExceptions(path, ex);
                            return;
                        } catch (LicenseException ex) {
                            handleImportExceptions(path, ex);
                            return;
                        }
                        viewPane.getTableSupport().start(mi, path);
                        setTitle(getPreferredTitle());
                    }
                } else if (cmd.equals("fileSaved")) {
                    // The title is rebuilt because saving can change the current file.
                    setTitle(getPreferredTitle());
                }
            }
        });

        // The table options are all set before any import is started, so the first load already
        // uses the command-line start, limit, columns, rows and layout.
        TableSupport tblsup = viewPane.getTableSupport();

        tblsup.setSDFColoring(sdfColoringPropertyTag, sdfColoringProps);
        TableOptions tableOptions = tblsup.getTableOptions();
        tableOptions.setStartAt(startAt);
        tableOptions.setMaxSize(maxSize);
        tableOptions.setFieldsShown(shFields);
        tableOptions.setSMILESShown(shSmiles);
        tableOptions.setMaxCols(maxCols);
        tableOptions.setMaxRows(maxRows);
        // No layout option was given, so the layout saved in the user settings is used.
        if (vhtype == 0) {
            vhtype = viewPane.getUserSettings().getViewLayout();
        }
        tableOptions.setViewHandlerType(vhtype);
        // Null means no -f list, or "-f all", and the table keeps its default field selection.
        if (incFields != null) {
            tableOptions.setSelectedFields(incFields);
        }

        // Menus are built after initActions, so the open, print and exit items get their names and
        // accelerators.
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu menu;
        menubar.add(menu = BasicActions.createFileMenu());
        menu.add(new ActionMenuItem(openAction));
        viewPane.makeRecentFileListMenu(menu);
        menu.addSeparator();
        viewPane.makeSaveAsMenu(menu);
        viewPane.getCommonActions().getSaveImageAction().addTo(menu);
        menu.addSeparator();
        menu.add(new ActionMenuItem(printAction));
        menu.addSeparator();
        if (hasNoMacMenu()) { // hide exit action on Mac in order to use native Command+Q
            menu.add(new ActionMenuItem(exitAction));
        }
        menubar.add(menu = BasicActions.createEditMenu(true));
        viewPane.makeEditMenu(menu);
        menubar.add(menu = BasicActions.createViewMenu());
        viewPane.makeViewMenu(menu);
        menubar.add(menu = SwingUtil.createMenu(RESOURCES, "table"));
        tblsup.makeTableMenu(menu);
        menubar.add(menu = BasicActions.createStructureMenu(true));
        viewPane.makeStructureMenu(menu);
        viewPane.getMolPanel().addViewToolsMenu(menubar);
        viewPane.addHelpMenu(menubar);

        // Restores the frame size saved in the user settings.
        FrameSizer.setSize(this, viewPane.getUserSettings().getLastViewFrameSize());
    }

    private static String getProductTitle() {
        return "MarvinView " + VersionInfo.getDisplayVersion();
    }

    /**
     * Shows the path and the exception message, then ends the pane's hourglass state so the window
     * does not stay busy after a failed open.
     */
    private void handleImportExceptions(String path, Exception ex) {

        viewPane.showErrorDialog(path + ": file cannot be opened\n" + ex.getMessage(), ex);
        viewPane.endHourglass();

    }

    /**
     * Builds the window synchronously on the event thread with invokeAndWait, so the caller
     * receives the instance. A failure goes to the handler and the method returns null, and main
     * then stops.
     */
    private static ViewApplication createInEDT(int startAt, int maxSize, boolean shSmiles,
            boolean shFields, String[] incFields, int maxCols, int maxRows, int vhtype,
            Thread.UncaughtExceptionHandler handler) {

        // A one-element array lets the lambda hand out its result, because captured local
        // variables must be effectively final.
        ViewApplication[] w = new ViewApplication[1];
        try {
            EventQueue.invokeAndWait(
                    () -> w[0] = new ViewApplication(startAt, maxSize, shSmiles, shFields,
                            incFields, maxCols, maxRows, vhtype));
        } catch (InterruptedException | InvocationTargetException ex) {
            handler.uncaughtException(Thread.currentThread(), ex.getCause());
        }

        return w[0];
    }

    /**
     * Binds the resource text of each action and the platform command keystroke: O for open, P for
     * print and Q for exit.
     */
    private void initActions() {
        SwingUtil.initAction(openAction, BasicActions.RESOURCES, "open",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));

        SwingUtil.initAction(printAction, BasicActions.RESOURCES, "print",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));

        SwingUtil.initAction(exitAction, BasicActions.RESOURCES, "exit",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }

    /**
     * Each palette entry maps a key to a colour string. A colour that fails to parse is reported
     * on stderr and becomes black. "other" goes to atom set 63 and "empty" to set 0, while the
     * remaining keys take sets 1, 2, … in the order stringPropertyNames yields them. For example,
     * a single key "B/A" gets set 1, and colorKeys holds its sorted form. A null tag or null
     * properties change nothing.
     */
    public void setColoring(String tagName, Properties colorProp) {
        if (tagName != null && colorProp != null) {
            this.colorKeys = new ArrayList<String>();

            for (Iterator<String> e = colorProp.stringPropertyNames().iterator(); e.hasNext();) {
                String key = e.next();
                String colorSt = colorProp.getProperty(key);
                Color color;
                try {
                    color = ColorParser.parseColor(colorSt);
                } catch (IllegalArgumentException ex) {
                    System.err.println("Unknown color string: \"" + colorSt + "\".");
                    color = Color.black;
                }
                if (key.equals("other")) {
                    viewPane.setAtomSetColor(63, color);
                } else if (key.equals("empty")) {
                    viewPane.setAtomSetColor(0, color);
                } else {
                    viewPane.setAtomSetColor(this.colorKeys.size() + 1, color);
                    this.colorKeys.add(orderTokens(key, "/"));
                }

            }

        }
    }

    /**
     * input.split treats the delimiter as a regular expression, and "/" has no special meaning
     * there. Sorting makes the same tokens in any order, such as "C/A/B" and "B/C/A", produce one
     * sorted list before they are joined.
     */
    private String orderTokens(String input, String delimiter) {
        String[] delimited = input.split(delimiter);

        List<String> toSort = new ArrayList<String>();

        for (String str : delimited) {
            toSort.add(str);
        }
        Collections.sort(toSort);
        return StringUtil.toSeparatedValues(toSort, delimiter);

    }

    /**
     * Called when the application is closing.
     */
    public void windowClosing(WindowEvent e) {
        // The order matters: exit listeners are asked first, then unsaved changes, and only after
        // both pass is the pane told to exit. Either veto keeps the window open and registered.
        // The event is not used, so closeAll can pass null.
        if (viewPane != null) {
            if (viewPane.isExitCanceled()) // check ExitListeners
            {
                return;
            }
            if (viewPane.getMolPanel().doSaveAllBeforeClose().isCancelledOrError()) {//check changed Molpanels
                return;
            }
            viewPane.exit();
        }
        setVisible(false);
        dispose();
        viewWindows.remove(this);
        // Only closing the last window ends the JVM, and only when --disposeonexit was not given.
        if ((viewWindows.size() == 0) && shouldExit) {
            System.exit(0);
        }
    }

    /**
     * The file name takes precedence over the document source. It returns the name without its
     * directory, "STDIN" when only a document source exists, and "" when there is neither.
     */
    private String getInputName() {
        TableSupport tblsup = viewPane.getTableSupport();
        MDocSource dsrc = tblsup.getDocStorage().getDocSource();
        File f = viewPane.getFile();
        if (dsrc == null && f == null) {
            return "";
        } else {
            String path = (f != null) ? f.getName() : "STDIN";
            return path;
        }
    }

    /**
     * A file "a.sdf" gives "a.sdf - " followed by the product title; an empty input name gives the
     * product title alone.
     */
    private String getPreferredTitle() {
        StringBuilder sb = new StringBuilder(getInputName());
        if (sb.length() != 0) {
            sb.append(" - ");
        }
        sb.append(getProductTitle());
        return sb.toString();
    }

    /**
     * Reads one document synchronously first. Only if the source yields one is the title set and
     * the movie thread started to read the rest, so an empty source starts no thread.
     */
    private void readStreamRT(MDocSource dsrc) {
        try {
            MDocument doc = dsrc.nextDoc();
            if (doc != null) {
                File f = viewPane.getFile();
                if (f != null) {
                    setTitle(f.getName() + getProductTitle());
                } else {
                    setTitle(getProductTitle());
                }
                MDocStorage ds = new MDocStorage(1);
                ds.storeMainDoc(doc, 0);
                realTimeMovieThread = new RealTimeMovieThread(dsrc);
                realTimeMovieThread.start();
            }
        } catch (IOException ex) {
            viewPane.showErrorDialog(
                    "Read error after the first molecule: \n" + ex.getMessage(), ex);
        }
    }

    /**
     * stdinOpts is null for a plain "-" and holds the bracketed text otherwise.
     */
    private MolImporter createCmdLineMolImporter(InputStream stream, String stdinOpts)
            throws Exception {
        return new MolImporter(stream, stdinOpts);
    }

    /**
     * A null name returns null, so loadMolFiles loads nothing and reports no error. Real-time mode
     * opens the importer without a parent frame or progress message. A file the importer resolves
     * is recorded on the pane, so the title and input name show it.
     */
    private MolImporter createCmdLineMolImporter(String fileName, boolean realTime)
            throws Exception {
        if (fileName == null) {
            return null;
        }
        MolImporter mi = null;
        try {
            if (realTime) {
                mi = new MolImporter(fileName);
            } else {
                mi = new MolImporter(fileName, this, "Reading %p"); // do file reading in thread
            }
            File file = mi.getFile();
            if (file != null) {
                viewPane.setFile(file);
            }
            return mi;
        } catch (FileNotFoundException ex) { // if File not found, it may be a SMILES string
            try {
                return new MolImporter(new ByteArrayInputStream(fileName.getBytes()));
            } catch (IOException ioex) {
                throw new IOException(ex.getMessage() + "\n" + fileName.toString()
                        + ": is not a valid SMILES structure", ioex);
            }
        } catch (LicenseException ex) {
            // The catch order matters: license and format errors get specific messages before the
            // general case wraps everything else.
            throw new Exception(fileName.toString() + ": " + ex.getMessage(), ex);
        } catch (MolFormatException ex) {
            throw new IOException(fileName.toString() + ": can not be imported.", ex);
        } catch (Exception ex) {
            throw new Exception("Error: " + fileName + " is not a structure file.", ex);
        }
    }

    /**
     * Runs in main after parsing and before the window is built. -t or -p on its own ends the
     * program with status 1. Both together load the palette as Properties, and a missing or
     * unreadable palette also exits with status 1. With neither option the properties stay null.
     */
    private static void initSdfColoring(String paletteFileName) {
        if ((sdfColoringPropertyTag == null) && (paletteFileName != null)) {
            System.err
                    .println("Error: cannot specify palette file without property tag.\n --- Use -h for help.");
            System.exit(1);
        }
        if ((sdfColoringPropertyTag != null) && (paletteFileName == null)) {
            System.err
                    .println("Error: cannot specify property tag without palette file.\n --- Use -h for help.");
            System.exit(1);
        }
        if ((sdfColoringPropertyTag != null) && (paletteFileName != null)) {
            sdfColoringProps = new Properties();
            try {
                sdfColoringProps.load(new FileInputStream(paletteFileName));
            } catch (FileNotFoundException e) {
                System.err.println("Error: cannot find palette file:" + paletteFileName);
                System.exit(1);
            } catch (IOException e2) {
                System.err.println("Error during parse of palette file.");
                System.exit(1);
            }
        }
    }

    /**
     * Parse dimensions and location parts of the given geometry. The position represents left corner of the window.
     * 
     * @param geometry geometry string to parse for window size and position
     * @return rectangle with the parsed part of the string , unqualified parts are set to {@link Integer#MIN_VALUE}.
     */
    private static Rectangle parseGeometry(String geometry) {
        // Integer.MIN_VALUE marks every part that the string does not give.
        Rectangle r = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MIN_VALUE);
        String geom = geometry.trim();
        // The '+' search starts at the 'x' so the size part is skipped. For "800x600+10+20", x is
        // 3 and p1 is 7, giving a width of 800 and a height of "600".
        int x = geom.indexOf('x');
        int p1 = geom.indexOf('+', (x >= 0) ? x : 0);
        if (x >= 0) { // size part
            if (x > 0) {
                r.width = Integer.parseInt(geom.substring(0, x));
            }
            String s = null;
            if (p1 > x + 1) {
                s = geom.substring(x + 1, p1);
            } else if (p1 < 0 && x < geom.length() - 1) {
                s = geom.substring(x + 1);
            }
            if (s != null) {
                r.height = Integer.parseInt(s);
            }
        }
        // Without an 'x', a leading digit means the position has no leading '+', as in "10+20", so
        // the position starts at index 0. An empty string makes charAt throw, and parseCommandLine
        // reports that as an option error.
        if (x < 0 && Character.isDigit(geom.charAt(0))) {
            p1 = 0; // unqualified X value                
        } else if (p1 >= 0) {
            p1++; // skip "+"
        }
        // For "800x600+10+20", p1 is now 8 and p2 is 10, giving x = 10 and y = 20. For "+10+20",
        // p1 is 1 and p2 is 3. A negative value such as "+-5" parses to -5.
        if (p1 >= 0) { // position part
            int p2 = geom.indexOf('+', p1);
            if (p2 > p1) {
                r.x = Integer.parseInt(geom.substring(p1, p2));
            } else if (p2 < 0 && p1 < geom.length()) {
                r.x = Integer.parseInt(geom.substring(p1));
            }
            if (p2 >= 0 && p2 < geom.length() - 1) {
                r.y = Integer.parseInt(geom.substring(p2 + 1));
            }
        }
        return r;
    }

    /**
     * Displays the given window possibly scaled according to given geometry.<br>
     * The geometry values, if any, override the window size that the window may compute (including the result of
     * {@link Window#pack() pack}). The window is then centered on the screen.
     * 
     * @param win window to display
     * @param geometry window geometry rectangle
     * @see #parseGeometry(String)
     */
    private static void showWindow(Window win, Rectangle geometry) {
        // pack runs first, so the computed size is used for any dimension that the geometry does
        // not give as a positive number.
        win.pack();
        Rectangle geom = (geometry != null) ? geometry : new Rectangle(Integer.MIN_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        Dimension size = win.getSize();
        // For example, a width of 800 with a missing height and a packed size of 500x400 gives
        // 800x400.
        int w = (geom.width > 0) ? geom.width : size.width;
        int h = (geom.height > 0) ? geom.height : size.height;
        if (w > 0 || h > 0) {
            win.setSize(size = new Dimension(w, h));
        }
        int x = geom.x;
        int y = geom.y;
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension scr = tk.getScreenSize();
            if (x == Integer.MIN_VALUE) {
                x = (scr.width - size.width) / 2;
            }
            if (y == Integer.MIN_VALUE) {
                y = (scr.height - size.height) / 2;
            }
        }
        SplashUtils.center(win);
        win.setVisible(true);
    }

    /**
     * Detects a file's format by reading its start. Options in the path are split off, and their
     * format part, or a format taken from the file name when there is none, serves as a hint.
     * Reading goes through a ProgressMonitorInputStream owned by this frame, so a slow read can
     * show progress. An I/O error prints its trace and returns null. Both streams are closed in
     * finally, and errors on close are ignored.
     */
    private String recognizeFormat(File file) {
        File f = file;
        String format = null;
        String filename = f.getPath();
        String fileopts[] = MFileFormatUtil.splitFileAndOptions(filename);
        String fmtopts[];
        // A non-null second part means the path carried options, so the file is rebuilt from the
        // bare name and no option text reaches the file system.
        if (fileopts[1] != null) {
            fmtopts = MFileFormatUtil.splitFormatAndOptions(fileopts[1]);
            f = new File(fileopts[0]);
        } else {
            // Both nulls mean that no format and no options were given.
            fmtopts = new String[2];
        }
        if (fmtopts[0] == null) {
            fmtopts[0] = MFileFormatUtil.getUnguessableFormat(fileopts[0]);
        }

        MolInputStream mis = null;
        RandomAccessFile raf = null;
        try {
            mis = new MolInputStream(new FileInputStream(f), null, null, f.getPath());
            raf = new RandomAccessFile(f.getPath(), "r");
            FileInputStream fis = new FileInputStream(raf.getFD());
            ProgressMonitorInputStream pis = new ProgressMonitorInputStream(this, "Examining "
                    + f.getPath(), fis);
            mis = new MolInputStream(new BufferedInputStream(pis), fmtopts[0], null, f.getPath());
            format = mis.getFormat();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } finally {
            try {
                if (mis != null) {
                    mis.close();
                }
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
            }
        }
        return format;
    }

    public static void main(String[] args) {
        // The order is needed: the window list exists before any window, the handler is installed
        // before parsing can fail, and coloring is loaded before the constructor reads it. Loading
        // runs on the main thread, and showing the window is posted to the event thread
        // afterwards.
        viewWindows = new Vector<ViewApplication>();
        handler = createHandler(ViewApplication.class, args);
        AbstractApplication.setupLF();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        System.setProperty("beldetia.marvin.View.running", "true");
        parseCommandLine(args);
        initSdfColoring(paletteFileName);
        ViewApplication w = createInEDT(startAt, maxSize, shSmiles, shFields, incFields, vCols,
                vRows, vhtype, handler);
        if (w == null) {
            return;
        }
        w.viewPane.setTabScale(tabScale);
        w.viewPane.setDebug(debug);
        w.viewPane.setExperimentalEnabled(devel);
        // Assigned exactly once in each branch below, so it stays effectively final for the
        // lambda.
        Throwable ex;
        // A command-line file name wins over a waiting open request, and the request is cleared
        // either way.
        if (fileWaittingForDisplay != null) {
            if (fileName == null) {
                fileName = fileWaittingForDisplay;
            }
            fileWaittingForDisplay = null;
        }
        // An open request on another thread may already have loaded a file into this window, and
        // loading again would replace it.
        if (!w.hasInitalized) {
            ex = w.loadMolFiles(fileName, fromSTDIn, stdinOpts, realTime);
        } else {
            ex = null;
        }

        if (BasicEnvironment.isMacOs()) {
            w.setupOSXSpecifics();
        }
        // Snapshot of the geometry handed to the lambda that shows the window.
        Rectangle fgeometry = geometry;
        SwingUtilities.invokeLater(() -> {
            w.setTitle(w.getPreferredTitle());
            showWindow(w, fgeometry);
            // The error is shown only after the window is visible, with the window as its parent.
            if (ex != null) {
                SwingErrorDisplay error = new SwingErrorDisplay(w);
                error.error(ex);
            }
        });
    }

    /**
     * Long options are matched exactly, except --geometry, --gridbag, --spreadsheet and
     * --tabscale, which ignore case. Short letters can be bundled: "-Sc 2" sets shSmiles and then
     * reads 2 as the column count. Unknown options only warn. A missing value or a bad number ends
     * the program with status 1.
     */
    private static void parseCommandLine(String args[]) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            try {
                if (arg.startsWith("--")) { // long options
                    if (arg.equals("--help")) {
                        System.out.print(help);
                        System.out.flush();
                    } else if (arg.equals("--debug")) {
                        debug++;
                    } else if (arg.equals("--devel")) {
                        devel = true;
                    } else if (arg.equalsIgnoreCase("--geometry")) {
                        // args[++i] consumes the following argument as this option's value;
                        // running past the end throws, and the catch below reports it.
                        geometry = parseGeometry(args[++i]);
                    } else if (arg.equalsIgnoreCase("--gridbag")) {
                        vhtype = 1;
                    } else if (arg.equalsIgnoreCase("--spreadsheet")) {
                        vhtype = 2;
                    } else if (arg.equalsIgnoreCase("--tabscale")) {
                        String s = args[++i];
                        if (s.equals("uniform")) {
                            tabScale = 26.4;
                        } else {
                            try {
                                tabScale = Double.valueOf(s).doubleValue();
                            } catch (NumberFormatException ex) {
                                System.err
                                        .println("Error in option --tabScale: value can only be a number or \"uniform\"");
                                System.exit(1);
                            }
                        }
                    } else if (arg.equals("--real-time")) {
                        realTime = true;
                    } else if (arg.equals("--disposeonexit")) {
                        // Closing the last window will then dispose it without ending the JVM.
                        shouldExit = false;
                    } else {
                        System.err
                                .println("WARNING: Unknown option " + arg + " --- Use -h for help.");
                    }
                } else {
                    if (arg.equals("-")) {
                        fromSTDIn = true;
                    } else if ((arg.startsWith("-(") && arg.endsWith(")"))
                            || (arg.startsWith("-{") && arg.endsWith("}"))) {
                        fromSTDIn = true;
                        stdinOpts = arg.substring(2, arg.length() - 1);
                    } else if (arg.startsWith("-")) {
                        for (int j = 1; j < arg.length(); j++) {
                            char c = arg.charAt(j);
                            switch (c) {
                            // Everything after 'f' is the field list, and setting j to the length
                            // ends the letter loop. "-f ID:name:stock" gives {"ID", "name",
                            // "stock"}. Any -f, including "all", turns field display on.
                            case 'f':
                                String s = arg.substring(j + 1);
                                j = arg.length();
                                if (s.equals("")) {
                                    s = args[++i];
                                }
                                if (!s.equals("all")) {
                                    StringTokenizer st = new StringTokenizer(s, ":");
                                    int n = st.countTokens();
                                    incFields = new String[n];
                                    for (int t = 0; t < n; t++) {
                                        incFields[t] = st.nextToken();
                                    }
                                }
                                shFields = true;
                                break;
                            case 'h':
                                System.out.println(help);
                                break;
                            case 't':
                                // An attached tag is taken only when it is at least two characters
                                // long; otherwise the next argument becomes the tag.
                                if (arg.length() > j + 2) {
                                    sdfColoringPropertyTag = arg.substring(j + 1);
                                    j = arg.length();
                                } else {
                                    sdfColoringPropertyTag = args[++i];
                                }
                                break;
                            case 'n':
                                // "-n500" and "-n 500" both give 500; an attached value that is
                                // not numeric makes the next argument the number.
                                if (isArgumentParseable(arg, j)) {
                                    maxSize = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } else {
                                    maxSize = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'S':
                                shSmiles = true;
                                break;
                            case 'c':
                                if (isArgumentParseable(arg, j)) {
                                    vCols = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } else {
                                    vCols = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'r':
                                if (isArgumentParseable(arg, j)) {
                                    vRows = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } else {
                                    vRows = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'p':
                                if (arg.length() > j + 2) {
                                    paletteFileName = arg.substring(j + 1);
                                    j = arg.length();
                                } else {
                                    paletteFileName = args[++i];
                                }
                                break;
                            case 's':
                                if (isArgumentParseable(arg, j)) {
                                    startAt = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } else {
                                    startAt = Integer.parseInt(args[++i]);
                                }
                                break;
                            default:
                                System.err.println("WARNING: Error in option " + arg
                                        + " --- Use -h for help.");
                                break;
                            }
                        }
                    } else if (fileName == null) {
                        fileName = arg;
                    }
                }
            } catch (Throwable e) {
                System.err.println("Error in option: " + arg + " --- Use -h for help.");
                if (debug != 0) {
                    e.printStackTrace();
                }
                System.exit(1);
            }
        }
    }

    /**
     * Called from main only on macOS. About and Preferences reuse the pane's common actions with
     * synthetic events, opening a file goes through openFile, and Quit goes through closeAll. A
     * failure to load the handlers is only logged.
     */
    private void setupOSXSpecifics() {
        final ViewPanel p = viewPane.getMolPanel();
        ApplicationCommons applicationCommons = new ApplicationCommons() {

            @Override
            public void about() {
                p.getCommonActions().getAbout()
                        .actionPerformed(new ActionEvent(p, 99998, "about"));
            }

            @Override
            public void openFile(File file) {
                Runnable r = () -> {
                    ViewApplication.openFile(file.getAbsolutePath());
                };
                // Runs openFile on its own thread. openFile picks createInEDT or direct
                // construction depending on whether it is on the event thread.
                new Thread(r).start();
            }

            @Override
            public void preferences() {
                p.getCommonActions().getPreferences()
                        .actionPerformed(new ActionEvent(p, 99999, "preferences"));
            }

            @Override
            public void quit() {
                closeAll();
            }
        };

        try {
            MacSpecificsLoader.load(applicationCommons);
        } catch (MacSpecificsLoadingException e) {
            LOG.warn("Failed to set up Mac specific handlers");
        }
    }

    /**
     * True only when characters follow the option letter at j and all of them parse as an int.
     * "-n500" at j = 1 gives "500", which is true. A bare "-n", or "-nS" (logged), gives false, so
     * the caller reads the next argument instead.
     */
    private static boolean isArgumentParseable(String arg, int j) {
        if (arg.length() > j + 1) { // a value is attached to the option letter
            try {
                Integer.parseInt(arg.substring(j + 1));
                return true;
            } catch (NumberFormatException nfe) {
                LOG.error("NumberFormatException", nfe);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Initialised before the constructor body runs despite its position. loadMolFiles sets it
     * first, so main and openFile can tell whether this window has already started loading.
     */
    private boolean hasInitalized = false;

    static {
        {
            // Set during class initialization, before any frame or menu bar exists.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
        ResourceBundle rc = null;
        try {
            rc = MarvinPane.getResourceBundle(ViewApplication.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("properties file not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }

    /**
     * Standard input takes precedence over fileName. Exceptions are returned rather than thrown,
     * so each caller can show them once its window is visible. Real-time mode hands the open
     * importer to readStreamRT. Otherwise startNow loads synchronously, and the real cause of an
     * InvocationTargetException is returned. A null importer loads nothing.
     */
    private Throwable loadMolFiles(String fileName, boolean fromSTDIn, String stdinOpts,
            boolean realTime) {
        hasInitalized = true;

        MolImporter mi = null;
        Throwable ex = null;
        try {
            if (fromSTDIn) {
                mi = createCmdLineMolImporter(System.in, stdinOpts);
            } else {
                mi = createCmdLineMolImporter(fileName, realTime);
            }
        } catch (Exception e) {
            ex = e;
        }
        if (mi != null) {
            if (realTime) { // import structures one-by-one
                readStreamRT(mi); // mi already opened
            } else { // normal non-real_time reading
                TableSupport tblsup = viewPane.getTableSupport();
                try {
                    tblsup.startNow(mi, getInputName()); // file or STDIN
                } catch (InterruptedException e) {
                    ex = e;
                } catch (InvocationTargetException e) {
                    ex = e.getTargetException();
                }
            }
        }
        return ex;
    }

    /**
     * Shows each later document in place of document 0 and repaints. It stops at the end of input,
     * when realTimeMovieThread no longer refers to it, or when setDocument returns false.
     */
    private class RealTimeMovieThread extends Thread {

        private MDocSource docSource;

        RealTimeMovieThread(MDocSource dsrc) {
            this.docSource = dsrc;
        }

        public void run() {
            MDocument doc;
            // Starts at 1 because readStreamRT has already read the first document. If reading the
            // third document fails, i is 2 and the message says "after molecule 2".
            int i = 1;
            try {
                TableSupport tblsup = viewPane.getTableSupport();
                while ((doc = docSource.nextDoc()) != null) {
                    if (realTimeMovieThread != this) { // if killed
                        return; // the finally block does the cleanup
                    }
                    i++;
                    if (!tblsup.setDocument(0, doc)) {
                        return; // no more doc can be stored
                    }
                    viewPane.repaint();
                }
            } catch (IOException ex) {
                viewPane.showErrorDialog("Read error after molecule " + i + ":\n" + ex.getMessage(),
                        ex);
            } finally {
                // Clears the field only while it still refers to this thread, so a newer thread's
                // reference is kept; the source is closed in every case.
                if (realTimeMovieThread == this) {
                    realTimeMovieThread = null;
                }
                try {
                    docSource.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * With exactly one window whose first molecule is null or empty, that window is reused. It
     * gets the file now if it has already loaded, or the path is kept for main if it has not. A
     * window with content gets a new window. With no window the path waits, and with several
     * windows a new one opens.
     */
    private static void openFile(String filename) {
        if (viewWindows.size() == 1) {
            ViewApplication w = viewWindows.get(0);
            boolean hasEmptyMolecule = true; //typically in new window
            Molecule m = w.viewPane.getM(0);
            if (m != null && !m.isEmpty()) {
                hasEmptyMolecule = false;
            }
            if (hasEmptyMolecule) {
                if (!w.hasInitalized) {
                    fileWaittingForDisplay = filename;
                } else {
                    // Loads on the calling thread, and any error is shown later on the event
                    // thread.
                    Throwable ex = w.loadMolFiles(filename, false, null, false);
                    if (ex != null) {

                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                SwingErrorDisplay error = new SwingErrorDisplay(w);
                                error.error(ex);
                            }
                        });
                    }
                }

                w.setTitle(w.getPreferredTitle());
            } else {
                openFileInNewWindow(filename);
            }
        } else {
            if (viewWindows.size() == 0) {
                fileWaittingForDisplay = filename;
            } else {
                openFileInNewWindow(filename);
            }
        }

    }

    /**
     * A new window always uses the default options, not the command-line ones; a null geometry
     * keeps the packed size. The window is built on the event thread either way, the file is
     * loaded on the calling thread, and showing the window runs on the event thread.
     */
    private static void openFileInNewWindow(String filename) {
        final ViewApplication w;

        if (!EventQueue.isDispatchThread()) {
            w = createInEDT(STARTAT_DEFAULT, MAXSIZE_DEFAULT, false, false, null, VCOLS_DEFAULT,
                    VROWS_DEFAULT, 0, handler);
        } else {

            w = new ViewApplication(STARTAT_DEFAULT, MAXSIZE_DEFAULT, false, false, null,
                    VCOLS_DEFAULT, VROWS_DEFAULT, 0);
        }
        w.viewPane.setTabScale(-1.0);
        w.viewPane.setDebug(0);
        w.viewPane.setExperimentalEnabled(false);

        Throwable ex = w.loadMolFiles(filename, false, null, false);

        final Rectangle fgeometry = null;
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    w.setTitle(w.getPreferredTitle());
                    showWindow(w, fgeometry);
                    if (ex != null) {
                        SwingErrorDisplay error = new SwingErrorDisplay(w);
                        error.error(ex);
                    }
                }
            });
        } else {
            w.setTitle(w.getPreferredTitle());
            showWindow(w, fgeometry);
            if (ex != null) {
                SwingErrorDisplay error = new SwingErrorDisplay(w);
                error.error(ex);
            }
        }
    }

    /**
     * First pass: any window's exit listener can veto the close, and then no window is closed.
     * Second pass: windows close from last to first, because windowClosing removes each one from
     * viewWindows, and walking backwards keeps the remaining indices valid. An unsaved-changes
     * prompt can still keep a single window open.
     */
    private static void closeAll() {
        for (int i = (viewWindows.size() - 1); i >= 0; i--) {
            ViewApplication w = viewWindows.elementAt(i);
            if (w.viewPane.isExitCanceled()) // check ExitListeners
            {
                return;
            }
        }

        for (int i = (viewWindows.size() - 1); i >= 0; i--) {
            ViewApplication w = viewWindows.elementAt(i);
            w.windowClosing(null);
        }
    }
}
