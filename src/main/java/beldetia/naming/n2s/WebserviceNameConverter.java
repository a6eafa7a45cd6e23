/*
 * Resolves chemical names to structures by fetching each name from a web service URL template and
 * parsing the reply as a molecule. The service address lives in a system property: init can fill
 * it from a dotfile, and update compares it with the value it saw last and swaps the converter
 * registered in NameConverters through addWebService. Both convert and recognize go through
 * lookup, which expands the placeholders in the URL, performs the HTTP request and keeps the last
 * name and molecule as a per-instance cache. An HTTP 404 becomes NoSuchNameException, while other
 * I/O failures and unparsable replies become WebServiceNameConverterException.
 */
package beldetia.naming.n2s;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.FormatRecognizer;
import beldetia.naming.util.HTTP;
import beldetia.naming.util.HTTPException;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebserviceNameConverter implements NameConverter, FormatRecognizer {

    /**
     * URL template that may contain [NAME], [USER], [HOST] and [DOMAIN]; combine appends [NAME]
     * when it is absent, so a plain prefix URL also works.
     */
    final String URL;

    public WebserviceNameConverter(String URL) {
        this.URL = URL;
    }

    /**
     * Adds the nameIOServiceURL property from marvin.properties to
     * beldetia.naming.n2s.webservice. This allows using that URL for webservice
     * name resolution.
     */
    static void init() {
        // A property that is already set takes precedence, so the dotfile is read only while the
        // property is unset.
        if (System.getProperty("beldetia.naming.n2s.webservice") != null) {
            return;// already set
        }
        try {
            File conf = DotfileUtil.getDotFile("marvin.properties");
            if (!conf.exists()) {
                return;
            }
            try (Reader reader = new BufferedReader(new FileReader(conf))) {
                Properties props = new Properties();
                props.load(reader);
                final String value = props.getProperty("nameIOServiceURL");
                if (value != null) {
                    System.setProperty("beldetia.naming.n2s.webservice", value);
                }
            }
        } catch (RuntimeException | IOException e) {
            // Read or parse failures are logged and swallowed, leaving the property unset.
            log.log(
                    Level.WARNING,
                    "Exception while reading naming webservice configuration",
                    e
            );
        }
    }

    /**
     * Converter added by the last update that saw a non-empty property; it is removed from
     * NameConverters on the next change.
     */
    private static WebserviceNameConverter fromProperty = null;
    private static String previousProperty = null;

    /**
     * Ensures that the contents of the beldetia.naming.n2s.webservice property
     * is in sync with the bottom-most {@link WebserviceNameConverter} that was
     * registered in NameConverters. If the property is different from last
     * time, the previous webservice instance will be removed and a new one
     * added to NameConverters.
     */
    public synchronized static void update() {
        String property = System.getProperty("beldetia.naming.n2s.webservice");
        if (log.isLoggable(Level.FINEST)) {
            log.finest(
                    "Update with property " + previousProperty + " -> " + property
            );
        }
        // An unchanged value, including null both times, is a no-op, so repeated calls never
        // register duplicates.
        if (Objects.equals(property, previousProperty)) {
            return;
        }

        if (fromProperty != null) {
            NameConverters.remove(fromProperty);
        }
        // Recorded before the empty check, so clearing the property removes the old converter once
        // and later calls with the same empty value return early.
        previousProperty = property;
        if ((property == null) || property.isEmpty()) {
            return;
        }

        fromProperty = addWebService(property);
    }

    /**
     * Single-entry cache guarded by this instance's monitor; the HTTP request runs outside the
     * lock, so concurrent lookups of the same uncached name may each query the service.
     */
    private String cachedName = null;
    private Molecule cachedMolecule = null;

    @Override
    public Molecule convert(String name, boolean prefixMode)
            throws NameFormatException {
        if (log.isLoggable(Level.FINEST)) {
            log.finest(
                    "Requested to convert '" + name + "' using " + URL
                    + (NameToStructure.getOptions().dataMining
                            ? " (skipping since in dataMining mode)"
                            : "")
            );
        }
        // In dataMining mode no request is made and null is returned.
        if (NameToStructure.getOptions().dataMining) {
            return null;
        }
        return lookup(name);
    }

    private Molecule lookup(String name) throws NameFormatException {
        synchronized (this) {
            if (name.equals(cachedName)) {
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("Returning structure found in cache");
                }
                return cachedMolecule;
            }
        }
        String fullURL = combine(URL, name);
        String result;
        try {
            result = HTTP.readURL(fullURL);
        } catch (HTTPException e) {
            // A 404 means the service does not know the name, which is an expected result, so it
            // is logged at INFO rather than WARNING and reported as NoSuchNameException.
            if (e.statusCode == 404) {
                String msg = "No structure for " + name + " at " + fullURL;
                log.log(Level.INFO, msg, e);
                throw new NoSuchNameException(name, msg, e);
            }
            throw reportFailure(fullURL, e);
        } catch (IOException e) {
            throw reportFailure(fullURL, e);
        }
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Webservice response: " + result);
        }

        Molecule m;
        try {
            // The response body is handed to MolImporter as is; on a parse failure the full body
            // is logged to help diagnose what the service returned.
            m = MolImporter.importMol(result);
        } catch (MolFormatException e) {
            String message = "Invalid structure received from " + fullURL;
            if (log.isLoggable(Level.WARNING)) {
                log.log(Level.WARNING, message + "\nBody:\n" + result, e);
            }
            throw new WebServiceNameConverterException(message, e);
        }
        // The cache is written only after a successful parse, so failed or missing names are never
        // cached and are requested again next time.
        synchronized (this) {
            cachedName = name;
            cachedMolecule = m;
        }
        return m;
    }

    /**
     * Always throws; the declared return type lets callers write "throw reportFailure(...)" so the
     * compiler sees that the catch branch ends there.
     */
    private WebServiceNameConverterException
            reportFailure(String fullURL, IOException e)
            throws WebServiceNameConverterException {
        log.log(Level.WARNING, "Failure to use webservice " + fullURL, e);
        throw new WebServiceNameConverterException(
                "Failure to use webservice " + fullURL, e
        );
    }

    static class WebServiceNameConverterException extends NameFormatException {

        public WebServiceNameConverterException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    public static class NoSuchNameException
            extends WebServiceNameConverterException {

        /**
         * The name that could not be found
         */
        public final String name;

        /**
         * Keeps the unresolved name so callers can read it without parsing the message.
         */
        public NoSuchNameException(String name, String message, Throwable cause) {
            super(message, cause);
            this.name = name;
        }
    }

    private static final String
            NAME_KEY = "[NAME]",
            USER_KEY = "[USER]",
            HOST_KEY = "[HOST]",
            DOMAIN_KEY = "[DOMAIN]";

    private String
            combine(String URL, String name) {
        if (!URL.contains(NAME_KEY)) {
            URL = URL + NAME_KEY;
        }
        URL = replaceInURL(URL, NAME_KEY, name);
        URL = replaceInURL(URL, USER_KEY, System.getProperty("user.name"));
        if (URL.contains(HOST_KEY)) {
            try {
                URL
                        = replaceInURL(
                                URL, HOST_KEY, InetAddress.getLocalHost().getHostName()
                        );
            } catch (UnknownHostException e) {
                log.log(Level.WARNING, "Could not find the name of the HOST", e);
            }
        }
        if (URL.contains(DOMAIN_KEY)) {
            URL = replaceInURL(URL, DOMAIN_KEY, getDomainName());
        }
        return URL;
    }

    /**
     * On Windows the USERDOMAIN variable wins. Otherwise the part of the canonical host name after
     * its first dot is used, e.g. "a.b.c" gives "b.c". The result is an empty string when there is
     * no dot or the lookup fails.
     */
    private String getDomainName() {
        if (BasicEnvironment.isWindows()) {
            String domain = System.getenv("USERDOMAIN");
            if (domain != null) {
                return domain;
            }
        }
        try {
            String hostname = InetAddress.getLocalHost().getCanonicalHostName();
            int firstDot = hostname.indexOf('.');
            if (firstDot != -1) {
                return hostname.substring(firstDot + 1);
            }
            log.log(
                    Level.WARNING,
                    "The host name '" + hostname + "' does not have a DOMAIN part"
            );
            return "";
        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Could not get the DOMAIN", e);
            return "";
        }
    }

    private static String replaceInURL(String URL, String key, String value) {
        String encodedValue = TextUtils.URLencode(value);
        return URL.replace(key, encodedValue);
    }

    /**
     * Only the first whitespace-separated token is used as the URL, and the priority is fixed at
     * -10000.
     */
    static WebserviceNameConverter addWebService(String line) {
        String[] args = TextUtils.splitWhitespaceSeparated(line);
        int priority = -10000;
        String URL = args[0];
        WebserviceNameConverter webservice = new WebserviceNameConverter(URL);
        NameConverters.add(webservice, priority);
        return webservice;
    }

    /**
     * True only when lookup yields a non-null molecule; any NameFormatException, including a 404,
     * gives false. Unlike convert, it does not check dataMining mode, and it fills the same cache
     * that a following convert of the same name reuses.
     */
    @Override
    public boolean recognize(String name) {
        try {
            Molecule res = lookup(name);
            if (res == null) {
                return false;
            }
            return true;
        } catch (NameFormatException e) {
            return false;
        }
    }

    private final static Logger log = LoggingUtil.getLogger(WebserviceNameConverter.class);

}
