/*
 * Manages the template sets of one sketch panel. It keeps their settings in a Properties table,
 * loaded from the user's marvin.templates.properties dotfile over built-in defaults, and rewrites
 * that file after each change. Set data lives in TemplateLibrary.getInstance(), which this class
 * fills, reorders and edits. init() must run before the setters, because templateProperties and
 * templatePresentationModel stay null until then; getTemplatePresentationModel() and
 * setProperties(Properties) call it themselves. Toolbar contents are rebuilt on a background
 * thread by a ToolBarActionValidator, and the molecules used for 2D cleaning are cached until the
 * clean-2D set list changes.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.swing.modules.TemplateLibraryManagerDialogImpl;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Each setter that changes a stored setting writes the new value into templateProperties and then
 * calls saveTemplateSettings. Calls that change which sets appear on the toolbar end with
 * setToolbarTemplateActions.
 */
public class TemplateHandler {
    
    /**
     * The behaviour codes 0, 1 and 2 are the only values that setTemplateSetBehaviour accepts.
     * init() picks 1 or 2 when the template.2d or template.3d parameter is present.
     */
    public static final int AS_DEFINED = 0;

    public static final int PERFORM_2D_CLEAN = 1;

    public static final int PERFORM_3D_CLEAN = 2;
    
    /**
     * Also the loop bound in setProperties(), which reads tmpls0 through tmpls127 and ttmpls0
     * through ttmpls127, so the tmpls128 My Templates key never goes through the ordinary
     * set-parameter path there.
     */
    public static final int MYTEMPLATES_GROUP_INDEX = 128;
    
    /**
     * Evaluates to "tmpls128".
     */
    public static final String MYTEMPLATES_KEY = "tmpls" + String.valueOf(MYTEMPLATES_GROUP_INDEX);
    
    /**
     * Marker that may open the My Templates parameter value; initTemplatePresentationModel and
     * setProperties(Properties) strip it before passing the rest to the library.
     */
    public static final String DEFAULT_MY_TEMPLATES_VALUE = "*My Templates*";
    
    /**
     * Static, so it applies to every handler. This class only ever sets it to false, when the
     * isMyTemplatesEnabled parameter is "false", and the My Templates methods then return without
     * doing anything.
     */
    public static boolean myTemplatesEnabled = true;
    
    private TemplatePresentationModel templatePresentationModel;

    private SketchPanel sketchPanel;

    private TemplateToolBar templateToolBar;

    private TemplateLibraryManagerDialogImpl templateLibraryManager;

    /**
     * Null until init runs, and init uses that null as its once-only guard. Keys have the form
     * "<set name>.<field>", for example .name, .location, .dictionary, .toolbar, .index, .clean2D
     * and .behaviour. Nested sets use "<parent>.extratoolbar.<child>" and
     * "<parent>.extraclean2D.<child>".
     */
    private Properties templateProperties;

    /**
     * Set by the first ttmpls parameter, so the reset of every set's toolbar flag happens only
     * once.
     */
    private boolean manualToolbarSetting;

    private boolean toolBarCustomizationEnabled;

    private int defaultTemplateBehavior;

    private int templateLabelSize;

    /**
     * Sets whose templates feed getClean2DTemplates. clean2DMolecules caches the result, and
     * clean2DUpdateNeeded tells it to rebuild.
     */
    private ArrayList<TemplateSet> clean2DTemplates;

    private Molecule[] clean2DMolecules;

    private boolean clean2DUpdateNeeded;
    
    /**
     * Passed to every template library dialog created in setTemplateLibraryManagerVisible.
     */
    private TemplateSelection lastSelection;

    public TemplateHandler(SketchPanel sketchPanel) {
        this.templatePresentationModel = null;
        this.manualToolbarSetting = false;
        this.toolBarCustomizationEnabled = true;
        this.defaultTemplateBehavior = 0;
        this.templateLabelSize = 100;
        this.clean2DTemplates = new ArrayList<TemplateSet>();
        this.clean2DMolecules = null;
        this.clean2DUpdateNeeded = true;
        this.lastSelection = new TemplateSelection();
        this.sketchPanel = sketchPanel;
    }

    /**
     * The order matters. initTemplateSets creates templateProperties, which initTemplateSettings
     * reads, and the presentation model must exist first because initTemplateSettings stores the
     * maximum counts in it. The template.2d and template.3d parameters override any saved
     * "behavior" value, and 2D wins when both are given.
     */
    public void init() {
        if (this.templateProperties == null) {
            this.templatePresentationModel = new TemplatePresentationModel(this.sketchPanel);
            this.initTemplateSets(true);
            this.initTemplateSettings();
            this.initTemplatePresentationModel();
            if (this.sketchPanel.getParameter("template.2d") != null) {
                this.defaultTemplateBehavior = 1;
            }
            else if (this.sketchPanel.getParameter("template.3d") != null) {
                this.defaultTemplateBehavior = 2;
            }
        }
    }

    public int getDefaultTemplateBehavior() {
        return this.defaultTemplateBehavior;
    }

