/*
 * Implements containment, equality, array conversion and a binary text form using only the int and
 * long sequence views that subclasses provide. Containment and equality work on 64-bit words, so
 * they never unpack individual ints.
 */
package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;
import com.google.common.base.Strings;

public abstract class AbstractFingerprint implements Fingerprint {

    /**
     * The loop runs over this fingerprint's word count and reads the other at the same indices.
     */
    @Override
    public boolean contains(Fingerprint that){
        LongSequence thisLongSequence = asLongSequence();
        LongSequence otherLongSequence = that.asLongSequence();
        for (int x = 0; x < thisLongSequence.size(); x++) {
            // A word passes only when every bit set in the other is also set here. For example,
            // 0b1011 against 0b0011 gives 0b0011 and passes, while 0b1011 against 0b0100 gives 0
            // and fails.
            if ((otherLongSequence.get(x) & thisLongSequence.get(x)) != otherLongSequence.get(x)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int[] asArray(){
        IntSequence intSequence = asIntSequence();
        int[] result = new int[intSequence.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = intSequence.get(i);
        }
        return result;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        // Only fingerprints extending this class can be equal through equals, while equalsTo
        // accepts any Fingerprint.
        if( !(that instanceof AbstractFingerprint)){
            return false;
        }
        AbstractFingerprint otherFp = (AbstractFingerprint) that;
        return equalsTo(otherFp);
    }

    @Override
    public boolean equalsTo(Fingerprint that){
        if(this == that){
            return true;
        }
        LongSequence thisLongSequence = asLongSequence();
        LongSequence otherLongSequence = that.asLongSequence();
        // Word counts must match before any word is compared, so fingerprints of different lengths
        // are never equal.
        if(thisLongSequence.size() != otherLongSequence.size()) {
            return false;
        }
        for (int i=0;i<thisLongSequence.size(); i++){
            if(thisLongSequence.get(i) != otherLongSequence.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString(){
        StringBuilder result = new StringBuilder();
        IntSequence intSequence = asIntSequence();
        for (int i=0; i < intSequence.size(); i++){
            // Each int becomes exactly 32 binary digits followed by a space; for example 5 is
            // padded to 29 zeros then 101.
            result.append(Strings.padStart(Integer.toBinaryString(intSequence.get(i)), 32, '0'));
            result.append(" ");
        }
        return result.toString();
    }
}
