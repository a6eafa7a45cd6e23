/*
 * Serializes shortcut, customization and configuration objects to XML by acting as a SAX
 * XMLReader. parse walks the object graph and fires SAX events at the content handler. The static
 * write methods feed this reader through a SAXSource into a Transformer that writes indented UTF-8
 * XML to a stream. Element writers share the pending attribute set and the stack of open tag
 * names. So each element's attributes must be added before its startElement call, and each
 * startElement needs exactly one matching endElement. Model types are picked by instanceof checks
 * at the root, for each configuration entry and for each menu item.
 */
package beldetia.marvin.uif.builder.parser;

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
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class ObjectReader implements XMLReader {

    /**
     * Pending attributes for the next element; startElement hands them to the handler and then
     * clears them, so an attribute added after startElement lands on the following element
     * instead.
     */
    private AttributesImpl atts = new AttributesImpl();

    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final int INDENT_NUMBER = 2;
    /**
     * Empty namespace URI used for every element and attribute, so the local and qualified names
     * are the same plain string.
     */
    private static final String nsu = "";

    private ContentHandler contentHandler;
    private ErrorHandler errorHandler;
    /**
     * Names of the open elements; endElement pops the top one, so callers close an element without
     * repeating its name.
     */
    private Stack <String> tags;

    @Override
    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        // The stack is rebuilt on each parse so names left open by an earlier parse that threw
        // cannot leak into this one.
        tags = new Stack <String> ();
        // Only object sources are accepted; a plain InputSource carries no object to serialize.
        if (!(input instanceof ObjectInputSource)) {
            throw new SAXException("ObjectReader can only work with source of ObjectInputSource!");
        }
        // With no content handler set, nothing is emitted, not even the start and end document
        // events.
        if (contentHandler == null) {
            return;
        }
        ObjectInputSource source = (ObjectInputSource) input;
        Object o = source.getObject();
        contentHandler.startDocument();

        // Anything that is neither a ShortcutsInfo nor a CustomizationInfo is cast to
        // Configuration and written as the root element.
        if (o instanceof ShortcutsInfo) {
            writeShortcuts((ShortcutsInfo) o);
        } else if (o instanceof CustomizationInfo) {
            writeCustomization((CustomizationInfo) o);
        } else {
            writeConfiguration((Configuration) o);
        }
        contentHandler.endDocument();
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        // A system ID names XML text, which this reader does not read.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        contentHandler = handler;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    /**
     * Opens and at once closes an element, so the pending attributes become that element's own.
     */
    private void writeEmptyElement(String name) throws SAXException {
        startElement(name);
        endElement();
    }

    private void startElement(String name) throws SAXException {
        tags.push(name);
        contentHandler.startElement(nsu, name, name, atts);
        atts.clear();
    }

    private void endElement() throws SAXException {
        String name = tags.pop();
        contentHandler.endElement(nsu, name, name);
    }

    /**
     * Null values are dropped, so an absent property gives no attribute rather than an empty one;
     * other values go through toString, e.g. Boolean.TRUE becomes "true" and a row of 3 becomes
     * "3".
     */
    private void addAttribute(String name, Object value) {
        if (value == null) {
            return;
        }
        atts.addAttribute(nsu, name, name, "CDATA", (value.toString()));
    }

    /**
     * Writes all scheme elements first and then all keyboard-shortcut elements, each in its
     * collection's iteration order.
     */
    private void writeShortcuts(ShortcutsInfo info) throws SAXException {
        addAttribute("active", info.getActive());
        startElement("shortcuts");
        for (SchemeInfo scheme : info.getSchemes()) {
            writeScheme(scheme);
        }

        for (ShortcutInfo shortcut : info.getShortcuts()) {
            writeShortcut(shortcut);
        }
        endElement();
    }

    private void writeCustomization(CustomizationInfo info) throws SAXException {
        addAttribute("active", info.getActive());
        startElement("customization");
        for (Configuration config : info.getConfigurations()) {
            writeConfiguration(config);
        }
        endElement();
    }

    private void writeConfiguration(Configuration configuration)
                    throws SAXException {
        // A configuration with no entries, no display name and no parent emits nothing, not even
        // an empty scheme element; inside a customization it simply does not appear.
        if ((configuration.getEntries().size() == 0)
                        && (configuration.getDisplayName() == null) && (configuration.getParent() == null)) {
            return;
        }
        addAttribute("id", configuration.getID());
        addAttribute("name", configuration.getDisplayName());
        addAttribute("parent", configuration.getParent());
        addAttribute("largeIcons", configuration.isLargeIcons());
        startElement("scheme");

        // Entries matching none of the listed types are skipped silently.
        for (ConfigurationEntry entry : configuration.getEntries()) {
            if (entry instanceof AddConfigurationEntry) {
                writeAddEntry((AddConfigurationEntry) entry);
            } else if (entry instanceof OrderConfigurationEntry) {
                writeOrderEntry((OrderConfigurationEntry) entry);
            } else if (entry instanceof ModifyConfigurationEntry) {
                writeModifyEntry((ModifyConfigurationEntry) entry);
            } else if (entry instanceof RemoveConfigurationEntry) {
                writeRemoveEntry((RemoveConfigurationEntry) entry);
            } else if (entry instanceof MenuBarEntry) {
                writeMenuBar(((MenuBarEntry) entry).getMenuBar());
            } else if (entry instanceof ToolBarEntry) {
                writeToolBar(((ToolBarEntry) entry).getToolBar());
            } else if (entry instanceof PopupConfigurationEntry) {
                writePopupEntry(((PopupConfigurationEntry) entry).getPopup());
            }

        }
        endElement();
    }

    private void writeToolBar(ToolBarGroup toolbar) throws SAXException {
        saveItemProperties(toolbar);
        // Style 0 is left out, so a toolbar's icon style is never written; 1 gives style="text", 2
        // gives "icontext", and any other code maps to null and is dropped.
        if (toolbar.getButtonStyle() != 0) {
            addAttribute("style", getStyleString(toolbar.getButtonStyle()));
        }
        addAttribute("anchor", toolbar.getAnchor());
        // -1 means no row or index was set; 0 and positive values are written as numbers.
        if (toolbar.getRow() != -1) {
            addAttribute("row", toolbar.getRow());
        }
        if (toolbar.getIndex() != -1) {
            addAttribute("index", toolbar.getIndex());
        }
        startElement("toolbar");
        writeItems(toolbar);
        endElement();

    }

    private void writeMenuBar(ItemGroup group) throws SAXException {
        startElement("menubar");
        writeItems(group);
        endElement();
    }

    private void writeRemoveEntry(RemoveConfigurationEntry entry)
                    throws SAXException {
        addAttribute("path", entry.getPath());
        writeEmptyElement("remove" );
    }

    private void writeOrderEntry(OrderConfigurationEntry entry)
                    throws SAXException {
        addAttribute("path", entry.getPath());
        addAttribute("itemorder", entry.getItemOrder());
        writeEmptyElement("order");
    }

    /**
     * path and anchor must be added before startElement so they land on the add element and not on
     * its first item.
     */
    private void writeAddEntry(AddConfigurationEntry entry) throws SAXException {
        addAttribute("path", entry.getPath());
        addAttribute("anchor", entry.getAnchor());
        startElement("add");
        for (Item item : entry.getItems()) {
            writeItemsImpl(item);
        }
        endElement();
    }

    private void writeItems(ItemGroup group) throws SAXException {
        for (int i = 0; i < group.getItemCount(); i++) {
            writeItemsImpl(group.getItem(i));
        }
    }

    /**
     * ItemGroup is checked first, so a group becomes a menu element with its children nested
     * inside it. Separators become empty separator elements, and anything else becomes an empty
     * item element.
     */
    private void writeItemsImpl(Item item) throws SAXException {
        if (item instanceof ItemGroup) {
            writeItemGroup((ItemGroup) item);
        } else if (item instanceof Separator) {
            writeSeparator((Separator) item);
        } else {
            writeItem(item);
        }
    }

    private void writeSeparator(Separator item) throws SAXException {
        saveItemProperties(item);
        writeEmptyElement("separator");
    }

    private void writeItemGroup(ItemGroup group) throws SAXException {
        saveItemProperties(group);
        startElement("menu" );
        writeItems(group);
        endElement();
    }

    private void writeItem(Item item) throws SAXException {
        saveItemProperties(item);
        writeEmptyElement("item" );
    }

    /**
     * Every non-null value the entry holds is written, with none of writeToolBar's filtering of
     * style 0 or of -1, so here style 0 does produce style="icon".
     */
    private void writeModifyEntry(ModifyConfigurationEntry entry)
                    throws SAXException {
        addAttribute("path", entry.getPath());
        addAttribute("icon", entry.getIcon());
        addAttribute("name", entry.getName());
        addAttribute("visible", entry.getVisible());
        addAttribute("style", getStyleString(entry.getStyle()));
        addAttribute("anchor", entry.getAnchor());
        addAttribute("row", entry.getRow());
        addAttribute("index", entry.getIndex());
        writeEmptyElement("modify" );
    }

    private void writePopupEntry(ItemGroup popup) throws SAXException {
        saveItemProperties(popup);
        startElement("popup" );
        writeItems(popup);
        endElement();
    }

    private void writeShortcut(ShortcutInfo shortcut) throws SAXException {
        addAttribute("key", shortcut.getKeyStroke());
        // A missing command ID is written as an empty commandID attribute rather than left out, so
        // every keyboard-shortcut element carries one.
        addAttribute("commandID", shortcut.getCommandID() != null ? shortcut.getCommandID() : "");
        addAttribute("scheme", shortcut.getSchemeID());
        writeEmptyElement("keyboard-shortcut");
    }

    private void writeScheme(SchemeInfo scheme) throws SAXException {
        addAttribute("id", scheme.getId());
        addAttribute("parent",scheme.getParentID());
        addAttribute("name", scheme.getDisplayName());
        // Only deleted schemes get the deleted attribute; other schemes omit it rather than
        // writing false.
        if (scheme.isDeleted()){
            addAttribute("deleted", "true");
        }
        writeEmptyElement("scheme");
    }

    /**
     * Only queues attributes, so the caller must start its element next. visible is written only
     * when false, and name and icon only when display properties exist.
     */
    private void saveItemProperties(Item item) {
        addAttribute("id", item.getID());
        if (!item.isVisible()) {
            addAttribute("visible", "false");
        }
        DisplayProperties displayProperties = item.getDisplayProperties();
        if (displayProperties != null) {
            addAttribute("name", displayProperties.getDisplayName());
            addAttribute("icon", displayProperties.getIcon());
        }
    }

    /**
     * Maps a button style code to its attribute text: 0 to icon, 1 to text, 2 to icontext. Null or
     * any other code yields null, which addAttribute then omits.
     */
    public static String getStyleString(Integer style) {
        if (style == null) {
            return null;
        }
        switch (style) {
            case 0:
                return "icon";
            case 1:
                return "text";
            case 2:
                return "icontext";
            }
        return null;
    }


    /**
     * DTD handlers, entity resolvers, features and properties are not supported. Getters return
     * null or false for any name, and setters ignore their arguments without throwing.
     */
    @Override
    public DTDHandler getDTDHandler() {
        return null;
    }

    @Override
    public EntityResolver getEntityResolver() {
        return null;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {

    }

    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException,
            SAXNotSupportedException {
        return false;
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException,
            SAXNotSupportedException {
        return null;
    }

    @Override
    public void setFeature(String name, boolean value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
    }

    @Override
    public void setProperty(String name, Object value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
    }

    /**
     * Transforms source to result with the factory's default transformer, setting indentation,
     * UTF-8 encoding and the xml output method.
     */
    private static void write(Source source, Result result)
                    throws TransformerException {
        Transformer transformer = createTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        // indent amount keys for both XSLTC and Xalan transformers
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(INDENT_NUMBER));
        transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", Integer.toString(INDENT_NUMBER));
        transformer.transform(source, result);
    }

    private static Transformer createTransformer() throws TransformerConfigurationException
    {
        TransformerFactory factory = TransformerFactory.newInstance();
        try{
            // Factories that reject the indent-number attribute throw IllegalArgumentException,
            // which is ignored so the indent-amount output properties set in write still apply.
            factory.setAttribute("indent-number", new Integer( INDENT_NUMBER));
        }catch (IllegalArgumentException e){}
        return factory.newTransformer();
    }

    private static void write(XMLReader reader, InputSource is, OutputStream os)
                    throws TransformerException {
        write(new SAXSource(reader, is), new StreamResult(os));
    }

    /**
     * The caller's stream is wrapped in a BufferedOutputStream and is not closed here.
     */
    public static void write(ShortcutsInfo info, OutputStream os)
                    throws TransformerException {
        write(new ObjectReader(), new ObjectInputSource(info),
                        new BufferedOutputStream(os));
    }

    /**
     * A CustomizationInfo root yields a customization element holding one scheme element for each
     * configuration that is not empty.
     */
    public static void write(CustomizationInfo info, OutputStream os)
                    throws TransformerException {
        write(new ObjectReader(), new ObjectInputSource(info),
                        new BufferedOutputStream(os));
    }

}
