package beldetia.naming.s2n;

import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

/**
 * Chemical facts the namer and the parser rest on: multiplying prefixes, chain stems, radical
 * endings, valences, seniority of elements, replacement ("a") prefixes and Hantzsch-Widman stems
 * (IUPAC 2013 recommendations, P-14.2, P-29, P-31.1.4, P-22.2.2, P-41).
 */
public class Chem {

    private Chem() {
    }

    // ------------------------------------------------------------ numerical terms (P-14.2)

    private static final String[] UNITS = {"", "hen", "do", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"};
    /**
     * Covers 0 to 12 whole, so multiplier composes a prefix only from 13 up. Index 0 is empty, so
     * a round ten or hundred takes no unit.
     */
    private static final String[] SIMPLE = {"", "mono", "di", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona",
        "deca", "undeca", "dodeca"};
    private static final String[] TENS = {"", "deca", "icosa", "triaconta", "tetraconta", "pentaconta", "hexaconta",
        "heptaconta", "octaconta", "nonaconta"};
    /**
     * These are cited after the units and tens. For example, 124 is built as tetra + icosa +
     * hecta.
     */
    private static final String[] HUNDREDS = {"", "hecta", "dicta", "tricta", "tetracta", "pentacta", "hexacta",
        "heptacta", "octacta", "nonacta"};

    /** The basic multiplying prefix: 1 mono, 2 di, 3 tri ... 11 undeca, 21 henicosa. */
    public static String multiplier(int n) {
        // A count of 0 gives the empty prefix, and a negative count throws an
        // ArrayIndexOutOfBoundsException.
        if (n < SIMPLE.length) {
            return SIMPLE[n];
        }
        if (n == 20) {
            return "icosa";
        }
        int units = n % 10, tens = n / 10 % 10, hundreds = n / 100 % 10;
        // The unit 1 becomes "hen" in compounds above 20 (henicosa, hentriaconta), and 2 is "do"
        // (dotriaconta).
        String u = units == 1 && n > 20 ? "hen" : units == 1 ? "un" : units == 2 ? "do" : UNITS[units];
        if (n > 20 && n < 30) {
            // icosa loses its "i" after a vowel: henicosa, but docosa, tricosa
            return u + ("aeio".indexOf(u.charAt(u.length() - 1)) >= 0 ? "cosa" : "icosa");
        }
        // Units come first, then tens, then hundreds: 32 gives do + triaconta.
        String res = u + TENS[tens] + HUNDREDS[hundreds];
        // Where two parts meet, the vowel is elided: "tetraicosahecta" becomes "tetricosahecta".
        return res.replace("aa", "a").replace("ai", "i");
    }

    /** The multiplying prefix for n identical items, empty for one: "", "di", "tri" ... */
    public static String diMultiplier(int n) {
        // Zero and negative counts also give the empty prefix, so callers need not test for them.
        return n <= 1 ? "" : multiplier(n);
    }

    /** The prefix for counting rings or units in a name ("di" in dispiro, "tetra" in tetracene). */
    public static String greek(int n) {
        return diMultiplier(n);
    }

    /** The prefix for repeated complex (bracketed) items: bis, tris, tetrakis ... */
    public static String complexMultiplier(int n) {
        switch (n) {
            case 1:
                return "";
            case 2:
                return "bis";
            case 3:
                return "tris";
            default:
                // From 4 up, the prefix is the plain multiplier plus "kis": 4 gives tetrakis and
                // 12 gives dodecakis.
                return multiplier(n) + "kis";
        }
    }

    private static final String[] CHAIN = {"", "meth", "eth", "prop", "but"};

    /** The stem of an unbranched carbon chain: meth, eth, prop, but, pent, hex ... */
    private static String carbonChainStem(int n) {
        // Chains of up to four carbons use the retained stems, and n = 0 gives an empty stem.
        if (n < CHAIN.length) {
            return CHAIN[n];
        }
        // From five carbons on, the stem is the multiplier without its final "a": penta becomes
        // pent, undeca becomes undec and icosa becomes icos.
        String m = multiplier(n);
        return m.endsWith("a") ? m.substring(0, m.length() - 1) : m;
    }

    /** The name of the unbranched chain of n carbons: methane, ethane, propane ... */
    public static String carbonChainName(int n) {
        return carbonChainName(n, "ane");
    }

    /** The name of the chain of n carbons with the given ending: "hexane", "hexene". */
    public static String carbonChainName(int n, String ending) {
        return carbonChainStem(n) + ending;
    }

    // ------------------------------------------------------------ radical endings (P-29, P-71)

    /** Substituent endings by the number of free valences: -, yl, ylidene, ylidyne. */
    public static final String[] substituentEnding = {"", "yl", "ylidene", "ylidyne"};

    /**
     * The count of free valences picks the ending: 1 gives yl, 2 ylidene and 3 ylidyne. Four or
     * more give the multiplied "yl" (4 is "tetrayl"), and 0 or less an empty string.
     */
    public static String ylSuffix(int count) {
        if (count <= 0) {
            return "";
        }
        if (count < substituentEnding.length) {
            return substituentEnding[count];
        }
        return diMultiplier(count) + "yl";
    }

    /**
     * The radical ending of a substituent whose free valences are at atom a (as seen from b, the
     * atom it is joined to): yl, ylidene, ylidyne, or null without free valence. With the charge,
     * a cationic center gets "ium" (added hydron) or "ylium", an anionic one "ide" or "uide"
     * (added hydride) as in P-72 and P-73.
     */
    public static String suffix(MolAtom a, MolAtom b, boolean countAttachments, boolean countRadicals, int charge) {
        // The charge ending is appended to the radical ending, so a radical cation reads "ylium"
        // and a radical anion "ylide".
        String res = radicalSuffix(a, countAttachments, countRadicals);
        if (charge > 0) {
            // A cation without free valence is "ium" if it has more bonds than its standard
            // valence, and "ylium" otherwise.
            return res == null ? (getIonicType(a) == 1 ? "ium" : "ylium") : res + "ium";
        } else if (charge < 0) {
            // An anion with more bonds than its standard valence takes "uide", and "ide"
            // otherwise.
            return res == null ? (getValence(a) > standardValence(a.getAtno()) ? "uide" : "ide") : res + "ide";
        }
        return res;
    }

    /** The ending of atom a with its own charge. */
    public static String suffix(MolAtom a, MolAtom b, boolean countAttachments, boolean countRadicals) {
        return suffix(a, b, countAttachments, countRadicals, a.getCharge());
    }

    private static String radicalSuffix(MolAtom a, boolean countAttachments, boolean countRadicals) {
        int count = 0;
        // Radical electrons are counted only with countRadicals. Attachment points count alone
        // only when radicals are not asked for. A total of 0 gives null, which suffix reads as no
        // free valence.
        if (countRadicals) {
            count += radicalCount(a, countAttachments);
        } else if (countAttachments) {
            count += attachmentCount(a);
        }
        if (count == 0) {
            return null;
        }
        return ylSuffix(count);
    }

    private static int attachmentCount(MolAtom a) {
        int res = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond bond = a.getBond(i);
            // Neighbours with atomic number 138 count as attachment points, each by its bond
            // order, so a double bond gives two.
            if (bond.getOtherAtom(a).getAtno() == 138) {
                res += bond.getType();
            }
        }
        return res;
    }

