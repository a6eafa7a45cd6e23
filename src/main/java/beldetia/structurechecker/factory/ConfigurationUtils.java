package beldetia.structurechecker.factory;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class can be used to retrieve runtime parameters and access I/O.
 */
class ConfigurationUtils {
    
    /**
     * gets the external checker/fixer factory configuration from the parameter passed
     * if it is not empty, else a default one from the dotfile directory.
     * if the default one was not found or cannot be read, returns null.
     *
     * @param checkerConfigurationURL a URL that might point to a checker/fixer factory configuration
     * location
     *
     * @return the URI of the external configuration file
     *
     * @throws IOException reports problems with processing the given file 
     */
    private static URI getExternalCheckerConfiguration(String checkerConfigurationURL) throws IOException {
         // A non-empty argument must resolve or an IOException is thrown. Without one, the dotfile
         // default is used only if it is a readable file; otherwise null is returned.
         URI uri = null;
         if (checkerConfigurationURL != null && !checkerConfigurationURL.isEmpty() ) {
            uri = createURI(checkerConfigurationURL);
         }
         else {
            //try to load the user defined configuration from the dotfile directory
            File userFile = DotfileUtil.getDotFile(
                 CheckerFixerFactory.USER_DEFINED_CHECKERCONFIG_XML);
            if(userFile.canRead() && userFile.isFile()) {
                uri = userFile.toURI();
            }
         }
                
         return uri;
    }
    
    /**
     * given a file path (String) tries to create an URI, checks if the same as an URL first
     * 
     * @param path the path to the uri
     * @return URI an URI based on the path
     * @throws IOException reports problems with processing the given file 
     */
    private static URI createURI(String path) throws IOException {
           // A string that parses as a URL is returned without any access check. Otherwise it is a
           // file path tried as given, then relative to the dotfile directory.
           URI uri = null;
           //try to load it as an URL first, as the input can be a filepath or an url as well
            try {
                URL test = new URL(path);
                return test.toURI();
            } catch (MalformedURLException ex1) {
                //intentional, falls through if it is not a URL..
            } catch (URISyntaxException ex2) {
                //intentional, falls through if it is not a URL..
            } 
            //url loading was unsuccessful, it is probably a filePath
            //check the existence and access to the filePath
            File userFile = new File(path);
            if(userFile.canRead() && userFile.isFile()) {
                uri = userFile.toURI();
            }
            else {
                //if that fails, check the dotfile directory
                userFile = DotfileUtil.getDotFile(path);
                if(!userFile.canRead() || !userFile.isFile()) {
                    // Reached only after both the plain path and the dotfile location are
                    // unreadable or not files.
                    throw new IOException("Can not load file: " + path);
                }
                uri = userFile.toURI();
            }
        return uri;       
    }
    
    /**
     * Retrieves the external checker configuration URI from the system property or,
     * using reflection, from the given UserSettings object.
     *
     * @param userSettings the beldetia.marvin.common.UserSettings object
     * @return the external configuration file pointed to by the external configuration file path
     * property.
     * @throws IOException reports problems with processing the given file
     */
    static URI getExternalCheckerConfigurationURI(Object userSettings) throws IOException {
        // In an applet only UserSettings is consulted, and an empty value gives null. Elsewhere
        // the system property wins if set, even when empty, and an empty value falls back to the
        // dotfile default.
        URI uri = null;
        String externalCheckerConfigURL = null;
        //in applet environment only the UserSettings property is checked
        if(isAppletEnvironment()) {
            externalCheckerConfigURL = getExternalCheckerConfigURL(userSettings);
            if (externalCheckerConfigURL != null && !externalCheckerConfigURL.isEmpty()) {
                uri = getExternalCheckerConfiguration(externalCheckerConfigURL);
            }   
        } else {
            try {
                // A security manager may deny property access; this is logged and treated as
                // unset.
                externalCheckerConfigURL = System.getProperty(CheckerFixerFactory.EXTERNAL_CHECKER_CONFIGURATION_PATH_PROPERTY_KEY);
            } catch (SecurityException ex) {
                Logger.getLogger(ConfigurationUtils.class.getName()).
                        log(Level.WARNING, "ConfigurationUtils: Failed to access System.Properties", ex);
            }
            if (externalCheckerConfigURL == null) {
                // if system property isn't set then try to read setting from the user settings
                externalCheckerConfigURL = getExternalCheckerConfigURL(userSettings);
            }
            uri = getExternalCheckerConfiguration(externalCheckerConfigURL);
        }
        return uri;
    }

    /**
     * Any reflection failure returns null, the same as an unset value. A non-String result throws
     * ClassCastException, which is not caught.
     */
    protected static String getExternalCheckerConfigURL(Object userSettings) {
        String externalCheckerConfigURL;
        try {
            Class usClass = Class.forName(ModuleDependencyConstants.USER_SETTINGS_CLASS_NAME);
            Method method = usClass.getMethod(ModuleDependencyConstants.USER_SETTINGS_EXTERNAL_CHECKER_CONFIG_URL_GETTER_NAME);
            Object result = method.invoke(userSettings);
            externalCheckerConfigURL = (String) result;
            return externalCheckerConfigURL;
        } catch (ClassNotFoundException ex) {
            return null;
        } catch (SecurityException ex) {
            return null;
        } catch (NoSuchMethodException ex) {
            return null;
        } catch (IllegalArgumentException ex) {
            return null;
        }  catch (IllegalAccessException ex) {
            return null;
        }  catch (InvocationTargetException ex) {
            return null;
        }
    }

    /**
     * Tells whether the code runs in an applet environment.
     * 
     * @return true if running in an applet environment
     */
    protected static boolean isAppletEnvironment() {
        return BasicEnvironment.isApplet();
    }
    
    /**
     * Given a path, it tries to return an URI for it 
     * 
     * @param path the path to the resource
     * 
     * @return the URI of the resource, or null if the path is null or empty
     * @throws IOException if the resource can not be accessed
     */
    static URI getBundleURI(String path) throws IOException {
        if(path != null && !path.isEmpty()) {
            try
            {
                return createURI(path);
            }
            catch(IOException e)
            {
                // The cause is not chained; only the path is kept in the message.
                throw new IOException("Can not load bundle: " + path);
            }
        }
        return null;
    }
}
