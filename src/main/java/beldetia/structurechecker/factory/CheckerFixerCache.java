/*
 * Keeps the checker and fixer classes loaded from descriptors, keyed by ID, together with the
 * descriptors themselves, in one shared object. The Builder in the factory feeds descriptors in
 * through addChecker and addFixer. The factory later looks classes up by ID to instantiate them,
 * and looks descriptors up to read editor names or to write configuration. A descriptor that names
 * a jar extends a chained class loader before its class is resolved. Jars therefore pile up across
 * calls, and no entry is ever removed.
 */
package beldetia.structurechecker.factory;

import beldetia.checkers.StructureChecker;
import beldetia.fixers.StructureFixer;
import beldetia.structurechecker.StructureCheckerLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

class CheckerFixerCache {
    /**
     * This single shared instance is never replaced or cleared, so registrations outlive factory
     * reloads.
     */
    private static final CheckerFixerCache instance = new CheckerFixerCache();

    /**
     * An ID's entries in both maps are written together, and only when its class resolves. A
     * repeated ID replaces the earlier entries.
     */
    private final Map<String, Class<StructureChecker>> checkersByID = new HashMap<>();
    private final Map<String, Class<StructureFixer>> fixersByID = new HashMap<>();
    
    private final Map<String, CheckerFixerFactory.CheckerClassDescriptor> checkerDescriptors = new HashMap<>();
    private final Map<String, CheckerFixerFactory.FixerClassDescriptor> fixerDescriptors = new HashMap<>();

    /**
     * Starts as this class's loader. Each jar replaces it with a child URLClassLoader whose parent
     * is the previous loader, so later lookups also see all earlier jars.
     */
    private ClassLoader loader = getClass().getClassLoader();

    private CheckerFixerCache() {
    }
    
    static CheckerFixerCache getInstance() {
        return instance;
    }

    Class<StructureChecker> getCheckerClass(String identifier) {
        return checkersByID.get(identifier);
    }

    Class<StructureFixer> getFixerClass(String identifier) {
        return fixersByID.get(identifier);
    }
    
    CheckerFixerFactory.CheckerClassDescriptor getCheckerDescriptor(String identifier) {
        return checkerDescriptors.get(identifier);
    }
    
    CheckerFixerFactory.FixerClassDescriptor getFixerDescriptor(String identifier){
        return fixerDescriptors.get(identifier);
    }

    void addCheckers(List<CheckerFixerFactory.CheckerClassDescriptor> checkers) {
        for(CheckerFixerFactory.CheckerClassDescriptor checker : checkers) {
            addChecker(checker);
        }
    }

    /**
     * The jar is added before the lookup. Passing false means static initializers do not run yet.
     * On ClassNotFoundException the failure is logged and neither map changes.
     */
    void addChecker(CheckerFixerFactory.CheckerClassDescriptor descriptor) {
        if(descriptor.getJar() != null) {
            updateClassLoader(descriptor.getJar());
        }

        Class<StructureChecker> checkerClass = null;
        try {
            checkerClass = 
                    (Class<StructureChecker>)Class.
                    forName(descriptor.getClassName(), false, loader);
        } catch(ClassNotFoundException e) {
            StructureCheckerLogger.getLogger().log(Level.SEVERE,
                    "Can not load checker by ID: " + descriptor.getID(), e);
        }
        if(checkerClass != null) {
            checkersByID.put(descriptor.getID(), checkerClass);
            checkerDescriptors.put(descriptor.getID(), descriptor);
        }
    }

    void addFixers(List<CheckerFixerFactory.FixerClassDescriptor> fixers) {
        for(CheckerFixerFactory.FixerClassDescriptor fixer : fixers) {
            addFixer(fixer);
        }
    }

    void addFixer(CheckerFixerFactory.FixerClassDescriptor descriptor) {
        if(descriptor.getJar() != null) {
            updateClassLoader(descriptor.getJar());
        }

        Class<StructureFixer> fixerClass = null;
        try {
            fixerClass = 
                    (Class<StructureFixer>)Class.
                    forName(descriptor.getClassName(), false, loader);
        } catch(ClassNotFoundException e) {
            StructureCheckerLogger.getLogger().log(Level.SEVERE,
                    "Can not load fixer by ID: " + descriptor.getID(), e);
        }
        if(fixerClass != null) {
            fixersByID.put(descriptor.getID(), fixerClass);
            fixerDescriptors.put(descriptor.getID(), descriptor);
        }
    }

    /**
     * Once this is true, createChecker stops using the package-prefix lookup.
     */
    boolean hasCheckers() {
        return !checkersByID.isEmpty();
    }
    
    boolean hasFixers() {
        return !fixersByID.isEmpty();
    }

    /**
     * A readable regular file becomes a file URL, and anything else is parsed as a URL. If parsing
     * fails, the warning is logged and the loader stays as it was, so the class is then looked up
     * without that jar.
     */
    private ClassLoader updateClassLoader(String path) {
        URL url = null;
        try {
            File file = new File(path);
            if(file != null && file.canRead() && file.isFile()) {
                url = file.toURI().toURL();
            } else {
                url = new URL(path);
            }
            loader = URLClassLoader.newInstance(new URL[]{url}, loader);
        } catch(MalformedURLException e) {
            StructureCheckerLogger.getLogger().log(Level.WARNING,
                    "Can not get URL for file, falling back to default classloader, faulty URL:" + path, e);
        }
        return loader;
    }

}
