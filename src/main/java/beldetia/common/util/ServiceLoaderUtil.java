package beldetia.common.util;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class ServiceLoaderUtil {

    /**
     * Loads the first implementation of the specified service providers.
     * 
     * @param <T> The type of the implemented interface/class.
     * @param cl The base/interface class of the service provider implementation
     * @return An instance of the derived class, null if not found
     */
    public static <T> T loadFirst(Class<T> cl) {
        T impl = null;

        // ServiceLoader.load uses the thread context class loader; "first" means first in its
        // iteration order.
        ServiceLoader<T> loader = ServiceLoader.load(cl);
        Iterator<T> iterator = loader.iterator();
        try {
            if (iterator.hasNext()) {
                impl = iterator.next();
            }

        } catch (ServiceConfigurationError sce) {
            // A broken provider configuration is printed and yields null, the same as when no
            // provider exists.
            sce.printStackTrace();
        }

        return impl;
    }
}
