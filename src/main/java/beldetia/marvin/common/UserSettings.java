/*
 * Keeps the program's settings in three java.util.Properties layers: defaults from the settings
 * builder, persistent values that save writes to the config file, and transient values that last
 * only for the session. Reads check the persistent layer first and then the transient one. Writes
 * go through storeProperty and setPropertyOn, which pick a layer and drop values equal to the
 * default; each setProperty overload then fires a PropertyChangeEvent to listeners added by
 * addOwner or addPropertyChangeListener. Typed accessors turn the stored strings into boolean,
 * int, double, Color, Font, File, Dimension or PageFormat values. Every constructor ends in init,
 * which moves a legacy key and may apply a named document style.
 */
package beldetia.marvin.common;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ColorParser;
import beldetia.common.util.ColorPrinter;
import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyle;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyleRepository;
import beldetia.util.DotfileUtil;
import beldetia.util.settings.SettingsBuilder;
import beldetia.util.settings.loader.PropertiesLoader;
import beldetia.util.settings.merger.PropertiesMerger;
import beldetia.util.settings.source.StreamSettingsSource;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class represents the user's settings.
 */
@PublicAPI
public class UserSettings {

    static final String APPLICATION_DEFAULT_SETTINGS_RESOURCE_NAME = "UserSettings.properties";

    /**
     * Type selectors for getPropertyMap and asProperties; PROPERTY_TYPE_ALL merges the default,
     * persistent and transient layers in that order, and any other string selects no layer and
     * gives an empty result.
     */
    public static final String PROPERTY_TYPE_TRANSIENT = "transient";
    public static final String PROPERTY_TYPE_PERSISTENT = "persistent";
    public static final String PROPERTY_TYPE_DEFAULT = "default";
    public static final String PROPERTY_TYPE_ALL = "all";
    /**
     * Upper bound that getValidRecentFileListSizeBasedOn clamps requested recent-file list sizes
     * to; for example, a request for 80 is stored as 50.
     */
    public static final int MAX_RECENT_FILE_LIST_SIZE = 50;
    public static final int MIN_RECENT_FILE_LIST_SIZE = 1;

    /**
     * Default config file name, used by the no-argument constructor and as the save target when no
     * other name was given.
     */
    public static final String MARVIN_CONFIG_DEFAULT_PATH = "marvin.properties";


    /**
     * Keys that are never written to the config file: they are removed from the persistent layer
     * after loading and again before every save, so a value stored under them lasts only until the
     * next save.
     */
    private static Collection<String> TRANSIENT_IDS = Collections.unmodifiableSet(
            new HashSet<String>(
                    Arrays.asList(
                            "aminoAcidBondColoringEnabled",
                            "atomMappingVisible",
                            "atomNumberingType",
                            "atomNumbersVisible",
                            "atomPropertiesVisible",
                            "buttonmenubar",
                            "confirmTransfer",
                            "customizationDirectory",
                            "customizationEnabled",
                            "dimension",
                            "imageScale",
                            "implicitH",
                            "isSketcher",
                            "lazyMenus",
                            "ligandErrorVisible",
                            "lonePairsVisible",
                            "maxScale",
                            "menubar",
                            "menuconfig",
                            "moreEnabled",
                            "noAntialias",
                            "noAtomSymbols3D",
                            "serializedMenuconfig",
                            "setColorScheme",
                            "shortcuts",
                            "symbols",
                            "toolbarFloatable",
                            "transferButtonVisible",
                            "transferSelection",
                            "useComponentActions",
                            "valencePropertyVisible",
                            "viewonly",
                            "circledChargeSize",
                            "circledChargeFont",
                            "chargeSize",
                            "chargeFont")));

    /**
     * Values from the builder's defaults; setPropertyOn compares each new value against this layer
     * and removes an override that matches it.
     */
    private Properties defaultProperties;
    /**
     * Last-modified time of the config file, recorded by the file-name constructor and carried
     * over by the copy constructor.
     */
    private long timeStamp;

    /**
     * Dispatches the change events fired by every setProperty overload and by the paths that call
     * them.
     */
    private PropertyChangeSupport propChangeSup = new PropertyChangeSupport(this);
    /**
     * Count of addOwner calls minus removeOwner calls; it is kept apart from listeners added
     * through addPropertyChangeListener.
     */
    private int ownerCount = 0;
    /**
     * Target of save(String); constructors other than the file-name one and the copy constructor
     * leave the default name here.
     */
    private String configFileName = MARVIN_CONFIG_DEFAULT_PATH;
    /**
     * Layer that save writes out and that getProperty consults first.
     */
    private Properties persistentProperties;
    /**
     * Session-only layer; getProperty reads it only when the persistent layer has no value for the
     * key.
     */
    private Properties transientProperties;

    /**
     * Equivalent of <code>new UserSettings("marvin.properties")</code>.
     */
    public UserSettings() {
        this(MARVIN_CONFIG_DEFAULT_PATH);
    }

    /**
     * Construct the settings from the given property file.
     * @param configFileName path of the property file you want to open.
     * @see Properties
     */
    public UserSettings(String configFileName) {
        // Loads the named resource through a builder with a properties loader and merger; the
        // delegated constructor does the actual loading and runs init.
        this(new SettingsBuilder()
             .addSettingsResourceName(configFileName)
             .forSettingsRequestorClass(UserSettings.class)
             .withLoader(new PropertiesLoader())
             .withMerger(new PropertiesMerger()));
        // Assigned after the delegated call because Java requires this(...) to come first, so init
        // has already run while the field still held the default name.
        this.configFileName = configFileName;
        // Recorded once here; nothing in this class updates it after a save.
        this.timeStamp = DotfileUtil.lastModified(configFileName);
    }

    /**
     * Reads settings from the given stream; configFileName stays at the default, so save(String)
     * writes to marvin.properties.
     */
    public UserSettings(InputStream input) {
        this(new SettingsBuilder()
             .forSettingsRequestorClass(UserSettings.class)
             .addSource(new StreamSettingsSource(input))
             .withLoader(new PropertiesLoader())
             .withMerger(new PropertiesMerger()));
    }

    /**
     * Order matters: defaults must exist before init, because setPropertyOn compares against them.
     * The transient layer must exist too, because getProperty falls back to it. init runs last
     * since it may call setProperty through the document-style path.
     */
    UserSettings(SettingsBuilder<Properties> builder) {
        defaultProperties = builder.buildDefaults();
        persistentProperties = builder.build();
        // Overwrites whatever the loaded file held for the two help keys, so these values always
        // win after construction.
        replaceHelpURLs(persistentProperties);
        // Drops transient-only keys that came from the file, so they start unset and can only be
        // set during the session.
        removeTransientProperties(persistentProperties);
        transientProperties = new Properties();
        init();
    }

    /**
     * Sets sketchHelp and viewHelp to fixed documentation URLs in the given layer.
     */
    private void replaceHelpURLs(Properties persistentProperties) {
    	persistentProperties.setProperty("sketchHelp", "https://docs.beldetia.com/display/docs/MarvinSketch");
		persistentProperties.setProperty("viewHelp", "https://docs.beldetia.com/display/docs/MarvinView");
	}

