/*
 * Converts each molecule into one text line holding its generated name, its stored name, or an
 * empty line. open builds a fresh IUPAC S2NOptions and clears the error flag. parseOption then
 * mutates those options and the local flags, one comma-free token at a time. convert reads that
 * state for every molecule it exports. Because options only exist after open, convert and
 * parseOption depend on open having run first.
 */
package beldetia.marvin.io.formats.name;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.naming.s2n.NameExportException;
import beldetia.naming.s2n.S2NOptions;
import beldetia.naming.s2n.StructureToName;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

public class NameExport extends MolExportModule implements Licensable {

    /**
     * Every value convert returns ends with this character, so each molecule takes exactly one
     * line, even when it is empty or fails.
     */
    public static final char nameSeparator = '\n';
	private String licenseEnvironment = "";
    private boolean ignoreErrors = false;
    /**
     * Set by the "source" option, after which convert echoes the molecule's own name and never
     * runs name generation.
     */
    private boolean source = false;

    /**
     * Null until open runs; parseOption writes into it directly, so parsing before open would
     * dereference null.
     */
    private S2NOptions options;

    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        // to be implemented
    }

    @Override
	public Object convert(Molecule mol) throws MolExportException {
        // The source check comes first, so even an atomless molecule prints its stored name in
        // this mode.
        if (source) {
            return mol.getName() + nameSeparator;
        }
        // An atomless molecule gives a bare separator without calling the generator.
        if (mol.getAtomCount() == 0) {
            return "" + nameSeparator;
        }
		String name = null;
        try {
            name = StructureToName.generateName(mol, options, licenseEnvironment);
        } catch(NameExportException e) {
            // With ignoreErrors the failure becomes an empty name, so the output stays one line
            // per molecule instead of stopping.
            if(!ignoreErrors) {
                throw e;
            }
            name = "";
        }
		return name + nameSeparator;
	}

    @Override
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        // Each open restarts from IUPAC defaults, so options from an earlier open do not carry
        // over.
        this.options = S2NOptions.IUPAC();
        this.ignoreErrors = false;
        return super.open(fmtopts, props);
    }
    
    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // Returns the index just past the consumed token, or i itself when nothing matched. Most
        // keywords match case-sensitively by prefix; the cas#, singlecas# and ec# tokens compare a
        // lowercased copy.
        String remaining = opts.substring(i);
        String remainingLower = remaining.toLowerCase();
        if (remaining.startsWith("+dict")) {
            options.traditionalFullNames = true;
            return i + "+dict".length();
        } else if (remaining.startsWith("-dict")) {
            options.traditionalFullNames = false;
            options.traditionalFragmentNames = false;
            options.noDict = true;
            return i + "-dict".length();
        } else if (remaining.startsWith("_dictFragmentsOnly")) {
            options.traditionalFullNames = false;
            options.traditionalFragmentNames = true;
            options.noDict = true;
            return i + "_dictFragmentsOnly".length();

        } else if (remaining.startsWith("common")) {
            options.common = true;
            return i + "common".length();
        } else if (remaining.startsWith("all")) {
            options.all = true;
            return i + "all".length();
        } else if (remaining.startsWith("ignoreErrors")) {
            ignoreErrors = true;
            return i + "ignoreErrors".length();
        } else if(   remaining.startsWith("source")) {
            source = true;
            return i + "source".length();

        } else if (remainingLower.startsWith("cas#")) {
            options.casNumber = true;
            return i + "cas#".length();
        } else if (remainingLower.startsWith("singlecas#")) {
            options.singleCasNumber = true;
            // The lowercase text of "singleCAS#" has the same length as "singlecas#", so any input
            // casing advances correctly.
            return i + "singleCAS#".length();
        } else if (remainingLower.startsWith("ec#")) {
            options.ECNumber = true;
            return i + "ec#".length();


        } else if (remaining.startsWith("ascii")) {
            options.unicode = false;
            return i + "ascii".length();
        } else if (remaining.startsWith("ja")) {
            options.language = S2NOptions.Language.Japanese;
            return i + "ja".length();
        } else if (remaining.startsWith("en")) {
            options.language = S2NOptions.Language.English;
            return i + "en".length();
        }
        // The superclass only sees tokens the keywords above did not take; any change in index
        // means it consumed one.
        int newI = super.parseOption(opts, i);
        if (newI != i) {
            return newI;
        }
        switch (opts.charAt(i)) {
            default:
                return i;

            case 'i':
                i++;
                break;

            case 't':
                // For "u,timeout=30" at i=2, no comma follows, so end=12 and the text from 10 to
                // 12, "30", becomes the timeout. A parse failure returns i, marking the token
                // unconsumed.
                if (opts.substring(i).startsWith("timeout=")) {
                    try {
                        int end = opts.indexOf(',', i);
                        if (end == -1) {
                            end = opts.length();
                        }
                        options.timeout = Integer.parseInt(opts.substring(i + "timeout=".length(), end));
                        i = end;
                    } catch (Throwable t) {
                        return i;
                    }
                } else {
                    // A lone 't' that is not a timeout resets the options to traditional naming.
                    options.resetToTraditional();
                    i++;
                }
                break;

            case 'u':
                options.unicode = true;
                i++;
                break;
        }
        return i;
    }

    public boolean isCleanable() {
        return false;
    }

	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Structure to Name");
	}

	public void setLicenseEnvironment(String env) {
		this.licenseEnvironment = env;
	}
}
