package beldetia.struc.sgroup.sequence;

import beldetia.struc.sgroup.AminoAcidSgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Holds a set of {@link Sequence} objects 
 * 
 */
public class SequenceContainer implements Iterable<Sequence> {

    /**
     * Sequences are kept in insertion order, and the same sequence can be added more than once.
     */
    private List<Sequence> sequences;
    
    public SequenceContainer() {
        sequences = new ArrayList<Sequence>();
    }

    public void addSequence(Sequence sequence) {
        sequences.add(sequence);
    }
    
    public Sequence getSequence(int i) {
        return sequences.get(i);
    }
    
    public int getSequenceCount() {
        return sequences.size();
    }
    
    /** Indicates if the sequence container contains
     * the given amino acid or not
     * 
     * @param aminoAcid
     * @return true if contains, otherwise false
     */
    public boolean contains(AminoAcidSgroup aminoAcid) {
        // Goes through the same linear scan as getSequence(AminoAcidSgroup), so the check is by
        // reference.
        return getSequence(aminoAcid) != null;
    }
    
    /** Returns the sequence containing the given
     * amino acid; null if the amino acid is not
     * part of the sequences
     * 
     * @param aminoAcid
     * @return the sequence containing the amino acid, or null
     */
    public Sequence getSequence(AminoAcidSgroup aminoAcid) {
        // The first matching sequence in insertion order wins when an amino acid appears in more
        // than one.
        for (Sequence seq : sequences) {
            if (seq.contains(aminoAcid)) {
                return seq;
            }
        }
        return null;
    }
    
    /** Returns the count of all the amino acids in the sequences
     * 
     * @return the count of all the amino acids in the sequences
     */
    public int getAminoAcidCount() {
        // An amino acid that sits in several sequences, or in a sequence added twice, is counted
        // once for each occurrence.
        int asCount = 0;
        for (Sequence seq : sequences) {
            asCount += seq.getAminoAcidCount();
        }
        return asCount;
    }
    
    @Override
    public Iterator<Sequence> iterator() {
        return sequences.iterator();
    }
    
}
