/*
 * Turns export settings into the comma-separated parameter string that image exporters read,
 * merges user settings, GUI options and a view size into one Properties object, and manages one
 * shared native EMF exporter. createImageExporterParameter splits the format at a separator found
 * by getSeparationIndexOfFormatString, then appends one token per active setting, with the colour
 * segment from createSetColoringParameter. For EMF, startEMFGenerator builds the exporter on a
 * background loader thread, and ensureGeneratorState waits for that thread before createEMF or
 * generateEMFToFile use the exporter under the class lock. Any failure clears
 * newEMFGeneratorEnabled, and nothing shown sets it back to true.
 */
package beldetia.util;

import beldetia.common.util.ColorPrinter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common image export utility methods for the various export implementations.
 */
@PublicAPI
public class ImageExportUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ImageExportUtil.class.getName());
    /**
     * Maps a settings key to the exporter token that its value is glued onto, with no separator
     * between them: bondLength=1.54 becomes "bondl1.54,". Some tokens end in ':' or '_' so that
     * the value reads apart from the name.
     */
    private static final Map<String, String> EXPORT_PARAM_VALUED_KEYS;
    /**
     * Maps a settings key to a bare token. The token is emitted only when the setting's value is
     * "true", in any letter case, as read by Boolean.valueOf.
     */
    private static final Map<String, String> EXPORT_PARAM_SWITCH_KEYS;
    /**
     * Starts true in the static block. Failures in the EMF paths clear it. It also decides whether
     * the "rendering" setting is used or "wireframe" is emitted in its place.
     */
    private static boolean newEMFGeneratorEnabled;

    /**
     * Assigned by the loader thread. It stays null until that thread runs, and it goes back to
     * null on release or on a failed warm-up export.
     */
    private static EMFExporter emfExporter = null;
    /**
     * Set true as soon as the loader thread has been started, before that thread finishes.
     * releaseNewEMFGenerator resets it so that a later start can run again.
     */
    private static boolean emfExporterStarted = false;
    /**
     * Kept after the thread ends and never set back to null, so a later join on the finished
     * thread returns at once.
     */
    private static Thread loader = null;

    static {
        // These are HashMaps, so the loops below emit tokens in the map's iteration order, not in
        // the order the keys were put.
        EXPORT_PARAM_VALUED_KEYS = new HashMap<String, String>();
        EXPORT_PARAM_VALUED_KEYS.put("imageScale", "scale");
        EXPORT_PARAM_VALUED_KEYS.put("maxScale", "maxscale");
        EXPORT_PARAM_VALUED_KEYS.put("atomsize", "atsiz");
        EXPORT_PARAM_VALUED_KEYS.put("atomFont", "atomFont:");
        EXPORT_PARAM_VALUED_KEYS.put("chargeFont", "chargeFont:");
        EXPORT_PARAM_VALUED_KEYS.put("chargeSize", "chargeFontSize");
        EXPORT_PARAM_VALUED_KEYS.put("boldBondWidth", "boldbondw");
        EXPORT_PARAM_VALUED_KEYS.put("bondLength", "bondl");
        EXPORT_PARAM_VALUED_KEYS.put("bondSpacing", "bondw");
        EXPORT_PARAM_VALUED_KEYS.put("bondHashSpacing", "bondHashSpacing");
        EXPORT_PARAM_VALUED_KEYS.put("wireThickness", "wireThickness");
        EXPORT_PARAM_VALUED_KEYS.put("stickThickness", "stickThickness");
        EXPORT_PARAM_VALUED_KEYS.put("ballRadius", "ballRadius");
        EXPORT_PARAM_VALUED_KEYS.put("atomNumberingType", "atomNumberingType");
        EXPORT_PARAM_VALUED_KEYS.put("downWedge", "downwedge_");
        EXPORT_PARAM_VALUED_KEYS.put("coordinateBondStyle", "coordBondStyle_");
        EXPORT_PARAM_VALUED_KEYS.put("coordinateBondStyleAtMulticenter", "coordBondStyleAtMulticenter_");
        EXPORT_PARAM_VALUED_KEYS.put("fogFactor", "fogFactor");

        EXPORT_PARAM_SWITCH_KEYS = new HashMap<String, String>();
        EXPORT_PARAM_SWITCH_KEYS.put("noAntialias", "noantialias");
        EXPORT_PARAM_SWITCH_KEYS.put("atomMappingVisible", "amap");
        EXPORT_PARAM_SWITCH_KEYS.put("atomNumbersVisible", "anum");
        EXPORT_PARAM_SWITCH_KEYS.put("atomPropertiesVisible", "aprop");
        EXPORT_PARAM_SWITCH_KEYS.put("valencePropertyVisible", "valprop");
        EXPORT_PARAM_SWITCH_KEYS.put("ligandErrorVisible", "liganderr");
        EXPORT_PARAM_SWITCH_KEYS.put("EZVisible", "ez");
        EXPORT_PARAM_SWITCH_KEYS.put("mpVisible", "mp");
        EXPORT_PARAM_SWITCH_KEYS.put("grinvVisible", "grinvVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("bondLengthVisible", "bondLengthVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("absLabelVisible", "absLabelVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("transbg", "transbg");
        EXPORT_PARAM_SWITCH_KEYS.put("lonePairsAsLine", "lonePairsAsLine");
        EXPORT_PARAM_SWITCH_KEYS.put("chargeWithCircle", "chargeWithCircle");
        EXPORT_PARAM_SWITCH_KEYS.put("zeroBasedAtomIndexing", "zeroBasedAtomIndexing");

        newEMFGeneratorEnabled = true;
    }

    /**
     * Only static members exist; the class is never instantiated.
     */
    private ImageExportUtil() {}


    /**
     * Create parameter string for image exporters.
     *
     * @param settings      options to be exported to <code>GETParams</code>
     * @param format        image format string (eg. <code>png</code>)
     * @param doc           Molecule document containing coloring information
     *
     * @return  Image exporting format string including other settings
     */
    public static String createImageExporterParameter(Properties settings, String format, MDocument doc) {
        // The order matters: prefix first, then the option tokens, then the rendering token
        // without a trailing comma, and last the suffix after a joining comma.
        StringBuilder sb = new StringBuilder();

        String fmt = null;
        // if a format ends with comma delimiter (and parameter settings are null,) need to remove it first
        if (format.endsWith(",") && settings == null) {
            // Only with null settings is a trailing comma stripped: "png," becomes "png". With
            // settings present, the comma stays part of the format.
            fmt = format.substring(0, format.length() - 1);
        } else {
            fmt = format;
        }

        // Everything up to and including the separator becomes the prefix, and the rest becomes
        // the suffix that is re-appended at the end. For "png:w100" the prefix is "png:" and the
        // suffix is "w100". When the separator is missing or is the last character, the whole
        // format is the prefix.
        int colonIndex = getSeparationIndexOfFormatString(fmt);
        String prefix = fmt;
        String suffix = "";
        if (colonIndex != fmt.length() - 1 && colonIndex != -1) {
            prefix = fmt.substring(0, colonIndex + 1).trim();
            suffix = fmt.substring(colonIndex + 1).trim();
        }

        sb.append(prefix);

        if (null != settings) {
            // Saved before the width or height branches remove it, so that it can be put back into
            // the caller's Properties at the end.
            String imageScale = settings.getProperty("imageScale");
            // Adds the option separator only when the format does not already hold one. "png"
            // becomes "png:", and "base64:png" becomes "base64:png:". For "png:w100" nothing is
            // added, because the prefix already ends with ':'.
            if (!fmt.contains(":") || (fmt.startsWith("base64:") && countOccurences(fmt, ":") == 1)) {
                sb.append(":");
            }

            if (settings.get("width") != null) {
                sb.append("w");
                sb.append(settings.get("width"));
                sb.append(",");
                // With an explicit size, imageScale is removed so that the valued-key loop below
                // emits no "scale" token as well. This changes the caller's object during the
                // call.
                settings.remove("imageScale"); //remove the scale value not to apply it twice
            }
            if (settings.get("height") != null) {
                sb.append("h");
                sb.append(settings.get("height"));
                sb.append(",");
                settings.remove("imageScale");
            }
            if (settings.get("marginSize") != null) {
                sb.append("marginSize");
                sb.append(settings.get("marginSize"));
                sb.append(",");
            }
            // A missing key reads as false here, so the disable token is emitted unless the value
            // is "true".
            if (!Boolean.valueOf((String) settings.get("aminoAcidBondColoringEnabled"))) {
                sb.append("disableAminoAcidBondColoring,");
            }

            createSetColoringParameter(settings, doc, sb);

            //chirality
            try {
                // A missing or non-numeric chiralitySupport makes parseInt throw, and the catch
                // below skips it. Numbers outside 0 to 3 add nothing.
                switch (Integer.parseInt((String) settings.get("chiralitySupport"))) {
                    case 0:
                        sb.append("chiral_off,");
                        break;
                    case 1:
                        sb.append("chiral_selected,");
                        break;
                    case 2:
                        sb.append("chiral_all,");
                        break;
                    case 3:
                        sb.append("chiral_allPossible,");
                        break;
                }
            } catch (NumberFormatException e) {
            }

            //valued options
            for (Map.Entry<String, String> entry : EXPORT_PARAM_VALUED_KEYS.entrySet()) {
                if (settings.get(entry.getKey()) != null) {
                    sb.append(entry.getValue() + settings.get(entry.getKey()) + ",");
                }
            }

            // Only the exact string "false" hides R-groups, and only the exact string "off" hides
            // R-logic.
            if ("false".equals(settings.get("rgroupsVisible"))) {
                sb.append("noRGroups,");
            }

            if ("off".equals(settings.get("rLogicVisible"))) {
                sb.append("noRLogic,");
            }

            // The same token formats follow in both branches. isSketcher only chooses whether the
            // sketch-prefixed or the view-prefixed keys are read.
            if (Boolean.valueOf((String) settings.get("isSketcher"))) {
                //sketch options
                if (settings.get("sketchImplicitH") != null) {
                    sb.append("H_" + settings.get("sketchImplicitH") + ",");
                }
                if (settings.get("sketchAnyBond") != null) {
                    sb.append("anybond_" + settings.get("sketchAnyBond") + ",");
                }
                if (settings.get("sketchCarbonVisibility") != null) {
                    sb.append("cv_" + settings.get("sketchCarbonVisibility") + ",");
                }
                // In sketch mode a missing dimension falls to the 2D background. A non-numeric
                // dimension throws NumberFormatException, which nothing here catches.
                if (settings.get("dimension") != null && Integer.parseInt((String) settings.get("dimension")) >= 3) {
                    if (settings.get("sketchMolbg3d") != null
                            && !settings.get("sketchMolbg3d").equals("#000000")) {
                        sb.append(settings.get("sketchMolbg3d") + ",");
                    }
                } else {
                    if (settings.get("sketchMolbg2d") != null
                            && !settings.get("sketchMolbg2d").equals("#ffffff")) {
                        sb.append(settings.get("sketchMolbg2d") + ",");
                    }
                }
                if ("true".equals(settings.get("valenceErrorVisible"))) {
                    sb.append("valenceErrorVisible,");
                }
                if (settings.get("sketchLigandOrderVisibility") != null) {
                    String val = settings.getProperty("sketchLigandOrderVisibility");
                    // Only this one value is shortened. Other values pass through unchanged, as in
                    // "ligandOrderVisibility_<value>,".
                    if (val.equals("showOnlyWithDefinition")) {
                        val = "withDef";
                    }
                    sb.append("ligandOrderVisibility_" + val + ",");
                }
                if (settings.get("sketchColorScheme") != null) {
                    // The scheme name goes in as a bare token, without a key prefix.
                    sb.append(settings.get("sketchColorScheme") + ",");
                }

            } else {
                //view options
                if (settings.get("viewImplicitH") != null) {
                    sb.append("H_" + settings.get("viewImplicitH") + ",");
                }
                if (settings.get("viewAnyBond") != null) {
                    sb.append("anybond_" + settings.get("viewAnyBond") + ",");
                }
                if (settings.get("viewCarbonVisibility") != null) {
                    sb.append("cv_" + settings.get("viewCarbonVisibility") + ",");
                }
                // In view mode, unlike sketch mode, a missing dimension selects the 3D background
                // branch.
                if (settings.get("dimension") != null && Integer.parseInt((String) settings.get("dimension")) < 3) {
                    if (settings.get("viewMolbg2d") != null
                            && !settings.get("viewMolbg2d").equals("#ffffff")) {
                        sb.append(settings.get("viewMolbg2d") + ",");
                    }
                } else {
                    if (settings.get("viewMolbg3d") != null
                            && !settings.get("viewMolbg3d").equals("#000000")) {
                        sb.append(settings.get("viewMolbg3d") + ",");
                    }
                }
                if ("true".equals(settings.get("valenceErrorVisibleInView"))) {
                    sb.append("valenceErrorVisible,");
                }
                if (settings.get("viewLigandOrderVisibility") != null) {
                    String val = settings.getProperty("viewLigandOrderVisibility");
                    if (val.equals("showOnlyWithDefinition")) {
                        val = "withDef";
                    }
                    sb.append("ligandOrderVisibility_" + val + ",");
                }
                if (settings.get("viewColorScheme") != null) {
                    sb.append(settings.get("viewColorScheme") + ",");
                }
            }

            //other switches
            for (Map.Entry<String, String> entry : EXPORT_PARAM_SWITCH_KEYS.entrySet()) {
                if (Boolean.valueOf((String) settings.get(entry.getKey()))) {
                    sb.append(entry.getValue() + ",");
                }
            }
            /**
             * explicit form of lone pair is requested only of if lone pairs are displayed at all from GUI
             **/
            if (Boolean.valueOf((String) settings.get("lonePairsVisible"))) {
                // Lone pairs come out as "lp," when auto-calculation is "true", and as "lpexpl,"
                // otherwise.
                if (!Boolean.valueOf((String) settings.get("lonePairsAutoCalc"))) {
                    sb.append("lpexpl,");
                } else {
                    sb.append("lp,");
                }
            }

            // noatsym can only be added when dimension parses to 3 or more.
            if (settings.get("dimension") != null && Integer.parseInt((String) settings.get("dimension")) > 2) {
                //we query this settings only for 3D structures
                if (Boolean.valueOf((String) settings.get("noAtomSymbols3D"))) {
                    sb.append("noatsym,");
                }
            }

            //bitrate export
            String lowerCaseFormat = StringUtil.toLowerCase(format);
            if (null != settings.get("bitrate") && lowerCaseFormat.equals("png")) {
                // The bitrate is parsed to an int and printed in base 10, so "08" becomes "b8,". A
                // non-integer value throws NumberFormatException.
                int i = Integer.parseInt(settings.getProperty("bitrate"));
                sb.append("b" + Long.toString(i, 10) + ",");
            }
            //nosource export
            if ("true".equals(settings.getProperty("nosource"))) {
                // find() matches anywhere in the string, so "base64:svg" or "jpeg" also trigger
                // nosource.
                Pattern p = Pattern.compile("(jpg|jpeg|png|svg|svgz)");
                Matcher m = p.matcher(lowerCaseFormat);
                if (m.find()) {
                    sb.append("nosource,");
                }
            }
            //compression
            if ("true".equals(settings.getProperty("useCompression")) && lowerCaseFormat.equals("svg")) {
                sb.append("compressionEnabled,");
            }
            if ("true".equals(settings.getProperty("headless")) && lowerCaseFormat.equals("svg")) {
                sb.append("headless,");
            }
            //compression level
            if (null != settings.getProperty("compressionLevel")
                    && (lowerCaseFormat.equals("jpeg") || lowerCaseFormat.equals("jpg"))) {
                sb.append("compressionLevel_" + settings.getProperty("compressionLevel") + ",");
            }
            //one letter peptide
            if ("1-letter".equals(settings.getProperty("peptideDisplayType"))) {
                sb.append("oneLetterPeptideDisplay,");
            }

            //rendering options
            if (newEMFGeneratorEnabled && settings.get("rendering") != null) {
                // This is the last option token and has no trailing comma. A comma is added before
                // the suffix only when a suffix exists.
                sb.append(settings.get("rendering"));
            } else {
                // default rendering
                sb.append("wireframe");
            }
            //restore old image scale in settings
            if (imageScale != null && !imageScale.isEmpty()) {
                settings.setProperty("imageScale", imageScale);
            }

        }
        // Example: "png:w100" with settings gives "png:" followed by the options, ending in
        // "wireframe", then ",w100".
        if (!"".equals(suffix)) {
            sb.append(",");
        }
        sb.append(suffix);
        return sb.toString();
    }


    /**
     * Creates a colorspeciffication String from the given settings and coloring from the given molecule document.
     *
     * @param settings      options to be exported to <code>GETParams</code>
     * @param doc           Molecule document containing coloring information
     * @return the parameter to set color of a the atoms and bonds and labels of the given document
     */
    public static String createSetColoringParameter(Properties settings, MDocument doc) {
        // Returns only the colour segment. It is empty when colouring is off or doc is null.
        final StringBuilder stringBuilder = new StringBuilder();
        createSetColoringParameter(settings, doc, stringBuilder);
        return stringBuilder.toString();
    }

    private static void createSetColoringParameter(Properties settings, MDocument doc, StringBuilder sb) {
        //setcolors
        if ("true".equals(settings.get("setColoringEnabled")) && doc != null) {
            // "setcolor": "setcolors:a0:rrggbb:l1:aarrggbb:b1:rrggbb"
            sb.append("setcolors");
            // A colon follows "setcolors" only when at least one atom, bond or label set exists.
            if (doc.getAtomSetSize() > 0 || doc.getBondSetSize() > 0 || doc.getExtraLabelSetSize() > 0) {
                sb.append(":");
            }

            for (int i = 0; i < doc.getAtomSetSize(); i++) {
                // An RGB of -1 means the set has no colour, so the set is skipped. The letter plus
                // the loop index name the set, as in "a0", "b1" or "l2".
                if (doc.getAtomSetRGB(i) != -1) {
                    sb.append("a" + i + ":" + ColorPrinter.toString(doc.getAtomSetRGB(i)) + ":");
                }
            }
            for (int i = 0; i < doc.getBondSetSize(); i++) {
                if (doc.getBondSetRGB(i) != -1) {
                    sb.append("b" + i + ":" + ColorPrinter.toString(doc.getBondSetRGB(i)) + ":");
                }
            }
            for (int i = 0; i < doc.getExtraLabelSetSize(); i++) {
                if (doc.getExtraLabelSetRGBs(i) != -1) {
                    // The label colour is cast to int before it is formatted, unlike the atom and
                    // bond colours.
                    sb.append("l" + i + ":" + ColorPrinter.toString((int) doc.getExtraLabelSetRGBs(i)) + ":");
                }
            }

            // This drops the trailing colon left by the last entry. It also drops the colon after
            // "setcolors" when every set was skipped.
            if (sb.lastIndexOf(":") == sb.length() - 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // The comma ends the segment so that later tokens can follow.
            sb.append(",");
        }
    }

    /**
     * Returns the index of the ':' that separates the format from its options, or -1 when there is
     * no such separator.
     */
    private static int getSeparationIndexOfFormatString(String fmt) {
        // should not find the separator if it's a ms-ole export format
        if (fmt.contains("emf") && fmt.contains("ole")) {
            return -1;
        }

        int colonCount = countOccurences(fmt, ":");

        //special cases with base64 output
        if (fmt.contains("base64")) {
            // The base64 prefix uses one colon itself. "base64:png" has no option separator, so
            // the result is -1. "base64:png:w100" splits at its last colon.
            if (colonCount == 1) {
                return -1;
            } else if (colonCount == 2) {
                return fmt.lastIndexOf(":");
            }
        }
        // Plain formats, and base64 formats with three or more colons, split at the first colon.
        if (colonCount >= 1) {
            return fmt.indexOf(":");
        }

        return -1;
    }

    /**
     * Counts matches by restarting one character after each match start. For the one-character ":"
     * this is the plain count: "a:b:c" gives 2.
     */
    private static int countOccurences(String fmt, String string) {
        if (!fmt.contains(string)) {
            return 0;
        }

        int occurences = 0;

        int fromIndex = 0;
        while (fromIndex < fmt.length() && fmt.substring(fromIndex).contains(string)) {
            occurences++;
            fromIndex = fromIndex + (fmt.substring(fromIndex).indexOf(string) + 1);
        }

        return occurences;

    }


    /**
     * Merges the given <code>settings</code> object, the <code>guiprops</code>
     * and the view size into a new <code>Properties</code> object.
     *
     * @param settings defaulf settings
     * @param guiprops gui options
     * @param r view size
     *
     * @return a {@link java.util.Properties} object which contains the
     * settings, the gui options and the scaled view size.
     */
    public static Properties mergeProperties(UserSettings settings, MPropertyContainer guiprops, Rectangle r) {
        Properties props = new Properties();
        Map.Entry<String, String> e;
        // Every user setting is copied first, so GUI options written later overwrite keys of the
        // same name.
        for (Iterator<Map.Entry<String, String>> it = settings.getPropertyMap().entrySet().iterator(); it.hasNext(); ) {
            e = it.next();
            props.setProperty(e.getKey(), e.getValue());
        }
        // modify scale
        double currentImageScale = Double.parseDouble(
                props.getProperty("imageScale", String.valueOf(MolPainterCommon.DEFAULT_PAINT_SCALE)));
        // Rescales the scale so that the default paint scale maps to 18. A missing imageScale
        // therefore becomes "18.0", and twice the default becomes "36.0". A non-numeric value
        // throws NumberFormatException.
        props.setProperty("imageScale", String.valueOf((currentImageScale / MolPainterCommon.DEFAULT_PAINT_SCALE) * 18));

        // set options seen on the GUI
        if (null != guiprops) {
            String[] gpkeys = guiprops.getKeys();
            for (int i = 0; i < gpkeys.length; i++) {
                // These run after the rescale, so an imageScale key among the GUI options replaces
                // the converted value unconverted.
                props.setProperty(gpkeys[i], MPropHandler.convertToString(guiprops, gpkeys[i]));
            }
        }

        // width and height
        if (r != null) {
            // Same factor as the scale: a width of twice DEFAULT_PAINT_SCALE becomes "36", with
            // the cast cutting off any fraction. Once these keys are set,
            // createImageExporterParameter drops imageScale in favour of the explicit size.
            props.setProperty("width", Integer.toString((int) ((r.width * 18.0 / MolPainterCommon.DEFAULT_PAINT_SCALE))));
            props.setProperty("height",
                    Integer.toString((int) ((r.height * 18.0 / MolPainterCommon.DEFAULT_PAINT_SCALE))));
        }

        // the GUI color scheme sets both the sketch and the view color schemes
        if (guiprops != null && null != guiprops.get("colorScheme")) {
            // One GUI colorScheme overrides both scheme keys, so both branches of
            // createImageExporterParameter see the same scheme.
            props.setProperty("sketchColorScheme", MPropHandler.convertToString(guiprops, "colorScheme"));
            props.setProperty("viewColorScheme", MPropHandler.convertToString(guiprops, "colorScheme"));
        }


        return props;
    }

    /**
     *
     * Initializes the infrastructure to produce a native EMF (Enhanced Metafile) image
     * in a background thread. If the initialization fails then the cause is logged and this
     * generator is disabled.
     *
     * */
    public static synchronized void startEMFGenerator() {
        // This shares the class lock with the export blocks in createEMF and generateEMFToFile, so
        // it never runs alongside an export.
        LOG.debug("Starting native EMF generator initialization");
        if (emfExporterStarted) {
            LOG.debug("Native EMF generator has already started, returning");
            return;
        }

        // An unsupported platform disables the generator here. The check below then returns
        // without starting a thread and leaves emfExporterStarted false.
        if (!Jacob.getInstance().isSupported()) {
            disableNewEmfGenerator();
        }

        if (!newEMFGeneratorEnabled) {
            LOG.debug("Native EMF generator failed and disabled, returning.");
            return;
        }

        loader = new Thread(new Runnable() {
            public void run() {
                try {
                    LOG.debug("Starting native EMF generator infrastructure");
                    // The warm-up exports an empty MRV document. A failure here is found before
                    // any real export is attempted.
                    emfExporter = Jacob.getInstance().getEMFExporter();
                    emfExporter.setFormat("mrv");
                    emfExporter.setMolecule("<?xml version=\"1.0\" ?><cml><MDocument></MDocument></cml>");
                    emfExporter.setParams("emf");

                    LOG.debug("Starting export empty molecule to binary format");
                    emfExporter.exportToEMFBinary();

                    LOG.debug("Success");
                } catch (Throwable ex) {
                    LOG.error("Failure", ex);
                    // Runs on the loader thread itself. releaseNewEMFGenerator skips joining the
                    // current thread, which would otherwise wait forever.
                    disableNewEmfGenerator();
                }
            }
        });

        // Minimum priority keeps the warm-up in the background. Callers that need the exporter
        // wait for it in ensureGeneratorState.
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();

        LOG.debug("Initialization has been enqueued into a background thread");

        // Set before the loader finishes. Code that uses emfExporter must first join the loader,
        // as ensureGeneratorState does.
        emfExporterStarted = true;
        LOG.debug("Ending native EMF generator initialization");
    }

    /**
     * Releases the native EMF generator and disables it.
     */
    public static void disableNewEmfGenerator() {
        LOG.debug("Disabling native EMF generator.");
        // The exporter is released first, and then the flag is cleared. No shown code sets the
        // flag back to true, so disabling lasts for the rest of the run.
        releaseNewEMFGenerator();
        newEMFGeneratorEnabled = false;
        LOG.debug("Native EMF generator disabled.");
    }

    /**
     * Returns the EMF bytes made by the shared exporter, or null when the generator is disabled or
     * the export throws.
     */
    public static byte[] createEMF(String mrvSource, String exporterParamStr) {
        LOG.debug("Creating EMF representation from mrv source '{}' with the following options '{}'", mrvSource,
                exporterParamStr);

        // Blocks until the loader thread has finished. After that, emfExporter is set or the
        // enabled flag is false.
        ensureGeneratorState();
        if (newEMFGeneratorEnabled) {
            try {
                LOG.debug("creating EMF");
                // The three setters and the export all act on one shared exporter. The lock keeps
                // a concurrent call from swapping the molecule or the parameters mid-export.
                synchronized (ImageExportUtil.class) {
                    emfExporter.setFormat("mrv");
                    emfExporter.setMolecule(mrvSource);
                    emfExporter.setParams(exporterParamStr);
                    return emfExporter.exportToEMFBinary();
                }
            } catch (Throwable ex) {
                LOG.error("EMF export error", ex);
                // One failed export turns the generator off for all later calls, but it does not
                // release the exporter.
                newEMFGeneratorEnabled = false;
            }
        }
        LOG.debug("Generator could not be initialized.");
        return null;
    }

    /**
     * Creates a native EMF image from given molecule source.
     *
     * If the native generator is not available or the export fails then this method
     * return simply false.
     *
     * @param mrvSource the molecule source in MRV format
     * @param exporterParamStr parameters for native EMF generator
     * @param fileName filename
     *
     * @return true if the EMF image has been generated, false otherwise.
     */
    public static boolean generateEMFToFile(String mrvSource, String exporterParamStr, String fileName) {
        // Same flow as createEMF, but the result goes to fileName. A failure clears the flag and
        // returns false without logging.
        ensureGeneratorState();

        if (newEMFGeneratorEnabled) {
            try {
                synchronized (ImageExportUtil.class) {
                    emfExporter.setFormat("mrv");
                    emfExporter.setMolecule(mrvSource);
                    emfExporter.setParams(exporterParamStr);
                    emfExporter.exportToFile(fileName);
                }
                return true;
            } catch (Throwable ex) {
                newEMFGeneratorEnabled = false;
            }
        }
        return false;
    }

    private static void ensureGeneratorState() {
        LOG.debug("Ensure that the native EMF generator is available.");

        Jacob jacob;
        try {
            // A failure to get the Jacob instance disables the generator at once and skips the
            // start and the wait below.
            jacob = Jacob.getInstance();
        } catch (Throwable t) {
            LOG.error("Error during Jacob instance creation", t);
            newEMFGeneratorEnabled = false;
            return;
        }

        if (!jacob.isSupported()) {
            disableNewEmfGenerator();
        }

        // Only starts the loader if none has been started. After disabling, startEMFGenerator
        // returns early, and the join below acts on the old thread reference, if there is one.
        if (!emfExporterStarted) {
            startEMFGenerator();
        }

        try {
            //make sure that the initialization has been finished
            if (loader != null) {
                LOG.debug("Waiting EMF generator initialization finish.");
                // The caller waits for the warm-up export to finish. A finished thread returns at
                // once.
                loader.join();
            }

            //check if the exporter has been already started or not
            if (emfExporter == null) {
                // A null exporter here means the warm-up failed and released it, or the loader
                // never ran.
                LOG.debug("EMF generator could not be started.");
                newEMFGeneratorEnabled = false;
            } else {
                LOG.debug("EMF generator started.");
            }

        } catch (InterruptedException e) {
            // An interrupted wait also disables the generator for later calls.
            LOG.error("Starting of new EMF generator has been cancelled", e);
            newEMFGeneratorEnabled = false;
        }
    }

    /**
    * Disposes the native EMF generator objects and frees associated resources.
    * */
    public static void releaseNewEMFGenerator() {
        LOG.debug("Release reference to native EMF generator.");
        // The join makes sure a running warm-up ends before the exporter it creates is released.
        // When the call comes from the loader's own failure handler, the join is skipped so that
        // the thread does not wait on itself.
        if (loader != null && loader != Thread.currentThread()) {
            try {
                loader.join();
            } catch (InterruptedException ex) {
                //do nothing since we are finalizing in any case
            }
        }

        if (emfExporter != null) {
            try {
                // Release errors are only logged. The references below are cleared anyway, so a
                // later startEMFGenerator call can build a fresh exporter if the generator is
                // still enabled.
                emfExporter.release();
            } catch (Throwable e) {
                LOG.error("Error during resource release", e);
            }

        }
        emfExporter = null;
        emfExporterStarted = false;
        LOG.debug("Native EMF generator released.");
    }

}
