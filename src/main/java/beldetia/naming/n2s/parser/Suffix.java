/*
 * Models a name ending (suffix) parsed from a chemical name, together with the molecular fragment
 * it adds. The static factory create reads an EndingToken and returns either a specialised
 * subclass (radical, bond, ylene, charge or oxide-like ending) or a plain Suffix whose type code
 * comes from computeSuffixType. The value is CXSMILES text; the constructor strips leading control
 * markers from it, and getMol imports it lazily and caches the result until setValue or resetMol
 * clears it. Locants and multiplicity record where and how often the ending applies. connect
 * passes the suffix to its parent Str, which can look up attachment atoms through
 * getLocantFromParent and getDefaultSuffixPoint.
 */
package beldetia.naming.n2s.parser;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.lexer.data.AtomLocant;
import beldetia.naming.n2s.lexer.data.EndingToken;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.SpecialLocant;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Objects;

public class Suffix extends Token {

    /**
     * Type codes reported by getSuffixType; NOT_SET means no rule in computeSuffixType matched.
     */
    public final static int NOT_SET = -1;
    public final static int ACID = 0;
    public final static int AMINE = 1;
    public final static int RADICAL = 2;

    public final static int SALT = 3;

    public final static int ACETATE = 4;

    public final static int AMIDE = 5;

    public final static int POLYRINGSYSTEM = 6;
    public final static int ION = 7;

    /**
     * Only the public constructor assigns this, so suffixes built through the protected
     * constructors keep the default 0, which is the ACID code.
     */
    private int type;

    /**
     * Holds CXSMILES text, a "!"-prefixed marker or abstractSuffix; buildMol returns no molecule
     * for either kind of marker.
     */
    protected String value;
    /**
     * Cached result of buildMol; set back to null whenever value changes.
     */
    private Molecule mol;

    public static Suffix create(EndingToken ending, LocantList locants, int multiplier) {
        String value = ending.getValue();
        // The caret test runs before any name check, so a caret-prefixed value always yields a
        // RadicalSuffix, with the caret removed.
        if (value.startsWith("^")) {
            return new RadicalSuffix(ending.getName(), value.substring(1), locants, multiplier);
        }
        // A salt keeps its name but gets an empty value, so nothingToGenerate is true for it;
        // computeSuffixType still reads the token's original value.
        if (ending.getName().equals("salt")) {
            value = "";
        }
        String name = ending.getName();
        // "id" and "uid" are stored under the names "ide" and "uide", while "en" and "yn" keep
        // their short names; the numbers passed to OxideSuffix are the atomic numbers of O, N and
        // S.
        switch (name) {
            case "ene":
            case "en":
                return new BondSuffix(name, 2, locants, multiplier);
            case "yne":
            case "yn":
                return new BondSuffix(name, 3, locants, multiplier);
            case "ylen":
            case "ylene":
                return new YleneSuffix(name, value, locants, multiplier);
            case "ide":
            case "id":
                return new ChargeSuffix("ide",-1, 0, locants, multiplier);
            case "ium":
                return new ChargeSuffix("ium", 1, 0, locants, multiplier);
            case "onium":
                return new ChargeSuffix("onium", 1, 0, locants, multiplier);
            case "ylium":
                return new ChargeSuffix("ylium",1, -1, locants, multiplier);
            case "uide":
            case "uid":
                return new ChargeSuffix("uide",-1, 1, locants, multiplier);
            case "oxide":
                return new OxideSuffix(name, value, 8, locants, multiplier);
            case "imine":
                return new OxideSuffix(name, value, 7, locants, multiplier);
            case "sulfide":
                return new OxideSuffix(name, value, 16, locants, multiplier);
            default:
                int type = computeSuffixType(ending);
                return new Suffix(name, value, locants, multiplier, type);
        }
    }

    /**
     * The first if-chain stops at its first match, so "aminate" becomes ACETATE, not AMINE; the
     * second block then overrides the result, so a "!SALT" value gives SALT and any name ending in
     * "acid" gives ACID.
     */
    private static int computeSuffixType(EndingToken actToken) {
        int type = NOT_SET;
        if (actToken.getName().endsWith("ate") &&
                !actToken.getName().equals("hydrate") && !actToken.getName().equals("olate")) {
            type = ACETATE;
        } else if (actToken.getName().contains("amid") ||
                actToken.getName().contains("hydrazide")) {
            type = Suffix.AMIDE;
        } else if (actToken.getName().contains("imin") || actToken.getName().contains("amin")) {
            type = Suffix.AMINE;
        } else if (actToken.getValue().startsWith("[POLY_")) {
            type = POLYRINGSYSTEM;
        } else if (actToken.getValue().matches("([+|-]h[+|-])|\\+|-") || actToken.getName().equals("!ION")) {
            type = ION;
        }

        if (actToken.getValue().equals("!SALT")) {
            type = SALT;
        } else if (actToken.getName().endsWith("acid")) {
            type = ACID;
        }
        return type;
    }

