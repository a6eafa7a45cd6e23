package beldetia.struc.prop;

import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MFont;

import java.awt.Font;
import java.util.List;
import java.util.Map;

/**
 * Wraps plain values into the matching {@link MProp} type, so that
 * {@code getMProp(p.getPropValue())} gives back an equivalent property.
 */
public final class MPropFactory {

    private MPropFactory() {
    }

    /**
     * Creates the property holding the given value. An MProp is returned as it is; list and map
     * elements are wrapped one by one; a value of no known type is stored as an object property.
     *
     * @param val the value, not null
     * @return the property
     */
    public static MProp getMProp(Object val) {
        // Checked first, so a value that is already a property comes back as the same object.
        if (val instanceof MProp) {
            return (MProp) val;
        } else if (val instanceof String) {
            return new MStringProp((String) val);
        } else if (val instanceof Integer) {
            // Only Integer matches here; Long, Short or Byte fall through to an object property.
            return new MIntegerProp((Integer) val);
        } else if (val instanceof Double || val instanceof Float) {
            // A Float is widened, so a Float value comes back as a Double.
            return new MDoubleProp(((Number) val).doubleValue());
        } else if (val instanceof Boolean) {
            return new MBooleanProp((Boolean) val);
        } else if (val instanceof int[]) {
            return new MIntegerArrayProp((int[]) val);
        } else if (val instanceof double[]) {
            return new MDoubleArrayProp((double[]) val);
        } else if (val instanceof byte[]) {
            return new MByteArrayProp((byte[]) val);
        } else if (val instanceof Molecule) {
            return new MMoleculeProp((Molecule) val);
        } else if (val instanceof MDocument) {
            // A document supplies its own property instead of being wrapped.
            return ((MDocument) val).getMProp();
        } else if (val instanceof Font) {
            return new MFontProp((Font) val);
        } else if (val instanceof MFont) {
            return new MFontProp((MFont) val);
        } else if (val instanceof List) {
            MListProp list = new MListProp();
            for (Object o : (List<?>) val) {
                // Null elements stay null; nested lists and maps are wrapped recursively.
                list.add(o != null ? getMProp(o) : null);
            }
            return list;
        } else if (val instanceof Map) {
            MHashProp hash = new MHashProp();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) val).entrySet()) {
                Object o = e.getValue();
                // Keys become strings with String.valueOf, so a null key becomes "null".
                hash.put(String.valueOf(e.getKey()), o != null ? getMProp(o) : null);
            }
            return hash;
        }
        // A null value also ends up here, since no instanceof test matches null.
        return new MObjectProp(val);
    }
}