    /**
     * Applies the behaviour to every set in the library at call time. A set added later takes its
     * behaviour from its own .behaviour key, as read in initTemplateSets or written in
     * addTemplateSet.
     */
    public void setDefaultTemplateBehavior(final int defaultTemplateBehavior) {
        this.defaultTemplateBehavior = defaultTemplateBehavior;
        this.templateProperties.setProperty("behavior", Integer.toString(defaultTemplateBehavior));
        this.saveTemplateSettings();
        final TemplateLibrary lib = TemplateLibrary.getInstance();
        final Iterator<TemplateSet> it = lib.getTemplateSets().iterator();
        while (it.hasNext()) {
            it.next().setBehaviour(defaultTemplateBehavior);
        }
    }

    public int getTemplateLabelSize() {
        return this.templateLabelSize;
    }

    public void setTemplateLabelSize(final int templateLabelSize) {
        this.templateLabelSize = templateLabelSize;
        // With the library manager dialog not open, the size is passed to it when it next opens.
        if (this.templateLibraryManager != null) {
            this.templateLibraryManager.setTemplateLabelSize(templateLabelSize);
        }
        this.templateProperties.setProperty("labelSize", new StringBuilder().append(templateLabelSize).toString());
        this.saveTemplateSettings();
    }

    /**
     * Needs init() to have run, since both the presentation model and templateProperties are used.
     */
    public void setMaxTemplateCount(final int maxTemplateCount) {
        this.templatePresentationModel.setMaxTemplateCount(maxTemplateCount);
        this.templateProperties.setProperty("maxTemplateCount", new StringBuilder().append(maxTemplateCount).toString());
        this.saveTemplateSettings();
    }

    public void setMaxToolBarActionCount(final int maxToolBarActionCount) {
        this.templatePresentationModel.setMaxToolBarActionCount(maxToolBarActionCount);
        this.templateProperties.setProperty("maxToolbarTemplateCount", new StringBuilder().append(maxToolBarActionCount).toString());
        this.saveTemplateSettings();
    }

    private int getIndex(final TemplateSet templateSet) {
        final TemplateLibrary library = TemplateLibrary.getInstance();
        return library.getTemplateSetLocationIndex(templateSet);
    }

    /**
     * Returns false for the first set (index 0 or below). It also returns false for a set nested
     * inside another location, whose location name differs from the set's own name. The indices
     * are read from both locations after replaceTemplateSets, so the saved .index values are the
     * positions each reports after the swap. For example, moving the set at index 3 swaps it with
     * the one at 2.
     */
    public boolean moveTemplateSetUp(final TemplateSet templateSet) {
        final TemplateLibrary library = TemplateLibrary.getInstance();
        final int i = this.getIndex(templateSet);
        final TemplateSetLocation tloc1 = library.getTemplateSetLocation(templateSet);
        if (i <= 0 || !tloc1.getName().equals(templateSet.getName())) {
            return false;
        }
        final TemplateSetLocation tloc2 = library.getTemplateSetLocation(i - 1);
        library.replaceTemplateSets(i, i - 1);
        this.templateProperties.setProperty(String.valueOf(tloc1.getName()) + ".index", new StringBuilder().append(tloc1.getIndex()).toString());
        this.templateProperties.setProperty(String.valueOf(tloc2.getName()) + ".index", new StringBuilder().append(tloc2.getIndex()).toString());
        this.saveTemplateSettings();
        this.setToolbarTemplateActions();
        return true;
    }

    /**
     * Mirror of moveTemplateSetUp. It refuses the last position, count - 1, instead of the first.
     */
    public boolean moveTemplateSetDown(final TemplateSet templateSet) {
        final TemplateLibrary library = TemplateLibrary.getInstance();
        final int i = this.getIndex(templateSet);
        final TemplateSetLocation tloc1 = library.getTemplateSetLocation(templateSet);
        if (i == library.getTemplateSetCount() - 1 || !tloc1.getName().equals(templateSet.getName())) {
            return false;
        }
        final TemplateSetLocation tloc2 = library.getTemplateSetLocation(i + 1);
        library.replaceTemplateSets(i, i + 1);
        this.templateProperties.setProperty(String.valueOf(tloc1.getName()) + ".index", new StringBuilder().append(tloc1.getIndex()).toString());
        this.templateProperties.setProperty(String.valueOf(tloc2.getName()) + ".index", new StringBuilder().append(tloc2.getIndex()).toString());
        this.saveTemplateSettings();
        this.setToolbarTemplateActions();
        return true;
    }

    /**
     * Values other than 0, 1 or 2 are dropped without a message. Only the stored property changes;
     * the TemplateSet object in the library is not touched here.
     */
    public void setTemplateSetBehaviour(final String setName, final int behaviour) {
        if (behaviour != 0 && behaviour != 1 && behaviour != 2) {
            return;
        }
        this.templateProperties.setProperty(String.valueOf(setName) + ".behaviour", Integer.toString(behaviour));
        this.saveTemplateSettings();
    }

    /**
     * Each flagged set contributes at most getMaxTemplateCount() templates, and the combined list
     * is sorted by falling atom count. For example, templates of 6, 10 and 3 atoms give molecules
     * in the order 10, 6, 3. The returned array is a clone, so callers cannot reorder the cache,
     * but its Molecule elements are the cached objects.
     */
    public Molecule[] getClean2DTemplates() {
        if (this.clean2DUpdateNeeded) {
            final ArrayList<Template> templates = new ArrayList<Template>();
            final Iterator<TemplateSet> it = this.clean2DTemplates.iterator();
            while (it.hasNext()) {
                final TemplateSet ts = it.next();
                templates.addAll(ts.getTemplates(this.templatePresentationModel.getMaxTemplateCount()));
            }
            Collections.sort(templates, new Clean2DTemplateComparator());
            this.clean2DMolecules = new Molecule[templates.size()];
            int i = 0;
            final Iterator<Template> i2 = templates.iterator();
            while (i2.hasNext()) {
                final Template t = i2.next();
                this.clean2DMolecules[i++] = t.getMolecule();
            }
            this.clean2DUpdateNeeded = false;
        }
        return this.clean2DMolecules.clone();
    }

