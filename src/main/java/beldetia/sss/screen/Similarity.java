/*
 * Computes the Tanimoto similarity of two fingerprints: the number of bits set in both divided by
 * the number set in either. Byte arrays are counted through a 256-entry bit-count table and int
 * arrays through Integer.bitCount. The static methods hold no state, while the deprecated
 * constructor stores two arrays and a length that Tanimoto() later reads. When no bit is set in
 * either input the result is 1.0. Every method reads both arrays up to the compared length, so a
 * shorter second array raises ArrayIndexOutOfBoundsException.
 */
package beldetia.sss.screen;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Utility class for computing Tanimoto similarities of bit sets.
 */
@PublicAPI
public class Similarity {

    /**
     * These fields serve only the deprecated instance form. The arrays are kept as the references
     * passed in, so later changes by the caller affect what Tanimoto() computes.
     */
    byte[] fp1;
    byte[] fp2;
    int size;
    
    /**
     * size comes from the first array alone, so bitstring2 must be at least as long.
     */
    @Deprecated
    public Similarity(byte[] bitstring1, byte[] bitstring2) {
        this.fp1 = bitstring1;
        this.fp2 = bitstring2;
        this.size = bitstring1.length;
    }

    /**
     * Performs the same computation as getTanimoto(byte[], byte[], int), using the stored arrays
     * and size.
     */
    @Deprecated
    public double Tanimoto() {
        int eq = 0;
        int diff = 0;
        for (int i = 0; i < size; i++) {
            // AND counts bits set in both bytes and XOR counts bits set in exactly one, so eq plus
            // diff equals the bits set in either. Java promotes the bytes to int with sign
            // extension, and both results stay within -128 to 127, so adding 128 gives an index
            // from 0 to 255.
            eq += BITSZAM[(fp1[i] & fp2[i]) + 128];
            diff += BITSZAM[(fp1[i] ^ fp2[i]) + 128];
        }
        return diff + eq == 0 ? 1.0 : ((double) eq) / ((double) (diff + eq));
    }

    /*
     * Number of bits set in a byte value, indexed by the signed byte value plus 128
     */
    private static final int[] BITSZAM = new int[256];

