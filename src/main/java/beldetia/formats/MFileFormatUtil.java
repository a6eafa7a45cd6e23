package beldetia.formats;

import beldetia.common.util.Base64InputStream;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.recognizer.SingleLineRecognizer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A collection of useful methods regarding molecule file formats and processing molecule input.
 */
@PublicAPI
public class MFileFormatUtil {
    private static final Logger log = Logger.getLogger(MFileFormatUtil.class.getName());
    public static final int MULTISET = 1;
    public static final int MOLMOVIE = 2;
    public static final int NOMOLMOVIE = 4;

    private static String[] molfileExtensions;
    private static String[] otherExtensions;
    private static String[] importableFormats;
    private static String[] allFormats;
    private static String[] molfileFormatExtensionArray;
    private static Map<String, MFileFormat> formatMap = new HashMap();
    private static List<MFileFormat> formatList = new ArrayList();
    /** Structure to speed up format search (see findFormats())*/
    private static Map<String, List<MFileFormat>> nameAndFormats = new HashMap<String, List<MFileFormat>>();
    private static final String[] registries = {"beldetia/formats/io-registry.properties", 
                "beldetia/naming/n2s/recognizer/registry.properties",
                "com/beldetia/marvin/io/formats/csv/io-csv-registry.properties"};

    static {
        // Registries are read in array order and later registrations can override earlier ones by
        // name, so this order decides which format wins a shared name.
        for (String registry : registries) {
            processRegistry(registry);
        }

        // Builds the derived arrays only after every registry has been loaded; registerFormat0
        // alone does not refresh them.
        initFormats();
    }


