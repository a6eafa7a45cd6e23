package beldetia.core.util.differ;

import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Contains auxiliary methods to help implementing differ objects.
 */
class DifferUtils {
    /**
     * <code>getAttributeDifferenceString</code> can transform two arguments into string.
     * If either string representation is longer than 10 characters, the vertical version will be used.
     * Otherwise a horizontal version will be produced.
     * @param attributeName The name of the different attribute
     * @param attribute1 The first attribute expressed as string
     * @param attribute2 The second attribute expressed as string
     * @return The difference formatted into a string
     * {@code
     *  Examples:
     *  Horizontal version:
     *      Different <attributeName>: +<attribute1>, -<attribute2>
     *
     *  Vertical version:
     *      Different <attributeName>:
     *      +<attribute1>,
     *      -<attribute2>
     * }
     */
    static String getAttributeDifferenceString(String attributeName, String attribute1, String attribute2) {
        // first convert nulls into strings
        attribute1 = String.valueOf(attribute1);
        attribute2 = String.valueOf(attribute2);
        // Both strings must be at most 10 characters for the single-line form. For example,
        // "Different bond type: +1, -2". If either is longer, the platform line separator replaces
        // both spaces.
        String separator = attribute1.length() <= 10 && attribute2.length() <= 10 ? " " : System.getProperty("line.separator");
        return "Different " + attributeName + ":" + separator + "+" + attribute1 + "," + separator + "-" + attribute2;
    }

    /**
     * Extension of {@link #getAttributeDifferenceString(String, String, String)} for integer values.
     * @see #getAttributeDifferenceString(String, String, String)
     */
    static String getAttributeDifferenceString(String attributeName, int attribute1, int attribute2) {
        // An int passed here is printed as its decimal value, so masked flag bits show up as large
        // or negative numbers.
        return getAttributeDifferenceString(attributeName, String.valueOf(attribute1), String.valueOf(attribute2));
    }

    /**
     * Extension of {@link #getAttributeDifferenceString(String, String, String)} for boolean values.
     * @see #getAttributeDifferenceString(String, String, String)
     */
    static String getAttributeDifferenceString(String attributeName, boolean attribute1, boolean attribute2) {
        return getAttributeDifferenceString(attributeName, String.valueOf(attribute1), String.valueOf(attribute2));
    }

    /**
     * Extension of {@link #getAttributeDifferenceString(String, String, String)} for double values.
     * @see #getAttributeDifferenceString(String, String, String)
     */
    static String getAttributeDifferenceString(String attributeName, double attribute1, double attribute2) {
        return getAttributeDifferenceString(attributeName, String.valueOf(attribute1), String.valueOf(attribute2));
    }

    /**
     * Extension of {@link #getAttributeDifferenceString(String, String, String)} implemented via toString methods.
     * @see #getAttributeDifferenceString(String, String, String)
     */
    static String getAttributeDifferenceString(String attributeName, Object attribute1, Object attribute2) {
        return getAttributeDifferenceString(attributeName, String.valueOf(attribute1), String.valueOf(attribute2));
    }

    /**
     * Returns the label center of a {@link MolAtom} if possible.
     *
     * @param atom a {@link MolAtom} object
     * @return the label center of the given {@link MolAtom} if it is a {@code SgroupAtom}, and an empty string
     * otherwise
     */
    static String getLabelCenter(MolAtom atom) {
        // Atoms with atomic number 135 are assumed to be SgroupAtom. Any other class with that
        // number would throw ClassCastException on this cast.
        if (atom.getAtno() == 135) {
            return Integer.toString(((SgroupAtom) atom).getLabelCenter());
        }
        return "";
    }

    /**
     * Returns the left extension name of a {@link MolAtom} if possible.
     *
     * @param atom a {@link MolAtom} object
     * @return the left extension name of the given {@link MolAtom} if it is a {@code SgroupAtom}, and an empty string
     * otherwise
     */
    static String getLeftName(MolAtom atom) {
        if (atom.getAtno() == 135) {
            // May return null if getLeftName does. Only non-135 atoms are sure to give "".
            return ((SgroupAtom) atom).getLeftName();
        }
        return "";
    }

    /**
     * Returns the right extension name of a {@link MolAtom} if possible.
     *
     * @param atom a {@link MolAtom} object
     * @return the right extension name of the given {@link MolAtom} if it is a {@code SgroupAtom}, and an empty string
     * otherwise
     */
    static String getRightName(MolAtom atom) {
        if (atom.getAtno() == 135) {
            return ((SgroupAtom) atom).getRightName();
        }
        return "";
    }

    /**
     * Returns the query property list of the given atom in a string.
     * Each entry is enclosed in '(' and ')'.
     *
     * @param atom the {@link MolAtom} on which the query properties will be listed
     * @return the query property list in a string
     */
    static String getQueryPropertyList(MolAtom atom) {
        if (atom != null) {
            String propertyList = "";
            // Properties are listed in the order getQPropNames returns them. An array of the same
            // properties in another order gives a different string.
            String[] propertyNames = atom.getQPropNames();
            for (String name : propertyNames) {
                // Assumes every listed name has a non-null value. A null value would throw
                // NullPointerException in toString.
                propertyList = propertyList.concat("(" + name + ", " + atom.getQProp(name).toString() + ")");
            }
            return propertyList;
        }
        return "";
    }

    /**
     * Returns true if strings are not null and are equal, or if both strings are null.
     * Otherwise false is returned.
     * @param string1 The first string.
     * @param string2 The second string.
     * @return true or false according to the general contract.
     */
    static boolean equalsStrings(String string1, String string2) {
        // Both null gives true, and exactly one null gives false.
        if (string1 != null && string2 != null) {
            return string1.equals(string2);
        } else if (string1 == null && string2 != null || string1 != null && string2 == null){
            return false;
        }
        return true;
    }

    /**
     * Returns the alternative name  of a {@link MolAtom} in a string, if possible, otherwise it returns an empty string.
     * @param atom a {@link MolAtom} object
     * @return the alternative name of the given {@link MolAtom}, if it is a {@link LeavingGroupAtom}, otherwise if
     * the given  {@link MolAtom} is not a leaving group, an empty string is returned.
     */
    static String getAlternativeName(MolAtom atom) {
        // Selected with instanceof rather than atomic number, unlike the SgroupAtom helpers above.
        if (atom instanceof LeavingGroupAtom) {
            return ((LeavingGroupAtom)atom).getAlternativeName();
        }
        return "";
    }
}
