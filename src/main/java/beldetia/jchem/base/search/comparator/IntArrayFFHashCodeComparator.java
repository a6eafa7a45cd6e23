package beldetia.jchem.base.search.comparator;

/**
 * Compares the query tautomer fragment's sequence of hash codes with
 * those of each target.
 *
 */
class IntArrayFFHashCodeComparator
{
    /**
     * Contains the hash values of the fixed fragments of the query tautomer.
     */
    private final int[] queryDescriptor;

    /**
     * The comparisons will use the passed argument as one of its arguments.
     *
     * @param queryDescriptor Contains the hash values of the fixed fragments of the query tautomer.
     */
    public IntArrayFFHashCodeComparator(int[] queryDescriptor)
    {
        this.queryDescriptor = queryDescriptor;
    }

    /**
     * The target descriptor will be the other argument of the comparison.
     * The target tautomer fragment will match with the query if it contains its fixed fragments' hash value
     * sequence in the same order.
     *
     * @param targetDescriptor The hash values of the target tautomer.
     *
     * @return True if all the hash values of the query fixed fragments are contained in the target molecule.
     */
    protected boolean check(int[] targetDescriptor)
    {
        // A null on either side counts as a match, so a missing descriptor never screens a target
        // out.
        if (((queryDescriptor == null) || (targetDescriptor == null)))
            return true;

        int targetLen  = targetDescriptor.length;
        int queryLen = queryDescriptor.length;
        // A longer query cannot be a subsequence of the target, so fail early.
        if (queryLen > targetLen)
            return false;

        // Greedy subsequence scan: i advances through the target and never moves back, so query
        // values must appear in order but not next to each other. Query {3,7} matches target
        // {3,5,7} but not {7,3}.
        for (int j = 0, i = 0; j < queryLen ; j++, i++) {
            while ((i < targetLen) && (targetDescriptor[i] != queryDescriptor[j]))
                i++;
            // Fails once fewer target items remain than query items still to find; if a value is
            // never found, i reaches targetLen and this holds.
            if (queryLen - j > targetLen - i)
                return false;
        }
        return true;
    }
}