    /**
     * containsKey and get look only at the Properties' own entries, not its defaults, so these
     * four settings come only from the user file. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException out of init().
     */
    private void initTemplateSettings() {
        if (this.templateProperties.containsKey("labelSize")) {
            this.templateLabelSize = Integer.parseInt(this.templateProperties.get("labelSize").toString());
        }
        if (this.templateProperties.containsKey("behavior")) {
            this.defaultTemplateBehavior = Integer.parseInt(this.templateProperties.get("behavior").toString());
        }
        if (this.templateProperties.containsKey("maxTemplateCount")) {
            this.templatePresentationModel.setMaxTemplateCount(Integer.parseInt(this.templateProperties.get("maxTemplateCount").toString()));
        }
        if (this.templateProperties.containsKey("maxToolbarTemplateCount")) {
            this.templatePresentationModel.setMaxToolBarActionCount(Integer.parseInt(this.templateProperties.get("maxToolbarTemplateCount").toString()));
        }
    }

    /**
     * Builds a fresh Properties over the defaults, so the previous table and any unsaved edits are
     * replaced. An IOException while loading is ignored, which leaves only the defaults. The user
     * file is skipped entirely when userPropertiesAllowed is false, as in reinit().
     */
    private void initTemplateSets(final boolean userPropertiesAllowed) {
        this.templateProperties = new Properties(getDefaultTemplateSets());
        if (userPropertiesAllowed) {
            try {
                final InputStream is = DotfileUtil.open("marvin.templates.properties");
                this.templateProperties.load(is);
            }
            catch (IOException ex) {}
        }
        // stringPropertyNames returns an unmodifiable snapshot that includes default keys; it is
        // copied, so removing a key affects only this loop and leaves the stored properties
        // unchanged.
        final Set<String> keys = new HashSet<String>(this.templateProperties.stringPropertyNames());
        // Dropping "My Templates.name" from the key copy means the loop below never creates that
        // set.
        final String s = this.sketchPanel.getParameter("isMyTemplatesEnabled");
        if (s != null && s.equals("false")) {
        	keys.remove("My Templates.name");
        	myTemplatesEnabled = false;
        }
        final Iterator<String> i = keys.iterator();
        // Holds the library's monitor across adding all sets, sorting them and building the
        // clean-2D list.
        synchronized (TemplateLibrary.getInstance()) {
            while (i.hasNext()) {
                String key = i.next();
                // Each key ending in ".name" defines one set. For example, "Rings.name" gives the
                // prefix "Rings", and its location, index, dictionary and behaviour are read from
                // "Rings.location" and so on.
                if (key.endsWith(".name")) {
                    final String name = this.templateProperties.getProperty(key);
                    key = key.substring(0, key.length() - ".name".length());
                    String path = this.templateProperties.getProperty(String.valueOf(key) + ".location");
                    if (path == null) {
                        path = "";
                    }
                    final String index = this.templateProperties.getProperty(String.valueOf(key) + ".index");
                    String dictionary = this.templateProperties.getProperty(String.valueOf(key) + ".dictionary");
                    if (dictionary == null) {
                        dictionary = "";
                    }
                    // When both a dictionary and a location are present, the dictionary wins: the
                    // location is cleared in the properties and passed on as empty.
                    if (!dictionary.isEmpty() && !path.isEmpty()) {
                        this.templateProperties.setProperty(String.valueOf(key) + ".location", "");
                        path = "";
                    }
                    int behaviour = 0;
                    // A missing or non-numeric .behaviour value makes parseInt throw
                    // NumberFormatException, which leaves behaviour at 0.
                    try {
                        behaviour = Integer.parseInt(this.templateProperties.getProperty(String.valueOf(key) + ".behaviour"));
                    }
                    catch (NumberFormatException ex2) {}
                    // A missing .index becomes -1. A present but non-numeric one throws out of
                    // this method.
                    final int idx = (index == null) ? -1 : Integer.parseInt(index);
                    TemplateLibrary.getInstance().addCustomTemplateSet(name, path, dictionary, idx, behaviour);
                }
            }
            // Sorting runs after all sets are added, so the stored indices are applied together.
            TemplateLibrary.getInstance().sortTemplateSets();
            this.initClean2DTemplates();
        }
    }

    private static Properties getDefaultTemplateSets() {
            return new DefaultTemplateProperties();
    }

    public TemplateToolBar getTemplateToolBar() {
        return this.templateToolBar;
    }

    public TemplateDisplayOption getToolBarDisplayOptions() {
        return this.templateToolBar.getDisplayOptions();
    }

    public AbstractDialog getTemplateLibraryManager() {
        return this.templateLibraryManager;
    }
    
    public boolean isTemplateLibraryManagerVisible() {
        return this.templateLibraryManager != null && this.templateLibraryManager.isVisible();
    }

