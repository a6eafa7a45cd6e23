package beldetia.marvin.uif.util.swing;

import beldetia.marvin.uif.util.Utils;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Base dialog that builds its content lazily in open(). Subclasses supply the content and the
 * button bar, and may override apply() and reset() to hook in behaviour.
 */
public abstract class AbstractDialog extends JDialog {
    private static final long serialVersionUID = 7330132998673101138L;

    /**
     * Empty border of 8 px on top and 12 px on the other three sides, wrapped around the whole
     * content pane.
     */
    private static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(8, 12, 12, 12);
    private static final int BUTTON_PANEL_VGAP = 17;

    /**
     * These are bundle keys for the button labels. The English constants below are used as
     * fallbacks when a key is missing.
     */
    public static final String OK_LABEL = "ok.label";
    public static final String CLOSE_LABEL = "close.label";
    public static final String APPLY_LABEL = "apply.label";
    public static final String CANCEL_LABEL = "cancel.label";
    public static final String RESET_LABEL = "reset.label";

    private static final String OK = "OK";
    private static final String CLOSE = "Close";
    private static final String APPLY = "Apply";
    private static final String RESET = "Reset";
    private static final String CANCEL = "Cancel";

    /**
     * Private identity key in the action map, so it cannot collide with keys that other code puts
     * in the root pane's maps.
     */
    private static final Object CLOSE_ACTION_KEY = new Object();

    private ResourceBundle bundle;

    private boolean canceled;

    private boolean closeOnEscape;

    /**  cached ok action. */
    private Action okAction;

    /**  cached cancel action. */
    private Action cancelAction;

    /**  cached apply action. */
    private Action applyAction;

    /**  cached reset action. */
    private Action resetAction;

    /**  cached close action. */
    private Action closeAction;

    /**
     * @param w the w
     */
    public AbstractDialog(final Window w) {
        this(w, "");
    }

    /**
     * @param w     the w
     * @param title the title
     */
    public AbstractDialog(final Window w, final String title) {
        this(w, title, true);
    }

    /**
     * @param w     the w
     * @param title the title
     * @param modal if true the dialog is modal, otherwise modeless
     */
    public AbstractDialog(final Window w, final String title, final boolean modal) {
        // DEFAULT_MODALITY_TYPE is application-modal, so a modal dialog blocks every window of the
        // application while it is shown.
        super(w, title, modal ? Dialog.DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);

        init();
    }

    /**
     * @return the component should be focused when the dialog shown.
     */
    protected Component getInitialFocusedComponent() {
        return null;
    }

    /**
     * @return the default button
     */
    protected JButton getDefaultButton() {
        return null;
    }

    /**
     * Runs during construction, before subclass fields are initialised. Anything subclass-specific
     * therefore has to wait for build().
     */
    private void init() {
        try {
            // A missing bundle only logs a message. The bundle stays null and getString then
            // returns the defaults.
            setBundle(AbstractDialog.class.getName());
        } catch (MissingResourceException mre) {
            System.err.println("Missing resources for "
                               + AbstractDialog.class.getName());
        }

        // The X button does not hide the dialog by itself. It goes through handleWindowClosing(),
        // which cancels by default.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowHandler());
        setResizable(false);

        closeOnEscape = true;
        updateEscapeBinding();
    }

    /**
     * @param closeOnEsc if true, the dialog close itself on escape key
     */
    public void setCloseOnEsc(final boolean closeOnEsc) {
        // Re-registering the same setting would be harmless but pointless, so an unchanged value
        // returns early.
        if (closeOnEscape == closeOnEsc) {
            return;
        }
        closeOnEscape = closeOnEsc;
        updateEscapeBinding();
    }


    /**
     * @return true if the dialog is closed on escape
     */
    public boolean isCloseOnEscape() {
        return closeOnEscape;
    }

    /**
     * The binding is always removed first so that turning escape off, or on twice, never leaves a
     * stale or duplicate entry.
     */
    private void updateEscapeBinding() {
        removeEscapeBinding();
        if (isCloseOnEscape()) {
            registerEscapeBinding();
        }
    }

