package beldetia.checkers;

import beldetia.util.DotfileUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * A factory used to create the checker objects. Checkers (and variations
 * of a checker) are specified in an XML file, and created by the means
 * of reflection. The basic checkers reside in the
 * <em>defaultcheckerconfig.xml</em> file, extra checkers added by the user
 * are specified in the <em>userdefinedcheckers.xml</em> dot file.
 * 
 */
@Deprecated
@PublicAPI
public final class StructureCheckerFactory {


    /**
     * Key used for the cached default factory instance.
     */
    public static final String DEFAULT = "default";

    /**
     * Name of the checker configuration file.
     */
    public static final String CHECKERCONFIG_XML = "checkerconfig.xml";

    /**
     * Name of the user-defined checker configuration file. Holds the definition about user-defined (external) checkers.
     */
    public static final String USER_DEFINED_CHECKERCONFIG_XML = "userdefinedcheckers.xml";

    /**
     * Path for the built in default checker configuration file.
     */
    public static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/checkers/resource/defaultcheckerconfig.xml";

    /**
     * Path for the built in XSD checker configuration file.
     */
    public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/checkers/resource/checkerconfig.xsd";

    /**
     * Must stay declared above DEFAULT_MAP. Static initializers run in textual order, and
     * DEFAULT_MAP's initializer fills these properties through getMap. It is shared by every
     * factory, so bundles loaded by any factory affect the overrides that all of them apply.
     */
    private static final Properties EXTERNAL_OVERRIDE_PROPERTIES = new Properties();
    private static final String CHECKER_PACKAGE_PREFIX = "beldetia.checkers";

    /*A map containing the default configuration defined by defaultcheckerconfig.xml and the user-defined checkers*/
    private static final Map<String, Class<StructureChecker>> DEFAULT_MAP = getMap(StructureCheckerFactory.class
            .getResourceAsStream(DEFAULT_CONFIGURATION_PATH), getExternalStream(), EXTERNAL_OVERRIDE_PROPERTIES);

    /**
     * Cache for factory instances.
     */
    private static final Map<String, StructureCheckerFactory> FACTORY_CACHE = new Hashtable<String, StructureCheckerFactory>();

    /**
     * Map instance used by this factory.
     */
    private Map<String, Class<StructureChecker>> map;

    /**
     * Constructor, using the <em>defaultcheckerconfig.xml</em> default configuration file and <em>userdefinedcheckers.xml</em> (if it resides in the right places, otherwise
     * it is simply ignored).
     */
    @Deprecated
    public StructureCheckerFactory() {
        // Shares DEFAULT_MAP itself, not a copy, so reloadDefaultMap changes what every
        // default-constructed factory sees.
        this.map = DEFAULT_MAP;
    }

    /**
     * Constructor.
     * @param path the resource path to the default configuration file.
     * @param externalPath the path to the external configuration file.
     */
    @Deprecated
    public StructureCheckerFactory(final String path, final String externalPath) {
        InputStream internalCheckerConfigStream = null;
        FileInputStream externalCheckerConfigStream = null;
        try {
            if (path != null) {
                internalCheckerConfigStream = getClass().getResourceAsStream(path);
            }
            if (externalPath != null) {
                File f = new File(externalPath);
                // A path that is not a readable regular file is skipped, and only the internal
                // configuration is used.
                if (f.isFile() && f.canRead()) {
                    externalCheckerConfigStream = new FileInputStream(f);
                }
            }
            // getMap closes both streams. The closes in the finally block below then run on
            // streams that are already closed.
            this.map = getMap(internalCheckerConfigStream, externalCheckerConfigStream, EXTERNAL_OVERRIDE_PROPERTIES);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.map.clear();
        } finally {
            if (internalCheckerConfigStream != null) {
                try {
                    internalCheckerConfigStream.close();
                } catch (IOException e) {
                    internalCheckerConfigStream = null;
                }
            }
            if (externalCheckerConfigStream != null) {
                try {
                    externalCheckerConfigStream.close();
                } catch (IOException e) {
                    externalCheckerConfigStream = null;
                }
            }
        }
    }

    @Deprecated
    public StructureCheckerFactory(final InputStream internalCheckerConfigStream, final InputStream externalCheckerConfigStream) {
        // getMap closes both streams, so callers must not reuse them.
        this.map = getMap(internalCheckerConfigStream, externalCheckerConfigStream, EXTERNAL_OVERRIDE_PROPERTIES);
    }