    /**
     * The dialog factory is loaded as a module each time. When it cannot be loaded, nothing opens
     * and the previous dialog reference is kept. Each opening builds a new dialog with the current
     * label size and lastSelection. Closing calls close on the current dialog and drops the
     * reference, so isTemplateLibraryManagerVisible then reports false.
     */
    public void setTemplateLibraryManagerVisible(final boolean templateWindowVisible) {
        if (templateWindowVisible) {
            final TemplateDialogFactory templateDialogFactory = (TemplateDialogFactory) MarvinModule.load("sketch.swing.TemplateDialogFactoryImpl", this.sketchPanel);
            final boolean templateDialogFactoryIsPresent = templateDialogFactory != null;
            if (templateDialogFactoryIsPresent) {
                templateDialogFactory.setSketchPanel(this.sketchPanel);
                this.templateLibraryManager = templateDialogFactory.createTemplateLibraryDialog(this.lastSelection);
                this.templateLibraryManager.setTemplateLabelSize(this.templateLabelSize);
                this.templateLibraryManager.open();
            }
        }
        else {
            this.templateLibraryManager.close();
            this.templateLibraryManager = null;
        }
    }

    /**
     * User abbreviation groups are refreshed only when the added molecule carries an abbreviation.
     */
    public void addToMyTemplates(final Molecule m) {
		if (!myTemplatesEnabled)
			return;
        final TemplateLibrary templateLibrary = TemplateLibrary.getInstance();
        templateLibrary.addToMyTemplates(m);
        this.setToolbarTemplateActions();
        if (Template.getAbbreviation(m) != null) {
            this.setUserAbbreviations();
        }
    }

    /**
     * The user abbreviation group is removed by the template's abbreviation name, and only when it
     * has one.
     */
    public void removeMyTemplate(final Template t) {
    	if (!myTemplatesEnabled)
    		return;
        TemplateLibrary.getInstance().removeMyTemplate(t);
        this.setToolbarTemplateActions();
        String name;
        if ((name = Template.getAbbreviation(t.getMolecule())) != null) {
            this.sketchPanel.removeUsrAbbrevGroup(name);
        }
    }

    public void resetMyTemplates() {
    	if (!myTemplatesEnabled)
    		return;
        TemplateLibrary.getInstance().resetMyTemplates();
        this.setToolbarTemplateActions();
        this.setUserAbbreviations();
    }

    /**
     * Lazily runs init() so callers can get the model before init has been called explicitly.
     */
    public TemplatePresentationModel getTemplatePresentationModel() {
        if (this.templatePresentationModel == null) {
            this.init();
        }
        return this.templatePresentationModel;
    }

    /**
     * Clears the toolbar templates at once. They come back only when the background validation
     * started below has finished.
     */
    private void setToolbarTemplateActions() {
        this.templatePresentationModel.clearToolbarTemplates();
        this.validateToolbarActions();
    }

    private void validateToolbarActions() {
        // A new thread is started on each call. The validator reads the library, the presentation
        // model and templateProperties from that thread.
        final Thread myThread = new Thread(new Runnable() {
            public void run() {
                final TemplateLibrary templateLibrary = TemplateLibrary.getInstance();
                final ToolBarActionValidator toolBarActionValidator = new ToolBarActionValidator(templateLibrary, TemplateHandler.this.templatePresentationModel, TemplateHandler.this.templateProperties);
                toolBarActionValidator.validate();
            }
        });
        // 5 is Thread.NORM_PRIORITY.
        myThread.setPriority(5);
        myThread.start();
    }

    /**
     * Works on a clone so the "Extra Templates" keys, which come from the xtmpls parameter, stay
     * in memory but are not written to the file. Properties.store writes only the table's own
     * entries, not its defaults. An IOException is ignored, so a failed save goes unreported.
     */
    private void saveTemplateSettings() {
        try {
            final Properties props = (Properties)this.templateProperties.clone();
            props.remove("Extra Templates.name");
            props.remove("Extra Templates.location");
            props.remove("Extra Templates.toolbar");
            props.remove("Extra Templates.index");
            props.store(DotfileUtil.create("marvin.templates.properties"), "Marvin Templates");
        }
        catch (IOException ex) {}
    }

    /**
     * The toolbar listens both to the presentation model and to property changes of the GUI
     * module. For the My Templates parameter, the value is stripped of its marker and a null
     * becomes "". A value equal to the bundled custom.t resource path is also treated as "" before
     * it reaches the library.
     */
    private void initTemplatePresentationModel() {
        final TemplateLibrary templateLibrary = TemplateLibrary.getInstance();
        this.templateToolBar = new TemplateToolBar(this.sketchPanel);
        this.templatePresentationModel.addListener(this.templateToolBar);
        this.templateToolBar.setName("Advanced Templates");
        this.sketchPanel.getGUIModule().addCustomToolBar("mytemplates", this.templateToolBar);
        this.sketchPanel.getGUIModule().addPropertyChangeListener(this.templateToolBar);
        String myTemplates = this.sketchPanel.getParameter(MYTEMPLATES_KEY);
        if (myTemplates != null && myTemplates.startsWith(DEFAULT_MY_TEMPLATES_VALUE)) {
            myTemplates = myTemplates.substring(DEFAULT_MY_TEMPLATES_VALUE.length());
        }
        if (myTemplates == null) {
            myTemplates = "";
        }
        if (myTemplates.equals("beldetia/marvin/templates/custom.t")) {
            myTemplates = "";
        }
        templateLibrary.setMyTemplatesProperty(myTemplates);
    }

