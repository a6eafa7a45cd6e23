/*
 * Converts a chemical name into a Molecule on the calling thread. The public importName installs a
 * fresh State for the call, decodes HTML entities and can apply staged OCR correction. It then
 * splits the text on semicolons and converts each part with the first converter in an ordered list
 * that returns a structure, fusing the parts into one molecule. Converters record findings such as
 * name type, translation, approximations and skipped characters in the thread's State.
 * setStateProperties copies these onto the result, and the format options and property filters
 * then decide whether the result is rejected.
 */
package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.util.TextUtils;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

public class NameToStructure {

    /**
     * Context for the current thread, that is unique for a single import
     * operation.
     * <p>
     * See {@link #importName(String, N2SOptions, String)}
     */
    private static final ThreadLocal<State> state = new ThreadLocal<>();

    private static final ThreadLocal<Boolean> fillStackTraces = ThreadLocal.withInitial(() -> Boolean.TRUE);

    /**
     * The key for the property when saving molecules with a property {@value}.
     * The property value contains the number of removed characters
     * from the recognized names (count of parsing errors)
     */
    public static final String SKIPPED_CHARS = "SKIPPED_CHARS";

    /**
     * Context for the current thread
     */
    public static class State {
        public State(N2SOptions options) {
            this.options = options;
        }

        public boolean rel = false;

        public boolean structureMatches;
        public final N2SOptions options;
        /**
         * Starts as options.dataMining and is ANDed with each tried converter's
         * isPrefixModeSupported. Once a converter without prefix mode is reached, it stays false
         * for every later converter and name part in the same import.
         */
        public boolean optimizingPrefixes;

        /**
         * Joins notes with "; ", so "a" then "b" gives "a; b". setStateProperties stores the
         * result as the Approximate property.
         */
        public void warnApproximation(String text) {
            if (approximation == null) {
                approximation = text;
            } else {
                approximation += "; " + text;
            }
        }
        // non-null => imported in approximate mode
        String approximation = null;

        /**
         * Language of the imported name, or null if English or unknown.
         */
        public String language = null;

        /**
         * Non-null when the name was translated. It makes isForeignName true, and filter then
         * tests this text instead of the molecule name.
         */
        public String englishName = null;
        /**
         * setStateProperties picks the type property in the order generic, systematic, common,
         * custom, then the type label, so the first set flag wins.
         */
        public boolean ambiguous;
        public boolean generic;
        public boolean systematic;
        public boolean common;
        public boolean custom;
        /**
         * Fallback label, for example "opsin" set by OpsinConverter, used only when none of the
         * flags above is set.
         */
        String type = null;

        public int substitutedGroupUID = 0;

        /**
         * The number of characters who were removed during parsing.
         */
        public int skippedChars;
    }

    /**
     * Creates a State with default options if the thread has none, so code run outside importName
     * still gets a context; importName replaces it on every call.
     */
    public static State getState() {
        State res = state.get();
        if (res != null) {
            return res;
        }
        res = new State(new N2SOptions());
        state.set(res);
        return res;
    }

    /**
     * Returns the filling stacktraces state for the current thread
     */
    public static boolean isFillingStackTracesOnCurrentThread() {
        return fillStackTraces.get();
    }

    /**
     * Sets the filling stacktraces state for the current thread
     */
    public static void setFillingStackTracesOnCurrentThread(boolean newValue) {
        fillStackTraces.set(newValue);
    }

    public static N2SOptions getOptions() {
        return getState().options;
    }

    public static boolean isForeignName() {
        return getState().englishName != null;
    }

