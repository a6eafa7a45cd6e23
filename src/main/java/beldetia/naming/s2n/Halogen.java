package beldetia.naming.s2n;

import beldetia.struc.MolAtom;

/**
 * A halogen atom on a parent: only named as a prefix (fluoro, chloro, bromo, iodo, astato), never
 * as a suffix or a parent (P-61.3.1).
 */
class Halogen extends CharacteristicGroup {

    Halogen(MolAtom root, MolAtom atom) {
        super(root);
        this.radical = atom;
        // The root bond is recorded only when a root is given and is bonded to the atom.
        if (root != null && root.getBondTo(atom) != null) {
            setRootBond(root.getBondTo(atom));
        }
        // A halogen is always cited as a prefix.
        asPrefix = true;
        switch (atom.getAtno()) {
            case Element.F:
                prefixName = "fluoro";
                break;
            case Element.Cl:
                prefixName = "chloro";
                break;
            case Element.Br:
                prefixName = "bromo";
                break;
            case Element.I:
                prefixName = "iodo";
                break;
            // Any element not listed above is named astato.
            default:
                prefixName = "astato";
                break;
        }
    }

    @Override
    int suffixJuniority() {
        return -1;
    }

    @Override
    int parentSeniority() {
        return Integer.MAX_VALUE;
    }
}
