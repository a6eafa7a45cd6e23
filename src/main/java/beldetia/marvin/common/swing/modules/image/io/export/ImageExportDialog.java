/*
 * Each control is tied to one key. Text fields report on Enter or on focus loss, and check boxes
 * and the combo box report on their action events. While propertyChange copies data values into
 * the controls, the updating flag stops those copies from being reported back. This breaks the
 * loop dialog, handler, data, dialog. The save button first reports width and height, then sets
 * confirmed and hides the dialog. The modal show call returns to the caller, which reads
 * getConfirmed.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base of the modal dialogs that ask the settings of an image export. The dialog shows the
 * values of the {@link ImageExportData} it listens to, and tells each edit as a property change
 * of itself (the key of {@link ImageExportData} as name), which an {@link ImageExportDataHandler}
 * writes back. Subclasses lay out the panels their format needs.
 */
public class ImageExportDialog extends JDialog implements PropertyChangeListener {

    private static final long serialVersionUID = -2375127372938409215L;

    protected final JTextField widthTextField = new JTextField(6);
    protected final JTextField heightTextField = new JTextField(6);
    /**
     * Starts checked, and its value maps inversely onto NO_SOURCE: checked means the key is
     * absent.
     */
    protected final JCheckBox saveSourceCheckBox = new JCheckBox("Save the structure in the image", true);
    protected final JCheckBox transparentCheckBox = new JCheckBox("Transparent background");
    protected final JCheckBox useCompressionCheckBox = new JCheckBox("Compressed (svgz)");
    protected final JComboBox bitratesComboBox = new JComboBox(new String[] {"24", "32"});
    protected final JLabel compressionLevelLabel = new JLabel("Quality:");
    /**
     * The initial "90" is not reported until the field is edited or the data sends a value of its
     * own.
     */
    protected final JTextField compressionLevelTextField = new JTextField("90", 4);
    protected final JLabel compressionLevelCommentLabel = new JLabel("(0 - 100)");

    /**
     * Only the save button sets this true, and the cancel button sets it false.
     */
    private boolean confirmed = false;
    /** True while the fields are set from the data, so that no edit is told back. */
    private boolean updating = false;

    public ImageExportDialog(Window owner) {
        // Application modality makes setVisible(true) block until the dialog is hidden.
        // HIDE_ON_CLOSE keeps the dialog intact, so its state can be read afterwards.
        super(owner, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        bindText(widthTextField, ImageExportData.WIDTH);
        bindText(heightTextField, ImageExportData.HEIGHT);
        bindText(compressionLevelTextField, ImageExportData.COMPRESSION_LEVEL);
        saveSourceCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An unchecked box stores "true" under NO_SOURCE, and a checked box removes the
                // key.
                edit(ImageExportData.NO_SOURCE, saveSourceCheckBox.isSelected() ? null : "true");
            }
        });
        bindCheckBox(transparentCheckBox, ImageExportData.TRANSPARENT);
        bindCheckBox(useCompressionCheckBox, ImageExportData.USE_COMPRESSION);
        bitratesComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                edit(ImageExportData.BITRATE, (String) bitratesComboBox.getSelectedItem());
            }
        });
    }

    /**
     * Enter and focus loss run the same listener. Trimmed empty text is reported as null, which
     * removes the key from the data.
     */
    private void bindText(final JTextField field, final String key) {
        final ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String s = field.getText().trim();
                edit(key, s.isEmpty() ? null : s);
            }
        };
        field.addActionListener(l);
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // The listener never reads its event, so passing null is enough here.
                l.actionPerformed(null);
            }
        });
    }

    /**
     * A selected box stores "true" and a cleared box stores null, so a stored value other than
     * "true" shows as cleared.
     */
    private void bindCheckBox(final JCheckBox box, final String key) {
        box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                edit(key, box.isSelected() ? "true" : null);
            }
        });
    }

    private void edit(String key, String value) {
        // Edits are dropped while propertyChange is filling the controls, so values that come from
        // the data are not sent back to it.
        if (!updating) {
            // The old value is unknown here, so a change is always told.
            firePropertyChange(key, "", value);
        }
    }

    /**
     * Shows a value of the export settings.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String key = evt.getPropertyName();
        String value = evt.getNewValue() != null ? evt.getNewValue().toString() : null;
        // The flag is needed because JComboBox.setSelectedItem fires an action event, which would
        // otherwise be reported as a user edit.
        updating = true;
        try {
            if (ImageExportData.WIDTH.equals(key)) {
                widthTextField.setText(value);
            } else if (ImageExportData.HEIGHT.equals(key)) {
                heightTextField.setText(value);
            } else if (ImageExportData.COMPRESSION_LEVEL.equals(key)) {
                compressionLevelTextField.setText(value);
            } else if (ImageExportData.NO_SOURCE.equals(key)) {
                // Only the exact value "true" clears the box; null or any other text leaves it
                // checked.
                saveSourceCheckBox.setSelected(!"true".equals(value));
            } else if (ImageExportData.TRANSPARENT.equals(key)) {
                transparentCheckBox.setSelected("true".equals(value));
            } else if (ImageExportData.USE_COMPRESSION.equals(key)) {
                useCompressionCheckBox.setSelected("true".equals(value));
            } else if (ImageExportData.BITRATE.equals(key) && value != null) {
                bitratesComboBox.setSelectedItem(value);
            }
        } finally {
            // Resetting in finally keeps edits enabled even if updating a control throws.
            updating = false;
        }
    }

    /**
     * True if the dialog was closed with the save button.
     */
    public boolean getConfirmed() {
        return confirmed;
    }

    /**
     * A two-by-two grid pairs each label with its field.
     */
    protected JPanel createSizePanel() {
        JPanel p = new JPanel(new GridLayout(2, 2, 5, 5));
        p.setBorder(BorderFactory.createTitledBorder("Size (pixels)"));
        p.add(new JLabel("Width:"));
        p.add(widthTextField);
        p.add(new JLabel("Height:"));
        p.add(heightTextField);
        return p;
    }

    protected JPanel createSaveSourcePanel() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setBorder(BorderFactory.createTitledBorder("Source"));
        p.add(saveSourceCheckBox);
        return p;
    }

    protected JPanel createTransparentPanel() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setBorder(BorderFactory.createTitledBorder("Background"));
        p.add(transparentCheckBox);
        return p;
    }

    /**
     * The save and cancel buttons; both close the dialog.
     */
    protected JPanel createSaveOptionPanel() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton save = new JButton("Save");
        JButton cancel = new JButton("Cancel");
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // a text field being edited tells its value before the dialog closes
                edit(ImageExportData.WIDTH, textOf(widthTextField));
                edit(ImageExportData.HEIGHT, textOf(heightTextField));
                // The edits above reach the handler synchronously, so the data holds the final
                // size before the caller sees confirmed as true.
                confirmed = true;
                // Hiding the dialog ends the blocking setVisible(true) call in the caller.
                setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmed = false;
                setVisible(false);
            }
        });
        p.add(save);
        p.add(cancel);
        // Makes save the dialog's default button.
        getRootPane().setDefaultButton(save);
        return p;
    }

    /**
     * Follows the same rule as bindText: blank text becomes null.
     */
    private static String textOf(JTextField f) {
        String s = f.getText().trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Sizes the dialog to its content and puts it in the middle of its owner.
     */
    protected void positionDialog() {
        // pack sizes the dialog to the panels already added, so it is called after layout and
        // before centring.
        pack();
        setLocationRelativeTo(getOwner());
    }
}
