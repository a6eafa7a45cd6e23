package beldetia.util.settings.loader;

/**
 * Implement for properties validation.
 *
 * @see PropertiesLoader#PropertiesLoader(java.util.Map)
 */
public interface PropertyValidator
{
    /**
     * Validate a single property value.
     */
    public boolean isValidProperty(String propertyValue);
}