    /**
     * The license check and the interrupt test run before the try block, so their exceptions
     * escape unwrapped. A new State per call keeps flags from an earlier import on this thread out
     * of this result, and other RuntimeExceptions become NameFormatException.
     */
    public static Molecule importName(String name, N2SOptions options,
            String licenseEnvironment) throws NameFormatException, LicenseException {
        checkLicense(licenseEnvironment);
        // isInterrupted only reads the flag and does not clear it.
        if (Thread.currentThread().isInterrupted()) {
            throw new RuntimeException(new InterruptedException());
        }
        try {
            NameToStructure.state.set(new NameToStructure.State(options));
            getState().optimizingPrefixes = options.dataMining;
            name = NameStandardizer.decodeHTML(name);
            Molecule res;
            if (!NameToStructure.getOptions().ocrCorrection) {
                res = importName(name);
            } else {
                res = importWithOcrCorrection(name);
            }
            if (filter(res, options)) { // result is filtered out
                if (NameToStructure.getOptions().dataMining) {
                    throw new NamePrefixException(name);
                }
                throw new NameFormatException.FilteredCase("Name \"" + name + "\" was recognized but filtered out by a format option");
            }
            return res;
        } catch (RuntimeException e) {
            if (e instanceof LicenseException) {
                throw e;
            }
            throw new NameFormatException(e);
        }
    }

    /**
     * Returns true when the result must be rejected. Without convertGroups, a systematic name that
     * looks like a substituent prefix is rejected: it ends in "o" or "oxy", or in "yl" unless it
     * ends in "biphenyl". So are radicals or a placeholder as the last atom; for other names, a
     * placeholder anywhere. With exemplified, non-systematic names are rejected, and so is a
     * 29-character systematic name, while a 30-character one passes.
     */
    private static boolean filter(Molecule m, N2SOptions options) {
        if (!options.convertGroups) {
            if (getState().systematic) {
                String name = getEnglishName(m);
                if (name.endsWith("o") || (name.endsWith("yl") && !name.endsWith("biphenyl")) || name.endsWith("oxy")) {
                    return true;
                }
                if (hasRadical(m)) {
                    return true;
                }
                if (m.getAtom(m.getAtomCount() - 1).getAtno() == 138) {
                    return true; // Pl, placeholder atom
                }
            } else {
                for (MolAtom atom : m.getAtomArray()) {
                    if (atom.getAtno() == 138) {
                        return true;
                    }
                }
            }
        }
        if (options.exemplified) {
            if (!getState().systematic) {
                return true;
            }
            String name = getEnglishName(m);
            if (name.length() < 30) {
                return true;
            }
        }
        if (options.specificOnly) {
            if (state.get().generic) {
                return true;
            }
            for (MolAtom atom : m.getAtomArray()) {
                switch (atom.getAtno()) {
                case 134: // R (any monovalent substituent)
                case 136: // X (any halogen)
                    return true;
                }
            }
        }
        if (!options.dataMining && failsFilters(m, options)) {
            return true;
        }
        return false;
    }

    /**
     * Passes when at least one filter's regex fully matches its property, since matches() is used
     * rather than find(). A missing property never matches. With no filters, or for a metadata
     * molecule, nothing fails.
     */
    public static boolean failsFilters(Molecule m, N2SOptions options) {
        if (options.filters.size() == 0) {
            return false;
        }
        if (N2SMoleculeProperties.isD2SMetadataMol(m)) {
            return false; // metadata molecule; don't filter it out
        }
        boolean matchesAny = false;
        for (N2SOptions.Filter filter : options.filters) {
            String prop = Util.getProperty(m, filter.property);
            if (prop != null && filter.regex.matcher(prop).matches()) {
                matchesAny = true;
                break;
            }
        }
        return !matchesAny;
    }

    /**
     * The recorded English translation comes first, so the suffix checks in filter see English
     * text for foreign input.
     */
    private static String getEnglishName(Molecule m) {
        String name = getState().englishName;
        if (name == null) {
            name = m.getName();
        }
        return name;
    }

