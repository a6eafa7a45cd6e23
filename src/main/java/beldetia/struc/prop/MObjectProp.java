/*
 * Wraps an arbitrary object as a property whose text form is the Base64 encoding of the object's
 * Java serialization. The String constructor reverses toString by decoding and deserializing that
 * text. Cloning goes through deepCopy, which rebuilds arrays element by element and calls a public
 * clone method where one exists. Java serialization of the property writes the wrapped object
 * directly through writeObject and readObject.
 */
package beldetia.struc.prop;

import beldetia.common.util.Base64Util;
import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * An <code>MProp</code> object used to store any Java serializable object.
 *
 */
@PublicAPI
public class MObjectProp extends MProp {
    private static final long serialVersionUID = 4005646748655675692L;
    /**
     * Transient because writeObject and readObject store the object themselves.
     */
    private transient Object object;

    /**
     * Creates a property from a Java object. The object should implement the {@link
     * java.io.Serializable} interface.
     *
     * @param o a {@link java.io.Serializable} object.
     */
    public MObjectProp(Object o) {
        // Rejected here because equals calls object.equals without a null check.
        if (o == null) {
            throw new NullPointerException("MObjectProp cannot be created " +
                    "with null argument");
        }
        object = o;
    }

    /**
     * Creates a property form a string. This will try to decode the string using the
     * {@link Base64Util} class and then deserialize it to get back the object.
     *
     * @param sval the string representation of the object. It should be valid
     * base64 data containing a Java serialized object which implements the
     * {@link java.io.Serializable} interface.
     * @throws IOException if the data cannot be decoded or deserialized
     *
     */
    public MObjectProp(String sval) throws IOException {
        // Decoding happens before any deserialization, so input that is not valid Base64 fails
        // here before an ObjectInputStream is opened.
        byte[] bytes = Base64Util.decode(sval);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        ObjectInputStream ois;
        try {
            ois = new ObjectInputStream(bais);
            object = ois.readObject();
            ois.close();
        } catch (ClassNotFoundException e) {
            // Wrapping ClassNotFoundException lets callers handle a single IOException for both
            // bad encoding and an unknown class.
            throw new IOException(e);
        }
    }

    /**
     * Returns the string representation of the object.
     * @see   #MObjectProp(String)   converting back to an object
     * @see   #toString()   representation
     *
     */
    @Override
    @Deprecated
    public String convertToString(String fmt, int flags) {
        // The handler is looked up by class name through MarvinModule and cast to
        // MPropHandlerIface, and the formatting is left to it.
        MPropHandlerIface handler = (MPropHandlerIface) MarvinModule
                .load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }

    /**
     * Returns the underlying object.
     *
     */
    @Override
    public Object getPropValue() {
        return object;
    }

    /**
     * Returns the type of the property ("object").
     *
     */
    @Override
    public String getPropType() {
        return "object";
    }

    /**
     * Returns the type of the property ("ENTITY").
     *
     */
    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * Clones the property.
     *
     */
    @Override
    public MProp cloneProp() {
        // The copy may still share the wrapped object with this property whenever deepCopy cannot
        // clone it.
        return new MObjectProp(deepCopy(object));
    }

    /**
     * Arrays implement Cloneable, so they take the first branch and are rebuilt with the same
     * component type and length. For example, an int[][] {{1,2},{3}} becomes a new int[][] of
     * length 2, and each row is copied the same way, one boxed Integer at a time. Objects that are
     * not Cloneable are returned as the same reference.
     */
    private static Object deepCopy(Object input) {
        if (input instanceof Cloneable) {
            if (input.getClass().isArray()) {
                Class<?> componentType = input.getClass().getComponentType();
                int length = Array.getLength(input);
                Object output = Array.newInstance(componentType, length);
                for (int i = 0; i < length; i++) {
                    // The element read by arrayGet is boxed, and arraySet unboxes it into the new
                    // array of the same component type, so the casts match.
                    arraySet(output, i, deepCopy(arrayGet(input, i)));
                }
                return output;
            } else {
                try {
                    // getMethod finds only public methods, so a class that keeps Object's
                    // protected clone throws NoSuchMethodException and falls through to the catch.
                    Method m = input.getClass().getMethod("clone");
                    return m.invoke(input);
                } catch (Exception ex) {
                    // Any reflective failure returns the original instance, so the copy shares it.
                    return input;
                }
            }
        }
        return input;
    }

