package beldetia.license;

import com.beldetia.version.VersionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates a BeldeTia License.
 * Contains only simple string fields and simple read-only access to them.
 * 
 */
public class License implements Cloneable, Comparable<License> {

    public static final String ROOT = "BeldeTia";
    public static final String LICENSE_TAG = "License";
    public static final String NOTE = "PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.";
    //fixed field names
    public static final String SOFTWARE = "Software";
    public static final String LICENSE_TERM = "License Term";
    public static final String LICENSEE = "Licensee";
    public static final String LICENSED_UNIT_COUNT = "Number of Users";
    public static final String EXPIRATION_DATE = "Expiration Date";
    public static final String SUPPORT_EXPIRATION_DATE = "Support Expiration Date";
    public static final String RESTRICTION = "Restriction";
    //fixed restriction names
    public static final String SINGLE_BATCH_RESTRICTION = "Single/Batch";    
    public static final String BSP_RESTRICTION = "B/S/P";
    public static final String BSPE_RESTRICTION = "B/S/P/E";
    public static final String GUI_API_RESTRICTION = "GUI/API";
    public static final String REGULATION_RESTRICTION = "Regulation";
    public static final String SEARCH_PER_MIN_RESTRICTION = "Search/Min";
    public static final String PASSWORD_ALLOWED = "Password Allowed";
    public static final String PASSWORD_NOT_ALLOWED = "Password Not Allowed";
    public static final String HELD_CONTENT = "Held Content Only";
    public static final String INTEGRATION_NOT_ALLOWED = "Integration Not Allowed";
    public static final String INTEGRATED = "Integrated With";
    public static final String SERVER_USE = "Server Use";
    public static final String MODULE_RESTRICTION = "Modules";

    //component levels
    public static final String BASIC = "Basic";
    public static final String STANDARD = "Standard";
    public static final String PROFESSIONAL = "Professional";
    public static final String ENTERPRISE = "Enterprise";

    //fixed field values
    public static final String LICENSE_TERM_ANNUAL = "Annual";
    public static final String LICENSE_TERM_PERPETUAL = "Perpetual";
    public static final String LICENSE_TERM_EVALUATION = "Evaluation";
    public static final String LICENSE_TERM_ACADEMIC_RESEARCH = "Academic Research";
    public static final String LICENSE_TERM_ACADEMIC_TEACHING = "Academic Teaching";
    public static final String LICENSE_TERM_ACADEMIC = "Academic";


    //fixed flag names
    public static final String COMMENT = "Comment";
    public static final String HARDWARE = "Hardware";
    public static final String SIGNATURE = "Signature";
    //preset constants
    public static final String DEFAULT_LICENSED_UNIT_COUNT = "Unlimited";
    public static final String SEARCH_PER_MIN_UNLIMITED = "Unlimited";
    public static final String NEVER_EXPIRES = "Never";
    public static final String SERVER_USE_ALLOWED = "Allowed";
    public static final String SERVER_USE_NOT_ALLOWED = "Not Allowed";

