package beldetia.marvin.io.formats.fasta;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.NucleicAcidImport;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.peptide.PeptideImport;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads FASTA sequences: the '&gt;' header line gives the name, the lines after it the sequence
 * in one-letter codes ('*' ends it). "fasta:dna", "fasta:rna" and "fasta:peptide" tell the type;
 * "fasta" takes a sequence of A, C, G and T (or U) letters for DNA (RNA), others for a peptide.
 */
public class FastaImport extends MolImportModule {

    private MolInputStream istream;
    private String format;
    private String options;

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
        String l;
        do {
            l = istream.readLine();
            if (l == null) {
                return false;
            }
        } while (l.trim().length() == 0 || l.startsWith(";"));
        if (!l.startsWith(">")) {
            throw new MolFormatException("FASTA header line expected instead of \"" + l + "\"");
        }
        String name = l.substring(1).trim();
        StringBuilder seq = new StringBuilder();
        while ((l = istream.readLine()) != null) {
            if (l.startsWith(">")) {
                istream.putBackLine();
                break;
            }
            if (!l.startsWith(";")) {
                seq.append(l.replaceAll("[\\s*]", ""));
            }
        }
        String s = seq.toString();
        String type = getType(s);
        if (Dictionaries.AMINO_ACID.equals(type)) {
            PeptideImport.build(PeptideImport.parse(s, false), mol);
        } else {
            PeptideImport.build(NucleicAcidImport.parse(s, type), mol);
        }
        mol.setName(name);
        mol.setInputFormat(format);
        return true;
    }

    private String getType(String seq) {
        String f = format == null ? "fasta" : format;
        if (options != null && options.length() != 0 && f.indexOf(':') < 0) {
            f += ":" + options;
        }
        if (f.endsWith(":dna")) {
            return Dictionaries.DNA;
        } else if (f.endsWith(":rna")) {
            return Dictionaries.RNA;
        } else if (f.endsWith(":peptide")) {
            return Dictionaries.AMINO_ACID;
        }
        String s = seq.toUpperCase();
        if (s.matches("[ACGT]+")) {
            return Dictionaries.DNA;
        } else if (s.matches("[ACGU]+")) {
            return Dictionaries.RNA;
        }
        return Dictionaries.AMINO_ACID;
    }
}
