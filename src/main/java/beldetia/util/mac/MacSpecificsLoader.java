/*
 * Picks the Mac handler setup matching the running Java major version and instantiates it
 * reflectively, doing nothing on other systems. Constructing that object performs all handler
 * registration. Reflective failures are wrapped in MacSpecificsLoadingException.
 */
package beldetia.util.mac;

import beldetia.common.util.BasicEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacSpecificsLoader {
    
    private static final Logger LOG = LoggerFactory.getLogger(MacSpecificsLoader.class);
    
    /**
     * Throwing here keeps the class static-only, even against reflective instantiation.
     */
    private MacSpecificsLoader() {
        throw new UnsupportedOperationException();
    }
    
    public static void load(ApplicationCommons applicationCommons) throws MacSpecificsLoadingException {
        if (! BasicEnvironment.isMacOs()) {
            LOG.debug("Not Mac, specific handlers are not set up");
            return;
        }
        int majorVersion = BasicEnvironment.getJavaMajorVersion();
        LOG.debug(String.valueOf(majorVersion));
        String macSpecificsClassName;
        // Version 8 maps to the com.apple.eawt variant and 9 through 13 to the java.awt.desktop
        // variant; any other version, e.g. 17, logs and returns without registering anything or
        // throwing.
        switch (majorVersion) {
        case 8:
            macSpecificsClassName = "beldetia.util.mac.MacSpecificsJava8";
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
            macSpecificsClassName = "beldetia.util.mac.MacSpecificsJava9";
            break;
        default:
            LOG.debug("No Mac specific implementation is available for Java version {}", majorVersion);
            return;
        }
        try {
            LOG.debug(macSpecificsClassName);
            // A class that does not extend AbstractMacSpecifics makes asSubclass throw
            // ClassCastException, which is unchecked and not wrapped below.
            Constructor<? extends AbstractMacSpecifics> constructor = Class.forName(macSpecificsClassName).asSubclass(AbstractMacSpecifics.class).getDeclaredConstructor(ApplicationCommons.class);
            LOG.debug("Constructor: {}", constructor);
            // The instance is discarded, since its constructor's registration is the only effect
            // needed; failures inside that constructor arrive as InvocationTargetException.
            constructor.newInstance(applicationCommons);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException ex) {
            throw new MacSpecificsLoadingException("Problem with setting up Mac specific handlers", ex);
        }
    }
}