    protected LocantList locant = new LocantList();
    /**
     * A value of -1 counts as 1 in getMultiplicity, but mono and is(String, int) compare the raw
     * field.
     */
    protected int multiplicity;
    protected boolean locantCalculated = false;
    /**
     * 1 by default; the constructor sets 0 for a "?" marker, 2 for "=", or a digit after
     * "Radical:".
     */
    protected int radical = 1;
    protected boolean spaceSeparated = false;

    public Suffix(String name, String value, LocantList locant, int mul, int type) {
        super(name);
        // The ":" prefix must go first so that a following "?" or "=" marker is still seen; for
        // example ":?CC" ends up as value "CC" with radical 0.
        if (value.startsWith(":")) {
            value = value.substring(1);
        }
        if (value.startsWith("?")) {
            this.radical = 0;
            value = value.substring(1);
        }
        if (value.startsWith("=")) {
            this.radical = 2;
            value = value.substring(1);
        }

        int index = -1;
        // The one digit after the marker becomes the radical count, and the nine marker characters
        // are cut out, so "CCRadical:2X" becomes "CCX" with radical 2.
        if ((index = value.indexOf("Radical:")) > 0) {
            this.radical = Integer.parseInt(value.substring(index + 8, index + 9));
            value = value.substring(0, index) + value.substring(index + 9);
        }
        // The text after "\tName:" replaces the token name, while the value itself still keeps
        // that text.
        if ((index = value.indexOf("\tName:")) > 0) {
            setName(value.substring(index + 6));
        }
        // After the rewrite, what followed the "_AV:" prefix sits in a plain "|$" block, which
        // CXSMILES reads as atom labels.
        value = value.replace("|$_AV:", "|$");
        this.value = value;
        if (locant != null) {
            this.locant.tryAddLocant(locant);
        }
        this.multiplicity = mul;
        this.type = type;
    }

    /**
     * Marks a suffix with no fragment of its own: toString omits it and connect throws while it is
     * still set.
     */
    protected static String abstractSuffix = "![ABSTRACT SUFFIX]";

    protected Suffix(String name) {
        this.name = name;
        this.value = abstractSuffix;
    }

    protected Suffix(String name, LocantList locants, int multiplier) {
        this(name);
        if (locants != null) {
            // The caller's list object is stored directly rather than merged into a new list.
            this.locant = locants;
        }
        this.multiplicity = multiplier;
    }

    public int getSuffixType() {
        return type;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
        mol = null;
    }

    public LocantList getLocant() {
        return locant;
    }


    public void setLocant(LocantList locant) {
        this.locant = locant;
    }

    /**
     * A non-substituent suffix with several locants is replaced in the parent's list by one clone
     * per locant, kept in order: [A, this, B] with locants 2,3 becomes [A, clone@2, clone@3, B].
     * Endings such as "yl" or "ylene" keep the whole list.
     */
    public void setLocant(LocantList locant, Str parent) {
        if (locant.size() > 1 && !isSubstituentEnding()) {
            int index = parent.suffixes.indexOf(this);
            for (Locant l : locant.getLocantsList()) {
                Suffix s = clone();
                s.setLocant(l);
                parent.suffixes.add(index, s);
                index++;
            }
            parent.suffixes.remove(this);
        } else {
            setLocant(locant);
        }
    }

    /**
     * The new list is first expanded to the current locant count; it replaces the old one only if
     * the sizes then match, otherwise nothing changes and false is returned.
     */
    public boolean setLocantIfExpectedSize(LocantList locant) {

        locant = locant.expandOMP(this.locant.size());
        if (locant.size() == this.locant.size()) {
            this.locant = locant;
            return true;
        }
        return false;
    }

    public void setLocant(Locant locant) {
        this.locant = new LocantList();
        this.locant.addLocant(locant);
    }

    public void addLocant(Locant locant) {
        this.locant.tryAddLocant(locant);
    }


    public boolean mono() {
        return multiplicity == 1;
    }

    public int getMultiplicity() {
        if (multiplicity == -1) {
            return 1;
        }
        return multiplicity;
    }

    public void setMultiplicity(int mul) {
        this.multiplicity = mul;
    }

    public boolean isLocantCalculated() {
        return locantCalculated;
    }

    public void setLocantCalculated(boolean locantCalculated) {
        this.locantCalculated = locantCalculated;
    }

    public boolean is(String name, int multiplicity) {
        return is(name) && this.multiplicity == multiplicity;
    }

    /**
     * True for "ylene" and for any name ending in "yl".
     */
    public boolean isSubstituentEnding() {
        return is("ylene") || getName().endsWith("yl");
    }

    /**
     * The parent is not used here; it is a hook that subclasses can override.
     */
    public int getRadical(Str parent) {
        return getRadical();
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeparated) {
        this.spaceSeparated = spaceSeparated;
    }

    @Override
    public Suffix clone() {
        return (Suffix) super.clone();
    }

