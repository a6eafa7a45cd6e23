/*
 * Chains Markush transformers into one: transform applies each member, in array order, to the same
 * TransformableMarkush and returns that object. Members sit in an array that never changes after
 * construction; append builds a new, longer instance instead. The hash is computed once, as the
 * product of the member hashes, while equality compares the member arrays element by element in
 * order. containsTransformation searches the members and also descends into nested concatenations.
 */
package beldetia.sss.screen.markush;

import java.util.Arrays;
import java.util.Iterator;

public class ConcatenatedMarkushTransformer extends MarkushTransformer implements Iterable<MarkushTransformer> {

    private MarkushTransformer[] trans;
    private int hash;

    /**
     * The array is kept by reference, so the caller must not change it later, or the cached hash
     * and the contents drift apart.
     */
    ConcatenatedMarkushTransformer(MarkushTransformer[] trans) {
        this.trans = trans;
        initHash();
    }

    ConcatenatedMarkushTransformer(MarkushTransformer mt) {
        // Copies the other concatenation's members into a fresh array, so the result equals it;
        // nested members are copied as they are, not opened up.
        if (mt instanceof ConcatenatedMarkushTransformer) { // concatenate
            ConcatenatedMarkushTransformer cc = (ConcatenatedMarkushTransformer) mt;
            this.trans = new MarkushTransformer[cc.getMemberCount()];
            int i = 0;
            for (MarkushTransformer mtMember : cc) {
                this.trans[i++] = mtMember;
            }
        } else {
            this.trans = new MarkushTransformer[1];
            this.trans[0] = mt;
        }
        initHash();
    }

    /**
     * Example: member hashes 3 and 5 give 15, and an empty array gives 1. A member hash of 0 makes
     * the whole hash 0, overflow wraps, and because the product ignores order, reordered chains
     * collide but do not compare equal.
     */
    private void initHash() {
        this.hash = 1;
        for (MarkushTransformer mt : trans) {
            hash *= mt.hashCode();
        }
    }

    public int getMemberCount() {
        return trans.length;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConcatenatedMarkushTransformer other = (ConcatenatedMarkushTransformer) obj;
        if (!Arrays.deepEquals(this.trans, other.trans)) {
            return false;
        }
        return true;
    }

    public ConcatenatedMarkushTransformer append(MarkushTransformer mt) {
        MarkushTransformer[] ret = new MarkushTransformer[trans.length + 1];
        System.arraycopy(trans, 0, ret, 0, trans.length);
        // A concatenation passed in becomes a single nested member; its members are not merged
        // into this one.
        ret[trans.length] = mt;
        return new ConcatenatedMarkushTransformer(ret);
    }

    public boolean containsTransformation(MarkushTransformer mt) {

        // For a concatenated argument, every member must be found; an empty argument yields true.
        if (mt instanceof ConcatenatedMarkushTransformer) { // concatenate
            ConcatenatedMarkushTransformer cc = (ConcatenatedMarkushTransformer) mt;
            for (MarkushTransformer mtMember : cc) {
                if (!containsTransformation(mtMember)) {
                    return false;
                }
            }
            return true;
        } else {
            for (MarkushTransformer mtMy : trans) {
                if (mtMy.equals(mt)) {
                    return true;
                }
                // Example: for members [A, [B, C]] and argument C, the direct check fails and the
                // nested search finds C.
                if (mtMy instanceof ConcatenatedMarkushTransformer) {
                    if (((ConcatenatedMarkushTransformer) mtMy).containsTransformation(mt)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Markush transform(TransformableMarkush markush) {

        for (MarkushTransformer mt : trans) {
            // Each member gets the same object and its return value is discarded, so a member's
            // effect reaches later members only through that object.
            mt.transform(markush);
        }
        return markush;
    }

    @Override
    public Iterator<MarkushTransformer> iterator() {
        return new Iterator<MarkushTransformer>() {

            private int curr = -1;

            @Override
            public boolean hasNext() {
                return curr < trans.length - 1;
            }

            @Override
            public MarkushTransformer next() {
                // Calling next past the end throws ArrayIndexOutOfBoundsException, not
                // NoSuchElementException.
                return trans[++curr];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }
}
