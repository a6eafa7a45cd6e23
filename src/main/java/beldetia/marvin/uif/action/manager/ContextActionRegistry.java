package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryListener;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * The registry a popup menu is built from: the actions of the delegate, except that a
 * {@link PopupActionProvider} is asked for its instance for the popup's context, which may be
 * null to leave the entry out.
 */
public class ContextActionRegistry implements ActionRegistry {

    private final ActionRegistry delegate;
    private final Context context;
    /**
     * The ID each popup instance without a name of its own was made for, so the popup shows the
     * face (name, mnemonic, icon) of the registered action for it.
     */
    private final Map<Action, String> localIDs = new IdentityHashMap<Action, String>();

    public ContextActionRegistry(ActionRegistry delegate, Context context) {
        this.delegate = delegate;
        // A copy, so later bindings made by the caller do not change this popup.
        this.context = context.clone();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public Action getAction(String id) {
        Action result = delegate.getAction(id);
        // A provider is replaced by a new instance for this popup's context. A null result leaves
        // the entry out of the popup.
        if (result instanceof PopupActionProvider) {
            result = ((PopupActionProvider) result).createLocalInstance(context);
            // Only nameless instances are recorded. A named instance shows its own face, and getID
            // falls back to the delegate for it. Entries are never removed, so they live as long
            // as this registry.
            if (result != null && result.getValue(Action.NAME) == null) {
                localIDs.put(result, id);
            }
        }
        return result;
    }

    @Override
    public boolean hasAction(String id) {
        // Answers for the delegate, so this is true even when the provider's instance for this
        // context would be null.
        return delegate.hasAction(id);
    }

    @Override
    public String getID(Action action) {
        // Checked first because the delegate knows only the registered provider, not the instances
        // made from it.
        String id = localIDs.get(action);
        return id != null ? id : delegate.getID(action);
    }

    @Override
    public String[] getActionIDs() {
        return delegate.getActionIDs();
    }

    @Override
    public String getActionCategoryID(String id) {
        return delegate.getActionCategoryID(id);
    }

    @Override
    public void register(String id, Action action) {
        // Registration goes to the delegate, so it is seen by all its users, not only this popup.
        delegate.register(id, action);
    }

    @Override
    public void register(String id, String categoryID, Action action) {
        delegate.register(id, categoryID, action);
    }

    @Override
    public Category getCategory(String id) {
        return delegate.getCategory(id);
    }

    @Override
    public void registerCategory(Category category) {
        delegate.registerCategory(category);
    }

    @Override
    public ActionProperties getActionFace(String id, String faceName) {
        return delegate.getActionFace(id, faceName);
    }

    @Override
    public void addConfigurer(PropertiesConfigurer configurer) {
        delegate.addConfigurer(configurer);
    }

    @Override
    public void addRegistryListener(RegistryListener listener) {
        delegate.addRegistryListener(listener);
    }

    @Override
    public void removeRegistryListener(RegistryListener listener) {
        delegate.removeRegistryListener(listener);
    }
}
