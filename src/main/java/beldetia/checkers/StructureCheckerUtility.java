package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic functionality for structure checkers.
 *
 */
@PublicAPI
public class StructureCheckerUtility {

    /**
     * @param atom molecule atom
     * @return <code>false</code> for the atom numbers 130, 137 and 138, <code>true</code> otherwise
     */
    public static boolean isRealAtom(MolAtom atom) {
        boolean result = true;
        // Only 130, 137 and 138 count as not real; every other atom number, including the other
        // special ones, is treated as real.
        switch (atom.getAtno()) {
        case 130:
        case 137:
        case 138:
            result = false;
            break;
        }
        return result;
    }

    /**
     * @param atom molecule atom
     * @return <code>true</code> for the special atom numbers 130, 131 and 133 to 138
     */
    public static boolean isSpecialAtom(MolAtom atom) {
        boolean result = false;
        switch (atom.getAtno()) {
        case 130:
        case 131:
        case 133:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
            result = true;
            break;
        }
        return result;
    }

    /**
     * @return the list of components in a molecule. If the input molecule itself is a component
     *         (i.e. not a multi-component molecule nor a reaction or reaction component), the
     *         returned list will contain only one element.
     *         The method is similar to R-group expansion, where all templates and members have
     *         explicit records in the result. RxnMolecule itself is also included.
     */
    public static List<Molecule> getComponents(Molecule molecule) {
        List<Molecule> result = new ArrayList<Molecule>();
        getComponents(molecule, result);
        return result;
    }

    /**
     * The RgMolecule test comes first, so an RgMolecule is expanded through its R-groups even if
     * it also resolves to a reaction.
     */
    private static void getComponents(Molecule molecule, List<Molecule> result) {
        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
        if ((Object) molecule instanceof RgMolecule) {
            getComponents((RgMolecule) (Object) molecule, result);
        } else if (rxn != null) {
            getComponents(rxn, result);
        } else {
            result.add(molecule);
        }
    }

    /**
     * Order is reactants, products, then agents, each expanded recursively; the reaction itself is
     * appended after its parts.
     */
    private static void getComponents(RxnMolecule molecule, List<Molecule> result) {
        for (int i = 0; i < molecule.getReactantCount(); i++) {
            getComponents(molecule.getReactant(i), result);
        }
        for (int i = 0; i < molecule.getProductCount(); i++) {
            getComponents(molecule.getProduct(i), result);
        }
        for (int i = 0; i < molecule.getAgentCount(); i++) {
            getComponents(molecule.getAgent(i), result);
        }
        ((List) result).add(molecule);
    }

    /**
     * The root comes first, then members by group index and member index; the RgMolecule itself is
     * appended last.
     */
    private static void getComponents(RgMolecule molecule, List<Molecule> result) {
        getComponents(molecule.getRoot(), result);
        for (int i = 0; i < molecule.getRgroupCount(); i++) {
            for (int j = 0; j < molecule.getRgroupMemberCount(i); j++) {
                getComponents(molecule.getRgroupMember(i, j), result);
            }
        }
        ((List) result).add(molecule);
    }

}
