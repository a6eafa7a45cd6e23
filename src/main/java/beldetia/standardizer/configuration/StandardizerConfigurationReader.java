/*
 * Builds a standardizer configuration from one text, given either as XML or as an action string of
 * entries joined by "..", each entry a name with an optional type after a colon. The constructor
 * does all the reading into one configuration, and getConfiguration returns that same instance.
 * Both forms funnel through addAction, which maps a case-insensitive name to an action and records
 * each unknown name or aromatization type as an error instead of throwing.
 */
package beldetia.standardizer.configuration;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.AromatizeAction;
import beldetia.standardizer.actions.DearomatizeAction;
import beldetia.standardizer.actions.RemoveExplicitHydrogensAction;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a standardizer configuration from its XML form
 * ({@code <StandardizerConfiguration><Actions><Aromatize ID="aromatize" Type="general"/>...})
 * or from an action string ({@code aromatize:b..removeexplicith}). Unknown actions are recorded as
 * errors of the configuration.
 */
public class StandardizerConfigurationReader {

    /**
     * A regular expression matching two literal dots, since split takes a regex.
     */
    private static final String ENTRY_SEPARATOR = "\\.\\.";

    private final StandardizerConfiguration configuration = new StandardizerConfiguration();

    /**
     * @param config the XML text or the action string
     */
    public StandardizerConfigurationReader(String config) {
        // Text starting with "<" after trimming is read as XML; anything else is an action string.
        String text = config.trim();
        if (text.startsWith("<")) {
            readXML(text);
        } else {
            for (String entry : text.split(ENTRY_SEPARATOR)) {
                int colon = entry.indexOf(':');
                String name = colon < 0 ? entry : entry.substring(0, colon);
                // The name also serves as the action ID, and an entry without a colon passes a
                // null type, which aromatize reads as general; for example
                // "aromatize:b..removeexplicith" gives a basic aromatize with ID "aromatize", then
                // an explicit-hydrogen removal.
                addAction(name.trim(), name.trim(), colon < 0 ? null : entry.substring(colon + 1).trim());
            }
        }
    }

    public StandardizerConfiguration getConfiguration() {
        return configuration;
    }

    private void readXML(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // An empty protocol list forbids fetching external DTDs, so such a document fails to
            // parse and ends up as an error.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList lists = root.getElementsByTagName("Actions");
            // The children of the first Actions element at any depth are used; without one, the
            // root's own children are the actions.
            NodeList nodes = lists.getLength() > 0 ? lists.item(0).getChildNodes() : root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element) {
                    Element element = (Element) node;
                    String id = element.getAttribute("ID");
                    // getAttribute returns "" for a missing attribute, so the ID falls back to the
                    // tag name and an empty Type means general.
                    addAction(element.getTagName(), id.isEmpty() ? element.getTagName() : id, element.getAttribute("Type"));
                }
            }
        } catch (Exception e) {
            // Actions added before the failure stay in the configuration.
            configuration.addError("Standardizer configuration XML can not be read: " + e.getMessage());
        }
    }

    private void addAction(String name, String id, String type) {
        StandardizerAction action = null;
        // A fixed locale keeps lowercasing independent of the platform locale.
        String key = name.toLowerCase(Locale.ENGLISH);
        if ("aromatize".equals(key)) {
            action = createAromatize(id, type);
        } else if ("dearomatize".equals(key)) {
            action = new DearomatizeAction(id);
        } else if ("removeexplicith".equals(key) || "removeexplicithydrogens".equals(key)) {
            action = new RemoveExplicitHydrogensAction(id);
        }
        if (action != null) {
            configuration.addAction(action);
        } else if (!key.isEmpty() && !"aromatize".equals(key)) {
            configuration.addError("Unknown standardizer action: " + name);
        }
    }

    private StandardizerAction createAromatize(String id, String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.ENGLISH);
        if (t.isEmpty() || "g".equals(t) || "general".equals(t)) {
            return new AromatizeAction(id, AromatizeAction.Type.GENERAL);
        } else if ("b".equals(t) || "basic".equals(t)) {
            return new AromatizeAction(id, AromatizeAction.Type.BASIC);
        } else if ("l".equals(t) || "loose".equals(t)) {
            return new AromatizeAction(id, AromatizeAction.Type.LOOSE);
        }
        configuration.addError("Unknown aromatization type: " + type);
        return null;
    }
}
