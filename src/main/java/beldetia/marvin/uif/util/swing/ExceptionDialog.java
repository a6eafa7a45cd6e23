package beldetia.marvin.uif.util.swing;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Dialog showing an exception message with an expandable stack trace.
 */
public class ExceptionDialog extends AbstractDialog {
    /**
     * These labels are not localised, unlike the inherited button labels.
     */
    private static final String SHOW_DETAILS_TEXT = "Details >>";
    private static final String HIDE_DETAILS_TEXT = "Details <<";
    private JTextArea messageArea;
    private JTextArea detailsArea;
    private JButton okButton;
    private JToggleButton detailsButton;
    private Throwable throwable;
    private JScrollPane scrollPane;

    /**
     * Creates a new ExceptionDialog object.
     *
     * @param dialog the dialog
     * @param title the title
     * @param t the throwable
     */
    public ExceptionDialog(final Dialog dialog, final String title,
                           final Throwable t) {
        super(dialog, title);
        this.throwable = t;
    }

    /**
     * Creates a new ExceptionDialog object.
     *
     * @param frame the frame
     * @param title the title
     * @param t the throwable
     */
    public ExceptionDialog(final Frame frame, final String title,
                           final Throwable t) {
        super(frame, title);
        this.throwable = t;
    }

    /**
     * Pops-up a JDialog window for the new Exception.
     *
     * @param parent
     *            refers to the parent of this dialog
     * @param tittle
     *            tittle of the dialog window
     * @param t
     *            the Throwable object to show details
     */
    public static void showErrorDialog(final Window parent, final String tittle,
                                       final Throwable t) {
        // Window owners other than a Frame or a Dialog, including null, get an ownerless dialog.
        if (parent instanceof Frame) {
            new ExceptionDialog((Frame) parent, tittle, t).open();
        } else if (parent instanceof Dialog) {
            new ExceptionDialog((Dialog) parent, tittle, t).open();
        } else {
            new ExceptionDialog((Dialog) null, tittle, t).open();
        }
    }

    /**
     * Pops-up a JDialog window for the new Exception.
     *
     * @param parent
     *            refers to the parent of this dialog
     * @param tittle
     *            tittle of the dialog window
     * @param t
     *            the Throwable object to show details
     */
    public static void showErrorDialog(final Dialog parent, final String tittle,
                                       final Throwable t) {
        new ExceptionDialog(parent, tittle, t).open();
    }

    /**
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildButtonBar()
     */
    @Override
    protected JComponent buildButtonBar() {
        // Null leaves the south area empty. The OK and Details buttons are placed inside the
        // content grid instead.
        return null;
    }

    /**
     * Called from buildContentPanel, so the components are recreated on every open. throwable must
     * be non-null, otherwise getMessage throws.
     */
    private void initComponents() {
        detailsArea = new JTextArea(7, 40);
        detailsArea.setEditable(false);
        detailsArea.setText(parseText());
        detailsArea.setOpaque(false);

        messageArea = new JTextArea(1, 40);
        // A null message leaves the area empty.
        messageArea.setText(throwable.getMessage());
        messageArea.setEditable(false);
        messageArea.setOpaque(false);

        scrollPane = new JScrollPane(detailsArea);
        scrollPane.setVisible(false);

        okButton = new JButton("OK");
        detailsButton = new JToggleButton(SHOW_DETAILS_TEXT);
        detailsButton.addItemListener(new DetailsHandler());
        okButton.addActionListener(new CloseAction());
    }

    private void showDetails() {
        scrollPane.setVisible(true);
        detailsButton.setText(HIDE_DETAILS_TEXT);
        // Scrolls to the top so the first lines of the trace are visible, rather than wherever the
        // caret happens to sit.
        detailsArea.scrollRectToVisible(new Rectangle(0, 0));
        // Re-packing makes the dialog grow or shrink to fit the shown or hidden trace. Without it
        // the scroll pane would have no room.
        pack();
    }

    private void hideDetails() {
        scrollPane.setVisible(false);
        detailsButton.setText(SHOW_DETAILS_TEXT);
        pack();
    }

    /**
     * @return the stringified stack trace of the exception
     */
    private String parseText() {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));

        return sw.getBuffer().toString();
    }

    /**
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildContentPanel()
     */
    @Override
    protected JComponent buildContentPanel() {
        initComponents();

        JPanel result = new JPanel();
        // Columns are icon, gap, a growing filler, OK, gap, Details. The rows are message, gap,
        // buttons, gap, trace.
        FormLayout layout = new FormLayout("pref, 8dlu, 0:grow, pref, 3dlu, pref",
                                           "pref, 8dlu, pref, 3dlu, pref");
        // Grouping columns 4 and 6 gives the OK and Details buttons equal widths.
        layout.setColumnGroups(new int[][] { { 4, 6 } });
        result.setLayout(layout);

        CellConstraints cc = new CellConstraints();

        result.add(new JLabel(UIManager.getIcon("OptionPane.warningIcon")),
                   cc.xy(1, 1));
        // The message spans columns 3 to 6, so it lines up with the right-aligned buttons below
        // it.
        result.add(messageArea, cc.xyw(3, 1, 4));
        result.add(okButton, cc.xy(4, 3));
        result.add(detailsButton, cc.xy(6, 3));
        // The trace spans all 6 columns. It starts hidden, and the toggle button shows and hides
        // it.
        result.add(scrollPane, cc.xyw(1, 5, 6));

        return result;
    }

    private final class CloseAction implements ActionListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
           // Plain close, not cancel, so isCanceled() stays false.
           close();
        }
    }

    private final class DetailsHandler implements ItemListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            // The selected state of the toggle button is the only record of whether the details
            // are shown.
            if (detailsButton.isSelected()) {
                showDetails();
            }
            else {
                hideDetails();
            }
        }
    }
}
