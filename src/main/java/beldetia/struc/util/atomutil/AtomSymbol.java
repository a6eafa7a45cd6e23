package beldetia.struc.util.atomutil;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <P>
 * Title: Atom Label (symbol) generator class for MolAtoms</P>
 * <P>
 * Description: This class contains method(s) to generate atomic symbol(s) for
 * MolAtoms.</P>
 */
public class AtomSymbol {

    public final static char NEGATIVE_CHARGE_CHAR = (char) 0x2013;
    public final static char RADICAL_CHAR = (char) 0x2022;

    /**
     * Keyed by the trimmed generic symbol; both maps get the same keys, filled together in the
     * static block below.
     */
    private final static Map<String, String> GENERIC_HASH;
    private final static Map<String, int[]> GENERIC_HASH_ATOMLIST;
    static {

        GENERIC_HASH = new HashMap<String, String>();
        GENERIC_HASH_ATOMLIST = new HashMap<String, int[]>();

        // Each line: two character generic symbol followed by its SMARTS
        StringTokenizer st = new StringTokenizer("AH*,#1\n" +
                                                 "QH#1,!#6\n" +
                                                 "X F,Cl,Br,I\n" +
                                                 "XHF,Cl,Br,I,#1\n" +
                                                 "M !#1!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86\n" +
                                                 "MH!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86\n",
                                                 "\n");

        // Row i belongs to the i-th line of the tokenizer string above, so the two must stay in
        // the same order. An extra line without a row would throw during class initialization.
        int[][] atomList =
                {
                 {1, 131},
                 {1, 132},
                 {9, 17, 35, 53},
                 {1, 9, 17, 35, 53},
                 {3, 4, 11, 12, 13, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 118},
                 {1, 3, 4, 11, 12, 13, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 118},
        };

        for( int i = 0; st.hasMoreTokens(); i++) {
            String s = st.nextToken();
            // The first two characters are the symbol and the rest is the SMARTS. Trimming turns
            // "X " into the key "X".
            String sym = s.substring( 0, 2).trim();
            String smarts = s.substring( 2);
            GENERIC_HASH.put( sym, smarts);
            GENERIC_HASH_ATOMLIST.put( sym, atomList[i]);
        }
    }

