package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.peptide.PeptideImport;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads DNA ("dna") and RNA ("rna") sequences of one-letter nucleotide codes, one a line, 5' end
 * first.
 */
public class NucleicAcidImport extends PeptideImport {

    @Override
    protected void readMol(String line, Molecule mol) throws MolFormatException {
        // Any format other than "rna" is read with the DNA dictionary.
        build(parse(line, "rna".equals(format) ? Dictionaries.RNA : Dictionaries.DNA), mol);
        mol.setInputFormat(format);
    }

    /**
     * The nucleotides of a sequence of one-letter codes of the given type
     * ({@link Dictionaries#DNA} or {@link Dictionaries#RNA}).
     */
    public static List<Dictionaries.Residue> parse(String seq, String type) throws MolFormatException {
        // White space anywhere in the line is dropped and codes are case-insensitive: " a cg"
        // gives A, C, G.
        String s = seq.replaceAll("\\s", "").toUpperCase();
        List<Dictionaries.Residue> l = new ArrayList<Dictionaries.Residue>();
        for (int i = 0; i < s.length(); ++i) {
            // Each character is looked up on its own, so every code is one letter long.
            l.add(getResidue(type, s.substring(i, i + 1), seq));
        }
        // A blank line gives no nucleotides and is rejected.
        if (l.isEmpty()) {
            throw new MolFormatException("Empty sequence");
        }
        return l;
    }
}
