/*
 * Shows a message above a vertical column of mutually exclusive radio buttons, one per option
 * string, with OK and Cancel buttons, and reports which option was chosen. Every constructor
 * stores the message and options and turns on closing with Escape. The buttons are made only in
 * buildContentPanel, which is also the only place the default index is read. Results are matched
 * back through each button's action command, which holds its option text, and a canceled dialog
 * yields a sentinel instead of a selection.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioChooserDialog extends AbstractDialog {

    private static final long serialVersionUID = 3593897063185791649L;

    private final String message;
    private final List<String> options;
    /**
     * Index of the preselected option; it stays 0 unless setDefault changes it, so the first
     * option starts out selected.
     */
    volatile private int defaultIdx = 0;
    private ButtonGroup group = null;

    public RadioChooserDialog(String msg, List<String> opts, Dialog owner) {
        this(msg, opts, owner, "");
    }

    public RadioChooserDialog(String msg, List<String> opts, Dialog owner, String title) {
        this(msg, opts, owner, title, false);
    }

    public RadioChooserDialog(String msg, List<String> opts, Dialog owner, String title, boolean modal) {
        super(owner, title, modal);

        message = msg;
        options = opts;

        init();
    }

    public RadioChooserDialog(String msg, List<String> opts, Frame owner) {
        this(msg, opts, owner, "");
    }

    public RadioChooserDialog(String msg, List<String> opts, Frame owner, String title) {
        this(msg, opts, owner, title, false);
    }

    public RadioChooserDialog(String msg, List<String> opts, Frame owner, String title, boolean modal) {
        super(owner, title, modal);

        message = msg;
        options = opts;

        init();
    }

    public void setDefault(int idx) {
        defaultIdx = idx;
    }

    public void setDefault(String str) {
        // An option not in the list gives -1, which matches no button, so nothing is preselected.
        defaultIdx = options.indexOf(str);
    }

    public synchronized int getSelectedIndex() {
        if (isCanceled()) {
            // Integer.MIN_VALUE marks cancellation and is distinct from every list index.
            return Integer.MIN_VALUE;
        } else {
            // Maps the chosen button back through its option text; with duplicate texts this
            // yields the first matching position.
            return options.indexOf(group.getSelection().getActionCommand());
        }
    }

    public synchronized String getSelected() {
        if (isCanceled()) {
            return null;
        } else {
            return group.getSelection().getActionCommand();
        }
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        if (message != null) {
            panel.add(new JLabel(message));
        }
        synchronized (this) {
            group = new ButtonGroup();

            Iterator<String> it = options.iterator();
            while (it.hasNext()) {
                String text = it.next();

                JRadioButton button = new JRadioButton(text);

                button.setActionCommand(text);
                group.add(button);
                panel.add(button);

                // A default of -1 or one past the end of the list selects no button.
                if (defaultIdx == options.indexOf(text)) {
                    button.setSelected(true);
                }
            }
        }
        return panel;
    }

    private void init() {
        setCloseOnEsc(true);
    }

}