    /** The free valences of the atom: radical electrons, and attachment points if asked. */
    public static int radicalCount(MolAtom a, boolean countAttachments) {
        int res = a.getRadicalCount();
        if (countAttachments) {
            res += attachmentCount(a);
        }
        return res;
    }

    /** Free valences that take part in the name: a divalent radical on one atom counts once when asked. */
    public static int effectiveRadicalCount(MolAtom a, boolean countAttachments) {
        return radicalCount(a, countAttachments);
    }

    /** True if the atom has a free valence or an attachment point. */
    public static boolean isRadical(MolAtom a) {
        return a != null && radicalCount(a, true) > 0;
    }

    /** True if the atom has unpaired electrons (not only an attachment point). */
    public static boolean isRealRadical(MolAtom a) {
        return a != null && a.getRadicalValue() != AtomProperty.Radical.NO_RADICAL;
    }

    // ------------------------------------------------------------ valence

    /** The standard bonding number of the element (P-14.1); 0 if it has none. */
    public static int standardValence(int atno) {
        // The cases group elements by column: H and the alkali metals with the halogens give 1,
        // and the alkaline earths with the chalcogens give 2. The boron and nitrogen groups give
        // 3, and the carbon group 4. Noble gases and transition metals fall to 0.
        switch (atno) {
            case 1: case 3: case 11: case 19: case 37: case 55: case 87:
            case 9: case 17: case 35: case 53: case 85:
                return 1;
            case 4: case 12: case 20: case 38: case 56: case 88:
            case 8: case 16: case 34: case 52: case 84:
                return 2;
            case 5: case 13: case 31: case 49: case 81:
            case 7: case 15: case 33: case 51: case 83:
                return 3;
            case 6: case 14: case 32: case 50: case 82:
                return 4;
            default:
                return 0;
        }
    }

