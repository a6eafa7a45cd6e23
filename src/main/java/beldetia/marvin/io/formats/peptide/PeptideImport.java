package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads peptide sequences, one a line, with one-letter ("peptide:1") or three-letter
 * ("peptide:3", optional hyphens, H- and -OH ends) amino acid codes; "peptide" takes a line with
 * small letters for three-letter codes.
 * The structure is built from the residues of {@link Dictionaries}.
 */
public class PeptideImport extends MolImportModule {

    private MolInputStream istream;
    protected String format;
    private String options;

    /**
     * "1" or "3" for one- or three-letter codes (as in "peptide:1").
     */
    @Override
    public void setOptions(String opts) {
        options = opts;
    }

    @Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        super.initMolImport(is);
        istream = is;
        format = is.getFormat();
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        // Blank lines are skipped. False is returned only at the end of input.
        do {
            line = istream.readLine();
            if (line == null) {
                return false;
            }
        } while (line.trim().length() == 0);
        readMol(line.trim(), mol);
        return true;
    }

    /**
     * Reads a sequence line into mol.
     */
    protected void readMol(String line, Molecule mol) throws MolFormatException {
        // With no format on the stream, plain "peptide" is used.
        String f = format == null ? "peptide" : format;
        // Options are added only when the format names no variant, so "peptide:1" is never
        // overridden. Format "peptide" with options "3" gives "peptide:3".
        if (options != null && options.length() != 0 && f.indexOf(':') < 0) {
            f += ":" + options;
        }
        // one-letter codes are capitals, three-letter ones have small letters
        boolean three = f.endsWith(":3") || (!f.endsWith(":1") && !line.equals(line.toUpperCase()));
        // The input format is set after the build, so the format stays unset if parsing throws.
        build(parse(line, three), mol);
        mol.setInputFormat(f);
    }

    /**
     * The residues of a sequence of one- or three-letter amino acid codes.
     */
    public static List<Dictionaries.Residue> parse(String seq, boolean threeLetter) throws MolFormatException {
        // Whitespace anywhere is dropped, so "Ala Gly" reads as "AlaGly".
        String s = seq.replaceAll("\\s", "");
        if (threeLetter) {
            // The ends are stripped before the hyphens, so their letters are never read as
            // residues. "H-Ala-Gly-OH" becomes "AlaGly": 6 letters, 2 residues.
            if (s.startsWith("H-")) {
                s = s.substring(2);
            }
            if (s.endsWith("-OH")) {
                s = s.substring(0, s.length() - 3);
            }
            s = s.replace("-", "");
            // The length check comes first so substring(i, i + 3) never runs past the end.
            if (s.length() % 3 != 0) {
                throw new MolFormatException("Not a three-letter peptide sequence: " + seq);
            }
        }
        int step = threeLetter ? 3 : 1;
        List<Dictionaries.Residue> l = new ArrayList<Dictionaries.Residue>();
        for (int i = 0; i < s.length(); i += step) {
            l.add(getResidue(Dictionaries.AMINO_ACID, s.substring(i, i + step), seq));
        }
        // Input that strips to nothing, e.g. "H--OH", gives an empty list here.
        if (l.isEmpty()) {
            throw new MolFormatException("Empty sequence");
        }
        return l;
    }

    /**
     * The residue of the table of a type by its name or one-letter name.
     */
    protected static Dictionaries.Residue getResidue(String type, String code, String seq) throws MolFormatException {
        // The first match wins. The one-letter name is compared only for single-character codes,
        // so "A" and "Ala" both resolve. Matching is case-sensitive.
        for (Dictionaries.Residue r : Dictionaries.getResidues(type)) {
            if (r.getName().equals(code) || (code.length() == 1 && r.getOneLetterName().equals(code))) {
                return r;
            }
        }
        throw new MolFormatException("Unknown residue \"" + code + "\" in " + seq);
    }

    /**
     * Builds the chain of residues into mol (atom 0 is the first residue's end).
     */
    public static void build(List<Dictionaries.Residue> residues, Molecule mol) throws MolFormatException {
        // Each residue's SMILES piece is told whether it is first and whether it is last. Joined,
        // they form one SMILES that is read in one pass.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < residues.size(); ++i) {
            sb.append(residues.get(i).getChainSmiles(i == 0, i == residues.size() - 1));
        }
        new SmilesImport().readMol(sb.toString(), mol);
    }
}
