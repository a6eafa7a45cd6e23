package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;

/**
 * A base class for property change listener based actions.
 * <p/>
 * Subclasses need to observe a property of a bean (i.e. {@link SketchPanel})
 * for changes in order to update
 * its state. For example, an action that rotates to selection 90 degrees clockwise
 * might be enabled only if there is a non-empty selection. It can listen to
 * the "selectionChanged" property of a {@link SketchPanel}.
 * <p/>
 * The action's behavior depends on the bean(s) it listens to. If this is known
 * at construction time (i.e. the constructor is called with a panel as
 * parameter)
 * then the action cannot be easily reused with multiple beans of the same
 * type. This makes it possible for the subclass to reference the property source object
 * directly. If the listening bean is not known at construction time (i.e. the constructor
 * is called without any parameters), then updating logic must be shifted into the subclass.
 * The action doesn't know which instance of a {@link SketchPanel} it is
 * listening to, therefore it cannot perform any
 * {@link SketchPanel}-specific operations. The bean must be provided for the
 * action via {@link AbstractSketchAction#setSketchPanel(beldetia.marvin.sketch.swing.SketchPanel)}.
 * <p/>
 * Subclasses implement {@link #propertyChanged()} to be notified of
 * {@link PropertyChangeEvent} messages.
 */
public abstract class AbstractPropertyAction
        extends AbstractSketchAction {

    private static final long serialVersionUID = -6456333091347133791L;

    /**
     * The names of the properties whose change must be caught by this
     * implementation.
     */
    private final String[] propertyNames;

    /**
     * Creates a new instance of this class and sets the names of the properties
     * whose change must be caught.
     *
     * @param propertyName the property whose change the action must catch
     */
    public AbstractPropertyAction(String propertyName) {
        this(new String[]{propertyName});
    }

    /**
     * Creates a new instance of this class and sets the names of the properties
     * whose change must be caught.
     *
     * @param propertyNames the properties whose change the action must catch
     */
    public AbstractPropertyAction(String[] propertyNames) {
        super();
        // The array is copied, so later changes to the caller's array do not change which
        // properties are observed.
        this.propertyNames = propertyNames.clone();
    }

    /**
     * Creates a new instance of this class, sets the panel to listen to and
     * the names of the properties whose change must be caught.
     *
     * @param panel        the panel to listen to
     * @param propertyName the property whose change the action must catch
     */
    public AbstractPropertyAction(SketchPanel panel, String propertyName) {
        this(panel, new String[]{propertyName});
    }

    /**
     * Creates a new instance of this class, sets the panel to listen to and
     * the names of the properties whose change must be caught.
     *
     * @param panel         the panel to listen to
     * @param propertyNames the properties whose change the action must catch
     */
    public AbstractPropertyAction(SketchPanel panel,
                                  String[] propertyNames) {
        super(panel);
        this.propertyNames = propertyNames.clone();
        // Listening starts only when a panel is known; the no-argument constructors wait for
        // setSketchPanel.
        init();
    }

    /**
     * Called to initialize the class. Starts observing the bean.
     */
    private void init() {
        // Registered through a weak listener, so the panel does not keep this action from being
        // collected.
        getPanel().addPropertyChangeListener(new PropertyHandler(this, getPanel()));
    }

    /**
     * Called when a property has changed which is listened to by the action.
     * Subclasses should override this method to receive
     * {@link PropertyChangeEvent }messages.
     */
    protected abstract void propertyChanged();

    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        // Each call adds a further listener on top of any earlier one.
        init();
        // Refreshes state at once for the new panel.
        propertyChanged();
    }
    
    /**
     * <b> This method must not be called! Call {@link
     * #propertyChanged()} instead.</b>
     *
     * @param evt the event
     */
    public final void propertyChange(PropertyChangeEvent evt) {
        // A null property name counts as a change to every property, as with bulk property change
        // events.
        if (evt.getPropertyName() == null || 
                isObservedProperty(evt.getPropertyName())) {
            propertyChanged();
        }
    }

    private boolean isObservedProperty(String propertyName) {
        for (int i = 0; i < propertyNames.length; i++) {
            if (propertyName.equals(propertyNames[i])) {
                return true;
            }
        }
        return false;
    }

    private static class PropertyHandler extends WeakPropertyChangeListener {

        private static final long serialVersionUID = -9186100722314289208L;

        public PropertyHandler(AbstractPropertyAction target,
                               SketchPanel source) {
            // Routes events back through the weak reference to the action.
            super(target,source);
        }

        protected void propertyChanged(Object target, Object source,
                PropertyChangeEvent evt) {
            ((AbstractPropertyAction)target).propertyChange(evt);
            
        }
    }
}
