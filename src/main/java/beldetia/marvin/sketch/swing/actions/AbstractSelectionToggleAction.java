/*
 * Adds a selected state and a radio flag, both stored through AbstractExtendedAction, to a
 * selection-dependent action. On type-0 sketch changes the superclass first recomputes the enabled
 * state. The action is then marked selected only if it is enabled and the subclass reports the
 * current selection as selected. Per-selection copies are DelegateAction instances that fix their
 * enabled, radio and selected state once, at construction, for one stored selection.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public abstract class AbstractSelectionToggleAction extends AbstractSelectionAction {

    private static final long serialVersionUID = -4113098803304982194L;

    public AbstractSelectionToggleAction(boolean radio) {
        setRadio(radio);
    }
    
    public AbstractSelectionToggleAction(SketchPanel panel, boolean radio){
        super(panel);
        setRadio(radio);        
    }

    public void setRadio(boolean radio) {
        AbstractExtendedAction.setRadio(this, radio);
    }

    public boolean isRadio() {
        return AbstractExtendedAction.isRadio(this);
    }


    /**
     * Called to check whether the selection is in the given state.
     *
     * @param selection the selection
     * @return <i>true</i> if selected, <i>false</i> otherwise
     */
    protected abstract boolean isSelected(Object selection);

    /**
     * Updates the enabled and selected state of the action.
     *
     * @param e the arriving message
     */
    public void stateChanged(SketchChangeEvent e) {
        super.stateChanged(e);
        // This runs after super.stateChanged so that isEnabled already reflects the new selection;
        // a disabled action is never marked selected.
        if (0 == e.getType()) {
            AbstractExtendedAction.setSelected(this, isEnabled() && isSelected(getSelection()));
        }
    }


    @Override
    protected Action createLocalInstance(Object selection) {
        return new DelegateAction(this, selection);
    }

    @Override
    protected Action createLocalInstanceIfEnabled(Object selection) {
        return isEnabledFor(selection) ? createLocalInstance(selection) : null;
    }

    private static class DelegateAction extends AbstractStateAction {

        private static final long serialVersionUID = -6846439095539409212L;

        private AbstractSelectionToggleAction delegate;
        private Object selection;

        /**
         * The state is captured here and never refreshed; triggering the delegate calls the
         * parent's actionPerformed with the stored selection.
         */
        private DelegateAction(AbstractSelectionToggleAction action, Object selection) {
            this.delegate = action;
            this.selection = selection;
            setEnabled(delegate.isEnabledFor(selection));
            setRadio(action.isRadio());
            AbstractExtendedAction.setSelected(this, isEnabled() && delegate.isSelected(selection));
        }

        public void actionPerformed(ActionEvent ignored) {
            delegate.actionPerformed(selection);
        }
    }
}
