/*
 * Collects action descriptors, factory descriptors, categories and shortcut info, merges sets, and
 * installs everything into an ActionRegistry. installActions runs in a fixed order. Categories
 * come first so that register can look them up. Next comes a properties configurer built from
 * every descriptor's per-context properties, then the actions made by factories, then the
 * descriptor actions wrapped in lazy stubs that apply the configurers in init. Serialisation
 * writes a type flag before each action so that group descriptors come back as groups.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.manager.DefaultActionStub;
import beldetia.marvin.uif.action.support.DefaultActionGroup;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

public class ActionSet implements Externalizable
{
    private static final long serialVersionUID = 0L;

    private List<ActionDescriptor> actions;

    private List<ActionFactoryDescriptor> factories;

    private List<Category> categories;

    private ShortcutsInfo shortcuts;

    public ActionSet()
    {
        actions = new ArrayList<ActionDescriptor>();
        factories = new ArrayList<ActionFactoryDescriptor>(5);
        categories = new ArrayList<Category>(5);
        shortcuts = new ShortcutsInfo();
    }

    /**
     * Visits the top-level descriptors and one level of their children; deeper descendants are not
     * visited.
     */
    private PropertiesConfigurer createConfigurer()
    {
        PropertiesConfigurerImpl result = new PropertiesConfigurerImpl();
        for (ActionDescriptor descriptor : actions) {
            fillConfigurer(result, descriptor);
            for (ActionDescriptor childDescriptor : descriptor.getChilds()) {
                fillConfigurer(result, childDescriptor);
            }
        }
        return result;
    }

    private void fillConfigurer(PropertiesConfigurerImpl result, ActionDescriptor descriptor)
    {
        Map<String, DefaultActionProperties> contexts = descriptor.getProperties();
        for (String contextID : contexts.keySet()) {
            // Stored under the descriptor's full ID, so a child's properties are keyed by its
            // qualified ID, such as "view.Tree".
            result.addActionProperties(descriptor.getID(), contextID, contexts.get(contextID));
        }
    }

    /**
     * @param actionSet Appended set.
     */
    public void add(ActionSet actionSet)
    {
        // Appends without checking for duplicates, and the descriptor objects end up shared by
        // both sets.
        addActions(actionSet);
        addCategories(actionSet);
        addShortcuts(actionSet);
    }

    private void addCategories(ActionSet actionSet) {
        for (Category category : actionSet.categories) {
            addCategory(category);
        }
    }

    private void addActions(ActionSet actionSet)
    {
        actions.addAll(actionSet.actions);
        factories.addAll(actionSet.factories);
    }

    private void addShortcuts(ActionSet actionSet)
    {
        shortcuts.add(actionSet.shortcuts);
    }

    public void addAction(ActionDescriptor descriptor)
    {
        actions.add(descriptor);
    }

    public void addFactory(ActionFactoryDescriptor descriptor)
    {
        factories.add(descriptor);
    }

    public ActionDescriptor[] getLocalActions()
    {
        return actions.toArray(new ActionDescriptor[actions.size()]);
    }

    public void addCategory(Category category)
    {
        categories.add(category);
    }

    public Category[] getCategories()
    {
        return categories.toArray(new Category[categories.size()]);
    }

    public void addShortcut(ShortcutInfo shortcut)
    {
        shortcuts.addShortcut(shortcut);
    }

    public void addShortcutSchema(SchemeInfo schema)
    {
        shortcuts.addScheme(schema);
    }

    public ShortcutsInfo getShortcuts()
    {
        return shortcuts;
    }

    public void installActions(ActionRegistry registry, Configurer[] configurers)
    {
        // Categories must be registered before the actions, because register checks each action's
        // category against the registry.
        installCategories(registry);
        installConfigurers(registry);
        installFactoryActions(registry, configurers);
        installRegularActions(registry, configurers);
    }

    private void installRegularActions(ActionRegistry registry, Configurer[] configurers)
    {
        for (ActionDescriptor action : actions) {
            registerAction(registry, action, configurers);
        }
    }

    private void installFactoryActions(ActionRegistry registry, Configurer[] configurers)
    {
        for (ActionFactoryDescriptor factory : factories) {
            addFactoryActions(registry, factory, configurers);
        }
    }

    private void installConfigurers(ActionRegistry registry)
    {
        registry.addConfigurer(createConfigurer());
    }

    private void registerAction(ActionRegistry registry, ActionDescriptor descriptor, Configurer[] configurers)
    {
        // Descriptors without a class name are skipped, except groups, which are still registered.
        if (descriptor.getClassName() == null && !(descriptor instanceof ActionGroupDescriptor)) {
            return;
        }

        // Each child is registered under its qualified ID, using the parent's class name, its
        // position and its subID. For example, parent "view" with children "Tree" and "List" gives
        // "view.Tree" at index 0 and "view.List" at index 1.
        if (descriptor.isEnumerated()) {
            ActionDescriptor[] descriptors = descriptor.getChilds();
            for (int i = 0; i < descriptors.length; i++) {
                DefaultActionStub action = new SimpleActionStub(descriptor.getClassName(), configurers, i, descriptors[i].getSubID());
                register(registry, action, descriptor.getCategoryID(), descriptors[i].getID());
            }
        } else {
            Action action;
            if (descriptor instanceof ActionGroupDescriptor) {
                action = new ActionGroupStub((ActionGroupDescriptor) descriptor, configurers, registry);
            } else {
                action = new SimpleActionStub(descriptor.getClassName(), configurers);
            }
            register(registry, action, descriptor.getCategoryID(), descriptor.getID());
        }
    }

    private void register(ActionRegistry registry, Action action, String categoryID, String id)
    {
        final String category;
        // An unknown category is reported on stderr, and the action is then registered with no
        // category instead of failing; a null category ID passes straight through.
        if (categoryID != null && registry.getCategory(categoryID) == null) {
            System.err.println("Missing category for action "+id);
            category = null;
        } else {
            category = categoryID;
        }
        registry.register(id, category, action);
    }

    private void addFactoryActions(ActionRegistry registry, ActionFactoryDescriptor descriptor, Configurer[] configurers)
    {
        try {
            // The factory itself is configured before the cast, so configurers see the factory
            // object. A class that is not an ActionFactory fails the cast and lands in the catch
            // block.
            final Object o = descriptor.createInstance();
            configure(o, configurers);

            final ActionFactory factory = (ActionFactory) o;
            Action[] actions = factory.createActions();
            for (int i = 0; i < actions.length; i++) {
                configure(actions[i], configurers);
                // Each action is registered under its ACTION_COMMAND_KEY value and the factory's
                // category.
                registry.register((String) actions[i].getValue(Action.ACTION_COMMAND_KEY), descriptor.getCategoryID(), actions[i]);
            }
        } catch (Exception e) {
            System.err.println("Invalid factory class "+descriptor.getFactoryClassName());
            e.printStackTrace();
        }
    }

    private void installCategories(ActionRegistry manager)
    {
        for (Category category : categories) {
            // A category already in the registry is kept, so the first registration of an ID wins.
            if (manager.getCategory(category.getID()) == null) {
                manager.registerCategory(category);
            }
        }
    }

    public void installShortcuts(ShortcutManager manager)
    {
        shortcuts.installShortcuts(manager);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        int actionCount = in.readInt();
        for (int i = 0; i < actionCount; i++) {
            // The flag written by writeExternal chooses the subtype, so that the subclass fields
            // are read as well.
            ActionDescriptor action = in.readBoolean() ? new ActionGroupDescriptor() : new ActionDescriptor();
            action.readExternal(in);
            actions.add(action);
        }

        int factoryCount = in.readInt();
        for (int i = 0; i < factoryCount; i++) {
            ActionFactoryDescriptor factory = new ActionFactoryDescriptor();
            factory.readExternal(in);
            factories.add(factory);
        }

        int categoryCount = in.readInt();
        for (int i = 0; i < categoryCount; i++) {
            Category category = new Category();
            category.readExternal(in);
            categories.add(category);
        }

        // Read into the ShortcutsInfo made by the constructor; like the lists, it is filled in
        // place.
        shortcuts.readExternal(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(actions.size());
        for (ActionDescriptor action : actions) {
            out.writeBoolean(action instanceof ActionGroupDescriptor);
            action.writeExternal(out);
        }

        out.writeInt(factories.size());
        for (ActionFactoryDescriptor factory : factories) {
            factory.writeExternal(out);
        }

        out.writeInt(categories.size());
        for (Category category : categories) {
            category.writeExternal(out);
        }

        shortcuts.writeExternal(out);
    }

    @Override
    public int hashCode()
    {
        return Utils.hash(actions, factories, categories, shortcuts);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ActionSet)) {
            return false;
        }
        ActionSet other = (ActionSet) obj;
        return Utils.equals(actions, other.actions)
            && Utils.equals(factories, other.factories)
            && Utils.equals(categories, other.categories)
            && Utils.equals(shortcuts , other.shortcuts);
    }

    /**
     * Applies the configurers in array order; a null array throws NullPointerException.
     */
    private static void configure(Object object, Configurer[] configurers)
    {
        for (int i = 0; i < configurers.length; i++) {
            configurers[i].configure(object);
        }
    }

    /**
     * A lazy action stub that runs the configurers once the base stub initialises the action.
     */
    private static class SimpleActionStub extends DefaultActionStub
    {
        private final Configurer[] configurers;

        public SimpleActionStub(String className, Configurer[] configurers)
        {
            // An index of -1 and a null enumeration ID mark an action that is not an enumerated
            // child.
            this(className, configurers, -1, null);
        }

        public SimpleActionStub(String className, Configurer[] configurers, int index, String enumID)
        {
            super(className, index, enumID);
            this.configurers = configurers;
        }

        public void init(Action action)
        {
            super.init(action);
            // Runs after the base init, so the configurers see the action the stub has set up.
            ActionSet.configure(action, configurers);
        }
    }

    private static class ActionGroupStub extends SimpleActionStub
    {
        private String[] ids;
        private String defaultID;
        private ActionRegistry registry;

        public ActionGroupStub(ActionGroupDescriptor descriptor, Configurer[] configurers, ActionRegistry registry)
        {
            super(descriptor.getClassName(), configurers);
            this.ids = descriptor.getEntries();
            this.defaultID = descriptor.getDefaultID();
            this.registry = registry;
        }

        public void init(Action action)
        {
            super.init(action);
            // Only a DefaultActionGroup receives the registry, the default ID and its entry IDs;
            // any other action type gets configuration alone.
            if (action instanceof DefaultActionGroup) {
                ((DefaultActionGroup) action).init(registry, defaultID, ids);
            }
        }
    }
}
