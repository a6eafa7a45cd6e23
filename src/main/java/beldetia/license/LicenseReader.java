/*
 * Gathers license file text from several places and turns it into verified License objects that
 * the query and report methods read. read() runs the system-property, environment-variable,
 * built-in-resource and user-directory readers in that order, and each adds raw text to the static
 * cxlFileContents set. fetch() then passes each entry through verifyCXLContents, which adds the
 * licenses it verifies to the static licenses list. Both collections and the search limit are
 * static, so every instance sees the same state, and clear() empties them. setLoggers must run
 * before any reading method, because the install logger is used without a null check.
 */
package beldetia.license;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

/**
 * Singleton reached through getInstance; the private SingletonHolder builds the only instance the
 * class itself creates.
 */
class LicenseReader {

    /**
     * The value may list several locations separated by ';', which readPaths splits.
     */
    public static final String ENVIRONMENT_VARIABLE_PATH = "BELDETIA_LICENSE_URL";

    /**
     * Same ';'-separated format as the environment variable, and read first by read().
     */
    public static final String JAVA_PROPERTY_PATH = "beldetia.license.url";

    /**
     * Compared without the dot and case-sensitively, so "a.cxl" matches and "a.CXL" does not.
     */
    public static final String LICENSE_FILE_EXTENSION = "cxl";

    /**
     * Raw, unverified file texts waiting for fetch(); entries are compared by text through
     * LicenseFileContent.equals, so identical files from two locations are kept once.
     */
    private static Set<LicenseFileContent> cxlFileContents = new HashSet<>();

    static final String DEFAULT_LICENSE_FILE = "license.cxl";

    static final String DEFAULT_LICENSE_DIRECTORY = "licenses";

    /**
     * Verified licenses shared by every query and report method; verifyCXLContents adds to it and
     * skips a license the list already contains.
     */
    private static ArrayList<License> licenses = new ArrayList<License>();

    /**
     * Created on first use inside verifyCXLContents and reused afterwards; clear() does not reset
     * it.
     */
    private static XMLVerifier verifier = null;

    private static String lastLicensePath = "";

    /**
     * Every path recorded so far, joined with ';' by addLicensePath.
     */
    private static String fullLicensePath = "";

    /**
     * Highest searches-per-minute value seen so far; 0 until setJChemSearchPerMin accepts a value.
     */
    private static int maximumSearchPerMin = 0;

    /**
     * Both loggers stay null until setLoggers runs, and each reading method logs through
     * installLogger, so calling them earlier throws NullPointerException.
     */
    private static Logger installLogger = null;

    private static Logger verifyLogger = null;

    /**
     * A path entry equal to this word is only recorded as a path and is never opened.
     */
    private static final String DEFAULT = "default";

    /**
     * Instance field, so clear() can replace it with a fresh reader and drop whatever the old one
     * had loaded.
     */
    private RemoteLicenseReader remoteLicenseReader = new CachingRemoteLicenseReader();

    private static class SingletonHolder {
        /**
         * The JVM runs the holder's class initialization once, on the first getInstance call,
         * which makes creation lazy and single.
         */
        private static final LicenseReader INSTANCE = new LicenseReader();
    }

    public static LicenseReader getInstance() {
        return LicenseReader.SingletonHolder.INSTANCE;
    }

    public void setLoggers(Logger installLog, Logger verifyLog) {
        // Stored in static fields, so the loggers apply to every caller of the class.
        installLogger = installLog;
        verifyLogger = verifyLog;
    }

    /**
     * Resets licenses, pending contents, the exception cache, the remote reader and the search
     * limit; the recorded paths and the verifier are kept.
     */
    public void clear() {
        licenses.clear();
        cxlFileContents.clear();
        LicenseExceptionHandler.getInstance().clearCache();
        remoteLicenseReader = new CachingRemoteLicenseReader();
        maximumSearchPerMin = 0;
    }

