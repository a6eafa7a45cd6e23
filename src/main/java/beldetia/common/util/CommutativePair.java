/*
 * A pair whose two members are unordered, so a pair and its swap compare equal and hash alike.
 */
package beldetia.common.util;

public class CommutativePair<T> extends Pair<T, T> {
    private static final long serialVersionUID = 127622065616232997L;
    public CommutativePair(T left, T right) {
        super(left, right);
    }

    @Override
    public int hashCode() {
        // XOR is symmetric, so (a,b) and (b,a) hash alike; a null member counts as 0.
        return (left()==null? 0 : left().hashCode()) ^
                (right()==null? 0 : right().hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // A plain Pair with the same members is never equal here.
        if (!(obj instanceof CommutativePair)) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>)obj;
        return equal(left(), other.left()) && equal(right(), other.right())
            || equal(left(), other.right()) && equal(right(), other.left());
    }

}
