/*
 * Static facade: each method forwards to the matching License method, and the overloads without a
 * timestamp supply the current time before forwarding.
 */
package beldetia.license;

@Deprecated
public class LicenseStateChecker {

    static long getExpirationTime(License license) {
        return license.getExpirationTime();
    }

    static boolean isExpired(License license, long timeStamp) {
        return license.isExpired();
    }

    static boolean isInvalid(License license, long timeStamp) {
        return license.isInvalid();
    }

    static boolean isInvalid(License license) {
        return isInvalid(license, System.currentTimeMillis());
    }

    static boolean isExpired(License license) {
        return isExpired(license, System.currentTimeMillis());
    }

    static boolean isAboutToExpire(License license, long timeStamp) {
        return license.isAboutToExpire();
    }

    static boolean isAboutToExpire(License license) {
        return isAboutToExpire(license, System.currentTimeMillis());
    }

    /**
     * Returns the display text of the state, e.g. "About to Expire" for ABOUT_TO_EXPIRE.
     */
    @Deprecated
    public static String getValidationState(License license) {
        return license.getValidationState().getText();
    }

    /**
     * Returns the enum itself, giving callers getInt codes as well as text.
     */
    static LicenseValidationState getValidation(License license) {
        return license.getValidationState();
    }
}
