/*
 * Builds the three- and one-letter names of the dictionary's amino acid residues once and returns
 * them as read-only views of a single shared instance.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.formats.dictionaries.Dictionaries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The amino acids of the residue dictionary ({@link Dictionaries}).
 */
public class BasicAminoAcidSource extends AminoAcidSource {

    private static BasicAminoAcidSource instance;

    private final List<String> threeLetter = new ArrayList<String>();
    private final List<String> oneLetter = new ArrayList<String>();

    /**
     * Both lists are filled in the same loop, so index k of each names the same residue;
     * PeptideExport depends on this when it maps a name to its letter through indexOf.
     */
    protected BasicAminoAcidSource() {
        for (Dictionaries.Residue r : Dictionaries.getResidues(Dictionaries.AMINO_ACID)) {
            threeLetter.add(r.getName());
            oneLetter.add(r.getOneLetterName());
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BasicAminoAcidSource getInstance() {
        if (instance == null) {
            instance = new BasicAminoAcidSource();
        }
        return instance;
    }

    @Override
    public List<String> getAminoAcid3Letter() {
        return Collections.unmodifiableList(threeLetter);
    }

    @Override
    public List<String> getAminoAcid1Letter() {
        return Collections.unmodifiableList(oneLetter);
    }
}
