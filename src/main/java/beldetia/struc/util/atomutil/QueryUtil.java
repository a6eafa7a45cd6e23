package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;

import java.util.Iterator;
import java.util.Set;

/**
 *
 * Query utility functions.
 */
public class QueryUtil {

    /**
     * Checks whether the MolAtom has any supported query property, except for the
     * given ones.
     *
     * @param ma the MolAtom to check
     * @param queryPropsToExclude Query property names to exclude, specified as
     * characters, e.g "Hc". Query properties specified in this string will be
     * skipped when checking, other supported query properties will be checked.
     * @return <code>true</code> if the MolAtom has the specified query
     * properties, <code>false</code> otherwise.
     */
    public static boolean hasQueryProp(final MolAtom ma, final String queryPropsToExclude) {
        // A null set means the atom has no query properties.
        Set<String> props = ma.getQPropNameSet();
        if (props == null) {
            return false;
        }
        for (Iterator<String> it = props.iterator(); it.hasNext();) {

            String s = it.next();
            // One-letter names match only the listed supported codes unless excluded; for example
            // "H" with exclusion "Hc" is skipped.
            if(s.length() == 1 ) {
                char c = s.charAt(0);
                if(queryPropsToExclude.indexOf(c) < 0  && "HXDRrahsuc".indexOf(c) >= 0) {
                    return true;
                }
            } else {
                //FIXME introduce constants for the Qps
                if("rb".equals(s)) {
                    // "rb" is excluded only when the whole substring "rb" appears, so excluding
                    // "r" alone does not exclude it.
                    if(queryPropsToExclude.indexOf("rb") < 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
