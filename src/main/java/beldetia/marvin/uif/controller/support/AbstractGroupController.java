package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

/**
 * Abstract superclass of the controllers that cares about the creation of the ui component and updating its
 * content by the dynamic changes in the item group.<br>
 * Its extends the abstract controller class by creating the actual UI component as well. <code>Container</code> type is
 * specified by the parametrization of the class. Dealing with the dynamicity of the group also will be the
 * responsibility of this controller - the group events will be delegated to this class, as well
 * the adding/removal and order changes of the child items will restructure the created UI component.<br>
 * So this class caches the controllers of the child items - e.g. given that the child item is a menu item it
 * shall have its own <code>MenuItemController</code> shall be held by this class. If childs visiblity property
 * changes it will also ask an refresh of the UI component.
 */
public abstract class AbstractGroupController<T extends ItemController, E extends JComponent> {
    private ItemControllerFactory factory;
    private ItemGroup group;
    /**
     * Keys are weak, so an item that is dropped everywhere else also drops its cached controller
     * without an explicit remove.
     */
    private Map<Item, T> controllerCache;
    /**
     * One listener per child item; kept so the same instance can be removed from the item later.
     */
    private Map<Item, PropertyChangeListener> visibilityListeners;
    private ItemGroupListener groupHandler;
    /**
     * Be warned: This instance ensures only the <code>WeakReference</code> to this class!!!
     */
    private FactoryHandler factoryHandler;
    private E container;
    /**
     * <code>AbstractItemController has a one-to-one relation with the group.<code>
     * 
     * @param group the observed item group
     * @param factory the factory creating the child controllers, may be <code>null</code>
     */
    public AbstractGroupController(ItemGroup group, ItemControllerFactory factory){
        this.factory = factory;
        this.group = group;
        controllerCache = new WeakHashMap<Item,T>();
        visibilityListeners = new WeakHashMap<Item,PropertyChangeListener>(5);
        
        // Handlers must exist before registration, since registerListeners hands them to the group
        // and the factory.
        initListeners();
        registerListeners();
    }
    /**
     * <code>AbstractItemController has a one-to-one relation with the group.<code>
     * 
     * @param group the observed item group
     */    
    public AbstractGroupController(ItemGroup group){
        this(group, null);
    }
    /**
     * <code>ControllerFactory</code> for creating one for each possible kind of parents.
     * 
     * @return the actual factory
     */
    public ItemControllerFactory getFactory() {
        return factory;
    }
    /**
     * Creating the handlers which able for <code>WeakReference</code> communication.
     */
    private void initListeners() {
        groupHandler = new GroupChangeHandler(this, group);
        factoryHandler = new FactoryHandler(this, factory);
    }
    /**
     * Registering the previously created listeners.
     */
    private void registerListeners(){
        group.addItemGroupListener(groupHandler);
        if (factory != null) {
            factory.addFactoryListener(factoryHandler);
        }
        // Children already in the group at construction time get a visibility listener here; later
        // ones arrive through itemAdded.
        for (int i = 0; i < group.getItemCount(); i++) {
            registerListener(group.getItem(i));
        }
    }
    /**
     * Executed for all handled childs, it adds the needed listener for listen changes of the visibility property.
     * 
     * @param command the observed item
     */
    private void registerListener(Item command) {
        // Removing first keeps at most one visibility listener per item, so registering the same
        // item twice does not fire contentChanged twice.
        removeListener(command);
        PropertyChangeListener visibilityHandler = new VisibilityHandler(this, command);
        visibilityListeners.put(command, visibilityHandler);
        command.addPropertyChangeListener(visibilityHandler);
    }
    /**
     * Removes all the created and registered listeners. Can be called only from the
     * <code>disposeImpl</code> method.
     */
    private void removeListeners(){
        // Uses group, so this must run before disposeImpl sets group to null.
        group.removeItemGroupListener(groupHandler);
        if (factory != null) {
            factory.removeFactoryListener(factoryHandler);
        }
        for (int i = 0; i < group.getItemCount(); i++) {
            removeListener(group.getItem(i));
        }
    }
    
    private void removeListener(Item command) {
        if (visibilityListeners.containsKey(command)) {
            PropertyChangeListener visibilityHandler = visibilityListeners.remove(command);
            command.removePropertyChangeListener(visibilityHandler);
        }
    }