    /**
     * Constructs an map of checkerConfigurationIds and classTypes
     * that represents the StructureCheckers that can be instantiated using the given configuration streams.
     * Both streams are closed afterwards.
     * @param internalCheckerConfigStream stream for the configuration containing the pre-defined checkers (not including external ones)
     * @param externalCheckerConfigStream stream for userdefinedcheckers.xml 
     * @param externalOverrideProperties properties filled from the bundles referenced by the external configuration
     */
    private static Map<String, Class<StructureChecker>> getMap(final InputStream internalCheckerConfigStream,
                                                               final InputStream externalCheckerConfigStream,
                                                               final Properties externalOverrideProperties) {
        // Parsing order matters. The internal configuration is read first and the external one
        // second, so an external checker with an existing id replaces the built-in class for that
        // id.
        final Map<String, Class<StructureChecker>> map = new HashMap<String, Class<StructureChecker>>();
        final Map<String, Class<StructureChecker>> internalMap = new HashMap<String, Class<StructureChecker>>();

        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Turns off resolution of external general entities in the configuration XML.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            URL schemaURL = StructureCheckerFactory.class.getResource(DEFAULT_CONFIGURATION_SCHEMA);
            if (schemaURL != null) {
                SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                Schema configSchema = schemaFactory.newSchema(schemaURL);
                // Some parser implementations reject setSchema. Parsing then goes ahead without
                // validation instead of failing.
                try {
                    factory.setSchema(configSchema);
                } catch (UnsupportedOperationException e) {
                    //silently ignore this, no schema validation then
                }
            }
            final SAXParser parser = factory.newSAXParser();
            // Blocks fetching external DTDs while parsing.
            parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "false");
            if (internalCheckerConfigStream != null) {
                parser.parse(internalCheckerConfigStream, new CheckerFactoryHandler(map));
                internalMap.putAll(map);
            }
            if (externalCheckerConfigStream != null) {
                parser.parse(externalCheckerConfigStream, new CheckerFactoryHandler(map, externalOverrideProperties, true));
            }
        } catch (SAXException e) {
            // Any parse or I/O failure empties the map, then restores the entries of the internal
            // configuration if it parsed, so a half-read configuration is never used. With an
            // empty map, getChecker falls back to loading classes by name. A parse failure is also
            // logged.
            Logger.getLogger(StructureCheckerFactory.class.getName()).log(Level.WARNING,
                                  "Checker configuration XML is not valid, its checkers are ignored.", e);
            map.clear();
            map.putAll(internalMap);
        } catch (ParserConfigurationException pce) {
            map.clear();
            map.putAll(internalMap);
        } catch (IOException ioe) {
            map.clear();
            map.putAll(internalMap);
        } finally {
            if (internalCheckerConfigStream != null) {
                try {
                    internalCheckerConfigStream.close();
                } catch (IOException ex) {
                }
            }
            if (externalCheckerConfigStream != null) {
                try {
                    externalCheckerConfigStream.close();
                } catch (IOException ex) {
                }
            }
        }
        return map;
    }

    /**
     * Returns a fully initiated structure checker based on the type specified by the id.
     * The type specifications are in the configuration files, like
     * <code>
     * &lt;checker id="&lt;id&gt;"
     *              class="&lt;path.classname&gt;" /&gt;
     * </code>
     * @param checkerConfigurationId the checkerConfigurationId specifying uniquely the checker in the configuration file
     * @param parameters the parameters as key-value pairs to be used in the constructor
     * @return the StructureChecker instance constructed with the given configurationId and parameters
     */
    public StructureChecker getChecker(final String checkerConfigurationId,
                                       final Map<String, String> parameters) {
        Class<?> clz = null;
        StructureChecker checker = null;
        try {
            // With an empty map, the class name is CHECKER_PACKAGE_PREFIX followed by a dot and the
            // id. With a non-empty map, an unknown id gives null here.
            clz = map.isEmpty() ? Class.forName(CHECKER_PACKAGE_PREFIX + "." + checkerConfigurationId) :
                  map.get(checkerConfigurationId);
        } catch (ClassNotFoundException e) {
            clz = null;
        }
        if (clz != null) {
            final Constructor<?>[] cns = clz.getConstructors();
            boolean invoked = false;
            for (final Constructor<?> cn : cns) {
                checker = null;
                // A no-arg constructor is used only when parameters is empty. A single-argument
                // constructor, given the map, is used only when it is not. parameters must be
                // non-null. The first constructor that builds successfully wins. Construction
                // failures are swallowed, and the next constructor is tried.
                if (parameters.isEmpty() && cn.getParameterTypes().length == 0) {
                    try {
                        checker = (StructureChecker) cn.newInstance((Object[]) null);
                    } catch (IllegalArgumentException e) {
                        checker = null;
                    } catch (InstantiationException e) {
                        checker = null;
                    } catch (IllegalAccessException e) {
                        checker = null;
                    } catch (InvocationTargetException e) {
                        checker = null;
                    }
                } else if (!parameters.isEmpty() && cn.getParameterTypes().length == 1) {
                    try {
                        checker = (StructureChecker) cn.newInstance(parameters);
                    } catch (IllegalArgumentException e) {
                        checker = null;
                    } catch (InstantiationException e) {
                        checker = null;
                    } catch (IllegalAccessException e) {
                        checker = null;
                    } catch (InvocationTargetException e) {
                        checker = null;
                    }
                }
                if (checker != null) {
                    // Override keys are the configuration id plus a suffix. For example, id "foo"
                    // reads "foo.name", "foo.help", "foo.icon" and so on from the properties
                    // loaded out of external bundles.
                    if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(checkerConfigurationId + ".name")) {
                        checker.getDescriptor().setName(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(checkerConfigurationId + ".name"));
                    }
                    if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(checkerConfigurationId + ".localMenuName")) {
                        checker.getDescriptor().setLocalMenuName(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(checkerConfigurationId + ".localMenuName"));
                    }
                    if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(checkerConfigurationId + ".help")) {
                        checker.getDescriptor().setHelpText(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(checkerConfigurationId + ".help"));
                    }
                    if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(checkerConfigurationId + ".noErrorMessage")) {
                        checker.getDescriptor().setNoErrorMessage(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(checkerConfigurationId + ".noErrorMessage"));
                    }
                    if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(checkerConfigurationId + ".oneErrorMessage")) {
                        checker.getDescriptor().setOneErrorMessage(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(checkerConfigurationId + ".oneErrorMessage"));
                    }
                    if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(checkerConfigurationId + ".moreErrorMessage")) {
                        checker.getDescriptor().setMoreErrorMessage(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(checkerConfigurationId + ".moreErrorMessage"));
                    }
                    if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(checkerConfigurationId + ".description")) {
                        checker.getDescriptor().setDescription(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(checkerConfigurationId + ".description"));
                    }
                    if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(checkerConfigurationId + ".icon")) {
                        final String iconName = EXTERNAL_OVERRIDE_PROPERTIES.getProperty(checkerConfigurationId + ".icon");
                        // The icon is set only when the value is non-empty and resolves as a
                        // resource relative to this class. Otherwise the checker keeps its own
                        // icon.
                        if (!"".equals(iconName)) {
                            URL imgURL = this.getClass().getResource(iconName);
                            if (imgURL != null) {
                                checker.getDescriptor().setIconPath(iconName);
                            }
                        }
                    }
                    invoked = true;
                    break;
                }
            }
            if (!invoked) {
                checker = null;
            }
        } else {
            checker = null;
        }

        // Never returns null. An unknown id, an unloadable class or a failed construction all
        // yield an InvalidChecker.
        return (checker != null) ? checker
                                  :
               new InvalidChecker("Checker defined by \"" + checkerConfigurationId + "\" can not have parameters!");
    }

    /**
     * Gets the input stream for the user-defined checker configuration file.
     * If the file does not exist or can not be read, null is returned
     * See also {@link DotfileUtil#getDotFile(String)}
     * @return the input stream if the file can be read, null otherwise
     */
    private static InputStream getExternalStream() {
        InputStream externalCheckerConfigStream = null;
        try {
            // The caller, getMap, owns and closes this stream. null means no user-defined
            // configuration.
            externalCheckerConfigStream = new FileInputStream(DotfileUtil.getDotFile(USER_DEFINED_CHECKERCONFIG_XML));
        } catch (FileNotFoundException e) {
            externalCheckerConfigStream = null;
        }
        return externalCheckerConfigStream;
    }

    /**
     * Returns the list of StructureChecker instances whose isAvailable()
     * call returns true.
     */
    public List<StructureChecker> getAvailableCheckers() {
        // Each call builds fresh checker instances.
        List<StructureChecker> checkers = new ArrayList<StructureChecker>();

        for (String id : map.keySet()) {
            // An empty parameter map means only checkers with a public no-arg constructor can be
            // built here. The others come back as InvalidChecker and are kept only if it reports
            // itself available.
            StructureChecker checker = getChecker(id, Collections.EMPTY_MAP);
            if (checker.isAvailable()) {
                checkers.add(checker);
            }
        }
        return checkers;
    }

    /**
     * Inner class for parsing the configuration lists.
     */
    private static final class CheckerFactoryHandler extends DefaultHandler {

        Map<String, Class<StructureChecker>> map;
        Properties properties;
        /**
         * Selects where bundle files are read from: the dot file directory when true, the
         * classpath otherwise.
         */
        final boolean isExternal;

        public CheckerFactoryHandler(final Map<String, Class<StructureChecker>> aMap) {
            // The internal handler gets no properties, so bundle elements in the internal
            // configuration are ignored.
            this(aMap, null, false);
        }

        public CheckerFactoryHandler(final Map<String, Class<StructureChecker>> aMap, final Properties props, final boolean isExt) {
            this.map = aMap;
            this.properties = props;
            this.isExternal = isExt;
        }

        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
            // A bundle's "base" attribute names a properties file. Keys it loads overwrite
            // same-named keys from earlier bundles.
            if ("bundle".equals(qName) && properties != null) {
                InputStream inStream = null;
                try {
                    inStream = (isExternal) ? DotfileUtil.open(attributes.getValue("base")) 
                                            : 
                                            getClass().getResourceAsStream(attributes.getValue("base"));
                    // A bundle that cannot be read is skipped, and parsing continues.
                    properties.load(inStream);
                } catch (IOException e) {
                   //nothing happens if this fails
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            inStream = null;
                        }
                    }
                }
            } else if ("checker".equals(qName)) {
                final String path = attributes.getValue("jar");
                ClassLoader loader = getClass().getClassLoader();
                // A non-empty "jar" attribute names either a readable local file or a URL string.
                // Each checker element gets its own class loader, whose parent is this class's
                // loader.
                if (path != null && !"".equals(path)) {
                    URL url = null;
                    try {
                        File file = new File(path);
                        if (file != null && file.canRead() && file.isFile()) {
                            url = file.toURI().toURL();
                        } else {
                            url = new URL(path);
                        }
                        loader = URLClassLoader.newInstance(new URL[] {url}, getClass().getClassLoader());
                    } catch (MalformedURLException e) {
                        // A malformed URL keeps the default loader, so the class must then be on
                        // the normal classpath.
                        Logger.getLogger(getClass().getName()).log(Level.INFO,
                                              "Can not get URL for file, falling back to default classloader.", e);
                        //fall back to default class loader, if the path is an incorrect URL
                    }
                }
                try {
                    // initialize=false defers the checker class's static initialization until a
                    // constructor is first invoked. A repeated id replaces the earlier entry. A
                    // missing class leaves that id out of the map.
                    map.put(attributes.getValue("id"), (Class<StructureChecker>) Class.forName(attributes.getValue("class"),
                                                                               false,
                                                                               loader));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Discards the previous defaultcheckerconfig.xml's content (including external checkers) and reloads them.
     */
    public static void reloadDefaultMap() {
        // The map stays the same object so that existing default factories see the new content.
        // Between this clear and the refill below, it is empty.
        DEFAULT_MAP.clear();
        // EXTERNAL_OVERRIDE_PROPERTIES is not cleared, so keys from earlier loads remain unless a
        // bundle overwrites them.
        final Map<String, Class<StructureChecker>> tmp = getMap(StructureCheckerFactory.class
                .getResourceAsStream(DEFAULT_CONFIGURATION_PATH), getExternalStream(), EXTERNAL_OVERRIDE_PROPERTIES);
        for (String key : tmp.keySet()) {
            DEFAULT_MAP.put(key, tmp.get(key));
        }
    }

    /**
     * Returns a cached instance of the factory created with the default constructor.
     */
    public static StructureCheckerFactory getInstance() {
        // All default-constructed factories share DEFAULT_MAP, so caching one mainly saves object
        // creation.
        if (FACTORY_CACHE.containsKey(DEFAULT)) {
            return FACTORY_CACHE.get(DEFAULT);
        } else {
            StructureCheckerFactory r = new StructureCheckerFactory();
            FACTORY_CACHE.put(DEFAULT, r);
            return r;
        }
    }

    /**
     * Returns a (potentially cached) StructureCheckerFactory instance,
     * cached under the key <code>path + "|" + externalPath</code>.
     *
     * @param path the resource path to the default configuration file.
     * @param externalPath the path to the external configuration file.
     */
    public static StructureCheckerFactory getInstance(final String path, final String externalPath) {
        // A null argument becomes the text "null" in the key. For example, ("/a.xml", null) is
        // cached as "/a.xml|null".
        final String factoryId = path + "|" + externalPath;
        if (FACTORY_CACHE.containsKey(factoryId)) {
            return FACTORY_CACHE.get(factoryId);
        } else {
            final StructureCheckerFactory r = new StructureCheckerFactory(path, externalPath);
            FACTORY_CACHE.put(factoryId, r);
            return r;
        }
    }
}
