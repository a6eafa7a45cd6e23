/*
 * Serves as the abstract base for MProps that hold other MProps, with subclasses supplying
 * iteration, replacement and cloning. Membership checks walk nested collections depth-first, while
 * equality treats both sides as unordered multisets. cloneProp and clone both funnel into
 * cloneCollectionProp with a null set, so subclasses control copying in one place.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Subclasses define the members through unorderedIterator, whose elements contains casts to MProp.
 */
@PublicAPI
public abstract class MCollectionProp extends MProp {
    private static final long serialVersionUID = -7479938988131387052L;

    /**
     * Iteration order is not fixed, so equals and contains must not depend on it.
     */
    public abstract Iterator unorderedIterator();

    /**
     * Matches by identity, not equals, and descends into any member that is itself a collection.
     */
    public final boolean contains(MProp p) {
        Iterator it = unorderedIterator();
        while (it.hasNext()) {
            MProp q = (MProp) it.next();
            if (q == p) {
                return true;
            }
            if (q instanceof MCollectionProp && ((MCollectionProp) q).contains(p)) {
                return true;
            }
        }
        return false;
    }

    public abstract void replace(MProp oldprop, MProp newprop);

    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * cloneProp and clone always pass null for memberSet; the meaning of a non-null set is left to
     * subclasses.
     */
    public abstract MCollectionProp cloneCollectionProp(Set memberSet);

    /**
     * Final so that subclasses customise copying only through cloneCollectionProp.
     */
    public final MProp cloneProp() {
        return cloneCollectionProp(null);
    }

    public final Object clone() {
        return cloneCollectionProp(null);
    }

    /**
     * Copies the other side's members into a list, then removes each of this side's members using
     * equals, so order is ignored but duplicates count. For example, {a,a,b} against {a,b,b} fails
     * on the second a.
     */
    public boolean equals(Object o) {
        if (o instanceof MCollectionProp) {
            MCollectionProp p = (MCollectionProp) o;
            List others = new ArrayList();
            Iterator pit = p.unorderedIterator();
            while (pit.hasNext()) {
                others.add(pit.next());
            }
            Iterator it = unorderedIterator();
            while (it.hasNext()) {
                if (!others.remove(it.next())) {
                    return false;
                }
            }
            // Any members left over in the other side mean it was larger, so the two are not
            // equal.
            return others.isEmpty();
        }
        return false;
    }

    /**
     * The hash comes from getPropArraySize rather than from member contents.
     */
    public int hashCode() {
        return getPropArraySize();
    }

}