    /**
     * Removes the listeners, and other resources of this controller excluding the
     * resources bound up with the shiped controllers and the container.
     */
    private void disposeImpl() {
        removeListeners();
        groupHandler = null;
        factoryHandler = null;
        // nullify the references of the OUTER classes
        group = null;
        factory = null;
        if (container != null) {
            // nullify the references of the OUTER classes
            container = null;
        }
    }
    /**
     * Delegates the call to all the its contained controllers.
     */
    private void disposeChilds() {
        for (int i = 0; i < group.getItemCount(); i++) {
            removeFromCache(group.getItem(i));
        }
    }
    /**
     * Disposing the contained controllers and then of this controller itself. See {@link #disposeImpl()}.
     */
    protected void dispose() {
        // Children go first because disposeChilds walks group, which disposeImpl sets to null.
        disposeChilds();
        disposeImpl();
    }
    /**
     * This is the <code>AbstractItem</code> which at the needed time creates the ui component for this controller
     * and delegates some calls to it.
     */
    protected ItemGroup getGroup() {
        return group;
    }
    /**
     * Tells that the ui component is already created or not.
     * 
     * @return <code>false</code> if {@link #getContainer()} not called yet
     */
    public final boolean hasComponent() {
        return container != null;
    }
    /**
     * This method creates the ui component with using the methods {@link #createContainer()}, {@link #initContainer(JComponent)}
     * and {@link #contentChanged()} will be executed. And the ui component will be returned with all the necessary
     * contents.
     * 
     * @return the newly created/previously created ui component
     */
    protected final E getContainer() {
        // The container is built lazily once; contentChanged fills it only after initContainer,
        // because contentChangedImpl does nothing until the container exists.
        if (!hasComponent()) {
            container = createContainer();
            initContainer(container);
            contentChanged();
        }
        return container;
    }
    /**
     * It creates the ui component by subclass. This method is called by {@link #getContainer()}, so there is no need to
     * take care about calling it more than once.
     * 
     * @return the created ui component
     */
    protected abstract E createContainer();
    /**
     * Inits the ui component by subclass.
     * 
     * @param e the newly created UI component
     */
    protected abstract void initContainer(E e);
    /**
     * Returning the appropriate controller if there is one was created.
     * 
     * @param command the examined item
     * @return the controller for the item
     */
    protected T getCachedController(Item command) {
        return controllerCache.get(command);
    }
    /**
     * Removes the created controller matching with the item from the cache. Possible only if it exists.
     * 
     * @param command the examined item
     */
    protected void removeFromCache(Item command) {
        // The containsKey check skips items that never had a controller; a cached null value is
        // removed without calling dispose.
        if (controllerCache.containsKey(command)) {
            ItemController controller = controllerCache.remove(command);
            if (controller != null) {
                controller.dispose();
            }
        }
    }
    /**
     * Within this group notificated when child controller changes. If so it refreshes this UI component, reloading
     * all the controllers due to have constitional (also internal) consistency.
     * 
     * @param itemID the ID of the changed controller
     */
    protected void controllerChanged(String itemID) {
        // A null ID or an ID unknown to this group is ignored, so factory events for other groups
        // do no work here.
        if (itemID == null) {
            return;
        }
        if (group.getItem(itemID) == null) {
            return;
        }
        // Every child with a matching ID is dropped, not only the first, so duplicate IDs are all
        // rebuilt from the factory.
        for (int i = 0; i < group.getItemCount(); i++) {
            /*
             * The controller will be removed if the equality holds, even if had dynamic otherwise the wrong item will be
             * refreshed
             */
            if (itemID.equals(group.getItem(i).getID())) {
                removeFromCache(group.getItem(i));
            }
        }
        // Rebuilding the list recreates the dropped controllers through getController.
        contentChanged();
    }
    /**
     * Creates the appropriate controller type for the item by the concrete subclass.
     * 
     * @param command the observed item
     * @return the leased controller
     */
    protected abstract T createController(Item command);
    /**
     * Tells to the factory to create a <code>MenuItemController</code> matching with the given
     * <code>Item</code>.
     * 
     * @param command the item to observe
     * @return the factory provided controller
     */
    protected final MenuItemController createMenuController(Item command) {
        // Throws NullPointerException when the controller was built without a factory.
        return factory.createMenuController(command);
    }
    /**
     * Tells to the factory to create a <code>ToolBarItemController</code> matching with the given
     * <code>Item</code>.
     * 
     * @param command the item to observe
     * @return the factory provided controller
     */
    protected final ToolBarItemController createToolBarControler(Item command) {
        return factory.createToolBarController(command);
    }
    /**
     * Fetches the cached controller, or creates and caches a new one.
     * 
     * @param command the observed item
     * @return the controller for the item
     */
    protected T getController(Item command) {
        T result = getCachedController(command);
        if (result == null) {
            // A null result from createController is cached too, so createController is not called
            // again for that item; getNormalizedControllerList then skips it.
            result = createController(command);
            controllerCache.put(command, result);
        }
        return result;
    }
    
