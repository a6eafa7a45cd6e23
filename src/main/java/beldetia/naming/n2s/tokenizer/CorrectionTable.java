/*
 * Holds the characters each input character may be an OCR misreading of, in an array indexed by
 * character code; getCorrections returns null for codes outside 0..165 and for codes with no
 * entry.
 */
package beldetia.naming.n2s.tokenizer;

public class CorrectionTable {

    public CorrectionTable() {
        corrections['0' ] = new char[] { 'o' };
        corrections['f' ] = new char[] { 't' };  // 102
        corrections['i' ] = new char[] { 'l', 't' };
        corrections['l' ] = new char[] { 'i' };

        corrections['r' ] = new char[] { 'n', 'm' };
        corrections['v' ] = new char[] { 'y' }; // 118
        corrections['D' ] = new char[] { 'l' };
        corrections['I' ] = new char[] { 'l' };
        corrections['¥' ] = new char[] { 'y' };
    }

    public static CorrectionTable instance = new CorrectionTable();

    /**
     * Size 166 reaches '¥', code 165, the highest slot the constructor fills.
     */
    private final char[][] corrections = new char[166][];

    /**
     * Known OCR mis-readings.
     */
    char[] getCorrections(int c) {
        if (c >= corrections.length || c < 0)
            return null;
        return corrections[c];
    }

}
