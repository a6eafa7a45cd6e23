package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Set;

/**
 * Writes the peptide chains of a molecule as sequences of one-letter ("peptide:1") or
 * three-letter ("peptide:3") amino acid codes, one line a molecule, chains separated by a
 * space. A residue that is not in the dictionary is written as X (Xaa).
 */
public class PeptideExport extends MolExportModule {

    private boolean oneLetter = false;

    @Override
    public Object open(String fmtopts) throws MolExportException {
        // Reset on each open so that a '1' from an earlier open does not carry over. Three-letter
        // codes are the default.
        oneLetter = false;
        return super.open(fmtopts);
    }

    /**
     * "1" or "3": one- or three-letter codes (the "peptide:1" and "peptide:3" formats).
     */
    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        char c = opts.charAt(i);
        if (c == '1' || c == '3') {
            // If both digits are given, the last one wins.
            oneLetter = c == '1';
            return i + 1;
        }
        return super.parseOption(opts, i);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        // Chains run from N to C terminus; with no chain at all nothing is written.
        List<List<Set<MolAtom>>> chains = ResidueRecognizer.findPeptideChains(m);
        if (chains.isEmpty()) {
            throw new MolExportException("No peptide chain in the molecule");
        }
        List<String> names = BasicAminoAcidSource.getInstance().getAminoAcid3Letter();
        List<String> letters = BasicAminoAcidSource.getInstance().getAminoAcid1Letter();
        StringBuilder sb = new StringBuilder();
        for (List<Set<MolAtom>> chain : chains) {
            if (sb.length() != 0) {
                sb.append(' ');
            }
            for (Set<MolAtom> residue : chain) {
                String name = ResidueRecognizer.getAminoAcidName(residue);
                if (name == null) {
                    sb.append(oneLetter ? "X" : "Xaa");
                } else {
                    // letters has the order of names, so the index of the three-letter name gives
                    // its one-letter code.
                    sb.append(oneLetter ? letters.get(names.indexOf(name)) : name);
                }
            }
        }
        // Example: chains of residues A,B and C give "AB C\n" with one-letter codes.
        return sb.append('\n').toString();
    }
}
