/*
 * Turns an XML description of actions, action groups, shortcuts, menus, toolbars and UI
 * configurations into builder objects, acting as a SAX handler. startElement builds one object per
 * tag through a create method and pushes it. endElement pops it and hands most of them to the
 * object now on top, so each parent receives its children as they close; the object whose close
 * empties the stack becomes the result. A second stack, moved in step with the first, records for
 * every open element which resource bundle and localization mode apply, and a bundle element
 * replaces its parent's entry so that later siblings see the new bundle. Localized text comes from
 * getLocalizedAttribute, which either returns the attribute as written, looks up a %key, or looks
 * up a value from a prefix, property name and context suffix.
 */
package beldetia.marvin.uif.builder.parser;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.manager.LazyActionGroup;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.builder.impl.action.ActionDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionFactoryDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionGroupDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.action.SchemeInfo;
import beldetia.marvin.uif.builder.impl.action.ShortcutInfo;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.AddConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.ConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.builder.impl.config.MenuBarEntry;
import beldetia.marvin.uif.builder.impl.config.ModifyConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.OrderConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.PopupConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.RemoveConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.ToolBarEntry;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.MappedResourceBundle;
import beldetia.marvin.uif.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  SAX handler that builds the action and user interface configuration objects
 *  from an XML resource.<br>
 *  Due to the hierarchical structure of the XML, two stacks are used.
 *  The 'primary' one collects structure objects, which are added to their
 *  parent objects when closed. The second one holds the resource bundle
 *  information that is active for each open element.
 */
public class ObjectParser extends DefaultHandler {

    /**
     *  The stack containing parsed objects.
     */
    private Stack<Object> stack;

    /**
     *  The stack of resource bundle information, one entry per open element.
     */
    private Stack<BundleInfo> bundleStack;

    /**
     *  The root element: the last object closed at the top level of the document.
     */
    private Object root;

    /**
     *  The default ResourceBundle used when no bundle element is active.
     */
    private ResourceBundle bundle;


    /**
     * Without a default bundle, localized attributes are returned exactly as written until a
     * bundle element takes effect.
     */
    public ObjectParser() {
        this(null);
    }


    /**
     * The given bundle becomes the entry for top-level elements; both stacks start empty and stay
     * the same depth during parsing because push and pop always move them together.
     */
    public ObjectParser(ResourceBundle bundle) {
        this.bundle = bundle;
        stack = new Stack<>();
        bundleStack = new Stack<>();
    }


    /**
     * Neither the stacks nor root are reset here, so the state set up by the constructor is what
     * the document starts with.
     */
    @Override
    public void startDocument() throws SAXException {
    }


    @Override
    public void endDocument() throws SAXException {
    }