    public static final String VALIDATION = "Validation";
    /**
     * State of valid license
     *
     * @see #getState()
     * @deprecated use {@link #getValidationState()}
     */
    @Deprecated
    public static final String VALID = "Valid";
    /**
     * State of invalid license
     *
     * @see #getState()
     *
     * @deprecated use {@link #getValidationState()}
     */
    @Deprecated
    public static final String INVALID = "Invalid";
    /**
     * State of expired license
     *
     * @see #getState()
     * @deprecated use {@link #getValidationState()}
     */
    @Deprecated
    public static final String EXPIRED = "Expired";
    /**
     * State of a license, that is about to expire
     *
     * @see #getState()
     * @deprecated use {@link #getValidationState()}
     */
    @Deprecated
    public static final String ABOUT_TO_EXPIRE = "About to Expire";
    /**
     * ID of valid license
     *
     * @see #getState()
     * @see #getValidationState()
     * @deprecated use {@link #getValidationState()}
     */
    @Deprecated
    public static final int VALID_ID = 1;
    /**
     * ID of invalid license(s)
     *
     * @deprecated use {@link #getValidationState()}
     * @see #getState()
     */
    @Deprecated
    public static final int INVALID_ID = 2;
    /**
     * ID of expired license
     *
     * @deprecated use {@link #getValidationState()}
     * @see #getState()
     */
    @Deprecated
    public static final int EXPIRED_ID = 3;
    /**
     * ID of a license that is about to expire
     *
     * @deprecated use {@link #getValidationState()}
     * @see #getState()
     */
    @Deprecated
    public static final int ABOUT_TO_EXPIRE_ID = 4;
    //fields
    private Map<String, String> fields = new HashMap<>();
    private Map<String, String> restrictions = new HashMap<>();
    private String signature = null;
    /**
     * Start of the about-to-expire window in milliseconds; equals exactExpiration for evaluation
     * licenses.
     */
    private final long aboutToExpiration;
    /**
     * First millisecond after the expiration day, or Long.MAX_VALUE for "Never".
     */
    private final long exactExpiration;
    /**
     * First millisecond after the support expiration day, derived from a far-future date for
     * "Never".
     */
    private final long supportExpiration;
    /**
     * Build time of the running software; a build after support expiration makes the license
     * expired.
     */
    private final long buildDateInMillis;
    /**
     * Maximum validity for EVAL licenses to be accepted.
     */
    private static final int EVALUATION_MAXIMAL_VALIDITY_IN_MONTH = 3;
    /**
     * Maximum validity for temporary extended licenses to be accepted in case of annual license.
     */
    private static final int TEMPORARY_EXTENDED_ANNUAL_MAXIMAL_VALIDITY_IN_MONTH = 66;
    /**
     * Maximum validity for licenses to be accepted. Used for every license term
     * except evaluation and annual licenses.
     */
    private static final int GENERAL_MAXIMAL_VALIDITY_IN_MONTH = 30;

    @Override
    public License clone() throws CloneNotSupportedException {
        // The maps are copied so changes to a clone do not affect the original.
        License clone = (License) super.clone();
        clone.fields = new HashMap<>(fields);
        clone.restrictions = new HashMap<>(restrictions);

        // immutable String field does not have to be cloned

        return clone;
    }

    /**
     * Returns the  license data part of the license
     * @return  license data of this object in a String
     */
    public String getLicenseData() {
        ArrayList<String> licenseDataElements = new ArrayList<>();
        String licenseData = "";

        for (Map.Entry<String,String> nameAndValue : fields.entrySet()) {
           licenseDataElements.add(nameAndValue.getKey()+"="+nameAndValue.getValue());
        }

        for (Map.Entry<String,String> restriction : restrictions.entrySet()) {
            licenseDataElements.add(restriction.getKey()+"="+restriction.getValue());
        }

        // Entries are sorted so the output does not depend on HashMap iteration order; fields and
        // restrictions are merged before sorting.
        Collections.sort(licenseDataElements);

        for(String licenseDataElement : licenseDataElements){
            licenseData += licenseDataElement + "\n";
        }

        return licenseData;
    }

    /**
     * Returns the fields and then the restrictions of the license as "key: value" lines.
     *
     * @return contained key-value pairs as string
     */
    @Override
    public String toString() {
        String licenseData = "";
        // Unlike getLicenseData, this order follows HashMap iteration and is not stable.
        for (Map.Entry<String, String> nameAndValue : fields.entrySet()) {
            licenseData += nameAndValue.getKey() + ": " + nameAndValue.getValue() + "\n";
        }
        for (Map.Entry<String, String> restriction : restrictions.entrySet()) {
            licenseData += restriction.getKey() + ": " + restriction.getValue() + "\n";
        }

        return licenseData;
    }

    /**
     * Returns the set of field names. Field is a key-value pair with
     * Key="Not restriction"
     *
     * @return the set of field names
     */
    public Set<String> getFieldNames() {
        // The live key set of the internal map is returned, so removals through it change this
        // license.
        return fields.keySet();
    }

    /**
     * Returns the field value corresponding to the given field name. Field is
     * a key-value pair with Key="Not restriction"
     *
     * @param fName field name
     * @return field value
     */
    public String getFieldValue(String fName) {
        return fields.get(fName);
    }

