/*
 * Creates data sgroups from a DataSgroupState, on the current selection or on the whole molecule
 * when nothing is selected. The state's context name sets the granularity: one sgroup per atom,
 * one per bond (optionally only single or double bonds), one per fragment touched by the
 * selection, or a single sgroup over everything. Every sgroup is built by createSgroupForMol,
 * which fills it through modifyDataSgroup and inserts it into the sgroup hierarchy. Afterwards the
 * selection is cleared and the step is historized.
 */
package beldetia.marvin.sketch.command.sgroup.data;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.DataSgroupState;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Vector;

public class AttachDataCommand extends AbstractDataSgroupModifierCommand {

    private final String contextName;

    public AttachDataCommand(final DataSgroupState state) {
        super(state);
        contextName = state.getContextName();
    }

    @Override
    public void execute(final EditorContext context) {
        final Molecule mol = context.getContainedMolecule();
        final MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        MoleculeGraph molecule;
        // An empty selection is replaced by a SelectionMolecule holding the whole contained
        // molecule, so every mode works on a single graph.
        if (sel.getAtomCount() == 0) {
            molecule = new SelectionMolecule();
            molecule.fuse(mol, false);
        } else {
            molecule = sel;
        }

        if (contextName.equalsIgnoreCase("Atom")) {
            final MolAtom[] atoms = molecule.getAtomArray();
            // Atoms come from a snapshot array, so removing each one from the working graph after
            // its sgroup is made does not disturb the loop.
            for (final MolAtom atom : atoms) {
                final MoleculeGraph selection = new SelectionMolecule();
                selection.add(atom);
                createSgroupForMol(selection, context);
                molecule.removeAtom(atom);
            }

        } else if (contextName.equalsIgnoreCase("Single Bond")) {
            createSgroupForBonds(molecule, true, 1, context);

        } else if (contextName.equalsIgnoreCase("Double Bond")) {
            createSgroupForBonds(molecule, true, 2, context);

        } else if (contextName.equalsIgnoreCase("Bond")) {
            createSgroupForBonds(molecule, false, -1, context);

        } else if (contextName.equalsIgnoreCase("Fragment")) {
            // Fragment mode widens the selection to whole fragments: each molecule fragment that
            // contains the first atom of any selected fragment is added with all of its atoms and
            // bonds.
            final SelectionMolecule increasedSelection = new SelectionMolecule();
            final MoleculeGraph[] molfrags = getFragsKeepingMulticenter(mol);
            MoleculeGraph[] selfrags = getFragsKeepingMulticenter(molecule);
            for (final MoleculeGraph molfrag : molfrags) {
                for (final MoleculeGraph selfrag : selfrags) {
                    final MolAtom[] selFragAtoms = selfrag.getAtomArray();
                    if ((selFragAtoms.length > 0)
                            && molfrag.contains(selFragAtoms[0])) {
                        final MolAtom[] atoms = molfrag.getAtomArray();
                        final MolBond[] bonds = molfrag.getBondArray();
                        for (final MolAtom atom : atoms) {
                            increasedSelection.add(atom);
                        }
                        for (final MolBond bond : bonds) {
                            increasedSelection.add(bond);
                        }
                    }
                }
            }
            // The widened selection is split into fragments again, and each fragment gets its own
            // data sgroup over a copy of its graph.
            selfrags = getFragsKeepingMulticenter(increasedSelection);
            for (final MoleculeGraph selfrag : selfrags) {
                final MolAtom[] atoms = selfrag.getAtomArray();
                final MolBond[] bonds = selfrag.getBondArray();
                final MoleculeGraph molToAddData = new SelectionMolecule();
                molToAddData.fuse(selfrag, false);
                createSgroupForMol(molToAddData, context);
                for (final MolAtom atom : atoms) {
                    molecule.removeAtom(atom);
                }
                for (final MolBond bond : bonds) {
                    molecule.removeBond(bond);
                }
            }
        } else { // Molecule
            // Any context name not matched above, such as "Molecule", puts one sgroup over the
            // whole working graph.
            createSgroupForMol(molecule, context);
        }
        context.unselect();
        isChemicalChange = false;
        doHistorize(context);
    }