	/**
	 * Tolerates a null layer; otherwise removes each key in TRANSIENT_IDS and ignores keys that
	 * are absent.
	 */
	private static void removeTransientProperties(Properties props) {
        if (props == null) {
            return;
        }
        for (String id : TRANSIENT_IDS) {
            props.remove(id);
        }
    }

    /**
     * Copy constructor.
     */
    public UserSettings(UserSettings settings) {
        // Copies the source's defaults key by key into a new Properties, so changes to one
        // instance's defaults do not reach the other. The copy's persistent layer is chained to
        // those defaults, so getProperty on the copy falls back to them.
        this.configFileName = settings.configFileName;
        this.timeStamp = settings.timeStamp;
        defaultProperties = new Properties();
        for (String key : settings.defaultProperties.stringPropertyNames()) {
            defaultProperties.setProperty(key, settings.defaultProperties.getProperty(key));
        }
        persistentProperties = new Properties(defaultProperties);
        transientProperties = new Properties();
        // stringPropertyNames also lists keys that are visible only through a source's default
        // chain, so any such values become explicit entries in the copy.
        putAllProperties(settings.persistentProperties, persistentProperties);
        putAllProperties(settings.transientProperties, transientProperties);
        // init runs again for the copy, which can reapply the named document style and fire change
        // events.
        init();
    }

    /**
     * Copies only entries whose key and value are both Strings, since stringPropertyNames skips
     * any others.
     */
    private void putAllProperties(Properties from, Properties to) {
        for (String key : from.stringPropertyNames()) {
            to.setProperty(key, from.getProperty(key));
        }
    }

    public Map<String, String> getPropertyMap() {
        return getPropertyMap(PROPERTY_TYPE_ALL);
    }