    /**
     * Returns the software name.
     *
     * @return software name
     */
    public String getSoftware() {
        return getFieldValue(SOFTWARE);
    }

    /**
     * Returns the license term. Possible values:<ul> <li>Academic</li>
     * <li>Evaluation</li> <li>Annual</li> <li>Perpetual</li> </ul>
     *
     * @return value of the license term field
     */
    public String getLicenseTerm() {
        return getFieldValue(LICENSE_TERM);
    }

    /**
     * Returns the licensee.
     *
     * @return licensee's name
     */
    public String getLicensee() {
        return getFieldValue(LICENSEE);
    }

    /**
     * Returns the number of license activations allowed by the license
     * ("Number of Users"). The value can be an integer or "Unlimited".
     * @return value of Number of Users field
     */
    public String getLicensedUnitCount() {
        return getFieldValue(LICENSED_UNIT_COUNT);
    }

    /**
     * Returns the expiration date.
     *
     * @return getFieldValue(EXPIRATION_DATE)
     * @see #EXPIRATION_DATE
     */
    public String getExpirationDate() {
        return getFieldValue(EXPIRATION_DATE);
    }

    /**
     * Returns the support expiration date.
     *
     * @return getFieldValue(SUPPORT_EXPIRATION_DATE)
     * @see #SUPPORT_EXPIRATION_DATE
     */
    public String getSupportExpirationDate() {
        return getFieldValue(SUPPORT_EXPIRATION_DATE);
    }

    /**
     * Returns the license signature.
     * @return signature as stored in the license
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Returns the set of restriction names. Restriction is a key-value
     * pair with Key="Restriction"
     *
     * @return Returns the set of restriction names.
     *
     * @see #getRestriction(String)
     */
    public Set<String> getRestrictionNames() {
        return restrictions.keySet();
    }

    /**
     * Returns the restriction value corresponding to the given restriction name.
     * Restriction is a key-value pair with Key="Restriction"
     *
     * @param rName Name of the restriction
     * @return value contained of the restriction
     * @see #getRestrictionNames()
     */
    public String getRestriction(String rName) {
        return restrictions.get(rName);
    }

    /**
     * Returns a formatted string containing all restrictions
     * and their values, one "name: value" pair per line.
     *
     * @return restrictions as String
     */
    public String getRestrictions() {
        String res = "";
        for (Map.Entry<String, String> restriction : restrictions.entrySet()) {
            res += restriction.getKey() + ": " + restriction.getValue() + " \n";
        }

        return res;
    }

    /**
     * Returns state of the license.
     *
     * @deprecated use {@link #getValidationState()}
     * @return License state as integer
     */
    @Deprecated
    public int getState() {
        return getValidationState().getInt();
    }

    /**
     * Get validation state of the license.
     * @return validation state computed for the current time
     */
    public LicenseValidationState getValidationState() {
        // The checks run in this order: an expired license is never reported as about to expire or
        // invalid, and about-to-expire wins over invalid.
        long timeStamp = System.currentTimeMillis();
        if (isExpired(timeStamp)) {
            return LicenseValidationState.EXPIRED;
        }

        if (isAboutToExpire(timeStamp)) {
            return LicenseValidationState.ABOUT_TO_EXPIRE;
        }

        if (isInvalid(timeStamp)) {
            return LicenseValidationState.INVALID;
        }

        return LicenseValidationState.VALID;
    }
    
    /**
     * Check if the license is expired.
     * @return <code>true</code> if expired
     */
    public boolean isExpired() {
        return LicenseValidationState.EXPIRED == getValidationState();
    }

    /**
     * Check if the license is about to expire.
     * @return <code>true</code> if about to expire
     */
    public boolean isAboutToExpire() {
        return LicenseValidationState.ABOUT_TO_EXPIRE == getValidationState();
    }

    /**
     * Check if the license is invalid.
     * @return <code>true</code> if invalid
     */
    public boolean isInvalid() {
        return LicenseValidationState.INVALID == getValidationState();
    }

