/*
 * Recognises peptides written as three-letter residue codes, run together like "AlaGlyPhe" or
 * hyphenated like "Ala-Gly-Phe", and imports them with the peptide:3 format. Both forms are
 * checked only by letter case: one uppercase letter and then two lowercase letters per residue. A
 * lone known amino-acid code is rejected outright when groups are not converted.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PeptideConverter implements NameConverter {

    /**
     * Returns true if the string is a peptide. Three letter code or three letter code with a hyphen after every three.
     */
    public static boolean isPeptide(String name) {
        return isPeptideNoDash(name) || isPeptideDash(name);
    }

    /**
     * Length must be a multiple of 3: "AlaGly" passes and "AlaGl" fails. The empty string passes,
     * since the loop never runs.
     */
    private static boolean isPeptideNoDash(String name) {
        int len = name.length();
        if (len % 3 != 0) {
            return false;
        }
        if (len > 3 && name.charAt(3) == '-') {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            if (i % 3 == 0) {
                if (c < 'A' || c > 'Z') {
                    return false;
                }
            } else {
                if (c < 'a' || c > 'z') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * n codes joined by n-1 hyphens give lengths 3, 7, 11 and so on, which is len % 4 == 3. The
     * check ensures cur lands exactly on len after the last code.
     */
    private static boolean isPeptideDash(String name) {
        int len = name.length();
        if (len % 4 != 3) {
            return false;
        }
        for (int cur = 0; cur < len;) {
            char c = name.charAt(cur++);
            if (c < 'A' || c > 'Z') {
                return false;
            }
            c = name.charAt(cur++);
            if (c < 'a' || c > 'z') {
                return false;
            }
            c = name.charAt(cur++);
            if (c < 'a' || c > 'z') {
                return false;
            }
            if (cur == len) {
                break;
            }
            c = name.charAt(cur++);
            if (c != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Names of five characters or fewer return null, so "AlaGly" (6) and "Ala-Gly" (7) are the
     * shortest accepted.
     */
    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        int len = name.length();
        // FilteredCase makes importSingleName stop the search instead of trying later converters.
        if (len == 3 && isAminoAcid(name) && !NameToStructure.getOptions().convertGroups) {
            throw new NameFormatException.FilteredCase("Amino acid " + name + " not converted because the option -groups was used");
        }
        if (len <= 5) {
            return null;
        }
        Molecule res;
        if (isPeptideNoDash(name)) {
            res = convertNoDash(name);
        } else if (isPeptideDash(name)) {
            res = convertDash(name);
        } else {
            return null;
        }
        // setStateProperties runs afterwards and overwrites this when a state flag or type label
        // is set.
        res.setProperty("type", "peptide");
        return res;
    }

    private Molecule convertNoDash(String name) throws NameFormatException {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i % 3 == 0) {
                if (c < 'A' || c > 'Z') {
                    return null;
                }
            } else {
                if (c < 'a' || c > 'z') {
                    return null;
                }
            }
        }
        try {
            return MolImporter.importMol(name, "peptide:3");
        } catch (MolFormatException e) {
            throw new NameFormatException("Not a peptide: " + name, e);
        }
    }

    /**
     * For example, "Ala-Gly-Phe" has length 11, giving (11+1)/4 = 3 blocks, and becomes
     * "AlaGlyPhe".
     */
    private Molecule convertDash(String name) throws NameFormatException {
        assert isPeptideDash(name);
        int len = name.length();
        int blocks = (len + 1) / 4;
        StringBuilder noDash = new StringBuilder(blocks * 3);
        for (int cur = 0; cur < len; cur += 4) {
            noDash.append(name, cur, cur + 3);
        }
        return convertNoDash(noDash.toString());
    }

    /**
     * Filled once at class load; lookups are case-sensitive.
     */
    private static final Set<String> threeLetterAminoAcids = new HashSet<>(Arrays.asList(AminoAcidSource.getInstance().getImportNamesWithThreeLetters()));

    public static boolean isAminoAcid(String name) {
        return threeLetterAminoAcids.contains(name);
    }
}