    /**
     * Later layers overwrite earlier ones for the same key; for example, a default atomsize of 0.4
     * and a persistent atomsize of 0.5 give 0.5 in the map. type must be non-null, because equals
     * is called on it.
     */
    public Map<String, String> getPropertyMap(String type) {
        Map<String, String> map = new HashMap<String, String>();
        if (type.equals(PROPERTY_TYPE_DEFAULT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (String key : defaultProperties.stringPropertyNames()) {
                map.put(key, defaultProperties.getProperty(key));
            }
        }
        if (type.equals(PROPERTY_TYPE_PERSISTENT) || type.equals(PROPERTY_TYPE_ALL)) {
            // keySet lists only entries stored directly in the layer and not those reached through
            // a chained default list, while getProperty still resolves the value for each listed
            // key.
            for (Object s : persistentProperties.keySet()) {
                map.put(s.toString(), persistentProperties.getProperty(s.toString()));
            }
        }
        if (type.equals(PROPERTY_TYPE_TRANSIENT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object s : transientProperties.keySet()) {
                map.put(s.toString(), transientProperties.getProperty(s.toString()));
            }
        }
        return map;
    }

    /**
     * Same layering rules as getPropertyMap, but returns a Properties; setUpByDocumentStyle uses
     * this result to compare the current settings with a style.
     */
    public Properties asProperties(String type) {
        final Properties props = new Properties();

        if (type.equals(PROPERTY_TYPE_DEFAULT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (String key : defaultProperties.stringPropertyNames()) {
                props.put(key, defaultProperties.getProperty(key));
            }
        }
        if (type.equals(PROPERTY_TYPE_PERSISTENT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object s : persistentProperties.keySet()) {
                props.put(s.toString(), persistentProperties.getProperty(s.toString()));
            }
        }
        if (type.equals(PROPERTY_TYPE_TRANSIENT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object s : transientProperties.keySet()) {
                props.put(s.toString(), transientProperties.getProperty(s.toString()));
            }
        }
        return props;
    }

    /**
     * Save the properties in the file that matches
     * the file name passed to the constructor.
     * @param comment optional comment in the property file.
     */
    public void save(String comment) throws IOException {
        // Writes to the file name given at construction.
        save(configFileName, comment);
    }

    /**
     * Save the properties in the specified property file.
     * @param comment optional comment in the property file.
     */
    public void save(String fileName, String comment) throws IOException {
        saveImpl(fileName, comment);
    }

    /**
     * Removes transient-only keys from the in-memory persistent layer before writing, so they are
     * gone in memory after a save, not just in the file. Properties.store writes only the layer's
     * own entries, so neither the defaults nor the transient layer ever reaches the file.
     */
    private void saveImpl(String fileName, String comment)
            throws IOException {
        removeTransientProperties(persistentProperties);
        OutputStream os = DotfileUtil.create(fileName);
        persistentProperties.store(os, comment);
        os.close();
    }

    /**
     * Adds an object to the owners list. This must
     * be done for any object that uses this property set.
     */
    public synchronized void addOwner(PropertyChangeListener o) {
        // Registers the listener and bumps the count together; pair each call with removeOwner so
        // the count matches the registered owners.
        ownerCount++;
        propChangeSup.addPropertyChangeListener(o);
    }

    /**
     * Removes an object from the owners list.
     */
    public synchronized void removeOwner(PropertyChangeListener o) {
        // Decrements the count regardless of whether o was registered.
        ownerCount--;
        propChangeSup.removePropertyChangeListener(o);
    }

    /**
     * Returns the number of owners.
     */
    public synchronized int getOwnerCount() {
        return ownerCount;
    }
    /**
     * Registers a listener without affecting ownerCount.
     */
    public void addPropertyChangeListener(PropertyChangeListener l){
        propChangeSup.addPropertyChangeListener(l);
    }
    public void removePropertyChangeListener(PropertyChangeListener l){
        propChangeSup.removePropertyChangeListener(l);
    }

    /**
     * Reads the default layer only, ignoring any user override.
     */
    public String getDefaultProperty(String key) {
        return defaultProperties.getProperty(key);
    }
    /**
     * Returns null when neither layer has the key. When the persistent layer is chained to the
     * defaults, as it is in a copy, the default is returned before the transient layer is
     * consulted.
     */
    public String getProperty(String key) {
        String s = persistentProperties.getProperty(key);
        return (s != null) ? s : transientProperties.getProperty(key);
    }
    /**
     * Stores into the persistent layer.
     */
    public void setProperty(String key, String value) {
        setProperty(key, value, true);
    }

    /**
     * The old value is read before storing so the event carries both values; PropertyChangeSupport
     * fires nothing when the old and new values are equal and non-null.
     */
    public void setProperty(String key, String value, boolean isPersistent) {
        String oldValue = getProperty(key);
        storeProperty(key, value, isPersistent);
        propChangeSup.firePropertyChange(key, oldValue, value);
    }
    /**
     * An absent key, or any text other than "true" in any case, reads as false.
     */
    private boolean getBoolProperty(String key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    /**
     * atomFont takes its size from atomFontSize; any other font key gets a plain font of size 10
     * built from the stored family name.
     */
    private Font getFontProperty(String key) {
        if ("atomFont".equals(key)) {
            return getAtomFont();
        } else {
            final String family = getProperty(key);
            return createFont(family, Font.PLAIN, 10);
        }
    }

    /**
     * Only the family name is stored under the key, so the style and size of value are not kept by
     * this overload.
     */
    private void setProperty(String key, Font value) {
        Font oldValue = getFontProperty(key);
        storeProperty(key, value.getFamily(), true);
        propChangeSup.firePropertyChange(key, oldValue, value);
    }

    /**
     * Throws when the key is absent or its text is not a number, so callers rely on a default
     * being present.
     */
    private double getDoubleProperty(String key) {
        return Double.parseDouble(getProperty(key));
    }

    /**
     * The old value is null when the key is absent, so the first assignment always fires an event.
     */
    private void setProperty(String key, double value) {
        Double oldValue = (getProperty(key) != null) ? Double.valueOf(getProperty(key)) : null;
        storeProperty(key, Double.toString(value), true);
        propChangeSup.firePropertyChange(key, oldValue, value);
    }

    /**
     * Throws NumberFormatException when the key is absent or not an integer.
     */
    private int getIntProperty(String key) {
        return Integer.parseInt(getProperty(key));
    }

    private void setProperty(String key, int value) {
        Integer oldValue = (getProperty(key) != null) ? getIntProperty(key) : null;
        storeProperty(key, Integer.toString(value), true);
        propChangeSup.firePropertyChange(key, oldValue, Integer.valueOf(value));
    }

    private void setProperty(String key, Color value) {
        setProperty(key, value, true);
    }

    /**
     * Stored as the ColorPrinter text form and read back through ColorParser in getColorProperty.
     */
    private void setProperty(String key, Color value, boolean isPersistent) {
        Color oldValue = getColorProperty(key);
        storeProperty(key, ColorPrinter.toString(value), isPersistent);
        propChangeSup.firePropertyChange(key, oldValue, value);
    }

    private Color getColorProperty(String key) {
        return ColorParser.parseColor(getProperty(key));
    }

    /**
     * An absent key reads as false, so setting false on a missing key fires no event, because both
     * values are Boolean.FALSE.
     */
    private void setProperty(String key, boolean value) {
        boolean oldValue = getBoolProperty(key);
        storeProperty(key, Boolean.toString(value), true);
        propChangeSup.firePropertyChange(key, oldValue, value);
    }

    /**
     * A transient write is redirected to the persistent layer when that layer already resolves the
     * key. Otherwise the old persistent value would keep shadowing it: with x persistent as "a",
     * setProperty("x", "b", false) still stores "b" where getProperty reads it.
     */
    private void storeProperty(String key, String valueString, boolean isPersistent) {
        boolean p = isPersistent;
        if (!p && (persistentProperties.getProperty(key) != null)) {
            p = true;
        }
        if (p) {
            setPropertyOn(persistentProperties, key, valueString);
        } else {
            setPropertyOn(transientProperties, key, valueString);
        }
    }

    /**
     * Any text from the first dot onward is cut from the family, so "Serif.bold" becomes "Serif".
     * The system-font check still uses the full string, though, and the fallback family replaces
     * the result whenever that full string is not listed.
     */
    private Font createFont(String family, int type, int size) {
        String f = family;
        if (f.contains(".")) {
            f = family.substring(0, family.indexOf("."));
        }
        if (!SystemFonts.getSystemFonts().contains(family)) {
            f = SystemFonts.DEFAULT_FALLBACK_FONT.getFamily();
        }
        return new Font(f, type, size);
    }

    /**
     * Clears both user layers but keeps the defaults, and fires no change events.
     */
    public void removeAllProperty() {
        persistentProperties.clear();
        transientProperties.clear();
    }

    public void setTerminalBondDeletionStyle(String style) {
        setProperty("terminalBondDeletionStyle", style);
    }

    public String getTerminalBondDeletionStyle() {
        return getProperty("terminalBondDeletionStyle");
    }

    public void setAutoCheckStructure(boolean b) {
        setProperty("autoCheckStructure", b);
    }

    public boolean isAutoCheckStructure() {
        return getBoolProperty("autoCheckStructure");
    }

    public String getViewColorScheme() {
        return getProperty("viewColorScheme");
    }

    public void setViewColorScheme(final String c) {
        setProperty("viewColorScheme", c);
    }

    public String getSketchColorScheme() {
        return getProperty("sketchColorScheme");
    }

    public void setSketchColorScheme(final String c) {
        setProperty("sketchColorScheme", c);
    }

    public Color getSketchMolbg2d() {
        return getColorProperty("sketchMolbg2d");
    }

    public void setSketchMolbg2d(final Color c) {
        setProperty("sketchMolbg2d", c);
    }

    public Color getSketchMolbg3d() {
        return getColorProperty("sketchMolbg3d");
    }

    public void setSketchMolbg3d(final Color c) {
        setProperty("sketchMolbg3d", c);
    }

    public Color getViewMolbg2d(){
        return getColorProperty("viewMolbg2d");
    }

    public void setViewMolbg2d(final Color c) {
        setProperty("viewMolbg2d", c);
    }

    public Color getViewMolbg3d() {
        return getColorProperty("viewMolbg3d");
    }

    public void setViewMolbg3d(final Color c) {
        setProperty("viewMolbg3d", c);
    }

    public String getSketchImplicitH() {
        return getProperty("sketchImplicitH");
    }

    public void setSketchImplicitH(final String s) {
        MolPainterCommon.getImplicitHFlagsOf(s); //just to check
        setProperty("sketchImplicitH", s);
    }

    public String getViewImplicitH() {
        return getProperty("viewImplicitH");
    }

    public void setViewImplicitH(String s) {
        MolPainterCommon.getImplicitHFlagsOf(s); //just to check
        setProperty("viewImplicitH", s);
    }

    /**
     * Get the value of the viewAnyBond.
     */
    public String getViewAnyBond() {
        return getProperty("viewAnyBond");
    }

    public void setViewAnyBond(String v) {
        // Normalizes the input through AnyBondStyle, so the stored text is always that type's
        // toString form of the parsed style.
        setProperty("viewAnyBond", AnyBondStyle.toAnyBondStyle(v).toString());
    }

    /**
     * Get the value of the SketchAnyBond.
     */
    public String getSketchAnyBond() {
        return getProperty("sketchAnyBond");
    }

    public void setSketchAnyBond(String v) {
        // Same normalization as setViewAnyBond, applied to the sketch key.
        setProperty("sketchAnyBond", AnyBondStyle.toAnyBondStyle(v).toString());
    }

    /**
     * Get the value of the down wedge.
     */
    public String getDownWedge() {
        return getProperty("downWedge");
    }

    public void setDownWedge(final String s) {
        setProperty("downWedge", s);
    }

    /**
     * Get a string value that represents how the coordinate bonds should be DISPLAYED.
     */
    public String getCoordinateBondStyle() {
        return getProperty("coordinateBondStyle");
    }

    public void setCoordinateBondStyle(final String s) {
        setProperty("coordinateBondStyle", s);
    }

    /**
     * Get a string value that represents how the coordinate bonds should be DISPLAYED at
     * multicenters.
     */
    public String getCoordinateBondStyleAtMulticenter() {
        return getProperty("coordinateBondStyleAtMulticenter");
    }

    public void setCoordinateBondStyleAtMulticenter(final String s) {
        setProperty("coordinateBondStyleAtMulticenter", s);
    }

    /**
     * Returns true, if the associated bonds are dragged along with the atom.
     */
    public boolean isBondDraggedAlong() {
        return getBoolProperty("bondDraggedAlong");
    }

    public void setBondDraggedAlong(final boolean v) {
        setProperty("bondDraggedAlong", v);
    }

    /**
     * Get a string value that represents what format should be used to copy the selection as
     * image.
     */
    public String getCopyAsFormat() {
        // Returns an empty string instead of null when the format is unset.
        String ret = getProperty("copyAsFormat");
        if (ret == null) {
            ret = "" ;
        }
        return ret;
    }

    public void setCopyAsFormat(final String fmt) {
        setProperty("copyAsFormat", fmt);
    }

    public String getDefaultSaveFormat() {
        return getProperty("defaultSaveFormat");
    }

    public void setDefaultSaveFormat(final String s) {
        setProperty("defaultSaveFormat", s);
    }

    public boolean isValenceErrorVisibleInView() {
        return getBoolProperty("valenceErrorVisibleInView");
    }

    public void setValenceErrorVisibleInView(final boolean v) {
        setProperty("valenceErrorVisibleInView", v);
    }

    public boolean isvalidateSgroupsAtCreation() {
        return getBoolProperty("validateSgroupsAtCreation");
    }

    public void setvalidateSgroupsAtCreation(final boolean b) {
        setProperty("validateSgroupsAtCreation", b);
    }

    /**
     * Get the value of valenceErrorVisible.
     */
    public boolean isValenceErrorVisible() {
        return getBoolProperty("valenceErrorVisible");
    }

    /**
     * Set the value of valenceErrorVisible.
     * @param v Value to assign to valenceErrorVisible.
     */
    public synchronized void setValenceErrorVisible(final boolean v) {
        setProperty("valenceErrorVisible", v);
    }

    /**
     * Get the value of EZVisible.
     */
    public boolean isEZVisible() {
        return getBoolProperty("EZVisible");
    }

    /**
     * Set the value of EZVisible.
     * @param v Value to assign to EZVisible.
     */
    public void setEZVisible(final boolean v) {
        setProperty("EZVisible", v);
    }

    /**
     * Get the value of chiralitySupport.
     */
    public String getChiralitySupport() {
        return getProperty("chiralitySupport");
    }

    /**
     * Set the value of chiralitySupport.
     * @param v Value to assign to chiralitySupport.
     */
    public void setChiralitySupport(final String v) {
        setProperty("chiralitySupport", v);
    }

    /**
     * Get the value of absoluteLabelVisible.
     */
    public String getAbsoluteLabelVisible() {
        return getProperty("absLabelVisible");
    }

    /**
     * Set the value of absoluteLabelVisible.
     * @param v Value to assign to absoluteLabelVisible.
     */
    public void setAbsoluteLabelVisible(final String v) {
        setProperty("absLabelVisible", v);
    }

    /**
     * Defines if the lone pairs should be calculated automatically.
     */
    public boolean isLonePairAutoCalc() {
        return getBoolProperty("lonePairsAutoCalc");
    }

    /**
     * Defines if the lone pairs should be calculated automatically.
     */
    public void setLonePairAutoCalc(final boolean v) {
        setProperty("lonePairsAutoCalc", v);
    }

    public String getSketchRendering2d() {
        return getProperty("sketchRendering2d");
    }

    /**
     * Sets the 2D rendering properties, see {@link DispOptConsts}.
     */
    public void setSketchRendering2d(final String s) {
        MolPainterCommon.getRenderingFlagsOf(s); //just to check
        setProperty("sketchRendering2d", s);
    }

    public String getSketchRendering3d() {
        return getProperty("sketchRendering3d");
    }

    /**
     * Sets the 3D rendering properties, see {@link DispOptConsts}.
     */
    public void setSketchRendering3d(final String s) {
        MolPainterCommon.getRenderingFlagsOf(s); //just to check
        setProperty("sketchRendering3d", s);
    }

    public String getViewRendering2d() {
        return getProperty("viewRendering2d");
    }

    /**
     * Sets the 2D rendering properties, see {@link DispOptConsts}.
     */
    public void setViewRendering2d(final String s) {
        MolPainterCommon.getRenderingFlagsOf(s); //just to check
        setProperty("viewRendering2d", s);
    }

    public String getViewRendering3d() {
        return getProperty("viewRendering3d");
    }

    /**
     * Sets the 3D rendering properties, see {@link DispOptConsts}.
     */
    public void setViewRendering3d(final String s) {
        MolPainterCommon.getRenderingFlagsOf(s); //just to check
        setProperty("viewRendering3d", s);
    }

    public String getViewNavmode2d() {
        return getProperty("viewNavmode2d");
    }

    public void setViewNavmode2d(final String s) {
        setProperty("viewNavmode2d", s);
    }

    public String getViewNavmode3d() {
        return getProperty("viewNavmode3d");
    }

    public void setViewNavmode3d(final String s) {
        setProperty("viewNavmode3d", s);
    }

    /**
     * Get the parameters of 2D structure cleaning.
     */
    public String getClean2dOpts() {
        // Returns an empty string instead of null when the options are unset.
        String ret = getProperty("clean2dOpts");
        if (ret == null) {
            ret = "" ;
        }
        return ret;
    }

    /**
     * Sets the parameters of 2D structure cleaning.
     * @param s Options string.
     */
    public synchronized void setClean2dOpts(final String s) {
        setProperty("clean2dOpts", s);
    }

    /**
     * Get the boolean value of the HCleanOption.
     */
    public boolean isCleanHOptionEnabled() {
        return getBoolProperty("cleanHOption");
    }

    public void setCleanHOptionEnabled(final boolean b) {
        setProperty("cleanHOption", b);
    }

    public boolean isViewAtomMarkEnabled() {
        return getBoolProperty("viewAtomMarkEnabled");
    }

    public void setViewAtomMarkEnabled(final boolean b) {
        setProperty("viewAtomMarkEnabled", b);
    }

    /**
     * Sets the boolean value of the HCleanOption.
     */
    @Deprecated
    public void setCleanHOption(final boolean b) {
        setProperty("cleanHOption", b);
    }

    /**
     * Get the parameters of 3D structure cleaning.
     */
    public String getClean3dOpts() {
        return getProperty("clean3dOpts");
    }

    /**
     * Sets the parameters of 3D structure cleaning.
     * @param s Options string.
     */
    public synchronized void setClean3dOpts(final String s) {
        // Maps the legacy codes "O0" to "S{fast}" and "OD" to "S{fine}"; any other value is stored
        // unchanged.
        String opt = s;
        if (s != null && s.equals("O0")){
                opt = "S{fast}";
        } else if (s != null && s.equals("OD")){
            opt = "S{fine}";
        }
        setProperty("clean3dOpts", opt);
    }

    /**
     * Get the int value of the aromatize method.
     */
    public int getAromatizeMethod() {
        return getIntProperty("aromatizeMethod");
    }

    /**
     * Sets the method of the aromatization.
     */
    public void setAromatizeMethod(int method) {
        setProperty("aromatizeMethod", method);
    }

    public int getAtomMappingMethod(){
        return getIntProperty("atomMappingMethod");
    }

    public void setAtomMappingMethod(int method){
        setProperty("atomMappingMethod", method);
    }

    public int getAtomNumberingType() {
        // Unlike getIntProperty, an unset key yields 0 here instead of throwing.
        final String propValue = getProperty("atomNumberingType");
        return propValue == null ? 0 : Integer.parseInt(propValue);
    }

    public void setAtomNumberingType(int type) {
        setProperty("atomNumberingType", type);
    }

    public Font getAtomFont() {
        // Needs atomFontSize to hold an integer; the family comes from atomFont and passes through
        // createFont's fallback.
        return createFont(getProperty("atomFont"), Font.PLAIN,
                getIntProperty("atomFontSize"));
    }

    public void setAtomFont(Font f){
        // The size is stored first so that getAtomFont already sees the new size when the atomFont
        // event fires; otherwise listeners reading the font would get the old size.
        setProperty("atomFontSize", Integer.toString(f.getSize()));
        setProperty("atomFont", f);
    }

    public double getAtomSize() {
        return getDoubleProperty("atomsize");
    }

    public void setAtomSize(double r) {
        setProperty("atomsize", r);
    }

    public double getBoldBondWidth() {
        return getDoubleProperty("boldBondWidth");
    }

    public void setBoldBondWidth(double w) {
        setProperty("boldBondWidth", w);
    }

    public double getBondLength(){
        return getDoubleProperty("bondLength");
    }

    public void setBondLength(double w){
        setProperty("bondLength", w);
    }

    public double getBondSpacing() {
        return getDoubleProperty("bondSpacing");
    }

    public void setBondSpacing(double w) {
        setProperty("bondSpacing", w);
    }

    public double getBondHashSpacing() {
        return getDoubleProperty("bondHashSpacing");
    }

    public void setBondHashSpacing(double w) {
        setProperty("bondHashSpacing", w);
    }

    public int getFogFactor() {
        return getIntProperty("fogFactor");
    }

    public void setFogFactor(int w) {
        setProperty("fogFactor", w);
    }

    public boolean isAutomaticFogEnabled() {
        return getBoolProperty("automaticFogEnabled");
    }
    public boolean isAutomaticReactionEnabled() {
        return getBoolProperty("automaticReactionEnabled");
    }

    public void setAutomaticFogEnabled(boolean enable){
        setProperty("automaticFogEnabled", enable);
    }
    public void setAutomaticReactionEnabled(boolean enable){
        setProperty("automaticReactionEnabled", enable);
    }

    public void setPeptideDisplayType(String type){
        setProperty("peptideDisplayType", type);
    }
    public String getPeptideDisplayType(){
        return getProperty("peptideDisplayType");
    }

    public double getWireThickness() {
        return getDoubleProperty("wireThickness");
    }

    public void setWireThickness(double d) {
        setProperty("wireThickness", d);
    }

    public double getStickThickness() {
        return getDoubleProperty("stickThickness");
    }

    public void setStickThickness(double d) {
        setProperty("stickThickness", d);
    }

    public double getBallRadius() {
        return getDoubleProperty("ballRadius");
    }

    public void setBallRadius(double r) {
        setProperty("ballRadius", r);
    }

    public double getSketchArrowHeadLength() {
        return getDoubleProperty("sketchArrowHeadLength");
    }

    public void setSketchArrowHeadLength(final double d) {
        setProperty("sketchArrowHeadLength", d);
    }

    public double getSketchArrowHeadWidth() {
        return getDoubleProperty("sketchArrowHeadWidth");
    }

    public void setSketchArrowHeadWidth(final double d) {
        setProperty("sketchArrowHeadWidth", d);
    }

    public double getSketchArrowTailLength() {
        return getDoubleProperty("sketchArrowTailLength");
    }

    public void setSketchArrowTailLength(final double d) {
        setProperty("sketchArrowTailLength", d);
    }

    public double getSketchArrowTailWidth() {
        return getDoubleProperty("sketchArrowTailWidth");
    }

    public void setSketchArrowTailWidth(final double d) {
        setProperty("sketchArrowTailWidth", d);
    }

    /**
     * Returns the list of the recent file names of View with its full path.
     */
    public List<String> getViewRecentFileList() {
        // Parses a fresh list on every call, so the returned read-only list does not reflect later
        // additions or removals.
        return Collections.unmodifiableList(initRecentFileList("viewRecentFileList"));
    }

    /**
     * Adds a file name to the list of the recent file names of View with its full
     * path.
     */
    public void addToViewRecentFileList(final File f) {
        // Keeps most-recent-first order. With the limit at 3, [a, b, c] plus d drops c and becomes
        // [d, a, b], while adding b again moves it to the front to give [b, a, c]; the list is
        // rewritten to the property in every case.
        List<String> viewRecentFileList = initRecentFileList("viewRecentFileList");
        if (!viewRecentFileList.contains(f.getAbsolutePath())){
            if (viewRecentFileList.size() >= getRecentFileListSize("viewRecentFileList")){
                viewRecentFileList.remove(viewRecentFileList.size() - 1);
            }
            viewRecentFileList.add(0, f.getAbsolutePath());
        } else {
            int index = viewRecentFileList.indexOf(f.getAbsolutePath());

            if (index != 0) {
                viewRecentFileList.add(0, viewRecentFileList.remove(index));
            }
        }
        setProperty("viewRecentFileList", getRecentFileListAsString(viewRecentFileList));
    }

    /**
     * Gets the maximum length of the list of the recent filenames of View.
     */
    public int getViewRecentFileListSize() {
        return getRecentFileListSize("viewRecentFileList");
    }

    /**
     * Sets the maximum length of the list of the recent filenames of View.
     */
    public void setViewRecentFileListSize(int size) {
        // Clamps to 1..50, so 0 is stored as 1 and 80 as 50.
        setProperty("viewRecentFileListSize", getValidRecentFileListSizeBasedOn(size));
    }

    /**
     * Removes a file from the recent files list of View.
     * @param f The file that should be removed from the list.
     */
    public void removeViewRecentFile(final File f) {
        // Writes the property back only when the file was in the list, so removing an absent file
        // fires no event.
        List<String> viewRecentFileList = initRecentFileList("viewRecentFileList");

        if (viewRecentFileList.contains(f.getAbsolutePath())) {
            viewRecentFileList.remove(f.getAbsolutePath());
            setProperty("viewRecentFileList", getRecentFileListAsString(viewRecentFileList));
        }
    }


    /**
     * Returns the list of the recent file names of Sketch with its full
     * path.
     */
    public List<String> getSketchRecentFileList() {
        return Collections.unmodifiableList(initRecentFileList("sketchRecentFileList"));
    }

    /**
     * Same most-recent-first update as the view list; when the file is already first, removing and
     * reinserting it at index 0 leaves the order unchanged.
     */
    public void addToSketchRecentFileList(final File f) {
        List<String> sketchRecentFileList = initRecentFileList("sketchRecentFileList");
        if (!sketchRecentFileList.contains(f.getAbsolutePath())){
            if (sketchRecentFileList.size() >= getRecentFileListSize("sketchRecentFileList")){
                sketchRecentFileList.remove(sketchRecentFileList.size() - 1);
            }
            sketchRecentFileList.add(0 ,f.getAbsolutePath());
        } else {
            int index = sketchRecentFileList.indexOf(f.getAbsolutePath());
            sketchRecentFileList.add(0, sketchRecentFileList.remove(index));
        }
        setProperty("sketchRecentFileList", getRecentFileListAsString(sketchRecentFileList));
    }

    public void removeSketchRecentFile(final File f) {
        List<String> sketchRecentFileList = initRecentFileList("sketchRecentFileList");

        if (sketchRecentFileList.contains(f.getAbsolutePath())) {
            sketchRecentFileList.remove(f.getAbsolutePath());
            setProperty("sketchRecentFileList", getRecentFileListAsString(sketchRecentFileList));
        }
    }

    /**
     * Gets the maximum length of the list of the recent filenames of Sketch.
     */
    public int getSketchRecentFileListSize() {
        return getRecentFileListSize("sketchRecentFileList");
    }

    public void setSketchRecentFileListSize(int size) {
        // Same clamping as setViewRecentFileListSize, applied to the sketch list.
        setProperty("sketchRecentFileListSize", getValidRecentFileListSizeBasedOn(size));
    }

    public String getLoadSaveLocation() {
        return getProperty("loadSaveLocation");
    }

    public void setLoadSaveLocation(final String s) {
        setProperty("loadSaveLocation", s);
    }

    /**
     * Returns the working directory of load or save dialog with user defined set.
     */
    public File getLoadWorkingDir() {
        // Returns a directory only in the saveCustomLocation mode, and loadWorkingDir must then be
        // set, since it is passed straight to File.
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return new File(getProperty("loadWorkingDir"));
        }
        return null;
    }

    public void setLoadWorkingDir(final String s) {
        // Ignored unless the location mode is saveCustomLocation.
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            setProperty("loadWorkingDir", s);
        }
    }

    public void setMarginSize(double size) {
        setProperty("marginSize", size);
    }

    public double getMarginSize() {
        return getDoubleProperty("marginSize");
    }

    public File getViewLoadWorkingDir() {
        return getWorkingDirFor("viewLoadWorkingDir");
    }

    public void setViewLoadWorkingDir(final String s) {
        setProperty("viewLoadWorkingDir", s);
    }

    public File getViewSaveWorkingDir() {
        return getWorkingDirFor("viewSaveWorkingDir");
    }

    public void setViewSaveWorkingDir(final String s) {
        setProperty("viewSaveWorkingDir", s);
    }

    public File getSketchLoadWorkingDir() {
        return getWorkingDirFor("sketchLoadWorkingDir");
    }

    public void setSketchLoadWorkingDir(String s) {
        setProperty("sketchLoadWorkingDir", s);
    }

    public File getSketchSaveWorkingDir() {
        return getWorkingDirFor("sketchSaveWorkingDir");
    }

    public void setSketchSaveWorkingDir(final String s) {
        setProperty("sketchSaveWorkingDir", s);
    }

    public void setSaveLoadZoomFactorToMRV(final boolean b) {
        setProperty("saveLoadZoomFactorToMRV", b);
    }

    public boolean getSaveLoadZoomFactorToMRV() {
        return getBoolProperty("saveLoadZoomFactorToMRV");
    }

    public void setSaveGUIPropertiesInMRV(final boolean flag) {
        setProperty("saveGUIProperties", flag);
    }

    public boolean getSaveGUIPropertiesInMRV() {
        // Reports true when either saveGUIProperties or readGUIProperties is true.
        return getBoolProperty("saveGUIProperties") || getBoolProperty("readGUIProperties");
    }

    public String getViewCarbonVisibility() {
        return getProperty("viewCarbonVisibility");
    }

    public void setViewCarbonVisibility(String v) {
        setProperty("viewCarbonVisibility", v);
    }

    public String getViewLigandOrderVisibility() {
        return getProperty("viewLigandOrderVisibility");
    }

    public void setViewLigandOrderVisibility(String v) {
        setProperty("viewLigandOrderVisibility", v);
    }

    public String getSketchCarbonVisibility() {
        return getProperty("sketchCarbonVisibility");
    }

    public void setSketchCarbonVisibility(String v) {
        // The top bits of the carbon-visibility flags, shifted down by 28, index
        // CARBON_VIS_STYLES, so the stored value is that table's name for the parsed flags rather
        // than v itself.
        int i = MolPainterCommon.getCarbonVisibilityFlagsOf(v) >> 28;
        setProperty("sketchCarbonVisibility", DispOptConsts.CARBON_VIS_STYLES[i]);
    }

    /**
     * Get the value of sketchLigandOrderVisibility.
     */
    public String getSketchLigandOrderVisibility() {
        return getProperty("sketchLigandOrderVisibility");
    }

    /**
     * Set the value of sketchLigandOrderVisibility.
     * @param v Value to assign to sketchLigandOrderVisibility.
     */
    public void setSketchLigandOrderVisibility(final String v) {
        setProperty("sketchLigandOrderVisibility", v);
    }

    public boolean isTransformationEnabled() {
        // A legacy "on" value is rewritten to "true" directly in the persistent layer, with no
        // event, before parsing. The key must resolve to a value here, because equals is called on
        // the result.
        if (getProperty("transformationEnabled").equals("on")) {
            persistentProperties.setProperty("transformationEnabled", "true");
        }
        return getBoolProperty("transformationEnabled");
    }

    public void setTransformationEnabled(final boolean v) {
        setProperty("transformationEnabled", v);
    }

    public int getViewLayout() {
        return getIntProperty("viewLayout");
    }

    public void setViewLayout(final int v) {
        int value = v;
        // Values other than 0, 1 and 2 are stored as 0; for example, 5 becomes 0.
        if (v != 0 && v != 1 && v != 2) {
            value = 0;
        }
        setProperty("viewLayout", value);
    }

    public String getRLogicVisible() {
        return getProperty("rLogicVisible");
    }

    public void setRLogicVisible(String v) {
        setProperty("rLogicVisible", v);
    }

    public boolean isAtomPropertiesVisible() {
        return getBoolProperty("atomPropertiesVisible");
    }

    public void setAtomPropertiesVisible(boolean v) {
        setProperty("atomPropertiesVisible", v);
    }

    @Deprecated
    public String getCheckerConfigFileName() {
        return getProperty("checkerConfigFileName");
    }

    @Deprecated
    public void setCheckerConfigFileName(String checkerConfigFileName) {
        setProperty("checkerConfigFileName",checkerConfigFileName);
    }

    public String getServicesConfigURL() {
        return getProperty("servicesConfigURL");
    }

    /** Sets the URL of the services config file. */
    public void setServicesConfigURL(String servicesConfigURL) {
        setProperty("servicesConfigURL", servicesConfigURL);
    }

    public String getCheckerConfigURL() {
        // Shares the checkerConfigFileName key with the deprecated accessors, so both read and
        // write the same value.
        return getProperty("checkerConfigFileName");
    }

    public void setCheckerConfigURL(String checkerConfigURL) {
        setProperty("checkerConfigFileName", checkerConfigURL);
    }

    public String getExternalCheckerConfigURL() {
        return getProperty("externalCheckerConfigURL");
    }

    public void setExternalCheckerConfigURL(String checkerConfigURL) {
        setProperty("externalCheckerConfigURL", checkerConfigURL);
    }

    /**
     * Get the value of valencePropertyVisible.
     */
    public boolean isValencePropertyVisible() {
        return getBoolProperty("valencePropertyVisible");
    }

    public void setValencePropertyVisible(final boolean v) {
        setProperty("valencePropertyVisible", v);
    }

    /**
     * Get the value of ligandErrorVisible.
     */
    public boolean isLigandErrorVisible() {
        return getBoolProperty("ligandErrorVisible");
    }

    /**
     * Set the value of ligandErrorVisible.
     */
    public synchronized void setLigandErrorVisible(boolean v) {
        setProperty("ligandErrorVisible", v);
    }

    public void setShowMultiMoleculeOnEditSource(boolean show) {
        setProperty("showMultiMoleculeOnEditSource", show);
    }

    public boolean isShowMultiMoleculeOnEditSource() {
        return Boolean.valueOf(getProperty("showMultiMoleculeOnEditSource"));
    }

    public String getImageImportServiceURL() {
        return getProperty("imageImportServiceURL");
    }

    public void setImageImportServiceURL(String url) {
        setProperty("imageImportServiceURL", url);
    }

    public String getNameIOServiceURL() {
        return getProperty("nameIOServiceURL");
    }

    public void setNameIOServiceURL(String url) {
        setProperty("nameIOServiceURL", url);
        // Mirrors the URL into a JVM system property so naming code that reads it sees the change;
        // an empty URL sets that property to empty.
        if (url != null && !url.isEmpty()) {
            System.setProperty("beldetia.naming.n2s.webservice", url);
        } else {
            // in case n2s service is unset, unset naming service just to make sure that we don't use it.
            System.setProperty("beldetia.naming.n2s.webservice", "");
        }
    }


    public PageFormat getPageFormat(String s) {
        // The given string prefixes the stored keys, so each panel type keeps its own page format.
        return loadPageSettings(s);
    }

    public void setPageFormat(PageFormat pageFormat, String s) {
        savePageSettings(s, pageFormat);
    }

    public boolean isDisplayLonePairsAsLine() {
        return Boolean.valueOf(getProperty("lonePairsAsLine"));
    }

    public void setDisplayLonePairsAsLine(boolean value) {
        setProperty("lonePairsAsLine", value);
    }

    public boolean isDisplayChargeWithCircle() {
        return Boolean.valueOf(getProperty("chargeWithCircle"));
    }

    public void setDisplayChargeWithCircle(boolean value) {
        setProperty("chargeWithCircle", value);
    }

    public void setDocumentStyleName(String name) {
        setDocumentStyleName(name, false);
    }

    public void setDocumentStyleName(String name, boolean valuesAlreadySet) {
        final String old = getDocumentStyleName();
        setProperty("documentStyleName", name);
        // The style values are applied only when the caller has not already set them, the name
        // actually changed, and it is not empty. The old name must be non-null for the comparison.
        if (!valuesAlreadySet && !old.equals(name) && !name.isEmpty()) {
            setUpByDocumentStyle(name);
        }
    }

    public String getDocumentStyleName() {
        return getProperty("documentStyleName");
    }

    private void init() {
        // Copies the legacy molbg value into sketchMolbg2d only when the latter is unset, then
        // removes molbg in every case so the file loses the old key on the next save.
        final String molbg = persistentProperties.getProperty("molbg");
        final String sketch2dmolbg = persistentProperties.getProperty("sketchMolbg2d");
        if (molbg != null && sketch2dmolbg == null) {
            persistentProperties.setProperty("sketchMolbg2d", molbg);
        }
        persistentProperties.remove("molbg");

        // Applies the named style at startup so the stored style name and the drawing values
        // agree.
        if (getDocumentStyleName() != null && !getDocumentStyleName().isEmpty()) {
            setUpByDocumentStyle(getDocumentStyleName());
        }
    }

    private void setUpByDocumentStyle(final String styleName) {
        // Copies eight drawing values from the named style when the current settings are not
        // similar to it, firing one event per key. An unknown name resets the style name to empty
        // instead.
        final DocumentStyleRepository repo = new DocumentStyleRepository();
        if (repo.getAvailableStyleNames().contains(styleName)) {
            final DocumentStyle style = repo.getDocumentStyle(styleName);
            // Wraps a snapshot of all three layers as an unnamed style, so the comparison sees the
            // values as getPropertyMap would report them.
            final DocumentStyle myStyle = new DocumentStyle("", asProperties(PROPERTY_TYPE_ALL));
            if (!style.containsSimilarSettings(myStyle)) {
                setProperty("atomFont", style.getProperty("atomFont"));
                setProperty("atomsize", style.getProperty("atomsize"));
                setProperty("bondLength", style.getProperty("bondLength"));
                setProperty("bondSpacing", style.getProperty("bondSpacing"));
                setProperty("wireThickness", style.getProperty("wireThickness"));
                setProperty("bondHashSpacing", style.getProperty("bondHashSpacing"));
                setProperty("boldBondWidth", style.getProperty("boldBondWidth"));
                setProperty("marginSize", style.getProperty("marginSize"));
            }
        } else {
            // Passing an empty name stops the chain, because setDocumentStyleName does not call
            // back here for an empty name.
            setDocumentStyleName("");
        }
    }

    /**
     * Leaves the layer untouched when the value is unchanged. A value equal to the default removes
     * the override, so the file stays minimal; for example, if bondLength defaults to "1.54",
     * storing "1.54" deletes any stored bondLength.
     */
    private void setPropertyOn(final Properties props, final String key, final String value) {
        String oldValue = props.getProperty(key);
        if (!value.equals(oldValue)) {
            if (!value.equals(defaultProperties.getProperty(key))) {
                props.setProperty(key, value);
            } else {
                props.remove(key);
            }
        }
    }

    /**
     * Parses the "[a, b]" form written by getRecentFileListAsString: strips the brackets, splits
     * on commas not preceded by the file separator, unescapes, and trims. With "/" as the
     * separator, "[/x/a, /x/b/,c]" yields "/x/a" and "/x/b,c". An unset key gives an empty list.
     */
    private List<String> initRecentFileList(final String propertyKey){
        List<String> fileList = new LinkedList<String>();
        String s = getProperty(propertyKey);
        if (s != null){
            String[] st;
            // A string of two characters or fewer, such as "[]", has no entries between the
            // brackets.
            if ((s.length() - 1) > 1)
                st = s.substring(1, s.length() - 1).split("(?<!\\Q" + File.separator + "\\E),");
            else {
                st = new String[0];
            }

            // Stops at the current size limit, so lowering the limit trims the list on the next
            // read. The limit property must hold an integer.
            for (int i = 0; (i < st.length) && (i < getRecentFileListSize(propertyKey)); i++){
                st[i] = st[i].replace(File.separator + ",", ",");
                fileList.add(st[i].trim());
            }
        }

        return fileList;
    }

    /**
     * Appends "Size" to the list key, so viewRecentFileList reads viewRecentFileListSize, the same
     * key its setter writes.
     */
    private int getRecentFileListSize(final String propertyKey) {
        return getIntProperty(propertyKey + "Size");
    }

    /**
     * Clamps to 1..50; for example, -3 becomes 1 and 80 becomes 50.
     */
    private int getValidRecentFileListSizeBasedOn(final int size) {
        if (size < 1) {
            return 1;
        } else if (size > MAX_RECENT_FILE_LIST_SIZE) {
            return MAX_RECENT_FILE_LIST_SIZE;
        } else {
            return size;
        }
    }

    /**
     * Prefixes each comma in a path with the file separator, so the parser's split skips it.
     */
    private String quoteFileNameForRecentFileList(String s){
        return s.replace(",", File.separator + ",");
    }

    /**
     * Joins entries as "[a, b]", and an empty list as "[]"; the ", " separator leaves a leading
     * space that the parser trims.
     */
    private String getRecentFileListAsString(List<String> l){
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        final Iterator<String> i = l.iterator();
        if (i.hasNext()){
            sb.append(quoteFileNameForRecentFileList(i.next()));
        }
        while (i.hasNext()) {
            sb.append(", ").append(quoteFileNameForRecentFileList(i.next()));
        }

        sb.append("]");
        return sb.toString();
    }


    /**
     * Resolves in order: command-line use or the startup mode gives user.dir, the custom mode
     * gives loadWorkingDir, and otherwise a stored directory for this key wins. With no stored
     * directory, the last-location mode falls back to user.home, and any other case returns null.
     */
    private File getWorkingDirFor(final String propertyKey){
        if (BasicEnvironment.checkCommandLine() || "saveStartupLocation".equals(getLoadSaveLocation())) {
            return new File(System.getProperty("user.dir"));
        }
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return getLoadWorkingDir();
        }
        final String s = getProperty(propertyKey);
        if (s != null) {
            return new File(s);
        }
        try {
            if ("saveLastLocation".equals(getLoadSaveLocation())) {
                return new File(System.getProperty("user.home"));
            }
            if ("saveStartupLocation".equals(getLoadSaveLocation())) {
                return new File(System.getProperty("user.dir"));
            }
        } catch (final SecurityException e) {
        }
        return null;
    }

