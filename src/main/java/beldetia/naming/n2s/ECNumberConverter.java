/*
 * Resolves EC and EINECS numbers to structures. convertEcNumber checks the number's shape, its
 * leading digit and its check digit locally, then asks the CACTUS structure resolver web service
 * for a SMILES. The reply is imported, dearomatized and run through ChemicalEnhancer.process, and
 * the result is tagged with type "EC". Lookup and import failures are turned into
 * NameFormatException.FilteredCase, and text not shaped like an EC number gives null.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.util.HTTP;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converter for EINECS and EC numbers.
 */
public class ECNumberConverter implements NameConverter {
    
    private static final Logger log = LoggingUtil.getLogger(ECNumberConverter.class);

    /**
     * Implements an interface {@link beldetia.naming.NameConverter}
     */
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        if (!NameToStructure.getOptions().ECNumbers) {
            return null;
        }

        return convertEcNumber(name);
    }

    public static Molecule convertEcNumber(String name) throws NameFormatException {
        // Input not shaped like an EC number returns null; a leading 0 or a wrong check digit
        // raises InvalidECNumberException.
        name = name.trim();
        if (!isECNumber(name)) {
            return null;
        }
        if (name.startsWith("0")) {
            throw new InvalidECNumberException(name, "first");
        } else if (!hasValidCheckDigit(name)) {
            throw new InvalidECNumberException(name, "check");
        }
        Molecule res = convert0(name);
        res.properties().setString("type", "EC");
        return res;
    }

    private static Molecule convert0(String name) throws NameFormatException {
        try {
            final String representation = getSmiles(name);
            Molecule res = getStructure(representation);
            if (res == null) {
                throw new IOException("Null molecule object for structure: " + representation);
            }
            res.dearomatize();
            ChemicalEnhancer.process(res);
            return res;
        } catch (IOException e) {
            throw new NameFormatException.FilteredCase("This EC number cannot be converted: " + name, e);
        }
    }

    /**
     * Requires at least 9 characters, dashes at the second and sixth positions from the end, and
     * digits everywhere else. So "200-001-8" and "1234-567-8" pass, while "200-01-8" fails the
     * length check.
     */
    public static boolean isECNumber(String name) {
        int len = name.length();
        if (len < 9) {
            return false;
        }
        for (int i = len; --i >= 0; ) {
            final char c = name.charAt(i);
            if (i == len - 2 || i == len - 6) { // dash
                if (c != '-') {
                    return false;
                }
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }


    /**
     * Weights each digit before the last character by its position among the digits (1, 2, 3...),
     * sums them, and compares the sum modulo 11 with the last character. For "200-001-8": 2*1 + 0
     * + 0 + 0 + 0 + 1*6 = 8, and 8 % 11 = 8 matches. A remainder of 10 gives ':', which no digit
     * equals.
     */
    public static boolean hasValidCheckDigit(String ec) {

        int res = 0;
        int mul = 1;
        for (int i = 0; i < ec.length() - 1; i++) {
            char c = ec.charAt(i);
            if (c != '-') {
                res += (c - '0') * (mul++);
            }
        }
        final char check = (char) ('0' + (res % 11));
        return check == ec.charAt(ec.length() - 1);
    }

    /**
     * Failures are logged at FINE and rethrown, so convert0 turns them into FilteredCase.
     */
    static String getSmiles(String ecNumber) throws IOException {
        try {
            return getCactusSmiles(ecNumber);
        } catch (IOException e) {
            log.log(Level.FINE, "Cactus lookup failed", e);
            throw e;
        }
    }

    static String getCactusSmiles(String ecNumber) throws IOException {
        // The query names the number as an EINECS identifier and requests SMILES output;
        // surrounding whitespace is trimmed from the reply.
        return processCactusResponse(readURL("https://cactus.nci.nih.gov/chemical/structure/EINECS%20"
                + ecNumber + "/smiles"));
    }

    private static String processCactusResponse(String res) {
        if (res != null) {
            res = res.trim();
        }
        return res;
    }

    private static final class HTTPHolder {
        /**
         * The HTTP client, with both timeouts set to 10000, is only built on the first lookup.
         */
        private static final HTTP http = new HTTP().setTimeouts(10000, 10000);
    }

    private static String readURL(String url) throws IOException {
        try {
            return HTTPHolder.http.get(url);
        } catch (IOException e) { // probably there is no connection
            log.log(Level.FINER, "Exception while accessing " + url, e);
            throw e;
        }
    }

    /**
     * A quoted reply has its outer quotes removed and literal backslash-n sequences turned into
     * newlines, then is imported without a format name. Anything else is imported as SMILES. Null
     * gives null, which convert0 reports as an IOException.
     */
    static Molecule getStructure(String structure) throws MolFormatException {
        if (structure == null) {
            return null;
        }
        if (structure.startsWith("'") || structure.startsWith("\"")) {
            structure = structure.substring(1, structure.length() - 1);
            structure = structure.replace("\\n", "\n");
            return MolImporter.importMol(structure);
        } else {
            return MolImporter.importMol(structure, "smiles");
        }
    }

}