    private void removeEscapeBinding() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        getRootPane().getActionMap().remove(CLOSE_ACTION_KEY);
    }

    private void registerEscapeBinding() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_ACTION_KEY);
        // Escape behaves like Cancel: it calls reset(), sets canceled and closes the dialog.
        getRootPane().getActionMap().put(CLOSE_ACTION_KEY, getCancelAction());
    }

    /**
     * @param bundleName the base name of this bundle
     * @see ResourceBundle#getBundle(String)
     */
    protected void setBundle(final String bundleName) {
        // Throws MissingResourceException if the bundle cannot be found, and the bundle field is
        // then left unchanged.
        setBundle(ResourceBundle.getBundle(bundleName));
    }

    /**
     * Set the dialogs resource bundle.
     * This bundle hold the messages of this AbstractDialog
     * and the messages displayed on the buttons: ok, cancel, close, apply...
     *
     * @param bundle the new resource bundle, may be null
     */
    protected void setBundle(final ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * This method should build the button bar of the dialog.
     * Construct the component that shown at the south part of the dialog.
     *
     * @return the button bar component
     */
    protected abstract JComponent buildButtonBar();

    /**
     * This method should build the main content of the dialog.
     * Construct the component that shown at the center of the dialog.
     *
     * @return the content component
     */
    protected abstract JComponent buildContentPanel();

    /**
     * This method is attached to the ok button.
     * If you want to change the behavior of the ok button this the
     * method to override not the apply!
     */
    public void doOk() {
        // Apply always runs before close, so the apply step sees the dialog's components while
        // they still exist.
        apply();
        close();
    }

    /**
     * Builds and shows the dialog.
     */
    public void open() {
        // The pane is rebuilt on every open, which calls the build methods again. State that must
        // survive reopening belongs in fields, not in components.
        build();
        // Reset only here, so isCanceled() reports the outcome of the most recent open.
        canceled = false;
        if (getInitialFocusedComponent() != null) {
            getInitialFocusedComponent().requestFocusInWindow();
        }
        // For a modal dialog this call blocks until the dialog is hidden.
        setVisible(true);
    }

    /**
     * Hides and disposes the dialog.
     */
    public void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Do nothing, you have to override this method to something useful
     * if you want to integrate the dialog into some application.
     */
    public void apply() {
    }

    /**
     * Resets, marks the dialog as canceled and closes it.
     */
    public void cancel() {
    	// reset() runs before close(), so overrides can still roll back values in the visible
    	// components.
    	reset();
        canceled = true;
        close();
    }

    /**
     * Called by cancel() and by the reset action. Does nothing by default.
     */
    public void reset() {
    }

    /**
     * Called when someone click on the X Close the dialog.
     */
    protected void handleWindowClosing() {
        cancel();
    }

    private void build() {
        setContentPane(buildPane());

        // Applied after setContentPane, so it overrides any default button chosen inside
        // buildButtonBar().
        if (getDefaultButton() != null) {
            getRootPane().setDefaultButton(getDefaultButton());
        }

        // Packing has to happen after the content exists. Centering uses the packed size, so it
        // comes after pack().
        pack();
        setLocationRelativeTo(getParent());
    }

    private JComponent buildPane() {
        final JPanel result = new JPanel();
        final BorderLayout layout = new BorderLayout();
        layout.setVgap(BUTTON_PANEL_VGAP);
        result.setLayout(layout);
        result.setBorder(getDefaultBorder());

        result.add(buildContentPanel(), BorderLayout.CENTER);

        final JComponent buttonBar = buildButtonBar();

        // A null button bar is allowed and leaves the south area empty.
        if (buttonBar != null) {
            result.add(buttonBar, BorderLayout.SOUTH);
        }

        return result;
    }

    /**
     * @return the border around the dialog panel
     */
    protected Border getDefaultBorder() {
        return DEFAULT_BORDER;
    }

    /**
     * @return the component that contains the close button
     */
    protected JComponent buildCloseButtonBar() {
        return buildCloseButtonBar(true);
    }

    /**
     * @param defaultButton if true makes close button default
     * @return the component that contains the close button
     */
    protected JComponent buildCloseButtonBar(final boolean defaultButton) {
        // Called from buildButtonBar, that is before build() decides the default button. A
        // non-null getDefaultButton() will replace this choice.
        final JButton closeButton = new JButton(getCloseAction());

        if (defaultButton) {
            getRootPane().setDefaultButton(closeButton);
        }

        final ButtonBarBuilder builder = new ButtonBarBuilder();
        builder.addGlue();
        builder.addButton(closeButton);
        // Right-to-left ordering together with the leading glue keeps the single button at the
        // right edge.
        builder.setLeftToRight(false);

        return builder.getPanel();
    }

    /**
     * @return the component which contains the ok and cancel button
     */
    protected JComponent buildOKCancelButtonBar() {
        final JButton okButton = new JButton(getOKAction());
        final JButton cancelButton = new JButton(getCancelAction());

        getRootPane().setDefaultButton(okButton);

        final ButtonBarBuilder builder = new ButtonBarBuilder();
        builder.addGlue();
        builder.addButton(okButton);
        builder.addRelatedGap();
        builder.addButton(cancelButton);

        return builder.getPanel();
    }

    /**
     * @return the lazy initialized ok action
     */
    protected Action getOKAction() {
        if (okAction == null) {
            okAction = new OKAction();
        }

        return okAction;
    }

    /**
     * @return the apply action
     */
    protected Action getApplyAction() {
        if (applyAction == null) {
            applyAction = new ApplyAction();
        }

        return applyAction;
    }

    /**
     * @return the close action
     */
    protected Action getCloseAction() {
        if (closeAction == null) {
            closeAction = new CloseAction();
        }

        return closeAction;
    }

    /**
     * When activated this action cancels the dialog.
     *
     * @return the cancel action
     */
    protected Action getCancelAction() {
        if (cancelAction == null) {
            cancelAction = new CancelAction();
        }

        return cancelAction;
    }

    /**
     * @return the reset action.
     */
    protected Action getResetAction() {
        if (resetAction == null) {
            resetAction = new ResetAction();
        }

        return resetAction;
    }

    /**
     * Gets the internationalized message assigned to the specified id.
     * Shorthand for getString(id, id).
     *
     * @param id the message id in the bundle
     * @return the value of the message
     */
    protected final String getString(final String id) {
        // The id doubles as the fallback text, so a missing key shows the raw id.
        return getString(id, id);
    }

    /**
     * Gets the internationalized message assigned to the specified key. If
     * there is no dialog bundle or when the dialog bundle doesn't contains an
     * item with id key, this method returns a default value.
     *
     * @param id  the message id in the bundle
     * @param def the default value
     * @return the value of the message
     * @see Utils#getString(java.util.ResourceBundle, String, String)
     */
    protected final String getString(final String id, final String def) {
        if (bundle == null) {
            return def;
        }

        return Utils.getString(bundle, id, def);
    }

    private class CloseAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new CloseAction object.
         */
        public CloseAction() {
            // The OK and Close actions look up the English text itself as the key, not the *.label
            // constants, so their labels only change if the bundle defines "OK" or "Close".
            super(getString(CLOSE));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Close skips both reset() and the canceled flag, so isCanceled() stays false.
            AbstractDialog.this.close();
        }
    }

    private class OKAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new OkAction object.
         */
        public OKAction() {
            super(getString(OK));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            AbstractDialog.this.doOk();
        }
    }

    private class ApplyAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new ApplyAction object.
         */
        public ApplyAction() {
            super(getString(APPLY_LABEL, APPLY));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            AbstractDialog.this.apply();
        }
    }

    private class ResetAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new ResetAction object.
         */
        public ResetAction() {
            super(getString(RESET_LABEL, RESET));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            AbstractDialog.this.reset();
        }
    }

    private class CancelAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new CancelAction object.
         */
        public CancelAction() {
            super(getString(CANCEL_LABEL, CANCEL));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            AbstractDialog.this.cancel();
        }
    }


    private class WindowHandler extends WindowAdapter {
        /**
         * {@inheritDoc}
         */
        @Override
        public void windowClosing(final WindowEvent e) {
            AbstractDialog.this.handleWindowClosing();
        }
    }

    /**
     * Returns true once cancel() was called since the dialog was last opened.
     * @return true if the cancel state was reached
     */
    public boolean isCanceled() {
        return canceled;
    }


}
