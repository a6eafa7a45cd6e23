package beldetia.fixers;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Comparator;

/**
 * A {@link java.util.Comparator} that sorts fixers by descending priority, defined as the following:
 * <pre>
 * <code>
 *         {@link beldetia.fixers.StructureFixer} fixer1 = ...;
 *         {@link beldetia.fixers.StructureFixer} fixer2 = ...;
 *         Integer.compare(fixer2.getDescriptor().getPriority(), fixer1.getDescriptor().getPriority());
 * </code>
 * </pre>
 */
@PublicAPI
public class FixerPriorityComparator implements Comparator<StructureFixer> {

    /**
     * Compares the two fixers' priorities using either their priorities defined in their classes or
     * any priorities defined in
     * {@link beldetia.fixers.StructureFixerFactory#getFixerIdFixerClassMap(java.io.InputStream, java.io.InputStream, java.util.Properties)}.
     *
     * @param fixer1 the first fixer
     * @param fixer2 the second fixer
     *
     * @return a positive, negative, or neutral int depending on the combined priorities of the two parameter fixers.
     */
    @Override
    public int compare(final StructureFixer fixer1, final StructureFixer fixer2) {
        // The arguments are swapped to sort in descending order: priorities 75 and 50 give 75
        // first. Integer.compare cannot overflow even at the extreme priorities the factory
        // allows.
        return Integer.compare(fixer2.getDescriptor().getPriority(), fixer1.getDescriptor().getPriority());
    }
}
