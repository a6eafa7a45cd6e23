package beldetia.marvin.paint.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the display option values of older versions (written with capitals) to the current names.
 */
public class LegacyDisplayOptions {

    /**
     * Keys are case-sensitive, so only these exact spellings are converted.
     */
    private static final Map<String, String> LEGACY_NAMES = new HashMap<>();

    static {
        LEGACY_NAMES.put("MDL", "mdl");
        LEGACY_NAMES.put("Daylight", "daylight");
        LEGACY_NAMES.put("DAYLIGHT", "daylight");
    }

    private LegacyDisplayOptions() {
    }

    /**
     * @return the current name of a legacy option value, or the value itself when it is current
     */
    public static String convert(String value) {
        String current = LEGACY_NAMES.get(value);
        // Values not in the map, including null, are returned unchanged.
        return current != null ? current : value;
    }
}
