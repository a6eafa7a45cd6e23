/*
 * Bond helpers for the editor. indexOf looks a bond up in the molecule's graph union while holding
 * the molecule's lock. setBondFlags changes a bond by replacing it with a new bond between the
 * same atoms in the molecule and, if it was selected, in the selection, then adjusts aromatic
 * bonds at a nitrogen end and fires a change event.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class BondUtil {

    public static final int indexOf(MolBond bond, EditorContext context) {
        Molecule m = context.getContainedMolecule();
        synchronized (m.getLock()) {
            MoleculeGraph umol = m.getGraphUnion();
            return umol.indexOf(bond);
        }
    }

    /**
     * Callers must continue with the returned bond, because oldb is removed from the molecule and
     * from the selection.
     */
    public static MolBond setBondFlags(MolBond oldb, int flags, EditorContext context) {
        MolAtom a1 = oldb.getAtom1();
        MolAtom a2 = oldb.getAtom2();
        MolBond b = new MolBond(a1, a2, flags);
        Molecule mol = context.getContainedMolecule();

        mol.removeBond(oldb);
        mol.add(b);
        SelectionMolecule sel = (SelectionMolecule) context.getSelection().getMainMoleculeGraph();
        if (sel.contains(oldb)) {
            sel.removeBond(oldb);
            sel.add(b);
        }
        // When both ends are nitrogen only a1 is processed, since the else branch is then skipped.
        if (b.getType() == 4) { //Aromatic
            if (a1.getAtno() == 7) { //Nitrogen
                fixAromaticBondsOfNitrogen(a1);
            } else if (a2.getAtno() == 7) {
                fixAromaticBondsOfNitrogen(a2);
            }
        }
        context.getEditor().fireMoleculeChanged("SketchEvent-BondChanged");
        return b;
    }

    public static void fixAromaticBondsOfNitrogen(MolAtom nitrogenAtom) {
        if (nitrogenAtom.getAtno() != 7) {
            return;
        }
        List<MolBond> aromaticBonds = Arrays
                .asList(nitrogenAtom.getBondArray())
                .stream()
                .filter(bond -> bond.getType() == 4)
                .collect(Collectors.toList());
        // Each aromatic bond of the nitrogen is first set to the DOUBLE ordinal, and only after
        // all of them have been switched does a second pass set each back to 4.
        aromaticBonds.forEach(bond -> bond.setType(BondType.DOUBLE.ordinal()));
        aromaticBonds.forEach(bond -> bond.setType(4));
    }
}
