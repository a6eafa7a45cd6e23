package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Loads resource bundles in the languages the program is translated to.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * Loads a resource bundle in the default locale if it is among the supported ones, otherwise
     * in English.
     *
     * @param name the base name of the bundle
     * @param locales the supported locales separated by spaces or commas (such as "en de ja"), or
     *            null to take the default locale
     * @return the bundle
     */
    public static ResourceBundle getResourceBundle(String name, String locales) {
        // With locales null, the default locale is used whatever it is.
        Locale locale = Locale.getDefault();
        if (locales != null) {
            boolean supported = false;
            // "en, de" and "en de" both give the tokens en and de.
            StringTokenizer st = new StringTokenizer(locales, " ,");
            while (st.hasMoreTokens() && !supported) {
                String l = st.nextToken();
                // Matches either the whole locale or just its language, so "de" in the list also
                // covers a default of de_DE.
                supported = l.equalsIgnoreCase(locale.toString()) || l.equalsIgnoreCase(locale.getLanguage());
            }
            if (!supported) {
                locale = Locale.ENGLISH;
            }
        }
        return ResourceBundle.getBundle(name, locale);
    }
}
