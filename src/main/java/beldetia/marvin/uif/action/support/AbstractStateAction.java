/*
 * Base for toggle and radio actions whose selected state lives in the action's values, reached
 * through the static helpers of AbstractExtendedAction. It calls the stateChanged hook whenever
 * the selection value changes.
 */
package beldetia.marvin.uif.action.support;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

public abstract class AbstractStateAction extends AbstractExtendedAction {

    public AbstractStateAction() {
        this(false, false);
    }

    public AbstractStateAction(final boolean selected, final boolean isRadio) {
        this(null, selected, isRadio);
    }

    public AbstractStateAction(final String name) {
        this(name, false, false);
    }

    public AbstractStateAction(final String name, final boolean selected, final boolean isRadio) {
        this(name, null, selected, isRadio);
    }

    public AbstractStateAction(final String name, final Icon icon) {
        this(name, icon, false, false);
    }

    public AbstractStateAction(final String name, final Icon icon, final boolean selected, final boolean radio) {
        super(name, icon);
        // Radio and selection are set before the listener is added, so the initial state does not
        // call stateChanged.
        setRadio(radio);
        setSelected(selected);
        addPropertyChangeListener(new SelectionHandler());
    }

    public boolean isRadio() {
        return isRadio(this);
    }

    public void setRadio(final boolean radio) {
        setRadio(this, radio);
    }

    /**
     * Called when the selection property ("Selected" or "SwingSelectedKey") changes.
     */
    protected void stateChanged() {
    }

    public void setSelected(final boolean selected) {
        if (isSelected() != selected) {
            // Writes under the key isSelected reads ("Selected" or "SwingSelectedKey"); the check
            // skips redundant change events.
            putValue(getSelectionKey(this), selected ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    public boolean isSelected() {
        return isSelected(this);
    }

    private class SelectionHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // The key is looked up on each event because it switches to "SwingSelectedKey" once
            // that value is present on the action.
            if (getSelectionKey(AbstractStateAction.this).equals(evt.getPropertyName())) {
                stateChanged();
            }
        }
    }
}