    private PageFormat loadPageSettings(String panelType) {
        PageFormat pageFormatSketch;
        // The presence of the paper width decides the path, and the other five paper values plus
        // the orientation must then also be stored, or parsing throws. Without a stored width, a
        // default PageFormat is returned.
        if (getProperty(panelType + ".print2device.pageFormat.paperWidth") != null) {
            final Paper paper = new java.awt.print.Paper();
            final double width = getDoubleProperty(panelType + ".print2device.pageFormat.paperWidth");
            final double height = getDoubleProperty(panelType + ".print2device.pageFormat.paperHeight");
            final double imageableX = getDoubleProperty(panelType + ".print2device.pageFormat.imageableX");
            final double imageableY = getDoubleProperty(panelType + ".print2device.pageFormat.imageableY");
            final double imageableWidth = getDoubleProperty(panelType + ".print2device.pageFormat.imageableWidth");
            final double imageableHeight = getDoubleProperty(panelType + ".print2device.pageFormat.imageableHeight");
            paper.setSize(width, height);
            paper.setImageableArea(imageableX, imageableY, imageableWidth, imageableHeight);
            // The orientation is stored as PageFormat's int constant and applied before the paper.
            final int orientation = Integer.parseInt(getProperty(panelType + ".print2device.pageFormat.orientation"));
            pageFormatSketch = new PageFormat();
            pageFormatSketch.setOrientation(orientation);
            pageFormatSketch.setPaper(paper);
        } else {
            pageFormatSketch = new PageFormat();
        }
        return pageFormatSketch;
    }

