/*
 * Shows a molecule document as editable text in a chosen export format, and can read edited text
 * back into the owning panel. The constructor runs init, which builds the dialog and the GUI
 * module, fills the map of format holders and registers one action per holder plus the common
 * editing actions. show(doc) stores the document, resolves a format string, selects the matching
 * holder and renders the text through setExportFormat, setTextFormat and setText. Toggle and
 * format actions track state through property-change events fired from the setters: export format,
 * Java-string mode, document and multi-molecule mode. Import parses the text area, hands the main
 * molecule to the panel at the stored index, fixes reactions and then notifies the panel that the
 * dialog is closing.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportHelper;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.builder.DefaultConfigurationProvider;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * This module shows a dialog with molecule's (atoms and bonds) textual representation.
 */
public class EditMolfileFrame implements FormatDialog, WindowListener, ComponentListener, CaretListener,
		Serializable, ImporterIface {

    private static final long serialVersionUID = 1L;

    /**
     * Names of the module configurations; setNaming activates NAMING_CONFIG while naming is on and
     * DEFAULT_CONFIG otherwise, comparing names case-insensitively.
     */
    private static final String DEFAULT_CONFIG = "default";

    private static final String NAMING_CONFIG = "IUPAC";

    /**
     * Fallback format: used when neither the panel nor the document names one, used in show when
     * no holder is selected, returned by convertToHumanReadable for a bare "mrv", and looked up as
     * a map key when a format action must abandon an unsupported format. The key only exists if
     * registerFormat(MRV, null, "P") found option "P", giving the holder name "mrv" + ":" + "P".
     */
    private static final String DEFAULT_FORMAT = "mrv:P";

    /**
     * Stays null when the bundle cannot be loaded; setTextFormat reads the window title from it.
     */
    private static final ResourceBundle RESOURCES;

    /**
     * Property names fired through propertySupport; the inner state actions listen to them to
     * refresh their selected and enabled flags.
     */
    private static final String PROPERTY_EXPORT_FORMAT = "exportFormat";

    private static final String PROPERTY_JAVASTRING = "javaString";

    private static final String PROPERTY_JAVASTRING_ENABLED = "javaStringEnabled";

    private static final String PROPERTY_DOCUMENT = "document";

    private static final String PROPERTY_SHOWING_MULTI_MOLECULES = "showingMultiMolecules";

    /**
     * Upper bound for the text area's row count, and also its initial row count.
     */
    private static final int MAXROWS = 40;

    /**
     * Owning panel: supplies the format, user settings, GUI properties and error display, and
     * receives the imported molecule.
     */
    private final MolPanel molPanel;

    private javax.swing.JDialog dialog;

    /**
     * Present in the content pane only while naming is on; updateMenus adds and removes it.
     */
    private JButton importButton;

    /**
     * Currently selected holder; null means no format is selected, which also disables Java-string
     * mode.
     */
    private FormatHolder exportFormat;

    /**
     * In naming mode the text uses the "name" format, the import button is shown, importAs imports
     * at once and the panel's format setting is left unchanged.
     */
    private boolean naming;

    /**
     * Size recorded at the last resize the dialog took; set on first open, so componentResized
     * never sees it null.
     */
    private Dimension prevDialogSize;

    /**
     * Set just before setText packs the dialog, so the resize caused by that pack is not counted
     * as a user resize.
     */
    private boolean autoSizingDialog;

    /**
     * Once true, setText stops packing the dialog when the row count changes, keeping the size the
     * user chose.
     */
    private boolean dialogResizedByUser;

    /**
     * Passed to molPanel.molLoaded on import and appended to the "windowClosing" event value.
     */
    private int index;

    private JTextArea txt;

    private MDocument document;

    /**
     * True by default; init replaces it with the panel's "isImportEnabled" callback answer when
     * that answer is not null.
     */
    private boolean importEnabled = true;

    private PropertyChangeSupport propertySupport;

    /**
     * When true, setText renders the text as a Java string literal.
     */
    private boolean javaString;

    private GUIModule module;

    /**
     * Holders keyed by holder name, e.g. "smiles" or "cml:A"; a later put with the same key
     * replaces the earlier holder.
     */
    private Map<String, FormatHolder> exportFormats;

    /**
     * Mirrors the user setting; when on and the molecule has several fragments, the fragments are
     * exported as separate molecules.
     */
    private boolean showMultiMolecules;

    static {
       // Loaded once per class; a missing bundle only prints a message, leaving RESOURCES null.
       ResourceBundle rc = null;
       try {
            rc = MolPanel.getResourceBundle(EditMolfileFrame.class.getName());
       } catch (MissingResourceException ex) {
            System.err.println("EditMolfileFrame.properties not found");
       }
       RESOURCES=rc;
    }

    public EditMolfileFrame(MolPanel panel) {
        this.molPanel = panel;
        // All setup happens here, so listeners, actions and the dialog exist before any public
        // method is called.
        init();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The inner state actions subscribe through these methods in their own constructors,
        // during registerActions.
        propertySupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(property, listener);
    }

    public void copy() {
        // The copy and cut actions are only enabled while the caret's dot and mark differ (see
        // caretUpdate), so they normally run with a selection present.
        ClipboardHandler.putStringToClipboard(txt.getSelectedText());
    }

    public void cut() {
        // Copies before removing the selection, so the removed text reaches the clipboard first.
        copy();
        txt.replaceSelection("");
    }

    public void paste() {
        // Replaces the current selection, or inserts at the caret when nothing is selected.
        txt.replaceSelection(ClipboardHandler.getStringFromClipboard());
    }

    public void selectAll() {
        txt.setSelectionStart(0);
        txt.setSelectionEnd(txt.getText().length());
    }

    public void close() {
        // Safe to call before a dialog exists: it simply returns.
        if (dialog == null) {
            return;
        }
        dialog.setVisible(false);
        // Takes the same path as the user closing the window, so the panel's closeEditSource is
        // notified; the event carries id 0.
        windowClosing(new WindowEvent(dialog, 0));
    }

    public void doImport() {
        // Import is queued on the Swing event thread, so the dialogs and panel updates it
        // triggers run there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The format is read when the queued task runs, not when the action fires, so a
                // format change made in between is honoured.
                doImport(getExportFormat() != null ? (getExportFormat().getFormat()) : null);
            }
        });
    }

    public void importAs() {
        // In naming mode there is no format choice: the text is imported straight away with the
        // current holder's format.
        if (naming) {
             doImport();
             return;
        }
        MFileFormat defaultFormat = getExportFormat() != null ? (getExportFormat().getFormat()) : null;
        // The dialog is offered the format detected from the text, with the current holder's
        // format as the default.
        ImportDialog importDialog = new ImportDialog(dialog, this, getRecognizedFormat(), defaultFormat);
        importDialog.open();
    }

    public void writeToConsole() {
        System.out.println(txt.getText());
    }

    public void doNew() {
         // Java-string mode is turned off first, because escaped text cannot be imported.
         setJavaString(false);
         txt.setText("");
    }

    public void convertToJavaString() {
        // Toggles the mode and re-renders the text in the current format.
        setJavaString(!isJavaString());
        updateText();
    }

    public boolean isJavaStringEnabled() {
        // Java-string conversion is offered exactly when a format holder is selected.
        return getExportFormat() != null;
    }

    public boolean isImportEnabled() {
        return importEnabled;
    }

    public boolean isShowMultiMolecules() {
        return showMultiMolecules;
    }

    public void setShowMultiMolecules(boolean showing) {
        boolean oldVal = showMultiMolecules;
        this.showMultiMolecules = showing;
        // Also stored in the user settings, so the next dialog starts in the same mode.
        molPanel.getUserSettings().setShowMultiMoleculeOnEditSource(showing);
        // Fires to the multi-molecule toggle and every format action, which may switch the format
        // when the current one cannot hold several molecules.
        propertySupport.firePropertyChange(PROPERTY_SHOWING_MULTI_MOLECULES, oldVal, showing);
    }

    public void convertMultiMolecule() {
        // The setter fires first, so format actions can change the format before updateText
        // renders.
        setShowMultiMolecules(!isShowMultiMolecules());
        updateText();
    }

    public void setNaming(boolean naming) {
        this.naming = naming;
        String configName = naming ? NAMING_CONFIG : DEFAULT_CONFIG;
        // Switching configuration and rebuilding the menus happens only when the active
        // configuration differs; otherwise only the flag changes.
        if (!module.getActive().equalsIgnoreCase(configName)) {
            module.setActive(configName);
            updateMenus();
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void show(MDocument doc) {
        // Setting the document fires PROPERTY_DOCUMENT, refreshing the enabled state of the format
        // actions before a format is chosen.
        setDocument(doc);

        String s = getRequiredFormatString();
        // A trailing colon is stripped, e.g. "smiles:" becomes "smiles", so it can match a holder
        // name.
        if (s.length() != 0 && s.charAt(s.length() - 1) == ':') {
            s = s.substring(0, s.length() - 1);
        }
        s = convertToHumanReadable(s);
        // Selecting the holder already renders the text once through setTextFormat.
        setExportFormat(findFormat(s));

        updateMenus();
        // Packed before positioning so the dialog is centred on the panel at its final size.
        dialog.pack();
        dialog.setLocationRelativeTo(molPanel);

        // Without a holder the text is rendered in DEFAULT_FORMAT.
        String exportFormatStr = getExportFormat() != null ? getExportFormat().getName() : DEFAULT_FORMAT;
        // The window opens only when setText produced text; it returns false when export raised a
        // SecurityException.
        if (setText(getDocument(), exportFormatStr)) {
            selectAll();
            molPanel.showWindow(dialog);
        }
    }

    /**
     * @return The export file format name. Returns {@value #DEFAULT_FORMAT} if
     * no format is set.
     */
    private String getRequiredFormatString() {
        // Priority: "name" in naming mode, then the panel's format unless it is null, "" or
        // "DEFAULT", then the document's input format, then DEFAULT_FORMAT.
        String s = naming ? "name" : molPanel.getFormat();
        if (s == null || s.equals("DEFAULT") || s.equals("")) {
            s = getDocument().getInputFormat();
            if (s == null) {
                s = DEFAULT_FORMAT;
            }
        }
        return s;
    }

    private static String convertToHumanReadable(String format) {
        // Only exact matches are mapped, so bare "mrv" and "cml" find the preset holders "mrv:P"
        // and "cml:A"; a string such as "mrv:X" passes through unchanged.
        if ("mrv".equals(format)) {
            return DEFAULT_FORMAT;
        }
        if ("cml".equals(format)) {
            return "cml:A";
        }
        return format;
    }

    private void updateMenus() {
        // The menu bar depends on the active configuration, so it is replaced whenever the
        // configuration changes.
        dialog.setJMenuBar(module.getMenuBar());

        if (importButton != null) {
            // The button is removed first, so repeated calls never add it twice.
            dialog.getContentPane().remove(importButton);
        }
        if (naming) {
            dialog.getContentPane().add(importButton);
        }
    }

    /**
     * Looks up the format holder by specified name.
     * The full name of the holder is tried first, if nothing is found
     * the format name is searched.
     * @param fmt a format full or short name, e.g: "mrv", "mrv:P", "smiles", "smiles:a", etc.
     * @return The format holder corresponding to the specified name, {@code null} if not found
     * @see MFileFormatUtil#splitFormatAndOptions(java.lang.String)
     */
    private FormatHolder findFormat(String fmt) {
        // Exact key first; if "smiles:a" has no holder, the format part "smiles" is looked up
        // instead.
        FormatHolder result = exportFormats.get(fmt);
        if (result == null) {
            String[] options = MFileFormatUtil.splitFormatAndOptions(fmt);
            if (options[0] != null) {
                result = exportFormats.get(options[0]);
            }
        }
        return result;
    }

    private void init() {
        // Created first, because setShowMultiMolecules and the action constructors below already
        // use it.
        this.propertySupport = new PropertyChangeSupport(this);

        if (molPanel.isParentWindowDialog()) {
            // The dialog's owner follows the panel's parent window type.
            dialog = new javax.swing.JDialog(molPanel.getParentDialog());
        } else {
            dialog = new javax.swing.JDialog(molPanel.getParentFrame());
        }
        Boolean b = (Boolean) molPanel.callback("isImportEnabled", null);
        if (b != null) {
            importEnabled = b.booleanValue();
        }

        // Writes the stored setting back and fires an event; no listener exists yet at this point.
        setShowMultiMolecules(molPanel.getUserSettings().isShowMultiMoleculeOnEditSource());
        try {
            this.module = new GUIModule(new DefaultConfigurationProvider().getConfiguration(EditMolfileFrame.class, "EditMolfileFrame.xml", null));
        } catch (ConfigurationException e) {
            // A configuration failure makes construction fail with an unchecked exception.
            throw new RuntimeException(e);
        }

        // Formats must be registered before actions, since one action is created per holder.
        registerFormats();
        registerActions();

        // Bound after registration, so every registered action is available to the root pane.
        module.bindComponent(dialog.getRootPane());

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        // Starts at MAXROWS rows and 80 columns; setText later adjusts the row count to the
        // content.
        txt = new JTextArea(MAXROWS, 80);
        txt.addCaretListener(this);
        txt.setAlignmentX(0.5f);
        txt.setEditable(true);

        // Built from the "import" action, which registerCommonActions registers only when import
        // is enabled.
        importButton = new JButton(module.getActions().getAction("import"));
        importButton.setAlignmentX(0.5f);

        JScrollPane scrollPane = new JScrollPane(txt);
        contentPane.add(scrollPane);

        // A monospaced font keeps column-based formats aligned.
        txt.setFont(new Font("Courier", Font.PLAIN, 12));
        // The component listener is added later, on first open, so resize tracking starts from the
        // first displayed size.
        dialog.addWindowListener(this);
    }

    private void registerFormats() {
        // Every format found is registered under each of its names, and then the preset option
        // variants are added.
        exportFormats = Utils.newMap();

        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 1L, 393L);

        for (MFileFormat format : formats) {
            registerFormat(format);
        }

        // formats registered together with preset options
        registerFormat(MFileFormat.CML, null, "P");
        // Each preset is kept only if the format's export module offers at least one of the
        // options: (CML, null, "P") yields "cml:P", (CML, "A") yields "cml:A", and (CML, "A", "P")
        // yields "cml:AP" with A's description in brackets.
        registerFormat(MFileFormat.CML, "A");
        registerFormat(MFileFormat.CML, "A", "P");
        registerFormat(MFileFormat.SMILES, "u");
        registerFormat(MFileFormat.SMILES, "0");
        registerFormat(MFileFormat.MRV, null, "P");
    }

    /**
     * Creates a holder for the specified format.
     * If the specified format doesn't support the provided option then 
     * no holder is created.
     * @param format mole file format
     * @param primaryOption primary option applied to the holder
     */
    private void registerFormat(MFileFormat format, String primaryOption) {
        // The cast makes the varargs array hold a single null element, which matches no
        // descriptor, so only the primary option can count.
        registerFormat(format, primaryOption, (String)null);
    }

    /**
     * Creates a holder for the specified format.
     * If the specified format doesn't support the provided options then 
     * no holder is created.
     * @param format mole file format
     * @param primaryOption primary option applied to the holder
     * @param extraOptions additional options applied to the holder
     */
    private void registerFormat(MFileFormat format, String primaryOption, String... extraOptions) {
        // Options the format does not offer are left out without notice; the holder is dropped
        // only when none of them is found.
        OptionDescriptor primaryDescriptor = findDescriptor(format, primaryOption);
        OptionDescriptor[] extraDescriptors = findDescriptors(format, extraOptions);
        if (primaryDescriptor == null && extraDescriptors.length == 0) {
            return;
        }
        FormatHolder holder = new FormatHolder(format, format.getName(), primaryDescriptor, extraDescriptors);
        exportFormats.put(holder.getName(), holder);
    }

    /**
     * Looks up the descriptor for the specified option in the given format.
     * Returns {@code null} if not found.
     * @param format mole format
     * @param option the sought option
     * @return the descriptor for the sought option, {@code null} if not found
     */
    private OptionDescriptor findDescriptor(MFileFormat format, String option) {
        /* we search for 1 single element
         * To be optimized if needed.
         */
        OptionDescriptor[] result = findDescriptors(format, option);
        // A null option is wrapped as a one-element array holding null, which matches no key, so
        // the result is null.
        return result.length > 0 ? result[0] : null;
    }

    /**
     * Looks up the descriptors for the specified options in format
     * @param format mole file format
     * @param options the sought options
     * @return the descriptors or an empty array if nothing is found
     */
    private OptionDescriptor[] findDescriptors(MFileFormat format, String... options) {
        // Null only when a caller passes a null array explicitly; a single null option arrives as
        // an array instead.
        if (options == null) {
            return new OptionDescriptor[0];
        }
        // A fresh descriptor map, and so a fresh export module, is built on every call.
        Map<String, OptionDescriptor> descriptors = collectDescriptors(format);
        List<OptionDescriptor> result = new ArrayList<OptionDescriptor>();
        for (String option : options) {
            if (descriptors.containsKey(option)) {
                result.add(descriptors.get(option));
            }
        }
        return result.toArray(new OptionDescriptor[result.size()]);
    }

    /**
     * Collects the descriptors for the provided format
     * @param format mole file format
     * @return a map with entries "name -> descriptor".
     */
    private static Map<String, OptionDescriptor> collectDescriptors(MFileFormat format) {
        Map<String, OptionDescriptor> result = new HashMap<String, OptionDescriptor>();
        OptionDescriptor[] descriptors;
        try {
            // When the export module fails, an empty map is returned, so no preset variant is
            // registered for that format.
            descriptors = format.createExportModule().getOptionDescriptors(format.getName());
        } catch (MolExportException ignore) {
            return Collections.emptyMap();
        }
        for (OptionDescriptor descriptor : descriptors) {
            result.put(descriptor.getName(), descriptor);
        }
        return result;
    }

    private void registerFormat(MFileFormat format) {
        // One plain holder per alias, with no options and the format's own description.
        String[] names = format.getNames();
        for (String name : names) {
            FormatHolder holder = new FormatHolder(format, name);
            exportFormats.put(holder.getName(), holder);
        }
    }

    private void registerActions() {
        registerExportFormatActions();
        registerCommonActions();
    }

    private void registerExportFormatActions() {
        for (FormatHolder element : exportFormats.values()) {
            // Action keys are "format." plus the holder name, e.g. "format.mrv:P".
            module.getActions().register("format." + element.getName(), new ExportFormatAction(element));
        }
    }

    private void registerCommonActions() {
        // These commands are dispatched by handleActionPerformed through the event's action
        // command.
        module.getActions().register("cut", new DelegatingAction());
        module.getActions().register("copy", new DelegatingAction());
        module.getActions().register("paste", new DelegatingAction());
        module.getActions().register("selectAll", new DelegatingAction());
        module.getActions().register("close", new DelegatingAction());
        module.getActions().register("new", new DelegatingAction());
        module.getActions().register("writeToConsole", new DelegatingAction());
        module.getActions().register("convertToJavaString", new ConvertToJavaStringAction());
        module.getActions().register("multiMoleculeFromFrags", new ExportMultiMoleculeFromFragmentsAction());

        // Without import the "import" and "importAs" actions are never registered.
        if (importEnabled) {
            module.getActions().register("import", new DelegatingAction());
            module.getActions().register("importAs", new DelegatingAction());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
     */
    public void windowOpened(WindowEvent e) {
        // Runs its body only on the first open: it records the starting size and begins listening
        // for resizes.
        if (prevDialogSize == null) {
            prevDialogSize = new Dimension(dialog.getSize());
            dialog.addComponentListener(this);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
     */
    public void windowClosing(WindowEvent e) {
        // Also called directly by close and after a successful import, with a synthetic or null
        // event.
        molPanel.closeEditSource(dialog);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
     */
    public void windowClosed(WindowEvent e) {
        // Notifies the panel only when the dialog's owner is no longer the panel's window, so the
        // panel is still told when the two windows differ.
        if (SwingUtilities.getWindowAncestor(molPanel) != dialog.getOwner()) {
            molPanel.closeEditSource(dialog);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
     */
    public void windowIconified(WindowEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
     */
    public void windowDeiconified(WindowEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
     */
    public void windowActivated(WindowEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
     */
    public void windowDeactivated(WindowEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent e) {
        Dimension size = dialog.getSize();

        // A recorded size with zero width or height, or an unchanged size, is not treated as a
        // resize, and the recorded size is left as it is.
        if (prevDialogSize.width == 0 || prevDialogSize.height == 0 || size.equals(prevDialogSize)) {
            /*
             * Initial state or no resize
             */
        } else {
            int dw = Math.abs(size.width - prevDialogSize.width);
            int dh = Math.abs(size.height - prevDialogSize.height);
            Dimension scrsz = dialog.getToolkit().getScreenSize();
            // Counted as a user resize only when no pack is pending and both changes are under a
            // tenth of the screen; on a 1920x1080 screen a 50x30 change counts, while a 300-pixel
            // jump does not.
            if (!autoSizingDialog && dw < scrsz.width / 10 && dh < scrsz.height / 10) {
                dialogResizedByUser = true;
            }
            // Updated on every real size change, whether or not it was counted as a user resize.
            prevDialogSize = new Dimension(size);
        }
        // Cleared after every resize event, so only the first resize after a pack is excused.
        autoSizingDialog = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
     */
    public void componentMoved(ComponentEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
     */
    public void componentShown(ComponentEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
     */
    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Returns false only when export raised a SecurityException; any other failure clears the text
     * and still returns true.
     */
    private boolean setText(MDocument doc, String fmt) {
        String str = null;
        MPropertyContainer gpc = null;
        // Global GUI properties are fetched only for the exact string "mrv"; for "mrv:P" they stay
        // null.
        if (fmt.equals("mrv")) {
            gpc = molPanel.getGlobalGUIProperties();
        }
        try {
            // synchronized for multithreaded applications
            synchronized (doc.getMainMoleculeGraph().getLock()) {
                Molecule mol;
                // The "name" format exports the whole main graph; other formats export the primary
                // molecule.
                if (fmt.equals(MFileFormat.NAME.getName())) {
                    mol = ((Molecule)doc.getMainMoleculeGraph()).cloneMoleculeWithDocument();
                } else {
                    mol = doc.getPrimaryMolecule().cloneMoleculeWithDocument();
                }

                // we have to know MolExportModule in beforehand
                MolExportModule export = MFileFormatUtil.createExportModule(fmt);
                // Only MRV export modules take the global GUI properties.
                if (export instanceof MrvExport) {
                    ((MrvExport)export).setGlobalGUIProperties(gpc);
                }

                // Fragments are exported separately only when the mode is on and the molecule has
                // more than one fragment.
                if (isShowMultiMolecules() && mol.getFragCount(1) > 1) {
                    Molecule[] frags = (Molecule[]) mol.findFrags(mol.getClass(), 1);
                    Object o = MolExporter.exportToObject(frags, fmt, export);
                    if (o instanceof String) {
                        str = (String) o;
                    } else {
                        // for formats returning byte[]
                        export = MFileFormatUtil.createExportModule("mrv");
                        export.setGlobalGUIProperties(gpc);
                        str = (String) MolExporter.exportToObject(frags, fmt, export);
                    }
                } else {
                    str = MolExporter.exportToFormat(mol, fmt);
                }
            }
        } catch (SecurityException sex) {
            // str stays null here, so the method returns false and show does not open the window.
            molPanel.getErrorDisplay().firewallError(sex, null);
        } catch (Throwable ex) { // e.g., NoClassDefFoundError
            molPanel.getErrorDisplay().error("Cannot convert molecule to '" + fmt + "' format", ex);
            // Any other failure, such as a missing class, is reported and leaves an empty text
            // area.
            str = "";
        }
        if (str != null) {
            // Each source line becomes an escaped line ending in \n, and lines are packed into
            // quoted chunks joined by "+ and a newline; "a\nb" becomes "a\nb\n" inside one pair of
            // quotes, with the final \n added even though the input had none there.
            if (isJavaString()) {
                int off = 0;
                int eol = str.indexOf('\n');
                if (eol >= 0) {
                    int lcount = 0;

                    StringBuilder fbuf = new StringBuilder();
                    StringBuilder lbuf = new StringBuilder();

                    for (;;) {
                        String s = str.substring(off, eol);
                        // A chunk is flushed before adding a line when the chunk's length plus the
                        // line's raw length exceeds 74, and only if the chunk already holds a
                        // line, so one long line is never split.
                        if (lbuf.length() + s.length() > 74 && lcount > 0) {
                            fbuf.append("\"");
                            fbuf.append(lbuf.toString());
                            fbuf.append("\"+\n");
                            lbuf.setLength(0);
                            lcount = 0;
                        }
                        lbuf.append(quote(s));
                        lbuf.append("\\n");
                        ++lcount;

                        off = eol + 1;
                        if (off >= str.length()) {
                            break;
                        }
                        eol = str.indexOf('\n', off);
                        if (eol < 0) {
                            eol = str.length();
                        }
                    }
                    fbuf.append("\"").append(lbuf.toString()).append("\"\n");
                    str = fbuf.toString();
                } else {
                    // Text without any newline becomes one quoted string with no \n added.
                    str = "\"" + quote(str) + "\"";
                }
            }
            txt.setText(str);
            if (naming) {
                // In naming mode the whole name is selected, so it can be copied at once.
                txt.selectAll();
            }

            // Row count is lines plus two, capped at MAXROWS: 10 lines give 12 rows and 100 lines
            // give 40.
            int rows = txt.getLineCount() + 2;
            if (rows > MAXROWS) {
                rows = MAXROWS;
            }
            if (rows != txt.getRows()) {
                txt.setRows(rows);
                if (!dialogResizedByUser) {
                    // Flagged before packing, so componentResized does not count the pack's resize
                    // as a user resize.
                    autoSizingDialog = true;
                    dialog.pack();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private static String quote(String line) {
        // Only backslash and double quote are escaped, so a"b\c becomes a\"b\\c; other characters
        // are copied unchanged.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void caretUpdate(CaretEvent ev) {
        // A non-empty selection exists exactly when the caret's dot and mark differ.
        module.getActions().getAction("copy").setEnabled(ev.getDot() != ev.getMark());
        module.getActions().getAction("cut").setEnabled(ev.getDot() != ev.getMark());
    }

    /**
     * Interprets the text area's content as the provided format 
     * and modifies the molecule according to this text.
     * @param format the format of the text area's text.
     */
    public void doImport(MFileFormat format) {
		// The final format string combines a format/options header found in the text with the
		// given format, and the text's values take precedence.
		String fmtopts = format.getName();

		String s = txt.getText();
		String[] fileParts = MFileFormatUtil.splitFileAndOptions(s);

		String fmt = null;
		String opts = null;
		// Without such a header, fmt and opts both stay null and the given format supplies both.
		if (fileParts[1] != null) {
			// text data contains not only a filename but format and options too
			// we use them in the next line
			fileParts = MFileFormatUtil.splitFormatAndOptions(fileParts[1]);
			fmt = fileParts[0];
			opts = fileParts[1];
		}

		if (fmtopts.indexOf(':') < 0) {
			// A colon is appended so the split below always sees a format part followed by an
			// options part.
			fmtopts = fmtopts + ":";
		}
                
		String[] defaultParts = MFileFormatUtil.splitFormatAndOptions(fmtopts);
                // if text data doesn't contain a format name 
                // it will be used instead
		if (fmt == null) {
			fmt = defaultParts[0];
                        // if text data doesn't contain a format option
                        // then we use the default one
			if (opts == null) {
				opts = defaultParts[1];
			}
		}

                // construct the final string from fmt and opts
		if (fmt != null) {
			// E.g. fmt "cml" and opts "A" give "cml:A"; when opts is null only "cml:" remains.
			fmtopts = fmt + ':';
			if (opts != null) {
				fmtopts += opts;
			}
		} else {
			fmtopts = opts;
		}
                       
        MolInputStream mis = null;
        MDocument doc;
        try {
            // The whole text is encoded as UTF-8, with fmt passed as the format hint and fmtopts
            // used to build the importer.
            byte[] txtbytes = txt.getText().getBytes("utf8");
            InputStream is = new ByteArrayInputStream(txtbytes);
            mis = new MolInputStream(is, fmt, "utf8");
            MRecordImporter mii = new MolImportHelper().createMRecordImporter(mis, fmtopts);
            doc = mii.readDoc();
            if (doc == null) {
                JOptionPane.showMessageDialog(dialog, "No molecule found.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            MPropertyContainer guiprops = mii.getGlobalProperties();
            // Imported global GUI properties are applied only if the panel saves them.
            if (guiprops != null && molPanel.getSaveGlobalGUIProperties()) {
				molPanel.setGlobalGUIProperties(guiprops);
			}

        } catch (LicenseException lex) {
            molPanel.getErrorDisplay().error(lex.getMessage(), lex);
            // Each failure branch returns early, leaving the dialog open with the text unchanged.
            return;
        } catch (MolFormatException e) {
            JOptionPane.showMessageDialog(dialog, e.getMessage(), "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        } catch (Throwable ex) {
            System.err.println(ex);
            ex.printStackTrace();
            // The line number comes from the input stream; the parser's message is added only in
            // naming mode or for the "name" format.
            int line = (mis != null) ? mis.getLineCount() : 0;
            StringBuilder sb = new StringBuilder("Cannot import molecule.");
            if (line > 0) {
                sb.append("\nError in line ");
                sb.append(line);
                if (naming || "name".equals(mis.getFormat())) {
                    sb.append(": ");
                    sb.append(ex.getMessage());
                }
                sb.append(".");
            }
            molPanel.getErrorDisplay().error(sb.toString(), ex);
            return;
        }

        Molecule m = (Molecule) doc.getMainMoleculeGraph();
        // On success the panel receives the main molecule at this dialog's index, then both events
        // are fired.
        molPanel.molLoaded(this.index, m);
        molPanel.firePropertyChangeEvent("windowClosing", null, "EditMolfileFrame-import"
                + this.index);
        molPanel.firePropertyChangeEvent("SketchEvent-MoleculeSourceImported", null, null);

        fixReaction();
        // Called with a null event, so the panel closes this dialog through the usual
        // notification.
        windowClosing(null);
    }

    private void fixReaction() {
		// A sketch panel's molecule is replaced by the fixed result; a view panel's documents are
		// fixed in place, each using the painter at the same position.
		if (this.molPanel instanceof SketchPanel) {

            SketchPanel molPanel = (SketchPanel) this.molPanel;
            Molecule mol = molPanel.getMol();
            Molecule fixedMol = ReactionEditUtils.fixReaction(mol, true, molPanel.getEditor());
            molPanel.setMol(fixedMol);

        } else if (this.molPanel instanceof ViewPanel) {

            ViewPanel molPanel = (ViewPanel) this.molPanel;
            int i = 0;

            for (MDocument document : molPanel.getDocuments()) {

                MolPainter painter = molPanel.getPainter(i++);

                ReactionEditUtils.fixReaction(document.getPrimaryMolecule(),
                        true,
                        painter
                                .getTransformations()
                                .getTransformMatrix(),
                        painter.getCommon());
            }
        }
    }

    /**
     * @return The selected export format holder
     */
    private FormatHolder getExportFormat() {
        return exportFormat;
    }

    /**
     * Sets the current export format.
     * Also refreshes the text area and executes action adjusting the enabled state of the associated actions with 
     * format relation.
     * 
     * @param exportFormat The format holder to be set.
     */
    private void setExportFormat(FormatHolder exportFormat) {
        if (exportFormat == null) {
            // Java-string mode is switched off before the enabled flag drops, so the toggle never
            // stays selected while disabled.
            setJavaString(false);
        }
        boolean oldJSEnabled = isJavaStringEnabled();
        FormatHolder oldValue = getExportFormat();
        this.exportFormat = exportFormat;
        // Both events fire before the text is re-rendered; format actions may react by choosing
        // another format.
        propertySupport.firePropertyChange(PROPERTY_EXPORT_FORMAT, oldValue, getExportFormat());
        propertySupport.firePropertyChange(PROPERTY_JAVASTRING_ENABLED, oldJSEnabled, isJavaStringEnabled());
        setTextFormat(exportFormat != null ? exportFormat.getName() : null);
    }

    /**
     * Sets the format of the text data.
     * If format is not null then refreshes the text on the textarea in the specified format.
     * Otherwise simply clears the area.
     * @param formatStr the format string
     */
    private void setTextFormat(String formatStr) {
        Cursor old = dialog.getCursor();
        // A wait cursor is shown during the export, and the old cursor is restored afterwards.
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (formatStr != null && setText(getDocument(), formatStr)) {
            if (!naming) {
                // The panel remembers the format only on a successful render outside naming mode.
                molPanel.setFormat(formatStr);
            }
        } else if (formatStr == null) {
            // A null format clears the text; a failed render leaves the previous text in place.
            txt.setText("");
        }
        dialog.setCursor(old);
        String s = RESOURCES.getString("editSourceTitle");
        // The title gains the holder's description when a format is selected.
        dialog.setTitle(getExportFormat() == null ? s : s + " - " + getExportFormat().getDescription());
    }

    private boolean isJavaString() {
        return javaString;
    }

    private void setJavaString(boolean javaString) {
        boolean oldValue = isJavaString();
        this.javaString = javaString;
        propertySupport.firePropertyChange(PROPERTY_JAVASTRING, oldValue, isJavaString());
    }

    /**
     * Refreshes the text of the text area
     */
    private void updateText() {
        if (getExportFormat() != null) {
            setText(getDocument(), getExportFormat().getName());
        } else {
            // Without a holder an empty format string is passed to setText.
            setText(getDocument(), "");
        }
    }

    private void setDocument(MDocument document) {
        MDocument oldDocument = getDocument();
        this.document = document;
        // Listeners receive the old and new document; the format and multi-molecule actions
        // recompute their state.
        propertySupport.firePropertyChange(PROPERTY_DOCUMENT, oldDocument, getDocument());
    }

    private MDocument getDocument() {
        return document;
    }

    /**
     * Tries to recognize plain text data format
     * This method doesn't leak exceptions, and returns {@code null} if recognition 
     * is not successful.
     * A successful recognition results a format but not necessarily  
     * a format which is included in "Format" menu in this module. 
     * @return A supported file format or null
     */
    private MFileFormat getRecognizedFormat() {
        InputStream is = null;
        MolInputStream stream = null;
        try {
            // The text is read with a null format so the stream detects it; the result counts only
            // if a registered holder matches it.
            byte[] txtbytes = txt.getText().getBytes("utf8");
            is = new ByteArrayInputStream(txtbytes);
            stream = new MolInputStream(is, null, "utf8");
            FormatHolder holder = findFormat(stream.getFormat());
            return holder != null ? holder.getFormat() : null;
        } catch (UnsupportedEncodingException ingored) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            // Runtime failures during detection also give null, so importAs still opens.
            return null;
        } finally {
            // Both streams are closed on every path, including the early returns.
            Utils.close(stream);
            Utils.close(is);
        }
    }

    private void handleActionPerformed(String command) {
        // Dispatches on the event's action command string; any unlisted command is ignored.
        if ("copy".equals(command)) {
            copy();
        } else if ("cut".equals(command)) {
            cut();
        } else if ("paste".equals(command)) {
            paste();
        } else if ("selectAll".equals(command)) {
            selectAll();
        } else if ("close".equals(command)) {
            close();
        } else if ("writeToConsole".equals(command)) {
            writeToConsole();
        } else if ("new".equals(command)) {
            doNew();
        } else if ("import".equals(command)) {
            doImport();
        } else if ("importAs".equals(command)) {
            importAs();
        }
    }

    /**
     * One class serves every simple command; the handler chooses the behaviour from the action
     * command.
     */
    private class DelegatingAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public DelegatingAction() {
        }

        public void actionPerformed(ActionEvent e) {
            handleActionPerformed(e.getActionCommand());
        }
    }

    private class ExportMultiMoleculeFromFragmentsAction extends AbstractStateAction implements PropertyChangeListener {

        private static final long serialVersionUID = 4090357756418396133L;

        public ExportMultiMoleculeFromFragmentsAction() {
            // Starts with the current setting and syncs once before subscribing, so its state is
            // correct before any event arrives.
            super(isShowMultiMolecules(), false);
            propertyChange(null);
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_SHOWING_MULTI_MOLECULES, this);
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_DOCUMENT, this);
        }

        public void actionPerformed(ActionEvent e) {
            convertMultiMolecule();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            setSelected(isShowMultiMolecules());

            if (document != null) {
                // Enabled only for documents with more than one fragment; while no document is set
                // the enabled state is left unchanged.
                setEnabled(document.getMainMoleculeGraph().getFragCount(1)>1);
            }
        }
    }

    private class ConvertToJavaStringAction extends AbstractStateAction implements PropertyChangeListener {

        private static final long serialVersionUID = 1L;

        public ConvertToJavaStringAction() {
            // Selected mirrors Java-string mode, enabled mirrors whether a format holder is set.
            super(isJavaString(), false);
            propertyChange(null);
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_JAVASTRING, this);
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_JAVASTRING_ENABLED, this);
        }

        public void actionPerformed(ActionEvent e) {
            convertToJavaString();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            setSelected(isJavaString());
            setEnabled(isJavaStringEnabled());
        }
    }

    private class ExportFormatAction extends AbstractStateAction implements PropertyChangeListener {

        private static final long serialVersionUID = 1L;

        private FormatHolder format;

        /**
         * Creates the action to change the current export format.
         * The action is created with the description of the format holder.
         * @param format the format holder associated with this export action.
         */
        public ExportFormatAction(FormatHolder format) {
            // Labelled with the holder's description; one instance exists per registered holder.
            super(format.getDescription(), false, true);
            this.format = format;
            update();
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_EXPORT_FORMAT, this);
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_DOCUMENT, this);
            EditMolfileFrame.this.addPropertyChangeListener(PROPERTY_SHOWING_MULTI_MOLECULES, this);
        }

        public void actionPerformed(ActionEvent ignored) {
            setExportFormat(format);
        }

        public void propertyChange(PropertyChangeEvent ignored) {
            update();
        }

        private void update() {
            // Holders are compared by identity, since FormatHolder does not override equals.
            setSelected(format.equals(getExportFormat()));
            // reaction
            RxnMolecule rxmol = getDocument() != null ? RxnMolecule.getReaction(getDocument().getMainMoleculeGraph()) : null;
            // Reactions disable every format whose flags lack bit 0x40L; anything that is not a
            // reaction leaves the action enabled.
            setEnabled(
                    rxmol == null // not a reaction
                    || (format.getFormat().getFlags() & 0x40L) != 0L
            );
            // fragments
            if (document != null
                    && document.getMainMoleculeGraph().getFragCount(1) > 1 // multi molecule
                    && isShowMultiMolecules()) { // with fragmentation on
                // With the fragment mode on and several fragments, this check replaces the
                // reaction-based enabled state.
                boolean legal = (format.getFormat().getFlags() & 0x800L) != 0L; // multi molecule format
                setEnabled(legal);
                if (!legal && format.equals(getExportFormat())) {
                    // The fallback is looked up by the exact key "mrv:P"; if it is missing, the
                    // format is cleared.
                    setExportFormat(exportFormats.get(DEFAULT_FORMAT));
                }
            }
        }
    }

    /**
     * A holder object for mole file format.
     */
    private static class FormatHolder {

        private final MFileFormat format;

        private final String name;

        private final String description;

        public FormatHolder(MFileFormat format, String name) {
            // Both option arguments are null, so the name stays unchanged and the description is
            // the format's own.
            this(format, name, null, null);
        }

        /**
         * Constructs the holder.
         * The names of the non-null option descriptors are appended to the end of the <i>name</i>,
         * and the description of the primary option is appended to the format description.
         * @param format mole file format
         * @param name holder name
         * @param primaryOption primary option descriptor to apply to the holder.
         * @param extraOptions extra option descriptor to apply to the holder
         */
        public FormatHolder(MFileFormat format, String name, OptionDescriptor primaryOption, 
                OptionDescriptor[] extraOptions) {
            this.format = format;
            // Only the primary option's description is shown, in brackets after the format
            // description.
            this.description = primaryOption != null ?
                    format.getDescription() + "(" + primaryOption.getDescription() + ")"
                    : format.getDescription();
            this.name = generateName(name, primaryOption, extraOptions);
        }

        /**
         * For <i>n</i> options the returned name has the following pattern: [basename]:[option0][option1]...[option<sub>n</sub>]
         * @param defaultName the base name
         * @param primaryOption primary option
         * @param extraOptions extra options
         * @return the name for the holder
         */
        private String generateName(String defaultName, OptionDescriptor primaryOption, 
				OptionDescriptor... extraOptions) {
            // Only a null extra array keeps the plain name; an empty array still adds a colon,
            // e.g. "cml" with extra P gives "cml:P".
            if (primaryOption == null && extraOptions == null) {
                return defaultName;
            }
            StringBuilder b = new StringBuilder(defaultName);
            b.append(":");
            append(b, primaryOption);
            append(b, extraOptions);
            return b.toString();            
        }

        /**
         * Appends to the end of the provided string builder the name of the options
         * @param b the builder to append to
         * @param options options whose name is to be added
         */
        private static void append(StringBuilder b, OptionDescriptor... options) {
            for (OptionDescriptor option : options) {
                // Null descriptors are skipped, so a missing primary option adds nothing.
                if (option != null) {
                    b.append(option.getName());
                }
            }
        }

        /**
         * @return The mole file format relative to this holder.
         */
        public MFileFormat getFormat() {
            return format;
        }

        /**
         * @return The string representation of this holder.
         */
        public String getName() {
            return name;
        }

        /**
         *  Returns the name of this holder.
         */
        public String toString() {
            return name;
        }

        /**
         * @return The description of this holder.
         */
        public String getDescription() {
            return description;
        }
    }
}
