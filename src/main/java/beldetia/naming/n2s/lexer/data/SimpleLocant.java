/*
 * Numeric locant whose text is the key for finding atoms in a Str's locant map. The integer packs
 * more than a number: values just below Integer.MAX_VALUE print as Greek names, and values above
 * 100 carry a trailing letter. Primes, a superscript and an ortho/meta/para flag add to the text,
 * which toString, getAtom and getBasicLocantString all build through getRootString.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.struc.MolAtom;

/** Represents a locant with number in it. */
public class SimpleLocant extends Locant {
    public static final Locant One = new SimpleLocant(1);
    public static final Locant OnePrime = new SimpleLocant(1, 1);
    public static final Locant Two = new SimpleLocant(2);
    public static final Locant Three = new SimpleLocant(3);
    /**
     * Placed just below Integer.MAX_VALUE so getSortOrder puts them after every ordinary number;
     * getRootString prints them as "alpha", "beta" and "gamma".
     */
    public static final Locant Alpha = new SimpleLocant(Integer.MAX_VALUE-3);
    public static final Locant Beta = new SimpleLocant(Integer.MAX_VALUE-2);
    public static final Locant Gamma = new SimpleLocant(Integer.MAX_VALUE-1);
    /**
     * Anonymous Locant whose only override is toString, printing "per"; Pers wraps it through
     * LocantList.simpleList.
     */
    public static final Locant Per = new Locant() {
        @Override
        public String toString() {
            return "per";
        }
    };
    public static final LocantList Pers = LocantList.simpleList(Per);

    public char greekLetter = 0;
    private boolean isOrthoMetaPara = false;
    int superscript = -1;

    public SimpleLocant(int value) {
        // Zero and negative values throw here, so every other constructor and withSuperscript
        // carry the same check.
        if (value <= 0) {
            throw new RuntimeException("Invalid locant value: "+value);
        }
        this.value = value;
    }

    /** Creates object that represents a greek numbering locant. Does not have primes. */
    public SimpleLocant(int value, char greekLetter) {
        this(value);
        this.greekLetter = greekLetter;
    }

    public SimpleLocant(int value, int parent) {
        this(value);
        this.primes = parent;
    }

    /** Creates locant with ortho-meta-para locant */
    public SimpleLocant(int value, boolean isOrthoMetaPara) {
        this(value);
        this.isOrthoMetaPara = isOrthoMetaPara;
    }

    public static SimpleLocant withSuperscript(int value, int superscript) {
        SimpleLocant res = new SimpleLocant(value);
        res.superscript = superscript;
        return res;
    }

    @Override
    public SimpleLocant asSimpleLocant() {
        return this;
    }

    @Override
    public boolean isSimpleNumber() {
        return greekLetter == 0 && !isOrthoMetaPara && value < 1000;
    }

    public boolean hasSuperscript() {
        return superscript > 0;
    }

    public int getSuperscript() {
        return superscript;
    }

    @Override
    public boolean isOne() {
        return getValue() == 1;
    }

    @Override
    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    @Override
    public boolean isGreekLetter() {
        return UtilLegacy.isGreekLetter(value);
    }

    public char getAsGreekLetter() {
        switch (value) {
            // Only alpha and beta map to letters; gamma, omega and every other value give 0.
            case Integer.MAX_VALUE-3:
                return 'a';
            case Integer.MAX_VALUE-2:
                return 'b';
            default:
                return 0;
        }
    }

    @Override
    public boolean isNumGreekLocant() {
        return greekLetter != 0;
    }

    @Override
    protected int getSortOrder() {
        // Scaling values below 100 puts lettered locants between their neighbours: 2 sorts as 200,
        // "2a" stored as 201 sorts as 201, and 3 sorts as 300.
        if (value < 100) {
            return value*100;
        }
        return value;
    }

    @Override
    public MolAtom getAtom(final Str s) {
        // The printed form is tried first, so an ortho/meta/para locant looks up "o", "m" or "p".
        // Only in a cyclic structure does it fall back to the plain digit such as "2".
        MolAtom res = s.getLocantMap().get(toString(false));
        if (res == null && s.isCyclic() && isOrthoMetaPara) {
            res = s.getLocantMap().get(toString(true));
        }
        return res;
    }

    @Override
    public String getBasicLocantString() {
        return toString(true);
    }

    private String toString(final boolean basic) {
        String val = getRootString(basic);
        // Each prime adds one apostrophe, so OnePrime prints "1'".
        for (int i = 0; i < primes; i++) {
            val += "'";
        }
        return val;
    }

    private String getRootString(final boolean basic) {
        int value = this.value;
        if (value == Integer.MAX_VALUE-3) {
            return "alpha";
        } else if (value == Integer.MAX_VALUE-2) {
            return "beta";
        } else if (value == Integer.MAX_VALUE-1) {
            return "gamma";
        } else if (value == Integer.MAX_VALUE) {
            return "omega";
        }

        char asc = 0;
        // A value above 100 splits into a number and a letter: 201 gives 2 and 'a' (1 + 96),
        // printed "2a". Exactly 100 stays "100".
        if (value > 100) {
            asc = (char)(value % 100 + 96);
            value /= 100;
        }
        String val = Integer.toString(value);
        if (!basic && isOrthoMetaPara) {
            // The switch reads the unsplit field, so only 2, 3 and 4 map to o, m and p, and any
            // other value with the flag set throws. Basic mode skips this mapping and keeps the
            // digit.
            switch (this.value) {
                case 2:
                    val = "o";
                    break;
                case 3:
                    val = "m";
                    break;
                case 4:
                    val = "p";
                    break;
                default:
                    throw new RuntimeException("Wrong OMP: "+this.value);
            }
        }
        if (asc != 0) {
            val += asc;
        }
        // The superscript goes after any letter, so withSuperscript(5, 2) prints "5^2".
        if (superscript > 0) {
            val += "^"+superscript;
        }
        return val;
    }

    @Override
    public String toString() {
        String val = toString(false);
        // The Greek tag appears only here; map lookups use toString(boolean), which leaves it out.
        if (greekLetter != 0) {
            val += " greek("+greekLetter+")";
        }
        return val;
    }

}
