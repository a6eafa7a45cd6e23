/*
 * Loads and caches UI configuration objects (modules, action sets and action UI configurations)
 * that are read as class path resources, through one shared instance. Each lookup resolves the
 * resource name against the given class's package and tries a Java-serialized copy with a ".ser"
 * suffix. If there is none, it parses the resource with ObjectParser and stores the result under
 * the resolved name. The public lookups return clones or fresh configurations loaded from a cloned
 * module. All map access goes through synchronized methods, and clear resets the maps and rereads
 * the two system property switches.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.parser.ObjectParser;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

final class ConfigurationRegistry {

    private static final Logger LOG =
            LoggerFactory.getLogger(ConfigurationRegistry.class.getName());
 
    private static final ConfigurationRegistry INSTANCE =
            new ConfigurationRegistry();
    
    
    private Map<String, Module> modules;
    private Map<String, ActionSet> actions;
    private Map<String, Configuration> configurations;
    private Map<String, GUIRegistry> registries;
    
    private boolean disableSerialization;
    private boolean debug;
      
    public static ConfigurationRegistry getInstance() {
        return INSTANCE;
    }
    
    /**
     * Package-private, so within the package further instances with their own caches can be
     * created besides INSTANCE.
     */
    ConfigurationRegistry() {
        clear();
    }
    
    /**
     * A registry is taken from the registries map or a serialized copy, or else built from the
     * action UI configuration of the same names, and the caller always gets a clone. Any failure,
     * checked or not, is rethrown unchanged through sneakyThrow.
     */
    public synchronized GUIRegistry getRegistry(Class<?> clazz, String resource)
    throws ConfigurationException {
        try {
            String name = resolveName(clazz, resource);
            ClassLoader loader = clazz != null ? clazz.getClassLoader() : null;
            GUIRegistry result = registries.get(name);
            if (result == null) {
                result = (GUIRegistry) readSerializedObject(loader, name + ".ser");
                if (result == null) {
                    Configuration config = getActionUI(clazz, resource);
                    result = new DefaultGUIRegistry(config.getID());
                    config.configure(result);
                }
            }
            return result.clone();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }  
    
    /**
     * Gets the module configuration and loads the given action set into it, if any.
     * @param clazz        the resource root
     * @param resource     the resource id
     * @param actionsResource  the action set resource id, may be null
     * @return the module configuration
     * @throws beldetia.marvin.uif.module.ConfigurationException  
     */
    public synchronized ModuleConfiguration getConfiguration(Class<?> clazz, String resource, String actionsResource)
    throws ConfigurationException {
        // The cast relies on the two-argument overload, which only creates
        // DefaultModuleConfiguration; a null result, when no module resource exists, is returned
        // without loading actions.
        DefaultModuleConfiguration result = (DefaultModuleConfiguration)getConfiguration(clazz, resource);
        if (result != null && actionsResource != null) {
            ActionSet actionSet = getActionSet(clazz, actionsResource);
            if (actionSet != null) {
                // The action set is wrapped in a Module with a null second argument and loaded on
                // top of what the module configuration already holds.
                result.load(new Module(actionSet, null));
            }
        }
        return result;
    }
    
    public synchronized ModuleConfiguration getConfiguration(Class<?> clazz, String resource)
    throws ConfigurationException {      
        // Returns null when no module resource was found; otherwise a new configuration, whose
        // path is the resource's directory, is loaded from a clone of the cached module.
        String resolvedName = resolveName(clazz, resource);
        ensureExists(clazz != null ? clazz.getClassLoader() : null, resolvedName, 
                Module.class, modules);
        Module module = modules.get(resolvedName);
        if (module == null) {
            return null;
        }
        DefaultModuleConfiguration result = new DefaultModuleConfiguration();
        result.setPath(getPath(resolvedName));
        result.load(module.clone());
        return result;
        
    }   
    
    public synchronized void clear() {
        modules = new HashMap<String, Module>();
        configurations = new HashMap<String, Configuration>();
        actions = new HashMap<String, ActionSet>(3);
        registries = new HashMap<String, GUIRegistry>(3); 
        // Boolean.getBoolean reads the system properties here, so changes to them take effect only
        // after clear is called.
        disableSerialization = Boolean.getBoolean("beldetia.marvin.uif.builder.ConfigurationRegistry.disableSerialization"); 
        debug = Boolean.getBoolean("beldetia.marvin.uif.builder.ConfigurationRegistry.debug");
    }
    
    synchronized Module getModule(String resource)
    throws ConfigurationException {
        // With no class the name is used as given and resources come from the system class loader.
        String resolvedName = resolveName(null, resource);
        ensureExists(null, resolvedName, Module.class, modules);
        return modules.get(resolvedName);
    }
    
    synchronized ActionSet getActionSet(Class<?> clazz, String resource)
    throws ConfigurationException {
        String resolvedName = resolveName(clazz, resource);
        ClassLoader loader = clazz != null ? clazz.getClassLoader() : null;
        ensureExists(loader, resolvedName, ActionSet.class, actions);
        return actions.get(resolvedName);
    }
    
    synchronized Configuration getActionUI(Class<?> clazz, String resource)
    throws ConfigurationException {
        String resolvedName = resolveName(clazz, resource);
        ClassLoader loader = clazz != null ? clazz.getClassLoader() : null;
        ensureExists(loader, resolvedName, Configuration.class, configurations);
        Configuration result =
                configurations.get(resolvedName);
        return result != null ? result.clone() : null;
    }
            
    private <E> void ensureExists(ClassLoader classLoader, String resource, 
            Class<E> clazz, Map<String, E> cache)
    throws ConfigurationException {
        // The containsKey check, rather than a null check, means a resource that was not found is
        // stored as null and not looked up again until clear.
        if (cache.containsKey(resource)) {
            return;
        }
        E result = clazz.cast(readSerializedObject(classLoader, resource + ".ser"));
        if (result == null) {
            result = parse(classLoader, resource, clazz);
        }
        cache.put(resource, result);
    }
        
    private <E> E parse(ClassLoader classLoader, String resource, Class<E> clazz)
    throws ConfigurationException {
        // A missing resource yields null; a parsed object of the wrong type, a SAX error or an I/O
        // error becomes a ConfigurationException.
        InputStream is = getInputStream(classLoader, resource);
        if (is == null) {
            return null;
        }
        try {
            return clazz.cast(ObjectParser.parse(new BufferedInputStream(is), null));
        } catch (ClassCastException e) {
            throw new ConfigurationException(e);
        } catch (SAXException e) {
            throw new ConfigurationException(e);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }
    
    private static String getPath(String name) {
        // Example: "a/b/ui/main.xml" gives "a/b/ui"; a name without a slash is returned whole.
        int i = name.lastIndexOf('/');
        if (i == -1) {
            return name;
        } else {
            return name.substring(0, i);
        }
    }
    
    private static String resolveName(Class<?> clazz, String name) {
        // Example: class a.b.C with "ui/main.xml" resolves to "a/b/ui/main.xml", while
        // "/x/main.xml" becomes "x/main.xml". Array classes are reduced to their element type
        // first, and a class in the default package leaves the name unchanged.
        if (name == null || clazz == null) {
            return name;
        }
        String result;
        if (!name.startsWith("/")) {
            Class<?> current;
            for (current = clazz; current.isArray(); current = current.getComponentType());
            String baseName = current.getName();
            int index = baseName.lastIndexOf('.');
            if (index != -1) {
                result = baseName.substring(0, index).replace('.', '/') + "/" + name;
            } else {
                result = name;
            }
        } else {
            result = name.substring(1);
        }
        return result;
    }
 
    private static InputStream getInputStream(ClassLoader classLoader, String resource) {
        // Without a class loader the system class loader supplies the resource.
        return classLoader != null ?
            classLoader.getResourceAsStream(resource) :
            ClassLoader.getSystemResourceAsStream(resource);
    }
    
    private Object readSerializedObject(ClassLoader loader, String resource) {
        // With serialization switched off by a system property, every lookup falls through to
        // parsing.
        if (disableSerialization) {
            return null;
        }
        InputStream is = getInputStream(loader, resource);
        if (is == null) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(is);
            return (in.readObject());
        } catch (IOException e) {
            // Read errors count as no serialized copy, so the caller parses instead, unless debug
            // mode turns them into exceptions; the stream is closed in finally either way.
            handleException(e);
            return null;
        } catch (ClassNotFoundException e) {
            handleException(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * In debug mode the warning is followed by a RuntimeException wrapping the cause, so the
     * lookup fails instead of falling back.
     */
    private void handleException(Exception e) {
        LOG.warn(e.getMessage(), e);
        if (debug) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rethrows the given throwable unchanged, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
        // compiler treats the call as ending the method.
        throw (T) thrown;
    }
    
}
