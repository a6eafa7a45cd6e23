package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.io.Serializable;

@PublicAPI
public abstract class MProp implements Cloneable, Serializable
{
    /**
     * The array and primitive type strings "double" and "integer" are equal, so a type string
     * alone does not tell an array from a scalar.
     */
    public static final String TYPE_CONFORMER_DESCRIPTOR = "beldetia.marvin.modelling.struc.ConformersDescriptor";
    public static final String TYPE_VOLUMETRIC_DATA = "VolumetricData";

    /** The "gathered" property collections. */
    public static final String TYPE_COLLECTION_HASH = "MHashProp";
    public static final String TYPE_COLLECTION_LIST = "MListProp";
    /** The property array types.
     *  An MArrayProp of the corresponding type is used to represent
     *  these types. */
    public static final String TYPE_ARRAY_BYTE = "byte";
    public static final String TYPE_ARRAY_DOUBLE = "double";
    public static final String TYPE_ARRAY_INTEGER = "integer";

    /** The primitive types, the property value types.
     *  Numberal values are represented in reduced size.
     *  DOUBLE and INTEGER can be presented in arbitrary length numbers
     *  in this case NUMBER xsd-type is used.
     *  Probably the BOOLEAN type's handling could be simpler by using
     *  INTEGER but for highlighting its existence it is used as an
     *  own type. */
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_FONT = "mfont";
    public static final String TYPE_OBJECT = "object";

    /** The reference property types.
     *  These types are not contained in the value as value but they are
     *  referenced. Gathered props also can be included in a ref type prop
     *  i.e. MRefProp.PropValue may be MolTable which is an MListProp.
     *
     *  It is not a bad idea to create a new type instead of creating a set
     *  (collection of refs) from a ref. */
    public static final String TYPE_MOLECULE = "Molecule";
    public static final String TYPE_MDOCUMENT_PROP = "MDocument";

    /** Coordinate constants. */
    public static final String TYPE_3D_COORDS = "MHCoords3D";

    private static final long serialVersionUID = -5699803671884637223L;

    /**
     * If MProp is coordinate dependent it should be lost if coordinates of
     * a structure changes.
     */
    public static final int COORDDEP = 1;

    /**
     * returns the size of property array of the primitive array property.
     * if it is not array or it is a non primitive array then -1 is the return value, which is
     * a valid return value for primitive array property with no elements<BR><BR>
     * 
     * Also this operation is needed to perform pipe tasks fast because even if
     * a property is primitive array property, it can contain a lots of elements...<BR><BR>
     * 
     * @return size of prop array if property is primitive array property otherwise -1.
     */
    public int getPropArraySize(){
    	return -1;
    }
    
    @Deprecated
    public abstract String convertToString(String pattern, int len);

    @Deprecated
    public final String convertToString(String pattern) {
        return convertToString(pattern, 0);
    }

    /**
     * @return The value of the property.
     */
    public abstract Object getPropValue();

    /**
     * @return The type of the property, one of the TYPE_* constants.
     */
    public abstract String getPropType();

    /**
     * Get the XSD type of the property.
     */
    public abstract String getPropXSDType();

    public abstract MProp cloneProp();

    public final boolean isCoordDependent(){
        return coordDependent;
    }

    /**
     * Recorded only by setCoordDependent, which marks the property as coordinate dependent for
     * good. No method here clears that flag.
     */
    private long grinvCC = 0;
    private boolean coordDependent = false;

    protected final long getGrinvCC() {
        return grinvCC;
    }

    protected final void setCoordDependent(long gcc) {
        coordDependent = true;
        grinvCC = gcc;
    }

    @Override
    public String toString() {
        // Shortens Object's default class@hash text by cutting everything up to the last dot, so
        // only the simple name and hash remain.
        String s = super.toString();
        int i = s.lastIndexOf('.');
        return i >= 0 ? s.substring(i+1): s;
    }
}
