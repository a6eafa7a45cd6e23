package beldetia.marvin.uif.util.swing;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * Base implementation of the view concept.
 *
 */
public abstract class AbstractView {
    private JComponent component;
    private ResourceBundle bundle;

    /**
     * Creates a new AbstractView object.
     */
    protected AbstractView() {
    }

    /**
     * Returns the localized string from the bundle with the key.
     *
     * @param key the key in the resource bundle
     *
     * @return the localized string
     */
    protected final String getString(final String key) {
        // Unlike AbstractDialog, a missing key throws MissingResourceException here. A null result
        // occurs only when no bundle exists.
        return ((getBundle() != null) ? getBundle().getString(key) : null);
    }

    /**
     * Returns the backing component of the view.
     *
     * @return the backing component of the view
     */
    public JComponent getComponent() {
        // Built once on first access and cached. Later calls return the same instance.
        if (component == null) {
            component = buildComponent();
        }

        return component;
    }

    /**
     * Returns if initial focused component.
     *
     * @return the initial focused component
     */
    public JComponent getInitialFocusedComponent() {
        return null;
    }

    /**
     * Creates the backing component of the view.
     *
     * @return the backing component of the view
     */
    protected abstract JComponent buildComponent();

    /**
     * Returns the bundle of the labels.
     *
     * @return the bundle of the labels
     */
    private ResourceBundle getBundle() {
        // The lookup uses the runtime subclass name, so each subclass needs a bundle named after
        // itself. A failed lookup is retried on every call because the field stays null.
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(getClass().getName());
            } catch (MissingResourceException mre) {
            }
        }

        return bundle;
    }
}