    static {
        // Indices 0 to 127 stand for the negative byte values -128 to -1, whose sign bit is set.
        BITSZAM[0] = 1;
        BITSZAM[1] = 2;
        BITSZAM[2] = 2;
        BITSZAM[3] = 3;
        BITSZAM[4] = 2;
        BITSZAM[5] = 3;
        BITSZAM[6] = 3;
        BITSZAM[7] = 4;
        BITSZAM[8] = 2;
        BITSZAM[9] = 3;
        BITSZAM[10] = 3;
        BITSZAM[11] = 4;
        BITSZAM[12] = 3;
        BITSZAM[13] = 4;
        BITSZAM[14] = 4;
        BITSZAM[15] = 5;
        BITSZAM[16] = 2;
        BITSZAM[17] = 3;
        BITSZAM[18] = 3;
        BITSZAM[19] = 4;
        BITSZAM[20] = 3;
        BITSZAM[21] = 4;
        BITSZAM[22] = 4;
        BITSZAM[23] = 5;
        BITSZAM[24] = 3;
        BITSZAM[25] = 4;
        BITSZAM[26] = 4;
        BITSZAM[27] = 5;
        BITSZAM[28] = 4;
        BITSZAM[29] = 5;
        BITSZAM[30] = 5;
        BITSZAM[31] = 6;
        BITSZAM[32] = 2;
        BITSZAM[33] = 3;
        BITSZAM[34] = 3;
        BITSZAM[35] = 4;
        BITSZAM[36] = 3;
        BITSZAM[37] = 4;
        BITSZAM[38] = 4;
        BITSZAM[39] = 5;
        BITSZAM[40] = 3;
        BITSZAM[41] = 4;
        BITSZAM[42] = 4;
        BITSZAM[43] = 5;
        BITSZAM[44] = 4;
        BITSZAM[45] = 5;
        BITSZAM[46] = 5;
        BITSZAM[47] = 6;
        BITSZAM[48] = 3;
        BITSZAM[49] = 4;
        BITSZAM[50] = 4;
        BITSZAM[51] = 5;
        BITSZAM[52] = 4;
        BITSZAM[53] = 5;
        BITSZAM[54] = 5;
        BITSZAM[55] = 6;
        BITSZAM[56] = 4;
        BITSZAM[57] = 5;
        BITSZAM[58] = 5;
        BITSZAM[59] = 6;
        BITSZAM[60] = 5;
        BITSZAM[61] = 6;
        BITSZAM[62] = 6;
        BITSZAM[63] = 7;
        BITSZAM[64] = 2;
        BITSZAM[65] = 3;
        BITSZAM[66] = 3;
        BITSZAM[67] = 4;
        BITSZAM[68] = 3;
        BITSZAM[69] = 4;
        BITSZAM[70] = 4;
        BITSZAM[71] = 5;
        BITSZAM[72] = 3;
        BITSZAM[73] = 4;
        BITSZAM[74] = 4;
        BITSZAM[75] = 5;
        BITSZAM[76] = 4;
        BITSZAM[77] = 5;
        BITSZAM[78] = 5;
        BITSZAM[79] = 6;
        BITSZAM[80] = 3;
        BITSZAM[81] = 4;
        BITSZAM[82] = 4;
        BITSZAM[83] = 5;
        BITSZAM[84] = 4;
        BITSZAM[85] = 5;
        BITSZAM[86] = 5;
        BITSZAM[87] = 6;
        BITSZAM[88] = 4;
        BITSZAM[89] = 5;
        BITSZAM[90] = 5;
        BITSZAM[91] = 6;
        BITSZAM[92] = 5;
        BITSZAM[93] = 6;
        BITSZAM[94] = 6;
        BITSZAM[95] = 7;
        BITSZAM[96] = 3;
        BITSZAM[97] = 4;
        BITSZAM[98] = 4;
        BITSZAM[99] = 5;
        BITSZAM[100] = 4;
        BITSZAM[101] = 5;
        BITSZAM[102] = 5;
        BITSZAM[103] = 6;
        BITSZAM[104] = 4;
        BITSZAM[105] = 5;
        BITSZAM[106] = 5;
        BITSZAM[107] = 6;
        BITSZAM[108] = 5;
        BITSZAM[109] = 6;
        BITSZAM[110] = 6;
        BITSZAM[111] = 7;
        BITSZAM[112] = 4;
        BITSZAM[113] = 5;
        BITSZAM[114] = 5;
        BITSZAM[115] = 6;
        BITSZAM[116] = 5;
        BITSZAM[117] = 6;
        BITSZAM[118] = 6;
        BITSZAM[119] = 7;
        BITSZAM[120] = 5;
        BITSZAM[121] = 6;
        BITSZAM[122] = 6;
        BITSZAM[123] = 7;
        BITSZAM[124] = 6;
        BITSZAM[125] = 7;
        BITSZAM[126] = 7;
        BITSZAM[127] = 8;
        // Indices 128 to 255 stand for the byte values 0 to 127.
        BITSZAM[0 + 128] = 0;
        BITSZAM[1 + 128] = 1;
        BITSZAM[2 + 128] = 1;
        BITSZAM[3 + 128] = 2;
        BITSZAM[4 + 128] = 1;
        BITSZAM[5 + 128] = 2;
        BITSZAM[6 + 128] = 2;
        BITSZAM[7 + 128] = 3;
        BITSZAM[8 + 128] = 1;
        BITSZAM[9 + 128] = 2;
        BITSZAM[10 + 128] = 2;
        BITSZAM[11 + 128] = 3;
        BITSZAM[12 + 128] = 2;
        BITSZAM[13 + 128] = 3;
        BITSZAM[14 + 128] = 3;
        BITSZAM[15 + 128] = 4;
        BITSZAM[16 + 128] = 1;
        BITSZAM[17 + 128] = 2;
        BITSZAM[18 + 128] = 2;
        BITSZAM[19 + 128] = 3;
        BITSZAM[20 + 128] = 2;
        BITSZAM[21 + 128] = 3;
        BITSZAM[22 + 128] = 3;
        BITSZAM[23 + 128] = 4;
        BITSZAM[24 + 128] = 2;
        BITSZAM[25 + 128] = 3;
        BITSZAM[26 + 128] = 3;
        BITSZAM[27 + 128] = 4;
        BITSZAM[28 + 128] = 3;
        BITSZAM[29 + 128] = 4;
        BITSZAM[30 + 128] = 4;
        BITSZAM[31 + 128] = 5;
        BITSZAM[32 + 128] = 1;
        BITSZAM[33 + 128] = 2;
        BITSZAM[34 + 128] = 2;
        BITSZAM[35 + 128] = 3;
        BITSZAM[36 + 128] = 2;
        BITSZAM[37 + 128] = 3;
        BITSZAM[38 + 128] = 3;
        BITSZAM[39 + 128] = 4;
        BITSZAM[40 + 128] = 2;
        BITSZAM[41 + 128] = 3;
        BITSZAM[42 + 128] = 3;
        BITSZAM[43 + 128] = 4;
        BITSZAM[44 + 128] = 3;
        BITSZAM[45 + 128] = 4;
        BITSZAM[46 + 128] = 4;
        BITSZAM[47 + 128] = 5;
        BITSZAM[48 + 128] = 2;
        BITSZAM[49 + 128] = 3;
        BITSZAM[50 + 128] = 3;
        BITSZAM[51 + 128] = 4;
        BITSZAM[52 + 128] = 3;
        BITSZAM[53 + 128] = 4;
        BITSZAM[54 + 128] = 4;
        BITSZAM[55 + 128] = 5;
        BITSZAM[56 + 128] = 3;
        BITSZAM[57 + 128] = 4;
        BITSZAM[58 + 128] = 4;
        BITSZAM[59 + 128] = 5;
        BITSZAM[60 + 128] = 4;
        BITSZAM[61 + 128] = 5;
        BITSZAM[62 + 128] = 5;
        BITSZAM[63 + 128] = 6;
        BITSZAM[64 + 128] = 1;
        BITSZAM[65 + 128] = 2;
        BITSZAM[66 + 128] = 2;
        BITSZAM[67 + 128] = 3;
        BITSZAM[68 + 128] = 2;
        BITSZAM[69 + 128] = 3;
        BITSZAM[70 + 128] = 3;
        BITSZAM[71 + 128] = 4;
        BITSZAM[72 + 128] = 2;
        BITSZAM[73 + 128] = 3;
        BITSZAM[74 + 128] = 3;
        BITSZAM[75 + 128] = 4;
        BITSZAM[76 + 128] = 3;
        BITSZAM[77 + 128] = 4;
        BITSZAM[78 + 128] = 4;
        BITSZAM[79 + 128] = 5;
        BITSZAM[80 + 128] = 2;
        BITSZAM[81 + 128] = 3;
        BITSZAM[82 + 128] = 3;
        BITSZAM[83 + 128] = 4;
        BITSZAM[84 + 128] = 3;
        BITSZAM[85 + 128] = 4;
        BITSZAM[86 + 128] = 4;
        BITSZAM[87 + 128] = 5;
        BITSZAM[88 + 128] = 3;
        BITSZAM[89 + 128] = 4;
        BITSZAM[90 + 128] = 4;
        BITSZAM[91 + 128] = 5;
        BITSZAM[92 + 128] = 4;
        BITSZAM[93 + 128] = 5;
        BITSZAM[94 + 128] = 5;
        BITSZAM[95 + 128] = 6;
        BITSZAM[96 + 128] = 2;
        BITSZAM[97 + 128] = 3;
        BITSZAM[98 + 128] = 3;
        BITSZAM[99 + 128] = 4;
        BITSZAM[100 + 128] = 3;
        BITSZAM[101 + 128] = 4;
        BITSZAM[102 + 128] = 4;
        BITSZAM[103 + 128] = 5;
        BITSZAM[104 + 128] = 3;
        BITSZAM[105 + 128] = 4;
        BITSZAM[106 + 128] = 4;
        BITSZAM[107 + 128] = 5;
        BITSZAM[108 + 128] = 4;
        BITSZAM[109 + 128] = 5;
        BITSZAM[110 + 128] = 5;
        BITSZAM[111 + 128] = 6;
        BITSZAM[112 + 128] = 3;
        BITSZAM[113 + 128] = 4;
        BITSZAM[114 + 128] = 4;
        BITSZAM[115 + 128] = 5;
        BITSZAM[116 + 128] = 4;
        BITSZAM[117 + 128] = 5;
        BITSZAM[118 + 128] = 5;
        BITSZAM[119 + 128] = 6;
        BITSZAM[120 + 128] = 4;
        BITSZAM[121 + 128] = 5;
        BITSZAM[122 + 128] = 5;
        BITSZAM[123 + 128] = 6;
        BITSZAM[124 + 128] = 5;
        BITSZAM[125 + 128] = 6;
        BITSZAM[126 + 128] = 6;
        BITSZAM[127 + 128] = 7;
    }

