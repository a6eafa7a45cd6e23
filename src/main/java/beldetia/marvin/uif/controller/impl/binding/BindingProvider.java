/*
 * Holds one action, its face and its display properties, and binds them to Swing components
 * through Bindings. Each resulting Binding is registered with the BindingManager, which gives it
 * the manager's current context and later releases it. The compile-time type of the argument picks
 * the bind overload and with it the Bindings variant and configurer.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

public class BindingProvider {

    private final BindingManager manager;

    private final Action action;

    private final DisplayProperties properties;

    private final ActionProperties face;

    BindingProvider(BindingManager manager, DisplayProperties properties) {
        // Passes a null action to the next constructor, which still builds an ActionAdapter from
        // it.
        this(manager, null, properties);
    }

    BindingProvider(BindingManager manager, Action action, DisplayProperties properties) {
        this(manager, action, new ActionAdapter(action), properties);
    }

    BindingProvider(BindingManager manager, Action action, ActionProperties face, DisplayProperties properties) {
        this.manager = manager;
        this.action = action;
        this.properties = properties;
        this.face = face;
    }

    public void bind(JMenu menu) {
        // The binding is created with the manager's current context and then registered, and
        // registration sets that context again.
        manager.registerBinding(menu,
                Bindings.bind(menu, action, face, properties, manager.getContext()));
    }

    /**
     * Overloads resolve on static type: a JCheckBoxMenuItem declared as JMenuItem lands here, not
     * in the check-box overload.
     */
    public void bind(JMenuItem item) {
        manager.registerBinding(item,
                Bindings.bind(item, action, face, properties, manager.getContext()));
    }

    public void bind(JRadioButtonMenuItem item) {
        manager.registerBinding(item,
                Bindings.bind(item, action, face, properties, manager.getContext()));
    }

    public void bind(JCheckBoxMenuItem item) {
        manager.registerBinding(item,
                Bindings.bind(item, action, face, properties, manager.getContext()));
    }

    public void bind(JToggleButton button) {
        manager.registerBinding(button,
                Bindings.bind(button, action, face, properties, manager.getContext()));
    }

    public void bind(AbstractButton button) {
        manager.registerBinding(button,
                Bindings.bind(button, action, face, properties, manager.getContext()));
    }

    /**
     * Only the display properties are bound here; the action and face are not used.
     */
    public void bind(JComponent component) {
        manager.registerBinding(component,
                Bindings.bind(component, properties, manager.getContext()));
    }

    /**
     * Delegates to the manager, which ignores components it does not track.
     */
    public void release(JComponent component) {
        manager.release(component);
    }
}
