package beldetia.spi;

import com.beldetia.common.annotations.Experimental;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Loads service implementations based on the Experimental feature configuration.
 */
public class MarvinServiceLoader {

    /**
     * Loads the enabled implementations of a service interface with the given ClassLoader
     * @param serviceInterface service interface
     * @param experimentalEnabled true if experimental features are enabled
     * @param classLoader class loader
     * @param <T> service type
     * @return list of enabled services
     */
    public static <T> List<T> loadService(Class<T> serviceInterface, boolean experimentalEnabled, ClassLoader classLoader) {
        List<T> services = new ArrayList<>();
        // Iteration instantiates each provider, so experimental ones are created even when later
        // dropped.
        for (T service : ServiceLoader.load(serviceInterface, classLoader)) {
            // Only annotations declared on the implementation class itself count; inherited or
            // interface annotations do not mark it experimental.
            Annotation[] declaredAnnotations = service.getClass().getDeclaredAnnotations();
            boolean isExperimental = false;
            for (Annotation annotation : declaredAnnotations) {
                isExperimental |= annotation.annotationType().equals(Experimental.class);
            }
            // Non-experimental services are always kept; experimental ones only when enabled.
            if (!isExperimental || experimentalEnabled) {
                services.add(service);
            }
        }
        return services;
    }

    /**
     * Loads the enabled implementations of a service interface with the ClassLoader of this class
     * @param serviceInterface service interface
     * @param experimentalEnabled true if experimental features are enabled
     * @param <T> service type
     * @return list of enabled services
     */
    public static <T> List<T> loadService(Class<T> serviceInterface, boolean experimentalEnabled) {
        // Uses this class's loader rather than the thread context loader.
        return loadService(serviceInterface, experimentalEnabled, MarvinServiceLoader.class.getClassLoader());
    }

    /**
     * Loads the non-experimental implementations of a service interface with the ClassLoader of this class
     * @param serviceInterface service interface
     * @param <T> service type
     * @return list of enabled services
     */
    public static <T> List<T> loadService(Class<T> serviceInterface) {
        return loadService(serviceInterface, false);
    }
}