    /**
     * Compares the whole length of the first array, so the second must be at least as long.
     */
    public static double getTanimoto(byte[] bitstring1, byte[] bitstring2) {
        return getTanimoto(bitstring1, bitstring2, bitstring1.length);
    }

    /**
     * Computes Tanimoto similarity of two bit sets represented as byte array.
     *
     * @param bitstring1 first bit set
     * @param bitstring2 second bit set
     * @param bytesToCompare the number of leading bytes of the 2 arrays that are compared
     */
    public static double getTanimoto(byte[] bitstring1, byte[] bitstring2, int bytesToCompare) {
        // eq collects bits set in both arrays, and diff collects bits set in only one of them.
        int eq = 0;
        int diff = 0;

        for (int i = 0; i < bytesToCompare; i++) {
            // For the bytes 0x0F and 0x03, the AND is 0x03 with 2 bits and the XOR is 0x0C with 2
            // bits, so this pair adds 2 to eq and 2 to diff. Negative bytes land in the lower half
            // of the table.
            eq += BITSZAM[(bitstring1[i] & bitstring2[i]) + 128];
            diff += BITSZAM[(bitstring1[i] ^ bitstring2[i]) + 128];
        }
        // With those totals the result is 2 / (2 + 2) = 0.5. If no bit is set in either array the
        // division would be 0/0, so 1.0 is returned instead; a bytesToCompare of zero or less
        // skips the loop and also yields 1.0.
        return diff + eq == 0 ? 1.0 : ((double) eq) / ((double) (diff + eq));
    }