    /**
     * A top-level set uses its ".toolbar" flag, and a missing flag parses as false. A nested set
     * is visible only if "<parent>.extratoolbar.<child>" holds the child's current location. For
     * example, "Rings.extratoolbar.Small" must equal Small's location.
     */
    public boolean isTemplateSetVisibleOnToolbar(final TemplateSet set) {
        if (set == null) {
            return false;
        }
        final TemplateLibrary lib = TemplateLibrary.getInstance();
        final TemplateSetLocation templateSetLocation = lib.getTemplateSetLocation(set);
        if (templateSetLocation.getName().equals(set.getName())) {
            return Boolean.parseBoolean(this.templateProperties.getProperty(String.valueOf(set.getName()) + ".toolbar"));
        }
        final String s = this.templateProperties.getProperty(String.valueOf(templateSetLocation.getName()) + ".extratoolbar." + set.getName());
        return s != null && s.equals(set.getLocation());
    }

    /**
     * Keeps the set's current clean-2D flag and changes only the toolbar setting.
     */
    private boolean setTemplateProperties(final TemplateSet set, final boolean displayOnToolBar) {
        return this.setTemplateProperties(set, displayOnToolBar, this.isClean2DTemplates(set));
    }

    /**
     * Returns false, with nothing written, when the library has no location for the set. A
     * top-level set gets its full record rewritten from the location and the set. A nested set
     * only gets its two extra keys, which are added when the flag is true and removed when it is
     * false.
     */
    private boolean setTemplateProperties(final TemplateSet set, final boolean displayOnToolBar, final boolean clean2DTemplates) {
        final TemplateLibrary lib = TemplateLibrary.getInstance();
        final TemplateSetLocation templateSetLocation = lib.getTemplateSetLocation(set);
        if (templateSetLocation == null) {
            return false;
        }
        final String s = templateSetLocation.getName();
        if (templateSetLocation.getName().equals(set.getName())) {
            this.templateProperties.setProperty(String.valueOf(s) + ".name", s);
            this.templateProperties.setProperty(String.valueOf(s) + ".location", templateSetLocation.getLocation());
            this.templateProperties.setProperty(String.valueOf(s) + ".dictionary", templateSetLocation.getDictionary());
            this.templateProperties.setProperty(String.valueOf(s) + ".toolbar", Boolean.toString(displayOnToolBar));
            this.templateProperties.setProperty(String.valueOf(s) + ".index", new StringBuilder().append(templateSetLocation.getIndex()).toString());
            this.templateProperties.setProperty(String.valueOf(s) + ".clean2D", Boolean.toString(clean2DTemplates));
            this.templateProperties.setProperty(String.valueOf(s) + ".behaviour", Integer.toString(set.getBehaviour()));
        }
        else {
            if (displayOnToolBar) {
                this.templateProperties.setProperty(String.valueOf(s) + ".extratoolbar." + set.getName(), set.getLocation());
            }
            else {
                this.templateProperties.remove(String.valueOf(s) + ".extratoolbar." + set.getName());
            }
            if (clean2DTemplates) {
                this.templateProperties.setProperty(String.valueOf(s) + ".extraclean2D." + set.getName(), set.getLocation());
            }
            else {
                this.templateProperties.remove(String.valueOf(s) + ".extraclean2D." + set.getName());
            }
        }
        return true;
    }

    /**
     * The toolbar is rebuilt even when the library has no location for the set and nothing was
     * written.
     */
    public void setTemplateSetVisibleOnToolbar(final TemplateSet set, final boolean b, final boolean save) {
        if (this.setTemplateProperties(set, b)) {
            if (save) {
                this.saveTemplateSettings();
            }
        }
        this.setToolbarTemplateActions();
    }

    public boolean isClean2DTemplates(final TemplateSet set) {
        if (set == null) {
            return false;
        }
        final TemplateLibrary lib = TemplateLibrary.getInstance();
        final TemplateSetLocation templateSetLocation = lib.getTemplateSetLocation(set);
        if (templateSetLocation.getName().equals(set.getName())) {
            return Boolean.parseBoolean(this.templateProperties.getProperty(String.valueOf(set.getName()) + ".clean2D"));
        }
        final String s = this.templateProperties.getProperty(String.valueOf(templateSetLocation.getName()) + ".extraclean2D." + set.getName());
        return s != null && s.equals(set.getLocation());
    }

    /**
     * The properties are saved only when the set has a location, but the in-memory list changes
     * either way. The list is an ArrayList, so a repeated true adds the set again, and false
     * removes one occurrence. The flag makes the next getClean2DTemplates rebuild.
     */
    public void setClean2DTemplates(final TemplateSet set, final boolean b) {
        if (this.setTemplateProperties(set, this.isTemplateSetVisibleOnToolbar(set), b)) {
            this.saveTemplateSettings();
        }
        if (b) {
            this.clean2DTemplates.add(set);
        }
        else {
            this.clean2DTemplates.remove(set);
        }
        this.clean2DUpdateNeeded = true;
    }

    private void initClean2DTemplates() {
        final ArrayList<TemplateSet> sets = TemplateLibrary.getInstance().getTemplateSets();
        final Set<String> keys = this.templateProperties.stringPropertyNames();
        this.initClean2DTemplates(sets, keys);
        this.clean2DUpdateNeeded = true;
    }

