package beldetia.util;

import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.AromatizeAction;
import beldetia.standardizer.actions.DearomatizeAction;

import com.beldetia.search.AromatizationMethod;

import java.util.List;

/**
 * Internal standardizer related utilities used by the MolSearch package.
 * This class can be used by other packages.
 *
 */
public class MolSearchStandardizerUtil {

    /**
     * Determine, if the given Standardizer contains Dearomatize or Aromatize action,
     * and returns the 'AromatizationMethod' according to the last occurrence of any the actions,
     * or the 'AromatizationMethod.NONE' if no action occur.
     *
     * @param standardizer the standardizer
     * @return AromatizationMethod or NONE
     */
    static public AromatizationMethod getAromatizationMethod(
            Standardizer standardizer) {

        // Only the action order matters here: the last aromatize or dearomatize action decides the
        // result, as it is the final state after standardization.
        List<StandardizerAction> actions =
                standardizer.getConfiguration().getActions();

        // Scanning backwards lets the first match found be returned at once.
        for (int i = actions.size() - 1; i >= 0; i--) {
            StandardizerAction action = actions.get(i);
            if (action instanceof DearomatizeAction) {
                return AromatizationMethod.NONE;
            }
            if (action instanceof AromatizeAction) {
                // The aromatize type code must match an AromatizationMethod constant name, or
                // valueOf throws IllegalArgumentException.
                return AromatizationMethod.valueOf(
                        ((AromatizeAction) action).getType().getCode());
            }
        }

        return AromatizationMethod.NONE;
    }

}
