/*
 * Stereodescriptor token tied to a locant. The inherited value field holds a stereo code, not a
 * position: R, S, r, s and Z are distinct bit flags, RS, EZ, P and M are negative codes, and endo,
 * exo, L, D and DL are small codes. getValue and setValue act on the separate locant field
 * instead. Constructors parse a descriptor letter or a word qualifier, and getChirality,
 * getStereoFlag and setChirality turn the code into what is written onto a Molecule.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.NameToStructure;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Objects;

public class StereoNumber extends Locant {
    public static final StereoNumber cis = new StereoNumber("cis");
    public static final StereoNumber trans = new StereoNumber("trans");
    public static final StereoNumber endo = new StereoNumber("endo");
    public static final StereoNumber exo = new StereoNumber("exo");
    public static final StereoNumber R = new StereoNumber(null, 'R');
    public static final StereoNumber S = new StereoNumber(null, 'S');
    public static final StereoNumber P = new StereoNumber(null, 'P');
    public static final StereoNumber M = new StereoNumber(null, 'M');

    /**
     * R, S, r, s and Z are single bits, so getChirality can OR them with the relative bit 1. E
     * shares the s code, and only bondstereo tells the two apart.
     */
    public static final int STEREO_NOT_SET = -1;
    public static final int STEREO_R = 8;
    public static final int STEREO_S = 16;
    public static final int STEREO_RS_CHAR = '?';
    public static final int STEREO_RS = -42;
    public static final int STEREO_EZ = -43;
    public static final int STEREO_EZ_CHAR = '‽';
    public static final int STEREO_r = 32;
    public static final int STEREO_s = 64;
    public static final int STEREO_E = STEREO_s;
    public static final int STEREO_Z = 128;
    public static final int STEREO_P = -44;
    public static final int STEREO_M = -45;
    public static final int ENDO = 1;
    public static final int EXO = 2;

    public static final int STEREO_L = 3;
    public static final int STEREO_D = 4;
    public static final int STEREO_DL = 5;
    public boolean isDLconfiguration() {
        // True only for the L, D and DL codes. The int-code constructors can set them, and
        // setStereoData can set L but not D or DL.
        switch (getStereoData()) {
            case STEREO_D:
            case STEREO_L:
            case STEREO_DL:
                return true;
        }
        return false;
    }

    private Locant locant;
    private boolean bondstereo = false;
    private boolean cisTrans = false;
    /**
     * relative is fixed at construction and feeds the low bit of getChirality. empty marks a
     * placeholder locant of 1 that toString and hasLocant ignore.
     */
    public final boolean relative;
    boolean empty;

    /**
     * These only append "-cis" or "-trans" in toString and play no part in equality.
     */
    private boolean extraCis;
    private boolean extraTrans;

    @Override
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Takes a raw stereo code with no locant. The locant becomes a placeholder 1 marked empty, so
     * toString prints only the descriptor.
     */
    public StereoNumber(final int stereo) {
        this.locant = new SimpleLocant(1);
        this.value = stereo;
        this.relative = false;
        this.empty = true;
    }

    public StereoNumber(final Locant locant, final int stereo) {
        this.locant = locant;
        this.value = stereo;
        this.relative = false;
        this.empty = false;
    }

    public StereoNumber(final Locant locant, final char stereo) {
        // A null locant becomes a new locant one, marked as empty.
        this(locant == null ? new SimpleLocant(1) : locant, stereo, false, locant == null);
    }

    public StereoNumber(final int locant, final char stereo, boolean relative, boolean empty) {
        this(new SimpleLocant(locant), stereo, relative, empty);
    }

    public StereoNumber(final Locant locant, final char stereo, boolean relative) {
        this(locant, stereo, relative, false);
    }

    public StereoNumber(final Locant locant, final char stereo, boolean relative, boolean empty) {
        this.locant = locant;
        this.relative = relative;
        this.empty = empty;

        // Lowercase e and z give the same codes as E and Z, but lowercase r and s keep their own
        // flags. Each bond descriptor (E, Z, M, P, EZ) sets bondstereo, and an unknown letter
        // throws UnexpectedFailure.
        switch (stereo) {
            case '?':
                value = STEREO_RS;
                break;
            case 'E':
                value = STEREO_s; // E is stored as s
                bondstereo = true;
                break;
            case 'e':
                value = STEREO_s; // E is stored as s
                bondstereo = true;
                break;
            case 'M':
                value = STEREO_M;
                bondstereo = true;
                break;
            case 'P':
                value = STEREO_P;
                bondstereo = true;
                break;
            case 'R':
                value = STEREO_R;
                break;
            case 'S':
                value = STEREO_S;
                break;
            case 'Z':
                value = STEREO_Z;
                bondstereo = true;
                break;
            case 'z':
                value = STEREO_Z;
                bondstereo = true;
                break;
            case STEREO_EZ_CHAR:
                value = STEREO_EZ;
                bondstereo = true;
                break;
            case 'r':
                value = STEREO_r;
                break;
            case 's':
                value = STEREO_s;
                break;
            default:
                throw new N2SRuntimeException.UnexpectedFailure("Unknown stereo: " + stereo);
        }
    }

    /** Creates stereo with a word qualifier (cis,trans, endo, exo). */
    public StereoNumber(String qualifier) {
        this(-1, qualifier);
    }

    /** Creates stereo with a word qualifier (cis,trans, endo, exo). */
    public StereoNumber(int locant, String qualifier) {
        // A negative locant means none and becomes a placeholder 1 marked empty. Zero is passed on
        // and makes the SimpleLocant constructor throw.
        if (locant < 0) {
            locant = 1;
            empty = true;
        } else {
            empty = false;
        }
        this.locant = new SimpleLocant(locant);
        relative = false;
        // cis and trans reuse the Z and s codes with cisTrans set, which toString uses to print
        // the words and isEZStereo uses to exclude them; endo and exo are not bond stereo.
        if ("cis".equals(qualifier)) {
            value = STEREO_Z;
            bondstereo = true;
            cisTrans = true;
        } else if ("trans".equals(qualifier)) {
            value = STEREO_s;
            bondstereo = true;
            cisTrans = true;
        } else if ("endo".equals(qualifier)) {
            value = ENDO;
        } else if ("exo".equals(qualifier)) {
            value = EXO;
        } else {
            throw new N2SRuntimeException.UnexpectedFailure("Unknown stereo qualifier: " + qualifier);
        }
    }

    @Override
    public StereoNumber clone() {
        // The locant is cloned as well, so setPrimes or setValue on the copy does not reach the
        // original's locant.
        final StereoNumber res = (StereoNumber)super.clone();
        res.locant = locant.clone();
        return res;
    }

    public Locant getLocant() {
        return locant;
    }

    public void setLocant(final Locant locant) {
        this.locant = locant;
        this.empty = false;
    }

    public boolean hasLocant() {
        return this.locant != null && !empty;
    }

    public StereoNumber withLocant(final SimpleLocant locant) {
        final StereoNumber res = clone();
        res.setLocant(locant);
        return res;
    }

    @Override
    public void setPrimes(int parent) {
        locant.setPrimes(parent);
    }

    public int getStereoData() {
        return value;
    }

    /** Values outside 0..3 are stored as -1. */
    public void setStereoData(int stereoData) {
        // Only 0 to 3 are kept, so ENDO, EXO and STEREO_L survive, while STEREO_D, STEREO_DL and
        // every bit flag become -1, the STEREO_NOT_SET value.
        if (stereoData < 0 || stereoData > 3) {
            stereoData = -1;
        }
        this.value = stereoData;
    }

    @Override
    public int getValue() {
        // This returns the locant's number, not the stereo code; getStereoData returns the code.
        if (locant == null) {
            return -1;
        }
        return locant.getValue();
    }

    @Override
    public void setValue(final int value) {
        if (locant == null) {
            // A missing locant is built from the value with zero primes and, like any
            // SimpleLocant, rejects values of 0 or below.
            locant = new SimpleLocant(value, 0);
        } else {
            locant.setValue(value);
        }
    }

    @Override
    public String toString() {
        String last = null;
        switch (value) {
            case STEREO_M:
                last = "M";
                break;
            case STEREO_P:
                last = "P";
                break;
            case STEREO_EZ:
                last = "EZ";
                break;
            case STEREO_RS:
                last = "RS";
                break;
            case ENDO:
                last = "endo";
                break;
            case EXO:
                last = "exo";
                break;
            case STEREO_R:
                last = "R";
                break;
            case STEREO_S:
                last = "S";
                break;
            case STEREO_r:
                last = "r";
                break;
            case STEREO_s:
                // The s code is shared: with bondstereo it prints "trans" for a qualifier and "E"
                // otherwise, and without bondstereo it prints "s".
                if (bondstereo) {
                    last = cisTrans ? "trans" : "E";
                } else {
                    last = "s";
                }
                break;
            case STEREO_Z:
                last = cisTrans ? "cis" : "Z";
                break;
            case STEREO_L:
                last = "L";
                break;
            case STEREO_D:
                last = "D";
                break;
            case STEREO_DL:
                last = "DL";
                break;
        }
        // Locant 2 with R prints "2R", an empty placeholder with R prints "R", and adding
        // setExtraCis gives "2R-cis". A locant whose text is exactly "0" is also left out.
        String loc = locant != null && !isEmpty() ? locant.toString() : "";
        if (extraCis) {
            last = last + "-cis";
        }
        if (extraTrans) {
            last = last + "-trans";
        }
        return loc.equals("0") ? last : loc + last;
    }

    @Override
    public boolean isStereo() {
        return true;
    }

    public boolean isBondStereo() {
        return bondstereo;
    }

    @Override
    public boolean isEZStereo() {
        // True for the E, Z, M, P and EZ bond descriptors, but not for the cis or trans words,
        // which share the Z and s codes.
        return !cisTrans && bondstereo;
    }

    public boolean isChiral() {
        // Bond stereo is checked first because E carries the same s code as a chiral s.
        if (isBondStereo()) {
            return false;
        }
        return value == STEREO_R || value == STEREO_S || value == STEREO_RS || value == STEREO_r || value == STEREO_s;
    }

    public int getStereoType() {
        // Gives 1 for any bond descriptor, -1 for STEREO_NOT_SET and 0 for everything else, endo
        // and exo included.
        if (bondstereo) {
            return 1;
        }
        if (value == STEREO_NOT_SET) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof StereoNumber)) {
            return false;
        }
        final StereoNumber oo = (StereoNumber)o;
        // relative, empty, cisTrans and the extra flags are ignored, so cis at a locant equals Z
        // at the same locant, and a relative R equals an absolute R there.
        return Objects.equals(locant, oo.locant) && bondstereo == oo.bondstereo && value == oo.value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(locant, bondstereo, value);
    }

    protected static boolean isStereoDescriptor(String str) {
        // A string counts if it ends in exo or endo (one closing bracket allowed), is exactly L or
        // D, or ends in cis or trans.
        return isVonBaeyerDescriptor(str) || isLDconfigDescriptor(str) || str.endsWith("cis") || str.endsWith("trans");
    }

    protected static boolean isVonBaeyerDescriptor(String str) {
        // One trailing ")", "]" or "}" is stripped first, so "2-exo)" still matches. An empty
        // string makes charAt throw StringIndexOutOfBoundsException.
        if (")]}".indexOf(str.charAt(str.length() - 1)) > -1) {
            str = str.substring(0, str.length() - 1);
        }
        if (!str.endsWith("exo") && !str.endsWith("endo")) {
            return false;
        }
        return true;
    }

    protected static boolean isLDconfigDescriptor(String str) {
        if (str == null || str.length() != 1) {
            return false;
        }
        return str.equals("L") || str.equals("D");
    }

    @Override
    boolean isCis() {
        // Only the word qualifier counts: a Z from the letter has cisTrans false and is not cis.
        return cisTrans && value == STEREO_Z;
    }

    @Override
    boolean isTrans() {
        return cisTrans && value == STEREO_s;
    }

    boolean isCisOrTrans() {
        return cisTrans;
    }

    @Override
    public Locant getBasicLocant() {
        return locant;
    }

    public int getChirality() {
        // Bit 1 carries the relative flag and one stereo flag is OR'ed in, so a relative R gives 1
        // | 8 = 9 and RS leaves 0 or 1. E returns the s flag because it shares that code. Z, M, P,
        // EZ and the small codes throw.
        int res = relative ? 1 : 0;
        switch (getStereoData()) {
            case STEREO_R:
                res |= STEREO_R;
                return res;
            case STEREO_S:
                res |= STEREO_S;
                return res;
            case STEREO_r:
                res |= STEREO_r;
                return res;
            case STEREO_s:
                res |= STEREO_s;
                return res;
            case STEREO_RS:
                // no chirality bits set, representing RS
                return res;
        }
        throw new RuntimeException("Stereo: " + getStereoData());
    }

    public int getStereoFlag() {
        // E and trans map to the s flag and Z and cis map to the Z flag; EZ gives 0. M and P throw
        // unless Ambiguity.stereochemistry allows them, and then fall through to 0. Every other
        // code throws.
        switch (getStereoData()) {
            case STEREO_s:
                return STEREO_s;
            case STEREO_Z:
                return STEREO_Z;

            case STEREO_M:
            case STEREO_P:
                if (!Ambiguity.stereochemistry.allow()) {
                    throw new RuntimeException("Unsupported stereochemistry: " + getStereoData());
                } //no break
            case STEREO_EZ:
                return 0;
        }
        throw new RuntimeException("Stereo: " + getStereoData());
    }

    public void setExtraCis() {
        this.extraCis = true;
    }

    public void setExtraTrans() {
        this.extraTrans = true;
    }

    /**
     * Sets the chirality on the atom; the lowest bit of chirality marks relative stereo.
     */
    public static boolean setChirality(final Molecule mol, final MolAtom a, int chirality) {
        // The relative bit is read and cleared before the flag reaches the molecule, so an input
        // of 9 sets chirality 8 and counts as relative.
        final boolean relative = (chirality & 1) != 0;
        chirality &= ~1;
        final int index = mol.indexOf(a);
        final int parityBefore = mol.getParity(index);
        if (parityBefore == 0) {
            return false; //Atom states it is not a stereo centre
        }

        final boolean success = mol.setChirality(index, chirality); //set chirality on atom
        // Relative stereo is recorded as stereo group type 2, number 1, when either the global
        // NameToStructure state has rel set or the input carried the relative bit. A failed set
        // leaves the atom's group as it was.
        if (success && (NameToStructure.getState().rel || relative)) {
            a.setStereoGroupType(2);
            a.setStereoGroupNumber(1);
        }
        return success;
    }
}