    /**
     * Walks the set tree depth-first through getTemplateSets(). A top-level set is added when its
     * ".clean2D" key is true. A nested set is added when its "extraclean2D" key exists; the stored
     * location is used to look the child up in its parent set.
     */
    private void initClean2DTemplates(final ArrayList<TemplateSet> sets, final Set<String> keys) {
        final Iterator<TemplateSet> it = sets.iterator();
        while (it.hasNext()) {
            final TemplateSet set = it.next();
            final TemplateSet parentSet = TemplateLibrary.getInstance().getTemplateSetLocation(set).getTemplateSet();
            if (parentSet.getName().equals(set.getName())) {
                final String key = String.valueOf(set.getName()) + ".clean2D";
                if (keys != null && keys.contains(key) && Boolean.parseBoolean(this.templateProperties.getProperty(key))) {
                    this.clean2DTemplates.add(set);
                }
            }
            else {
                final String key = String.valueOf(parentSet.getName()) + ".extraclean2D." + set.getName();
                if (keys != null && keys.contains(key)) {
                    final String identifier = this.templateProperties.getProperty(key);
                    this.clean2DTemplates.add(parentSet.getTemplateSet(identifier));
                }
            }
            this.initClean2DTemplates(set.getTemplateSets(), keys);
        }
    }

    public void reloadTemplateSet(final TemplateSet set) {
        final TemplateLibrary library = TemplateLibrary.getInstance();
        library.refreshTemplates(set);
    }

    private void setUserAbbreviations() {
        final Molecule[] molecules = this.getMoleculesWithAbbreviations();
        this.sketchPanel.setUsrAbbrevGroups(molecules);
    }

    /**
     * My Templates contributes at most getMaxTemplateCount() templates. When it has none, the
     * empty list is passed back to the library through setMyTemplates(templates, true). The
     * "Homology Groups" set contributes all its templates, with no limit. From both sources, only
     * templates with a left abbreviation give molecules.
     */
    public Molecule[] getMoleculesWithAbbreviations() {
        final TemplateLibrary templateLibrary = TemplateLibrary.getInstance();
        final TemplateSet myTemplates = templateLibrary.getMyTemplates();
        final ArrayList<Molecule> abbrevMols = new ArrayList<Molecule>();
        final boolean myTemplatesPresent = myTemplates != null;
        if (myTemplatesPresent) {
            final int maxTemplateCount = this.templatePresentationModel.getMaxTemplateCount();
            final ArrayList<Template> templates = myTemplates.getTemplates(maxTemplateCount);
            final boolean templatesArePresent = !templates.isEmpty();
            if (!templatesArePresent) {
                templateLibrary.setMyTemplates(templates, true);
            }
            abbrevMols.addAll(this.getMoleculesFromTemplates(templates));
        }
        final TemplateSetLocation homologyGroupsLocation = templateLibrary.getTemplateSetLocation("Homology Groups");
        final boolean homologyGroupsArePresent = homologyGroupsLocation != null;
        if (homologyGroupsArePresent) {
            final TemplateSet templateSet = homologyGroupsLocation.getTemplateSet();
            final ArrayList<Template> templates = templateSet.getTemplates();
            final ArrayList<Molecule> moleculesFromTemplates = this.getMoleculesFromTemplates(templates);
            abbrevMols.addAll(moleculesFromTemplates);
        }
        return abbrevMols.toArray(new Molecule[abbrevMols.size()]);
    }

    private ArrayList<Molecule> getMoleculesFromTemplates(final ArrayList<Template> templates) {
        final ArrayList<Molecule> templateMols = new ArrayList<Molecule>(templates.size());
        final Iterator<Template> i = templates.iterator();
        while (i.hasNext()) {
            final Template t = i.next();
            if (t.getLeftAbbreviation() != null) {
                templateMols.add(t.getMolecule());
            }
        }
        return templateMols;
    }

    /**
     * Empties the library and rebuilds it from the defaults alone. The user file is not read, and
     * earlier in-memory settings are replaced.
     */
    private void reinit() {
        TemplateLibrary.getInstance().clear();
        this.initTemplateSets(false);
    }

    /**
     * Needs init() to have run, because the presentation model is used at the end. The first tmpls
     * or ttmpls parameter found triggers reinit once, so parameter-defined sets replace those from
     * the user file. For the same number, the tmpls entry is applied before the ttmpls entry. The
     * xtmpls value gets "*Extra Templates*" put in front before tokenizing.
     */
    public void setProperties() {
        boolean parameterSet = false;
        for (int i = 0; i < MYTEMPLATES_GROUP_INDEX; ++i) {
            String prop = this.sketchPanel.getParameter("tmpls" + i);
            if (prop != null) {
                if (!parameterSet) {
                    parameterSet = true;
                    this.reinit();
                }
                this.setTemplateParameter("tmpls" + i, prop);
            }
            prop = this.sketchPanel.getParameter("ttmpls" + i);
            if (prop != null) {
                if (!parameterSet) {
                    parameterSet = true;
                    this.reinit();
                }
                this.setToolbarTemplateParameter("ttmpls" + i, prop);
            }
        }
        String s;
        if ((s = this.sketchPanel.getParameter("templateToolbarCustomizable")) != null) {
            this.setToolbarCustomizationEnabled(Boolean.valueOf(s));
        }
        if ((s = this.sketchPanel.getParameter("xtmpls")) != null) {
            this.setTemplateParameter("xtmpls", new StringBuilder().append("*Extra Templates*").append(s).toString());
        }
        this.templatePresentationModel.clearToolbarTemplates();
        this.validateToolbarActions();
        this.templatePresentationModel.setTemplateLibrary(TemplateLibrary.getInstance());
    }

