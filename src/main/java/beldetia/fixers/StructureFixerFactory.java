package beldetia.fixers;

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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles the molecule correction tools <br>
 *
 * By default the factory reads the built-in configuration file
 * /beldetia/fixers/resource/defaultfixerfactoryconfig.xml, then the fixerfactoryconfig.xml file
 * in the dotfile directory of the current user, if it exists. Then, gives access to the corrector methods.
 */
@PublicAPI
public class StructureFixerFactory {

    public static final String FIXERFACTORYCONFIG_XML = "fixerfactoryconfig.xml";
    private static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/fixers/resource/defaultfixerfactoryconfig.xml";
    private static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/fixers/resource/fixerconfiguration.xsd";


    /**
     * Shared by every factory instance: bundles from any parsed configuration add keys here, and
     * the keys are never removed, not even by reloadDefaults.
     */
    private static final Properties EXTERNAL_OVERRIDE_PROPERTIES = new Properties();
    /**
     * Holds only the ids whose configured priority is not 50; it is global and written by every
     * parse, not only by the default configuration.
     */
    private static final Map<String, Integer> DEFAULT_PRIORITY_MAP = new HashMap<String, Integer>();
    /**
     * Runs during class initialization, after the two fields above, because parsing writes into
     * both of them. This is a mutable HashMap that reloadDefaults refills in place.
     */
    private static final Map<String, Class<StructureFixer>> DEFAULT_MAP =
        getFixerIdFixerClassMap(
        StructureFixerFactory.class.getResourceAsStream(DEFAULT_CONFIGURATION_PATH),
        getExternalStream(), EXTERNAL_OVERRIDE_PROPERTIES);

    private Map<String, Class<StructureFixer>> fixerIdFixerClassMap;

    private boolean initialized = false;
    private final List<StructureFixer> fixers = new ArrayList<StructureFixer>();
    private final Map<String, StructureFixer> fixerIdFixerMap = new HashMap<String, StructureFixer>();

    /**
     * Constructor.
     * Initializes the fixers using the default configuration.
     *
     */
    public StructureFixerFactory() {
        // Shares the static map, so reloadDefaults changes what a factory built this way will
        // instantiate, as long as it has not initialized yet.
        fixerIdFixerClassMap = DEFAULT_MAP;
    }

    /**
     * Constructor.
     * Sets up the structure fixer factory with the given configuration file.
     * Fix data will be read in the specified order
     *
     * @param configurationFilePath   Configuration file name
     */
    public StructureFixerFactory(final String configurationFilePath) {
        this(configurationFilePath, null);
    }

    /**
     * Constructor.
     * Sets up the structure fixer factory with the given configuration file.
     * Fix data will be read in the specified order
     *
     * @param internalConfigurationFilePath   Internal Configuration file name
     * @param externalConfigurationFilePath   External  Configuration file name
     */
    public StructureFixerFactory(final String internalConfigurationFilePath, final String externalConfigurationFilePath) {
        InputStream is = null;
        InputStream ext = null;
        try {
            is = internalConfigurationFilePath != null ? new FileInputStream(internalConfigurationFilePath) : null;
            ext = externalConfigurationFilePath != null ? new FileInputStream(externalConfigurationFilePath) : null;
            fixerIdFixerClassMap = getFixerIdFixerClassMap(is, ext, EXTERNAL_OVERRIDE_PROPERTIES);
        } catch (FileNotFoundException e) {
            // fixerIdFixerClassMap is always null here since the assignment above never ran, so a
            // missing file leaves an empty immutable map and no fixers.
            if (fixerIdFixerClassMap != null) {
                fixerIdFixerClassMap.clear();
            } else {
                fixerIdFixerClassMap = Collections.emptyMap();
            }
        }
    }

    /**
     * Constructor.
     *
     * Sets up the structure fixer factory with the given configuration streams.
     * First processes the internal stream then the external stream
     *
     * @param internalConfigStream   Internal configuration stream
     * @param externalConfigStream   External configuration stream
     */
    public StructureFixerFactory(final InputStream internalConfigStream, final InputStream externalConfigStream) {
        fixerIdFixerClassMap = getFixerIdFixerClassMap(internalConfigStream, externalConfigStream, EXTERNAL_OVERRIDE_PROPERTIES);
    }

    /**
     * Returns the fixer registered with the given id.
     *
     * @param fixerId the id of the fixer
     * @return the fixer, or null if there is no fixer with this id
     */
    public StructureFixer getFixer(final String fixerId) {
        // Lazy: fixers are created on first access, after reload() may have refreshed the
        // defaults.
        if (!initialized) {
            initialize();
        }
        return fixerIdFixerMap.get(fixerId);
    }


    /**
     * @return all fixers of this factory
     */
    public List<StructureFixer> getFixers() {
        if (!initialized) {
            initialize();
        }
        return fixers;
    }

