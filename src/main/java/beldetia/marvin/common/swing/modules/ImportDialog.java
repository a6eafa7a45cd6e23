package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for changing format while importing.
 */
public class ImportDialog extends AbstractDialog {
    private static final String IMPORT_AS_KEY = "importdialog.importAs";
    private static final String IMPORT_DEFAULT = "importdialog.importDefault";
    private static final String TITLE_KEY = "importdialog.title";
    private static final String IMPORT_KEY = "importdialog.import";
    private static final String IMPORT_MODE = "importdialog.importMode";

    private static final long serialVersionUID = 8829788334239364025L;

    private Action importAction;

    private JRadioButton importRecognizedButton;
    private JRadioButton importAsButton;
    private JList selectorList;

    private ResourceBundle bundle;

    private ImporterIface parent;

    private MFileFormat defaultFormat;
    private MFileFormat recognizedFormat;
    /**
     * Kept in the same order as the names in selectorList, so a list index maps directly to a
     * format here.
     */
    private List<MFileFormat> importFormats;

    /**
     * Set by the latest apply; joinImporterThread waits only on this most recent thread.
     */
    private Thread importThread = null;

    public ImportDialog(Dialog dialog,
                        ImporterIface parent,
                        MFileFormat recognizedFormat,
                        MFileFormat defaultFormat) {
        super(dialog);
        this.parent = parent;
        this.defaultFormat = defaultFormat;
        this.recognizedFormat = recognizedFormat;

        importFormats = getImportFormats();
        bundle = MolPanel.getResourceBundle(ImportDialog.class.getName());

        setTitle(bundle.getString(TITLE_KEY));
        importAction = new ImportAction(bundle.getString(IMPORT_KEY));
    }

    /*
     * Starts importing in a separate thread.
     */
    private void doImport(final MFileFormat format) {
        // The import runs off the event thread so the dialog can close while the parent imports.
        importThread = new Thread(new Runnable() {
            public void run() {
                parent.doImport(format);
            }
        });
        importThread.start();
    }

