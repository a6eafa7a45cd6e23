/*
 * Shows the clipboard copy-as format names in a single-selection list inside an OK/Cancel dialog
 * and records which name was chosen. The constructors only load the resource bundle, the title,
 * the format names and the requested default. The list and its listener are built when
 * buildContentPanel runs, so getSelectedFormat and apply need that step first. SelectionHandler
 * keeps separator entries from staying selected, using prevSelectedIdx as the last real choice.
 * Until apply copies the selection into defaultFormat, getFormat returns the value passed to the
 * constructor.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog class responsible for showing available formats.
 */
public class CopyAsDialog extends AbstractDialog {

    private static final long serialVersionUID = -4564761584830399025L;

    private static final String TITLE_KEY = "copyasdialog.title";
    private static final String LISTLABEL_KEY = "copyasdialog.listlabel";

    private ResourceBundle bundle;

    private List<String> formats;
    private String defaultFormat;
    private JList selectorList;
    /**
     * Index of the last accepted non-separator selection, which the handler falls back to when a
     * separator cannot be stepped over. It is taken from the list once the list is built, and is
     * -1 when the list is empty.
     */
    private int prevSelectedIdx = 0;

    public CopyAsDialog(Dialog dialog, String defaultFormat) {
        super(dialog);
        init(defaultFormat);
    }

    public CopyAsDialog(Frame frame, String defaultFormat) {
        super(frame);
        init(defaultFormat);
    }

    private void init(String defformat) {
        // The bundle is looked up by this class's fully qualified name, and getString throws
        // MissingResourceException if TITLE_KEY or LISTLABEL_KEY is absent.
        bundle = MolPanel.getResourceBundle(CopyAsDialog.class.getName());
        setTitle(bundle.getString(TITLE_KEY));
        formats = ClipboardHandler.getCopyAsTransferableNames();
        defaultFormat = defformat;
    }

    private void initComponents() {
        // The names are copied into a Vector, so later changes to formats do not reach the list.
        selectorList = new JList(new Vector(formats));
        selectorList.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (defaultFormat != null && !"".equals(defaultFormat)) {
            // With scrolling enabled the list moves to the default entry; a name that is not in
            // the list leaves nothing selected.
            selectorList.setSelectedValue(defaultFormat, true);
        }
        // Falls back to the first entry when no default was given or it was not found, e.g.
        // default "xyz" with entries [mol, smiles] selects mol; an empty list keeps -1.
        if (selectorList.getSelectedIndex() == -1 && selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }
        prevSelectedIdx = selectorList.getSelectedIndex();
    }

    private void initEventHandling() {
        SelectionHandler handler = new SelectionHandler();
        selectorList.addListSelectionListener(handler);
    }
    
    private void updateView() {
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        initComponents();
        initEventHandling();
        JPanel result = new JPanel();
        result.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        JLabel listLabel = new JLabel(bundle.getString(LISTLABEL_KEY));
        result.add(listLabel, gbc);

        gbc.gridy = 1;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        result.add(new JScrollPane(selectorList), gbc);
        
        updateView();
        return result;
    }

    @Override
    public void apply() {
        // Stores the list selection, or null when nothing is selected, as the value getFormat
        // returns.
        defaultFormat = getSelectedFormat();
    }

    public String getSelectedFormat() {
        if (selectorList.getSelectedIndex() != -1) {
            return (String) selectorList.getSelectedValue();
        } else {
            return null;
        }
    }

    private class SelectionHandler implements ListSelectionListener, ItemListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Entries containing "---" act as separators: while the mouse is adjusting the
            // selection snaps back to the last real choice; a keyboard step moves on past the
            // separator in the same direction. An empty selection (-1) is skipped.
            int idx = selectorList.getSelectedIndex();
            if(idx != -1 && selectorList.getModel().getElementAt(idx).toString().contains("---")){
                // Direction comes from comparing with the previous choice: with prevSelectedIdx 2
                // and a separator at 3, next is 4, and if 4 is past the end the selection returns
                // to 2. setSelectedIndex re-enters this handler, so adjacent separators are
                // crossed one step per call.
                int next = idx > prevSelectedIdx ? idx + 1 : idx - 1;
                if(e.getValueIsAdjusting() || next < 0 || next >= selectorList.getModel().getSize()){
                    next = prevSelectedIdx;
                }
                selectorList.setSelectedIndex(next) ;
                return ;
            }
            if(e.getValueIsAdjusting()){
                return ;
            } else{
                // Only settled changes move the remembered index, so dragging does not shift the
                // fallback point until the mouse is released.
                prevSelectedIdx = selectorList.getSelectedIndex();
            }
            updateView();
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            updateView();
        }
    }

    public void openDialog() {
        open();
    }

    public String getFormat() {
        return defaultFormat;
    }
}
