/*
 * Keeps named child properties in insertion order while looking them up without regard to case.
 * propKeys holds each key once, in the case it was first added with, and propHash holds the same
 * entries under the lowercased key. put, replace, readObject and the copy constructor update both,
 * so their sizes match. Index-based get and getKey walk propKeys, and serialization writes the
 * entries in that order.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Property with map-like behavior.
 * Keys can be arbitrary strings (case insensitive).
 */
@PublicAPI
public class MHashProp extends MCollectionProp {
    private static final long serialVersionUID = 5457649877894058447L;

    private transient ArrayList<String> propKeys;
    private transient HashMap<String,MProp> propHash;


    public MHashProp() {
        propKeys = new ArrayList<String>();
        propHash = new HashMap<String,MProp>();
    }


    /**
     * Copies the key list and deep-copies each child. Nested collections recurse with the same
     * xprops and other props use cloneProp, while nulls and members of xprops are stored as the
     * same objects.
     */
    protected MHashProp(MHashProp other, Set xprops) {
        propKeys = (ArrayList<String>)other.propKeys.clone();
        propHash = new HashMap<String,MProp>();
        for (int i = 0; i < other.size(); i++) {
            String key = other.getKey(i);
            MProp p = other.get(i);
            if (p != null && (xprops == null || !xprops.contains(p))) {
                if (p instanceof MCollectionProp) {
                    p = ((MCollectionProp)p).cloneCollectionProp(xprops);
                } else {
                    p = p.cloneProp();
                }
            }
            propHash.put(key.toLowerCase(), p);
        }
    }


    public int getPropArraySize() {
        return propKeys.size();
    }


    /**
     * @deprecated
     */
    public String convertToString(String fmt, int flags) {
        // Loads the property handler by class name and lets it format this prop with fmt and
        // flags.
        MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt, flags);
    }


    /**
     * Returns the live map; changing it directly bypasses propKeys, so size and indexed access
     * would no longer match it.
     */
    public Object getPropValue() {
        return propHash;
    }


    public final Map<String, MProp> getMap() {
        return propHash;
    }


    public final int size() {
        return propKeys.size();
    }


    public final String getKey(int i) {
        return propKeys.get(i);
    }


    public final MProp get(int i) {
        String key = propKeys.get(i);
        return get(key);
    }


    public final MProp get(String key) {
        return propHash.get(key.toLowerCase());
    }


    /**
     * A null value removes the key; otherwise the map's size tells a new key from a replaced one.
     * For example, put("Name", a) then put("NAME", b) leaves one entry, listed as "Name", with
     * value b.
     */
    public final void put(String key, MProp v) {
        int n = propHash.size();
        if (v == null) {
            propHash.remove(key.toLowerCase());
            // Only when the map really shrank is the first case-insensitive match removed from the
            // key list.
            if (propHash.size() != n) {
                for (int i = 0; i < propKeys.size(); i++) {
                    String s = propKeys.get(i);
                    if (s.equalsIgnoreCase(key)) {
                        propKeys.remove(i);
                        return;
                    }
                }
            }
        } else {
            propHash.put(key.toLowerCase(), v);
            if (propHash.size() != n) {
                propKeys.add(key);
            }
        }
    }


    public Iterator unorderedIterator() {
        return propHash.entrySet().iterator();
    }


    /**
     * Props are matched by identity, not equals. With a null newp the entry is removed and i is
     * stepped back, so the entry that shifted into slot i is still visited. Nested collections get
     * the same call.
     */
    public void replace(MProp oldp, MProp newp) {
        for (int i = 0; i < size(); i++) {
            String key = getKey(i);
            MProp p = get(i);
            if (p == oldp) {
                if (newp != null) {
                    propHash.put(key.toLowerCase(), newp);
                } else {
                    propKeys.remove(i);
                    propHash.remove(key.toLowerCase());
                    i--;
                }
            } else if (p instanceof MCollectionProp) {
                ((MCollectionProp)p).replace(oldp, newp);
            }
        }
    }


    public String getPropType() {
        return "MHashProp";
    }


    public final MCollectionProp cloneCollectionProp(Set xprops) {
        return new MHashProp(this, xprops);
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        propKeys = new ArrayList<String>();
        propHash = new HashMap<String,MProp>();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            MProp p = (MProp)in.readObject();
            propKeys.add(key);
            propHash.put(key.toLowerCase(), p);
        }
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        int n = size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            String key = getKey(i);
            MProp p = get(i);
            out.writeUTF(key);
            out.writeObject(p);
        }
    }


    public boolean equals(Object o) {
        if (o instanceof MHashProp) {
            MHashProp p = (MHashProp)o;
            // The key lists must match in order and case, not only the lowercased map.
            if (propKeys.equals(p.propKeys) && propHash.equals(p.propHash)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Equal props have equal key lists, so their sizes and hash codes agree.
     */
    public int hashCode() {
        return size();
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            String key = getKey(i);
            MProp p = get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("[");
            sb.append(key);
            sb.append("=");
            sb.append(p.toString());
            sb.append("]");
        }
        return sb.toString();
    }

}
