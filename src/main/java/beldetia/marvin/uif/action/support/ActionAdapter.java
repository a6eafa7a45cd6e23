/*
 * Presents a Swing Action's values as typed bean properties: each getter reads, and each setter
 * writes, the delegate's value under the matching key. A listener on the delegate turns its
 * property changes back into bean events, renamed through nameMap. A setter call therefore reaches
 * this adapter's listeners through the delegate's own change event. After dispose, no further
 * changes are forwarded.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public final class ActionAdapter extends Model implements ActionProperties {

    /**
     * Maps Action value keys to the bean property names this adapter fires; changes under any
     * other key, such as "enabled", are not forwarded.
     */
    private static final Map<String, String> nameMap;

    static {
        Map<String, String> result = new HashMap<String, String>();
        result.put(Action.NAME, "name");
        result.put("NamePattern", "namePattern");
        result.put(Action.ACCELERATOR_KEY, "accelerator");
        result.put(Action.DISPLAYED_MNEMONIC_INDEX_KEY, "displayedMnemonicIndex");
        result.put(Action.LARGE_ICON_KEY, "largeIcon");
        result.put(Action.LONG_DESCRIPTION, "longDescription");
        result.put(Action.MNEMONIC_KEY, "mnemonicKey");
        result.put(Action.SHORT_DESCRIPTION, "shortDescription");
        result.put(Action.SMALL_ICON, "smallIcon");
        result.put("HelpID", "helpID");
        nameMap = Collections.unmodifiableMap(result);
    }
    private Action delegate;
    private PropertyChangeListener listener;

    public ActionAdapter(final Action delegate) {
        if (delegate == null) {
            // The delegate is required, since every accessor dereferences it.
            throw new NullPointerException();
        }
        setDelegate(delegate);
    }

    public void dispose() {
        // Stops forwarding the delegate's changes; the delegate itself keeps working.
        delegate.removePropertyChangeListener(listener);
    }

    private void setDelegate(Action delegate) {
        this.delegate = delegate;
        // The listener receives both the adapter and the action, and events come back to
        // propertyChanged through ChangeDelagator.
        this.listener = new ChangeDelagator(this, this.delegate);
        this.delegate.addPropertyChangeListener(listener);
    }

    @Override
    public KeyStroke getAccelerator() {
        // Getters cast the raw value, so a value of another type stored under the key throws
        // ClassCastException.
        return (KeyStroke) delegate.getValue(Action.ACCELERATOR_KEY);
    }

    @Override
    public void setAccelerator(KeyStroke accelerator) {
        delegate.putValue(Action.ACCELERATOR_KEY, accelerator);
    }

    @Override
    public Integer getDisplayedMnemonicIndex() {
        return (Integer) delegate.getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY);
    }

    @Override
    public void setDisplayedMnemonicIndex(Integer displayedMnemonicIndex) {
        delegate.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, displayedMnemonicIndex);
    }

    @Override
    public Icon getLargeIcon() {
        return (Icon) delegate.getValue(Action.LARGE_ICON_KEY);
    }

    @Override
    public void setLargeIcon(Icon largeIcon) {
        delegate.putValue(Action.LARGE_ICON_KEY, largeIcon);
    }

    @Override
    public String getLongDescription() {
        return (String) delegate.getValue(Action.LONG_DESCRIPTION);
    }

    @Override
    public void setLongDescription(String longDescription) {
        delegate.putValue(Action.LONG_DESCRIPTION, longDescription);
    }

    @Override
    public Integer getMnemonicKey() {
        return (Integer) delegate.getValue(Action.MNEMONIC_KEY);
    }

    @Override
    public void setMnemonicKey(Integer mnemonicKey) {
        delegate.putValue(Action.MNEMONIC_KEY, mnemonicKey);
    }

    @Override
    public String getName() {
        return (String) delegate.getValue(Action.NAME);
    }

    @Override
    public void setName(String name) {
        delegate.putValue(Action.NAME, name);
    }

    @Override
    public String getShortDescription() {
        return (String) delegate.getValue(Action.SHORT_DESCRIPTION);
    }

    @Override
    public void setShortDescription(String shortDescription) {
        delegate.putValue(Action.SHORT_DESCRIPTION, shortDescription);
    }

    @Override
    public Icon getSmallIcon() {
        return (Icon) delegate.getValue(Action.SMALL_ICON);
    }

    @Override
    public void setSmallIcon(Icon smallIcon) {
        delegate.putValue(Action.SMALL_ICON, smallIcon);
    }

    @Override
    public String getNamePattern() {
        return (String) delegate.getValue("NamePattern");
    }

    @Override
    public void setNamePattern(String name) {
        delegate.putValue("NamePattern", name);
    }

    private void propertyChanged(PropertyChangeEvent e) {
        // A null property name means several values may have changed, so it is passed on as a
        // null-named event rather than dropped.
        if (e.getPropertyName() == null) {
            firePropertyChange(null, null, null);
        } else if (nameMap.containsKey(e.getPropertyName())) {
            // Example: putValue(Action.NAME, "Open") on the delegate fires "name" here, carrying
            // the delegate's old and new values.
            firePropertyChange(nameMap.get(e.getPropertyName()),
                    e.getOldValue(), e.getNewValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpID() {
        return (String) delegate.getValue("HelpID");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHelpID(String newHelpID) {
        delegate.putValue("HelpID", newHelpID);
    }

    private static class ChangeDelagator extends ActionPropertyChangeListener {

        public ChangeDelagator(final ActionAdapter adapter, final Action action) {
            super(adapter, action);
        }

        /**
         * Static nested class that receives the adapter as its target; it only casts the target
         * and hands the event over.
         */
        @Override
        protected void actionPropertyChanged(Object target, Action action, PropertyChangeEvent e) {
            ((ActionAdapter) target).propertyChanged(e);
        }
    }
}
