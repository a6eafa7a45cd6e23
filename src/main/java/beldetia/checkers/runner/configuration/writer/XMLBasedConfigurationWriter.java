/*
 * Serializes checkers as an XML document with root element "checkers" and one child element per
 * checker, named after the checker's simple class name. For each child, the @Persistent fields
 * declared on the checker's class and then on its descriptor's class are read through their get or
 * is accessors. Each non-null value is stored with toString as an attribute keyed by its alias or
 * field name. The finished document is written to the stream as UTF-8 with two-space indentation.
 */
package beldetia.checkers.runner.configuration.writer;

import beldetia.checkers.Persistent;
import beldetia.checkers.StructureChecker;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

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

/**
 * Exports the given checkers and their actual configuration in an XML based file.
 */
public class XMLBasedConfigurationWriter implements ConfigurationWriter {

    /**
     * Accessor lookup mirrors the action string writer: "get" plus the capitalized name, then
     * "is". Null results add no attribute.
     */
    private static void addPersistentValueToElement(Object instance, Element element) {
        for (Field field : instance.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Persistent.class)) {
                Persistent persistent = field.getAnnotation(Persistent.class);
                try {
                    Object result;
                    final String functionSuffix = field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
                    Method method = null;
                    try {
                        method = field.getDeclaringClass().getMethod("get" + functionSuffix, (Class<?>[]) null);
                    } catch (NoSuchMethodException ex) {
                        method = field.getDeclaringClass().getMethod("is" + functionSuffix, (Class<?>[]) null);
                    }
                    result = method.invoke(instance, (Object[]) null);
                    if (result != null) {
                        element.setAttribute("".equals(persistent.alias()) ? field.getName() : persistent.alias(), result.toString());
                    }
                } catch (Exception ex) {
                    // A missing accessor or failing getter aborts the whole export;
                    // writeConfiguration does not catch this exception.
                    throw new IllegalArgumentException("The persistent field '" + field.getName() + "' of '" + field.getDeclaringClass().getName() + "' can not be saved.", ex);
                }
            }
        }
    }

    @Override
    public void writeConfiguration(List<StructureChecker> checkers, OutputStream outputStream) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("checkers");
            doc.appendChild(root);

            for (StructureChecker checker : checkers) {
                // Two checkers of the same class produce sibling elements with the same name.
                Element checkerElement = doc.createElement(checker.getClass().getSimpleName());
                addPersistentValueToElement(checker, checkerElement);
                // Descriptor attributes are set after the checker's, so on a name clash
                // setAttribute replaces the checker's value with the descriptor's.
                addPersistentValueToElement(checker.getDescriptor(), checkerElement);
                root.appendChild(checkerElement);
            }
            Transformer megatron = TransformerFactory.newInstance().newTransformer();

            megatron.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            megatron.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent width is set under both the xslt and the xalan property names, since
            // which key is honoured depends on the transformer implementation loaded.
            megatron.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            megatron.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

            megatron.transform(new DOMSource(doc), new StreamResult(outputStream));
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
