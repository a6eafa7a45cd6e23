package beldetia.struc.sgroup;

/**
 * Options of expanding or contracting Sgroups: the bit flags passed on to
 * {@link beldetia.struc.Molecule#expandSgroups(int)}.
 */
public class SgroupStateChangeOptions {

    private final int options;

    /**
     * @param options the bit flags of the state change
     */
    public SgroupStateChangeOptions(int options) {
        // Kept as given; the bits are not checked here.
        this.options = options;
    }

    /**
     * @return the bit flags of the state change
     */
    public int getOptions() {
        return options;
    }
}