    private void savePageSettings(String panelType, PageFormat pageFormat) {
        // A null format stores nothing. Otherwise the orientation and the six paper measurements
        // are written to the persistent layer, each firing its own event.
        if (pageFormat != null) {
            setProperty(panelType + ".print2device.pageFormat.orientation", pageFormat.getOrientation());
            final Paper paper = pageFormat.getPaper();
            setProperty(panelType + ".print2device.pageFormat.paperWidth", paper.getWidth());
            setProperty(panelType + ".print2device.pageFormat.paperHeight", paper.getHeight());
            setProperty(panelType + ".print2device.pageFormat.imageableX", paper.getImageableX());
            setProperty(panelType + ".print2device.pageFormat.imageableY", paper.getImageableY());
            setProperty(panelType + ".print2device.pageFormat.imageableWidth", paper.getImageableWidth());
            setProperty(panelType + ".print2device.pageFormat.imageableHeight", paper.getImageableHeight());
        }
    }

    public boolean isAminoAcidBondColoringEnabled(){
        return getBoolProperty("aminoAcidBondColoringEnabled");
    }

    public void setAminoAcidBondColoringEnabled(boolean b){
        setProperty("aminoAcidBondColoringEnabled", b);
    }

    public boolean isAdvancedSave() {
        return getBoolProperty("useAdvancedSave");
    }

