package beldetia.marvin.io.formats.peptide;

import java.util.List;

/**
 * Gives the amino acids that the peptide formats know.
 */
public abstract class AminoAcidSource {

    /**
     * The source of the amino acids of the residue dictionary.
     */
    public static AminoAcidSource getInstance() {
        // Always the single shared BasicAminoAcidSource.
        return BasicAminoAcidSource.getInstance();
    }

    /**
     * The three-letter names of the amino acids.
     */
    public abstract List<String> getAminoAcid3Letter();

    /**
     * The one-letter names of the amino acids, in the order of {@link #getAminoAcid3Letter()}.
     */
    public abstract List<String> getAminoAcid1Letter();

    /**
     * The three-letter names accepted on import.
     */
    public String[] getImportNamesWithThreeLetters() {
        List<String> l = getAminoAcid3Letter();
        // toArray fills a new array, so changing it leaves the list unchanged.
        return l.toArray(new String[l.size()]);
    }
}
