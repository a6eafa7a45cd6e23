/*
 * Holds sets of checker and fixer IDs and creates instances of them on request through reflection.
 * A Builder reads XML configurations and registers each described class in the shared
 * CheckerFixerCache at once. It also collects the IDs, the override properties and a bundle path,
 * which build copies into a new factory. createChecker and createFixer resolve the class for an ID
 * and pick a constructor, then overwrite descriptor texts with override properties keyed by that
 * ID. The default instance is assembled from a bundled configuration plus either an external
 * configuration or older user files, and it can be reloaded in place.
 */
package beldetia.structurechecker.factory;

import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.fixers.StructureFixer;
import beldetia.structurechecker.StructureCheckerLogger;
import beldetia.util.DotfileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public final class CheckerFixerFactory {

    /**
     * ConfigurationUtils reads this system property outside applets, and it takes precedence over
     * the UserSettings value there.
     */
    public static final String EXTERNAL_CHECKER_CONFIGURATION_PATH_PROPERTY_KEY =
            "beldetia.structurechecker.factory.ExternalCheckerFixerConfiguration";

    public final static String DEFAULT = "default";

    /**
     * May include IDs whose classes failed to load, since the Builder records an ID before the
     * cache tries its class.
     */
    private final Set<String> checkerIdentifiers = new HashSet<>();
    private final Set<String> fixerIdentifiers = new HashSet<>();

    /**
     * Used only while the cache holds no checkers.
     */
    private static final String CHECKER_PACKAGE_PREFIX = "beldetia.checkers.";
    public static final String USER_DEFINED_CHECKERCONFIG_XML = "externalcheckersfixers.xml";
    
    /**
     * These two dotfiles are read only when no external configuration URI is found.
     */
    private static final String OLD_USER_DEFINED_CHECKERCONFIG_XML = "userdefinedcheckers.xml";
    private static final String OLD_USER_DEFINED_FIXERCONFIG_XML = "fixerfactoryconfig.xml";
    
    public static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/structurechecker/factory/resource/defaultconfiguration.xml";

    /**
     * Keys have the form ID.field, e.g. Foo.name or Foo.help.
     */
    private final Properties overrideProperties = new Properties();
    private String bundlePath;

    private static CheckerFixerFactory defaultInstance;

    {
        // Builder.build overwrites this through setBundlePath, even with null when no
        // configuration gave a path.
        bundlePath = "checkerfixer.properties";
    }

    protected CheckerFixerFactory() {
    }

    /**
     * Builds the default instance on the first call. Later calls return that same object, which
     * reloadDefaultInstance updates in place.
     */
    public static CheckerFixerFactory getInstance() {
        if(defaultInstance == null) {
            reloadDefaultInstance();
        }
        return defaultInstance;
    }

    /**
     * The bundled configuration is read first, so its properties come first in the list, and later
     * configurations win on shared keys.
     */
    public static void reloadDefaultInstance() {
        final Builder builder = new Builder();
        builder.add(CheckerFixerFactory.class.getResourceAsStream(DEFAULT_CONFIGURATION_PATH));
        
        try {
            //first try to read the external config file based on the defined property..
            final URI externalURI = getExternalURI();
            if (externalURI != null) {
                builder.add(externalURI.toURL());
            } else {
                //if there is none, look for the old user defined config xml files
                //if they exist, read them.
                if (DotfileUtil.getDotFile(OLD_USER_DEFINED_CHECKERCONFIG_XML).exists()) {
                    builder.add(DotfileUtil.open(OLD_USER_DEFINED_CHECKERCONFIG_XML));
                }
                if (DotfileUtil.getDotFile(OLD_USER_DEFINED_FIXERCONFIG_XML).exists()) {
                    builder.add(DotfileUtil.open(OLD_USER_DEFINED_FIXERCONFIG_XML));
                }
            }
        } catch(IOException e) {
            // Whatever was added before the failure, at least the bundled configuration, is still
            // built.
            StructureCheckerLogger.getLogger().log(Level.WARNING,
                    "Can not load user defined checkers and fixers.", e);
        }
        CheckerFixerFactory factory = builder.build();
        // After the first build, only the identifier sets are copied into the existing object, so
        // holders of the old reference see the new IDs. That object keeps its previous override
        // properties and bundle path.
        if(defaultInstance == null) {
            defaultInstance = factory;
        } else {
            defaultInstance.checkerIdentifiers.clear();
            defaultInstance.fixerIdentifiers.clear();
            defaultInstance.checkerIdentifiers.addAll(factory.checkerIdentifiers);
            defaultInstance.fixerIdentifiers.addAll(factory.fixerIdentifiers);
        }
    }
    
    /**
     * Uses reflection to instantiate UserSettings and retrieve the external checker configuration URI.
     *
     * @return the external configuration file pointed to by the external configuration file path
     * property, or null if it can not be determined.
     */
    protected static URI getExternalURI() {
        // Every reflection failure, and any IOException while resolving the configured path, ends
        // in null. The caller then falls back to the old user files.
        try {
            //if UserSettings is in the classpath,
            //get the checkerfixer configuration uri by reflection
            Class userSettingsClass = null;
            try {
                userSettingsClass = Class.forName("beldetia.marvin.common.UserSettings");
            } catch (ClassNotFoundException e) {
                return null;
            }
            Constructor userSettingsConstructor = null;
            try {
                userSettingsConstructor = userSettingsClass.getConstructor();
            } catch (NoSuchMethodException ex) {
                return null;
            }
            
            Object userSettings = null;
            try {
                userSettings = userSettingsConstructor.newInstance();
            } catch (IllegalArgumentException ex) {
                return null;
            } catch (InstantiationException ex) {
                return null;
            } catch (IllegalAccessException ex) {
                return null;
            } catch (InvocationTargetException ex) {
                return null;
            }
            
            URI externalConfigURI = ConfigurationUtils.getExternalCheckerConfigurationURI(userSettings);
            return externalConfigURI;
        } catch (SecurityException ex) {
            return null;
        } catch (IllegalArgumentException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * createChecker returns an InvalidChecker rather than null, so every ID reaches the
     * isAvailable filter. The order follows the HashSet and is unspecified.
     */
    public List<StructureChecker> getAvailableCheckers() {
        List<StructureChecker> checkers = new ArrayList<StructureChecker>();
        for(String id : checkerIdentifiers) {
            StructureChecker checker = createChecker(id,Collections.<String, String>emptyMap());
            if(checker.isAvailable()) {
                checkers.add(checker);
            }
        }
        return checkers;
    }

    /**
     * A fixer ID with no cached class, or with no working no-argument constructor, gives null and
     * is left out.
     */
    public List<StructureFixer> getAvailableFixers() {
        List<StructureFixer> fixers = new ArrayList<StructureFixer>();
        for(String id : fixerIdentifiers) {
            StructureFixer fixer = createFixer(id);
            if(fixer != null) {
                fixers.add(fixer);
            }
        }
        return fixers;
    }

    /**
     * Never returns null. An InvalidChecker with a message stands for a missing class or for the
     * case where no constructor succeeds.
     */
    @SuppressWarnings("unchecked")
    public StructureChecker createChecker(String checkerId, Map<String, String> params) {
        Class<?> checkerClass = null;
        CheckerFixerCache cache = CheckerFixerCache.getInstance();
        try {
            // Once any checker is registered, lookup uses only the cache. Before that, the ID is
            // taken as a simple class name under the beldetia.checkers package, e.g. an ID Foo
            // loads beldetia.checkers.Foo.
            checkerClass = cache.hasCheckers() ? cache.getCheckerClass(checkerId) : 
                                                 Class.forName(CHECKER_PACKAGE_PREFIX + checkerId);
        } catch(ClassNotFoundException e) {
            checkerClass = null;
        }
        if(checkerClass == null) {
            StructureCheckerLogger.getLogger().log(Level.WARNING,
                    "Checker defined by \"" + checkerId + "\" does not exist!");
            return new InvalidChecker("Checker defined by \"" + checkerId + "\" does not exist!");
        }

        // Empty params select the no-argument constructor. Non-empty params select any
        // one-argument constructor and pass it the map. If that parameter cannot take a Map, the
        // IllegalArgumentException is swallowed and the next constructor is tried. The first
        // success in getConstructors order wins.
        for(Constructor constructor : checkerClass.getConstructors()) {
            StructureChecker checker = null;
            if(params.isEmpty() && constructor.getParameterTypes().length == 0) {
                try {
                    checker = (StructureChecker) constructor.newInstance((Object[]) null);
                } catch(IllegalArgumentException ex) {
                    checker = null;
                } catch(InstantiationException ex) {
                    checker = null;
                } catch(IllegalAccessException ex) {
                    checker = null;
                } catch(InvocationTargetException ex) {
                    checker = null;
                }
            } else if(!params.isEmpty() && constructor.getParameterTypes().length == 1) {
                try {
                    checker = (StructureChecker) constructor.newInstance(params);
                } catch(IllegalArgumentException ex) {
                    checker = null;
                } catch(InstantiationException ex) {
                    checker = null;
                } catch(IllegalAccessException ex) {
                    checker = null;
                } catch(InvocationTargetException ex) {
                    checker = null;
                }
            }
            // These values are set after construction, so they replace whatever the constructor
            // set.
            if(checker != null) {
                checker.getDescriptor().setIdentifier(checkerId);

                // The cache lookup may find no descriptor for this ID. A class found by the
                // package-prefix fallback has none here.
                if (cache.getCheckerDescriptor(checkerId) != null && cache.getCheckerDescriptor(checkerId).getEditorClassName() != null && !cache.getCheckerDescriptor(checkerId).getEditorClassName().isEmpty()) {
                    checker.getDescriptor().setEditorClassName(cache.getCheckerDescriptor(checkerId).getEditorClassName());
                }
                // Example: ID Foo with Foo.name=Bar renames the checker to Bar. A missing key
                // keeps the constructor's value.
                if (overrideProperties.containsKey(checkerId + ".name")) {
                    checker.getDescriptor().setName(overrideProperties.getProperty(checkerId + ".name"));
                }
                if (overrideProperties.containsKey(checkerId + ".localMenuName")) {
                    checker.getDescriptor().setLocalMenuName(overrideProperties.getProperty(checkerId + ".localMenuName"));
                }
                if (overrideProperties.containsKey(checkerId + ".help")) {
                    checker.getDescriptor().setHelpText(overrideProperties.getProperty(checkerId + ".help"));
                }
                if (overrideProperties.containsKey(checkerId + ".noErrorMessage")) {
                    checker.getDescriptor().setNoErrorMessage(overrideProperties.getProperty(checkerId + ".noErrorMessage"));
                }
                if (overrideProperties.containsKey(checkerId + ".oneErrorMessage")) {
                    checker.getDescriptor().setOneErrorMessage(overrideProperties.getProperty(checkerId + ".oneErrorMessage"));
                }
                if (overrideProperties.containsKey(checkerId + ".moreErrorMessage")) {
                    checker.getDescriptor().setMoreErrorMessage(overrideProperties.getProperty(checkerId + ".moreErrorMessage"));
                }
                if (overrideProperties.containsKey(checkerId + ".description")) {
                    checker.getDescriptor().setDescription(overrideProperties.getProperty(checkerId + ".description"));
                }
                // An empty path, or one getResource cannot find, leaves the icon unchanged. A path
                // without a leading slash resolves against this class's package.
                if (overrideProperties.containsKey(checkerId + ".icon")) {
                    String iconPath = overrideProperties.getProperty(checkerId + ".icon");
                    if (!"".equals(iconPath)) {
                        URL imgURL = getClass().getResource(iconPath);
                        if (imgURL != null) {
                            checker.getDescriptor().setIconPath(iconPath);
                        }
                    }
                }
                return checker;
            }
        }
        // Reached when no constructor fits the params shape or every fitting one throws, e.g.
        // params are given but only a no-argument constructor exists.
        StructureCheckerLogger.getLogger().log(Level.WARNING,
                "Checker defined by \"" + checkerId + "\" can not be loaded!");
        return new InvalidChecker("Checker defined by \"" + checkerId + "\" can not be loaded!");
    }

    @SuppressWarnings("unchecked")
    public StructureFixer createFixer(String fixerId) {
        // Fixers come only from the cache, with no package-prefix lookup.
        Class<StructureFixer> fixerClass = CheckerFixerCache.getInstance().getFixerClass(fixerId);
        if(fixerClass == null) {
            return null;
        }

        // Only no-argument constructors are tried, and the others are skipped.
        for(Constructor constructor : fixerClass.getConstructors()) {
            StructureFixer fixer = null;
            if(constructor.getParameterTypes().length == 0) {
                try {
                    fixer = (StructureFixer) constructor.newInstance((Object[]) null);
                } catch(IllegalArgumentException ex) {
                    fixer = null;
                } catch(InstantiationException ex) {
                    fixer = null;
                } catch(IllegalAccessException ex) {
                    fixer = null;
                } catch(InvocationTargetException ex) {
                    fixer = null;
                }
                if(fixer != null) {
                    fixer.getDescriptor().setIdentifier(fixerId);

                    // Only the name and description overrides apply to fixers.
                    if (overrideProperties.containsKey(fixerId + ".name")) {
                        fixer.getDescriptor().setName(overrideProperties.getProperty(fixerId + ".name"));
                    }
                    if (overrideProperties.containsKey(fixerId + ".description")) {
                        fixer.getDescriptor().setDescription(overrideProperties.getProperty(fixerId + ".description"));
                    }
                    return fixer;
                }
            }
        }
        StructureCheckerLogger.getLogger().log(Level.WARNING,
                "Fixer defined by \"" + fixerId + "\" can not be loaded!");
        return null;
    }

    /**
     * Descriptors come from the shared cache. An ID whose class failed to load has none there, so
     * its list entry is null.
     */
    public void writeConfiguration(OutputStream outputstream) {
        Writer writer = new XMLWriter();

        List<CheckerClassDescriptor> checkers = new ArrayList<CheckerClassDescriptor>();
        for(String checker : checkerIdentifiers) {
            checkers.add(CheckerFixerCache.getInstance().getCheckerDescriptor(checker));
        }

        List<FixerClassDescriptor> fixers = new ArrayList<FixerClassDescriptor>();
        for(String fixer : fixerIdentifiers) {
            fixers.add(CheckerFixerCache.getInstance().getFixerDescriptor(fixer));
        }

        writer.write(checkers, fixers, bundlePath, outputstream);
    }

    private void addCheckerIdentifiers(Set<String> identifiers) {
        checkerIdentifiers.addAll(identifiers);
    }

    private void addFixerIdentifiers(Set<String> identifiers) {
        fixerIdentifiers.addAll(identifiers);
    }

    private void addOverrideProperties(Map<Object, Object> properties) {
        overrideProperties.putAll(properties);
    }

    public void setBundlePath(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    /**
     * Loading registers descriptors in the shared cache immediately, not at build time, so even a
     * Builder that is never built changes what createChecker and createFixer can find.
     */
    public static class Builder {
        /**
         * Kept in the order added. build applies them in that order, so a later Properties
         * replaces earlier values for the same key.
         */
        private final List<Properties> propertiesList;
        private final Set<String> checkerIds;
        private final Set<String> fixerIds;
        private String bundlePath;

        public Builder() {
            propertiesList = new ArrayList<Properties>();
            checkerIds = new HashSet<String>();
            fixerIds = new HashSet<String>();
        }

        /**
         * An IOException from opening the stream reaches the caller.
         */
        public void add(URL url) throws IOException {
            add(url.openStream());
        }

        public void add(InputStream inputStream) {
            read(inputStream);
        }

        public void add(Properties properties) {
            propertiesList.add(properties);
        }

        /**
         * The reader fills both lists and the properties, and returns a bundle path. A non-null
         * path replaces any from an earlier read, so the last configuration naming one wins. Empty
         * properties are not stored.
         */
        private void read(InputStream inputstream) {
            Reader reader = new XMLReader();
            List<CheckerClassDescriptor> checkers = new ArrayList<CheckerClassDescriptor>();
            List<FixerClassDescriptor> fixers = new ArrayList<FixerClassDescriptor>();
            Properties properties = new Properties();

            String path = reader.read(inputstream, checkers, fixers, properties);

            if(path != null) {
                bundlePath = path;
            }
            if(!properties.isEmpty()) {
                add(properties);
            }
            for(CheckerClassDescriptor descriptor : checkers) {
                checkerIds.add(descriptor.getID());
            }
            for(FixerClassDescriptor descriptor : fixers) {
                fixerIds.add(descriptor.getID());
            }
            CheckerFixerCache.getInstance().addCheckers(checkers);
            CheckerFixerCache.getInstance().addFixers(fixers);
        }

        /**
         * The ID is recorded even if the cache then fails to load the class.
         */
        public void add(CheckerClassDescriptor descriptor) {
            checkerIds.add(descriptor.getID());
            CheckerFixerCache.getInstance().addChecker(descriptor);
        }

        public void add(FixerClassDescriptor descriptor) {
            fixerIds.add(descriptor.getID());
            CheckerFixerCache.getInstance().addFixer(descriptor);
        }

        /**
         * The other factory's properties go after those already collected, so they win on shared
         * keys.
         */
        public void merge(CheckerFixerFactory other) {
            this.checkerIds.addAll(other.checkerIdentifiers);
            this.fixerIds.addAll(other.fixerIdentifiers);
            this.propertiesList.add(other.overrideProperties);
        }

        /**
         * Each call makes a fresh factory from the current state, so one Builder can be built more
         * than once.
         */
        public CheckerFixerFactory build() {
            CheckerFixerFactory factory = new CheckerFixerFactory();
            factory.addCheckerIdentifiers(checkerIds);
            factory.addFixerIdentifiers(fixerIds);
            factory.setBundlePath(bundlePath);
            for(Properties properties : propertiesList) {
                factory.addOverrideProperties(properties);
            }
            return factory;
        }

    }

    /**
     * A null jar means the class is resolved by the cache's current loader without adding a jar.
     */
    public static abstract class ClassDescriptor {
        protected String id;
        protected String className;
        protected String jar;

        protected ClassDescriptor(String id, String className, String jar) {
            this.id = id;
            this.className = className;
            this.jar = jar;
        }

        public void setID(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }

        public String getClassName() {
            return className;
        }

        public String getJar() {
            return jar;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setJar(String path) {
            this.jar = path;
        }

        @Override
        public String toString() {
            // e.g. [ID: Foo, Jar: null, ClassName: beldetia.checkers.Foo]
            return String.format("[ID: %s, Jar: %s, ClassName: %s]", getID(), getJar(), getClassName());
        }

    }

    public static class CheckerClassDescriptor extends ClassDescriptor {
        /**
         * Copied onto the created checker's descriptor only when non-null and non-empty.
         */
        private String editorClassName;

        public CheckerClassDescriptor() {
            super(null, null, null);
        }
        
        public CheckerClassDescriptor(String id, String className, String jar, String editorClassName) {
            super(id, className, jar);
            this.editorClassName = editorClassName;
        }

        public String getEditorClassName() {
            return editorClassName;
        }
        
        public void setEditorClassName(String editorClassName) {
            this.editorClassName = editorClassName;
        }
    }

    public static class FixerClassDescriptor extends ClassDescriptor {
        public FixerClassDescriptor() {
            super(null, null, null);
        }

        public FixerClassDescriptor(String id, String className, String jar) {
            super(id, className, jar);
        }
    }

}