    public void setAdvancedSave(boolean advanced) {
        setProperty("useAdvancedSave", advanced);
    }

    public boolean isStartupSelectorShown() {
        return getBoolProperty("sketchStartupShown");
    }

    public void setStartupSelectorShown(final boolean shown) {
        setProperty("sketchStartupShown", shown);
    }

    public boolean isZoomToScaffoldOnLoad() {
        return getBoolProperty("zoomToScaffoldOnLoad");
    }

    public void setZoomToScaffoldOnLoad(final boolean zoomToScaffoldOnLoad) {
        setProperty("zoomToScaffoldOnLoad", zoomToScaffoldOnLoad);
    }

    public boolean isMPVisible() {
        return getBoolProperty("mpVisible");
    }

    public void setMPVisible(final boolean b) {
        setProperty("mpVisible", b);
    }

    public Dimension getLastSketchFrameSize() {
        // Both width and height keys must hold integers, or getIntProperty throws.
        return new Dimension(getIntProperty("sketchLastWidth"),
                getIntProperty("sketchLastHeight"));
    }

    public void setLastSketchFrameSize(final Dimension d) {
        // The cast drops any fractional part of the dimension's width and height.
        setProperty("sketchLastWidth", (int) d.getWidth());
        setProperty("sketchLastHeight", (int) d.getHeight());
    }