    /**
     * Unlike the no-argument form, this does not call reinit, so entries are applied on top of the
     * current library. The keys come in Properties enumeration order, not in numeric order.
     */
    public void setProperties(final Properties p) {
        this.init();
        final Enumeration<?> e = p.propertyNames();
        final TemplateLibrary lib = TemplateLibrary.getInstance();
        while (e.hasMoreElements()) {
            final String key = (String)e.nextElement();
            final String value = p.getProperty(key);
            // This test must come before the "tmpls" prefix test, since "tmpls128" also starts
            // with "tmpls".
            if (key.equals(MYTEMPLATES_KEY)) {
                // The value may start with the "*My Templates*" marker; only the part after the
                // marker is passed on.
                final String v = value.startsWith(DEFAULT_MY_TEMPLATES_VALUE) ? value.substring(DEFAULT_MY_TEMPLATES_VALUE.length()) : value;
                lib.setMyTemplatesProperty(v);
            }
            else if (key.startsWith("tmpls")) {
                this.setTemplateParameter(key, value);
            }
            else if (key.startsWith("ttmpls")) {
                this.setToolbarTemplateParameter(key, value);
            }
            else if ("xtmpls".equals(key)) {
                this.setTemplateParameter(key, "*Extra Templates*" + value);
            }
            else {
                // Only keys starting with the lowercase form of the option name switch toolbar
                // customization; all other unknown keys are skipped.
                if (!key.startsWith(StringUtil.toLowerCase("templateToolbarCustomizable"))) {
                    continue;
                }
                this.setToolbarCustomizationEnabled(Boolean.valueOf(value));
            }
        }
    }

    /**
     * The value is split into name, path and optional dictionary tokens, and a missing dictionary
     * becomes "". The index comes from the parameter name, so "ttmpls2" addresses slot 2. On the
     * first ttmpls call every existing set's toolbar flag is set to false. After that only sets
     * named by ttmpls parameters are switched on.
     */
    public void setToolbarTemplateParameter(final String name, final String value) {
        final MStringTokenizer mst = new MStringTokenizer(value);
        String templateSetName = mst.nextToken();
        String path = mst.nextToken();
        String dictionary = mst.nextToken();
        if (dictionary == null) {
            dictionary = "";
        }
        final TemplateLibrary library = TemplateLibrary.getInstance();
        final int index = getTemplateSetIndex(name);
        TemplateSetLocation loc=null;
        if (index >= 0 && index < library.getTemplateSetCount()) {
            loc = library.getTemplateSetLocation(index);
        }
        // A non-blank path puts the set on the toolbar. The set is replaced when the path differs
        // from the current location, and added when the index is past the last set.
        boolean setToToolbar = path != null && !"".equals(path.trim()) && index >= 0;
        if (setToToolbar && (loc == null || !loc.getLocation().equals(path))) {
            library.setTemplateSet(index, templateSetName, path, dictionary);
        }
        if (!this.manualToolbarSetting) {
            this.manualToolbarSetting = true;
            for (int i = 0; i < library.getTemplateSetCount(); ++i) {
                this.setTemplateProperties(library.getTemplateSet(i), false);
            }
        }
        // getTemplateSet is called with the index even when it is outside the library, for example
        // for a ttmpls number above the set count.
        this.setTemplateProperties(library.getTemplateSet(index), setToToolbar);
    }

    /**
     * Same tokenizing and index lookup as setToolbarTemplateParameter, but the toolbar flags are
     * not touched.
     */
    public void setTemplateParameter(final String name, final String value) {
        final MStringTokenizer mst = new MStringTokenizer(value);
        String templateSetName = mst.nextToken();
        String path = mst.nextToken();
        String dictionary = mst.nextToken();
        if (dictionary == null) {
            dictionary = "";
        }
        final TemplateLibrary library = TemplateLibrary.getInstance();
        final int index = getTemplateSetIndex(name);
        TemplateSetLocation loc=null;
        if (index >= 0 && index < library.getTemplateSetCount()) {
            loc = library.getTemplateSetLocation(index);
        }
        // A blank path removes the set at that index, so an entry with only a name deletes the
        // slot; the same path as the current one leaves the set as it is. A path for an index past
        // the last set adds it.
        if (path != null && !"".equals(path.trim()) && index >= 0 && (loc == null || !loc.getLocation().equals(path))) {
            library.setTemplateSet(index, templateSetName, path, dictionary);
        }
        else if (loc!=null && (path == null || "".equals(path.trim()))) {
            library.removeTemplateSet(index);
        }
    }

    public boolean isToolBarCustomizationEnabled() {
        return this.toolBarCustomizationEnabled;
    }

    public void setToolbarCustomizationEnabled(boolean b) {
        this.toolBarCustomizationEnabled = b;
    }