    /**
     * Check if the license is valid.
     * @return <code>true</code> if valid
     */
    public boolean isValid() {
        return LicenseValidationState.VALID == getValidationState();
    }

    private boolean isExpired(long timeStamp) {
        // Expired either by date or because this build is newer than the support expiration.
        return timeStamp >= exactExpiration || buildDateInMillis >= supportExpiration;
    }

    /**
     * Checks for licenses that are valid for too long (and are seen to have been manipulated).
     *
     * @return The license is valid for too long or not;
     * <ul>
     * <li><code>true</code> if the license is valid for too long.</li>
     * <li>Otherwise <code>false</code>.</li>
     * </ul>
     */
    private boolean isInvalid(long timeStamp) {
        // A null license term throws here, since equals is called on it.
        final String licenseTerm = getLicenseTerm();
        boolean invalid;
        if (licenseTerm.equals(LICENSE_TERM_EVALUATION)) {
            invalid = isValidForTooLong(timeStamp, EVALUATION_MAXIMAL_VALIDITY_IN_MONTH);
        } else if (licenseTerm.equals(LICENSE_TERM_ANNUAL)) {
            invalid = isValidForTooLong(timeStamp, TEMPORARY_EXTENDED_ANNUAL_MAXIMAL_VALIDITY_IN_MONTH);
        } else {
            invalid = isValidForTooLong(timeStamp, GENERAL_MAXIMAL_VALIDITY_IN_MONTH);
        }
        return invalid;
    }

    // true if the support expiration lies more than the given number of months after the time stamp
    private boolean isValidForTooLong(long timeStamp, int maximal_validity_in_month) {
        Calendar supportExpDate = Calendar.getInstance();
        supportExpDate.setTimeInMillis(supportExpiration);
        // Example: support ending 2030-01-01 with a 30-month limit gives 2027-07-01; a time stamp
        // before that makes the license invalid.
        supportExpDate.add(Calendar.MONTH, -maximal_validity_in_month);
        if (supportExpDate.getTimeInMillis() - timeStamp > 0) {
            return true;
        }
        return false;
    }


    private boolean isAboutToExpire(long timeStamp) {
        // True only inside the window from aboutToExpiration up to but not including
        // exactExpiration.
        return timeStamp < exactExpiration && timeStamp >= aboutToExpiration;
    }

    /**
     * Returns a text state of the license.
     *
     * @deprecated use {@link #getValidationState()}
     * @return License state as String
     */
    @Deprecated
    public String getStateText() {
        return getValidationState().getText();
    }

    /**
     * Two licenses are same if all their fields and restrictions fully match.
     * The signature is not checked.
     *
     * @param o
     * @return true if all license attributes fully match
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        License license = (License) o;

        // Signature is ignored here but used in hashCode, so equal licenses with different
        // signatures hash differently.
        if (!fields.equals(license.fields)) {
            return false;
        }
        if (!restrictions.equals(license.restrictions)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = fields.hashCode();
        result = 31 * result + restrictions.hashCode();
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        // This multiplication changes no equality outcome; it only scales the hash.
        result = 31 * result;

        return result;
    }
    
    @Override
    public int compareTo(License o) {
        // Ordering is by support expiration only, so licenses with different content may compare
        // as equal.
        Date otherExpTime = getSupportExpirationAsDate(o);
        Date expTime = getSupportExpirationAsDate(this);
        return expTime.compareTo(otherExpTime);
    }
    
    public static Date getSupportExpirationAsDate(License o) {
        String date = o.getSupportExpirationDate();
        // "Never" is mapped to a far-future date so it sorts after every real date.
        if (date.toLowerCase().equals("never")) {
            date = "3000-12-31";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.ENGLISH);
        Date expTime;

        try {
            expTime = sdf.parse(date); 
            
            return expTime;

        } catch (ParseException ex) {
            // Unparseable dates surface as unchecked exceptions, aborting sorts that use
            // compareTo.
            throw new RuntimeException(ex);            
        }       
    }
    
    public long getExpirationTime() {
        // -1 signals that the license cannot be used; otherwise the exact expiration millisecond
        // is returned.
        if (isExpired() || isInvalid()) {
            return -1;
        }
        return exactExpiration;
    }

    // <editor-fold desc="Builder for License" defaultstate="collapsed">

    /**
     * Creates a LicenseBuilder object for construction.
     *
     * @return a licenseBuilder object with nothing yet populated
     */
    static LicenseBuilder builder() {
        return new LicenseBuilder();
    }

