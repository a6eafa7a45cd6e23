/*
 * Stereo markers as bit flags, where WIGGLY sets both the UP and DOWN bits (16 + 32 = 48).
 */
package beldetia.struc;

public enum StereoType {
    UP(1<<4), DOWN(1<<5), WIGGLY((1<<4) + (1<<5));
    
    private final int flag;

    StereoType(int flag) {
        this.flag = flag;
    }
    
    public int getFlag() {
        return flag;
    }
}
