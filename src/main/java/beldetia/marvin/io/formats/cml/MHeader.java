/*
 * Holds the raw bytes of a document header as one record and turns them into properties on demand.
 * The first getPropertyContainer call parses the bytes as XML, expects an MHead root, and copies
 * every mprop child of its first MarvinGUI element into a cached container. Later calls skip
 * parsing and return a clone of that cache, so callers can change their copy without touching it.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MPropertyContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class MHeader extends MRecord implements MrvReservedWords {

    private int endlineno = 0;
    private ByteArrayOutputStream headerStream = null;

    /**
     * Passes no reader data to the base record; the end line number and header bytes are kept here
     * for later parsing.
     */
    public MHeader(long start, long end, int lineno, int endlineno, ByteArrayOutputStream stream) {
        super(start, end, lineno, null, null, null);
        this.endlineno = endlineno;
        this.headerStream = stream;
    }

    public ByteArrayOutputStream getHeaderStream() {
        return headerStream;
    }

    public int getEndLineCount() {
        return endlineno;
    }

    @Override
    public MPropertyContainer getPropertyContainer() {
        // Once built, the container is reused even if the earlier parse failed partway. Parse,
        // configuration and I/O errors are only printed, so a malformed header yields an empty or
        // partial container instead of an exception.
        if (properties != null) {
            return (MPropertyContainer) properties.clone();
        }
        properties = new MPropertyContainer();
        DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs of the header data
        try {
            docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ignored) {
            // the parser does not support these features
        }
        Document xmldoc = null;
        try {
            DocumentBuilder builder = docBuildFactory.newDocumentBuilder();

            ByteArrayInputStream bis = new ByteArrayInputStream(headerStream.toByteArray());
            xmldoc = builder.parse(bis);

            readMarvinHead(xmldoc.getDocumentElement(), properties);
        } catch (ParserConfigurationException pcex) {
            pcex.printStackTrace();
        } catch (SAXException saxex) {
            saxex.printStackTrace();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        return (MPropertyContainer) properties.clone();
    }

    /**
     * A root element with another name is reported on standard error and leaves the properties
     * empty; only the first MarvinGUI element anywhere under the root is read.
     */
    private void readMarvinHead(Element e, MPropertyContainer props) throws SAXException {
        if (!e.getTagName().equalsIgnoreCase("MHead")) {
            System.err.println("Missing \"MHead\" tag.");
            return;
        }
        NodeList nodes = e.getElementsByTagName("MarvinGUI");
        if (nodes.getLength() != 0) {
            readMarvinGUI(nodes.item(0), props);
        }
    }

    /**
     * Only direct element children named mprop, in any letter case, are read; text, comments and
     * other elements are skipped.
     */
    static void readMarvinGUI(Node nd, MPropertyContainer props) throws SAXException {
        NodeList nodes = nd.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            if (item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String s = item.getNodeName();
            if (s.equalsIgnoreCase("mprop")) {
                readMProp(item, props);
            }
        }
    }

    /**
     * Both the name and value attributes are required, while dataType may be absent and is then
     * passed as null to MPropHandler.stringToScalar. A conversion failure becomes a SAXException
     * naming the value and type, which ends reading of the remaining properties.
     */
    private static void readMProp(Node nd, MPropertyContainer props) throws SAXException {
        NamedNodeMap attrmap = nd.getAttributes();
        Node attr = attrmap.getNamedItem("name");
        if (attr == null) {
            throw new SAXException("Missing \"name\" attribute in \"mprop\" tag.");
        }
        String key = attr.getNodeValue();
        attr = attrmap.getNamedItem("dataType");
        String xdtype = null;
        if (attr != null) {
            xdtype = attr.getNodeValue();
        }
        attr = attrmap.getNamedItem("value");
        String value = null;
        if (attr == null) {
            throw new SAXException("Missing \"value\" attribute in \"mprop\" tag.");
        } else {
            value = attr.getNodeValue();
            // An attribute node with no value is treated as an empty string before conversion.
            if (value == null) {
                value = "";
            }
        }
        try {
            props.set(key, MPropHandler.stringToScalar(xdtype, value));
        } catch (IOException ex) {
            throw new SAXException("Cannot convert \"" + value + "\" to " + xdtype + " type.");
        }
    }
}