    /**
     * One- and two-dimensional primitive arrays are read with typed casts, and the primitive
     * results are autoboxed. Every other array, including object arrays and deeper nesting, goes
     * through Array.get, which also boxes primitives.
     */
    private static Object arrayGet(Object array, int index) {
        Class<?> c = array.getClass();
        if (int[].class == c) {
            return ((int[]) array)[index];
        } else if (float[].class == c) {
            return ((float[]) array)[index];
        } else if (boolean[].class == c) {
            return ((boolean[]) array)[index];
        } else if (char[].class == c) {
            return ((char[]) array)[index];
        } else if (double[].class == c) {
            return ((double[]) array)[index];
        } else if (long[].class == c) {
            return ((long[]) array)[index];
        } else if (short[].class == c) {
            return ((short[]) array)[index];
        } else if (byte[].class == c) {
            return ((byte[]) array)[index];
        } else if (int[][].class == c) {
            return ((int[][]) array)[index];
        } else if (float[][].class == c) {
            return ((float[][]) array)[index];
        } else if (boolean[][].class == c) {
            return ((boolean[][]) array)[index];
        } else if (char[][].class == c) {
            return ((char[][]) array)[index];
        } else if (double[][].class == c) {
            return ((double[][]) array)[index];
        } else if (long[][].class == c) {
            return ((long[][]) array)[index];
        } else if (short[][].class == c) {
            return ((short[][]) array)[index];
        } else if (byte[][].class == c) {
            return ((byte[][]) array)[index];
        } else {
            return Array.get(array, index);
        }
    }

    /**
     * The value must be the box type or array type that matches the component type, or the cast
     * throws ClassCastException. Values from arrayGet on the same array type always meet this.
     */
    private static void arraySet(Object array, int index, Object value) {
        Class<?> c = array.getClass();
        if (int[].class == c) {
            ((int[]) array)[index] = (Integer) value;
        } else if (float[].class == c) {
            ((float[]) array)[index] = (Float) value;
        } else if (boolean[].class == c) {
            ((boolean[]) array)[index] = (Boolean) value;
        } else if (char[].class == c) {
            ((char[]) array)[index] = (Character) value;
        } else if (double[].class == c) {
            ((double[]) array)[index] = (Double) value;
        } else if (long[].class == c) {
            ((long[]) array)[index] = (Long) value;
        } else if (short[].class == c) {
            ((short[]) array)[index] = (Short) value;
        } else if (byte[].class == c) {
            ((byte[]) array)[index] = (Byte) value;
        } else if (int[][].class == c) {
            ((int[][]) array)[index] = (int[]) value;
        } else if (float[][].class == c) {
            ((float[][]) array)[index] = (float[]) value;
        } else if (boolean[][].class == c) {
            ((boolean[][]) array)[index] = (boolean[]) value;
        } else if (char[][].class == c) {
            ((char[][]) array)[index] = (char[]) value;
        } else if (double[][].class == c) {
            ((double[][]) array)[index] = (double[]) value;
        } else if (long[][].class == c) {
            ((long[][]) array)[index] = (long[]) value;
        } else if (short[][].class == c) {
            ((short[][]) array)[index] = (short[]) value;
        } else if (byte[][].class == c) {
            ((byte[][]) array)[index] = (byte[]) value;
        } else {
            // Array.set unwraps and widens the value as needed for any other component type.
            Array.set(array, index, value);
        }
    }

    /**
     * Clones the property.
     *
     */
    @Override
    public Object clone() {
        // Clone delegates to cloneProp, so it deep copies as well.
        return cloneProp();
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        object = in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Fails with an IOException such as NotSerializableException when the wrapped object is
        // not serializable.
        out.writeObject(object);
    }

    /**
     * Compares two objects.
     *
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MObjectProp) {
            MObjectProp p = (MObjectProp) o;
            // Equality follows the wrapped class's own equals, which for arrays is reference
            // identity.
            if (object.equals(p.object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hash code.
     *
     */
    @Override
    public int hashCode() {
        // The hash comes from getPropArraySize inherited from MProp, not from the wrapped object.
        return getPropArraySize();
    }

    /**
     * Returns the underlying object's base64 representation of the serialized form.
     *
     */
    @Override
    public String toString() {
        // The whole object graph is serialized into memory before encoding, so large objects give
        // long strings.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.close();
        } catch (IOException e) {
            // IO errors are rethrown unchecked because toString cannot declare IOException.
            throw new IllegalArgumentException(e);
        }
        try {
            return Base64Util.encode(baos.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