    /**
     * Computes Tanimoto similarity of two bit sets represented as integer arrays.
     *
     * @param bitstring1 first bit set
     * @param bitstring2 second bit set
     * @param intsToCompare the number of leading integers of the 2 arrays that are compared
     */
    public static double getTanimoto(int[] bitstring1, int[] bitstring2, int intsToCompare) {
        // ac counts bits set in both arrays and oc counts bits set in either. Unlike the byte
        // form, the OR is counted directly rather than as AND plus XOR.
        int ac = 0;
        int oc = 0;
        for (int i = 0; i < intsToCompare; ++i) {
            int a = bitstring1[i] & bitstring2[i];
            int o = bitstring1[i] | bitstring2[i];
            // The arithmetic right shift copies the sign bit into the top 16 bits, so the 0xFFFF
            // mask keeps only the original upper half. Adding the lower half's count gives the
            // count for all 32 bits; for a = -1 this is 16 + 16 = 32.
            ac += Integer.bitCount((a >> 16) & 0xFFFF) + Integer.bitCount(a & 0xFFFF);
            oc += Integer.bitCount((o >> 16) & 0xFFFF) + Integer.bitCount(o & 0xFFFF);
        }
        // If no bit is set in either range, including when intsToCompare is zero or less, the
        // inputs count as identical, which avoids 0/0.
        if (oc == 0) {
            return 1.0;
        }
        // For example, the ints 12 (binary 1100) and 14 (binary 1110) give an AND of 12 with 2
        // bits and an OR of 14 with 3 bits, so the result is 2/3, about 0.667.
        return ((double) ac) / oc;
    }
}