    public static int minValence(int atno) {
        int v = standardValence(atno);
        if (v > 0) {
            return v;
        }
        // Metals without a standard valence are given 2, and other unlisted elements 0.
        return PeriodicSystem.isMetal(atno) ? 2 : 0;
    }

    /** The highest bonding number the element is named with (P-14.1.3, lambda convention). */
    public static int maxValence(int atno) {
        switch (atno) {
            case 1: case 9: case 3: case 11: case 19: case 37: case 55:
                return 1;
            case 8:
                return 2;
            case 5: case 7:
                return 3;
            case 6:
                return 4;
            case 15: case 33: case 51: case 83:
                return 5;
            case 16: case 34: case 52: case 84:
                return 6;
            case 17: case 35: case 53: case 85:
                return 7;
            default:
                // An unlisted element without a standard valence may reach 8. Any other element
                // gets at least 4, so Mg and Al give 4.
                return standardValence(atno) == 0 ? 8 : Math.max(standardValence(atno), 4);
        }
    }

    /** The bonds of the atom counted by order, hydrogens included. */
    public static int getValence(MolAtom a) {
        return a.getValence();
    }

    /** The bonding number the atom really has, as used in the lambda notation. */
    public static int getRealValence(MolAtom a) {
        // Radical electrons count as bonds here: a methyl radical, with three bonds and one
        // radical, has a real valence of 4.
        return getValence(a) + a.getRadicalCount();
    }

    /** True if the neutral atom has a bonding number other than the standard one. */
    public static boolean hasNonStandardBondingNumber(MolAtom a) {
        int standard = standardValence(a.getAtno());
        // Charged atoms and elements without a standard valence never count as non-standard.
        // Neutral S with six bonds does, with 6 against 2.
        return standard != 0 && a.getCharge() == 0 && getRealValence(a) != standard;
    }

    public static int getHCount(MolAtom a) {
        return a.getImplicitHcount() + a.getExplicitHcount();
    }

    /** Hydrogens that are not isotopes (D, T are named apart). */
    public static int getNonIsotopeHCount(MolAtom a) {
        int res = a.getImplicitHcount();
        for (MolAtom l : a.getLigands()) {
            // Explicit hydrogen ligands count only with mass number 0, so a D or T with its mass
            // number set is left out.
            if (l.getAtno() == 1 && l.getMassno() == 0) {
                res++;
            }
        }
        return res;
    }

    /**
     * The ionic kind of the atom: 0 neutral, 1 cation from an added hydron (ium, as N+ with four
     * bonds), 2 cation by lost hydride or electron (ylium), -1 anion.
     */
    public static int getIonicType(MolAtom a) {
        int charge = a.getCharge();
        if (charge == 0) {
            return 0;
        }
        if (charge < 0) {
            return -1;
        }
        int standard = standardValence(a.getAtno());
        // A cation with more bonds than its standard valence is type 1: NH4+ has 4 bonds against
        // 3. A carbon cation with three bonds is type 2. An element with standard valence 0 is
        // type 1 as soon as it has a bond.
        return getValence(a) > standard ? 1 : 2;
    }

    // ------------------------------------------------------------ elements

    public static boolean isHalogen(MolAtom a) {
        return isHalogen(a.getAtno());
    }

    public static boolean isHalogen(int atno) {
        return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85;
    }

    public static boolean isChalcogen(int atno) {
        return atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 84;
    }

    /** Seniority of heteroatoms (P-41, P-44.1.2): O > S > Se > Te > N > P > As > Sb > Bi > Si ... > C. */
    private static final int[] SENIORITY_ORDER = {8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 80, 6};

    /**
     * This equals the rank of oxygen, the most senior entry (20).
     */
    public static final int MAX_SENIORITY = SENIORITY_ORDER.length;

