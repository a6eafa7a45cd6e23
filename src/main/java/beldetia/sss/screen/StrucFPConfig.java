package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Configuration of the key molecules used in structure fingerprints.
 */
@PublicAPI
public final class StrucFPConfig {

    /**
     * List of key molecules in structure fingerprints.
     */
    private List<Molecule> molecules = null;
    /**
     * List of key molecule strings in structure fingerprints (MOL- or SMARTS-formatted).
     */
    private List<String> molStrings = null;

    /**
     * Decides whether key strings are parsed as query (SMARTS) molecules.
     */
    private boolean smartsMode;

    /**
     * Separates the settings part of a config string from each key molecule string, and the
     * molecule strings from each other.
     */
    private static final String SEPARATOR = "<#*%*#>";

    /**
     * Returns list of key molecules in structure fingerprints if they are set.
     * @return the molecules
     */
    public List<Molecule> getMolecules() {
        return molecules;
    }

    /**
     * Returns list of molecule strings representing key molecules in structure fingerprints if they are set.
     *
     * @return the molecules
     */
    public List<String> getMolStrings() {
        return molStrings;
    }

    public boolean getSmartsMode() {
        return smartsMode;
    }

    /**
     * Replaces any earlier keys. A null config leaves empty lists and smartsMode false, which is
     * different from the null lists held before the first parse or set call.
     */
    public void parseConfig(String config) throws MolFormatException {
        molStrings = new ArrayList<String>();
        molecules = new ArrayList<Molecule>();

        smartsMode = false;

        if (config == null) {
            return;
        }

        // String.split takes a regex, so each '*' is escaped to match literally. The other
        // separator characters have no special meaning in a regex.
        String[] tokens = config.split(SEPARATOR.replaceAll("\\*", "\\\\*"));

        // The first token is always the settings part, even when the config has no separator.
        String settings = tokens[0];

        // Settings are "key=value" pairs separated by ';'. A pair without '=' and a value throws
        // NoSuchElementException.
        StringTokenizer st = new StringTokenizer(settings, ";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            StringTokenizer st2 = new StringTokenizer(token, "=");
            String key = st2.nextToken();
            String value = st2.nextToken();

            // Each pair overwrites the flag, so only the last pair decides the mode.
            if (key.equals("smartsMode") && value.equals("true")) {
                smartsMode = true;
            } else {
                smartsMode = false;
            }
        }

        for (int x = 1; x < tokens.length; x++) {
            String token = tokens[x];
            molStrings.add(token);
            // Molecules are parsed with the mode set by the settings part, so the settings must
            // come before the molecule strings.
            MolHandler mh = new MolHandler(token, smartsMode);
            molecules.add(mh.getMolecule());
        }

    }

    /**
     * Produces the format parseConfig reads back: "smartsMode=true" or "smartsMode=false", then
     * each key string after a separator. It needs molStrings to be set first.
     */
    public String getConfig() {
        StringBuffer result = new StringBuffer();

        result.append("smartsMode=");
        result.append(smartsMode);

        for (int x = 0; x < molStrings.size(); x++) {
            result.append(SEPARATOR);
            result.append(molStrings.get(x));
        }

        return result.toString();
    }

    /**
     * Helper method to set molecules directly after the struc. FP object
     * construction. (Or modify molecule set if it's already set.)
     *
     * A molecule array is constructed from the given molecule strings, and
     * it is set as the new key molecule list.
     *
     * @param strings the key molecule strings
     * @param smartsMode if true, molecules are considered query molecules,
     *                                 otherwise not
     */
    public void setMolStrings(List<String> strings, boolean smartsMode) throws MolFormatException {
        // Existing keys are replaced, not added to. A string that fails to parse throws, leaving a
        // partial list behind.
        this.molecules = new ArrayList<Molecule>();
        this.molStrings = new ArrayList<String>();

        this.smartsMode = smartsMode;

        for (int x = 0; x < strings.size(); x++) {
            String molString = strings.get(x);
            Molecule mol = new MolHandler(molString, smartsMode).getMolecule();
            molecules.add(mol);
            molStrings.add(molString);
        }
    }

    /**
     * Helper method that reads molecules from input stream (MOL- or SMARTS-formatted),
     * and sets them as key molecules.
     *
     * @param input the stream to read the molecules from
     * @param smartsMode if true, molecules are considered query molecules,
     *                                 otherwise not
     */
    public void readMolecules(InputStream input, boolean smartsMode) throws IOException {
        this.molecules = new ArrayList<Molecule>();
        this.molStrings = new ArrayList<String>();

        this.smartsMode = smartsMode;

        // The importer and the stream are both closed in finally blocks, even when reading fails.
        // The caller's input stream is closed as well, through the wrapper.
        MolInputStream mis = new MolInputStream(input);
        try {
            MolImporter molimp = new MolImporter(mis);
            try {
                molimp.setQueryMode(smartsMode);
                Molecule mol = null;
                while ((mol = molimp.read()) != null) {
                    molecules.add(mol);
                    // The source text is kept next to each molecule so that getConfig can write
                    // the keys back out.
                    molStrings.add(molimp.getGrabbedMoleculeString());
                }
            }
            finally {
                molimp.close();
            }
        }
        finally {
            mis.close();
        }
    }

    /**
     * Returns the number of keys, one per key molecule.
     */
    public int getNumberOfKeys() {
        return molecules.size();
    }


    /**
     * Get number of integers needed for a fingerprint. (Each key 1 bit.)
     */
    public int getNumberOfIntegersNeeded() {
        int count = getNumberOfKeys();
        // Each key takes one bit, so the count is rounded up to whole 32-bit ints. For example, 33
        // keys need 2 ints and 0 keys need 0.
        int integers = (int) Math.ceil(count / 32.0);
        return integers;
    }

}
