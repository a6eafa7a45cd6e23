package beldetia.struc;

import beldetia.core.SequenceBuildingException;
import beldetia.core.structure.Sequence;
import beldetia.core.structure.SequenceFactory;

import java.util.Map;

/**
 * Reads string sequence into {@link Sequence Sequence} using a given {@link Map}.
 * Two methods can be used for reading: read on all in one character or read spliting string
 * by a given delimeter first.
 */
public class SequenceReader<M, R> {

    /**
     * Map storing residue strings as keys and residues as values. It represents dictionary 
     * to convert strings into sequence residues.
     */
    private final Map<String, ? extends R> dictionary;

    private final SequenceFactory<M, R> sequenceFactory;

    /**
     * Creates SequenceReader with the given dictionary.
     * @param sequenceFactory residue concrete implementation factory
     * @param dictionary string residue to sequence residue map, cannot be <code>null</code>
     */
    public SequenceReader(final SequenceFactory<M, R> sequenceFactory, final Map<String, ? extends R> dictionary) {
        this.dictionary = dictionary;
        this.sequenceFactory = sequenceFactory;
    }

    /**
     * Reads a string as sequence. Each character in the string will be a key in the 
     * dictionary. If any character doesn't match a key in the dictionary 
     * {@link SequenceBuildingException} is thrown.
     * 
     * <p>
     * For example:<br>
     * <code>String sequence = "AG";</code><br> 
     * <code>Map<String,Residue> dic = new HashMap<>(); </code><br>
     * <code> dic.put("A",new Residue("A"));</code><br> 
     * <code> dic.put("G",new Residue("G"));</code><br> 
     * Sequence is built of two residues: Residue("A") and Residue("G") in this order.
     * </p>
     * 
     * 
     * @param input character sequence to be converted
     * @throws SequenceBuildingException
     * @return generated sequence 
     */
    public Sequence<M, R> read(final String input) {
        // An empty input yields an empty sequence, since the loop does not run.
        Sequence<M, R> sequence = sequenceFactory.createSequence();
        for (int i = 0; i < input.length(); i++) {
            // Each char is one key, so a surrogate pair becomes two separate lookups.
            String key = Character.toString(input.charAt(i));
            appendResidue(key, sequence);
        }
        return sequence;
    }

    /**
     * Reads a string as sequence. String will be splitted by a given residue 
     * delimeter. Each of the splitted parts represents a key in the dictionary.
     * If any part doesn't match a key in the dictionary {@link SequenceBuildingException} 
     * is thrown.
     * 
     * <p>
     * For example:<br>
     * <code>String sequence = "1-2-3-3";</code><br> 
     * <code>Map<String,Residue> dic = new HashMap<>(); </code><br>
     * <code> dic.put("1",new Residue("A"));</code><br> 
     * <code> dic.put("2",new Residue("B"));</code><br> 
     * <code> dic.put("3",new Residue("C"));</code><br> 
     * <code>Sequence built = reader.read(sequence, "-");</code><br>
     * built contains residues Residue("A"), Residue("B") and two times Residue("C").
     * </p>
     * 
     * @param input sequence string for reading
     * @param delimeter sequence residue delimeter (a regular expression) to split input
     * @return generated sequence
     */
    public Sequence<M, R> read(final String input, final String delimeter) {
        Sequence<M, R> sequence = sequenceFactory.createSequence();
        // The delimiter is a regular expression and String.split drops trailing empty strings; a
        // leading delimiter or two adjacent delimiters produce an empty key, which fails unless ""
        // is in the dictionary.
        String[] keys = input.split(delimeter);
        for (String key : keys) {
            appendResidue(key, sequence);
        }
        return sequence;
    }

    private void appendResidue(final String key, final Sequence<M, R> sequence) {
        R residue = dictionary.get(key);
        // A key mapped to null is treated as missing, the same as an absent key.
        if (residue == null) {
            throw new SequenceBuildingException("Key: " + key + " is not found in the dictionary.",
                    key);
        }

        // Residues found before a failing key have already been appended, but the exception
        // prevents the partial sequence from being returned.
        sequence.add(residue);
    }
}