    /**
     * Delegates the call to all its child items, which evoke its UI component to be revalidated and repainted.
     * The cached UI delegates can be regenerated if it needs.
     */
    public void updateUI() {
        for (int i =0; i < getGroup().getItemCount(); i++) {
            Item item = getGroup().getItem(i);
            // Only controllers already created are refreshed; this never creates new ones.
            ItemController controller = getCachedController(item);
            if (controller != null) {
                controller.updateUI();
            }
        }
    }
    /**
     * Generates a neighbour list of controllers for tool- or menu bar.
     * 
     * @return the list of controllers of the visible items
     */
    protected List<T> getNormalizedControllerList() {
        List<T> result = new ArrayList<T>(group.getItemCount());
        for (int i = 0; i < group.getItemCount(); i++) {
            Item command = group.getItem(i);
            // Controllers are created for hidden items as well, so they already exist when the
            // item becomes visible.
            T controller = getController(command);
            if (command.isVisible() && controller != null) {
                result.add(controller);
            }
        }
        return result;
    }
    /**
     * Tells if the group has a dynamic and visible child.
     * 
     * @return <code>true</code> is has
     */
    protected boolean hasVisibleDynamicItem() {
        for (int i = 0; i < group.getItemCount(); i++) {
            // Uses only the cache, so an item whose controller was never created counts as not
            // dynamic.
            ItemController controller = getCachedController(group.getItem(i));
            if (group.getItem(i).isVisible() && controller != null && controller.isDynamic()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Provides the refreshing of the UI component by the concrete subclass as the item group and its childs
     * changes.
     */
    protected void contentChanged() {
        contentChangedImpl();
    }

    /**
     * Delegates the UI component to the contained controllers, for making the overriding methods of {@link #contentChanged()}
     * easier.
     */
    protected final void contentChangedImpl() {
        // Before getContainer has been called there is nothing to refresh; without this check
        // getContainer would build the container here.
        if (!hasComponent()) {
            return;
        }
        // The whole content is rebuilt each time, so fillContainer must add the component and not
        // assume earlier content is still there.
        getContainer().removeAll();
        for (T controller : getNormalizedControllerList()) {
            fillContainer(controller);
        }
        getContainer().revalidate();
        getContainer().repaint();
    }
    /**
     * It will be called as many times as the filtered childs of the observed item group contain. The subclass shall add
     * the given controller's UI component to the {@link #getContainer()} UI component.
     * 
     * @param controller the visible controllers of the item child items
     */
    protected abstract void fillContainer(T controller);
    /**
     * Called for visibility property changes, and after all finished here the UI component will be refreshed calling the
     * {@link #contentChanged()} method.
     */
    private void handleVisibilityChange() {
        contentChanged();
    }
    /**
     * Called for remove a child from the group. It removes the listeners and the cached controller of the examined command.
     * 
     * @param command the child item to remove
     */
    private void disposeChild(Item command) {
        removeListener(command);
        removeFromCache(command);
    }
    /**
     * Called for add new child to the item group.
     * 
     * @param command the child item to add
     */
    private void handleAdd(Item command){
        registerListener(command);
        if (command.isVisible()) {
            // A hidden item does not change the displayed content, so the rebuild is skipped.
            contentChanged();
        }
    }
    /**
     * Called for remove child from the item group.
     * 
     * @param command the removed child
     */
    private void handleRemove(Item command) {
        // Listeners and cache entry go first, so the rebuild below cannot create a new controller
        // for the removed item.
        disposeChild(command);
        if (command.isVisible()) {
            contentChanged();
        }
    }
    /**
     * Called for any item group's child's index changes.
     */
    private void handleMove(){
        contentChanged();
    }
    /**
     * This class prevents the group to have an (possibly disappearable)
     * long lived strong reference for this instance.
     */
    private static class GroupChangeHandler extends AbstractWeakListener
                                            implements ItemGroupListener{
        public GroupChangeHandler(AbstractGroupController<?,?>target, ItemGroup source) {
            super(target, source, ItemGroupListener.class);
        }

        public void itemAdded(GroupEvent e) {
            // The target is held weakly and may already be collected; events are then dropped.
            AbstractGroupController<?,?>target = (AbstractGroupController<?,?>)getTarget();
            if (target != null) {
                target.handleAdd(e.getChild());
            }
        }

        public void itemRemoved(GroupEvent e) {
            AbstractGroupController<?,?>target = (AbstractGroupController<?,?>)getTarget();
            if (target != null) {
                target.handleRemove(e.getChild());
            }
        }

        public void itemMoved(GroupEvent e) {
            AbstractGroupController<?,?>target = (AbstractGroupController<?,?>)getTarget();
            if (target != null) {
                target.handleMove();
            }
        }
    }
    /**
     * This class prevents the child's (possibly disappearable) long lifed
     * strong reference for this instance.
     */
    private static class VisibilityHandler extends WeakPropertyChangeListener{
        public VisibilityHandler(AbstractGroupController<?,?>target, Item source){
            super(target, source);
        }

        protected void propertyChanged(Object target, Object source,
                                       PropertyChangeEvent evt) {
            // Only the visible property triggers a rebuild; other property changes are ignored.
            if ("visible".equals(evt.getPropertyName())) {
                ((AbstractGroupController<?,?>)target).handleVisibilityChange();
            }
        }
    }
    
    /**
     * Forwards the controller changes of the factory to this instance.
     */
    private static class FactoryHandler extends AbstractWeakListener 
                                        implements FactoryListener {
        
        public FactoryHandler(Object target, Object source){
            super(target, source, FactoryListener.class);
        }

        public void controllerChanged(String itemID) {
            AbstractGroupController<?, ?> target = (AbstractGroupController<?, ?>)getTarget();
            if (target != null) {
                target.controllerChanged(itemID);
            }
        }
    }
}
