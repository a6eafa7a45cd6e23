/*
 * Adds an atom of the given element across a double bond, turning it into a three-membered ring.
 * Once later passes allow it, the suffix connects through the parent instead, where a neutral
 * nitrogen receives a single-bonded oxygen with charges of +1 on nitrogen and −1 on oxygen.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Oxide-like suffix bridging a double bond or attaching to a nitrogen.
 */
public class OxideSuffix extends ModifierSuffix {

    private final int atno;

    public OxideSuffix(String name,String value, int atno, LocantList locant, int mul) {
        super(name, value, locant, mul);
        this.atno = atno;
    }

    @Override
    public int priority() {
        return 10;
    }


    @Override
    public boolean apply(Str parent, int pass) {

        // With two locants and multiplicity one, the result rests only on whether a double bond
        // joins them; this case never reaches the pass checks.
        if (locant.size() == 2 && multiplicity == 1) {
            MolAtom[] roots = parent.getAtoms(locant);
            MolBond bond = roots[0].getBondTo(roots[1]);
            if (bond != null && bond.getType() == 2) {
                oxide(bond, parent.getParentMol(), atno);
                return true;
            } else {
                return false;
            }
        } else if (!locant.hasLocant()) {
            MolBond bond = parent.getSingleDoubleBondParent();
            if (bond != null) {
                oxide(bond, parent.getParentMol(), atno);
                return true;
            }
        }

        // Pass 0 applies only the bridging; pass 1 also connects elements other than oxygen, and
        // from pass 2 oxygen connects too.
        if (pass < 1)
            return false;


        if (pass < 2 && atno == 8) {
            return false;
        }

        parent.connect(this);
        return true;
    }

    private void oxide(MolBond b, Molecule m, int atno) {
        // The former double bond becomes single, so with the two new bonds the three atoms form a
        // ring.
        b.setType(1);
        MolAtom oxygen = new MolAtom(atno);
        m.add(oxygen);
        m.add(new MolBond(b.getAtom1(), oxygen));
        m.add(new MolBond(b.getAtom2(), oxygen));
    }

    @Override
    public void connect(Str parent, MolAtom connectionPoint) {
        if (connectionPoint.getAtno() == 7 //Nitrogen-oxide
                && connectionPoint.getValence() <= 3
                && connectionPoint.getCharge() == 0) {
            Molecule mol = parent.getParentMol();
            MolAtom oxygen = new MolAtom(8);
            mol.add(oxygen);

            MolBond bond = new MolBond(connectionPoint, oxygen, 1);
            mol.add(bond);
            oxygen.setCharge(-1);
            connectionPoint.setCharge(1);
        } else {
            super.connect(parent, connectionPoint);
        }
    }


}
