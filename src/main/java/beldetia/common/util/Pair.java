package beldetia.common.util;

import java.io.Serializable;

/**
 * A mutable pair of two values, the left and the right side.
 */
public class Pair<L, R> implements Serializable {
    private static final long serialVersionUID = -3581259316232711384L;

    private L left;
    private R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L left() {
        return left;
    }

    public R right() {
        return right;
    }

    public void setLeft(L left) {
        this.left = left;
    }

    public void setRight(R right) {
        this.right = right;
    }

    /**
     * @return true if the two sides are equal (or both null)
     */
    public boolean equals() {
        // This compares the two sides of this pair, not this pair with another object.
        return equal(left, right);
    }

    /**
     * Null-safe equality of two values.
     */
    protected static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Left is weighted by 31, so (a, b) and (b, a) usually hash differently.
        return 31 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // A CommutativePair is never equal to a pair of the other kind, even with the same sides.
        // This keeps equality symmetric between the two kinds.
        if (!(obj instanceof Pair) || obj instanceof CommutativePair != this instanceof CommutativePair) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        return equal(left, other.left) && equal(right, other.right);
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
