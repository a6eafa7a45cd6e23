/*
 * Holds an ordered list of child properties, null entries included, that can be read and changed
 * by index. The copy constructor behind cloneCollectionProp deep-copies the children, except those
 * in an exclusion set. replace swaps or removes a given child throughout nested collections. The
 * list is transient, so writeObject stores its size and then each child as an object, and
 * readObject rebuilds it in the same order.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * List-type extended property.
 */
@PublicAPI
public class MListProp extends MCollectionProp {
    private static final long serialVersionUID = 5360371881677476960L;

    private transient ArrayList<MProp> propList;


    public MListProp() {
        propList = new ArrayList<MProp>();
    }


    /**
     * Nulls and members of xprops are kept as the same objects. Nested collections are copied
     * recursively with the same xprops, and other props through cloneProp.
     */
    protected MListProp(MListProp other, Set xprops) {
        int n = other.propList.size();
        propList = new ArrayList<MProp>();
        for (int i = 0; i < n; i++) {
            MProp p = other.propList.get(i);
            if (p != null && (xprops == null || !xprops.contains(p))) {
                if (p instanceof MCollectionProp) {
                    p = ((MCollectionProp)p).cloneCollectionProp(xprops);
                } else {
                    p = p.cloneProp();
                }
            }
            propList.add(p);
        }
    }


    public int getPropArraySize() {
        return propList.size();
    }


    /**
     * @deprecated
     */
    public String convertToString(String fmt, int flags) {
        MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt, flags);
    }


    /**
     * Returns the live list, so changes made through it show up in this prop.
     */
    public Object getPropValue() {
        return propList;
    }


    public final List<MProp> getList() {
        return propList;
    }


    public final int size() {
        return propList.size();
    }


    public final MProp get(int i) {
        return propList.get(i);
    }


    public final void set(int i, MProp p) {
        propList.set(i, p);
    }


    public final void remove(int i) {
        propList.remove(i);
    }


    public final void add(MProp p) {
        propList.add(p);
    }


    public Iterator<MProp> unorderedIterator() {
        return propList.iterator();
    }


    /**
     * Matching is by identity. When newp is null the element is removed and i is stepped back, so
     * the element that moved into slot i is checked too.
     */
    public void replace(MProp oldp, MProp newp) {
        for (int i = 0; i < size(); i++) {
            MProp p = get(i);
            if (p == oldp) {
                if (newp != null) {
                    propList.set(i, newp);
                } else {
                    propList.remove(i);
                    i--;
                }
            } else if (p instanceof MCollectionProp) {
                ((MCollectionProp)p).replace(oldp, newp);
            }
        }
    }


    public String getPropType() {
        return "MListProp";
    }


    public MCollectionProp cloneCollectionProp(Set xprops) {
        return new MListProp(this, xprops);
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        // The list is sized to n up front, and the elements come back in the order they were
        // written.
        ArrayList<MProp> x = new ArrayList<MProp>(n);
        for (int i = 0; i < n; i++) {
            MProp p = (MProp)in.readObject();
            x.add(p);
        }
        propList = x;
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        ArrayList<MProp> x = propList;
        out.writeInt(x.size());
        for (int i = 0; i < x.size(); i++) {
            MProp p = x.get(i);
            out.writeObject(p);
        }
    }


    public boolean equals(Object o) {
        if (o instanceof MListProp) {
            MListProp p = (MListProp)o;
            if (propList.equals(p.propList)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Equal lists have equal sizes, so the hash agrees with equals.
     */
    public int hashCode() {
        return propList.size();
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < propList.size(); i++) {
            MProp p = propList.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("[");
            // A null element prints as empty brackets.
            if (p != null) {
                sb.append(p.toString());
            }
            sb.append("]");
        }
        return sb.toString();
    }

}