    /**
     *  Returns the parsed object.
     *
     * @return  the parsed root object, or <code>null</code> if none was parsed.
     */
    public Object getResult() {
        // Set only when a closing tag leaves the stack empty, which happens when the document
        // element closes; stays null if parsing never reaches that point.
        return root;
    }


    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
        // Each create method runs before push, so inside it stack.peek() and the bundle stack
        // still show the enclosing element; createContext, createScheme and createSeparator use
        // this to choose their form.
        if ("action".equals(localName)) {
            push(createAction(attributes));
        } else if ("action-group".equals(localName)) {
            push(createActionGroup(attributes));
        } else if ("action-set".equals(localName)) {
            push(new ActionSet());
        } else if ("action-ui".equals(localName)) {
            push(createConfiguration(attributes));
        } else if ("actions".equals(localName)) {
            // The actions element collects descriptors in its own ActionsInfo, which is merged
            // into the enclosing ActionSet when it closes.
            push(createActions(attributes));
        } else if ("add".equals(localName)) {
            push(new AddConfigurationEntry(attributes.getValue("path"),
                    attributes.getValue("anchor")));
        } else if ("bundle".equals(localName)) {
            // The bundle element is pushed like any other so that pop stays balanced; its
            // BundleInfo only takes effect when the element closes.
            push(createBundle(attributes));
        } else if ("category".equals(localName)) {
            push(createCategory(attributes));
        } else if ("customization".equals(localName)) {
            push(new CustomizationInfo(attributes.getValue("active")));
        } else if ("context".equals(localName)) {
            push(createContext(attributes));
        } else if ("entry".equals(localName)) {
            push(createEntry(attributes));
        } else if ("factory".equals(localName)) {
            push(createFactory(attributes));
        } else if ("item".equals(localName)) {
            push(createItem(attributes));
        } else if ("keyboard-shortcut".equals(localName)) {
            push(createKeyboardShortcut(attributes));
        } else if ("modify".equals(localName)) {
            push(createModifiyEntry(attributes));
        } else if ("module".equals(localName)) {
            push(createModule(attributes));
        } else if ("menu".equals(localName)) {
            push(createMenu(attributes));
        } else if ("menubar".equals(localName)) {
            // The menubar group always has the fixed id "menubar" and reads no localized
            // properties.
            push(new DefaultItemGroup("menubar"));
        } else if ("order".equals(localName)) {
            push(new OrderConfigurationEntry(attributes.getValue("path"),
                    attributes.getValue("itemorder")));
        } else if ("popup".equals(localName)) {
            push(createPopup(attributes));
        } else if ("remove".equals(localName)) {
            // Only remove requires its path; add and order pass missing attributes on as null.
            push(new RemoveConfigurationEntry(getMandatoryAttribute(attributes, "path")));
        } else if ("scheme".equals(localName)) {
            push(createScheme(attributes));
        } else if ("separator".equals(localName)) {
            // The same tag yields a group entry inside an action-group and a Separator item
            // elsewhere.
            push(createSeparator(attributes));
        } else if ("shortcuts".equals(localName)) {
            push(createShortcuts(attributes));
        } else if ("toolbar".equals(localName)) {
            push(createToolBar(attributes));
        } else if ("value".equals(localName)) {
            // A value element is parsed exactly like an action and, on close, becomes a child of
            // the enclosing action.
            push(createAction(attributes));
        } else {
            // Any tag outside this list aborts the parse.
            throw new SAXException("Unknown tag: " + localName);
        }
    }


    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        // Popping first leaves the parent on top, so each branch below casts stack.peek() to the
        // type its tag may be nested in; nesting under an unexpected parent ends in a
        // ClassCastException rather than a SAXException.
        Object tmp = pop();
        if ("action".equals(localName)) {
            ((ActionsInfo) stack.peek()).addAction((ActionDescriptor) tmp);
        } else if ("action-ui".equals(localName)) {
            // A top-level action-ui has no module to join; it becomes the result through the root
            // check below.
            if (!stack.isEmpty()) {
                ((Module) stack.peek()).addConfiguration((Configuration) tmp);
            }
        } else if ("actions".equals(localName)) {
            ((ActionSet) stack.peek()).add(((ActionsInfo) tmp).actions);
        } else if ("action-group".equals(localName)) {
            ((ActionsInfo) stack.peek()).addAction((ActionGroupDescriptor) tmp);
        } else if ("action-set".equals(localName)) {
            // As with action-ui, a top-level action-set is kept only as the result.
            if (!stack.isEmpty()) {
                ((Module) stack.peek()).setActionSet((ActionSet) tmp);
            }
        } else if ("add".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) tmp);
        } else if ("bundle".equals(localName)) {
            // The bundle element's own entry was already removed by pop, so this replaces the
            // parent's entry: siblings after the bundle element, and their children, use the new
            // bundle until the parent closes. A bundle element at document level leaves the bundle
            // stack empty and raises IllegalStateException.
            setBundle((BundleInfo) tmp);
        } else if ("category".equals(localName)) {
            ((ActionSet) stack.peek()).addCategory((Category) tmp);
        } else if ("context".equals(localName)) {
            // The id set in createContext is the key under which these properties are registered
            // on the enclosing action.
            DefaultActionProperties context = (DefaultActionProperties) tmp;
            ((ActionDescriptor) stack.peek()).addProperties(context.getContextID(), context);
        } else if ("customization".equals(localName)) {
        } else if ("entry".equals(localName)) {
            handleEntry(tmp);
        } else if ("factory".equals(localName)) {
            ((ActionsInfo) stack.peek()).addFactory((ActionFactoryDescriptor) tmp);
        } else if ("item".equals(localName)) {
            handleItem((Item) tmp);
        } else if ("keyboard-shortcut".equals(localName)) {
            // A keyboard-shortcut may sit in a shortcuts element or directly in an action set.
            handleShortcut((ShortcutInfo) tmp);
        } else if ("menu".equals(localName)) {
            // A menu is itself an ItemGroup, so while open it receives items and nested menus
            // through handleItem.
            handleItem((Item) tmp);
        } else if ("menubar".equals(localName)) {
            ((Configuration) stack.peek()).addEntry(new MenuBarEntry((ItemGroup) tmp));
        } else if ("modify".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) tmp);
        } else if ("module".equals(localName)) {
        } else if ("order".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) tmp);
        } else if ("popup".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) tmp);
        } else if ("remove".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) tmp);
        } else if ("scheme".equals(localName)) {
            // createScheme decided whether this is a SchemeInfo or a Configuration.
            handleSchema(tmp);
        } else if ("separator".equals(localName)) {
            handleSeparator(tmp);
        } else if ("shortcuts".equals(localName)) {
        } else if ("toolbar".equals(localName)) {
            ((Configuration) stack.peek()).addEntry(new ToolBarEntry((ToolBarGroup) tmp));
        } else if ("value".equals(localName)) {
            ((ActionDescriptor) stack.peek()).addChild((ActionDescriptor) tmp);
        } else {
            throw new SAXException("Unknown tag: " + localName);
        }
        // Only the document element's close empties the stack; customization, module and shortcuts
        // are handed to no parent on close, so they are kept only when one of them is this
        // outermost element.
        if (stack.isEmpty()) {
            root = tmp;
        }
    }


    /**
     * Appends the referenced ID to the enclosing group in document order and also makes it the
     * group's default when default="true"; an entry made for a separator carries a null ID and is
     * never a default.
     */
    private void handleEntry(Object o) {
        GroupEntryInfo info = (GroupEntryInfo) o;
        ActionGroupDescriptor group = (ActionGroupDescriptor) stack.peek();
        group.addEntry(info.getRefID());
        if (info.isDefaultEntry()) {
            group.setDefaultID(info.getRefID());
        }
    }


    /**
     * Items, menus and separators go into an enclosing ItemGroup such as a menu or menubar, into
     * the popup of a popup entry, or else into an add entry.
     */
    private void handleItem(Item item) {
        if (stack.peek() instanceof ItemGroup) {
            ((ItemGroup) stack.peek()).add(item);
        } else if (stack.peek() instanceof PopupConfigurationEntry) {
            ((PopupConfigurationEntry) stack.peek()).getPopup().add(item);
        } else {  // assume stack.peek() instanceof AddConfigurationEntry
            ((AddConfigurationEntry) stack.peek()).addItem(item);
        }
    }


    /**
     * Shortcuts inside a shortcuts element go there; any other parent is treated as the action
     * set.
     */
    private void handleShortcut(ShortcutInfo info) {
        if (stack.peek() instanceof ShortcutsInfo) {
            ((ShortcutsInfo) stack.peek()).addShortcut(info);
        } else {  // assume stack.peek() instanceof ActionSet
            ((ActionSet) stack.peek()).addShortcut(info);
        }
    }


    /**
     * A Configuration here comes from a scheme inside customization and is added to that
     * CustomizationInfo.
     */
    private void handleSchema(Object o) {
        if (o instanceof SchemeInfo) {
            handleShortcutSchema((SchemeInfo) o);
        } else {
            ((CustomizationInfo) stack.peek()).addConfiguration((Configuration) o);
        }
    }


    /**
     * Shortcut schemes attach to a shortcuts element when nested in one, otherwise to the action
     * set.
     */
    private void handleShortcutSchema(SchemeInfo info) {
        if (stack.peek() instanceof ShortcutsInfo) {
            ((ShortcutsInfo) stack.peek()).addScheme(info);
        } else {  // assume stack.peek() is an ActionSet
            ((ActionSet) stack.peek()).addShortcutSchema(info);
        }
    }


    /**
     * Mirrors the choice made in createSeparator: a GroupEntryInfo means the parent is an action
     * group, anything else is an item.
     */
    private void handleSeparator(Object o) {
        if (o instanceof GroupEntryInfo) {
            handleEntry(o);
        } else {  // assume o instanceof Item
            handleItem((Item) o);
        }
    }


    /**
     * Every pushed object gets its own bundle entry, the same reference as its parent's or, at top
     * level, a non-explicit entry wrapping the constructor's bundle, which keeps the two stacks
     * the same depth.
     */
    private void push(Object o) {
        if (!bundleStack.isEmpty()) {
            bundleStack.push(bundleStack.peek());
        } else {
            bundleStack.push(new BundleInfo(bundle));
        }
        stack.push(o);
    }


    /**
     * Both stacks shrink together, so the entry removed is always the one pushed with this object.
     */
    private Object pop() {
        bundleStack.pop();
        return stack.pop();
    }


    /**
     * Id, category, class and localized properties are all read by configureDescriptor.
     */
    private Object createAction(Attributes attributes) throws SAXException {
        ActionDescriptor result = new ActionDescriptor();
        configureDescriptor(attributes, result);
        return result;
    }


    /**
     * Without a class attribute a group falls back to the LazyActionGroup class name; plain
     * actions keep a null class name.
     */
    private Object createActionGroup(Attributes attributes) throws SAXException {
        ActionGroupDescriptor result = new ActionGroupDescriptor();
        configureDescriptor(attributes, result);
        if (result.getClassName() == null) {
            result.setClassName(LazyActionGroup.class.getName());
        }
        return result;
    }


    /**
     * The default attribute names the configuration to use by default and may be null.
     */
    private Module createModule(Attributes attributes) {
        Module module = new Module();
        module.setDefaultConfigurationID(attributes.getValue("default"));
        return module;
    }


    /**
     * scope="global" only prints a warning; the category attribute later overrides the categories
     * of the contained actions and factories.
     */
    private Object createActions(Attributes attributes) {
        if ("global".equals(attributes.getValue("scope"))) {
            System.err.println("Global actions deprecated!");
        }
        return new ActionsInfo(attributes.getValue("category"));
    }


    /**
     * base is mandatory, and explicit mode is on only when explicit is exactly "true".
     */
    private static BundleInfo createBundle(Attributes attributes) throws SAXException {
        String base = getMandatoryAttribute(attributes, "base");
        boolean explicitAttributes = "true".equals(attributes.getValue("explicit"));
        ResourceBundle result;
        try {
            // Bundles found by getBundle are wrapped in MappedResourceBundle; a bundle loaded by
            // the code-base fallback is used unwrapped.
            result = new MappedResourceBundle(ResourceBundle.getBundle(base));
        } catch (MissingResourceException e) {
            try {
                result = handleMissingResource(base, e);
            } catch (MissingResourceException mre) {
                // The SAXException wraps the exception from getBundle, which handleMissingResource
                // also rethrows when its fallback fails.
                throw new SAXException(e);
            }
        }
        return new BundleInfo(result, explicitAttributes);
    }


    private Object createCategory(Attributes attributes) throws SAXException {
        // In default mode a missing name is looked up with prefix "category.<id>" and no context
        // suffix.
        String id = getMandatoryAttribute(attributes, "id");
        return new Category(id,
                getLocalizedAttribute(attributes, "name", "category." + id, null));
    }


    /**
     * Used for action-ui and for a scheme inside customization; id is optional, and largeIcons is
     * true unless it is exactly "false".
     */
    private Object createConfiguration(Attributes attributes) {
        String id = attributes.getValue("id");
        Configuration result = new Configuration(id);
        result.setDisplayName(getLocalizedAttribute(attributes,
                "name", "action-ui." + id, null));
        result.setParent(attributes.getValue("parent"));
        result.setIncludePath(attributes.getValue("include"));
        result.setLargeIcons(!"false".equals(attributes.getValue("largeIcons")));
        return result;
    }


    private ActionProperties createContext(Attributes attributes) throws SAXException {
        String contextID = getMandatoryAttribute(attributes, "id");
        // The enclosing action is still on top because this runs before push. For context id
        // "toolbar" inside action "save", lookups use prefix "action.save" with suffix "toolbar".
        String prefix = "action." + ((ActionDescriptor) stack.peek()).getID();
        DefaultActionProperties result = createProperties(attributes, prefix, contextID);
        result.setContextID(contextID);
        return result;
    }


    /**
     * idRef is optional, and the entry is a default only when default is exactly "true".
     */
    private Object createEntry(Attributes attributes) {
        return new GroupEntryInfo(attributes.getValue("idRef"),
                "true".equals(attributes.getValue("default")));
    }


    /**
     * The category set here is replaced by the enclosing actions element's category when it has
     * one.
     */
    private Object createFactory(Attributes attributes) throws SAXException {
        ActionFactoryDescriptor result = new ActionFactoryDescriptor();
        result.setFactoryClassName(getMandatoryAttribute(attributes, "class"));
        result.setCategoryID(attributes.getValue("category"));
        return result;
    }


    /**
     * Visibility and display properties are read with prefix "item.<id>".
     */
    private Object createItem(Attributes attributes) throws SAXException {
        Item result = new DefaultItem(getMandatoryAttribute(attributes, "id"));
        readItemProperties(result, attributes, "item." + result.getID());
        return result;
    }


    /**
     * All three attributes must be present, but an empty commandID is stored as null.
     */
    private Object createKeyboardShortcut(Attributes attributes) throws SAXException {
        String key = getMandatoryAttribute(attributes, "key");
        String schemeID = getMandatoryAttribute(attributes, "scheme");
        String commandID = getMandatoryAttribute(attributes, "commandID");
        if (commandID.length() == 0) {
            commandID = null;
        }
        return new ShortcutInfo(key, commandID, schemeID);
    }


    private Object createMenu(Attributes attributes) throws SAXException {
        ItemGroup result = new DefaultItemGroup(getMandatoryAttribute(attributes, "id"));
        readItemProperties(result, attributes, "menu." + result.getID());
        return result;
    }


    /**
     * Each optional attribute yields null when absent, so the entry can tell an unset value from a
     * given one. visible is false unless exactly "true", an unknown style becomes -1 with no
     * check, and a non-numeric row or index raises NumberFormatException.
     */
    private Object createModifiyEntry(Attributes attributes) throws SAXException {
        Boolean visible = attributes.getValue("visible") != null ?
                Boolean.valueOf("true".equals(attributes.getValue("visible")))
                : null;
        Integer style = attributes.getValue("style") != null ?
                Integer.valueOf(getStyleInt(attributes.getValue("style")))
                : null;
        Integer row = attributes.getValue("row") != null ?
                Integer.valueOf(attributes.getValue("row"))
                : null;
        Integer index = attributes.getValue("index") != null ?
                Integer.valueOf(attributes.getValue("index"))
                : null;
        return new ModifyConfigurationEntry(getMandatoryAttribute(attributes, "path"),
                attributes.getValue("name"), attributes.getValue("icon"),
                visible, style, attributes.getValue("anchor"),
                row, index);
    }


    /**
     * The popup's items are added to this group through handleItem; the parent attribute is
     * optional.
     */
    private Object createPopup(Attributes attributes) throws SAXException {
        ItemGroup group = new DefaultItemGroup(getMandatoryAttribute(attributes, "id"));
        readItemProperties(group, attributes, "popup." + group.getID());
        String parent = attributes.getValue("parent");
        return new PopupConfigurationEntry(group, parent);
    }


    private Object createScheme(Attributes attributes) throws SAXException {
        // Inside customization a scheme describes a whole UI configuration and is read like
        // action-ui; anywhere else it is a shortcut scheme.
        if (stack.peek() instanceof CustomizationInfo) {
            return createConfiguration(attributes);
        } else {
            return createShortcutScheme(attributes);
        }
    }


    private Object createShortcutScheme(Attributes attributes) throws SAXException {
        String id = getMandatoryAttribute(attributes, "id");
        String name = getLocalizedAttribute(attributes, "name", "scheme." + id, null);
        String parent = attributes.getValue("parent");
        // deleted is true only when the attribute is exactly "true".
        boolean deleted = "true".equals(attributes.getValue("deleted"));
        return new SchemeInfo(id, parent, name, deleted);
    }


    private Object createSeparator(Attributes attributes) {
        // Inside an action group a separator is recorded as an entry with no ID, which keeps its
        // position among the group's entries.
        if (stack.peek() instanceof ActionGroupDescriptor) {
            return new GroupEntryInfo();
        } else {
            return new Separator(attributes.getValue("id"));
        }
    }


    private Object createShortcuts(Attributes attributes) {
        ShortcutsInfo result = new ShortcutsInfo();
        // The active attribute is stored as written and may be null.
        result.setActive(attributes.getValue("active"));
        return result;
    }


    /**
     * id is mandatory, category and class are optional, and localized properties use the prefix
     * "action.<id>".
     */
    private void configureDescriptor(Attributes attributes, ActionDescriptor result)
            throws SAXException {
        result.setId(getMandatoryAttribute(attributes, "id"));
        result.setCategoryID(attributes.getValue("category"));
        result.setClassName(attributes.getValue("class"));
        loadProperties(result, attributes, "action." + result.getID());
    }


    private void loadProperties(ActionDescriptor result, Attributes attributes, String prefix) {
        // Explicit mode registers a single property set under the null context; default mode may
        // register up to five.
        if (getUseExplicitProperties()) {
            result.addProperties(null, createProperties(attributes, prefix, null));
        } else {
            gatherDefaultContexts(result, attributes, prefix);
        }
    }


    private void gatherDefaultContexts(ActionDescriptor action, Attributes attributes, String prefix) {
        // The null context holds the base properties, and the other four are the per-context
        // variants.
        String[] contexts = new String[]{null, "menu", "popup",
                "toolpopup", "toolbar"};
        for (int i = 0; i < contexts.length; i++) {
            DefaultActionProperties properties =
                    createProperties(attributes, prefix, contexts[i]);
            // Only contexts that produced any value are registered. If the lookups find values
            // only for the base and "menu" forms, the action gets exactly two property sets.
            if (!properties.isEmpty()) {
                action.addProperties(contexts[i], properties);
            }
        }
    }


    private DefaultActionProperties createProperties(Attributes attributes,
                                                     String prefix, String suffix) {
        DefaultActionProperties result = new DefaultActionProperties();
        // The name goes through LabelInfo.parse before configuring the result. In default mode an
        // attribute written on the element is returned for every suffix, so each context receives
        // that same value.
        LabelInfo info = LabelInfo.parse(getLocalizedAttribute(attributes, "name", prefix, suffix));
        info.configure(result);
        result.setSmallIconResource(getLocalizedAttribute(attributes, "icon", prefix, suffix));
        result.setLargeIconResource(getLocalizedAttribute(attributes, "largeicon", prefix, suffix));
        result.setShortDescription(getLocalizedAttribute(attributes, "tooltip", prefix, suffix));
        result.setLongDescription(getLocalizedAttribute(attributes, "helptext", prefix, suffix));
        result.setNamePattern(getLocalizedAttribute(attributes, "namepattern", prefix, suffix));
        // helpID is localized here, whereas readDisplayProperties takes it as written.
        result.setHelpID(getLocalizedAttribute(attributes, "helpID", prefix, suffix));
        return result;
    }


    private Object createToolBar(Attributes attributes) throws SAXException {
        ToolBarGroup result = new DefaultToolbarGroup(getMandatoryAttribute(attributes, "id"));
        readItemProperties(result, attributes, "toolbar." + result.getID());
        String style = attributes.getValue("style");
        if (style != null) {
            // Only icon, text and icontext are accepted; any other value aborts the parse.
            if (getStyleInt(style) == -1) {
                throw new SAXException("Unknown toolbar style " + style + "!");
            }
            result.setButtonStyle(getStyleInt(style));
        } else {
            // Without a style attribute the toolbar uses 0, the same value as "icon".
            result.setButtonStyle(0);
        }
        result.setAnchor(attributes.getValue("anchor"));
        // row and index are optional; a non-numeric value raises NumberFormatException.
        if (attributes.getValue("row") != null) {
            result.setRow(Integer.parseInt(attributes.getValue("row")));
        }
        if (attributes.getValue("index") != null) {
            result.setIndex(Integer.parseInt(attributes.getValue("index")));
        }
        return result;
    }


    private void readItemProperties(Item item, Attributes attributes, String prefix) {
        // Visibility is set only when the attribute is present, so otherwise the item keeps its
        // own default.
        if (attributes.getValue("visible") != null) {
            item.setVisible("true".equals(attributes.getValue("visible")));
        }
        readDisplayProperties(item, attributes, prefix);
    }


    private void readDisplayProperties(Item item, Attributes attributes, String prefix) {
        // Items without display properties get no name, help ID or icon, but their visibility was
        // still applied.
        if (item.getDisplayProperties() == null) {
            return;
        }
        item.getDisplayProperties().setDisplayName(getLocalizedAttribute(attributes, "name", prefix, null));
        item.getDisplayProperties().setHelpID(attributes.getValue("helpID"));
        item.getDisplayProperties().setIconPath(getLocalizedAttribute(attributes, "icon", prefix, null));
    }


    /**
     * Only the top entry is swapped and those below stay untouched, so the new bundle's scope ends
     * when the enclosing element closes.
     */
    private void setBundle(BundleInfo bundle) {
        if (bundleStack.isEmpty()) {
            throw new IllegalStateException();
        }
        bundleStack.pop();
        bundleStack.push(bundle);
    }


    private boolean getUseExplicitProperties() {
        // During create methods the top entry is the parent's, since the new element is not pushed
        // yet; a null entry counts as non-explicit.
        BundleInfo info = bundleStack.peek();
        return info != null ? info.explicitProperties : false;
    }


    private ResourceBundle getBundle() {
        // An empty stack or a null entry gives null, which makes getLocalizedAttribute return
        // attributes unchanged.
        if (bundleStack.isEmpty()) {
            return null;
        }
        BundleInfo info = bundleStack.peek();
        return info != null ? info.bundle : null;
    }


    private static String getMandatoryAttribute(Attributes attributes, String id) throws SAXException {
        String result = attributes.getValue(id);
        // Only an absent attribute fails; an empty value is accepted.
        if (result == null) {
            throw new SAXException("Missing mandatory attribute " + id);
        }
        return result;
    }


    /**
     *  Construct the textual label or description of an action state (like name or tooltip),
     *  by using resource mapping if possible.<br>
     *  In the case of explicit attribute declarations (localized names are like <code>%key</code>),
     *  the key is taken from the attribute verbatim.<br>
     *  In the default form, if the attribute is missing, the value is looked up in the
     *  active bundle using the prefix, the property name and the suffix; otherwise the
     *  attribute value itself is returned.
     *
     * @param   attributes      the SAX attribute collection containing the direct XML attributes of the current element
     * @param   propertyName    Attribute name representing the required property (like <code>name</code> or <code>tooltip</code>
     * @param   prefix          action ID prefix
     * @param   suffix          context ID or <code>null</code> if no context is assumed
     *
     * @return  the translated property value, or the attribute value if no translation applies.
     */
    protected String getLocalizedAttribute(Attributes attributes,
                                           String propertyName, String prefix, String suffix) {
        // With no bundle the attribute is returned unchanged, including null.
        String property = attributes.getValue(propertyName);
        if (getBundle() == null) {
            return property;
        }
        // In explicit mode name="%file.open" is looked up as "file.open", while name="Open" or a
        // missing name is returned unchanged.
        if (getUseExplicitProperties()) {
            if (isLocalizedID(property)) {
                return Utils.getString(getBundle(),
                        getLocalizedID(property), null);
            }
        } else if (property == null) {
            return Utils.getString(getBundle(), prefix, propertyName, suffix, null);
        }
        return property;
    }


    private static String getLocalizedID(String property) {
        // Drops the leading marker character, so "%file.open" becomes "file.open".
        return property.substring(1);
    }


    private static boolean isLocalizedID(String property) {
        // null, empty and unmarked values are all treated as literal text.
        return property != null && property.length() > 0 && property.charAt(0) == '%';
    }


    /**
     * icon maps to 0, text to 1, icontext to 2, and any other value to -1, which callers may test.
     */
    private static int getStyleInt(String style) {
        if ("icon".equals(style)) {
            return 0;
        }
        if ("text".equals(style)) {
            return 1;
        }
        if ("icontext".equals(style)) {
            return 2;
        }
        return -1;
    }


    /**
     *  Parses the XML contents of the input stream with a pooled SAX parser.
     *  The stream is closed afterwards.
     *
     * @param   is      the input stream reading the XML contents
     * @param   bundle  the default resource bundle, or <code>null</code>
     *
     * @return  the parsed root object.
     *
     * @throws  SAXException    something went wrong during parsing
     * @throws  IOException     something went wrong reading the stream
     */
    public static Object parse(InputStream is, ResourceBundle bundle) throws SAXException, IOException {
        // The parser is borrowed from a shared manager, while a fresh handler is made for each
        // call, so no parse state carries over between streams.
        SAXParser parser = SAXParserManager.getInstance().createParser();
        Object value;
        try {
            ObjectParser handler = new ObjectParser(bundle);
            parser.parse(is, handler);
            value = handler.getResult();
        } finally {
            Utils.close(is);
            SAXParserManager.getInstance().releaseParser(parser);
        }
        return value;
    }


    /**
     *  Tries to find the resource using the system property <code>beldetia.marvin.util.codeBase</code>.
     *  The value of this property is a base URL for the resource bundle names.
     *
     * @param baseName  the base bundle name
     * @param mre       the MissingResourceException thrown by the ResourceBundle.getBundle() method
     *
     * @return  a ResourceBundle containing the data for the bundle <code>baseName</code>
     *
     * @throws MissingResourceException the resource bundle could not be located
     */
    private static ResourceBundle handleMissingResource(String baseName, MissingResourceException mre) throws MissingResourceException {
        // For base "org.app.Messages" the resource becomes "org/app/Messages.properties".
        String resource = toResourceName(baseName, "properties");
        String codeBase;
        // A SecurityException or an unset property ends the fallback with the original exception.
        try {
            codeBase = System.getProperty("beldetia.marvin.util.codeBase");
        } catch (SecurityException e) {
            throw mre;
        }
        if (codeBase == null) {
            throw mre;
        }
        try {
            URL cb = new URL(codeBase);
            // A leading slash is removed so the path resolves below the code base URL instead of
            // replacing its path.
            URL url = new URL(cb, resource.charAt(0) == '/' ? resource.substring(1) : resource);
            URLConnection connection = url.openConnection();
            if (connection == null) {
                throw mre;
            }
            // The properties are read from the connection's stream, which is closed once the
            // bundle is built.
            connection.setUseCaches(true);
            InputStream is = connection.getInputStream();
            try {
                return new PropertyResourceBundle(is);
            } finally {
                is.close();
            }
        } catch (MalformedURLException e) {
            throw mre;
        } catch (IOException e) {
            throw mre;
        }
    }


    /**
     * Returns the concatenated resource name using the specified
     * <code>bundleName</code> and <code>suffix</code>.
     *
     * @param bundleName the base bundle name of this resource bundle
     * @param suffix the extension string
     * @return the resource name
     */
    private static final String toResourceName(String bundleName, String suffix) {
        // The capacity matches the result length: base name, one dot and the suffix.
        StringBuilder sb = new StringBuilder(bundleName.length() + 1 + suffix.length());
        sb.append(bundleName.replace('.', '/')).append('.').append(
                suffix);
        return sb.toString();
    }


    //-------------------------------------------------------------------------

    /**
     *  The resource bundle active for an element, and whether its localized attributes are
     *  given explicitly as <code>%key</code> values.
     */
    private static class BundleInfo {

        /**
         * May be null when there is no default bundle and no bundle element is in effect.
         */
        private final ResourceBundle bundle;

        /**
         * True only for a bundle element with explicit="true"; top-level entries created in push
         * are never explicit.
         */
        private final boolean explicitProperties;


        public BundleInfo(ResourceBundle bundle) {
            this(bundle, false);
        }


        public BundleInfo(ResourceBundle bundle, boolean explicitProperties) {
            this.bundle = bundle;
            this.explicitProperties = explicitProperties;
        }

    }

    //-------------------------------------------------------------------------

    /**
     *  This class is a container for the ActionDescriptor stack data on
     *  the one hand, and pushes the defined categoryID to the descriptors
     *  read inside the <code>actions</code> element.
     */
    private static class ActionsInfo {

        /**
         * When null, contained descriptors keep the category they declared themselves.
         */
        private String categoryID;

        /**
         * Collected while the actions element is open and added to the enclosing ActionSet when it
         * closes.
         */
        private ActionSet actions;


        public ActionsInfo(String categoryID) {
            this.categoryID = categoryID;
            actions = new ActionSet();
        }


        public void addAction(ActionDescriptor descriptor) {
            // The category of the enclosing actions element, when it has one, overrides any
            // category attribute set on the action or factory itself.
            if (categoryID != null) {
                descriptor.setCategoryID(categoryID);
            }
            actions.addAction(descriptor);
        }


        public void addFactory(ActionFactoryDescriptor descriptor) {
            if (categoryID != null) {
                descriptor.setCategoryID(categoryID);
            }
            actions.addFactory(descriptor);
        }

    }

    //-------------------------------------------------------------------------

    /**
     *  This class stores info about a &lt;entry&gt; or a &lt;separator&gt; inside
     *  an action-group with predefined order and content.
     */
    private static class GroupEntryInfo {

        /**
         * Null for an entry created for a separator.
         */
        private String refID;
        private boolean defaultEntry;


        /**
         * Used for separators inside an action group: no referenced ID, and not a default.
         */
        public GroupEntryInfo() {
        }


        public GroupEntryInfo(String refID, boolean defaultEntry) {
            this.refID = refID;
            this.defaultEntry = defaultEntry;
        }


        public String getRefID() {
            return refID;
        }


        public boolean isDefaultEntry() {
            return defaultEntry;
        }


    }

}