    /** Higher for the more senior element; 0 for elements without rank. */
    public static int seniority(int atno) {
        for (int i = 0; i < SENIORITY_ORDER.length; i++) {
            if (SENIORITY_ORDER[i] == atno) {
                // Ranks count down from the front of the list: O gives 20, C gives 1 and any
                // unlisted element 0.
                return SENIORITY_ORDER.length - i;
            }
        }
        return 0;
    }

    /**
     * Seniority of parent hydrides (P-44.1.2): N > P > As > Sb > Bi > Si > Ge > Sn > Pb > B > Al >
     * Ga > In > Tl > O > S > Se > Te > C; higher is more senior, carbon is 1.
     */
    private static final int[] PARENT_ORDER = {7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 8, 16, 34, 52, 6};

    public static int parentSeniority(int atno) {
        for (int i = 0; i < PARENT_ORDER.length; i++) {
            if (PARENT_ORDER[i] == atno) {
                // N gives 19, C gives 1 and any unlisted element 0.
                return PARENT_ORDER.length - i;
            }
        }
        return 0;
    }

    /** The replacement ("a") prefix of the element (P-15.4.1.1): oxa, thia, aza ...; null if none. */
    public static String aPrefixForAtom(int atno) {
        switch (atno) {
            case 9: return "fluora";
            case 17: return "chlora";
            case 35: return "broma";
            case 53: return "ioda";
            case 8: return "oxa";
            case 16: return "thia";
            case 34: return "selena";
            case 52: return "tellura";
            case 7: return "aza";
            case 15: return "phospha";
            case 33: return "arsa";
            case 51: return "stiba";
            case 83: return "bisma";
            case 14: return "sila";
            case 32: return "germa";
            case 50: return "stanna";
            case 82: return "plumba";
            case 5: return "bora";
            case 13: return "alumina";
            case 31: return "galla";
            case 49: return "indiga";
            case 81: return "thalla";
            case 80: return "mercura";
            default: return null;
        }
    }

    public static String aPrefixForAtom(int atno, boolean hw) {
        return aPrefixForAtom(atno, hw, false);
    }

    /**
     * The "a" prefix, as used in Hantzsch-Widman names when hw is set (only the elements
     * allowed there, P-22.2.2.1.1) and in skeletal replacement otherwise; the halogens only when
     * allowed.
     */
    public static String aPrefixForAtom(int atno, boolean hw, boolean halogens) {
        // Halogens are excluded first, whatever hw says.
        if (!halogens && isHalogen(atno)) {
            return null;
        }
        // Hantzsch-Widman names leave out Hg, Al, Ga, In and Tl, although these have a skeletal
        // replacement prefix.
        if (hw && (atno == 80 || atno == 13 || atno == 31 || atno == 49 || atno == 81)) {
            return null;
        }
        return aPrefixForAtom(atno);
    }

    /** The element name as substituent prefix stem (P-29.3): "sulfur" to "sulfanyl" is done by the caller. */
    public static String elementNameAsSubstituent(String name) {
        // Any other name passes through unchanged.
        switch (name) {
            case "oxygen":
                return "oxy";
            case "sulfur":
                return "thio";
            case "nitrogen":
                return "azan";
            case "hydrogen":
                return "hydro";
            default:
                return name;
        }
    }

    // ------------------------------------------------------------ Hantzsch-Widman stems (P-22.2.2)

    /**
     * Stem of a saturated Hantzsch-Widman ring of the given size; the ending depends on the last
     * cited (least senior) heteroatom: nitrogen rings get "idine" in 3 to 5 membered rings.
     */
    public static String saturatedHantzschWidman(int size, HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        // In 3 to 5 membered rings, any nitrogen decides the ending. In 6 membered rings, the
        // least senior heteroatom decides it.
        boolean nitrogen = hasNitrogen(heteroAtoms);
        int last = lastAtno(heteroAtoms);
        switch (size) {
            case 3: return nitrogen ? "iridine" : "irane";
            case 4: return nitrogen ? "etidine" : "etane";
            case 5: return nitrogen ? "olidine" : "olane";
            // An empty heteroatom array gives last = 0, which is outside group6A, so the stem is
            // "inane".
            case 6: return group6A(last) ? "ane" : "inane";
            case 7: return "epane";
            case 8: return "ocane";
            case 9: return "onane";
            case 10: return "ecane";
            // Only ring sizes 3 to 10 have stems, and any other size throws.
            default: throw new S2NRuntimeException("No Hantzsch-Widman name for ring size " + size);
        }
    }

