/*
 * Builds a spiro ring molecule from a ring numbering, using one ring element throughout or two
 * elements in alternation. toSmiles writes a CXSMILES string whose atom labels are the locants. A
 * two-number numbering becomes two rings sharing one atom; a longer one is first repaired for lost
 * superscripts and then written run by run with RingUtil. createParentMolecule imports that string
 * and resets each atom's valence property.
 */
package beldetia.naming.n2s.parser;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.RingNumber;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Spiro system built from a ring numbering and one or two alternating
 * ring atom types.
 */
public class MonoCyclicSpiroSytem extends Str {
    protected LocantList numbering;
    /**
     * Atomic numbers; atom2 is −1 when a single element fills the ring.
     */
    protected int atom;
    protected int atom2 = -1;

    public MonoCyclicSpiroSytem(LocantList numbering, int atom) {
        this(numbering, atom, -1);
    }

    public MonoCyclicSpiroSytem(LocantList numbering, int atom, int atom2) {
        name = "spiro";
        this.numbering = numbering;
        this.atom = atom;
        this.atom2 = atom2;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    public LocantList getNumbering() {
        return numbering;
    }

    public int getAtom2() {
        return atom2;
    }

    protected String printValue() {
        String atom2 = this.atom2 == -1 ? "" : " " + this.atom2;
        return '"' + numbering.toString() + " " + atom + atom2 + '"';
    }

    @Override
    public Molecule createParentMolecule() {
        try {
            // The cxsmiles format is needed so that the |$...$| block sets the atom labels.
            Molecule res = MolImporter.importMol(toSmiles(), "cxsmiles");
            for (MolAtom a : res.getAtomArray()) {
                a.setValenceProp(-1);
            }
            return res;
        } catch (MolFormatException e) {
            throw new N2SRuntimeException.UnexpectedFailure(e); //Should never happen
        }
    }

    protected String toSmiles() {
        String smiles = "";

        String atom = PeriodicSystem.getSymbol(this.atom);
        // Two-letter symbols need brackets, and brackets turn off implicit hydrogens, so standard
        // valence minus two hydrogens are written, one bond for each of the two ring neighbours
        // counted by the ring.
        if (atom.length() == 2) {
            // Two-letter symbols are written in brackets with explicit hydrogens.
            int valence = Chem.standardValence(this.atom) - 2;
            // For example, a standard valence of 4 gives two written hydrogens.
            atom = "[" + atom + "H" + valence + "]";
        }

        // Stays null when there is no second element, which selects the single-element branches
        // below.
        String atom2 = this.atom2 == -1 ? null : PeriodicSystem.getSymbol(this.atom2);
        if (atom2 != null && atom2.length() == 2) {
            int valence = Chem.standardValence(this.atom2) - 2;
            atom2 = "[" + atom2 + "H" + valence + "]";
        }

        // A numbering with fewer than two numbers leaves the string empty.
        if (numbering.size() == 2) {
            smiles = getSimpleRing(numbering, atom, atom2);
        } else if (numbering.size() > 2) {
            smiles = getComplexRing(numbering, atom, atom2);
        }

        return smiles;
    }


    /**
     * Writes two rings sharing one atom, with the smaller number first; the last atom of the first
     * run carries both ring-closure digits. For example, 5,4 with carbon becomes C1CCCC12CCCCC2:
     * rings of 5 and 6 atoms, 10 atoms in all, with the shared atom labelled 5.
     */
    private String getSimpleRing(LocantList numbering, String atom, String atom2) {
        int num1 = numbering.getLocant(0).getValue();
        int num2 = numbering.getLocant(1).getValue();

        if (num1 > num2) {
            int tmp = num1;
            num1 = num2;
            num2 = tmp;
        }

        String chain = atom + "1";
        if (atom2 == null) {

            for (int i = 0; i < num1; i++) {
                chain += atom;
            }
            chain += "12";
            for (int i = 0; i < num2; i++) {
                chain += atom;
            }
            chain += "2";
        } else {
            for (int i = 0; i < num1; i++) {
                // Odd locants receive atom and even ones receive atom2, starting with atom at
                // locant 1; the (num1 + i) test in the second loop keeps the same parity across
                // the shared atom.
                chain += (i % 2 == 0 ? atom2 : atom);
            }
            chain += "12";
            for (int i = 0; i < num2; i++) {
                chain += ((num1 + i) % 2 == 0) ? atom2 : atom;
            }
            chain += "2";
        }

        chain += " |$";

        // The labels number the atoms 1 to num1 + num2 + 1 in the order they are written.
        for (int i = 1; i <= num1 + num2 + 1; i++) {
            if (i > 1)
                chain += ";";
            chain += i;
        }

        chain += "$|";
        return chain;
    }


    /**
     * Repairs superscripts, lets a build method write the SMILES while recording each written
     * atom's locant in atomnumbers, then emits those locants as labels in the same order.
     */
    private String getComplexRing(LocantList numbering, String atom, String atom2) {
        IntVector atomnumbers = new IntVector();

        String retVal;
        numbering = fixSuperscripts(numbering);

        if (atom2 != null) {
            retVal = build(numbering, atom, atom2, atomnumbers);
        } else {
            retVal = build(numbering, atom, atomnumbers);
        }

        retVal += " |$";

        for (int i = 0; i < atomnumbers.size(); i++) {
            if (i > 0)
                retVal += ";";
            retVal += atomnumbers.get(i);
        }


        retVal += "$|";
        return retVal;
    }

    private String build(LocantList numbering, String atom, IntVector atomnumbers) {
        StringBuffer retVal = new StringBuffer();

        // locant is the last locant written, tmploc is the atom the next plain run attaches to,
        // and ringIndex counts the appendBridge calls.
        int locant = 0;
        int tmploc = 0;
        int ringIndex = 0;

        for (int i = 0; i < numbering.size(); i++) {
            RingNumber ringnum = (RingNumber) numbering.getLocant(i);
            // A number without a superscript is a plain run of value + 1 atoms with consecutive
            // locants, so 3 writes four atoms; realign first branches off the earlier output so
            // the run continues from atom tmploc.
            if (ringnum.getFirst() == 0) {
                realign(retVal, tmploc);
                for (int j = 0; j <= ringnum.getValue(); j++) {
                    locant++;
                    RingUtil.appendAtom(retVal, atomnumbers, atom, locant);
                }
                tmploc = locant;
            } else {
                int first = ringnum.getFirst();
                int value = ringnum.getValue();
                ringIndex++;
                RingUtil.appendBridge(retVal, atomnumbers, tmploc, first, value, ringIndex, atom, ++locant);
                locant += (ringnum.getValue() - 1);
                tmploc = ringnum.getFirst();
            }
        }
        // The final call passes 1 and one past the first number (5 for a leading 4), with length 0
        // and a fresh ring index.
        RingUtil.appendBridge(retVal, atomnumbers, 1, numbering.getLocant(0).getValue() + 1, 0, ++ringIndex, atom, 0);

        return retVal.toString();

    }

    private String build(LocantList numbering, String atom1, String atom2, IntVector atomnumbers) {
        StringBuffer retVal = new StringBuffer();

        int locant = 0;
        int tmploc = 0;
        int shift = 0;
        int sh = 0;
        int ringIndex = 0;
        // Index 0 is atom2, so alternation in plain runs starts with atom2; sh counts only atoms
        // written in plain runs, and its parity is passed to bridges.
        String atoms[] = {atom2, atom1};

        for (int i = 0; i < numbering.size(); i++) {
            RingNumber ringnum = (RingNumber) numbering.getLocant(i);
            if (ringnum.getFirst() == 0) {
                realign(retVal, tmploc);
                for (int j = 0; j <= ringnum.getValue(); j++) {
                    RingUtil.appendAtom(retVal, atomnumbers, atoms[sh++ % 2], ++locant);
                }
                tmploc = locant;
            } else {
                int first = ringnum.getFirst();
                int value = ringnum.getValue();
                ringIndex++;
                RingUtil.appendBridge(retVal, atomnumbers, tmploc, first, value, ringIndex, atoms, ++locant, sh % 2);
                locant += (ringnum.getValue() - 1);
                tmploc = ringnum.getFirst();
            }
        }
        // The prefix length is counted in characters (first number + 1); shift is 1 when atom1
        // first appears after atom2 in it, and it is passed as the parity of the closing call.
        String tmp = retVal.substring(0, (numbering.getLocant(0).getValue() + 1));
        shift = (tmp.indexOf(atom1) > tmp.indexOf(atom2)) ? 1 : 0;
        RingUtil.appendBridge(retVal, atomnumbers, 1, numbering.getLocant(0).getValue() + 1, 0, ++ringIndex, atoms, 0, shift);

        return retVal.toString();
    }

    private void realign(StringBuffer strbuff, int atomnumber) {
        // Wraps everything written after that atom's position in parentheses, making it a branch
        // so the next atoms bond to that atom; nothing changes when the atom is the last character
        // or the found position is 0 or below.
        int pos = UtilLegacy.getLastIndexOfElement(strbuff.toString(), atomnumber);
        if (pos < strbuff.length() - 1 && pos > 0) {
            strbuff.insert(pos + 1, '(').append(')');
        }

    }

    private static final int lowestSuspiciousValue = 13; // values from here on may be a number with its superscript run together

    /**
     * Fixes a ring numbering whose superscripts were lost or run together
     * with the numbers.
     *
     * @param numbering The ring numbering to fix.
     * @return The fixed numbering.
     */
    private static LocantList fixSuperscripts(LocantList numbering) {
        // Counts superscripted numbers, and plain numbers of 13 or more that may hide a
        // superscript.
        int nbSuperscripts = 0;
        int nbCandidates = 0;
        for (Locant locant : numbering.getLocantsList()) {
            RingNumber ringNumber = (RingNumber) locant;
            if (ringNumber.getFirst() > 0) {
                nbSuperscripts++;
            } else if (ringNumber.getValue() >= lowestSuspiciousValue) {
                nbCandidates++;
            }
        }
        // A numbering that is at least half superscripted, such as two of four, is accepted as
        // written.
        if (nbSuperscripts * 2 >= numbering.size()) {
            return numbering; // Normal case
        }

        // Superscripts and candidates together make up half of the numbering.
        if ((nbSuperscripts + nbCandidates) * 2 == numbering.size()) {
            // For example, four numbers with one superscripted and one plain 15 give (1 + 1) × 2 =
            // 4, so the 15 is split.
            return addSuperscripts(numbering);
        }

        // With neither kind present, only a four-number list can be completed; anything else falls
        // through to the exception.
        if (nbSuperscripts == 0 && nbCandidates == 0) {
            if (fixMissingExponents(numbering)) {
                return numbering;
            }
        }

        throw new RuntimeException("Invalid spiro locants: " + numbering);
    }

    /**
     * Fills in the missing superscripts of a numbering of four locants.
     *
     * @param numbering The ring numbering to fix.
     * @return Whether it succeeded or not.
     */
    private static boolean fixMissingExponents(LocantList numbering) {
        if (numbering.size() != 4)
            return false;
        RingNumber third = (RingNumber) numbering.getLocant(2);
        if (third.getFirst() > 0) {
            return false;
        }
        RingNumber first = (RingNumber) numbering.getLocant(0);
        RingNumber second = (RingNumber) numbering.getLocant(1);
        RingNumber fourth = (RingNumber) numbering.getLocant(3);
        // The list is changed in place: the third number gets first + second + 2 and the fourth
        // gets first + 1, so 4,5,3,2 receives superscripts 11 and 5.
        third.setFirst(first.getValue() + second.getValue() + 2);
        fourth.setFirst(first.getValue() + 1);
        return true;
    }


    private static LocantList addSuperscripts(LocantList numbering) {
        for (int i = 0; i < numbering.size(); i++) {
            RingNumber ringNumber = (RingNumber) numbering.getLocant(i);
            int value = ringNumber.getValue();
            if (value >= lowestSuspiciousValue) {
                // First digit is the value, the rest is the superscript.
                String representation = Integer.toString(value);
                // For example, 15 becomes 1 with superscript 5, and 112 becomes 1 with superscript
                // 12; the list is changed in place and returned.
                ringNumber.setValue(Integer.parseInt(representation.substring(0, 1)));
                ringNumber.setFirst(Integer.parseInt(representation.substring(1)));
            }
        }
        return numbering;
    }


}
