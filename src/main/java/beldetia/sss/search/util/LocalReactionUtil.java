/*
 * Checks whether every atom of every reactant and product in a reaction has a nonzero atom map,
 * stopping at the first unmapped atom.
 */
package beldetia.sss.search.util;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

public class LocalReactionUtil {

    /**
     * Reactants are checked before products; a reaction with no components on either side returns
     * true.
     */
    public static boolean areAllComponentsFullyMapped(RxnMolecule rxn) {
        Molecule reactants[] = getStructures(rxn, RxnMolecule.REACTANTS, 4);
        for (int i = 0; i < reactants.length; i++) {
            if (!isFullyMapped(reactants[i])) {
                return false;
            }
        }
        Molecule products[] = getStructures(rxn, RxnMolecule.PRODUCTS, 5);
        for (int i = 0; i < products.length; i++) {
            if (!isFullyMapped(products[i])) {
                return false;
            }
        }
        return true;
    }

    static Molecule[] getStructures(RxnMolecule rxn, int type, int flags) {
        int size = rxn.getComponentCount(type);
        Molecule res[] = new Molecule[size];
        for (int i = 0; i < size; i++) {
            // The array length comes from the count for type, but each entry is fetched by passing
            // flags and the index.
            res[i] = rxn.getComponent(flags, i);
        }
        return res;
    }

//============================= ATOM MAPPINGS ==================================
    public static boolean isFullyMapped(Molecule mol) {
        // An atom map of 0 counts as unmapped; a molecule with no atoms returns true.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).getAtomMap() == 0) {
                return false;
            }
        }
        return true;
    }
}
