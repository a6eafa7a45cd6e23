package beldetia.struc.stereo;

public enum EZConfiguration {
    /* possible values for stereo data */
    NONE(0),
    /**
     * Each value maps to one int code, which getIntValue returns and forIntValue reads back.
     */
    E(64), 
    Z(128),
    E_OR_Z(192),
    E_OR_UNSPEC(320),
    Z_OR_UNSPEC(384);
    
    private final int stereoValue;
    
    EZConfiguration(int stereoValue) {
        this.stereoValue = stereoValue;
    }
    
    public int getIntValue() {
        return stereoValue;
    }
    
    public static EZConfiguration forIntValue(int stereoValue) {
        switch(stereoValue) {
            case 0: return NONE;
            case 64: return E;
            case 128: return Z;
            case 192: return E_OR_Z;
            case 320: return E_OR_UNSPEC;
            case 384: return Z_OR_UNSPEC;
            // 448 is accepted on input but maps to E_OR_Z, so reading it back gives 192 and does
            // not round-trip.
            case 448: return E_OR_Z;
            
            // Any other code, including a combination not listed above, is rejected here and not
            // treated as NONE.
            default: throw new IllegalArgumentException("The given integer is not associated with any E/Z stereo value.");
        }
    }
    
    /**
     * Returns the opposite stereo bond configuration (E/Z; E/Z_OR_UNSPEC)
     * or the original E/Z configuration  (E_OR_Z; NONE)
     *
     * @param ezConfiguration the configuration to invert
     * @return the opposite configuration or the original one
     */
    public static EZConfiguration getOppositeConfiguration(EZConfiguration ezConfiguration) {
        switch(ezConfiguration) {
            case E: return Z;
            case Z: return E;
            case E_OR_UNSPEC: return Z_OR_UNSPEC;
            case Z_OR_UNSPEC: return E_OR_UNSPEC;
            // NONE and E_OR_Z have no opposite, so they are returned unchanged.
            default: return ezConfiguration;
        }
    }
}
