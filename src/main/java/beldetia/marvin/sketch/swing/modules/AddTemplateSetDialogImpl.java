/*
 * Modal dialog that asks for a file or directory path and, on OK, registers it as a template set
 * with the sketch panel's template handler. The content is a one-row form: label, growing text
 * field, and a Browse button that fills the field from a file chooser. apply turns the path into a
 * file URL and takes the set name from its last path segment.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.FormFactory;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddTemplateSetDialogImpl extends AbstractDialog {
    private final static String TITLE = "Add Template Set";
    private JTextField pathTextField;
    private SketchPanel sketchPanel;

    public AddTemplateSetDialogImpl(final Frame parent, final SketchPanel sketchPanel) {
        super(parent, TITLE, true);
        this.sketchPanel = sketchPanel;
    }

    public AddTemplateSetDialogImpl(final Dialog parent, final SketchPanel sketchPanel) {
        super(parent, TITLE, true);
        this.sketchPanel = sketchPanel;
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel contentPanel = new JPanel();
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();
        // Columns: 1 holds the label, 3 the text field (at least 150dlu and growing), 5 the
        // button, with gaps at 2 and 4; only row 1 is used.
        contentPanel.setLayout(new FormLayout(
                new ColumnSpec[]{
                        FormFactory.DEFAULT_COLSPEC,
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        ColumnSpec.decode("max(default;150dlu):grow"),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        FormFactory.DEFAULT_COLSPEC},
                new RowSpec[]{
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC}));

        JLabel label = compFactory.createLabel("Location:");
        contentPanel.add(label, cc.xy(1, 1));

        pathTextField = new JTextField();
        contentPanel.add(pathTextField, cc.xy(3, 1));

        JButton browseButton = new JButton();
        browseButton.setText("Browse...");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final JFileChooser fileChooser = new JFileChooser();
                fileChooser.setMultiSelectionEnabled(false);
                // Both files and directories can be chosen as a template set.
                fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                // Cancelling the chooser leaves the field unchanged.
                if (fileChooser.showOpenDialog(contentPanel) == JFileChooser.APPROVE_OPTION) {
					pathTextField.setText(fileChooser.getSelectedFile().getPath());
                }
            }
        });

        contentPanel.add(browseButton, cc.xy(5, 1));
        return contentPanel;
    }

    @Override
    public void apply() {
        String s = pathTextField.getText();
        // The regex matches one backslash, so Windows paths get forward slashes: C:\sets\rings
        // becomes C:/sets/rings.
        s = s.replaceAll("\\\\", "/");
        int index = s.lastIndexOf("/");

        if (index != -1) {
            String name = s.substring(index + 1);
            sketchPanel.getTemplateHandler().addTemplateSet(name, "file:///" + s);
        } else {
            sketchPanel.getTemplateHandler().addTemplateSet("Custom Templates", "file:///" + s);
        }
    }
}
