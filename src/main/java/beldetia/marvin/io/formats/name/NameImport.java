/*
 * Reads names line by line and turns each into a molecule. setOptions first parses a
 * comma-separated option string into a fresh N2SOptions plus field names, name property, error
 * handling and license environment. For each line, readMol stores tab-separated extra columns as
 * properties and converts the first column through importName. Conversion failures either
 * propagate or yield an empty molecule carrying an "Exception" property. The result, its name and
 * its status properties are fused into the caller's molecule. applyOption is static, so it can
 * update any N2SOptions from one token.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.n2s.N2SOptions;
import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.WebserviceNameConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class NameImport extends MolImportModule implements Licensable {

    /**
     * Set by initMolImport; readMol reads from it, so initialization must come first.
     */
    private MolInputStream istream;
    private String licenseEnvironment = "";
    /**
     * Names for the tab columns after the name, in order; columns beyond the list fall back to
     * field_N.
     */
    private ArrayList<String> fieldNames = null;
    /**
     * When set, the name goes into this property instead of the molecule name.
     */
    private String nameField = null;

    private N2SOptions options;
    private void setDefaultOptions() {
        options = new N2SOptions();
    }
    /**
     * Once true it stays true for this importer; neither setOptions nor readMol clears it.
     */
    private boolean ignoreErrors = false;

    public void initMolImport(MolInputStream is) {
        this.istream = is;
    }

    public boolean readMol(Molecule m) throws IOException {
        m.clearForImport("name");

        String line = istream.readLine();
        // Null marks end of input and is the only case that returns false.
        if (line == null) {
            return false;
        }

        String name = readData(line, m);

        Molecule mol;
        WebserviceNameConverter.update();
        try {
            mol = importName(name);
        } catch (MolFormatException e) {
            // When this system property is "true", errors are ignored from now on, even if no
            // option asked for it.
            ignoreErrors |= "true".equals(System.getProperty("beldetia.marvin.View.running"));
            if (!ignoreErrors) {
                throw e;
            }
            // The placeholder keeps the input name and the exception text, so the failed line
            // still gives one record.
            mol = new Molecule();
            setName(mol, name);
            mol.setProperty("Exception", e.toString());
            NameToStructure.setStateProperties(mol);
        }
        assert mol != null;

        m.setDim(mol.getDim());
        setName(m, name);
        // If there is a name conversion.
        if (!name.equals(mol.getName())) {
            m.setProperty("CorrectedName", mol.getName());
        }
        m.setProperty("Approximate", Util.getProperty(mol, "Approximate"));
        m.setProperty("Ambiguous", Util.getProperty(mol, "Ambiguous"));
        m.setProperty("type", Util.getProperty(mol, "type"));
        m.setProperty("Exception", Util.getProperty(mol, "Exception"));
        m.setProperty("english", Util.getProperty(mol, "english"));

        // Fusing happens after the properties are copied; the R-group fix that follows indexes
        // into groups that fusing has created.
        m.fuse(mol);
        // The cast requires m to be an RgMolecule, which createMol supplies.
        workaroundFixRGroupElementAbsFlag((RgMolecule) m, mol);

        return true;
    }

    /**
    * Sets the molecule's name or the {@link NameImport#nameField} property as
    * the name.
    * @param m molecule to set the name
    * @param name the name
    */
    private void setName(Molecule m, String name) {
        if (nameField == null) {
            m.setName(name);
        } else {
            m.setProperty(nameField, name);
        }
    }

    // Copies the absolute stereo flag of each R-group member from the source molecule.
    private void workaroundFixRGroupElementAbsFlag(RgMolecule destination, Molecule source) {
        if (destination.getRgroupCount() == 0) {
            return;
        }

        // The source is cast as well, and destination members are addressed with the source's
        // group and member counts. Fusing must therefore leave the same R-group numbering in both.
        RgMolecule rgSource = (RgMolecule) source;
        for (int i = rgSource.getRgroupCount() - 1; i >= 0; --i) {
            for (int j = rgSource.getRgroupMemberCount(i) - 1; j >= 0; --j) {
                destination.getRgroupMember(i, j).setAbsStereo(rgSource.getRgroupMember(i, j).isAbsStereo());
            }
        }
    }

    public Molecule importName(String name) throws MolFormatException {
        try {
            // An empty name gives an empty molecule without creating options or calling the
            // converter.
            if (name.isEmpty()) {
                return new Molecule();
            }

            // Options are created lazily, so importName also works when setOptions was never
            // called.
            if (options == null) {
                setDefaultOptions();
            }

            return NameToStructure.importName(name, options, licenseEnvironment);
        } catch (MolFormatException | LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new MolFormatException(name + " : error in molecule file: " + e);
        }
    }

    private String readData(String line, Molecule m) {
        // Without a tab the whole line is the name. Otherwise "benzene\tA\tB" with fieldNames [id]
        // sets id=A and field_2=B and returns "benzene".
        if (line.indexOf('\t') == -1) {
            return line;
        }
        String f, data[] = line.split("\t");
        for (int i = 1; i < data.length; i++) {
            if (fieldNames != null && fieldNames.size() >= i) {
                f = fieldNames.get(i - 1);
            } else {
                f = "field_" + i;
            }
            m.setProperty(f, data[i]);
        }
        return data[0];
    }

    public Molecule createMol() {
        // TODO: check why RgMolecule is needed
        return new RgMolecule();
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    public void setOptions(String opts) {
        // Options and field names are reset on every call; nameField, ignoreErrors and
        // licenseEnvironment keep earlier values unless the string sets them.
        setDefaultOptions();
        fieldNames = null;
        if (opts == null) {
            return;
        }

        // Each pass removes one token up to, but not including, the next comma; the comma left at
        // the front is removed by the ',' branch on the next pass.
        while (opts.length() > 0) {
            if (opts.startsWith("licenseEnvironment=")) {
                int end = opts.indexOf(',');
                if (end == -1) {
                    end = opts.length();
                }
                licenseEnvironment = opts.substring(opts.indexOf('=') + 1, end);
                opts = opts.substring(end);
                continue;
            }

            int end = opts.indexOf(',');
            if (end == -1) {
                end = opts.length();
            }
            String thisOpt = opts.substring(0, end);
            // Shared keywords are tried first, so for instance "filter:..." reaches applyOption
            // before the 'f' field-name rule below. dataMining and ignoreErrors compare ignoring
            // case.
            if (applyOption(thisOpt, options)) {
                opts = opts.substring(end);
            } else if (thisOpt.equalsIgnoreCase("dataMining")) {
                opts = opts.substring(end);
                options.dataMining = true;
            } else if (thisOpt.equalsIgnoreCase("ignoreErrors")) {
                opts = opts.substring(end);
                ignoreErrors = true;
            } else if (opts.startsWith("ambiguity=")) {
                String opt = opts.substring("ambiguity=".length(), end);
                opts = opts.substring(end);
                try {
                    int level = Integer.parseInt(opt);
                    // Only a non-number is turned into "Unsupported option"; a level outside 0 to
                    // 10 raises its own message, as that exception is not caught here.
                    if (level < 0 || level > 10) {
                        throw new IllegalArgumentException("Ambiguity level must be between 0 and 10 inclusive."
                                + " Received value: " + level);
                    }
                    options.setAmbiguous(level);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Unsupported option: " + opt);
                }
            } else if (opts.startsWith("nameField=")) {
                nameField = opts.substring("nameField=".length(), end);
                opts = opts.substring(end);
            } else if (opts.startsWith("nextgen")) {
                // The nextgen token is accepted and has no effect.
                opts = opts.substring(end);
            } else {
                char c = opts.charAt(0);
                if (c == ',') {
                    opts = opts.substring(1);
                } else if (c == 'f') {
                    String fieldName = opts.substring(1, end);
                    if (fieldNames == null) {
                        fieldNames = new ArrayList<>();
                    }
                    fieldNames.add(fieldName);
                    opts = opts.substring(end);
                } else {
                    // When the rest contains "license", it is blanked, so the error message does
                    // not repeat that text.
                    if (opts.contains("license")) {
                        opts = "";
                    }
                    throw new IllegalArgumentException("Unknown name import option: " + opts);
                }
            }
        }
    }

    /**
     * Returns true when the token was recognised. A leading '-' makes value false, while '+' keeps
     * it true and only marks plus. Names are case-sensitive, and candidate, exemplified and
     * detectFormulas set true whatever the sign.
     */
    public static boolean applyOption(String option, N2SOptions options) {

        boolean value = true;
        boolean plus = false;
        if (option.startsWith("-")) {
            value = false;
            option = option.substring(1);
        } else if (option.startsWith("+")) {
            option = option.substring(1);
            plus = true;
        }
        if (option.equals("systematic")) {
            options.systematic = value;
        } else if (option.equals("common")) {
            options.common = value;
        } else if (option.equals("candidate")) {
            options.candidate = true;
        } else if (option.equals("elements")) {
            options.convertElements = N2SOptions.OnOffDefault.create(value);
        } else if (option.equals("ions")) {
            options.convertIons = value;
        } else if (option.equals("ions=explicit")) {
            // The explicit form switches plain and explicit ion conversion together.
            options.convertIons = value;
            options.convertExplicitIons = value;
        } else if (option.equals("groups")) {
            options.convertGroups = value;
        } else if (option.equals("specific")) {
            options.specificOnly = value;
        } else if (option.equals("cas")) {
            options.casNumbers = value;
        } else if (option.equals("EC")) {
            options.ECNumbers = value;
        } else if (option.equals("casNames")) {
            options.casNames = value;
        } else if (option.equals("rgroups")) {
            options.useRGroupAttachments = value;
        } else if (option.equals("expectGroup")) {
            options.expectGroup = value;
        } else if (option.equals("ocr") || option.equals("ocrCorrection")) {
            options.ocrCorrection = value;
        } else if (option.equals("_advancedOCR")) {
            options.ocrCorrectionAdvanced = value;
        } else if (option.equals("valencecheck")) {
            options.valenceCheck = value;
        } else if (option.equals("exemplified")) {
            options.exemplified = true;
            options.convertGroups = false;
        } else if (option.equals("_english")) {
            options.displayEnglish = value;
        } else if (option.equals("opsin")) {
            // Three states: "+opsin" forces On, a bare "opsin" leaves Default, and "-opsin" turns
            // it Off.
            if (value) {
                options.opsin = plus ? N2SOptions.OnOffDefault.On : N2SOptions.OnOffDefault.Default;
            } else {
                options.opsin = N2SOptions.OnOffDefault.Off;
            }
        } else if (option.startsWith("dict=")) {
            // Everything after the first '=' is kept as the value, with no further checks.
            options.userDictPath = option.substring(option.indexOf('=') + 1);
        } else if (option.equals("detectFormulas")) {
            options.detectFormulas = true;
        } else if (option.startsWith("terms=")) {
            options.termDictionary = option.substring(option.indexOf('=') + 1);
        } else if (option.startsWith("exclude=")) {
            options.excludeList = option.substring(option.indexOf('=') + 1);
        } else if (option.startsWith("filter:")) {
            addFilters(options, option.substring(option.indexOf(':') + 1));

        } else if (option.startsWith("webservice=")) {
            options.webservice = option.substring(option.indexOf('=') + 1);

        } else {
            return false;
        }
        return true;
    }
    private static void addFilters(N2SOptions options, String filters) {
        // Only OR-joined filters are accepted; a token containing " AND " fails at once.
        if (filters.contains(" AND ")) {
            throw new RuntimeException("Only OR is supported at the moment");
        }

        for (String filter : filters.split(" OR ")) {
            addFilter(options, filter);
        }
    }

    private static void addFilter(N2SOptions options, String filter) {
        // The first '=' splits the filter, so the pattern part may itself contain '='.
        int eq = filter.indexOf('=');
        if (eq == -1) {
            throw new RuntimeException("Invalid filter: " + filter);
        }

        String property = filter.substring(0, eq);
        String regex = filter.substring(eq + 1);
        // With ".*" appended, the pattern is compiled case-insensitively: "type=drug" gives
        // property type and pattern "drug.*". Invalid regex syntax fails here at option time.
        regex = regex + ".*";

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        N2SOptions.Filter f = new N2SOptions.Filter(property, pattern);
        options.filters.add(f);
    }
}
