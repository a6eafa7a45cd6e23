/*
 * Packs enhanced stereo into an int beside a simple stereo value kept in the low ten bits; the
 * mask covers every bit above those ten.
 */
package beldetia.naming.s2n;

class Stereo {

    // <enhanced stereo> = <stereo group number> << 11 | <relative> << 10 | <stereo>

    private static final int ENHANCED_STEREO_BITS = 10;
    private static final int ENHANCED_STEREO_MASK = (-1 << ENHANCED_STEREO_BITS);

    static boolean hasEnhancedStereo(int stereo) {
        return (stereo & ENHANCED_STEREO_MASK) != 0;
    }

    static int removeEnhancedStereo(int stereo) {
        return stereo & ~ENHANCED_STEREO_MASK;
    }

    static int getStereoGroupNumber(int stereo) {
        return stereo >> (ENHANCED_STEREO_BITS + 1);
    }

    static boolean isRelativeStereoCenter(int stereo) {
        return (stereo & (1 << ENHANCED_STEREO_BITS)) != 0;
    }

    /**
     * Group number 3 with relative set gives ((3<<1)|1)<<10 = 7168, and getStereoGroupNumber(7168)
     * gives 3 back.
     */
    static int makeEnhancedStereo(int stereoGroupNumber, boolean relative) {
        int res = stereoGroupNumber;
        res = res << 1;
        if (relative)
            res |= 1;
        res = res << ENHANCED_STEREO_BITS;
        return res;                
    }

    /**
     * Keeps the enhanced bits of stereo and ORs in simpleStereo.
     */
    static int setSimpleStereo(int stereo, int simpleStereo) {
        return (stereo & Stereo.ENHANCED_STEREO_MASK) | simpleStereo;
    }
    
    
}