    public void joinImporterThread() {
        if (importThread == null) {
            return;
        }
        // An interruption ends the wait without restoring the thread's interrupt flag.
        try {
            importThread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns the file format selected.
     *
     * @return the selected format,  <code>null</code> if no format is selected
     */
    private MFileFormat getSelectedFormat() {
        // Returns null when the recognized-format button is chosen but no format was recognized,
        // or when the list has no selection; updateView then disables import.
        if (importRecognizedButton.isSelected()) {
            return recognizedFormat;
        } else if (importAsButton.isSelected() && selectorList.getSelectedIndex() != -1) {
            return importFormats.get(selectorList.getSelectedIndex());
        } else {
            return null;
        }
    }

    private class FormatComparator implements Comparator<MFileFormat> {

        /**
         * PRIMARY strength ignores case and accent differences when names are compared.
         */
        private Collator collator = Collator.getInstance();

        /**
         * Creates a new FormatComparator object.
         */
        private FormatComparator() {
            collator.setStrength(Collator.PRIMARY);
        }

        /*
         * Compares the names of the two file formats. The comparison is done in a lexicographical
         * order. Accented letters are considered to the same as their unaccented counterparts.
         * @see java.util.Comparator#compare(Object, Object)
         */
        public int compare(MFileFormat o1, MFileFormat o2) {
            return collator.compare(o1.getDescription(), o2.getDescription());
        }
    }

    /**
     * Returns a list of available import file formats in a case and accent
     * insensitive lexicographical order. Only unique formats are selected (some
     * of the formats have the same name).
     *
     * @return a list of available import file formats
     */
    private List<MFileFormat> getImportFormats() {
        Map<String, MFileFormat> formatMap = new HashMap<String, MFileFormat>();
        // Formats are filtered by MFileFormatUtil using the two arguments 2L and 2L.
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 2L, 2L);
        for (MFileFormat format : formats) {
            // Formats with the same description collapse into one entry; the last one put wins, so
            // the list shows each name once.
            formatMap.put(format.getDescription(), format);
        }
        List<MFileFormat> result = new ArrayList<MFileFormat>(formatMap.values());
        Collections.sort(result, new FormatComparator());
        return result;
    }

    /**
     * Makes a list of the names of the file formats in the current <code>importFormats</code>.
     *
     * @return a list of the names of the file formats
     */
    private String[] collectFormatNames() {
        List<String> result = new ArrayList<String>(importFormats.size());
        for (MFileFormat importFormat : importFormats) {
            result.add(importFormat.getDescription());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Initializes the components of the dialog (instantiate, set attributes and set layout).
     */
    private void initComponents() {
        selectorList = new JList(collectFormatNames());
        selectorList.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        if (defaultFormat != null) {
            // setSelectedValue finds the row by matching the description string, so among
            // same-named formats the one kept in the map is the one picked.
            selectorList.setSelectedValue(defaultFormat.getDescription(), true);
        }
        // Falls back to the first row when there is no default or it is absent, so "import as" has
        // a format ready.
        if (selectorList.getSelectedIndex() == -1 && selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }

        importRecognizedButton = new JRadioButton(MessageFormat.format(bundle.getString(IMPORT_DEFAULT),
                getRecognizedFormatDescriptor()));
        importAsButton = new JRadioButton(bundle.getString(IMPORT_AS_KEY));

        ButtonGroup group = new ButtonGroup();
        group.add(importRecognizedButton);
        group.add(importAsButton);

        // "Import as" is preselected when nothing was recognized, because the recognized option is
        // disabled in that case.
        if (recognizedFormat != null) {
            importRecognizedButton.setSelected(true);
        } else {
            importAsButton.setSelected(true);
        }

        updateView();
    }

    /**
     * Adds the event handlers for this class.
     */
    private void initEventHandling() {
        SelectionHandler handler = new SelectionHandler();
        selectorList.addListSelectionListener(handler);
        importAsButton.addItemListener(handler);
        importRecognizedButton.addItemListener(handler);
    }

    /**
     * Updates the view after an action is performed. Enables the necessary components
     * on the dialog (i.e. list) and sets if the import action is allowed.
     */
    private void updateView() {
        importRecognizedButton.setEnabled(recognizedFormat != null);
        // The list is usable only in "import as" mode; it keeps its selection while disabled.
        selectorList.setEnabled(importAsButton.isSelected());
        importAction.setEnabled(getSelectedFormat() != null);
        // ensures that the selected item is visible if the list box has a vertical scrollbar
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }

    /**
     * Returns the file format descriptor of the recognized format.
     *
     * @return the file format descriptor of the recognized format or a localized "not recognized"
     *         text if the format is not recognized.
     */
    private String getRecognizedFormatDescriptor() {
        return recognizedFormat != null
                ? recognizedFormat.getDescription()
                : bundle.getString("importdialog.formatNotRecognized");
    }

    /**
     * Returns the <code>Action</code> that is enabled only if everything is
     * set by the user.
     *
     * @return the <code>Action</code> that is enabled only if everything is
     *         set by the user
     */
    protected Action getOKAction() {
        return importAction;
    }

    /*
     * Builds the button bar.
     */
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Builds the content of the dialog.
     *
     * @return the content of the dialog
     */
    protected JComponent buildContentPanel() {
        // Components are created here, not in the constructor; updateView and getSelectedFormat
        // rely on them, so this must run before they are called.
        initComponents();
        initEventHandling();

        JPanel result = new JPanel();
        result.setLayout(new GridBagLayout());
        result.setBorder(BorderFactory.createTitledBorder(bundle.getString(IMPORT_MODE)));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        result.add(importRecognizedButton, gbc);
        gbc.insets = new Insets(5, 0, 0, 0);
        gbc.gridy = 1;
        result.add(importAsButton, gbc);

        gbc.gridy = 2;
        gbc.insets = new Insets(5, 20, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        result.add(new JScrollPane(selectorList), gbc);

        updateView();
        return result;
    }

    /*
     * Imports the molecule using the selected file format if the user clicks OK on the dialog
     */
    public void apply() {
        // Starts the import on a background thread and returns at once; callers that need the
        // result call joinImporterThread.
        doImport(getSelectedFormat());
    }

    /*
     * Action bound to the import button
     */
    private class ImportAction extends AbstractAction {
        private static final long serialVersionUID = -2375221327987313661L;

        /**
         * Creates a new object.
         *
         * @param name name of the action
         */
        public ImportAction(String name) {
            super(name);
        }

        /**
         * Imports if the user clicks OK on the dialog.
         */
        public void actionPerformed(ActionEvent e) {
            doOk();
        }
    }

    /*
     * Selection event Handler.
     */
    private class SelectionHandler implements ListSelectionListener, ItemListener {

        /*
         * Updates the view and enables the import action
         * @see javax.swing.event.ListSelectionListener#valueChanged(
         * javax.swing.event.ListSelectionEvent)
         */
        public void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events while the selection is still being dragged, so the view
            // updates once per final selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateView();
        }

        /*
         * Updates the view and enables the import action
         * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
         */
        public void itemStateChanged(ItemEvent e) {
            updateView();
        }
    }

}