    private static void processRegistry(String regname) {
        String pkg = getPackage(regname);
        
        try {
                InputStream is = BasicEnvironment.getResourceAsStream(MFileFormatUtil.class, "/"+regname);
                if (is == null) {
                    // registry resource not available
                    return;
                }
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Only lines starting with '#' in the first column are comments; an indented
                    // '#' line with '=' is still processed.
                    if (line.startsWith("#")) {
                        continue;
                    }

                    String tl = line.trim();
                    int x = tl.indexOf("=");
                    if (x == -1) {
                        continue;
                    }

                    String value = tl.substring(x+1);
                    if (value.endsWith(".properties")) {
                        // Strip ".properties" (11 characters) so getPackage can tell whether the
                        // nested registry name has its own path; a bare name is resolved against
                        // the directory of the registry that refers to it, then the suffix is put
                        // back.
                        value = value.substring(0, value.length()-11);
                        
                        if (getPackage(value) == null) {
                            value = pkg + "/" + value +".properties";
                        } else {
                            value = value + ".properties";
                        }
                        
                        // Nested registries are processed recursively and in place, so formats
                        // they define are registered before the entries that follow this line.
                        processRegistry(value);
                        continue;
                    }

                    // A value is "fully.qualified.Class.FIELD": everything before the last dot is
                    // the class name and the rest is a public static field holding the
                    // MFileFormat. A value with no dot gives -1 here, and substring then throws.
                    int dot = value.lastIndexOf('.');
                    try {
                        Class<?> cl = Class.forName(value.substring(0, dot));
                        Field field = cl.getField(value.substring(dot + 1));
                        
                        // The field is read statically (null receiver); a non-MFileFormat value
                        // throws ClassCastException, which is not caught here.
                        MFileFormat mff = (MFileFormat)field.get(null);
                        registerFormat0(mff);
                    
                    } catch (ClassNotFoundException ex) {
                        // Any misconfigured entry fails class initialization, since this runs from
                        // the static block.
                        throw new RuntimeException(ex);
                    } catch (NoSuchFieldException ex) {
                        throw new RuntimeException(ex);
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                br.close();
            } catch (IOException ioex) {
                throw new RuntimeException(ioex);
            }
    }
    
    private static String getPackage(String name) {
        int dot = name.lastIndexOf('/');
        return dot >= 0 ? name.substring(0, dot) : null;
    }

    /**
     * Tells if format string f is a subformat of format string other.
     * The part of f from its first colon on is ignored, so "mol:xxx"
     * counts as a subformat of "mol".
     * "mol", "sdf", "rdf" and "rxn" count as subformats of "mdl";
     * "csmol", "cssdf", "csrdf" and "cxrxn" count as subformats of "csmdl".
     * @param f can be null; then it matches only a null other.
     * @param other can be null; then only a null f matches.
     */
    public static boolean isSubFormatOf(String f, String other) {
        if (other == null) {
            return f == null;
        }

        if (f == null) {
            return false;
        }

        if (f.equals(other)) {
            return true;
        }

        int k = f.indexOf(':');
        if (k >= 0) {
            f = f.substring(0,k);
        }

        if (f.equals(other)) {
            return true;
        }

        if (other.equals("mdl")) {
            return f.equals("mol") || f.equals("sdf") || f.equals("rdf") || f.equals("rxn");
        }

        if (other.equals("csmdl")) {
            return f.equals("csmol") || f.equals("cssdf") || f.equals("csrdf") || f.equals("cxrxn");
        }
        return false;
    }
    
    private static boolean canBeFormatName(String s) {
        if (s.length() == 0)
        {
            return false;
        }

        char c = s.charAt(0);
        if (c < 'a' || c > 'z')
        {
            return false;
        }

        for (int j = 1; j < s.length(); j++) {
            c = s.charAt(j);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Takes a string of the form "filename{options}"
     * and returns a string array of size 2 consisting of the
     * filename and the options between the trailing curly braces.
     * If the string does not end with a balanced curly brace group,
     * then the first element is the whole string and
     * the second element of the returned array is null.
     * <p>
     * This method is not used by MFileFormat.create*()
     * but can be useful before calling them.
     */
    public static String[] splitFileAndOptions(String arg) {
        String[] result = new String[2];
        
        String opts = null;
        int i = -1;
        if (arg.endsWith("}")) {
            i = findOpeningBracket(arg);
        }
        if (i >= 0) {
            // Example: "a.mol{gen2d}" gives "a.mol" and "gen2d"; "x}" has no opening brace, so it
            // comes back whole with null options.
            opts = arg.substring(i + 1, arg.length() - 1);
            arg = arg.substring(0, i);
        }
        
        result[0] = arg;
        result[1] = opts;
        return result;
    }

    private static int findOpeningBracket(String arg) {
        // Scans from the last character backwards, counting closing braces and uncounting opening
        // ones; the first position where the count returns to zero is the matching '{'. An
        // unbalanced group gives -1.
        int i = arg.length() - 1;
        int closech = arg.charAt(i);
        // Callers only reach this when the string ends with '}', so opench is always '{' here.
        int opench = (closech == '}') ? '{' : 0;
        int closes  = 0;
        for (int j = i; j >= 0; j--) {
            char c = arg.charAt(j);
            if (c == closech) {
                closes++;
            } else if (c == opench) {
                closes--;
            }

            if (closes == 0) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Splits a combined format specification and options string into format and option components.
     *
     * <p>This method accepts two formats:
     * <ol>
     *   <li><strong>New format:</strong> "format:options" (e.g., "mol:gen2d", "cxsmiles:b")</li>
     *   <li><strong>Legacy format:</strong> "options" only (e.g., "gen2d")</li>
     * </ol>
     *
     * <p>This method recognizes the format using strict syntax and known format names:
     * <ul>
     *   <li>Looks for the first colon in the string that comes before any equal sign (=)</li>
     *   <li>Splits at the first such colon</li>
     *   <li>Returns the first part as format if it is a known format specifier</li>
     *   <li>Returns the second part as options or handles legacy format-only specifications</li>
     *   <li>Returns null values for an unknown format or a null input</li>
     * </ul>
     *
     * @param opts the combined format:options string
     * @return a string array of size 2: [format, options] where format is 
     *         the first part before the first valid colon (or null if no valid format found)
     *         and options is the part after the first valid colon
     *         (empty if only a known format is given).
     *         Returns [null, options] if only options are provided (legacy format).
     */
    public static String[] splitFormatAndOptions(String opts) {
        return splitFormatAndOptions(opts, allFormats);
    }

    private static String[] splitFormatAndOptions(String opts, String[] fmts) {
        if (opts == null) {
            return new String[2];
        }

        String[] res = splitAtFirstColonBeforeFirstEqualitySign(opts);
        // Without a colon before the first '=', the whole string is either a lone format name or
        // legacy options only.
        if (res.length == 1) {
            if (isValidFormat(res[0], fmts)) {
                return new String[] {res[0], ""};

            } else {
                // An empty string becomes null options rather than "".
                String opt = res[0].isEmpty() ? null : res[0];
                return new String[] {null, opt};
            }

        } else {
            if (isValidFormat(res[0], fmts)) {
                return res;
            }

            // unknown format
            if (log.isLoggable(Level.WARNING)) {
                log.warning("Ignoring unknown format: " + res[0]);
            }
            // An unknown format prefix throws away the options as well, and both elements come
            // back null.
            return new String[2];
        }
    }

    private static String[] splitAtFirstColonBeforeFirstEqualitySign(String opts) {
        int firstEqualitySign = opts.indexOf('=');
        // A colon after '=' belongs to an option value (for example "a=b:c"), so the string is not
        // split; only the first colon is used, and later ones stay in the options.
        return (firstEqualitySign != -1 && opts.indexOf(':') > firstEqualitySign) ? new String[] {opts} : opts.split(":", 2);
    }

    private static boolean isValidFormat(String format, String[] validFormats) {
        for (String validFormat : validFormats) {
            // Case is ignored here, unlike getFormat's map lookup.
            if (validFormat.equalsIgnoreCase(format)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If <code>fmtopts[1]</code> begins with "MULTISET", "NOMOLMOVIE" or "MOLMOVIE",
     * then the corresponding flag is returned and the prefix, together with
     * any following white space, ',' and ';' characters, is removed
     * from <code>fmtopts[1]</code>.
     * @param fmtopts Must contain 2 elements. [0]: file name
     * and [1]: format/options string.
     * Gets modified.
     * @return the flags (MULTISET, MOLMOVIE or NOMOLMOVIE bits), 0 if none.
     */
    public static int preprocessFormatAndOptions(String[] fmtopts) {
        String s = fmtopts[1];

        int result = 0;
        if (s != null) {
            int i = 0;
            // Only one prefix is recognised per call; "NOMOLMOVIE" is tested before "MOLMOVIE" but
            // cannot clash since neither starts the other.
            if (s.startsWith("MULTISET")) {
                result |= MULTISET;
                i = 8;
            } else if (s.startsWith("NOMOLMOVIE")) {
                result |= NOMOLMOVIE;
                i = 10;
            } else if (s.startsWith("MOLMOVIE")) {
                result |= MOLMOVIE;
                i = 8;
            }

            // Characters up to and including space count as white space here; stops at the first
            // other character that is not ',' or ';'.
            for (; i < s.length(); ++i) {
                char c = s.charAt(i);
                // skip any white space and ,; during the cycle
                if (c > ' ' && c != ',' && c != ';') {
                    break;
                }
            }

            // Even when no prefix matched, leading separators are still removed from fmtopts[1].
            fmtopts[1] = s.substring(i);
            return result;

        } else {
            return result;
        }
    }


    /**
     *
     * @return a 2-long String array. The 1st element is "enc" and the second
     * is the remaining fmtopts string; null if fmtopts is null
     */
    public static String[] getEncodingFromOptions(String fmtopts) {
        if (fmtopts == null) {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        
        // Only the first "enc{...}" group is taken out, and its closing brace is the first '}'
        // after it. Example: "sdfenc{UTF-8}x" gives the canonical name of "UTF-8" and "sdfx".
        int i = fmtopts.indexOf("enc{");
        if (i >= 0) {
            int j = fmtopts.indexOf("}", i + 1);
            if (j >= 0) {
                sb.append(fmtopts.substring(0,i));
                String enc = fmtopts.substring(i + 4, j);
                enc = Encoding.canonicalName(enc);
                sb.append(fmtopts.substring(j + 1));
                return new String[] {enc, sb.toString()};
            }
        }
        // With no complete "enc{...}" group, the options come back unchanged and the encoding is
        // null.
        return new String[] {null, fmtopts};
    }


    /**
     * Checks if the specified encoding is supported by Java.
     * If not, a IllegalArgumentException is thrown.
     * This method rather helps when file formats decide if they can open a file,
     * and their cause for refusing to open the file is that they do not support the encoding.
     *
     * @param enc is string like "UTF-8".
     * @exception IllegalArgumentException When throwed, the exception message
     * contains the word "Encoding", to advice the
     * program or the user that it may be be a good idea to try another encoding.
     */
    public static void testEncoding(String enc) throws IllegalArgumentException {
        if (enc == null) {
            return;
        }

        String test = "TEST";
        try {
            // Only the charset name is checked; the bytes produced are discarded.
            test.getBytes(enc);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException("Encoding \""+enc+"\" is not supported");
        }
    }    
    

    /**
     * Gets the "marvin-format" of a file type that cannot be detected
     * from the file contents.
     *
     * For decisions what chemistry file importer should open a file,
     * this method can return the answer only if a file type cannot
     * be detected from the file contents because the
     * contents itself does not contain any features that we could recognize.
     * Use this only for weaker file types like SMILES files.
     * In some cases we decide the format from the contents,
     * which can differ from the format forced by file extension!
     *
     * @param fname the name of the file e.g. "demo/foo.bar".
     * Typically an URL.
     * @return format name like "cxsmiles", or null.
     */
    public static String getUnguessableFormat(String fname) {
        if(fname == null){
            return null;
        }else{
            // Lowercased first, so extensions match case-insensitively.
            fname = fname.toLowerCase();
            
            if(fname.endsWith(".smiles")){
                return("cxsmiles");
            }else if(fname.endsWith(".smarts")){
                return("cxsmarts");
            }else if(fname.endsWith(".smi")){
                return("cxsmiles");
            }else if(fname.endsWith(".sma")){
                return("cxsmarts");
            }else if(fname.endsWith(".cxsmiles")){
                return("cxsmiles");
            }else if(fname.endsWith(".cxsmarts")){
                return("cxsmarts");
            }else if(fname.endsWith(".cxsmi")){
                return("cxsmiles");
            }else if(fname.endsWith(".cxsma")){
                return("cxsmarts");
            }else if(fname.endsWith(".cssdf")){
                return("cssdf");
            }else{
                return(null);
            }
        }
    }

    /**
     * Gets the file extension.
     * @return The text after the last dot,
     * or null if there is no dot in the file name parameter.
     */
    public static String getFileExtensionLC(File f) {
        return getFileExtensionLC(f.getName());
    }
    /**
     * Gets the file extension.
     * @return The text after the last dot,
     * or null if there is no dot in the file name parameter.
     * This parameter can be either a real file or a URL
     */
    public static String getFileExtensionLC(String fname) {
        String ext;

        int opti = fname.lastIndexOf('.');
        // The name is not lowercased despite the method name. A dot anywhere counts, so
        // "dir.v1/file" gives "v1/file".
        ext = (opti != -1) ? fname.substring(opti + 1) : null;
        return ext;
    }

    /**
     * Gets the "marvin-name" of the <b>probable</b> format
     * based on file extension. We cannot be sure that it is always the best choice.
     * <p>Returns the first registered format whose extension
     * (optionally followed by ".gz") ends <code>fname</code>.
     *
     * <p>Most important usage: guessing suitable export format from filename.
     *
     * @see #getKnownExtension
     * @param fname a filename, or generally an URL.
     * @return format name like "mol" or "gzip:mol", or null.
     */
    public static String getMostLikelyMolFormat(String fname){
        if (fname != null) {
            // Pairs are stepped two at a time, and the plain extensions come before the ".gz"
            // ones; fname is compared case-sensitively.
            for (int i = 0; i < molfileFormatExtensionArray.length; i += 2) {
                if (fname.endsWith(molfileFormatExtensionArray[i + 1])) {
                    return molfileFormatExtensionArray[i];
                }
            }
        }

        return null;
    }

    /**
     * Gets the extension of <code>fname</code>
     * string if it is a <b>known</b> chemistry file extension
     * (case insensitive).
     * @return known file extension, or null.
     * Molecule file extensions are returned with the leading dot
     * (possibly followed by ".gz"), other extensions without it.
     */
    public static String getKnownExtension(String fname) {
        // Lowercased here, but the extensions themselves are compared as registered.
        fname = fname.toLowerCase();

        // Molfile extensions already carry the dot, while other extensions need it prepended,
        // which is why the two kinds are returned differently.
        for (int i = 0; i < molfileExtensions.length; ++i) {
            String s = molfileExtensions[i];
            if (fname.endsWith(s)) {
                return s;
            }
        }

        for (int i = 0; i < otherExtensions.length; ++i) {
            String s = otherExtensions[i];
            if (fname.endsWith(".".concat(s))) {
                return s;
            }
        }

        return null;
    }

    /**
     * Returns true if the filename has a known extension.
     */
    private static boolean hasKnownExtension(String fName) {
        return getKnownExtension(fName) != null;
    }

    /**
     * Gets a list of all known molecule file extensions.
     *
     * @return a copy of the String[] of all molecule file extensions recognised by
     * Marvin, including ".gz".
     * <p>2 times the extensions are doubled, to handle ".gz"
     * <p>For isURLOrFileName() and similar applications.
     * Not alphabetically sorted.
     * Each extension string in it always has a '.' at the beginning.
     * for example: {".mol", ".sdf", ".mol.gz", ".sdf.gz"}
     */
    public static String[] getMolfileExtensions() {
        String[] v = new String[molfileExtensions.length];
        System.arraycopy(molfileExtensions, 0, v, 0, v.length);
        return(v);
    }

    /**
     * Returns a list of all known molecule-file names used to identify format
     * of the file. These are the importable formats.
     *
     * @return a copy of the String[] list of all importable molecule
     * file formats. Not alphabetically sorted.
     * For example: {"mol", "sdf", "smiles", "gzip", "base64"}.
     */
    public static String[] getMolfileFormats() {
        String[] v = new String[importableFormats.length];
        System.arraycopy(importableFormats, 0, v, 0, v.length);
        return(v);
    }

    /**
     * Gets whether a file format can be processed with the Cleaner add-on (if any).
     */
    public static boolean isOutputCleanable(String fmt) throws SecurityException {
        try {
            MolExportModule me = createExportModule(fmt);
            // A format with no export module counts as cleanable.
            return me == null || me.isCleanable();

        } catch (MolExportException ex) {
        }
        // A failure to create the module also reports cleanable.
        return true;
    }

    /**
     * Registers an MFileFormat instance.
     */
    public static void registerFormat(MFileFormat mff) {
        // Bit 0x8000 is set on the format before registering, so it is part of the flags compared
        // in registerFormat0.
        mff.flags |= 0x8000L;
        registerFormat0(mff);
        // Unlike startup loading, runtime registration rebuilds the derived arrays and lookup
        // cache right away.
        initFormats();
    }

    private static void registerFormat0(MFileFormat mff) {
        String[] names = mff.getNames();
        boolean overdef = false;
        // The new format always replaces the name-to-format mapping, but it counts as overriding
        // only when its flags include every flag of an existing format with the same name.
        for (int i = 0; i < names.length; ++i) { // overdeffing
            if (!overdef) {
                MFileFormat oldmff = formatMap.get(names[i]);
                if (oldmff != null) {
                    long oldf = oldmff.getFlags();
                    long f = mff.getFlags();
                    // Example: old flags 0x3 and new flags 0x7 give (0x7 & 0x3) == 0x3, so it is
                    // an override; new flags 0x1 is not, and both formats stay in formatList.
                    if ((f & oldf) == oldf) {
                        overdef = true;
                    }
                }
            }

            formatMap.put(names[i], mff);
        }

        if (overdef) {
            // Iterates backwards so removing an element does not shift the indices still to be
            // visited.
            for (int i = formatList.size() - 1; i >= 0; --i) {
                MFileFormat mffi = formatList.get(i);
                for (int j = 0; j < names.length; ++j) {
                    // Any listed format answering to one of the new names is dropped, not only the
                    // one found in formatMap.
                    if (mffi.matches(names[j], 0, 0)) {
                        formatList.remove(i);
                        break;
                    }
                }
            }
        }

        // Appended last, so it follows all survivors in lookup order.
        formatList.add(mff);
    }


    private static void initFormats() {
        List<String> l = new ArrayList<String>();
        List<String> tmpImportables = new ArrayList<String>();
        List<String> tmpOthers = new ArrayList<String>();

        // The cache is rebuilt from scratch on each call so formats removed by an override are not
        // left behind.
        nameAndFormats.clear();
        // a null name maps to all formats
        nameAndFormats.put(null, formatList);

        Iterator<MFileFormat> it = formatList.iterator();
        while (it.hasNext()) {
            MFileFormat mff = it.next();
            
            // cache format names for faster lookup in findFormats():
            cacheFormatNamesOfFormat(mff);

            String[] fmts = mff.getNames();
            for (String fmt : fmts) {
                // Flag bit 2 marks a format as importable; CXON is always counted as importable
                // whatever its flags.
                if (((mff.getFlags() & 2L) != 0) || mff == MFileFormat.CXON) {
                    tmpImportables.add(fmt);
                } else {
                    tmpOthers.add(fmt);
                }
            }
            String[] exts = mff.getExtensions();
            for (int i = 0; i < exts.length; ++i) {
                l.add(mff.getName());
                l.add(".".concat(exts[i]));
            }
        }

        // l holds pairs (format name, ".ext"), so n is the number of extensions over all formats.
        int n = l.size() / 2;
        molfileExtensions = new String[n * 2];
        // molfileFormatExtensionArray holds 2n pairs: the first n are plain, and the second n have
        // ".gz" appended and "gzip:" put before the name. molfileExtensions follows the same
        // layout. Example: with n = 2 and pairs mol/.mol and sdf/.sdf, the second half is
        // gzip:mol/.mol.gz and gzip:sdf/.sdf.gz.
        molfileFormatExtensionArray = new String[n * 4];
        for (int i = 0; i < n; ++i) {
            int k = i * 2;
            String fmt = l.get(k);
            String ext = l.get(k + 1);
            molfileFormatExtensionArray[k] = fmt;
            molfileFormatExtensionArray[k + 1] = ext;
            molfileExtensions[i] = ext;

            k += n * 2;
            ext = ext + ".gz";
            molfileFormatExtensionArray[k] = "gzip:" + fmt;
            molfileFormatExtensionArray[k + 1] = ext;
            molfileExtensions[n + i] = ext;
        }


        // These generic extensions count as known other extensions and as format names in
        // allFormats, though no MFileFormat is behind them.
        StringTokenizer st = new StringTokenizer("xml txt html htm cgi");
        while (st.hasMoreTokens()) {
            tmpOthers.add(st.nextToken());
        }

        otherExtensions = new String[tmpOthers.size()];
        tmpOthers.toArray(otherExtensions);
        importableFormats = new String[tmpImportables.size()];
        tmpImportables.toArray(importableFormats);
        // allFormats is importables followed by others; splitFormatAndOptions accepts any of them
        // as a format prefix.
        List<String> tmpAll = new ArrayList<String>(tmpImportables);
        tmpAll.addAll(tmpOthers);
        allFormats = new String[tmpAll.size()];
        tmpAll.toArray(allFormats);

        
    }

    private static void cacheFormatNamesOfFormat(MFileFormat mff) {
        for (int i = 0; i < mff.formats.length; i++) {
            // Keys are lowercased to match findFormats, which lowercases its argument; contains()
            // keeps a format from being listed twice under a name.
            String formatName = mff.formats[i].toLowerCase();
            List<MFileFormat> formatsForFormatName = nameAndFormats.get(formatName);
            if (formatsForFormatName == null) {
                formatsForFormatName = new ArrayList<MFileFormat>();
                nameAndFormats.put(formatName, formatsForFormatName);
            }

            if (!formatsForFormatName.contains(mff)) {
                formatsForFormatName.add(mff);
            }

        }
    }


    /**
     * Finds an MFileFormat instance based on the name.
     * @return null if not found.
     */
    public static MFileFormat getFormat(String fmt) {
        return(formatMap.get(fmt));
    }

    /**
     * Gets the MFileFormat instances registered under the given name
     * (all formats if the name is null) that match the flags and mask.
     * @return the result is never null, but can have zero length.
     */
    public static MFileFormat[] findFormats(String fmt, long flags, long mask) {
        List<MFileFormat> list = new ArrayList<MFileFormat>();
        // A null name is kept null so it hits the entry that maps to all formats.
        fmt = fmt != null ? fmt.toLowerCase() : fmt;
        List<MFileFormat> formatsToThisFormatName = nameAndFormats.get(fmt);
        if (formatsToThisFormatName != null) {
            Iterator<MFileFormat> it = formatsToThisFormatName.iterator();
            while (it.hasNext()) {
                MFileFormat mff = it.next();
                // The name is checked again by matches() together with flags and mask; with mask 0
                // only the name is relevant.
                if (mff.matches(fmt, flags, mask)) {
                    list.add(mff);
                }
            }
        }

        // Order follows registration order, and the first element is what createExportModule and
        // createRecordReader try first.
        return list.toArray(new MFileFormat[list.size()]);
    }

    public static MRecordReader
    createRecordReader(InputStream is, String opts)
    throws MolFormatException, IOException {
        return(createRecordReader(is, opts, null, null));
    }

    public static MRecordReader
    createRecordReader(InputStream is, String opts, String enc, String path)
    throws MolFormatException, IOException {
        MolInputStream mis;
        if (is instanceof MolInputStream) {
            mis = (MolInputStream)is;
        } else {
            // Only the format part of opts selects the stream's format; the full opts string is
            // still passed to the readers.
            String[] fmtopts = splitFormatAndOptions(opts);
            mis = new MolInputStream(is, fmtopts[0], enc, path);
        }
        
        String fmt = mis.getFormat();
        if (fmt == null) {
            return(null);
        }

        int colon = fmt.indexOf(':');
        // A leading colon (position 0) is kept, so only a non-empty format prefix is cut off.
        if (colon > 0) { // fmt.charAt(0) != ':'
            fmt = fmt.substring(0,colon);
        }

        MRecordReader rr=null;
        MFileFormat[] formats = findFormats(fmt, 0, 0);
        // The first format that returns a non-null reader wins; null is returned when none can.
        for (int i=0; i<formats.length && rr==null; ++i) {
            rr = formats[i].createRecordReader(mis, opts);
        }
        return rr;
    }

    /**
     * Creates an export module for a format.
     * @return null if the format is not found.
     */
    public static MolExportModule createExportModule(String fmt)
    throws MolExportException {
        return (createExportModule(fmt, null));
    }

    /**
     * Creates an export module for a format.
     * @param fmt a format name like "smiles" or "mol". Cannot not be filename
     * but could be file extension.
     * @return null if the format is not found,
     * otherwise the module of the first matching format.
     */
    public static MolExportModule createExportModule(String fmt, String enc)
    throws MolExportException {
        // first try to find format for the whole fmt parameter.
        // so that can get "mdl:" too
        MFileFormat[] formats = findFormats(fmt, 1L, 1L);
        // Falls back to the name without its subformat suffix only if the full name found nothing;
        // a null fmt here would throw.
        if (formats.length == 0) {
            // for extensions there cannot be any subformats, so for formats strip any
            int colon = fmt.indexOf(':');
            if (colon >= 0) {
                fmt = fmt.substring(0,colon);
            }
            formats = findFormats(fmt, 1L, 1L);
        }

        if (formats.length == 0 ) {
            return null;
        } else {
            return formats[0].createExportModule(enc);
        }
    }

    /**
     * Converts the molecule to the first of "smiles", "smarts", "cxsmiles"
     * and "cxsmarts" that succeeds.
     * @return the string and its format name.
     */
    public static String[] convertToSmilingFormat (Molecule m) throws MolExportException {
        return(convertToSmilingFormat(new MMoleculeProp(m)));
    }

    /**
     * Converts the property to the first of "smiles", "smarts", "cxsmiles"
     * and "cxsmarts" that succeeds.
     * @return the string and its format name.
     * @throws MolExportException if none of the formats succeeds.
     */
    public static String[] convertToSmilingFormat (MProp p) throws MolExportException {
        String[] fmts = new String[] {"smiles", "smarts", "cxsmiles", "cxsmarts"};
        MolExportException exception = null;
        for (int i=0; i<fmts.length; ++i) {
            try {
                String[] r = new String[2];
                r[0] = p.convertToString(fmts[i]);
                r[1] = fmts[i];
                return r;

            } catch (IllegalArgumentException ex) {
                // Only the first failure is kept as the cause; later ones are dropped.
                if (exception == null) {
                    exception = new MolExportException(ex);
                }
            }
        }

        if (exception != null) {
            throw exception;
        } else {
            // The array is never empty, so this is reached only if every conversion failed without
            // setting the exception, which cannot happen.
            return null;
        }
    }

    /**
     * Tries to recognize a one-line description string (such as SMILES/SMARTS)
     * as file format.
     * A string in a file can contain only file material, no file names.
     * I.e. If you want to try to check if some file is in a recognizable format,
     * then feed this method with the content of the file, not with the filename.
     * <p>See also isURLOrFileName().
     * @param s the text to probe. Not a file name.
     *  Not the whole file. Only one line!
     * @return For example "smiles" or "smarts", depending on how the string is formatted.
     *         <code>null</code> is the recognition was unsuccessful.
     */
    public static String recognizeOneLineFormat (String s) {
        return SingleLineRecognizer.recognizeSingleLineFormat(s, new MFileFormat[0]);
    }

    /**
     * Tries to recognize a one-line description string (such as SMILES/SMARTS)
     * as file format.
     * A string in a file can contain only file material, no file names.
     * I.e. If you want to try to check if some file is in a recognizable format,
     * then feed this method with the content of the file, not with the filename.
     * <p>See also isURLOrFileName().
     * @param s the text to probe. Not a file name.
     *  Not the whole file. Only one line!
     * @param forbiddeneFormats probed formats to ignore
     * @return For example "smiles" or "smarts", depending on how the string is formatted.
     *         <code>null</code> is the recognition was unsuccessful.
     */
    public static String recognizeOneLineFormat (String s, MFileFormat...forbiddeneFormats) {
        return SingleLineRecognizer.recognizeSingleLineFormat(s, forbiddeneFormats);
    }

    /**
     * Gets whether the {@code String s} is <b>not</b> an inline MOL/SMILES string,
     * but a valid URL (file, http, ftp, etc).
     * Basic and/or fast checks are done at the beginning.
     * No checking is done if the file actually exists!
     * <p>See also <code>recognizeOneLineFormat()</code>.
     * <p>This method also returns true if s probably contains
     * file extension and/or filename, like "s:/foo/asd.mol".
     * But it still does not guarantee that the file exists.
     *
     * @param s any single line text is expected.
     * @return false if s is known to be inline file content.
     * true if s is does not look like inline plain text file material.
     * It may be a filename, or an URL.
     * @see #recognizeOneLineFormat(String)
     */
    public static boolean isURLOrFileName(String s) {
        // The checks are ordered cheapest and most decisive first: content markers rule out a file
        // name, and a known extension or CGI form confirms one before the slower format
        // recognition and trial import.
        if (hasLfOrCr(s)) {
            return false;
        }
        if (isInlineMolFile(s)) {
            return false;
        }
        if (isInlineCmlOrMrv(s)) {
            return false;
        }
        // The extension check comes before the SMILES check, so "c1ccccc1.smi" is treated as a
        // file name.
        if (hasKnownExtension(s)) {
            return true;
        }
        if (isCgiUrl(s)) {
            return true;
        }
        // Any parenthesis or bracket makes the string count as inline content, even a URL that
        // contains one.
        if (isSmiles(s)) {
            return false;
        }
        // Calling this may be fast enough due to the previous isSmiles(s)
        if (recognizeOneLineFormat(s) != null) {
            return false;
        }
        // this is tested as last, since in this method the other
        // recognition mechanisms are preferred
        if (isImportableBase64CodedString(s)) {
            return false;
        }
        // let's try to do it at the end
        if (isValidUrl(s)) {
            return true;
        }

        return false;
    }

    private static boolean hasLfOrCr(String s) {
        return s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0;
    }

    private static boolean isInlineMolFile(String s) {
        int mend = s.indexOf("M  END"); // An inline mol file to import contains "M  END" preceded by an escaped line break
        // mend > 2 keeps the three look-back indices in range; the escaped break may sit one to
        // three characters before "M  END".
        return (mend > 2) && (s.charAt(mend - 1) == '\\' || s.charAt(mend - 2) == '\\' || s.charAt(mend - 3) == '\\');
    }
    
    private static boolean isInlineCmlOrMrv(String s) {
        String ts = s.trim();
        return ts.startsWith("<?xml") || ts.startsWith("<cml");
    }

    private static boolean isCgiUrl(String s) {
        // the part before '?' must end with a dot and lowercase letters only
        int qmark = s.indexOf('?');
        // A '?' at position 0 or 1 cannot follow a dotted name, so it is not counted.
        if (qmark > 1) {
            String ss = s.substring(0,qmark).toLowerCase();
            int i = ss.lastIndexOf('.');
            if (i != -1) {
                i++;
                // Every character after the last dot and before '?' must be a lowercase letter;
                // "x.cgi?a=1" matches, while "x.cg1?" and "x.?" do not... "x.?" does match, since
                // the empty run reaches '?' at once.
                while (i < qmark) {
                    int c = ss.charAt(i);
                    if (c < 'a' || c > 'z') {
                        break;
                    }
                    ++i;
                }
                if (i == qmark) {
                    // It looks like a CGI streaming file.
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSmiles(String s) {
        // any string containing parentheses or brackets is treated as SMILES
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if ("()[]".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }


    private static boolean isImportableBase64CodedString(String s) {
        MolImporter importer = null;
        try {
            // Uses the platform default charset to turn the text into bytes.
            importer = new MolImporter(new Base64InputStream(new ByteArrayInputStream(s.getBytes())));
            // Success means at least one record was read without error; the molecule itself is
            // discarded.
            importer.read(); // reading to get the exception
        } catch (MolFormatException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (importer != null) {
                try {
                    importer.close();
                } catch (IOException e) {
                    // ignoring
                }
            }
        }
        return true;
    }

    private static boolean isValidUrl(String s) {
        try {
            new URL(s);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Returns the names of importable file formats
     * having an extension that ends the file name.
     * @param fileName if no matching extension, an empty list is returned.
     */
    public static List<String> getFormatNamesWithExtension(String fileName) {
        List<String> formatNames = new ArrayList<String>();
        // Flag bit 2 with mask 2 selects importable formats; the name is lowercased, so matching
        // ignores case only if the extensions are lowercase.
        MFileFormat[] mFileFormats = findFormats(null, 2L, 2L);
        for(MFileFormat mFileFormat : mFileFormats) {
            for(String extension : mFileFormat.getExtensions()) {
                if(fileName.toLowerCase().endsWith("." + extension)) {
                    // A format is added once for each of its extensions that matches, so
                    // duplicates are possible.
                    formatNames.add(mFileFormat.getName());
                }
            }
        }
        return formatNames;
    }

}
