/*
 * Loads module GUI configuration from serialized resources. getConfiguration and getRegistry both
 * go through read, which chooses the resource name, and readImpl, which opens the stream,
 * deserializes it and casts the result to the requested type. Every I/O, reflection, class-lookup
 * or cast failure is rethrown as ConfigurationException, and both streams are closed whether or
 * not reading succeeds.
 */
package beldetia.marvin.sketch.swing;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.uif.builder.SimpleModuleConfiguration;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;

public class SimpleConfigurationProvider extends ConfigurationProvider {

    @Override
    public ModuleConfiguration getConfiguration(Class<?> clazz, String resource,
            String actionsResource)
            throws ConfigurationException {

        // Two independent reads; a failure in either one aborts the whole configuration.
        return new SimpleModuleConfiguration(
                read(clazz, DefaultGUIRegistry.class, resource),
                read(clazz, ActionSet.class, actionsResource));
    }

    @Override
    public GUIRegistry getRegistry(Class<?> clazz, String resource) throws ConfigurationException {
        return read(clazz, DefaultGUIRegistry.class, resource);
    }

    private static <E> E read(Class<?> clazz,
            Class<E> target, String name)
            throws ConfigurationException {

        // For the targets passed here (DefaultGUIRegistry and ActionSet), a name without the .ser
        // suffix is first tried with it, e.g. "menu" tries "menu.ser" and then "menu". Any failure
        // of the first attempt, not only a missing resource, triggers the fallback.
        if (target != GUIRegistry.class && !name.endsWith(".ser")) {
            try {
                return readImpl(clazz, target, name + ".ser");
            } catch (ConfigurationException e) {
                //ignore: Try again with the plain name
            }
        }

        return readImpl(clazz, target, name);
    }

    private static <E> E readImpl(Class<?> clazz,
            Class<E> target, String name)
            throws ConfigurationException {

        InputStream is = null;
        ObjectInputStream ois = null;
        try {
            is = getStream(clazz, name);
            if (is == null) {
                throw new ConfigurationException("Missing resource: " + name);
            }
            Utils.VersionedInputStream vis = new Utils.VersionedInputStream(is);
            ois = new ObjectInputStream(vis);
            Object result = null;
            // A version header selects Externalizable reading into a fresh instance made by the
            // target's no-arg constructor; otherwise the stream holds a plain serialized object.
            if (vis.getVersion() != -1) {
                //versioned: externalizable bean
                result = target.newInstance();
                ((Externalizable) result).readExternal(ois);
            } else {
                //unversioned: plain serialized object
                result = ois.readObject();
            }
            return target.cast(result);
        } catch (InstantiationException e) {
            throw new ConfigurationException(e);
        } catch (IllegalAccessException e) {
            throw new ConfigurationException(e);
        } catch (MalformedURLException e) {
            throw new ConfigurationException(e);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Invalid resource", e);
        } catch (ClassCastException e) {
            //imprecise, but covers runtime casts
            throw new ConfigurationException("Invalid resource", e);
        } finally {
            Utils.close(ois);
            Utils.close(is);
        }
    }

    private static InputStream getStream(Class<?> clazz, String resource) {

        // The class-relative lookup wins. Only if it finds nothing is the name resolved through
        // Utils, and null from both becomes the missing-resource error in readImpl.
        InputStream result = BasicEnvironment.getResourceAsStream(clazz, resource);
        if (result == null) {
            result = Utils.getInputStream(resource);
        }
        return result;
    }
}
