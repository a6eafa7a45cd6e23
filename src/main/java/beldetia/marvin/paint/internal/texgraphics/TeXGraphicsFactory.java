/*
 * Hands out TeXGraphics objects through a Guava LoadingCache keyed by TeXGraphicsConfiguration. On
 * a miss it builds a CachableTeXGraphics. Equal configurations receive the same shared instance
 * until that instance is evicted.
 */
package beldetia.marvin.paint.internal.texgraphics;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

/**
 * A factory class for obtaining a TeXGraphics object, inner caching is applied.
 * */
public final class TeXGraphicsFactory {

    public static final int MAXIMUM_CACHE_SIZE = 1000;

    private static final boolean DISABLE_CACHEING = false;

    private static LoadingCache<TeXGraphicsConfiguration, TeXGraphics> cache = buildCacheWithSize(MAXIMUM_CACHE_SIZE);

    public static TeXGraphics getTeXGraphics(TeXGraphicsConfiguration config) {

    	TeXGraphics tg = null;

    	try {
			// If loading fails with a checked exception, the trace is printed and null is
			// returned. Unchecked exceptions from construction propagate as Guava's
			// UncheckedExecutionException.
			tg = cache.get(config);
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

    	return tg;
    }

    private static LoadingCache<TeXGraphicsConfiguration, TeXGraphics> buildCacheWithSize(int maxCacheSize) {
        // Guava begins evicting entries as the count nears the limit, and entries used less
        // recently go first.
        return CacheBuilder.newBuilder()
                        .maximumSize(maxCacheSize)
                        .build(
                            new CacheLoader<TeXGraphicsConfiguration, TeXGraphics>() {
                                @Override
                                public TeXGraphics load(TeXGraphicsConfiguration key) {
                                    return createGraphics(key);
                                }
                            });
    }

    private static TeXGraphics createGraphics(TeXGraphicsConfiguration config) {
        return new CachableTeXGraphics(config);
    }
}
