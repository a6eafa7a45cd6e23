package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.FixMode;
import beldetia.checkers.InvalidChecker;
import beldetia.checkers.Persistent;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerDescriptor;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the read the {@link org.xml.sax.InputSource} for the options of the structure checkers. It should be
 * used together with the {@link XMLBasedConfigurationReader}.
 */
public class XMLBasedConfigurationReaderSAXHandler extends DefaultHandler {
    private final List<StructureChecker> checkerList;
    private StructureCheckerFactory factory;
    private CheckerFixerFactory checkerFixerFactory;

    /**
     * Creates a new XML based configuration reader. The checker list is filled up with the configurations
     * found in an XML file. The default Checker Fixer Factory is used to create checkers from the XML configuration.
     *
     * @param checkerList the list of configurations of checkers
     */
    public XMLBasedConfigurationReaderSAXHandler(List<StructureChecker> checkerList) {
        this(checkerList, CheckerFixerFactory.getInstance());
    }

    /**
     * Creates a new XML based configuration reader. The checker list is filled up with the configurations
     * found in an XML file. The given Checker Fixer Factory is used to create checkers from the XML configuration.
     *
     * @param checkerList the list of configurations of checkers filled from the XML configuration
     * @param checkerFixerFactory the checker fixer factory parameter
     */
    public XMLBasedConfigurationReaderSAXHandler(List<StructureChecker> checkerList, CheckerFixerFactory checkerFixerFactory) {
        this.checkerList = checkerList;
        this.checkerFixerFactory = checkerFixerFactory;
    }

    /**
     * Creates a new XML based configuration reader. The checker list is filled up with the configurations
     * found in an XML file. The given Checker Factory is used to create checkers from the XML configuration.
     *
     * @param checkerList the list of configurations of checkers filled from the XML configuration
     * @param factory the checker factory parameter
     * @deprecated {@link CheckerFixerFactory} should be used.
     */
    @Deprecated
    public XMLBasedConfigurationReaderSAXHandler(List<StructureChecker> checkerList, StructureCheckerFactory factory) {
        this.checkerList = checkerList;
        this.factory = factory;
    }

    @Override
    public void startDocument() throws SAXException {
        // The shared list is emptied at the start of each document, so one list always holds only
        // the checkers of the latest parse.
        checkerList.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Every element except the root is treated as a checker whose identifier is its qualified
        // name. The tag name is matched ignoring case.
        if (!"checkers".equalsIgnoreCase(qName)) {
            Map<String, String> p = getParams(attributes);

            Map<String, String> descriptorParams = new HashMap<String, String>();
            for (Field f : StructureCheckerDescriptor.class.getDeclaredFields()) {
                if (f.isAnnotationPresent(Persistent.class)) {
                    Persistent persistent = f.getAnnotation(Persistent.class);
                    String name = "".equals(persistent.alias()) ? f.getName() : persistent.alias();
                    // Descriptor attributes are removed from the map, so only the checker-specific
                    // parameters reach the factory.
                    String val = p.remove(name);
                    if (val == null) {
                        if ("fixMode".equals(name) || "fixerClassName".equals(name)) {
                            // For fixMode and fixerClassName, a capitalised attribute name is also
                            // accepted, such as "FixMode".
                            val = p.remove(name.substring(0, 1).toUpperCase() + name.substring(1));
                        }
                    }
                    if (val != null) {
                        descriptorParams.put(name, val);
                    }
                }
            }

            // The deprecated factory takes priority when it was supplied through the deprecated
            // constructor.
            Object o = (factory != null)
                    ? factory.getChecker(qName, p)
                    : checkerFixerFactory.createChecker(qName, p);
            if (o != null) {
                for (Field f : StructureCheckerDescriptor.class.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Persistent.class)) {
                        Persistent persistent = f.getAnnotation(Persistent.class);
                        String name = "".equals(persistent.alias()) ? f.getName() : persistent.alias();
                        if (descriptorParams.containsKey(name)) {
                            // The setter name is built from the field name, not from its alias.
                            // For example, a field fixMode maps to setFixMode.
                            String methodName = "set" + f.getName().substring(0, 1).toUpperCase() + f.getName().substring(1);
                            for (Method m : StructureCheckerDescriptor.class.getDeclaredMethods()) {
                                if (methodName.equals(m.getName()) && m.getReturnType().equals(void.class) &&
                                        m.getParameterTypes().length == 1) {
                                    try {
                                        Class parameterType = m.getParameterTypes()[0];
                                        if (String.class.equals(parameterType)) {
                                            m.invoke(((StructureChecker) o).getDescriptor(), descriptorParams.get(name));
                                        } else if (FixMode.class.equals(parameterType)) {
                                            // The value is upper-cased before the enum lookup, so
                                            // "fix" is read as FIX. An unknown value throws
                                            // IllegalArgumentException, which is not caught here.
                                            m.invoke(((StructureChecker) o).getDescriptor(), FixMode.valueOf(descriptorParams.get(name).toUpperCase()));
                                        } else {
                                            // An unsupported setter type replaces the whole
                                            // checker with an invalid checker, which still takes
                                            // its place in the list.
                                            o = new InvalidChecker("The class '" + parameterType + "' can not be used as a persistent data type in StructureCheckerDescriptor.");
                                        }
                                    } catch (IllegalAccessException e) {
                                        // ignore field set
                                    } catch (InvocationTargetException e) {
                                        // ignore fields set
                                    }
                                }
                            }
                        }
                    }
                }
                checkerList.add((StructureChecker) o);
            } else {
                // An unknown identifier still adds an entry, so the list keeps one item per
                // checker element.
                checkerList.add(new InvalidChecker("Invalid checker identifier found: " + qName));
            }
        }
    }

    private Map<String, String> getParams(Attributes attributes) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            params.put(attributes.getQName(i), attributes.getValue(i));
        }
        return params;
    }

}
