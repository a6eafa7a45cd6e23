package beldetia.jchem.base.search.comparator;

/**
 * Encapsulates the comparison of two representative values (bytes/fingerprint/tautomer 
 * fragment hash code) in an object. The {@link #check(Object)} method of the comparator returns true 
 * if the query and the target represents should match.
 *
 * @param <T> The type of the structure descriptor that is the parameter of the
 *        {@link #check(Object)} method. It can be any object, which is used to
 *        store screen data or any type of structure descriptor.
 *
 */
public interface ScreenComparator<T>
{
    /**
     * Compares the query representative descriptor with that of the target
     *
     * @param targetDescriptor Can be any type of descriptor whih is related to the target
     *
     * @return True if the query and the target represents match.
     *
     */
    public boolean check(T targetDescriptor);
}
