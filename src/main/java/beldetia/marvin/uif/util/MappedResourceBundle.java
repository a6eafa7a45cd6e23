package beldetia.marvin.uif.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A resource bundle copied into a map, so that the presence of a key can be tested without the
 * cost of a MissingResourceException.
 */
public class MappedResourceBundle extends ResourceBundle {

    private final Map<String, Object> map;

    public MappedResourceBundle(ResourceBundle bundle) {
        map = new HashMap<String, Object>();
        for (String key : bundle.keySet()) {
            // Values are copied eagerly. keySet includes the keys of parent bundles, so their
            // values are copied too.
            map.put(key, bundle.getObject(key));
        }
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    @Override
    protected Object handleGetObject(String key) {
        // Returns null for a missing key. With no parent set, getObject then throws
        // MissingResourceException, which contains() avoids.
        return map.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(map.keySet());
    }
}