    /**
     * Works on a copy of sel. When restrict is set, bonds of other types are dropped first, along
     * with any end atom that has no bond of the wanted type left in the copy. Each remaining
     * matching bond then becomes one sgroup over the bond and its two atoms. When restrict is
     * false every bond qualifies and type is ignored.
     */
    private void createSgroupForBonds(final MoleculeGraph sel,
            final boolean restrict, final int type, final EditorContext context) {
        final SelectionMolecule mol = new SelectionMolecule();
        mol.fuse(sel, false);
        MolBond[] bonds = mol.getBondArray();
        for (final MolBond bond : bonds) {
            if (restrict && bond.getType() != type) {
                mol.removeBond(bond);
                // Remove atoms 
                boolean removeable = true;
                for (int j = 0; j < bond.getAtom1().getBondCount()
                && removeable; j++) {
                    if (mol.contains(bond.getAtom1().getBond(j))
                            && bond.getAtom1().getBond(j).getType() == type) {
                        removeable = false;
                    }
                }
                if (removeable) {
                    mol.removeAtom(bond.getAtom1());
                }

                removeable = true;
                for (int j = 0; j < bond.getAtom2().getBondCount()
                && removeable; j++) {
                    if (mol.contains(bond.getAtom2().getBond(j))
                            && bond.getAtom2().getBond(j).getType() == type) {
                        removeable = false;
                    }
                }
                if (removeable) {
                    mol.removeAtom(bond.getAtom2());
                }
            }
        }
        bonds = mol.getBondArray();
        for (final MolBond bond : bonds) {
            if (!restrict || bond.getType() == type) {
                final MoleculeGraph molToAddData = new SelectionMolecule();
                molToAddData.add(bond);
                molToAddData.add(bond.getAtom1());
                molToAddData.add(bond.getAtom2());
                createSgroupForMol(molToAddData, context);
                mol.removeBond(bond);
                mol.removeAtom(bond.getAtom1());
                mol.removeAtom(bond.getAtom2());
            }
        }
    }

    /**
     * sel must hold at least one atom, because the parent of its first atom, cast to Molecule,
     * owns the new sgroup. The sgroup is filled from the state before it is added to the
     * hierarchy, and then each atom of sel gets it as its sgroup parent.
     */
    private void createSgroupForMol(final MoleculeGraph sel,
            final EditorContext context) {
        final Molecule p = (Molecule) sel.getAtom(0).getParent();
        final DataSgroup sg = new DataSgroup(p);
        modifyDataSgroup(sg);
        SgroupUtilShadow.addToSgroupHierarchy(p, sg, sel, context);

        final Vector<DPoint3> middles = new Vector<DPoint3>();
        for (int i = 0; i < p.getSgroupCount(); i++) {
            if (p.getSgroup(i) instanceof DataSgroup) {
                final DataSgroup dsg = (DataSgroup) p.getSgroup(i);
                final DPoint3 mid = new DPoint3();
                dsg.getObjectsMiddle(mid);
                middles.add(mid);
            }
        }

        for (int i = 0; i < sel.getAtomCount(); i++) {
            final MolAtom a = sel.getAtom(i);
            (p).setSgroupParent(a, sg, true);
        }

        // A detached data label is placed at the middle of the sgroup's objects, shifted by half
        // the graph width in x and by 1 in y; a middle of (2,3) and a width of 4 give (4,4).
        if (sg.isDataDetached()) {
            final DPoint3 middle = new DPoint3();
            sg.getObjectsMiddle(middle);
            middle.x += sg.getSgroupGraph().calcWidth() / 2.0;
            middle.y += 1.0;
            sg.setAbsoluteXY(middle);
        }

    }

    /**
     * Splits a graph into fragments and returns them as SelectionMolecule instances.
     */
    private SelectionMolecule[] getFragsKeepingMulticenter(final MoleculeGraph mol) {
        return mol.findFrags(SelectionMolecule.class,
                1);
    }

}
