package beldetia.struc;

public class BondPropertyType {

    public static enum Topology {
        /**
         * Bond in a ring.
         */
        RING,
        /**
         * Bond not in a ring.
         */
        CHAIN
    }

    /**
     * Reaction center types (<tt>RC</tt> property of bonds/atoms )
     *
     * @see MolAtom#getReactionCenter()
     * @see MolBond#getQueryReactionCenter()
     * @see MolBond#setQueryReactionCenter(ReactingCenter)
     */
    public static enum ReactingCenter {

        /**
         * In a bond target molecule (products): any bond
         */
        CENTER,

        /**
         * Any bond making or breaking, or atom where a bond is made or broken.
         */
        MAKE_OR_BREAK,

        /**
         * Order of a bond would change
         * (singles becomes doubles, aro becomes non-aro, etc.)
         */
        CHANGE,

        /**
         * Make and change: making one of the bonds, or changing order.
         * Covers <tt>MAKE_OR_BREAK+CHANGE</tt>.
         * In case of atoms this also covers <tt>NOT_CENTER</tt>.
         */
        MAKE_AND_CHANGE,

        /**
         * Neither <tt>MAKE_OR_BREAK</tt> nor <tt>CHANGE</tt>.
         */
        NOT_CENTER,

        /**
         * Neither <tt>MAKE_OR_BREAK</tt> nor <tt>CHANGE</tt>.
         * In case of atoms this also covers <tt>NOT_CENTER</tt>.
         */
        NOT_CHANGE
    }

    /**
     * Geometry of a double bond.
     */
    public static enum DoubleBondStereo {
        /**
         * No stereo.
         */
        NONE(0),
        /**
         * Double bond cis.
         */
        CIS(128),
        /**
         * Double bond trans.
         */
        TRANS(64),
        /**
         * Cis or trans geometry. Only used in query molecules.
         */
        CIS_OR_TRANS(192),
        /**
         * Cis or unknown geometry. Only used in query molecules.
         */
        CIS_OR_UNSPECIFIED(384),
        /**
         * Trans or unknown geometry. Only used in query molecules.
         */
        TRANS_OR_UNSPECIFIED(320);

        /**
         * Values are bit flags shared with MolBond flags: CIS_OR_TRANS 192 = CIS 128 | TRANS 64;
         * 384 and 320 add 256 to CIS and TRANS.
         */
        private final int intValue;

        private DoubleBondStereo(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Get the integer value associated with this enum.
         *
         * @return the int value.
         */
        public int getInt() {
            return intValue;
        }

        /**
         * Return the enum associated with the given integer. For possible values {@see MolBond#getFlag}.
         *
         * @param intValue the integer to be converted to the required enum
         * @return an enum object of DoubleBondStereo type
         * @throws IllegalArgumentException if the given integer is not associated
         * with any DoubleBondStereo value
         */
        public static DoubleBondStereo forInt(int intValue) {
            switch (intValue) {
            case 0:
                return NONE;
            case 64:
                return TRANS;
            case 128:
                return CIS;
            case 192:
                return CIS_OR_TRANS;
            case 320:
                return TRANS_OR_UNSPECIFIED;
            case 384:
                return CIS_OR_UNSPECIFIED;
            default:
                throw new IllegalArgumentException("The given integer is not associated with any CIS/TRANS stereo value.");
            }
        }

        /**
         * Returns the invert of this stereo configuration
         *
         * @return The DoubleBondStereo value that reflects this stereo configuration.
         */
        public DoubleBondStereo getOpposite() {
            // NONE and CIS_OR_TRANS are their own opposites.
            switch (this) {
            case CIS:
                return TRANS;
            case TRANS:
                return CIS;
            case CIS_OR_UNSPECIFIED:
                return TRANS_OR_UNSPECIFIED;
            case TRANS_OR_UNSPECIFIED:
                return CIS_OR_UNSPECIFIED;
            default:
                return this;
            }
        }
    }

    /**
     * Stereo configuration of a bond pointing towards a stereo center.
     * It belongs to a tetrahedral stereo center (except WIGGLY).
     * Originating atom can be a possible stereo atom (except WIGGLY).
     */
    public static enum SingleBondStereo {
        /**
         * No stereo.
         */
        NONE(0),
        /**
         * Solid wedge. Points to the stereo atom.
         */
        UP(16),
        /**
         * Dashed wedge. Points to the stereo atom.
         */
        DOWN(32),
        /**
         * Wiggly bond.
         */
        WIGGLY(48);

        /**
         * Same numbers as the single-bond stereo bits of a bond flag; WIGGLY 48 = UP 16 | DOWN 32.
         */
        private final int id;

        private SingleBondStereo(int id) {
            this.id = id;
        }

        /**
         * Get the integer value associated with this enum. For possible values {@see MolBond#getFlag()}.
         *
         * @return an int, same as the bond flag
         */
        public int getInt() {
            return id;
        }

        /**
         * Return the stereo enum associated with the given integer.
         *
         * @param stereoValue an integer flag value
         * @return a SingleBondStereo enum
         * @throws IllegalArgumentException if the given bond flag is not associated
         * with any {@code SingleBondStereo} value.
         */
        public static SingleBondStereo forInt(int stereoValue) {
            switch (stereoValue) {
            case 0:
                return NONE;
            case 16:
                return UP;
            case 32:
                return DOWN;
            case 48:
                return WIGGLY;
            default:
                throw new IllegalArgumentException("The given integer is not associated with any E/Z stereo value.");
            }
        }
    }
}
