/*
 * Keeps one process-wide record of how license reading went: whether any license was read, which
 * permission problems came up, whether a read timed out and whether a remote check failed. It
 * turns that record into text for the user. Reading code records outcomes through the setters and
 * addPermissionProblem, and clearCache resets most of them before a new pass. generateMessage and
 * getProblemMessage then build the text from whatever is recorded at that moment, and every caller
 * shares the single instance from getInstance.
 */
package beldetia.license;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for generating meaningful exception messages in case of
 * license read or validation failure.
 */
public class LicenseExceptionHandler {

    static final String LICENSE_FILE_NOT_FOUND = "No license file was found";
    static final String LICENSE_PROBLEM = "No valid license has been found";
    static final String REMOTE_CHECK_FAILURE = "The license server did not validate the academic licenses";
    /**
     * Concatenated with XMLReader.LICENSE_READ_TIME_LIMIT once, when this class is initialised.
     */
    static final String VERIFICATION_TIMEOUT = "Reading one or more license file has caused a time out after " + 
    			    						   XMLReader.LICENSE_READ_TIME_LIMIT + " milliseconds. It probably means that "
    			                               + "(at least) one of the license files' size is unexpectedly big.\n";
    static final String EVALUATION_ONLY = "The product will run in Evaluation Mode.";
    
    /**
     * Plain-text contact line used by the messages below; the two HTML variants carry the same
     * contact for rich text, and the evaluation variant is worded for the evaluation dialog.
     */
    static final String LICENSE_CONTACT = "Please visit https://docs.vendor.example/display/docs/About+Licensing or contact sales@vendor.example to obtain the corresponding license.\n";
    static final String LICENSE_CONTACT_HTML = "Please visit <a href=\"https://docs.vendor.example/display/docs/About+Licensing\">This link</a> or contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n";
    static final String LICENSE_EVAL_CONTACT_HTML = "To disable this dialog please visit <a href=\"https://docs.vendor.example/display/docs/About+Licensing\">This link</a> or contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n";
    /**
     * Starts false, so until setLicenseRead(true) is called the problem message begins with the
     * file-not-found text.
     */
    private boolean licenseEverRead = false;
    private boolean remoteCheckFailed = false;
    /**
     * A set, so a permission problem reported twice is listed once, and the listing follows no
     * fixed order.
     */
    private Set<String> permissionProblems = new HashSet<String>();
    private boolean licenseReadingHasTimeouted = false;

    /**
     * Don't instantiate.
     */
    protected LicenseExceptionHandler() {
    }

    public void setRemoteLicenseCheckFailed(boolean b) {
        this.remoteCheckFailed = b;
    }
    
    public void setLicenseVerificationHasTimeouted(boolean licenseReadingHasTimeouted) {
    	this.licenseReadingHasTimeouted = licenseReadingHasTimeouted;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialisation makes that happen once.
     */
    private static class SingletonHolder {
        private static final LicenseExceptionHandler INSTANCE =
                new LicenseExceptionHandler();
    }

    public static LicenseExceptionHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Marks that the license has been read.
     */
    public void setLicenseRead(boolean read) {
        this.licenseEverRead = read;
    }

    /**
     * Generates a licensing exception message.
     */
    public String generateMessage(String product) {
        return generateMessage(product, getProblemMessage());
    }

    /**
     * With product "X" and the problem "No valid license has been found", the result is that text,
     * then ".\nProduct name: X\n", then the license path line and the contact line.
     */
    public String generateMessage(String product, String problemMessage) {
        return problemMessage + ".\nProduct name: " + product + "\n" + generateLicensePathMessage() + LICENSE_CONTACT;
    }

    /**
     * Returns the license check failure message.
     * @return the license check failure message
     */
    public String getProblemMessage() {
        // Local read problems come first: the missing-file text, the permission list and the
        // timeout text are appended in that order and returned together if any of them applies.
        // Only when none applies does a failed remote check give REMOTE_CHECK_FAILURE; otherwise
        // the result is LICENSE_PROBLEM.
        StringBuffer sb = new StringBuffer();

        if (!licenseEverRead) {
            sb.append(LICENSE_FILE_NOT_FOUND);
        }
        if (!permissionProblems.isEmpty()) {
            sb.append("The following permission problems are found that may caused the failure:\n");
            for (String permissionProblem : permissionProblems) {
                sb.append(permissionProblem).append("\n");
            }
        }
        if (licenseReadingHasTimeouted) {
        	sb.append(VERIFICATION_TIMEOUT);
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        
        if (this.remoteCheckFailed) {
            return REMOTE_CHECK_FAILURE;
        }

        return LICENSE_PROBLEM;
    }

    /**
     * Generates the message telling where licenses are read from.
     */
    private String generateLicensePathMessage() {
        // Asks the LicenseReader singleton at call time, so the path reflects its current
        // configuration.
        return "Licenses are read from: " + LicenseReader.getInstance().getFullLicensePath() + "\n";
    }

    /**
     * Generates a general licensing exception message.
     */
    public String getLicenseExceptionMessage() {
        // Unlike generateMessage, both variants ignore the recorded state and always report
        // LICENSE_PROBLEM.
        return LICENSE_PROBLEM + ".\n" + LICENSE_CONTACT;
    }

    /**
     * Generates a licensing exception message for a given product
     */
    public String getLicenseExceptionMessage(String product) {
        return LICENSE_PROBLEM + " for " + product + ".\n" + LICENSE_CONTACT;
    }    

    /**
     * Note on license read permission problems.
     */
    void addPermissionProblem(String permissionProblem) {
        permissionProblems.add(permissionProblem);
    }

    /**
     * Clears processing-related latest record messages.
     */
    void clearCache() {
        // remoteCheckFailed is not reset here; it keeps its value until
        // setRemoteLicenseCheckFailed is called again.
        setLicenseRead(false);
        permissionProblems.clear();
        licenseReadingHasTimeouted = false;
    }
}
