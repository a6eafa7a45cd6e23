/*
 * Converts CAS registry numbers to molecules by fetching a structure for each number over HTTP and
 * keeping answers in a file-backed map. convertCasNumber checks the format and check digit,
 * convert0 reads the cache, a cache miss calls getSmiles, and getSmiles tries public services in
 * turn. Answers are plain SMILES or quoted strings with escaped newlines, and getStructure tells
 * them apart by the first character before importing.
 */
package beldetia.naming.n2s;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.CachedMap;
import beldetia.naming.util.HTTP;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CASNumberConverter implements NameConverter {

    private static final Logger log = LoggingUtil.getLogger(CASNumberConverter.class);

    /**
     * Like "initialization on demand".
     */
    private static final class CacheHolder {

        /**
         * Built once, on first use of CacheHolder; if the cache file cannot be obtained, the map
         * is still created, with a null file.
         */
        private static final CachedMap.CachedStringMap<IOException> casCache;

        static {
            File cacheFile = null;
            try {
                cacheFile = DotfileUtil.getDotFileWithEnsuredPath("naming/cas.cache");
            } catch (IOException e) {
                log.log(Level.WARNING, "Exception while loading cache", e);
            }
            casCache = new CachedMap.CachedStringMap<IOException>(cacheFile) {
                @Override
                public String compute(final String casNumber) throws IOException {
                    // Runs the service lookups for a number that is not in the cache.
                    return getSmiles(casNumber);
                }
            };
        }

    }

    /**
     * Returning null when CAS numbers are disabled lets other converters try the name; prefixMode
     * is not used.
     */
    @Override
    public Molecule convert(final String name, final boolean prefixMode) throws NameFormatException {
        if (!NameToStructure.getOptions().casNumbers) {
            return null;
        }

        return convertCasNumber(name);
    }

    /**
     *
     * @param name
     * @return null if name can not be converted by this converter
     * @throws NameFormatException name can be converted by this converted, but there is some problem
     */
    public static Molecule convertCasNumber(String name) throws NameFormatException {
        // Strings not shaped like CAS numbers give null so other converters may try them, while
        // well-shaped numbers with a leading zero or a wrong check digit throw
        // InvalidCASNumberException.
        name = name.trim();
        if (!isCASNumber(name)) {
            return null;
        }
        if (name.startsWith("0")) {
            throw new InvalidCASNumberException(name, "first");

        }
        if (!hasValidCheckDigit(name)) {
            throw new InvalidCASNumberException(name, "check");
        }
        final Molecule res = convert0(name);
        res.properties().setString("type", "CAS#");
        return res;
    }

    /**
     * Any I/O failure, including no service knowing the number, is rethrown as a FilteredCase
     * exception.
     */
    private static Molecule convert0(final String name) throws NameFormatException {
        try {
            final String representation = CacheHolder.casCache.get(name);
            final Molecule res = getStructure(representation);
            // getStructure returns null when the cached representation is null.
            if (res == null) {
                //should never be thrown in principle, but handled if bug occurs
                throw new IOException("Null molecule object for structure: " + representation);
            }
            res.dearomatize();
            Hydrogenize.convertExplicitHToImplicit(res, null, 0);
            ChemicalEnhancer.process(res);

            return res;

        } catch (IOException e) {
            throw new NameFormatException.FilteredCase("This CAS registry number cannot be converted: " + name, e);
        }
    }

    /**
     * Checks only the shape, read from the end: hyphens two and five characters from the end,
     * digits everywhere else, and at least seven characters. "7732-18-5" passes; "7732185" fails
     * at the second-to-last character and "77-32-18-5" at its first hyphen.
     */
    public static boolean isCASNumber(final String name) {

        final int len = name.length();
        if (len < 7) {
            return false;
        }

        for (int i = len; --i >= 0;) {

            final char c = name.charAt(i);

            if (i == len - 2 || i == len - 5) {
                if (c != '-') {
                    return false;
                }
            } else {
                if (c < '0' || c > '9') {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Weights the digits before the check digit by 1, 2, 3 and so on from the right, skipping
     * hyphens, and compares the sum modulo 10 with the last character. For "7732-18-5": 8×1 + 1×2
     * + 2×3 + 3×4 + 7×5 + 7×6 = 105, and 105 mod 10 = 5 matches.
     */
    public static boolean hasValidCheckDigit(final String cas) {
        int res = 0;
        int mul = 1;
        // the last character is the check digit itself
        for (int i = cas.length() - 1; --i >= 0;) {
            final char c = cas.charAt(i);
            if (c == '-') {
                continue;
            }
            res += (c - '0') * mul++;
        }
        final char check = (char) ((res % 10) + '0');
        return check == cas.charAt(cas.length() - 1);

    }

    /**
     * Tries the cactus resolver, then on Java below 8 a proxy service, then ChemIDplus, PubChem
     * and Wikidata. Each failure is logged at FINE, and if all fail the first cactus exception is
     * rethrown rather than the last one.
     */
    static String getSmiles(final String casNumber) throws IOException {

        try {
            return getCactusSmiles(casNumber);
        } catch (final IOException e) {
            log.log(Level.FINE, "Cactus lookup failed", e);
            final IOException exception = e;
            if (BasicEnvironment.getJavaMajorVersion() < 8) {
                // proxy webservice fallback for old Java versions
                try {
                    return useBeldetiaBridgeWebservice(casNumber);
                } catch (final IOException e1) {
                    log.log(Level.FINE, "BeldeTia bridge lookup failed", e1);
                }
            }
            try {
                return getChemIdPlus(casNumber);
            } catch (final IOException e1) {
                log.log(Level.FINE, "ChemIdPlus lookup failed", e1);
                try {
                    return getPubchemCompound(casNumber);
                } catch (final IOException e2) {
                    log.log(Level.FINE, "PubChem lookup failed", e2);
                    try {
                        return getWikidataSmiles(casNumber);
                    } catch (final IOException e3) {
                        log.log(Level.FINE, "WikiData lookup failed", e3);
                        throw exception;
                    }
                }
            }
        }

    }

    static String getCactusSmiles(final String casNumber) throws IOException {
        return processCactusResponse(
                readURL("https://cactus.nci.nih.gov/chemical/structure/" + casNumber + "/smiles"));
    }

    /**
     * Trims whitespace such as a trailing newline and passes null through; the unquoted result is
     * later read as SMILES.
     */
    private static String processCactusResponse(String res) {
        if (res != null) {
            res = res.trim();
        }
        return res;
    }

    private static String useBeldetiaBridgeWebservice(final String casNumber) throws IOException {
        return processCactusResponse(
                readURL("https://naming-cas-proxy.example/cas/" + casNumber + "/smiles"));
    }

    private static String getChemicalBookSmiles(final String casNumber) throws IOException {
        String res;
        res = readURL("http://www.chemicalbook.com/CAS%5Cmol%5C" + casNumber + ".mol");
        if (res != null) {
            res = res.trim();
        }
        return res;
    }

    /**
     * The captured value keeps its quote characters, so getStructure reads it as an escaped block;
     * an answer that is only a single star atom is treated as no structure.
     */
    static String getChemIdPlus(final String casNumber) throws IOException {
        // response like:
        /*
        ...
        "molString": 'lots of lines'
        ...
         */
        final String response = readURL("https://chem.nlm.nih.gov/chemidplus/mol/" + casNumber);
        final String structure = parseChemIdPlusResponse(response);
        if (structure == null || isSingleStarAtom(structure)) {
            throw new IOException("ChemIDPlus has no structure for CAS number " + casNumber);
        }
        return structure;
    }

    static String parseChemIdPlusResponse(final String response) {
        final Matcher matcher = chemIdPlusPattern.matcher(response);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Only short strings containing '*' are imported, so ordinary answers are not parsed twice.
     */
    static boolean isSingleStarAtom(final String structure) throws IOException {
        if (structure.length() < 150 && structure.contains("*")) {
            final Molecule mol = getStructure(structure);
            // 133: atomic number of the star (any) pseudo atom
            return mol.getAtomCount() == 1 && mol.getAtom(0).getAtno() == 133;
        } else {
            return false;
        }
    }

    /**
     * Group 1 is the first single- or double-quoted value after "molString", quotes included; the
     * non-greedy match stops at the next quote of that kind and, without DOTALL, cannot cross a
     * line break.
     */
    private static final Pattern chemIdPlusPattern = Pattern.compile("\"molString\"\\s*:\\s*('.*?'|\".*?\")");

    /**
     * The search asks for one hit and takes the text of its first Id element; the SDF record for
     * that id is returned with newlines escaped and wrapped in double quotes, the form
     * getStructure decodes.
     */
    static String getPubchemCompound(final String casNumber) throws IOException {
        final String search = readURL("https://www.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi"
                + "?db=pccompound&retmax=1&term=" + casNumber);
        final String id = getElement(search, "<Id>");

        // there is no error tag but "PhraseNotFound" unfortunately:
        if (id == null || search.contains("PhraseNotFound")) {
            throw new IOException("PubChem does not know CAS number " + casNumber);
        }

        final String compound = readURL("https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/CID/" + id
                + "/record/SDF/");
        return '"' + compound.replace("\n", "\\n") + '"';
    }

    static String getWikidataSmiles(final String casNumber) throws IOException {
        final String response = readURL(
                "https://query.wikidata.org/sparql?query=SELECT%20%3Fcanonical_SMILES%20WHERE%20%7B%0AOPTIONAL%20%7B%20%3Fitem%20wdt%3AP233%20%3Fcanonical_SMILES.%20%7D%0AOPTIONAL%20%7B%20%3Fitem%20wdt%3AP231%20%3FCAS_Registry_Number.%20%7D%0AFILTER(%3FCAS_Registry_Number%3D%22"
                        + casNumber + "%22)%0A%7D%0ALIMIT%201");
        final String smiles = parseWikidataResponse(response);
        if (smiles == null) {
            throw new IOException("WikiData has no structure for CAS number " + casNumber);
        } else {
            return smiles;
        }
    }

    /**
     * Takes the text between the canonical_SMILES binding tags and strips the literal tags; null
     * when the binding is absent.
     */
    static String parseWikidataResponse(final String response) {
        // takes the literal of the canonical_SMILES binding of the SPARQL XML result
        String smiles = getElement(response, "<binding name='canonical_SMILES'>", "</binding>");
        if (smiles != null) {
            smiles = smiles.replaceAll("</?literal>", "").trim();
        }
        return smiles;
    }

    private static final class HTTPHolder { // "initialization on demand holder" idiom

        /**
         * Created on first use and shared by every lookup.
         */
        private static final HTTP http = new HTTP().setTimeouts(10_000, 10_000);
    }

    /**
     * Failures are logged with the URL at FINER and rethrown unchanged, so getSmiles can move on
     * to the next service.
     */
    private static String readURL(final String url) throws IOException {
        try {
            return HTTPHolder.http.get(url);
        } catch (final IOException e) {
            log.log(Level.FINER, "Exception while accessing " + url, e);
            throw e;
        }
    }

    private static String getElement(final String xml, final String tag) {
        return getElement(xml, tag, "<");
    }

    /**
     * Returns the text between the first startTag and the next endTag after it, or null if either
     * is missing; the two-argument form stops at the next '<', so "<Id>42</Id>" with "<Id>" gives
     * "42".
     */
    private static String getElement(final String xml, final String startTag, final String endTag) {
        int start = xml.indexOf(startTag);
        if (start < 0) {
            return null;
        }
        start += startTag.length();
        final int end = xml.indexOf(endTag, start);
        if (end < 0) {
            return null;
        } else {
            return xml.substring(start, end);
        }
    }

    /**
     * A quoted string loses its first and last characters, each literal backslash-n becomes a
     * newline, and MolImporter detects the format; any other string is read as SMILES. Null gives
     * null.
     */
    static Molecule getStructure(String structure) throws MolFormatException {
        if (structure == null) {
            return null;
        }
        if (!structure.startsWith("'") && !structure.startsWith("\"")) {
            // unquoted structures are SMILES
            return MolImporter.importMol(structure, "smiles");
        } else {
            // quoted structures are escaped multi-line blocks
            structure = structure.substring(1, structure.length() - 1);
            structure = structure.replace("\\n", "\n");
            return MolImporter.importMol(structure);
        }
    }

    /**
     * Puts an entry into the in-memory cache without writing the cache file.
     *
     * @param cas the CAS number
     * @param structure the cached structure representation
     */
    static void forceCacheInMemoryOnly(final String cas, final String structure) {
        CacheHolder.casCache.forcePutInMemoryOnly(cas, structure);
    }

    /**
     * Empties the cache held by CacheHolder.
     */
    static void clearCache() {
        CacheHolder.casCache.clear();
    }
}