    private License(LicenseBuilder builder) {
        // The builder's maps are taken without copying, so later builder calls would alter this
        // license.
        this.fields = builder.fields;
        this.restrictions = builder.restrictions;
        this.signature = builder.signature;

        SimpleDateFormat sdf = getDateFormat();
        Calendar expDate = Calendar.getInstance();
        Calendar supportExpDate = Calendar.getInstance();

        try {
            // A missing expiration date throws NullPointerException here, not the parse error
            // below.
            if (getExpirationDate().equalsIgnoreCase(NEVER_EXPIRES)) {
                expDate.setTime(new Date(Long.MAX_VALUE));
                exactExpiration = Long.MAX_VALUE;
            } else {
                expDate.setTime(sdf.parse(getExpirationDate()));
                // licenses are valid at least until the end of the valid day!!!
                expDate.add(Calendar.DAY_OF_MONTH, 1);
                exactExpiration = expDate.getTimeInMillis();
            }

            if (getSupportExpirationDate().equalsIgnoreCase(NEVER_EXPIRES)) {
                supportExpDate.setTime(new Date(Long.MAX_VALUE));
            } else {
                supportExpDate.setTime(sdf.parse(getSupportExpirationDate()));
                // license updates are available at least until the end of the valid day!!!
                supportExpDate.add(Calendar.DAY_OF_MONTH, 1);
            }

        } catch (ParseException ex) {
            throw new IllegalStateException("License can not be parsed", ex);
        }
        // For "Never", a Calendar holding Long.MAX_VALUE millis is read back as its own
        // millisecond value.
        supportExpiration = supportExpDate.getTimeInMillis();

        if (!LICENSE_TERM_EVALUATION.equals(getLicenseTerm())) {
            // Evaluation licenses get no warning window: aboutToExpiration equals exactExpiration,
            // so isAboutToExpire is never true.
            expDate.add(Calendar.DAY_OF_MONTH, -30);
        }

        // non-evaluation licenses are about to expire during the 30 days before the expiration
        aboutToExpiration = expDate.getTimeInMillis();

        Calendar buildDate = Calendar.getInstance();
        buildDate.setTime(VersionInfo.getBuildTimestamp());
        buildDateInMillis = buildDate.getTimeInMillis();        
    }
    
    /**
     * A new instance per call because SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    static class LicenseBuilder {

        private Map<String, String> fields = new HashMap<>();
        private Map<String, String> restrictions = new HashMap<>();
        private String signature;

        private LicenseBuilder() {
        }

        License build() {
            return new License(this);
        }

        /**
         * Setting a name twice keeps only the last value.
         */
        LicenseBuilder setField(String name, String value) {
            fields.put(name, value);
            return this;
        }

        LicenseBuilder setSoftware(String software) {
            return setField(SOFTWARE, software);
        }

        LicenseBuilder setLicenseTerm(String licenseTerm) {
            return setField(LICENSE_TERM, licenseTerm);
        }

        LicenseBuilder setLicensee(String licensee) {
            return setField(LICENSEE, licensee);
        }

        LicenseBuilder setLicensedUnitCount(String licensedUnitCount) {
            return setField(LICENSED_UNIT_COUNT, licensedUnitCount);
        }

        LicenseBuilder setExpirationDate(String expirationDate) {
            return setField(EXPIRATION_DATE, expirationDate);
        }

        LicenseBuilder setSupportExpirationDate(String supportExpirationDate) {
            return setField(SUPPORT_EXPIRATION_DATE, supportExpirationDate);
        }

        LicenseBuilder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        LicenseBuilder setRestriction(String name, String value) {
            restrictions.put(name, value);
            return this;
        }

    }
    // </editor-fold>
}
