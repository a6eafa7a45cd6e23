package beldetia.util;

/**
 * The mutable pair under the name the files of this package use; it is
 * {@link beldetia.common.util.Pair}.
 */
public class Pair<L, R> extends beldetia.common.util.Pair<L, R> {
    /**
     * A fixed serialVersionUID keeps serialized pairs readable after recompiling.
     */
    private static final long serialVersionUID = 4729010475937046735L;

    public Pair(L left, R right) {
        super(left, right);
    }
}
