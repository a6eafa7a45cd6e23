/*
 * Builds the parent of an ether-style name. That parent is either a lone chalcogen atom of the
 * stored atomic number or, once setEther supplies a structure, that structure's molecule. generate
 * requires substituents. For the lone-atom form, it first moves each substituent's locant in the
 * parent into its own leading locants. connectToParent then pairs substituents with the parent's
 * chalcogens when their counts match. etherStructure decides which form is used; clone copies it,
 * and setEther resets atno to -1.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class EtherStr extends Str {
    private int atno;

    public EtherStr(String name, int atno) {
        super(name);
        this.atno = atno;
    }

    @Override
    public EtherStr clone() {
        EtherStr res = (EtherStr)super.clone();
        if (etherStructure != null) {
            res.etherStructure = etherStructure.clone();
        }
        return res;
    }

    @Override
    public MolAtom getAtomInCore(Locant l) {
        if (etherStructure != null) {
            return etherStructure.getAtomInCore(l);
        } else {
            return null;
        }
    }

    @Override
    public Molecule createParentMolecule() {
        if (etherStructure != null) {
            return etherStructure.getMol();
        } else {
            Molecule res = Util.newMolecule();
            MolAtom o = new MolAtom(atno);
            setLocant(o, "ESTERIFIED");
            res.add(o);

            // With the expectGroup option and exactly one substituent of multiplicity 1, an atom
            // of atomic number 138 with R-group attachment order 1 is bonded to the central atom.
            // That atom's locant then becomes "def".
            if (NameToStructure.getOptions().expectGroup &&
                    substituents.size() == 1 &&
                    substituents.get(0).multiplicity == 1) {
                // attachment point atom for the expected group
                MolAtom attach = new MolAtom(138);
                attach.setRgroupAttachmentPointOrder(1);
                res.add(attach);
                res.add(new MolBond(o, attach));
                setLocant(o, "def");
            }

            return res;
        }
    }

    @Override
    public boolean canSubstitute(MolAtom a, boolean prospective) {
        return true;
    }

    @Override
    public void connectToParent(Str parent) {
        MolAtom[] os = parent.getAllChalcogens(atno);
        // Example: two substituents and two chalcogens pair in order, the first substituent with
        // the first atom. Any count mismatch falls back to the inherited connection.
        if (os.length == substituents.size()) {
            int n = 0;
            for (Str sub: substituents) {
                MolAtom connection = os[n++];
                parent.connect(sub, connection);
            }
        } else {
            super.connectToParent(parent);
        }
    }

    @Override
    public void generate() {
        if (substituents == null) {
            throw new RuntimeException("Unsubstituted ether");
        }

        if (etherStructure == null) {
            moveLocantsToSubs();
        }
        super.generate();
    }

    private void moveLocantsToSubs() {
        for (Str s: substituents) {
            // A locant is moved only when the substituent has no leading locants yet and
            // addLocantsBefore accepts it. Only then is locantInParent cleared.
            if (s.locantInParent != null &&
                    s.locantsBefore.size() == 0 &&
                    s.addLocantsBefore(s.locantInParent)) {
                s.locantInParent = null;
            }
        }
    }

    Str etherStructure = null;
    public void setEther(Str s) {
        etherStructure = s;
        // After the structure is stored, each atom of the parent molecule that isOH accepts for
        // oxygen gets an "ester" locant.
        atno = -1;
        for (MolAtom a: getParentMol().getAtomArray()) {
            if (isOH(a, 8)) {
                addLocant(a, "ester");
            }
        }
    }

    @Override
    protected MolAtom duplicateEsterConnection(MolAtom ester1) {
        return null;
    }

    @Override
    public boolean isSimpleEther() {
        return etherStructure == null;
    }
}
