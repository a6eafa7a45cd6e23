/*
 * Keeps track of the Swing components that have an active Binding and pushes a shared
 * ConfigurationContext to all of them. Each binding is stored on its component as a client
 * property. A WeakHashMap serves as the set of registered components, so the manager does not keep
 * components reachable. The createProvider variants look up the action's face in the
 * ActionRegistry under faceName or an alternate name and return BindingProviders that call back
 * into registerBinding.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.DisplayProperties;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.JComponent;

public class BindingManager {

    private static final Object BINDING_KEY = "bindingKey";

    /**
     * Used as a set: each value put is Boolean.TRUE, and an entry goes once its component is
     * otherwise unreachable.
     */
    private final Map<JComponent, Object> components;

    private final ActionRegistry registry;

    private final String faceName;
    
    private ConfigurationContext context;
        
    public BindingManager(ActionRegistry registry, String faceName) {
        this(new ConfigurationContext(), registry, faceName);
    }
    
    public BindingManager(ConfigurationContext initialContext, ActionRegistry registry, String faceName) {
        this.context = initialContext;
        this.components = new WeakHashMap<JComponent, Object>();
        this.registry = registry;
        this.faceName = faceName;
    }

    public BindingProvider createProvider(Action action, String alternateFaceName) {
        return createProvider(action, alternateFaceName, null);
    }

    public BindingProvider createProvider(String actionID, DisplayProperties properties) {
        return new BindingProvider(this, registry.getAction(actionID),
                registry.getActionFace(actionID, faceName),
                properties);
    }

    public BindingProvider createProvider(Action action, DisplayProperties properties) {
        return createProvider(action, faceName, properties);
    }

    private BindingProvider createProvider(Action action, String face, DisplayProperties properties) {
        String actionID = registry.getID(action);
        // An action the registry has no ID for gets the three-argument BindingProvider
        // constructor, which wraps it in an ActionAdapter instead of a registry face.
        if (actionID == null) {
            return new BindingProvider(this, action, properties);
        }
        return new BindingProvider(this, action, registry.getActionFace(actionID, face), properties);
    }

    public void releaseAll() {
        // Copies the keys first, because release removes entries and would otherwise change the
        // key set during the loop.
        JComponent[] items = components.keySet().toArray(new JComponent[components.size()]);
        for (JComponent item : items) {
            release(item);
        }
    }

    public void release(JComponent component) {
        // Components that are not registered are ignored, so releasing twice or releasing a
        // foreign component is harmless.
        if (!components.containsKey(component)) {
            return;
        }
        components.remove(component);
        Binding binding = getBinding(component);
        if (binding != null) {
            binding.release();
            setBinding(component, null);
        }
    }

    void registerBinding(JComponent component, Binding binding) {
        // Releases any binding already on the component first, so rebinding the same component
        // never leaves an old binding attached.
        release(component);
        setBinding(component, binding);
        components.put(component, Boolean.TRUE);
        // A new binding always starts with the manager's current context.
        binding.setContext(context);
    }
    
    public ConfigurationContext getContext() {
        return context;
    }
    
    public void setContext(ConfigurationContext context) {
        // Stored before the loop, so components registered later also get the new context.
        this.context = context;
        for (Iterator<JComponent> it = components.keySet().iterator(); it.hasNext();) {
            JComponent component = it.next();
            Binding binding = getBinding(component);
            if (binding != null) {
                binding.setContext(context);
            }
        }    
    }

    private static Binding getBinding(JComponent component) {
        return (Binding) component.getClientProperty(BINDING_KEY);
    }

    private static void setBinding(JComponent component, Binding binding) {
        component.putClientProperty(BINDING_KEY, binding);
    }
}