    private static boolean hasRadical(Molecule structure) {
        for (MolAtom atom : structure.getAtomArray()) {
            if (atom.getRadicalValue() != AtomProperty.Radical.NO_RADICAL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stage 1 always runs before the first try. After a failure, stage 2 is applied to the stage-1
     * text and retried only if it changed something. Stage 3 then works on the latest text, and if
     * it changes it, that attempt's outcome or exception is final. Otherwise the most recent
     * failure is rethrown.
     */
    private static Molecule importWithOcrCorrection(String name) throws NameFormatException {
        // try successively more aggressive OCR correction stages
        name = OcrCorrector.correctOCRerrors(name);
        try {
            return importName(name);
        } catch (NameFormatException e) {
            NameFormatException error = e;
            String corrected = OcrCorrector.correctOCRerrorsStage2(name);
            if (!corrected.equals(name)) {
                name = corrected;
                try {
                    return importName(name);
                } catch (NameFormatException e2) {
                    error = e2;
                }
            }
            
            String corrected1 = OcrCorrector.correctOCRerrorsStage3(name);
            if (!corrected1.equals(name)) {
                return importName(corrected1);
            }
            throw error;
        }
    }

    /**
     * The whole input, not the trimmed parts, becomes the molecule name before setStateProperties
     * cuts skippedChars from its front.
     */
    private static Molecule importName(String name) throws NameFormatException {
        String[] names = TextUtils.split(name, ';');
        Molecule mol = importNames(names);
        mol.setName(name);
        setStateProperties(mol);
        return mol;
    }

    /**
     * Reads state.get() directly, so a State must already be installed on this thread.
     */
    public static void setStateProperties(Molecule m) {
        State st = state.get();
        String approx = st.approximation;
        if (approx != null) {
            m.setProperty("Approximate", approx);
        }
        if (st.ambiguous) {
            m.setProperty("Ambiguous", "ambiguous");
        }
        if (st.generic) {
            m.setProperty("type", "generic");
        } else if (st.systematic) {
            m.setProperty("type", "systematic");
        } else if (st.common) {
            m.setProperty("type", "common");
        } else if (st.custom) {
            m.setProperty("type", "custom");
        } else if (st.type != null) {
            m.setProperty("type", st.type);
        }
        if (st.options.displayEnglish && st.englishName != null) {
            m.setProperty("english", st.englishName);
        }
        // clear the valence check property
        m.setProperty("ValenceCheck", null);
        // For example, with skippedChars 4 the name "abc-methane" becomes "methane".
        if (st.skippedChars > 0) {
            m.setName(m.getName().substring(st.skippedChars));
            m.setPropertyObject(SKIPPED_CHARS, st.skippedChars);
        }
    }

    /**
     * With several parts, blank parts after trimming are ignored and the rest are fused. For
     * example, "water", " ", "ethanol" yield two fragments, and all-blank input fails as an empty
     * name. A single part is passed on untrimmed.
     */
    private static Molecule importNames(String[] names) throws NameFormatException {
        if (names.length == 1) {
            return importSingleName(names[0]);
        } else {
            boolean empty = true;
            Molecule mol = Util.newMolecule();
            for (int i = 0; i < names.length; i++) {
                String singleName = names[i].trim();
                if (!singleName.isEmpty()) {
                    empty = false;
                    mol.fuse(importSingleName(singleName));
                }
            }
            if (empty) {
                throw new NameFormatException("Empty name");
            }
            return mol;
        }
    }

    /**
     * Held in fields so importSingleName can find them by identity: the systematic converter for
     * the -s check and the OPSIN converter for placement.
     */
    private static final NameConverter systematicNameConverter = new SystematicConverter();
    private static final OpsinConverter opsinNameConverter = new OpsinConverter();
    private static final IonConverter ionConverter = new IonConverter();
    private static final ElementConverter elementConverter = new ElementConverter();

    static {
        // The OPSIN converter is not registered here; importSingleName inserts it per call.
        NameConverters.add(new UserDictionary(), -100);
        NameConverters.add(new CASNumberConverter(), -150);
        NameConverters.add(new ECNumberConverter(), -155);
        NameConverters.add(elementConverter, -160);
        NameConverters.add(new PeptideConverter(), -180);
        NameConverters.add(Dictionary.getTraditionalDict(), -200);
        NameConverters.add(ionConverter, -250);
        NameConverters.add(systematicNameConverter, -300);

        WebserviceNameConverter.init();
    }

    /**
     * Resolves the dictionary on each call from the current thread's userDictPath, so one
     * registered instance serves imports with different paths.
     */
    private static class UserDictionary implements NameConverter {
        private Dictionary getDictionary() {
            return Dictionary.getUserDict(getOptions().userDictPath);
        }

        @Override
        public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
            return getDictionary().convert(name, prefixMode);
        }

        @Override
        public boolean isPrefixModeSupported() {
            return getDictionary().isPrefixModeSupported();
        }
    }

    /**
     * Formula detection, when enabled, runs before standardization and wins outright. The list is
     * either only the candidate converter, only OPSIN, or the bridge list with optional extras.
     * Converters are tried in order, and the first non-null result is returned.
     */
    static Molecule importSingleName(String name) throws NameFormatException {
        State state = getState();
        N2SOptions options = state.options;
        if (options.detectFormulas) {
            Molecule m = GroupFormulaConverter.instance.convert(name, true);
            if (m != null) {
                return m;
            }
        }
        name = NameStandardizer.get(name, false, options.dataMining);
        NameFormatException mostInformativeFailure = null;
        List<NameConverter> converters;
        if (options.candidate) {
            converters = Arrays.asList(CandidateConverter.instance);
        } else if (options.opsin == N2SOptions.OnOffDefault.On) {
            converters = new ArrayList<>();
            converters.add(opsinNameConverter);
        } else {
            converters = new ArrayList<>(Bridge.getNameConverters());
            if (options.webservice != null) {
                converters.add(new WebserviceNameConverter(options.webservice));
            }
            if (options.opsin == N2SOptions.OnOffDefault.Default) {
                // Add OPSIN converter right before the systematic converter, or at the end as a fallback.
                int opsinRank = converters.indexOf(systematicNameConverter);
                if (opsinRank == -1) {
                    opsinRank = converters.size();
                }
                converters.add(opsinRank, opsinNameConverter);
            }
            if (options.termDictionary != null) {
                converters.add(TermDictionaryConverter.get(options.termDictionary));
            }
            if (options.excludeList != null) {
                // Added last at index 0, so it is tried before every other converter, OPSIN
                // included.
                converters.add(0, ExcludeListConverter.get(options.excludeList));
            }
        }

        assert converters instanceof RandomAccess;
        int size = converters.size();
        for (int i = 0; i < size; i++) {
            NameConverter converter = converters.get(i);
            // Respect -s option
            if (options.systematic != Boolean.FALSE || converter != systematicNameConverter) {
                state.optimizingPrefixes &= converter.isPrefixModeSupported();
                try {
                    Molecule res = converter.convert(name, state.optimizingPrefixes);
                    if (res == null) {
                        continue;
                    }
                    return res;
                } catch (NameFormatException e) {
                    // A deliberate rejection stops the search instead of letting later converters
                    // try the name.
                    if (e instanceof NameFormatException.FilteredCase) {
                        throw e;
                    }
                    mostInformativeFailure = mostInformativeFailure(mostInformativeFailure, e);
                }
            }
        }
        if (mostInformativeFailure != null) {
            throw mostInformativeFailure;
        }
        throw new NameFormatException("Name could not be converted to structure: " + name);
    }

    /**
     * A web-service error always replaces the current one. Otherwise the error with the longer
     * recognised prefix wins and ties keep the earlier error. A null prefix counts as -1, so
     * against "" (length 0) the empty-prefix error wins.
     */
    private static NameFormatException mostInformativeFailure(NameFormatException current,
            NameFormatException challenger) {
        if (current == null) {
            return challenger;
        }
        if (challenger instanceof WebserviceNameConverter.WebServiceNameConverterException) {
            return challenger;
        }
        int currentPrefixLen = stringLength(current.getPrefix());
        int challengerPrefixLen = stringLength(challenger.getPrefix());
        if (challengerPrefixLen > currentPrefixLen) {
            return challenger;
        }
        return current;
    }

    private static int stringLength(String s) {
        if (s == null) {
            return -1;
        }
        return s.length();
    }

    public static void reloadUserDefineDictionary() {
        Dictionary.getUserDict().reloadDict();
    }
    
    static void checkLicense(String licenseEnvironment) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", licenseEnvironment);
    }
}
