/*
 * Serializes checker and fixer descriptors, plus an optional bundle path, into the configuration
 * XML layout that XMLReader parses. write first builds the whole DOM tree in memory. It then
 * streams the tree through a Transformer as indented UTF-8. Failures are logged, not thrown.
 */
package beldetia.structurechecker.factory;

import beldetia.structurechecker.StructureCheckerLogger;
import beldetia.structurechecker.factory.CheckerFixerFactory.CheckerClassDescriptor;
import beldetia.structurechecker.factory.CheckerFixerFactory.FixerClassDescriptor;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLWriter implements Writer {

    /**
     * Element order is bundle (if present), then checker-list, then fixer-list, with children in
     * list order. An empty list still yields its empty list element. The output stream is not
     * closed here.
     */
    @Override
    public void write(
            final List<CheckerClassDescriptor> checkerDescriptors, 
            final List<FixerClassDescriptor> fixerDescriptors,
            final String bundlePath,
            final OutputStream out) {
        try {
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            final Document document = documentBuilder.newDocument();
            final Element rootElement = document.createElement("configuration");
            document.appendChild(rootElement);
            
            // A null or empty path omits the bundle element, matching XMLReader, which ignores an
            // empty base.
            if (bundlePath != null && !bundlePath.isEmpty()) {
                final Element bundleElement = document.createElement("bundle");
                bundleElement.setAttribute("base", bundlePath);
                rootElement.appendChild(bundleElement);
            }
            
            final Element checkerList = document.createElement("checker-list");
            rootElement.appendChild(checkerList);
            
            for (final CheckerClassDescriptor descriptor : checkerDescriptors) {
                final Element checkerEl = document.createElement("checker");
                checkerEl.setAttribute("id", descriptor.getID());
                checkerEl.setAttribute("class", descriptor.getClassName());
                // Only checkers carry editor-class; fixer elements have no such attribute.
                checkerEl.setAttribute("editor-class", descriptor.getEditorClassName());
                checkerEl.setAttribute("jar", descriptor.getJar());
                checkerList.appendChild(checkerEl);
            }
            
            final Element fixerList = document.createElement("fixer-list");
            rootElement.appendChild(fixerList);
            
            for (final FixerClassDescriptor descriptor : fixerDescriptors) {
                final Element fixerEl = document.createElement("fixer");
                fixerEl.setAttribute("id", descriptor.getID());
                fixerEl.setAttribute("class", descriptor.getClassName());
                fixerEl.setAttribute("jar", descriptor.getJar());
                fixerList.appendChild(fixerEl);
            }
            
            // Without a stylesheet, the Transformer copies the DOM unchanged and only applies the
            // output properties below.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indentation amount under both transformer-specific property names:
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            final DOMSource domSource = new DOMSource(document);
            final StreamResult streamResult = new StreamResult(out);
            // Nothing is written to out before this call, so a failure while building the tree
            // leaves the stream untouched.
            transformer.transform(domSource, streamResult);
        } catch (TransformerException e) {
            // The error is swallowed here, so callers get no signal that writing failed.
            StructureCheckerLogger.getLogger().log(
                Level.SEVERE, "Factory configuration XML can not be written!", e);
        } catch (ParserConfigurationException ex) {
            StructureCheckerLogger.getLogger().log(
                Level.SEVERE, "Factory configuration XML writer configuration is invalid!", ex);
        }
    }

}
