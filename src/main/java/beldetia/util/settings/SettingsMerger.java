package beldetia.util.settings;

/**
 * Implement this interface to assemble a collection of generic Settings objects into an
 * aggregated representation.
 *
 * @param <T> the Settings object for building.
 */
public interface SettingsMerger<T>
{
    /**
     * Construct a representation of a collection of settings that were loaded from disparate sources.
     *
     * @param t1 A settings object.
     * @param t2 Another settings object (order may not matter!)
     */
    public T merge(T t1, T t2);
}
