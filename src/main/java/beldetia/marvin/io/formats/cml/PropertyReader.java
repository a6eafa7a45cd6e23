/*
 * Parses attribute strings from CML property and scalar tags into Java values: set-numbered maps
 * of doubles or fonts, arrays of doubles, and typed scalar values for atom and bond properties.
 * getAtomProperty and readBondProperties check key, value and dataType the same way, strip an
 * "xsd:" prefix and hand conversion to getValue. readAtomProperties stores the converted value on
 * the atom, while readBondProperties appends key and value to the parallel lists in parsedData.
 * Missing attributes and entries without a colon are reported as MolFormatException.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MFont;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class PropertyReader {
    /**
     * Creates a map from a String in the format:
     *  "1:value 2:value 3:value"
     *
     * @param val      value to be interpreted
     * @param propname property name
     *
     * @return the parsed value
     *
     * @throws beldetia.formats.MolFormatException
     */
    static Map<Integer, Double> readSetLT(String val, String propname)
            throws MolFormatException {

        // A null input yields null rather than an empty map; an empty or separator-only string
        // gives an empty map.
        if (val == null) {
            return null;
        }
        // Commas, spaces, tabs and line breaks all separate entries, so "1:0.5, 2:1.5" yields the
        // map {1=0.5, 2=1.5}.
        final StringTokenizer st = new StringTokenizer(val, ", \t\n\r");
        final int n = st.countTokens();
        final Map<Integer, Double> lth = new HashMap<Integer, Double>();

        for (int i = 0; i < n; i++) {
            final String s = st.nextToken();
            // Only the first colon splits an entry: the text before it is read as the integer set
            // number, the rest as the double value.
            final int k = s.indexOf(':');

            if (k < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }

            final int setNo = Integer.parseInt(s.substring(0,k));

            // A repeated set number replaces the value stored for it earlier.
            lth.put(new Integer(setNo), Double.valueOf(s.substring(k+1)));
        }
        return lth;
    }

    static double readDoubleValue(String val, String property) throws MolFormatException {
        double doubleVal = 0;
        try {
            doubleVal = Double.parseDouble(val);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("MDocument property \"" + property + "\" is in bad format, double expected.");
        }
        return doubleVal;
    }

    static Map<Integer, MFont> readSetFont(String val, String propname)
            throws MolFormatException {
        if (val == null) {
            return null;
        }
        // Spaces are not separators here, unlike in readSetLT, so everything after an entry's
        // first colon, spaces included, is passed whole to the MFont constructor.
        final StringTokenizer st = new StringTokenizer(val, ",\t\n\r");
        final int n = st.countTokens();
        final Map<Integer, MFont> fh = new HashMap<Integer, MFont>();

        for (int i = 0; i < n; i++) {
            final String s = st.nextToken();
            final int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException(
                        "MDocument property \"" + propname + "\" is in bad format");
            }
            final int setNo = Integer.parseInt(s.substring(0, k));

            fh.put(new Integer(setNo), new MFont(s.substring(k + 1)));
        }
        return fh;
    }

    /**
     * Static function for reading a floating point array from a String. Each
     * floating point element of the String is separated by whitespace.
     *
     * @param s     floating point array in String
     * @return      the parsed value in array of floating point elements
     * @throws beldetia.formats.MolFormatException
     */
    static double[] getTagPropertyAsDoubleArray(String s)
            throws MolFormatException {

        if (s != null) {
            // Uses the default whitespace delimiters, so "1.0 2.5" gives {1.0, 2.5} and an empty
            // string gives a zero-length array.
            final StringTokenizer st = new StringTokenizer(s);
            final int n = st.countTokens();

            try {
                final double[] x = new double[n];
                for (int i=0; i<n; i++) {
                    x[i] = Double.valueOf(st.nextToken()).doubleValue();
                }
                return x;
            } catch (NumberFormatException ex) {
                throw new MolFormatException(
                        "invalid number in floating point array");
            }
        }
        return null;
    }


    /**
     * Takes a type name without its "xsd:" prefix, for example "integer" turns "42" into Integer
     * 42; any type name not listed returns null.
     */
    static Object getValue(String value, String dataType) {
        if (dataType.equals("string"))  {
            return value;
        } else if (dataType.equals("integer")) {
            return Integer.valueOf(value);
        } else if (dataType.equals("boolean")) {
            // Boolean.valueOf yields true only for "true" in any letter case, and false for every
            // other text.
            return Boolean.valueOf(value);
        } else if (dataType.equals("double")) {
            return Double.valueOf(value);
        } else if (dataType.equals("float")) {
            return Float.valueOf(value);
        } else {
            return null;
        }
    }

    static void readAtomProperties(String key, String dataType, String value, MolAtom a) throws MolFormatException {
        Object v = getAtomProperty(key, dataType, value);
        // The property is stored even when the converted value is null, for an empty untyped value
        // or an unknown type.
        a.putProperty(key, v);
    }

    static Object getAtomProperty(String key, String dataType, String value) throws MolFormatException {
        if (key == null) {
            throw new MolFormatException("Missing title attribute in <scalar> tag of atom description");
        }
        if (value == null) {
            throw new MolFormatException("Missing value attribute in <scalar> tag of atom description");
        }
        // An empty value may come without a dataType and then gives a null property; a non-empty
        // value must have one.
        if (dataType == null && !value.equals("")) {
            throw new MolFormatException("Missing dataType attribute in <scalar> tag of atom description");
        }
        if (dataType == null) {
            return null;
        } else if (dataType.startsWith("xsd:")) {
            // Drops the four-character prefix, so "xsd:double" becomes "double".
            dataType = dataType.substring(4);
            return getValue(value, dataType);
        } else {
            throw new MolFormatException("Unsupported dataType attribute value: " + dataType);
        }
    }

    static void readBondProperties(String key, String dataType, String value, ParsedData parsedData) throws MolFormatException {
        if (key == null) {
            throw new MolFormatException("Missing title attribute in <scalar> tag of atom description");
        }
        if (value == null) {
            throw new MolFormatException("Missing value attribute in <scalar> tag of atom description");
        }
        if (dataType == null && !value.equals("")) {
            throw new MolFormatException("Missing dataType attribute in <scalar> tag of atom description");
        }
        if (dataType == null) {
            // Key and value are always added together so both lists stay the same length and index
            // i of one matches index i of the other.
            parsedData.propertyKey.add(key);
            parsedData.propertyValue.add(null);
        } else if (dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
            parsedData.propertyKey.add(key);
            parsedData.propertyValue.add(getValue(value, dataType));
        }
    }
}