    /**
     * "tmpls5" gives 5, and a non-numeric suffix throws NumberFormatException. "ttmpls" does not
     * start with "tmpls", so the two tests cannot clash. "xtmpls" reuses the index of an existing
     * "Extra Templates" set, or the set count to append one. Any other name also gets the set
     * count.
     */
    private static int getTemplateSetIndex(final String param) {
        if (param.startsWith("tmpls")) {
            return Integer.valueOf(param.substring("tmpls".length()));
        }
        if (param.startsWith("ttmpls")) {
            return Integer.valueOf(param.substring("ttmpls".length()));
        }
        if (param.equals("xtmpls")) {
            final TemplateSetLocation loc = TemplateLibrary.getInstance().getTemplateSetLocation("Extra Templates");
            return (loc == null) ? TemplateLibrary.getInstance().getTemplateSetCount() : loc.getIndex();
        }
        return TemplateLibrary.getInstance().getTemplateSetCount();
    }

    /**
     * checkExistingTemplateSets returns 0 both when there is no conflict and when the user agreed
     * to a replacement, because JOptionPane.YES_OPTION and OK_OPTION are both 0. Either way the
     * set is added. Index -1 is stored, and the library's sort then decides the position.
     */
    public void addTemplateSet(final String name, final String path) {
        if (this.checkExistingTemplateSets(path) != 0) {
            return;
        }
        TemplateLibrary.getInstance().addCustomTemplateSet(name, path, "", -1);
        TemplateLibrary.getInstance().sortTemplateSets();
        this.templateProperties.put(String.valueOf(name) + ".name", name);
        this.templateProperties.put(String.valueOf(name) + ".location", path);
        this.templateProperties.put(String.valueOf(name) + ".dictionary", "");
        this.templateProperties.put(String.valueOf(name) + ".toolbar", "false");
        this.templateProperties.put(String.valueOf(name) + ".index", "-1");
        this.templateProperties.put(String.valueOf(name) + ".behaviour", Integer.toString(this.getDefaultTemplateBehavior()));
        this.saveTemplateSettings();
    }
    
    /**
     * The path is normalised first, and the first set whose location overlaps it decides the
     * result. An existing set at or under the new path, for example "/a/b/c" when adding "/a/b",
     * prompts a replace and removes it on Yes. A new path under an existing location, for example
     * "/a/b" when "/a" exists, shows a warning and returns -1. Sets with a null location are
     * skipped.
     */
    private int checkExistingTemplateSets(final String filePath) {
		String path = filePath;
		path = TemplateSetLocation.getValidPath(path);
		final ArrayList<TemplateSet> templateSets = TemplateLibrary.getInstance().getTemplateSets();
		for (final TemplateSet set : templateSets) {
			if (set.getLocation() != null) {
				if (set.getLocation().startsWith(path)) {
					final int i = confirmReplaceTemplateSet(set, path);
					if (i == JOptionPane.YES_OPTION) {
						removeTemplateSet(set);
					}
					
					return i;
				} else if (path.startsWith(set.getLocation())) {
					notifyTemplateSetAlreadyExists(set);
					return -1;
				}
			}
		}
		return JOptionPane.OK_OPTION;
	}

	/**
	 * No, or closing the dialog, becomes -1, so the caller sees only 0 or -1. When no library
	 * manager dialog is open, the parent is null and JOptionPane uses its default frame.
	 */
	private int confirmReplaceTemplateSet(final TemplateSet set, final String path) {
		final int i = JOptionPane.showConfirmDialog(templateLibraryManager, 
				"The Library already contains a template set that resides under the selected location.\n" +
				"You need to remove it before you can add the new template set.\n\n" +
				"Do you wish to replace the template set located at '" + set.getLocation() + "' with the new template set located at '" + path + "'?", 
				"Confirm replace template set", JOptionPane.YES_NO_OPTION);
		return i == JOptionPane.YES_OPTION ? JOptionPane.YES_OPTION : -1;
	}

	private void notifyTemplateSetAlreadyExists(final TemplateSet set) {
		JOptionPane.showMessageDialog(templateLibraryManager, 
				"A template set named '" + set.getName() + "' containing the selected path already exists in the Library.", 
				"Cannot add template set", JOptionPane.WARNING_MESSAGE);
	}

    /**
     * Removes the set from the library and deletes its six main property keys, then saves the
     * file.
     */
    public synchronized void removeTemplateSet(final TemplateSet set) {
        TemplateLibrary.getInstance().removeTemplateSet(set);
        this.templateProperties.remove(String.valueOf(set.getName()) + ".name");
        this.templateProperties.remove(String.valueOf(set.getName()) + ".location");
        this.templateProperties.remove(String.valueOf(set.getName()) + ".dictionary");
        this.templateProperties.remove(String.valueOf(set.getName()) + ".toolbar");
        this.templateProperties.remove(String.valueOf(set.getName()) + ".index");
        this.templateProperties.remove(String.valueOf(set.getName()) + ".behaviour");
        this.saveTemplateSettings();
    }

    /**
     * Orders templates by atom count, largest first. For example, 10 atoms against 6 gives
     * compareTo 1, which is negated to -1, so the 10-atom template sorts first. Collections.sort
     * is stable, so templates with equal counts keep their set order.
     */
    private static class Clean2DTemplateComparator implements Comparator<Template>
    {
        public int compare(final Template o1, final Template o2) {
            final Integer a1 = o1.getMolecule().getAtomCount();
            final Integer a2 = o2.getMolecule().getAtomCount();
            return -1 * a1.compareTo(a2);
        }
    }
}