    public String getAnalysisBoxTerms() {
        return getProperty("analysisBoxTerms");
    }

    public void setAnalysisBoxTerms(final String terms) {
        setProperty("analysisBoxTerms", terms);
    }

    public boolean needsAnalysisBoxWarning() {
        // The warning is needed until the key holds any value at all, whatever its text.
        return getProperty("noAnalysisBoxWarning") == null;
    }

    public void setAnalysisBoxWarning() {
        // Stores "true", though needsAnalysisBoxWarning only tests whether the key has a value.
        setProperty("noAnalysisBoxWarning", "true");
    }

    /**
     * Allow experimental features to be available in the UI.
     */
    public void setAllowExperimentalFeatures(final boolean b) {
        setProperty("experimental", b);
    }

    public boolean isExperimentalFeaturesAreAllowed() {
        return getBoolProperty("experimental");
    }

    public void setSaveBOM(final boolean b) {
        setProperty("saveBOM", b);
    }

    public boolean isSaveBOM(){
        return getBoolProperty("saveBOM");
    }

    public Dimension getLastViewFrameSize() {
        return new Dimension(getIntProperty("viewLastWidth"),
                getIntProperty("viewLastHeight"));
    }

    public void setLastViewFrameSize(final Dimension d) {
        // Same truncation to whole pixels as setLastSketchFrameSize.
        setProperty("viewLastWidth", (int) d.getWidth());
        setProperty("viewLastHeight", (int) d.getHeight());
    }

    public boolean isGridVisible(){
        return getBoolProperty("sketchGridVisible");
    }

    public void setGridVisible(boolean gridVisible) {
        setProperty("sketchGridVisible", gridVisible);
    }
}
