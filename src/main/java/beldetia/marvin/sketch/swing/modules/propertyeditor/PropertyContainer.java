package beldetia.marvin.sketch.swing.modules.propertyeditor;

import java.util.Map;
import java.util.Set;

/**
 * Interface to be implemented by all the property containers to be able to display their properties
 * in a property editor table.
 */
public interface PropertyContainer {
    /**
     * @return the set of property key-value pairs.
     */
    public Set<Map.Entry<String, Object>> propertySet();

    /**
     * @return the set of property keys.
     */
    public Set<String> propertyKeySet();

    /**
     * Removes a property identified by its key
     * @param key property key
     * @return the previously set value, null if the property was not set.
     */
    public Object removeProperty(String key);

    /**
     * Checks whether a property with the specified property key has been set.
     * @param key property key
     * @return true if a property with the specified key has been set.
     */
    public boolean containsPropertyKey(String key);

    /**
     * Returns the number of set property fields.
     * @return number of properties
     */
    public int propertyCount();

    /**
     * Gets the property identified by its key.
     * @param key property key
     * @return the value of the property, null if the property key was not set.
     */
    public Object getProperty(String key);

    /**
     * Sets the value of a property identified by its property key.
     * If the property identified by the specified key has been set this call overwrites the old value.
     * @param key property key
     * @param value value to be associated with the specified key
     */
    public void putProperty(String key, Object value);

    /**
     * Clears all properties.
     */
    public void clearProperties();

    /**
     * @return the delegated object. It is recommended that implementations return the object the property container is created for.
     */
    public Object getDelegate();
}