    /**
     * <p>Creates the symbol of an atom. It uses the alias string if
     * possible or it generates the symbol from the other
     * attributes of the atom, such as the atom number, the flags etc.</p>
     *
     *@param  ma         The atom to label
     *@param  opts       The atom label options.
     *@param  aflags     The atom flags, or -1 to use the flags of the atom.
     *@param  preTransform      Represents a translation and rotation to be applied to the atom
     *@return            The symbol of the atom
     */
    public static String generate(MolAtom ma, int opts, int aflags, CTransform3D preTransform) {
        // The alias is used only outside bracket mode (bit 1 clear) and never for atom number 136.
        // An empty alias falls through to the generated symbol.
        if ((opts & 1) == 0 && ma.getAtno() != 136 && ma.getAliasstr() != null) {
            String s = ma.getAliasstr();
            if (!s.equals("")) {
                return ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), s);
            }
        }

        StringBuffer sbuf = new StringBuffer();
        boolean arom = false;
        if ((opts & 1) != 0) {
            // Aromaticity is read only in bracket mode: any bond of type 4 marks the atom.
            for (int i = ma.getBondCount() - 1; i >= 0; --i) {
                MolBond b = ma.getBond(i);
                if (b.getType() == 4) {
                    arom = true;
                    break;
                }
            }
        }
        // -1 means the atom's own flags are used.
        if (aflags == -1) {
            aflags = ma.getFlags();
        }
        if ((opts & 1) != 0) {
            toStringSqBrackets(ma, sbuf, opts, aflags, arom);
            return sbuf.toString();
        } else {
            toStringNormal(ma, sbuf, opts, aflags, arom, preTransform);
            return sbuf.toString();
        }
    }

    /**
     * Writes the bracketed form. The order of the parts is: mass number, atom or list, chirality,
     * H count, query properties, aromaticity, charge, query string, map number.
     */
    private static void toStringSqBrackets(MolAtom ma, StringBuffer sbuf, int opts, int flags, boolean arom) {

        sbuf.append('[');

        int atno = ma.getAtno();
        boolean islist = (atno == 128 || atno == 129);
        boolean notlist = atno == 129;
        String querystr = ma.getQueryString();
        boolean hasQueryStr = (querystr != null);

        // query aromaticity: 0 normal, 1 aromatic, 2 aliphatic, 3 both
        int qArom = ma.getQueryAromaticity();

        // The estimate below runs only for a query string on a non-negated atom whose query
        // aromaticity is unset. Later overrides win: the X property replaces the first value, and
        // a valence property replaces both.
        if (querystr == null || notlist || qArom != 0) {
        } else {
            // Make a rough estimate of what arom value should be printed
            // for the query aliphatic atom
            int absOx = MolAtom.numoxstatesOf(atno) > 0 ?
                    Math.abs(MolAtom.oxstateOf(atno, 0)) : 4;
            int twicesb = ma.twicesumbonds(true, false);
            int charge = Math.abs(ma.getCharge());
            // With no oxidation states the base is 4. For example, absOx 4, twicesb 4 and charge 0
            // give 4 - 2 - 0 = 2, which stays below the threshold of 2 that is exceeded at 144.
            int freeValence = absOx - twicesb / 2 - charge;

            int x = ma.getQPropAsInt("X");
            int h = ma.getImplicitHcount();
            if (x >= 0) {
                freeValence = x - h - ma.getBondCount();
                // Values above 1 are pushed to 3 so they always exceed the threshold at 144. For
                // example, X 4, no H and 1 bond give 3.
                freeValence = (freeValence > 1) ? 3 : freeValence;
            }

            int qv = ma.getValenceProp();
            if (qv >= 0) {
                freeValence = qv - twicesb / 2;
            }

            if (atno == 7 || atno == 8 ||
                atno == 16) {
                ++freeValence;
            }

            if (atno != 132 && freeValence > 2) {
                qArom = 3;
            }

        }


        boolean atomWritten = false;
        boolean propWritten = false;
        // take care of massno
        int massno = ma.getMassno();
        // The mass number leads the bracket unless bit 0x20 is set.
        if (massno != 0 && (opts & 0x20) == 0) {
            // Start off with the mass no
            sbuf.append(massno);
        }

        // Dummy atoms are atoms numbered 0.
        // They are often used in SMILES to denote an atom without any
        // atom symbol.
        boolean empty = (atno == 0);

        // compose the atomstring based on the flags
        int[] alist = ma.getList();
        // A negated list (129) puts '!' before each member and uses no commas, so members are
        // joined as a conjunction.
        if (islist && alist != null) {
            for (int j = 0; j < alist.length; j++) {
                int atomicNumber = alist[j];
                if (notlist) {
                    sbuf.append('!');
                }
                String s = null;
                s = MolAtom.symbolOf(atomicNumber);
                if (qArom != 0) {
                    s = '#' + String.valueOf(atomicNumber);
                }

                // Atom list may contain h or H which might be interpreted as the atom symbol.
                // This is not the wanted behaviour. Thus, it has to be replaced by the atom number.
                if ((opts & 0x10) != 0 && (s.equals("H") || s.equals("h"))) {
                    if (notlist) {
                        s = "#1";
                    } else {
                        if (s.equals("H")) {
                            s = "#1A";
                        } else if (s.equals("h")) {
                            s = "#1a";
                        }
                    }
                }
                sbuf.append(s);
                if (j != alist.length - 1 && !notlist) {
                    sbuf.append(',');
                }
            }
            // 3 (both) and 0 append nothing after the list.
            switch (qArom) {
            case 1:
                sbuf.append(";a");
                break;
            case 2:
                sbuf.append(";A");
                break;
            }
            atomWritten = true;
        } else if (islist && alist == null) { // this means ALL
            sbuf.append("*");
            atomWritten = true;
        } else if (!empty || (flags & 7) != 0) { // the atom is not dummy or has stereochemistry
            int no = atno;
            String generic_atom_smarts = null;

            if (no == 136) {
                generic_atom_smarts = GENERIC_HASH.get(ma.getAliasstr());
            }

            String s;
            // A known generic alias writes its SMARTS and is then treated as a list for the
            // property separator at 298.
            if (generic_atom_smarts != null) {
                s = generic_atom_smarts;
                atomWritten = true;
                islist = true;
            } else
            // any atom or unknown pseudo atom
            if (no == 131 ||
                   (no == 136 && generic_atom_smarts == null)) {
                // The symbol stays empty, and atomWritten false, when a query string exists and
                // aromaticity is 0 or 3.
                s = "";
                if (!hasQueryStr || qArom == 2 || qArom == 1) {
                    if (qArom != 2 &&
                        qArom != 1 ||
                        (opts & 0x20) != 0) {
                        s = "*";
                        atomWritten = true;
                    }
                    if (qArom == 2) {
                        s = "*;A";
                        atomWritten = true;
                    } else if (qArom == 1) {
                        s = "*;a";
                        atomWritten = true;
                    }
                }

            } else if (no == 132) {
                s = "!#1!#6";
                atomWritten = true;
            } else if (no == 134) { // add rgroup number
                int rgid = ma.getRgroup();
                s = "R" + rgid;
                atomWritten = true;
            } else { // general atom
                s = MolAtom.symbolOf(no);
                if (arom && qArom == 0) {
                    // Lowercase is used only for aromatic atoms without their own query
                    // aromaticity.
                    if (((opts & 0x10) == 0 && (opts & 0x40) != 0) || MolAtom.isAromaticSMILESSubset(no)) {
                        s = s.toLowerCase();
                    } else {
                        s = ('#' + String.valueOf(no)) + ";a";
                    }
                } else if (!arom && qArom == 0 &&
                           ((opts & 0x20) != 0)) {
                    s = '#' + String.valueOf(no);
                } else if (qArom == 1) {
                    s = ('#' + String.valueOf(no)) + ";a";
                } else if (qArom == 3 ||
                           qArom > 0 &&
                           ((opts & 0x10) == 0)) {
                    s = '#' + String.valueOf(no);
                } else if (qArom == 2) {
                    s = ('#' + String.valueOf(no)) + ";A";
                }

                // A lowercase h from the aromatic branch is rewritten so it cannot be read as a
                // hydrogen count.
                if ((opts & 0x10) != 0 && s.equals("h")) {
                    s = "#1a";
                }

                atomWritten = true;
            }

            sbuf.append(s);
            // Aliphatic query aromaticity is written here only under 0x20 with a query string. The
            // block at 368 handles the other cases.
            if (qArom == 2 && (opts & 0x20) != 0) {
                if (hasQueryStr) {
                    if (sbuf.length() > 0 && sbuf.charAt(sbuf.length() - 1) != ';') {
                        sbuf.append(";");
                    }
                    LabelHelper.appendQueryAromaticity(sbuf, qArom);
                }
            }
        }

        // Chirality symbols; trivalent N, P and S get no implicit H after them
        boolean ihaw = addChiSyms(sbuf, ma.getBondCount(), flags, ma.getAtno());

        int charge = ma.getCharge();
        int hcount = ma.getNonQueryImplicitHcount();
        int qhcount = ma.getQPropAsInt("H");

        // add atom query properties
        boolean queryPropSepWritten = false;
        // No separator is written when nothing was written for the atom, for a dummy atom, or when
        // neither 0x10 nor 0x20 is set.
        if (!atomWritten || empty || (opts & 0x30) == 0) {
        } else if ((ma.getValenceProp() != -1 || ma.isQuery()) &&
                   (((islist || notlist || atno == 132 || atno == 131) &&
                   (hcount > 0 || charge != 0)) ||
                   ma.getValenceProp() >= 0 || QueryUtil.hasQueryProp(ma, "Hac") ||
                   (qhcount != -1 && (islist || notlist || atno == 132)))) {
            sbuf.append(';');
            queryPropSepWritten = true;
        }

        // The plain H count appears only when neither 0x10 nor 0x20 is set. When addChiSyms
        // already wrote the H, only the number follows, e.g. "@H2".
        if (hcount > 0 && (opts & 0x30) == 0) {
            if (!ihaw) {
                sbuf.append('H');
            }
            if (hcount > 1) {
                sbuf.append(hcount);
            }
        }
        if (qhcount != -1) {
            // Keeps a query H count from running straight on after a chirality mark.
            if (sbuf.indexOf("@") != -1 && !queryPropSepWritten) {
                sbuf.append(";");
            }
            propWritten |= LabelHelper.appendQProp(sbuf, 'H', qhcount);
        }

        propWritten |= LabelHelper.appendQProp(sbuf, 'h', ma.getQPropAsInt("h"));
        if ((opts & 0x30) != 0) {
            propWritten |= LabelHelper.appendQProp(sbuf, 'v', ma.getValenceProp());
        }
        propWritten |= LabelHelper.appendQProp(sbuf, 'X', ma.getQPropAsInt("X"));
        if ((opts & 0x20) == 0) {
            int val = ma.getQPropAsInt("rb");
            // -2 asks for the real ring bond count from the parent's SSSR. Without a parent the
            // count stays 0 and "x0" is written.
            if (val == -2) { // => count the ring bonds of the atom
                val = 0;
                if (ma.getParent() != null) {
                    // Scan all ring bonds
                    BitSet sssrBondSet = ma.getParent().getSSSRBondSet();
                    for (int i = ma.getBondCount() - 1; i >= 0; --i) {
                        int bondIdx = ma.getParent().indexOf(ma.getBond(i));
                        if (sssrBondSet.get(bondIdx)) {
                            ++val;
                        }
                    }
                }
            }
            propWritten |= LabelHelper.appendQProp(sbuf, 'x', val);
        }
        propWritten |= LabelHelper.appendQProp(sbuf, 'D', ma.getQPropAsInt("D"));
        propWritten |= LabelHelper.appendQProp(sbuf, 'R', ma.getQPropAsInt("R"));
        propWritten |= LabelHelper.appendQProp(sbuf, 'r', ma.getQPropAsInt("r"));

        if ((opts & 0x20) == 0) {
            int val = ma.getQPropAsInt("s");
            // -2 asks for the count of neighbours that are not plain hydrogens. It is written as
            // 'D'.
            if (val == -2) { // => heavy atom degree
                val = 0;
                for (int i = ma.getBondCount() - 1; i >= 0; --i) {
                    MolAtom ligand = ma.getLigand(i);
                    if (!ligand.isPlainHydrogen()) {
                        ++val;
                    }
                }
            }
            propWritten |= LabelHelper.appendQProp(sbuf, 'D', val);
            val = ma.getQPropAsInt("u");
            // Adds a recursive SMARTS that requires a double, triple or aromatic bond between any
            // two atoms.
            if (val == 1) {
                sbuf.append("$([*,#1]=,#,:[*,#1])");
                propWritten = true;
            }
        }

        if (((opts & 0x20) != 0 && !hasQueryStr) || notlist || atno == 132) {
            // query aromaticity
            if (qArom != 0 && (opts & 0x10) == 0 &&
                qArom != 3 &&
                atno != 131) {
                if (sbuf.length() > 0 && sbuf.charAt(sbuf.length() - 1) != ';') {
                    sbuf.append(";");
                }
                LabelHelper.appendQueryAromaticity(sbuf, qArom);
            }
        }

        // +1 gives "+", +2 gives "++", +3 gives "+3", -1 gives "-", -2 gives "--", -3 gives "-3".
        if (charge != 0) { // add charge
            if (charge > 0) {
                sbuf.append('+');
            }
            if (charge == 2) {
                sbuf.append('+');
            } else if (charge == -2) {
                sbuf.append("--");
            } else if (charge == -1) {
                sbuf.append('-');
            } else if (charge != 1) {
                sbuf.append(charge);
            }
            propWritten = true;
        }

        if (hasQueryStr) {
            if (propWritten || atomWritten) {
                if (sbuf.length() > 0 && sbuf.charAt(sbuf.length() - 1) != ';') {
                    sbuf.append(";");
                }
            }
            // Drops the first and last characters of the query string, so it must be at least 2
            // characters long or substring throws.
            sbuf.append(querystr.substring(1, querystr.length() - 1));
        }

        // Write atom to atom mapping if present
        int aamap = (flags & 0xffc0000) >> 18;
        if (aamap != 0) {
            sbuf.append(':');
            sbuf.append(String.valueOf(aamap));
        }

        sbuf.append(']');
    }

    /**
     * Writes the display label using ^{} superscript and _{} subscript markup. A tab and a newline
     * place hydrogens above or below the symbol.
     */
    private static void toStringNormal(MolAtom ma, StringBuffer sbuf, int opts, int flags, boolean arom, CTransform3D preTransform) {
        int atno = ma.getAtno();
        int massno = ma.getMassno();
        String isotope = "";
        if (massno != 0 && !ma.isSpecIsotopeSymbolUsed()) {
            isotope = "^{" + massno + "}";
        }
        // Hydrogens are shown only for option bits 2 or 4, and never for query atoms.
        boolean hydrit = ((opts & 6) != 0) && !ma.isQuery();
        String sa; // atom symbol, or A ,R#, R
        if (atno == 131) {
            sa = "A";
        } else if (atno == 134) {
            int rgid = ma.getRgroup();
            sa = (rgid != 0) ? "R" + rgid : "R";
        } else if (atno == 136) {
            sa = ma.getSymbol();
            if (sa == null) {
                sa = "";
            }
        } else {
            sa = ma.getSymbol();
        }
        if (atno == 0) { // no atom number specified
            LabelHelper.appendQProp(sbuf, 'v', ma.getValenceProp());
            LabelHelper.appendQProp(sbuf, 'X', ma.getQPropAsInt("X"));
            LabelHelper.appendQProp(sbuf, 'D', ma.getQPropAsInt("D"));
            LabelHelper.appendQProp(sbuf, 'R', ma.getQPropAsInt("R"));
            LabelHelper.appendQProp(sbuf, 'r', ma.getQPropAsInt("r"));
            LabelHelper.appendQProp(sbuf, 'H', ma.getQPropAsInt("H"));
            LabelHelper.appendQProp(sbuf, 'h', ma.getQPropAsInt("h"));
            LabelHelper.appendQProp(ma, sbuf, "u");
            appendQProp(sbuf, "rb", ma.getQPropAsInt("rb"));
            LabelHelper.appendQProp(sbuf, 's', ma.getQPropAsInt("s"));
            int queryArom = ma.getQueryAromaticity();
            if (queryArom != 0) {
                LabelHelper.appendQueryAromaticity(sbuf, queryArom);
            }
        }

        // Option bit 8 suppresses the charge.
        int charge = (opts & 8) == 0 ? ma.getCharge() : 0;

        int hcount = ma.getNonQueryImplicitHcount();
        int h = hcount;

        boolean explhvis = true;
        // Bit 4 folds explicit hydrogens into the shown count and marks them as not drawn
        // separately.
        if ((opts & 4) != 0) {
            h += ma.getExplicitHcount();
            explhvis = false;
        }

        // hydrogen direction: 0 right, 1 left, 2 above, 3 below
        int hdir = AtomLabelDirection.getPreferredLabelDir0(ma, preTransform, h, explhvis);
        // Several hydrogens above a charged atom are moved below instead.
        if (hdir == 2 && charge != 0 && hcount > 1) {
            hdir = 3;
        }

        // An atom with number 0 gets only its query properties and charge, never a symbol.
        if (atno == 0) {
            if (charge != 0) {
                appendCharge(ma, sbuf, charge);
            }
            return;
        }

        // cases where vertical placement are necessary
        if (hdir != 1) {
            if (hydrit && (h != 0) && (hdir == 2)) { // hydrogens placed above the symbol
                sbuf.append('\t');
                AtomSymbol.appendImplH(sbuf, h);
                sbuf.append('\n');
            }
            sbuf.append(isotope);
            sbuf.append(sa);
            if (hydrit && (h != 0) && hdir == 0) { // hydrogens placed right of the symbol
                AtomSymbol.appendImplH(sbuf, h);
            }

            if (charge != 0) {
                appendCharge(ma, sbuf, charge);
            }

            if (hydrit && (h != 0) && hdir == 3) {
                // hydrogens placed below the symbol
                sbuf.append('\n');
                sbuf.append('\t');
                AtomSymbol.appendImplH(sbuf, h);
            }
        } else { // hydrogens placed left of the symbol
            // With hydrogens on the left the order is reversed: charge, then H, then isotope and
            // symbol.
            if (charge != 0) {
                appendCharge(ma, sbuf, charge);
            }

            if (hydrit && h != 0) {
                AtomSymbol.appendImplH(sbuf, h);
            }

            sbuf.append(isotope);
            sbuf.append(sa);
        }
    }

    /**
     *  Adds query property to the string buffer if the query value is
     *  not empty.
     *
     *@param  s   The string buffer to which query property is appended.
     *@param  ss  The symbol of the query property.
     *@param  x   The query value.
     */
    private static boolean appendQProp(StringBuffer s, String ss, int x) {
        // 256 writes only the name, 257 writes "+", 255 writes "-", and -2 writes a '*'. Any other
        // negative value writes nothing and returns false.
        if (x >= 0) {
            s.append(ss);
            if (x == 256) {
            } else {
                s.append(x == 257 ? "+" : (x == 255 ? "-" : String.valueOf(x)));
            }
            return true;
        } else if (x == -2) {
            s.append(ss + '*');
            return true;
        }
        return false;
    }

    /**
     * appendImplH
     *
     * @param sbuf StringBuffer
     * @param h int
     * <p>Appends H or H_{n} to sbuf</p>
     */
    private static void appendImplH(StringBuffer sbuf, int h) {
        // For example, 1 gives "H" and 3 gives "H_{3}".
        sbuf.append('H');
        if (h > 1) {
            sbuf.append("_{");
            sbuf.append(h);
            sbuf.append('}');
        }
    }

    /**
     *  Methods generates the chirality symbols for the atom. If appropriate, the
     *  method adds the "H" to the end of the stringbuffer.
     *
     *@param  sb     The stringbuffer that should contain the chirality symbols.
     *@param  nb     The number of bonds of the atom
     *@param  flags  The atom flags
     *@return        True if the chirality symbols contain the "H".
     */
    private final static boolean addChiSyms(StringBuffer sb, int nb, int flags, int atno) {
        boolean ihaw = false; // implicit H added where appropriate

        // Only the low 3 bits of the flags are read. A value of 2 in the low two bits doubles the
        // '@', and bit 4 adds '?'. For example, 6 gives "@@?" and 3 gives "@".
        int par = flags & 7;
        if (par > 0) {
            sb.append("@");

            if ((par & 3) == 2) {
                sb.append("@");
            }
            if ((par & 4) == 4) {
                sb.append("?");
            }
            // add the implicit H to the end of the string
            if (nb == 3 && atno != 7 && atno != 15 &&
                atno != 16) {
                sb.append("H");
                ihaw = true;
            }
        }

        return ihaw;
    }

    /**
     * Appends the charge to the end of the atom label.
     * @param ma MolAtom
     * @param sbuf StringBuffer
     * @param charge int
     */
    private static void appendCharge(MolAtom ma, StringBuffer sbuf, int charge) {
        boolean pos = charge > 0;
        // Only -1 uses the dash character. For example, -1 gives "^{–}", -2 gives "^{2-}" and +1
        // gives "^{+}".
        char sign = pos ? '+' : charge == -1 ? NEGATIVE_CHARGE_CHAR : '-';
        int abscharge = pos ? charge : -charge;
        if (ma.getAtno() != 137) { // atom number 137 gets no superscript braces
            sbuf.append("^{");
        }
        if (abscharge <= 1) {
            sbuf.append(sign);
        } else {
            sbuf.append(abscharge);
            sbuf.append(sign);
        }
        if (ma.getAtno() != 137) {
            sbuf.append('}');
        }
    }

    /**
     * A null argument throws from trim().
     */
    public static boolean isGenericAtom(String s) {
        String key = s.trim();
        return GENERIC_HASH.containsKey(key);
    }

    public final static int[] getGenericAtomAsList(String s) {
        String key = s.trim();
        return GENERIC_HASH_ATOMLIST.get(key);
    }

}