    /**
     * Instantiates the configured fixer classes through their no-argument constructors
     * and applies the overridden names, descriptions and priorities.
     */
    private void initialize() {
        // Set first, so a failing fixer constructor is not retried on the next access.
        initialized = true;
        for (String id : fixerIdFixerClassMap.keySet()) {
            Class<StructureFixer> fixerClass = fixerIdFixerClassMap.get(id);
            for (Constructor<?> constructor : fixerClass.getConstructors()) {

                // Only public constructors are listed, so a class without a public no-argument
                // constructor is skipped silently.
                if (constructor.getParameterTypes().length == 0) {
                    StructureFixer fixer;

                    try {
                        fixer = (StructureFixer) (constructor.newInstance((Object[]) null));
                    } catch (IllegalArgumentException e) {
                        fixer = null;
                    } catch (InstantiationException e) {
                        fixer = null;
                    } catch (IllegalAccessException e) {
                        fixer = null;
                    } catch (InvocationTargetException e) {
                        fixer = null;
                    }
                    if (fixer != null) {
                        // Override keys are the fixer id with a suffix, e.g. "fix1.name" or
                        // "fix1.priority".
                        if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(id + ".name")) {
                            fixer.getDescriptor().setName(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(id + ".name"));
                        }
                        if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(id + ".description")) {
                            fixer.getDescriptor().setDescription(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(id + ".description"));
                        }
                        if (EXTERNAL_OVERRIDE_PROPERTIES.containsKey(id + ".priority")) {
                            try {
                                // A priority override that is not numeric is dropped, and then the
                                // configured default priority is not used either; the class's own
                                // priority stays.
                                int priority = Integer.valueOf(EXTERNAL_OVERRIDE_PROPERTIES.getProperty(id + ".priority"));
                                fixer.getDescriptor().setPriority(priority);
                            } catch (NumberFormatException e) {
                                // ignore
                            }
                        } else if (DEFAULT_PRIORITY_MAP.containsKey(id)) {
                            fixer.getDescriptor().setPriority(DEFAULT_PRIORITY_MAP.get(id));
                        }

                        // Map key order sets the list order; callers sort with
                        // FixerPriorityComparator when priority matters.
                        fixers.add(fixer);
                        fixerIdFixerMap.put(id, fixer);
                    }
                }
            }
        }
    }

    /**
     * Parses the internal and then the external configuration stream into a map of fixer ids to fixer classes.
     * On any read or parse error the returned map holds only the entries of the internal stream, if that stream parsed.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Class<StructureFixer>> getFixerIdFixerClassMap(
            final InputStream internalFixerConfigStream, final InputStream externalFixerConfigStream,
            final Properties externalOverrideProperties) {
        final Map<String, Class<StructureFixer>> map = new HashMap<String, Class<StructureFixer>>();
        final Map<String, Class<StructureFixer>> internalMap = new HashMap<String, Class<StructureFixer>>();
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Keeps the parser from pulling in external entities referenced by a configuration
            // file.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

            final URL schemaURL = StructureFixerFactory.class.getResource(DEFAULT_CONFIGURATION_SCHEMA);
            // When the schema resource is missing, files are parsed without validation.
            if (schemaURL != null) {
                final javax.xml.validation.SchemaFactory sf = javax.xml.validation.SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
                final Schema schema = sf.newSchema(schemaURL);
                try {
                    factory.setSchema(schema);
                } catch (UnsupportedOperationException e) {
                    // the parser does not support schemas, parse without validation
                }
            }
            final SAXParser parser = factory.newSAXParser();
            parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "false");
            if (internalFixerConfigStream != null) {
                // The internal file is parsed first, so a matching id in the external file
                // replaces its class.
                parser.parse(internalFixerConfigStream, new FixerFactoryHandler(map));
                internalMap.putAll(map);
            }
            if (externalFixerConfigStream != null) {
                // Only the external parse gets the properties, so only it loads bundles, and it
                // reads their paths from the dotfile directory.
                parser.parse(externalFixerConfigStream, new FixerFactoryHandler(map, externalOverrideProperties, true));
            }
        } catch (final IOException exception) {
            // Any failure empties the map, then restores the entries of the internal stream if it
            // parsed without error.
            clearData(map);
            map.putAll(internalMap);
        } catch (final SAXException e) {
            clearData(map);
            map.putAll(internalMap);
        } catch (final ParserConfigurationException e) {
            clearData(map);
            map.putAll(internalMap);
        }
        return map;
    }

    private static void clearData(final Map<String, Class<StructureFixer>> map) {
        map.clear();
    }

    /**
     * Gets the user's configuration file from the dotfile directory, in order to allow to
     * override the defined fixers.
     *
     * @return the stream of the file, or null if it does not exist
     */
    private static InputStream getExternalStream() {
        try {
            // Called during static initialization, so a missing dotfile must not throw; only that
            // case is caught.
            return new FileInputStream(DotfileUtil.getDotFile(
                    StructureFixerFactory.FIXERFACTORYCONFIG_XML));
        } catch (final FileNotFoundException e) {
            return null;
        }
    }

    private static class FixerFactoryHandler extends DefaultHandler {

        private final Map<String, Class<StructureFixer>> map;
        private final boolean isExternal; // signals whether the configuration file is a user-defined file
        private final Properties properties;

        public FixerFactoryHandler(final Map<String, Class<StructureFixer>> map) {
            this(map, false);
        }

        public FixerFactoryHandler(final Map<String, Class<StructureFixer>> map, final boolean isExternal) {
            this(map, null, isExternal);
        }

        public FixerFactoryHandler(final Map<String, Class<StructureFixer>> map, final Properties properties, final boolean isExternal) {
            this.map = map;
            this.properties = properties;
            this.isExternal = isExternal;
        }

        @Override
        public void startElement(final String uri,
                final String localName,
                final String qName, final Attributes attributes)
                throws SAXException {
            // When properties is null, bundle elements are ignored.
            if ("bundle".equals(qName) && this.properties != null) {
                InputStream inStream = null;
                try {
                    inStream = isExternal ? DotfileUtil.open(attributes.getValue("base"))
                            : getClass().getResourceAsStream(attributes.getValue("base"));
                    properties.load(inStream);
                } catch (final java.io.IOException e) {
                //ignore
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (java.io.IOException e) {
                            inStream = null;
                        }
                    }
                }
            } else if ("fixer".equals(qName)) {
                try {
                    ClassLoader loader = getClass().getClassLoader();
                    final String path = attributes.getValue("jar");
                    if (path != null && !"".equals(path)) {
                        URL url = null;
                        try {
                            File file = new File(path);
                            if (file == null || !(file.canRead()) || !(file.isFile())) {
                                url = new URL(path);
                            } else {
                                url = file.toURI().toURL();
                            }
                            // Each jar gets its own loader, whose parent is this class's loader.
                            loader = java.net.URLClassLoader.newInstance(
                                    new URL[]{url}, getClass().getClassLoader());
                        } catch (java.net.MalformedURLException e) {
                            Logger.getLogger(getClass().getName()).log(
                                    Level.INFO,
                                    "Can not get URL for file, falling back to default classloader.",
                                    e);
                        }
                    }

                    // Loaded without initialization; the cast is unchecked, so a class that is not
                    // a StructureFixer fails only when initialize() casts its instance.
                    map.put(attributes.getValue("id"),
                            (Class<StructureFixer>) Class.forName(
                            attributes.getValue("class"), false, loader)
                            );

                    final String priority = attributes.getValue("priority");
                    // A missing, "normal" or "default" priority adds no entry, so an earlier entry
                    // for the same id remains.
                    if (priority != null && !"normal".equalsIgnoreCase(priority) && !"default".equalsIgnoreCase(priority)) {
                        int priorityNum = 50;
                        if ("lowest".equalsIgnoreCase(priority)) {
                            // MIN_VALUE + 1 keeps "lowest" one above the minimum; Integer.compare
                            // orders it correctly in either case.
                            priorityNum = Integer.MIN_VALUE + 1;
                        } else if ("low".equalsIgnoreCase(priority)) {
                            priorityNum = 25;
                        } else if ("high".equalsIgnoreCase(priority)) {
                            priorityNum = 75;
                        } else if ("highest".equalsIgnoreCase(priority)) {
                            priorityNum = Integer.MAX_VALUE;
                        } else {
                            // An unparsable value stays 50 and so is dropped below.
                            try {
                                priorityNum = Integer.parseInt(priority);
                            } catch (NumberFormatException e) {
                                // ignore
                            }
                        }
                        // 50 is the normal priority, so it is not stored and an earlier entry for
                        // the id remains.
                        if (priorityNum != 50) {
                            DEFAULT_PRIORITY_MAP.put(attributes.getValue("id"), priorityNum);
                        }
                    }

                } catch (final ClassNotFoundException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Reloads the global defaults from the default configuration file and the user's external override file,
     * and makes the factory re-create its fixers on the next access.
     */
    public void reload() {
        // This refreshes only the shared defaults; a factory built from explicit files or streams
        // rebuilds from its own class map.
        reloadDefaults();
        fixers.clear();
        fixerIdFixerMap.clear();
        initialized = false;
    }

    /**
     * Forces the factory to purge its currently loaded DEFAULT data, and re-initialize from the current
     * default configuration file and the user's external override file, ie. everything at once.
     */
    public static void reloadDefaults() {
        // Cleared before parsing, because the parse refills it.
        DEFAULT_PRIORITY_MAP.clear();
        Map<String, Class<StructureFixer>> map =
                getFixerIdFixerClassMap(
                StructureFixerFactory.class.getResourceAsStream(DEFAULT_CONFIGURATION_PATH),
                getExternalStream(), EXTERNAL_OVERRIDE_PROPERTIES);
        // Filled in place, not replaced, since the field is final and factories built with the
        // no-argument constructor share it.
        DEFAULT_MAP.clear();
        for (String key : map.keySet()) {
            DEFAULT_MAP.put(key, map.get(key));
        }
    }
}
