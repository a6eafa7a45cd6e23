package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MByteArrayProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MStringProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Converts properties ({@link MProp}) to text and back, as the file formats store them: scalars
 * by type name ("integer", "double", "Molecule" ...) or XSD type ("ENTITY" values are written
 * as "MProp:type:value"), and arrays with their size and delimiter.
 */
@PublicAPI
public final class MPropHandler {

    /**
     * Loaded by name at run time, so this class works without that module. Without the module,
     * reading such a property fails with a MolFormatException.
     */
    private static final String VOLUMETRIC_DATA_CLASS = "beldetia.marvin.modules.mprop.VolumetricData";

    private MPropHandler() {
    }

    /**
     * The property of the given key as text, or null if there is none.
     */
    public static String convertToString(MPropertyContainer props, String key) {
        MProp p = props.get(key);
        // A null format means molecules and documents are written as MRV.
        return p == null ? null : convertToString(p, null);
    }

    /**
     * The property as text; molecules and documents in the given format (MRV if null).
     *
     * @throws IllegalArgumentException if the property cannot be written in the format
     */
    public static String convertToString(MProp p, String fmt) {
        if (p instanceof MStringProp) {
            return ((MStringProp) p).stringValue();
        }
        // A document can be the value of a property of any class, so the value is checked, not
        // only the property class.
        if (p instanceof MMoleculeProp || p.getPropValue() instanceof MDocument) {
            String f = fmt == null ? "mrv" : fmt;
            try {
                if (p instanceof MMoleculeProp) {
                    return MolExporter.exportToFormat(((MMoleculeProp) p).getMolecule(), f);
                }
                return MolExporter.exportToFormat((MDocument) p.getPropValue(), f);
            } catch (IOException ex) {
                // The export's IOException becomes unchecked, so callers of this method need not
                // handle I/O errors.
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
        // Every other property is written by its own toString.
        return String.valueOf(p);
    }

    public static String convertToString(MProp p, String fmt, int flags) {
        // The flags do not change the result; it is the same text as the two-argument form gives.
        return convertToString(p, fmt);
    }

    /**
     * Creates a property from its XSD type and text, as written in CML and MRV files.
     */
    public static MProp stringToScalar(String xsdType, String value) throws MolFormatException {
        // stripPrefix passes null through, so a null type still reaches the check below and gives
        // a string.
        xsdType = stripPrefix(xsdType);
        if (xsdType == null || xsdType.equals("string")) {
            return new MStringProp(value);
        }
        if (xsdType.equals("ENTITY")) {
            // "MProp:integer:42" gives an integer property of 42. The colon search starts at 6,
            // just after "MProp:". A value without a second colon stays a plain string.
            if (value.startsWith("MProp:")) {
                int sep = value.indexOf(':', 6);
                if (sep > 0) {
                    return createScalar(value.substring(6, sep), value.substring(sep + 1));
                }
            }
            return new MStringProp(value);
        }
        return createScalar(xsdType, value);
    }

    /**
     * Creates an array property from its XSD type, text, size (-1 if not given) and delimiter
     * (-1 for white space).
     */
    public static MProp stringToArray(String xsdType, String value, int size, int delim)
            throws MolFormatException {
        return createArray(stripPrefix(xsdType), value, size, delim);
    }

    /**
     * The type without the "xsd:" namespace prefix.
     */
    private static String stripPrefix(String xsdType) {
        return xsdType != null && xsdType.startsWith("xsd:") ? xsdType.substring(4) : xsdType;
    }

    public static MProp createScalar(String type, String value) throws MolFormatException {
        return createScalar(type, value, null);
    }

    /**
     * Creates a property of the given type name from its text.
     */
    public static MProp createScalar(String type, String value, MProgressMonitor pmon)
            throws MolFormatException {
        try {
            // A null type throws NullPointerException here. The RuntimeException catch below turns
            // it into a MolFormatException.
            switch (type) {
            case MProp.TYPE_STRING:
                return new MStringProp(value);
            case MProp.TYPE_INTEGER:
            // The XSD names "int" and "float" are read like the type names.
            case "int":
                // The text is trimmed, since file values may carry spaces or line breaks. An
                // unparsable number becomes a MolFormatException below.
                return new MIntegerProp(Integer.parseInt(value.trim()));
            case MProp.TYPE_DOUBLE:
            case "float":
                return new MDoubleProp(Double.parseDouble(value.trim()));
            case MProp.TYPE_BOOLEAN:
                return new MBooleanProp(value.trim());
            case MProp.TYPE_FONT:
                return new MFontProp(value);
            case MProp.TYPE_MOLECULE:
                return new MMoleculeProp(MolImporter.importMol(value));
            case MProp.TYPE_MDOCUMENT_PROP:
                // The importer is given UTF-8 bytes. An unsupported encoding would be an
                // IOException, which is caught below.
                MDocument doc = MolImporter.importDoc(value.getBytes("UTF-8"));
                if (doc == null) {
                    throw new MolFormatException("No document in property value");
                }
                // The property of the read document is returned, not the document itself.
                return doc.getMProp();
            case MProp.TYPE_3D_COORDS:
                return new MHCoords3DProp(value);
            case MProp.TYPE_OBJECT:
                return new MObjectProp(value);
            case MProp.TYPE_VOLUMETRIC_DATA:
                // The module class needs a public constructor taking (String, MProgressMonitor).
                // The monitor is passed through and may be null.
                return (MProp) Class.forName(VOLUMETRIC_DATA_CLASS)
                        .getConstructor(String.class, MProgressMonitor.class).newInstance(value, pmon);
            default:
                throw new MolFormatException("Unknown property type \"" + type + "\"");
            }
        } catch (MolFormatException ex) {
            // Rethrown as it is, so its own message is not wrapped again by the broader catch
            // below.
            throw ex;
        } catch (InvocationTargetException ex) {
            // The constructor's own exception is reported, not the reflection wrapper around it.
            // This catch must stay before ReflectiveOperationException, which includes it.
            throw new MolFormatException(ex.getTargetException().getMessage(), ex.getTargetException());
        } catch (IOException | ReflectiveOperationException | RuntimeException ex) {
            // Every other failure, such as a bad number, a missing class or a reading error,
            // becomes a MolFormatException naming the type.
            throw new MolFormatException("Cannot read " + type + " property: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates an array property of the given element type from its text.
     *
     * @param count number of elements, -1 if not known
     * @param delim the delimiter character, -1 for white space
     */
    public static MProp createArray(String type, String value, int count, int delim)
            throws MolFormatException {
        try {
            switch (type) {
            case MProp.TYPE_ARRAY_INTEGER:
            case "int":
                return new MIntegerArrayProp(value, count, delim);
            case MProp.TYPE_ARRAY_DOUBLE:
            case "float":
                return new MDoubleArrayProp(value, count, delim);
            case MProp.TYPE_ARRAY_BYTE:
                return new MByteArrayProp(value, count, delim);
            default:
                throw new MolFormatException("Unknown array property type \"" + type + "\"");
            }
        } catch (IllegalArgumentException ex) {
            // NumberFormatException is an IllegalArgumentException, so an unparsable element ends
            // here too.
            throw new MolFormatException("Cannot read " + type + " array: " + ex.getMessage(), ex);
        }
    }
}
