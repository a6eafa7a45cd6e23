package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Compares structures with the differ that fits their class: reactions with the reaction differ,
 * R-group molecules with the R-group differ, molecules with the molecule differ and other
 * molecule graphs with the graph differ. All of them share the given atom, bond and S-group
 * differs.
 */
public class StructureDiffer implements Differ {

    /**
     * Which class decides the differ when the two structures are of different classes.
     */
    public enum ComparisonDirection {
        /** The more derived class of the two: a reaction against a molecule is compared as a reaction. */
        CHILD_CLASS,
        /** The class both belong to: a reaction against a molecule is compared as a molecule. */
        SAME_CLASS
    }

    private final ComparisonDirection direction;
    private final MoleculeGraphDiffer mg;
    private final MoleculeDiffer mol;
    private final RgMoleculeDiffer rg;
    private final RxnMoleculeDiffer rxn;

    StructureDiffer(AtomDiffer atom, BondDiffer bond, SgroupDiffer sg, ComparisonDirection direction) {
        this(atom, bond, sg, direction, new MoleculeGraphDiffer(), new MoleculeDiffer(),
                new RgMoleculeDiffer(), new RxnMoleculeDiffer(), new MDocumentDiffer());
    }

    StructureDiffer(AtomDiffer atom, BondDiffer bond, SgroupDiffer sg, ComparisonDirection direction,
            MoleculeGraphDiffer mg, MoleculeDiffer mol, RgMoleculeDiffer rg, RxnMoleculeDiffer rxn,
            MDocumentDiffer doc) {
        this.direction = direction;
        this.mg = mg;
        this.mol = mol;
        this.rg = rg;
        this.rxn = rxn;
        // All four differs receive the same atom, bond, S-group and document differs, whichever
        // one differFor picks.
        for (MoleculeGraphDiffer d : new MoleculeGraphDiffer[] {mg, mol, rg, rxn}) {
            d.setAtomDiffer(atom);
            d.setBondDiffer(bond);
            d.setSgroupDiffer(sg);
            d.setMDocumentDiffer(doc);
        }
    }

    /**
     * 0 for a plain graph, 1 for a molecule, 2 for an R-group molecule, 3 for a reaction.
     */
    private static int level(MoleculeGraph m) {
        // Reactions and R-group molecules are tested before Molecule so that, as molecules, they
        // are not ranked 1.
        return m instanceof RxnMolecule ? 3 : m instanceof RgMolecule ? 2 : m instanceof Molecule ? 1 : 0;
    }

    private MoleculeGraphDiffer differFor(MoleculeGraph mg1, MoleculeGraph mg2) {
        // A null structure counts as a plain graph, level 0.
        int l1 = mg1 == null ? 0 : level(mg1);
        int l2 = mg2 == null ? 0 : level(mg2);
        // R-group molecules and reactions are both molecules, neither is the other's child
        int common = l1 == l2 ? l1 : Math.min(Math.min(l1, l2), 1);
        // A reaction (3) against an R-group molecule (2) uses the reaction differ with CHILD_CLASS
        // and the molecule differ (1) with SAME_CLASS. A molecule against a plain graph uses the
        // graph differ with SAME_CLASS.
        int l = direction == ComparisonDirection.CHILD_CLASS ? Math.max(l1, l2) : common;
        switch (l) {
        case 3:
            return rxn;
        case 2:
            return rg;
        case 1:
            return mol;
        default:
            return mg;
        }
    }

    @Override
    public Collection<DifferenceObject> diff(MoleculeGraph mg1, MoleculeGraph mg2) {
        // The collection holds at most one difference because it is built from diffStopFirst.
        // Equal structures give null, not an empty collection.
        DifferenceObject d = diffStopFirst(mg1, mg2);
        if (d == null) {
            return null;
        }
        Collection<DifferenceObject> result = new ArrayList<DifferenceObject>();
        result.add(d);
        return result;
    }

    @Override
    public DifferenceObject diffStopFirst(MoleculeGraph mg1, MoleculeGraph mg2) {
        return differFor(mg1, mg2).diffStopFirst(mg1, mg2);
    }

    @Override
    public boolean equals(MoleculeGraph mg1, MoleculeGraph mg2) {
        return diffStopFirst(mg1, mg2) == null;
    }
}
