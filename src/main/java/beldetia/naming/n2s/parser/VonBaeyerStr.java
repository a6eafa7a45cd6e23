/*
 * Builds a bridged ring skeleton from von Baeyer bridge numbers. numbering holds the three main
 * bridge lengths followed by secondary bridges that carry attachment locants. atom gives the ring
 * element, and atom2, when set, gives a second element that alternates with it.
 * createParentMolecule calls toSmiles, which calls getComplexRing, which picks one of the two
 * buildSmiles variants; the result is CXSMILES whose atom labels number each ring atom, and any
 * runtime error raised while building it is wrapped as an invalid ring numbering.
 */
package beldetia.naming.n2s.parser;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.RingNumber;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class VonBaeyerStr extends Str {
    /**
     * Entries from index 3 onward are RingNumber bridges whose first and second values name the
     * two atoms they join.
     */
    protected LocantList numbering;
    /**
     * Atomic number of the ring element.
     */
    protected int atom;

    @Override
    public Molecule createParentMolecule() {
        try {
            Molecule res = MolImporter.importMol(this.toSmiles(), "cxsmiles");
            for (MolAtom a : res.getAtomArray()) {
                a.setValenceProp(-1);
            }
            return res;
        } catch (MolFormatException e) {
            throw new N2SRuntimeException.UnexpectedFailure(e);
        }
    }

    /**
     * -1 means a ring of one element only.
     */
    protected int atom2 = -1;
    /**
     * When true, the whole SMILES is lowercased.
     */
    protected boolean aromatic = false;

    public VonBaeyerStr(LocantList numbering, int atom, int atom2) {
        this.name = "VonBaeyer";
        this.numbering = fixFlatNumbering(numbering);
        this.atom = atom;
        this.atom2 = atom2;
    }

    /**
     * Starting at index 3, a run of three plain numbers is folded into one bridge: [3,2,1,1,2,5]
     * becomes [3,2,1,1(2,5)], a one-atom bridge joining atoms 2 and 5. The two consumed entries
     * are removed from the list.
     */
    private LocantList fixFlatNumbering(LocantList numbering) {
        for (int i = 3; i < numbering.size(); i++) {
            RingNumber locant = (RingNumber) numbering.getLocant(i);
            if (i + 2 < numbering.size() && isSimple(locant)) {
                RingNumber first = (RingNumber) numbering.getLocant(i + 1);
                RingNumber second = (RingNumber) numbering.getLocant(i + 2);
                if (isSimple(first) && isSimple(second)) {
                    locant.setFirst(first.getValue());
                    locant.setSecond(second.getValue());
                    numbering.removeLocant(i + 2);
                    numbering.removeLocant(i + 1);
                }
            }
        }
        return numbering;
    }

    private boolean isSimple(RingNumber locant) {
        return !locant.hasFirst() && !locant.hasSecond();
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    protected String printValue() {
        String atom2 = (this.atom2 == -1) ? "" : " " + this.atom2;
        return '\"' + numbering.toString() + " " + this.atom + atom2 + '\"';
    }

    private String toSmiles() {
        String smiles = getComplexRing();
        if (aromatic) {
            smiles = smiles.toLowerCase();
        }
        return smiles;
    }

    private String getComplexRing() {
         try {
            String retVal;
            // Here the field atom2 is passed as a1 and atom as a2.
            if (this.atom2 != -1) {
                retVal = buildSmiles(this.numbering, this.atom2, this.atom);
            } else {
                retVal = buildSmiles(this.numbering, this.atom);
            }
            return retVal;
        } catch (RuntimeException e) {
            throw new N2SRuntimeException("Invalid ring-numbering", e);
        }
    }

    /**
     * Trace for [2.2.1]: atom 1 opens ring 1, atoms 2 and 3 follow, atom 4 is the bridgehead,
     * atoms 5 and 6 come next, and ring 1 closes to atom 1. The third bridge then joins atom 1 and
     * atom 4 (i = 2 + 2) with one atom, which is numbered 7.
     */
    private String buildSmiles(LocantList numbering, int a) {
        String atom = PeriodicSystem.getSymbol(a);
        // Two-letter elements need brackets, with explicit H for standard valence minus 2 ring
        // bonds. For example, Si (valence 4) becomes [SiH2].
        if (atom.length() == 2) {
            int valence = Chem.standardValence(a) - 2;
            atom = '[' + atom + "H" + valence + ']';
        }
        StringBuffer retVal = new StringBuffer();
        StringBuffer numbers = new StringBuffer("|$");
        int locant = 0, ringIndex = 1;
        RingUtil.appendAtom(retVal, numbers, atom, ++locant);
        retVal.append(ringIndex);

        for (int i = 0; i < numbering.getLocant(0).getValue(); i++) {
            RingUtil.appendAtom(retVal, numbers, atom, ++locant);
        }
        RingUtil.appendAtom(retVal, numbers, atom, ++locant);
        for (int i = 0; i < numbering.getLocant(1).getValue(); i++) {
            RingUtil.appendAtom(retVal, numbers, atom, ++locant);
        }
        retVal.append(ringIndex);
        int i = numbering.getLocant(0).getValue() + 2, j = numbering.getLocant(2).getValue();
        RingUtil.appendBridge(retVal, numbers, 1,
			      i,
			      j,
			      ++ringIndex,
			      atom, ++locant);
        // One locant was already consumed by ++locant, so adding length minus 1 moves numbering
        // past the whole bridge.
        locant += (numbering.getLocant(2).getValue() - 1);
        // Each secondary bridge gets a fresh ring-closure index and continues the atom numbering.
        for (int i1 = 3; i1 < numbering.size(); i1++) {
            RingNumber ringnum = (RingNumber) numbering.getLocant(i1);
            int second = ringnum.getSecond(), first = ringnum.getFirst(),
                value = ringnum.getValue();
            RingUtil.appendBridge(retVal, numbers, second,
				  first,
				  value,
				  ++ringIndex,
				  atom, ++locant);
            locant += (ringnum.getValue() - 1);
        }
        // Drops the last character appended to the label block before it is closed with "$|".
        numbers.deleteCharAt(numbers.length() - 1);
        numbers.append("$|");
        return retVal.toString() + ' ' + numbers.toString();
    }

    /**
     * The array index is evaluated before ++locant, so an atom numbered n uses atoms[(n-1)%2]: odd
     * numbers get a1 and even numbers get a2.
     */
    private String buildSmiles(LocantList numbering, int a1, int a2) {
        String atom1 = PeriodicSystem.getSymbol(a1);
        String atom2 = PeriodicSystem.getSymbol(a2);
        StringBuffer retVal = new StringBuffer();
        StringBuffer numbers = new StringBuffer("|$");
        int locant = 0, shift = 1, ringIndex = 1;
        String[] atoms = new String[]{atom1, atom2};
        RingUtil.appendAtom(retVal, numbers, atoms[0], ++locant);
        retVal.append(ringIndex);

        for (int i = 0; i < numbering.getLocant(0).getValue(); i++) {
            RingUtil.appendAtom(retVal, numbers, atoms[locant % 2], ++locant);
        }
        RingUtil.appendAtom(retVal, numbers, atoms[locant % 2], ++locant);
        for (int i = 0; i < numbering.getLocant(1).getValue(); i++) {
            RingUtil.appendAtom(retVal, numbers, atoms[locant % 2], ++locant);
        }
        retVal.append(ringIndex);
        int i = numbering.getLocant(0).getValue() + 2, j = numbering.getLocant(2).getValue();

        RingUtil.appendBridge(retVal, numbers,1,
			      i,
			      j,
			      ++ringIndex,
			      atoms, ++locant, shift);
        locant += (numbering.getLocant(2).getValue() - 1);
        for (int i1 = 3; i1 < numbering.size(); i1++) {
            RingNumber ringnum = (RingNumber) numbering.getLocant(i1);
            String tmp = retVal.toString();
            // shift is 0 when a1's symbol occurs later in the SMILES built so far than a2's, and 1
            // otherwise; it is passed on to appendBridge.
            if (tmp.lastIndexOf(atom1) > tmp.lastIndexOf(atom2)) {
                shift = 0;
            } else {
                shift = 1;
            }
            int second = ringnum.getSecond(), first = ringnum.getFirst(),
                value = ringnum.getValue();
            RingUtil.appendBridge(retVal, numbers, second,
				  first,
				  value,
				  ++ringIndex,
				  atoms, ++locant, shift);
            locant += (ringnum.getValue() - 1);
        }
        numbers.deleteCharAt(numbers.length() - 1);
        numbers.append("$|");
        return retVal.toString() + ' ' + numbers.toString();
    }
}
