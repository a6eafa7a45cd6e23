package beldetia.jchem.base.search.comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * This comparator is an aggregated comparator of other comparators. The {@link #check(Object)}
 * method of this comparator returns true if all the added child screen comparators 
 * return true. This comparator can be used if multiple criteria are needed at the same time 
 * to compare the representative descriptors.
 *
 * @param <T> The type of the structure descriptor that is the parameter of the
 *        {@link #check(Object)} method. It can be any object, which is used to
 *        store screen data or any type of structure descriptor.
 */
public class CompositeScreenComparator<T> implements ScreenComparator<T>
{

    /**
     * The child comparators which will be the parent's part.
     * In {@link #check check()} all child comparators will be called,
     * then it returns true only if each comparators returns true.
     */
    private List<ScreenComparator> comparators = new ArrayList<ScreenComparator>(2);

    /**
     * Adds a child comparator.
     * The parameter isn't allowed to be null.
     */
    public void add(ScreenComparator comparator)
    {
        // Comparators are kept in insertion order, so they are checked in the order added;
        // duplicates are allowed and each copy is called.
        comparators.add(comparator);
    }

    /**
     * Removes a child comparator.
     */
    public void remove(ScreenComparator comparator)
    {
        // Removes only the first entry equal to the argument; a comparator added twice stays in
        // once, and an absent one is ignored.
        comparators.remove(comparator);
    }

    /**
     * The target descriptor will be the common parameter for the comparisons of
     * all child comparators.
     *
     * @implNote The comparison won't have finished after the first child test,
     * which returns false. At this case the rest of child comparators won't be called.
     *
     * @param targetDescriptor The descriptor which will be the common parameter for
     *               all the comparators.
     *
     * @return True if all the comparators return true or the parent doesn't have
     * child comparators, otherwise false.
     */
    public boolean check(T targetDescriptor)
    {
        // Short-circuits on the first false, so put cheap or most selective comparators first; an
        // empty list yields true.
        for (ScreenComparator sComp: comparators) {
            if (!sComp.check(targetDescriptor))
                return false;
        }
        return true;
    }
}