    public static String unsaturatedHantzschWidman(int size, HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        boolean nitrogen = hasNitrogen(heteroAtoms);
        int last = lastAtno(heteroAtoms);
        switch (size) {
            case 3: return nitrogen ? "irine" : "irene";
            case 4: return "ete";
            case 5: return "ole";
            // The ending is "ine" when the least senior atom is in either set, and "inine"
            // otherwise.
            case 6: return group6A(last) || group6B(last) ? "ine" : "inine";
            case 7: return "epine";
            case 8: return "ocine";
            case 9: return "onine";
            case 10: return "ecine";
            default: throw new S2NRuntimeException("No Hantzsch-Widman name for ring size " + size);
        }
    }

    private static boolean group6A(int atno) {
        return atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 83 || atno == 80;
    }

    private static boolean group6B(int atno) {
        return atno == 7 || atno == 14 || atno == 32 || atno == 50 || atno == 82;
    }

    private static boolean hasNitrogen(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        for (HeteroAnalyser.HeteroAtom h : heteroAtoms) {
            if (h.atno == 7) {
                return true;
            }
        }
        return false;
    }

    private static int lastAtno(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        int res = 0;
        int min = Integer.MAX_VALUE;
        for (HeteroAnalyser.HeteroAtom h : heteroAtoms) {
            int s = seniority(h.atno);
            // On ties the first atom is kept. An unranked element (seniority 0) beats any ranked
            // one, and an empty array gives 0.
            if (s < min) {
                min = s;
                res = h.atno;
            }
        }
        return res;
    }

    // ------------------------------------------------------------ rings and stereo

    public static boolean isRingAtom(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (isRingBond(a.getBond(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRingBond(MolBond b) {
        MoleculeGraph g = b.getParent();
        // A bond that is not in a graph is never a ring bond.
        return g != null && g.isRingBond(g.indexOf(b));
    }

    /** The CIP chirality of the atom (R, S, r or s constant), 0 if none. */
    public static int getChirality(MolAtom a) {
        if (a == null) {
            return 0;
        }
        MoleculeGraph g = a.getParent();
        if (g == null) {
            return 0;
        }
        // Only the R, S, r and s bits are kept, and any other flags are masked off.
        return g.getChirality(g.indexOf(a)) & (StereoConstants.CHIRALITY_R | StereoConstants.CHIRALITY_S
                | StereoConstants.CHIRALITY_r | StereoConstants.CHIRALITY_s);
    }

    /** The descriptor constant of a chirality, for sorting descriptors with their locants. */
    public static int chiralStereoConstant(int chirality) {
        return chirality;
    }

    public static int reverseChirality(int chirality) {
        // Any value other than R, S, r or s, including 0, is returned unchanged.
        switch (chirality) {
            case StereoConstants.CHIRALITY_R: return StereoConstants.CHIRALITY_S;
            case StereoConstants.CHIRALITY_S: return StereoConstants.CHIRALITY_R;
            case StereoConstants.CHIRALITY_r: return StereoConstants.CHIRALITY_s;
            case StereoConstants.CHIRALITY_s: return StereoConstants.CHIRALITY_r;
            default: return chirality;
        }
    }

    /**
     * The letter of a stereo descriptor: a chirality constant (R, S, r, s), or the double bond
     * marks of the namer, 1 for Z and 2 for E.
     */
    public static String stereoDescriptorString(int stereo) {
        // Z and E share this switch with the chirality constants, so those constants cannot be 1
        // or 2, since duplicate case labels would not compile.
        switch (stereo) {
            case 1: return "Z";
            case 2: return "E";
            case StereoConstants.CHIRALITY_R: return "R";
            case StereoConstants.CHIRALITY_S: return "S";
            case StereoConstants.CHIRALITY_r: return "r";
            case StereoConstants.CHIRALITY_s: return "s";
            default: throw new S2NRuntimeException("Unknown stereo descriptor: " + stereo);
        }
    }

    /** Gives the molecule 2D coordinates if it has none, so wedges can be read. */
    public static void cleanIfNeeded(Molecule m) {
        // A molecule that already has coordinates, or has no atoms, is left as it is.
        if (m.getDim() == 0 && m.getAtomCount() > 0) {
            m.clean(2, null);
        }
    }
}