    public boolean hasLocant() {
        return getLocant() != null && getLocant().size() != 0;
    }

    public int getLocantCount() {
        if (getLocant() == null) {
            return 0;
        }
        return getLocant().size();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        // For example, multiplicity 2 with locants 1,2 on the abstract name "ene" prints as "2× "
        // plus the locant list text plus " ene".
        if (multiplicity > 1) {
            res.append(multiplicity).append('\u00D7').append(" ");
        }
        res.append(locant).append(" ");
        res.append(name);
        if (!Objects.equals(value, abstractSuffix)) {
            res.append(" ");
            res.append(value);
        }

        return res.toString();
    }

    public boolean nothingToGenerate() {
        return value == null || value.isEmpty() || value.equals("#");
    }

    void resetMol() {
        mol = null;
    }

    public Molecule getMol() {
        if (mol != null) {
            return mol;
        }

        mol = buildMol();
        return mol;
    }

    /**
     * "!" markers and empty values give null. A parse failure is rethrown unchecked. For names
     * ending in "ate", each atom is adjusted from its alias string.
     */
    protected Molecule buildMol() {
        if (nothingToGenerate()) {
            return null;
        }
        if (value.startsWith("!")) {
            return null;
        }

        Molecule res;
        try {
            res = Formats.importCxSmiles(value);
        } catch (MolFormatException e) {
            throw new RuntimeException(e);
        }

        if (name.endsWith("ate")) {
            for (MolAtom a : res.getAtomArray()) {
                StructureToken.changeAsPartOfAteStructure(a, a.getAliasstr());
            }
        }
        return res;
    }

    /**
     * Clears the cache first, so the fragment is always re-imported from the current value.
     */
    public Molecule getCompleteStructure() {
        resetMol();
        mol = getMol();
        return mol;
    }

    public MolAtom getRadicalAtom() {
        if (getMol() == null) {
            return null;
        }
        // Atom 0 of the fragment is taken as the radical atom; getMol has already filled mol, so
        // the field can be read directly.
        return mol.getAtom(0);
    }

    /**
     * Searches this suffix's own fragment, not the parent. "n" is treated as N. An indexed atom
     * locant must equal this suffix's simple locant value. The search then looks, from the last
     * atom backwards, first for an atom carrying the locant keyword and then for the last atom
     * with the same atomic number. A Greek-letter locant is matched by keyword from the first
     * atom.
     */
    public MolAtom getLocantFromParent(Locant l) {
        if (l == SpecialLocant.n) {
            l = AtomLocant.N;
        }
        if (l instanceof AtomLocant) {
            AtomLocant al = (AtomLocant) l;
            if (al.getLocantIndex() > 0 && al.getLocantIndex() != locant.getSimpleLocantValue()) {
                return null;
            }

            if (getMol() == null) {
                return null;
            }

            String loc = l.toString();
            for (int i = getMol().getAtomCount(); --i >= 0;) {
                MolAtom a = getMol().getAtom(i);
                if (Str.hasKeyword(a, loc)) {
                    return a;
                }
            }

            for (int j = getMol().getAtomCount(); --j >= 0;) {
                MolAtom a = getMol().getAtom(j);
                if (a.getAtno() == al.getAtno()) {
                    return a;
                }
            }
        }

        if (l != null && l.isGreekLetter()) {
            if (getMol() == null) {
                return null;
            }

            String loc = l.toString();
            for (MolAtom a : getMol().getAtomArray()) {
                if (Str.hasKeyword(a, loc)) {
                    return a;
                }
            }
        }
        return null;
    }

    public boolean isSeparateFragment() {
        return is("hydrate");
    }

    public boolean connect(Str parent) {
        // A suffix still holding the abstract sentinel cannot be connected; the boolean result
        // comes from the parent.
        if (Objects.equals(value, abstractSuffix)) {
            throw new RuntimeException("Abstract: " + this);
        }
        return parent.connect(this);
    }

    public void connect(Str parent, MolAtom connectionPoint) {
        parent.connectSuffix(this, connectionPoint);
    }


    public MolAtom[] getGeneratedAtoms() {
        return getMol().getAtomArray();
    }

    /**
     * Default hooks return false; subclasses override them to take part.
     */
    public boolean consumeAtom(Str str) {
        return false;
    }

    public boolean addAsModifier(Str str) {
        return false;
    }

    /**
     * True when the value contains a caret or "_AP".
     */
    public boolean includesRadical() {
        return value.contains("^") || value.contains("_AP");
    }

    public boolean wantsLocants(Str parent, LocantList locants) {
        return false;
    }

    public MolAtom getDefaultSuffixPoint(Str parent) {
        // A "one" ending on a chain of three or more atoms goes to locant "2"; for propane this is
        // the middle carbon.
        if (is("one") && parent.isChain() && parent.getNumParentAtoms() >= 3) {
            return parent.getLocantMap().get("2");
        }
        return parent.getDefaultSuffixPoint();
    }

}
