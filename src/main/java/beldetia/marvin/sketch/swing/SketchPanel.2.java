package beldetia.marvin.sketch.swing;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.LabelEditorSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.StringUtil;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;
import java.awt.Dimension;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.Timer;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchPanel extends MolPanel implements WindowListener, ComponentListener, AncestorListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {
    private static final Logger LOG = LoggerFactory.getLogger(SketchPanel.class);

    public static final ResourceBundle RESOURCES;

    private SketchCanvas sketchCanvas;

    private transient KeyboardInput keyboardInput;

    private SketchKeyBindings sketchKeyBindings;

    private boolean hasStatusBar;

    private boolean undetachByX = true; // X window close closes or hides

    private TemplateHandler templateHandler;

    private JMenuBar currentSketcherMenuBar;
    private MObjectEditor textBoxEditor;

    private double sketchScale; // the scale used by the painter
    private double buttonMaxScale;
    private JRootPane rootPane;

    private List<String> disabledGroupTypes;

    private boolean confirmExit = true;

    private SketchGUIModule guiModule;
    private EditorTool currentTool;

    private String configurationURL;

    private String shortcutURL;
    private String customizationDirectory;

    private boolean showTransferDialog;

    private boolean toolbarFloatable = true;

    private static Scheduler bgscheduler;

    private static ScheduledLoader bgloader;
    private static Scheduler preschedule;
    private static ScheduledLoader preloader;

    private Timer configurationSaveTimer;

    private String serializedConfigurationURL;

    private boolean isValenceCheckEnabledParameter = true;
    private boolean transferSelection = true;

    private boolean useComponentActions;

    private AbbrevGroupStorage abbrevgroupStorage;

    private boolean isViewRotated;

    private final MolEditor editor;

    private boolean pseudoEnabled = true;

    @Override
    protected void molInit() throws Throwable {
        // Set before super.molInit() so the default scale is already in place if base
        // initialisation reads it.
        this.sketchScale = MolPainterCommon.DEFAULT_PAINT_SCALE;

        super.molInit();

        // Defaults used unless the stickdst, mergedst or undo parameters override them.
        double stickDistance = 0.3;
        double mergeDistance = 0.1;
        String s;

        // Also copied into a JVM-wide system property, visible to every panel in the process.
        if ((s = getParameter("experimental")) != null) {
            setAllowExperimentalFeatures(Boolean.parseBoolean(s));
            System.setProperty("experimental", s);
        }
        if ((s = getParameter("autoCheckStructure")) != null) {
            setAutoCheckStructure(Boolean.parseBoolean(s));
        }
        if ((s = getParameter("customizationEnabled")) != null) {
            setPersonalizationEnbaled(Boolean.parseBoolean(s));
        }
        if ((s = getParameter("valenceCheckEnabled")) != null) {
            isValenceCheckEnabledParameter = Boolean.parseBoolean(s);
        }
        if ((s = getParameter("confirmTransfer")) != null) {
            this.showTransferDialog = Boolean.parseBoolean(s);
        }
        if ((s = getParameter("transferButtonVisible")) != null) {
            setTransferButtonVisible(Boolean.parseBoolean(s));
        }
        if ((s = getParameter("shortcuts")) != null) {
            this.shortcutURL = s;
        }
        if ((s = getParameter("menuconfig")) != null) {
            this.configurationURL = s;
        }
        if ((s = getParameter("serializedMenuconfig")) != null) {
            this.serializedConfigurationURL = s;
        }
        if ((s = getParameter("customizationDirectory")) != null) {
            this.customizationDirectory = s;
        }

        final String withAtom = "withAtom";
        // Only the exact value "withAtom" makes delete remove terminal atoms; the parameter is
        // also stored in the user settings, and without it the stored style is used.
        if ((s = getParameter("terminalBondDeletionStyle")) != null) {
            getEditor().setDeleteRemovesTerminalAtoms(s.equals(withAtom));
            userSettings.setTerminalBondDeletionStyle(s);
        } else {
            getEditor().setDeleteRemovesTerminalAtoms(userSettings.getTerminalBondDeletionStyle().equals(withAtom));
        }

        if ((s = getParameter("useComponentActions")) != null) {
            useComponentActions = isTrue(s);
            updateModuleActionMap();
        }
        if ((s = getParameter("transferSelection")) != null) {
            this.transferSelection = isTrue(s);
        }
        if ((s = getParameter("scale|mag")) != null) {
            sketchScale = Double.parseDouble(s);
        }
        if ((s = getParameter("maxscale")) != null) {
            userSettings.setProperty("maxScale", s, false);
        }
        if ((s = getParameter("statusBar")) != null) {
            hasStatusBar = isTrue(s);
            setStatusBarVisible(hasStatusBar);
        }
        if ((s = getParameter("toolbarFloatable")) != null) {
            toolbarFloatable = isTrue(s);
            // The GUI module may not exist yet; the flag is kept in toolbarFloatable either way.
            if (guiModule != null) {
                guiModule.setToolbarFloatable(toolbarFloatable);
            }
        }
        if ((s = getParameter("undetachByX")) != null) {
            undetachByX = isTrue(s);
        }
        if ((s = getParameter("stickdst")) != null) {
            stickDistance = Double.valueOf(s).doubleValue();
        }
        if ((s = getParameter("mergedst")) != null) {
            mergeDistance = Double.valueOf(s).doubleValue();
        }
        int undo = 25;
        if ((s = getParameter("undo")) != null) {
            undo = Integer.parseInt(s);
        }

        if ((s = getParameter("disabledGroupTypesOnUI")) != null) {
            // The greedy leading .* makes group 1 the last separator character in the string, so
            // "a,b;c" gives ";" and the list ["a,b", "c"]; "a,b" gives ["a", "b"].
            Matcher m = Pattern.compile(".*([,;:|/\\\\-]).*").matcher(s);
            if (m.matches() && m.groupCount() > 0) {
                final String separator = m.group(1);
                disabledGroupTypes = Arrays.asList(s.split(separator));
            } else if (!s.isEmpty()) {
                disabledGroupTypes = Collections.singletonList(s);
            }
        }

        getEditor().initAllowedElements(getParameter("elements"));
        getEditor().initAllowedExtraBonds(getParameter("extraBonds"));
        // Any value of anyatom, even an empty one, enables it; only its presence is tested.
        getEditor().initAllowedQueryAtoms(getParameter("queryAtoms"), getParameter("anyatom") != null);
        getEditor().initAllowedAtomStrings(getParameter("atomStrings"));

        // Disabling special nodes also clears pseudoEnabled.
        if (((s = getParameter("disableSpecialNodes")) != null) && isTrue(s)) {
            getEditor().disableSpecialNode();
            pseudoEnabled = false;
        }

        if ((s = getParameter("reactionSupport")) != null) {
            getEditor().setReactionSupported(isTrue(s));
        }

        setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacingInCCLengthUnit());
        setStickdst(stickDistance);
        setMergedst(mergeDistance);
        setUndo(undo);
        // sketchScale is zeroed before the call so the stored value never equals the requested
        // one; any comparison inside setScale against the current field sees a change and the
        // parsed or default scale is applied.
        double tmp = sketchScale;
        sketchScale = 0;
        setScale(tmp);

        if ((s = getParameter("moreEnabled")) != null) {
            setPeriodicSystemEnabled(isTrue(s));
        }

        defaultHelpURL = new URL("https://docs.sketcher.example/display/docs/MarvinSketch");
        userSettings.setProperty("sketchHelp", "https://docs.sketcher.example/display/docs/MarvinSketch");

        boolean buttononly = false;
        boolean showwindow = false;

        if ((s = getParameter("detach")) != null) {
            // Lowercased first, so "Show", "HIDE" and "Size=" also match; "show" both detaches and
            // implies button mode, "hide" gives button mode only.
            s = StringUtil.toLowerCase(s);
            showwindow = s.contains("show");
            setDetached(showwindow);
            buttononly = showwindow || s.contains("hide");
            // Format is "size=WxH", e.g. "show,size=400x300" gives w=400 and h=300; the height
            // runs to the next comma or the end, and an 'x' must follow the width.
            int i = s.indexOf("size=");

            if (i != -1) {
                i += 5;
                int j = s.indexOf('x', i);
                int w = Integer.parseInt(s.substring(i, j));

                j++;
                if ((i = s.indexOf(',', j)) == -1) {
                    i = s.length();
                }

                int h = Integer.parseInt(s.substring(j, i));

                sketchCanvas.setPreferredSize(new Dimension(w, h));
                sketchCanvas.revalidate();
            }
            String maxS = "maxscale=";

            // maxscale= takes everything to the end of the string, so it must be the last entry,
            // e.g. "hide,maxscale=28" gives 28.
            i = s.indexOf(maxS);
            if (i != -1) {
                i += maxS.length();
                buttonMaxScale = Double.parseDouble(s.substring(i));
            }
        }

        if ((s = getParameter("autoscale")) != null) {
            autoScale = isTrue(s);
        }
        if (((s = getParameter("viewonly")) != null) && isTrue(s)) {
            // viewonly replaces any configuration given by menuconfig.
            this.configurationURL = SketchPanel.class.getResource("viewonly_configuration.xml").toString();
        }
        if ((s = getParameter("sketchCarbonVisibility")) != null) {
            setCarbonVisibility(s);
        } else {
            setCarbonVisibility(getDefaultCarbonVisibility());
        }
        if ((s = getParameter("sketchLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(s);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }

        templateHandler.init(); // handle template updates
        templateHandler.setProperties(); // set properties

        boolean abbrevGroupsAllowed = true;
        if ((s = getParameter("abbrevgroupsAllowed")) != null) {
            // Boolean.valueOf yields true only for "true" in any case; any other value turns
            // abbreviation groups off.
            abbrevGroupsAllowed = Boolean.valueOf(s);
        }
        setAbbrevGroupLoadingEnabled(abbrevGroupsAllowed);
        if (abbrevGroupsAllowed) {
            boolean userAbbrevGroupsAllowed = true;
            if ((s = getParameter("userAbbrevGroupsAllowed")) != null) {
                userAbbrevGroupsAllowed = Boolean.valueOf(s);
            }
            if ((s = getParameter("abbrevgroups")) != null) {
                abbrevgroupStorage = new AbbrevGroupStorage(s);
            } else {
                abbrevgroupStorage = new AbbrevGroupStorage();
            }

            // Loading abbreviation groups from multiple files
            String corporateAbbrevGroupsFile = "";
            if ((s = getParameter("customAbbrevgroups")) != null) {
                corporateAbbrevGroupsFile = s;
            }
            if (!corporateAbbrevGroupsFile.isEmpty()) {
                // Comma- or pipe-separated file list, each entry trimmed, e.g. "a.txt | b.txt"
                // adds two files; an empty value adds none.
                for (String file : corporateAbbrevGroupsFile.split("[,|]")) {
                    abbrevgroupStorage.addCustomFile(file.trim());
                }
            }

            abbrevgroupStorage.setUserAbbreviationsAllowed(userAbbrevGroupsAllowed);

            initUserTemplates();
        }

        loadPersonalization();

        getGUIModule().bindComponent(this);

        // The panel listens to dock changes only when personalization saving is enabled.
        if (isPersonalizationSaveEnabled()) {
            getDockHandler().addChangeListener(this);
        }
        getDockHandler().setRootPane(this.rootPane);

        currentSketcherMenuBar = getGUIModule().getMenuBar();
        if (currentSketcherMenuBar != null) {
            fireMenuBarChanged(currentSketcherMenuBar);
        }

        // Without defaultTool the sketcher starts in select mode.
        if ((s = getParameter("defaultTool")) != null) {
            setSketchMode(s);
        } else {
            setSketchMode(Mode.SELECT.toString());
        }

        if ((s = getParameter("zoomToScaffoldOnLoad")) != null) {
            userSettings.setZoomToScaffoldOnLoad(isTrue(s));
        }

        if ((s = getParameter("sketchGridVisible")) != null) {
            setGridVisible(isTrue(s));
        }

        // Button mode is set after the GUI is bound; the window is opened only for "show".
        setButtonmode(buttononly);

        if (showwindow) {
            setWinmode(true);
        }

        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);

        validate();
    }

    private void setAllowExperimentalFeatures(boolean parseBoolean) {
        userSettings.setAllowExperimentalFeatures(parseBoolean);
    }

    @Override
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }

    public TemplatePresentationModel getTemplatePresentationModel() {
        return templateHandler.getTemplatePresentationModel();
    }

    public void addToMyTemplates(Molecule m) {
        templateHandler.addToMyTemplates(m);
    }

    public void removeMyTemplate(Template t) {
        templateHandler.removeMyTemplate(t);
    }

    public boolean isTemplateWindowVisible() {
        return templateHandler != null && templateHandler.isTemplateLibraryManagerVisible();
    }

    public void setTemplateWindowVisible() {
        beginHourglass();
        try {
            // Toggles the template library manager; only when opening it, a listener fires a
            // change event once the window closes.
            final boolean templateWindowIsNotVisible = !isTemplateWindowVisible();
            templateHandler.setTemplateLibraryManagerVisible(templateWindowIsNotVisible);
            if (templateWindowIsNotVisible) {
                templateHandler.getTemplateLibraryManager().addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        SketchChangeEvent sketchChangeEvent = new SketchChangeEvent(SketchPanel.this, 0);
                        fireChangeEvent(sketchChangeEvent);
                    }
                });
            }
            fireChangeEvent(new SketchChangeEvent(this, 0));
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public TemplateHandler getTemplateHandler() {
        return this.templateHandler;
    }

    @Override
    public void setProperties(Properties properties) {

        Properties p = properties;
        // The template handler gets the panel's properties as they stand after the base class
        // applied them, not the argument itself.
        super.setProperties(p);
        p = getProperties();
        templateHandler.setProperties(p);

        if (isAbbrevGroupLoadingEnabled()) {
            loadAbbrevGroups();
        }
    }

    /**
     * Copies the selected structure of the <code>MolEditor</code> in MRV
     * format to the clipboard.
     */
    @Override
    public void putMoleculeAsMRVToClipboard() {
        beginHourglass();
        try {
            MolEditor editor = getEditor();
            MolPainter painter = editor.getPainter();
            // The selection is passed through ReactionEditUtils.fixReaction before copying; the
            // OLE copy below uses the raw selection.
            Molecule molSelection = ReactionEditUtils.fixReaction(editor.getMolSelection(), true, editor);
            MDocument document = molSelection.getDocument();
            Transferables transferables = Transferables.getInstance();
            String format = transferables.getMRVTransferableName();

            putMoleculeToClipboard(document, painter, format);
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    public void putMoleculeAsPDFToClipboard() {
        beginHourglass();
        try {
            MolEditor editor = getEditor();
            MolPainter painter = editor.getPainter();
            Molecule molSelection = ReactionEditUtils.fixReaction(editor.getMolSelection(), true, editor);
            MDocument document = molSelection.getDocument();

            putMoleculeAsPDFToClipboard(document);
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    private void putMoleculeAsPDFToClipboard(MDocument document) {
        MolEditor editor = getEditor();
        MolPainter painter = editor.getPainter();
        Transferables transferables = Transferables.getInstance();
        String format = transferables.getPDFTransferableName();

        putMoleculeToClipboard(document, painter, format);
    }

    public void putMoleculeAsOLEoClipboard() {
        beginHourglass();
        try {
            MolEditor editor = getEditor();
            Molecule molSelection = editor.getMolSelection();
            MDocument document = molSelection.getDocument();
            MolPainter painter = editor.getPainter();
            Transferables transferables = Transferables.getInstance();
            String format = transferables.getOLEId();

            putMoleculeToClipboard(document, painter, format);
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public String getFormat() {
        String fmt = super.getFormat();

        // A null format is treated as "DEFAULT", which resolves to the document's input format
        // when one is known and otherwise stays "DEFAULT".
        if (fmt == null) {
            fmt = "DEFAULT";
        }
        if (fmt.equals("DEFAULT")) {
            MDocument doc = getEditor().getDocument();
            String f;

            if ((f = doc.getInputFormat()) != null) {
                return f;
            }
        }
        return fmt;
    }

    public void resetCurrentTool() {
        currentTool.reset();
    }

    public void undo() {
        // Only undo clears the rotated-view flag; redo passes an empty follow-up.
        doUndoRedo(getEditor()::undo, () -> isViewRotated = false);
    }

    public void redo() {
        doUndoRedo(getEditor()::redo, () -> {
        });
    }

    private void doUndoRedo(Supplier<Boolean> function, Runnable afterFunction) {
        // Holds the panel lock so the editor change, tool reset and rescaling happen as one step.
        synchronized (getMolPanelLock()) {
            // while a floating label is being edited, only the tool is reset
            boolean functionSuccesful = (currentTool instanceof LabelEditorSM)
                                        && currentTool.isFloatingObjectPainted()
                                        || function.get();
            resetCurrentTool();
            if (functionSuccesful) {
                afterFunction.run();
                // After a successful change the panel scale and clean dimensions are resynced from
                // the editor, whose state the undo or redo may have replaced.
                setScale(getEditor().getPainter().getScale());
                setCleanDim(getEditor().getMolDim());
            }
            updateControls();
            getCanvas().repaint();
        }
    }

    @Override
    public void molStart() {
        // Abbreviation groups are loaded before the "mol" parameter is loaded.
        this.loadAbbrevGroups();

        String s;

        if ((s = getParameter("mol")) != null) {
            startLoader(s, null, 0L, false);
        }
        Molecule mol = getMol();
        // Valence check options are applied only when a molecule is present.
        if (mol != null) {
            setValenceCheckOptions(mol);
        }
    }

    @Override
    public void startstop(boolean stopped) {
        // Loaders are static and shared by every panel, so stopping one panel interrupts
        // background loading for all of them.
        synchronized (getMolPanelLock()) {
            super.startstop(stopped);
            if ((sketchCanvas != null) && stopped) {
                sketchCanvas.popupHidden();
                this.configurationSaveTimer.stop();
                savePersonalisation();
                if ((preloader != null) && preloader.isAlive()) {
                    try {
                        preloader.interrupt();
                    } catch (SecurityException e) {
                        LOG.error("Minimalize the damage", e);
                        preloader.setPriority(Thread.MIN_PRIORITY);
                    }
                }
                if ((bgloader != null) && bgloader.isAlive()) {
                    try {
                        bgloader.interrupt();
                    } catch (SecurityException e) {
                        LOG.error("SecurityException", e);
                        bgloader.setPriority(Thread.MIN_PRIORITY);
                    }
                }
            }
        }

        // Background loading runs only when starting in an applet; it is on unless bgloadEnabled
        // is given and not "true".
        if (!stopped && BasicEnvironment.isApplet()) {
            // Background loading of selected classes
            PeriodicSystem.getIsotopeCount();
            String s = getParameter("bgloadEnabled");
            boolean bgloadEnabled = true;
            if (s != null) {
                bgloadEnabled = Boolean.parseBoolean(s);
            }
            if (bgloadEnabled) {
                initBgscheduler(); //creates bgscheduler if it hasn't been created yet
                s = getParameter("bgloadPriority");
                if (s != null) {
                    // bgloadPriority is a comma-separated list of module nicknames, each moved
                    // ahead in the background queue.
                    StringTokenizer stk = new StringTokenizer(s, ",");
                    while (stk.hasMoreTokens()) {
                        String nickname = stk.nextToken();
                        String mod = SketchModuleLoaderTask.getModuleByNickname(nickname);
                        bgscheduler.putHigher(mod);
                    }
                }
                this.startBackgroundScheduledLoader(bgscheduler);
            }
        }
    }

    /**
     * Class-level lock; the scheduler is created and filled with the default background modules
     * only once per class.
     */
    private synchronized static void initBgscheduler() {
        if (bgscheduler == null) {
            bgscheduler = new Scheduler(true);
            Collection<String> mods = SketchModuleLoaderTask.getDefaultModulesLoadedBackground();
            for (String m : mods) {
                bgscheduler.put(m);
            }
        }
    }

    //start the loader only if it isn't already running
    private synchronized static void startBackgroundScheduledLoader(Scheduler schedule) {
        if ((bgloader == null) || (!bgloader.isAlive())) {
            bgloader = new ScheduledLoader(6000L, 1);
            bgloader.setScheduler(schedule);
            bgloader.start();
        }
    }

    private synchronized static void initPreloadscheduler() {
        if (preschedule == null) {
            preschedule = new Scheduler();
        }
    }

    private synchronized static void startPreLoader() {
        if ((preloader == null) || (!preloader.isAlive())) {
            preloader = new ScheduledLoader();
            preloader.setScheduler(preschedule);
            preloader.start();
        }
    }

    public void startPreload() {
        String s = getParameter("preload");

        if (s != null) {
            initPreloadscheduler();
            // preload is a comma-separated list of module nicknames, each mapped to a module name
            // before queuing.
            StringTokenizer stk = new StringTokenizer(s, ",");
            while (stk.hasMoreTokens()) {
                String token = stk.nextToken();
                String nickname = SketchModuleLoaderTask.getModuleByNickname(token);
                preschedule.put(nickname);
            }
            startPreLoader();
        }
    }

    @Override
    public void closeWindows() {
        setPeriodicSystemVisible(false);
        super.closeWindows();
    }

    //Message dialogs

    /**
     * Shows the transfer dialog message.
     */
    private int showConfirmTransferDialog() {
        // Unless confirmTransfer was set to true, the transfer proceeds as if the user answered
        // yes.
        if (!showTransferDialog) {
            return JOptionPane.YES_OPTION; // show no dialog
        }
        return JOptionPane.showConfirmDialog(
                this,
                RESOURCES.getString("transferQuestion"),
                RESOURCES.getString("transferQuestionTitle"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
    }

    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }

    public boolean isConfirmExit() {
        return confirmExit;
    }
}
