package beldetia.license;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its read method caches the provided license value and returns the
 * cached value in the subsequent calls.
 *
 * Results are cached per product. Negative results are not cached, and an
 * expired cached license is read again from the underlying reader.
 */
public class CachingRemoteLicenseReader implements RemoteLicenseReader {

    private final RemoteLicenseReader reader;
    /**
     * Concurrent map so parallel reads of different products can populate the cache without
     * external locking.
     */
    private Map<String, License> cache;
    
    public CachingRemoteLicenseReader() {
        this(new RemoteLicenseReaderImpl());
    }
    
    public CachingRemoteLicenseReader(RemoteLicenseReader reader) {
        this.reader = reader;
        cache = new ConcurrentHashMap<>();
    }

    @Override
    public Optional<License> read(String product) {
        // A cached license is returned only while it has not expired; an expired one falls through
        // and is read again.
        License cacheHit = cache.get(product);
        if (cacheHit != null && !cacheHit.isExpired()) {
            return Optional.of(cacheHit);
        }
        Optional<License> lic = reader.read(product);
        // Empty results are not cached, so a product with no license is asked of the underlying
        // reader on every call.
        if (lic.isPresent()) {
            cache.put(product, lic.get());
        }
        return lic;
    }

    @Override
    public List<License> getAvailableLicenses() {
        return reader.getAvailableLicenses();
    }
}
