package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action class which depends on the current selection of a {@link
 * SketchPanel} in an {@link beldetia.marvin.sketch.MolEditor}.
 * <p/>
 * Examples for the usage of the class: an action that changes the font size of
 * a selection, or that flips it vertically.
 * <p/>
 * The actions working for {@link SketchPanel} are designed in a way that the
 * Action instance knows the {@link SketchPanel} its working on, or it can be
 * provided by a call to {@link #setSketchPanel(beldetia.marvin.sketch.swing.SketchPanel)}.
 * <p/>
 * The enabled state is updated on selection specific state changes,
 * implementing classes can use {@link #getPanel()} without problem.
 * Subclasses implement {@link #actionPerformed(Object)}.
 * The subclass holds a reference to the {@link SketchPanel} at all times, therefore the
 * subclass should not be applied with more than a single {@link SketchPanel}.
 */
public abstract class AbstractSelectionAction
        extends AbstractContextAction {

    private static final long serialVersionUID = -2473877275319095188L;

    public AbstractSelectionAction() {
        super();
    }

    public AbstractSelectionAction(SketchPanel panel) {
        super(panel);
        initListener();
    }

    private void initListener() {
        // Selection changes arrive as property events and are turned into sketch change updates,
        // so the enabled state follows them as well.
        getPanel().addPropertyChangeListener(new PropertyHandler(this,getPanel()));
    }
    
    public void setSketchPanel(SketchPanel panel){
        super.setSketchPanel(panel);
        // Adds yet another property listener; the superclass call has already registered the
        // sketch listener and refreshed the state.
        initListener();
    }

    protected abstract Object getSelection();

    /**
     * Called when the action is executed on the selection object.
     * @param selection the selection
     */
    protected abstract void actionPerformed(Object selection);
    

    /**
     * Called to determine whether the action should be enabled for the specified
     * object.
     * @param selection the selection object.
     * @return true if the action is enabled for the selection
     */
    protected abstract boolean isEnabledFor(Object selection);

    /**
     * Updates the enabled state of the action on selection specific changes.
     * 
     * @param e the arriving message
     */
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            // Enabled state follows the current selection, recomputed only for type 0 events.
            setEnabled(isEnabledFor(getSelection()));            
        }
    }

    /**
     * This method must not be called directly.
     * @param e the event
     */
    public final void actionPerformed(ActionEvent e) {
        actionPerformed(getSelection());
    }

    protected Action createLocalInstance(Object selection){
        return new Delegate(this,selection);        
    }

    protected Action createLocalInstanceIfEnabled(Object selection){
        // Returns null when not enabled, so callers can leave the entry out of a menu.
        return isEnabledFor(selection) ? createLocalInstance(selection) : null;
    }

    private static class PropertyHandler extends WeakPropertyChangeListener {

        private static final long serialVersionUID = 3272694590424333709L;

        public PropertyHandler(AbstractSelectionAction target,SketchPanel source) {
            super(target, source);
        }

        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {            
            // Only "selectionChanged" events are passed on; other properties are ignored.
            if ("selectionChanged".equals(evt.getPropertyName())) {
                ((AbstractSelectionAction)target).stateChanged();
            }
        }
    }
    
    private static class Delegate extends AbstractAction{
    
        private static final long serialVersionUID = 5827458673128712051L;
        
        private Object selection;
        private AbstractSelectionAction delegate;
        
        private Delegate(AbstractSelectionAction action, Object selection) {
            this.selection = selection;
            this.delegate = action;
            // Enabled state is fixed when the delegate is created and is not refreshed afterwards.
            setEnabled(delegate.isEnabledFor(selection));            
        }

        public void actionPerformed(ActionEvent ignored) {
            // Acts on the selection captured at creation, not on the panel's current one.
            delegate.actionPerformed(selection);
        }
    }
    
}