    public void read() {
        // The order decides which path is kept for duplicate text, because addLicenseFileContent
        // leaves the first stored entry in place.
        readSystemProperty();
        readEnvironmentVariable();
        readBuiltIn();
        readUserHome();
    }

    /**
     * Keeps going after a failing file so the remaining files still get verified; only the last
     * exception is rethrown, after every entry has been tried. Licenses verified before the
     * failure stay in the list.
     */
    public void fetch() throws LicenseProcessingException {
        LicenseProcessingException exception = null;
        for (LicenseFileContent license : cxlFileContents) {
            try {
                verifyCXLContents(license,licenses);
            } catch (LicenseProcessingException lpe) {
                exception = lpe;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    public synchronized int getJChemSearchPerMin() {
        return maximumSearchPerMin;
    }

    /**
     * Only raises the stored limit. For example, "50" then "20" leaves 50, and after "Unlimited"
     * (Integer.MAX_VALUE) no number can lower it. A null argument makes parseInt throw
     * NumberFormatException, so it is ignored as well.
     */
    void setJChemSearchPerMin(String spm) {
        if ("Unlimited".equals(spm)) {
            maximumSearchPerMin = Integer.MAX_VALUE;
        } else {
            try{
                int parsed = Integer.parseInt(spm);
                if (parsed > maximumSearchPerMin) {
                    maximumSearchPerMin = parsed;
                }
            } catch (NumberFormatException e) {
                // non-numeric values are ignored
            }
        }
    }
    
    public synchronized void setLicense(String license){
        // Text given directly is marked as coming from a URL and has no path, so a later
        // verification error reports a null path.
        cxlFileContents.add(new LicenseFileContent(license,true,null));
    }

    synchronized void setLicenseFile(String licensePath) throws LicenseProcessingException {
        // The path is recorded before the file is opened, so even a missing file shows up in the
        // recorded paths.
        setLastLicensePath(licensePath);
        installLogger.config("Setting license file: " + licensePath);
        LicenseInputStream is = getInputStream(licensePath);
        if(is==null) {
            installLogger.warning("License file not found: " + licensePath);
            // Code 3 means the location could not be opened; code 2 below means it opened but
            // could not be read.
            throw new LicenseProcessingException(3,null,licensePath);
        }
        try {
            // Only queues the text; nothing is verified until fetch() runs.
            addLicenseFileContent(is.getInputStream(), is.isUrlPath(), cxlFileContents, licensePath);
        } catch (IOException ioex) {
            installLogger.warning("Problem reading license file: " + licensePath);
            installLogger.throwing(this.getClass().getName(),"setLicenseFile", ioex);
            throw new LicenseProcessingException(2,ioex,licensePath);
        }
    }

    public boolean readRemoteLicenses(String product) {
        // Returns true only when the remote reader delivers a license that the local list does not
        // yet contain, and that license is then appended.
        Optional<License> lic = remoteLicenseReader.read(product);
        boolean isNew = lic.isPresent() && !licenses.contains(lic.get());
        if (isNew) {
            licenses.add(lic.get());
        }
        return isNew;
    }

    /**
     * Reads all the licenses from the given file path and returns with the read licenses.
     *
     * @param path  The path of the license file that should be read. It could be a local file path or an URL can be specified.
     * @return      The list of the read {@link License}s
     * @throws LicenseProcessingException  If the file cannot be read or parsed
     */
    synchronized ArrayList<License> readLicensesFromFile(String path) throws LicenseProcessingException {
        // Works on a local set and a local list, so the shared pending contents and licenses stay
        // untouched; only the verifier may be created as a side effect.
        Set<LicenseFileContent> contents = new HashSet<>();
        ArrayList<License> licenses = new ArrayList<>();
        LicenseInputStream is = getInputStream(path);
        if(is==null) {
            // A location that cannot be opened gives an empty list instead of an exception.
            return licenses;
        }
        try {
            addLicenseFileContent(is.getInputStream(), is.isUrlPath(), contents, path);
            for (LicenseFileContent license : contents) {
                verifyCXLContents(license,licenses);
            }
            return licenses;
        } catch (Exception e) {
            installLogger.warning("Problem reading license file: " + path);
            installLogger.throwing(this.getClass().getName(), "readLicensesFromFile", e);
            throw new LicenseProcessingException(2, e, path);
        }
    }

    private void addLicensePath(String path) {
        // Appends without checking for duplicates: "" plus "a" gives "a", then adding "b" gives
        // "a;b", and adding "a" again gives "a;b;a".
        fullLicensePath = "".equals(fullLicensePath) ? path : fullLicensePath + ";" + path;
        lastLicensePath = path;
        installLogger.config("fullLicensePath is set to " + fullLicensePath);
    }

    public void setLastLicensePath(String path) {
        addLicensePath(path);
    }

    public String getFullLicensePath() {
        // When a license key is configured, the server setting is returned in place of the file
        // paths.
        String licenseKey = LicenseManagerProperties.getInstance().getLicenseKey();
        if(licenseKey!=null) {
            return LicenseManagerProperties.getInstance().getServer();
        } else {
            return fullLicensePath;
        }
    }

    public String getLastLicensePath(){
        return lastLicensePath;
    }

    /**
     * Returns a copy of the list of licenses that were read so far.
     * @return Licenses that were read.
     */
    @Deprecated
    public synchronized ArrayList<License> getReadLicenses() {
        // A new list holding the same License objects, so later changes to the shared list do not
        // reach the caller.
        ArrayList<License> list = new ArrayList<>();
        list.addAll(licenses);
        return list;
    }

    /**
     * Returns a license for the given product.
     * @param product The product name the license is requested for
     * @return Returns a {@link License} built from the first non-expired license of the product, or an empty one if there is none
     */

    @Deprecated
    public synchronized License getStrongestLicense(String product) {
        // Takes the first license in list order whose software matches case-insensitively and that
        // has not expired; strongest only marks that one was found. With no match, the builder is
        // built with no field set.
        License.LicenseBuilder licenseBuilder = License.builder();
        int strongest = -1;
        for(int i = 0; i < licenses.size(); i++){
            License lic = licenses.get(i);
            if(lic.getSoftware().toLowerCase().equals(product.toLowerCase()) && !lic.isExpired() && strongest == -1){
                strongest = i;
                licenseBuilder.setLicensee(lic.getLicensee());
                licenseBuilder.setLicenseTerm(lic.getLicenseTerm());
                licenseBuilder.setSoftware(lic.getSoftware());
                licenseBuilder.setExpirationDate(lic.getExpirationDate());
            }
        }
       
        return licenseBuilder.build();
    }

    /**
     * Returns copies of the local and remote licenses filtered by software name and licenseTerm
     * @param product The software name which must match with the software field of a {@link License} object, or <code>null</code> for any.
     * @param term The licenseTerm which must match with the licenseTerm field of a {@link License} object, or <code>null</code> for any.
     * @return An {@link ArrayList} containing the matching {@link License} objects.
     */@Deprecated
    public synchronized ArrayList<License> getLicenses(String product, String term){
        ArrayList<License> filteredLicenses = new ArrayList<License>();
        // Local licenses come first and remote ones follow; each match is cloned, so callers
        // cannot change the stored objects.
        ArrayList<License> mergedLicenses = new ArrayList<License>(licenses);
        mergedLicenses.addAll(remoteLicenseReader.getAvailableLicenses());
        for(License lic:mergedLicenses){
            if(product==null || lic.getSoftware().toLowerCase().equals(product.toLowerCase())){
                if(term==null || lic.getLicenseTerm().equals(term)){
                    // duplicates are not filtered out
                    for(License filteredLicense: filteredLicenses){
                        if(filteredLicense.getSoftware().equals(lic.getSoftware()) && filteredLicense.getLicenseTerm().equals(lic.getLicenseTerm())){
                        }
                    }
                    try {
                        filteredLicenses.add((License) lic.clone());
                    } catch (CloneNotSupportedException cne) {
                        // When a clone fails, the matches collected so far are returned and the
                        // rest are skipped.
                        return filteredLicenses;
                    }
                }
            }
        }
        return filteredLicenses;
    }

    /**
     * A SecurityException is recorded with the exception handler and logged, so reading goes on
     * with the other sources.
     */
    private void readSystemProperty(){
        String licPath = null;
        installLogger.config("Searching for license file given with Java system property: " + JAVA_PROPERTY_PATH);
        try {
            licPath = getURLSystemProperty();
            installLogger.config(JAVA_PROPERTY_PATH + " is " + licPath);
            if(licPath!=null) {
                readPaths(licPath);
            }
        } catch (SecurityException se) {
            LicenseExceptionHandler.getInstance().addPermissionProblem("Reading Java system property is not allowed: "+licPath);
            installLogger.warning("Reading Java system property is not allowed: "+licPath);
        }        
    }
    
    /**
     * Kept as a separate package-private method so the property lookup is isolated from
     * readSystemProperty.
     */
    String getURLSystemProperty(){
    	return System.getProperty(JAVA_PROPERTY_PATH);
    }
    
    /**
     * Same role as getURLSystemProperty, for the environment variable.
     */
    String getURLEnvironmentVariable(){
    	return System.getenv(ENVIRONMENT_VARIABLE_PATH);
    }
    
    /**
     * For example, "default;/tmp/a.cxl" records "default" as a path only, then tries "/tmp/a.cxl"
     * as a URL and afterwards as a local file.
     */
    private void readPaths(String pathString){
        String[] paths = pathString.split(";");
        for(int i = 0; i < paths.length; i++){
            if(DEFAULT.equals(paths[i])){
                addLicensePath(paths[i]);
            } else {
                LicenseInputStream is = getInputStreamFromVariable(paths[i]);
                if(is != null){
                    try {
                        // The path is recorded only after the content has been read without an
                        // IOException.
                        addLicenseFileContent(is.getInputStream(), is.isUrlPath(), cxlFileContents, paths[i]);
                        addLicensePath(paths[i]);
                        installLogger.config("Reading license file from: " + paths[i]);
                    } catch (IOException ioex) {
                        installLogger.warning("Reading file given as Java system property failed:" + paths[i]);
                    }
                }
            }
        }    	
    }
    
    /**
     * Works like readSystemProperty and shares readPaths, so both sources take the same
     * ';'-separated format.
     */
    private void readEnvironmentVariable(){
        String licPath = null;        
        installLogger.config("Searching for license file given with environment variable: " + ENVIRONMENT_VARIABLE_PATH);
        try {
            licPath = getURLEnvironmentVariable();
            installLogger.config(ENVIRONMENT_VARIABLE_PATH + " is " + licPath);
            if(licPath!=null){
                readPaths(licPath);
            }
        } catch(SecurityException se) {
            LicenseExceptionHandler.getInstance().addPermissionProblem("Reading environment variable is not allowed: "+licPath);
            installLogger.warning("Reading environment variable is not allowed: "+licPath);
        }
    }

    /**
     * Loads the license bundled as a resource and marks it as not coming from a URL. read()
     * ignores the returned flag, and a read error is dropped silently.
     */
    private boolean readBuiltIn() {
        try{
            String path = "/beldetia/license.cxl";
            InputStream is = BasicEnvironment.getResourceAsStream(LicenseHandler.class, path);
            if(is!=null){
                installLogger.fine("Reading built-in license.cxl");
                addLicenseFileContent(is, false, cxlFileContents, path);
                return true;
            }
        } catch (IOException ioex) {

        }
        installLogger.fine("Reading built-in license.cxl is failed");
        return false;
    }

    /**
     * The default location is license.cxl in the user's dot directory
     * @return The default license.cxl location
     */
    public String getDefaultLicensePath() {
        // The user's dot directory joined with license.cxl using the platform separator.
        return DotfileUtil.getDotDir() + File.separator + DEFAULT_LICENSE_FILE;
    }


    /**
     * Reads the default license.cxl first, then every .cxl file in the licenses subdirectory of
     * the dot directory, if that directory exists.
     */
    private void readUserHome() {
        try {
            readLicenseFile(getDefaultLicensePath());
            File licenseDir = new File(DotfileUtil.getDotDir()+File.separator + DEFAULT_LICENSE_DIRECTORY);
            if(licenseDir.exists() && licenseDir.isDirectory()) {
                readCxlFilesFromLicenseDirectory(licenseDir);
            }
        } catch (SecurityException se) {
            // The message shows lastLicensePath, which may still be a path recorded by an earlier
            // source.
            LicenseExceptionHandler.getInstance().addPermissionProblem("Reading license.cxl file from user home is not allowed: "+lastLicensePath);
            installLogger.warning("Reading license.cxl file from user home is not allowed: "+lastLicensePath);
        }
    }

    private void readCxlFilesFromLicenseDirectory(File directory) {
        // Matching is on the extension only, so each .cxl file in the directory is read in the
        // order listFiles returns them.
        for(File license: directory.listFiles()) {
            if(LICENSE_FILE_EXTENSION.equals(FilenameUtils.getExtension(license.getPath()))) {
                readLicenseFile(license.getPath());
            }
        }
    }

    /**
     * The path is recorded only after the file has opened; a missing file is logged at config
     * level and not raised.
     */
    private void readLicenseFile(String path) {
        try {
            InputStream is = new FileInputStream(path);
            addLicensePath(path);
            addLicenseFileContent(is, false, cxlFileContents, path);
            installLogger.config("Reading license file from user home: "+path);
        } catch (IOException ioex) {
            installLogger.config("Reading license file from user home failed: " + path);
        }
    }

    private void addLicenseFileContent(InputStream is, boolean urlPath, Set<LicenseFileContent> licenseFileContents, String path)throws IOException {
        // Marks a license as read before any byte is read, so a failing read still leaves the flag
        // set.
        LicenseExceptionHandler.getInstance().setLicenseRead(true);
        StringBuilder fileContent = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        String line;
        // readLine drops line terminators and each line gets "\n" back, so "a\r\nb" is stored as
        // "a\nb\n".
        while ((line = br.readLine()) != null) {
            fileContent.append(line).append("\n");
        }
        LicenseFileContent lfc = new LicenseFileContent(fileContent.toString(), urlPath, path);
        // Keeps the first entry for repeated text, together with its path.
        if (!licenseFileContents.contains(lfc)) {
            licenseFileContents.add(lfc);
        }
        br.close();
        is.close();
    }

    // This method creates an InputStream to the given location. If the file is not found, it tries it as a resource, then as an URL.

    private LicenseInputStream getInputStream(String path){
        try {
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);
            installLogger.fine("Creating FileInputStream from "+path);
            return new LicenseInputStream(fis, false);
        } catch(FileNotFoundException fnf) {
            InputStream is = BasicEnvironment.getResourceAsStream(LicenseHandler.class, path);
            if (is != null) {
                installLogger.fine("Creating ResourceStream from "+path);
                return new LicenseInputStream(is, true);
            } else {
                installLogger.fine("Creating URLStream from "+path);
                return getURLStream(path);
            }
        } catch(SecurityException se) {
            installLogger.fine("returning null because of security Exception " + se.getMessage());
            return null;
        }
    }

    // Tries the path as an URL first, then as a local file
    private LicenseInputStream getInputStreamFromVariable(String licPath){
        LicenseInputStream is = getURLStream(licPath);
        if(is != null){
            return is;
        } else {
            String canonicalPath;
            try{
                // The canonical path is recorded before the open is tried, so it is recorded even
                // if the file then turns out to be missing.
                canonicalPath = new File(licPath).getCanonicalPath();
                addLicensePath(canonicalPath);
                installLogger.config("using canonical path: "+canonicalPath);
            } catch (IOException e) {
                installLogger.config("can not get canonical path of "+licPath);
                canonicalPath = licPath;
            }
            try {
                return new LicenseInputStream(new FileInputStream(canonicalPath), false);
            } catch (FileNotFoundException fne) {
                installLogger.config("FileInputStream could not created from "+licPath);
                return null;
            }
        }
    }

    private LicenseInputStream getURLStream(String path) {
        try{
            // Any failure gives null, including a path with no protocol such as "/tmp/a.cxl",
            // which the URL constructor rejects. That lets callers fall back to a local file.
            URL url = new URL(path);
            return new LicenseInputStream(url.openConnection().getInputStream(), true);
        } catch(Exception ex) {
            installLogger.log(Level.CONFIG, "URL stream could not be created from " + path, ex);
            return null;
        }
    }

    /**
     * Holds the instance lock, like the other synchronized instance methods, so the lazy creation
     * of the verifier cannot run twice at once.
     */
    private synchronized void verifyCXLContents(LicenseFileContent licenseFileContent, List<License> licenses)
        throws LicenseProcessingException{
        InputStream licenseInputStream;
        // The stored text is encoded back to UTF-8 bytes, matching the charset used when it was
        // read.
        licenseInputStream = new ByteArrayInputStream(licenseFileContent.getContent().getBytes(Charset.forName("UTF-8")));
        if (verifier == null) {
            try {
                verifier = new XMLVerifier();
            } catch (NoSuchAlgorithmException e) {
                installLogger.severe("Fatal error - required java cryptography algorithm is not available.");
                // Code 4 is raised when the verifier cannot be built; code 1 below wraps any other
                // parsing failure with the file path. A LicenseProcessingException from the
                // verifier is logged and passed on unchanged.
                throw new LicenseProcessingException(4, e);
            }
        }
        Collection<License> readLicenses;
        try{
            readLicenses = verifier.verifyXML(licenseInputStream, verifyLogger);
        } catch (LicenseProcessingException e){
            installLogger.warning(e.getMessage());
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            installLogger.warning("Problem reading license file: "+licenseFileContent.getPath());
            throw new LicenseProcessingException(1, e, licenseFileContent.getPath());
        }
        for(License lic: readLicenses){
            // Duplicates are skipped by License.equals, so verifying the same file again in a
            // later fetch() adds nothing.
            if (!licenses.contains(lic)) {
                if (!licenseFileContent.isUrlPath() || !licenseFileContent.isUrlPath() || !lic.getRestriction("Server Use").equals("Not Allowed")) {
                    licenses.add(lic);
                }
            }
        }
    }

    public synchronized String report(){
        StringBuffer sb = new StringBuffer();
        // One line of license data for each stored license, in list order.
        for(int i = 0;i < licenses.size(); i++){
            sb.append(licenses.get(i).getLicenseData());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Static, so it locks the class and not the instance. Software and term match case-sensitively
     * here, unlike getLicenses, and a null filter matches everything.
     */
    public static synchronized String report(String product, String term){
        StringBuffer sb = new StringBuffer();
        for(License lic:licenses){
            if(product==null || lic.getSoftware().equals(product)) {
                if (term == null || lic.getLicenseTerm().equals(term)) {
                    sb.append(lic.toString());
                    sb.append("\n");
                }
            }
        }

        // An empty result is replaced by a message, so callers never get an empty string.
        if(sb.length() == 0){
            sb.append("License is not found with the given condition.");
        }

        return sb.toString();
    }

    public synchronized String report(String product, String term, boolean expired){
        StringBuffer sb = new StringBuffer();
        for(License lic:licenses){
            if(product==null || lic.getSoftware().equals(product)) {
                if (term == null || lic.getLicenseTerm().equals(term)) {
                    // The expiry test uses isExpired on the software name, not the license's own
                    // state. An expired license therefore passes with expired=false whenever
                    // another license of the same software is still valid.
                    if (isExpired(lic.getSoftware()) == expired) {
                        sb.append(lic.toString());
                        sb.append("\n");
                    }
                }
            }
        }
        if(sb.length() == 0){
            sb.append("License is not found with the given condition.");
        }

        return sb.toString();
    }

    /**
     * Returns false at the first valid matching license that is not about to expire. It returns
     * true only if at least one valid match exists and all valid matches are about to expire: for
     * example {about to expire, valid} gives false, and {about to expire, expired} gives true.
     */
    public synchronized boolean isAboutToExpire(String product){
        boolean expires = false;
        for(int i = 0; i < licenses.size(); i++){
            if(licenses.get(i).getSoftware().toLowerCase().equals(product.toLowerCase()) && !licenses.get(i).isExpired()){
                if(licenses.get(i).isAboutToExpire()){
                    expires = true;
                } else {
                    return false;
                }
            }
        }
        return expires;
    }

    /**
     * True when no license of the product is still valid, including when none is stored at all;
     * names are compared ignoring case.
     */
    public synchronized boolean isExpired(String product){
        for(int i = 0; i < licenses.size(); i++){
            if(licenses.get(i).getSoftware().equalsIgnoreCase(product)){
                if(!licenses.get(i).isExpired()){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a string representation of the validation state of the given license.
     * It can be 'Valid', 'About to Expire', 'Expired', or 'Invalid'.
     *
     * @param lic
     *          the license to check
     * @return
     *          the result
     */
    @Deprecated
    public String getValidationState(License lic) {
        // Passes the current time on, which the two-argument overload ignores apart from checking
        // it for zero.
        return getValidationState(lic, System.currentTimeMillis());
    }


    /**
     * Returns a string representation of the validation state of the given license.
     * The timestamp is not used for the check; a zero value is replaced by the current time.
     *
     * @param lic
     *          the license to check
     * @param timeStamp
     *          the timestamp in milliseconds since 0:00 1/1/1970
     * @return
     *          the result
     */
    @Deprecated
    public String getValidationState(License lic, long timeStamp) {
        if (timeStamp == 0) {
            return getValidationState(lic, System.currentTimeMillis());
        }
        switch(lic.getValidationState()){
            case EXPIRED:
                return "Expired";
            case ABOUT_TO_EXPIRE:
                return "About to Expire";
            case INVALID:
                return "Invalid";
            default:
                 // For any other state the answer depends on whether the shared list contains an
                 // equal License, so a license that was never read gives "Invalid".
                 return licenses.contains(lic) ? "Valid" : "Invalid";
        }
    }

    /**
     * Pairs the stored text with its source flag and path; equals compares only the text, so the
     * path takes no part in equality.
     */
    private final class LicenseFileContent {
        private String content;
        private boolean urlPath;
        private String path;

        private LicenseFileContent (String content, boolean urlPath, String path) {
            this.content = content;
            this.urlPath = urlPath;
            this.path = path;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isUrlPath() {
            return urlPath;
        }

        public void setUrlPath(boolean urlPath) {
            this.urlPath = urlPath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LicenseFileContent that = (LicenseFileContent) o;

            return content == null ? that.content == null : content.equals(that.content);

        }

        @Override
        public int hashCode() {
            int result = content != null ? content.hashCode() : 0;
            result = 31 * result + (urlPath ? 1 : 0);
            return result;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Carries an open stream together with the flag that later goes into LicenseFileContent and is
     * checked during verification.
     */
    private final class LicenseInputStream {
        private InputStream inputStream;
        private boolean urlPath;

        private LicenseInputStream(InputStream inputStream, boolean urlPath) {
            this.inputStream = inputStream;
            this.urlPath = urlPath;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public boolean isUrlPath() {
            return urlPath;
        }

        public void setUrlPath(boolean urlPath) {
            this.urlPath = urlPath;
        }
    }
}
