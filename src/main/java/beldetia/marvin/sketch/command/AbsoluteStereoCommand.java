/*
 * Sets or clears the absolute stereo flag given at construction: on the whole molecule when
 * nothing is selected, and otherwise only on the selected structures. The change runs while
 * holding the molecule's lock. The returned worker is told to align the name text box, and history
 * is recorded after the lock is released.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

public class AbsoluteStereoCommand extends DefaultCallableSketchCommand {

    private final boolean isStereoToSet;

    public AbsoluteStereoCommand(final boolean isStereoToSet) {
        this.isStereoToSet = isStereoToSet;
    }

    @Override
    public SketchCommandWorker call(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        SketchCommandWorker worker = new SketchCommandWorker();
        synchronized (mol.getLock()) {
            setAbsStereo(mol, context);
            worker.setToAlignNameTextBox();
        }
        doHistorize(context);
        return worker;
    }

    private void setAbsStereo(Molecule mol, EditorContext context) { 
        // Assumes the selection's main graph is a SelectionMolecule; the cast fails otherwise.
        SelectionMolecule sel = (SelectionMolecule)context.getSelection().getMainMoleculeGraph();
        if (sel.isEmpty()) {
            mol.setAbsStereo(isStereoToSet);
        } else {
            setAbsStereoInSelection(mol, sel);
        }
    }

    /**
     * For an R-group molecule with at least one R-group, the reaction components or the selected
     * root are updated first, then every selected member of every R-group. A plain reaction
     * updates only its selected components. Any other molecule is updated only if the selection
     * contains it.
     */
    private void setAbsStereoInSelection(Molecule mol, SelectionMolecule sel) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rgmol = (mol instanceof RgMoleculeGraphIface) 
            ? (RgMoleculeGraphIface)mol : null;
        if (rgmol != null && rgmol.getRgroupCount() > 0) { 
            MoleculeGraph rootmol = rgmol.getRootG();
            if (rxmol != null) { 
                setAbsStereoForReactionComponent(rxmol, sel);
            } else { 
                if (sel.contains(rootmol)) {
                    rootmol.setAbsStereo(isStereoToSet);
                }
            }
            int n = rgmol.getRgroupCount();
            for (int i=0; i < n; i++) { 
                for (int j=0; j < rgmol.getRgroupMemberCount(i); j++) { 
                    MoleculeGraph rgroup = rgmol.getRgroupMemberG(i,j);
                    if (sel.contains(rgroup)) {
                        rgroup.setAbsStereo(isStereoToSet);
                    }
                }
            }
        } else if (rxmol != null) { 
            setAbsStereoForReactionComponent(rxmol, sel);
        } else { 
            if ( sel.contains(mol)) {
                mol.setAbsStereo(isStereoToSet);
            }
        }
    }

    private void setAbsStereoForReactionComponent(RxnMolecule rxmol, 
            SelectionMolecule sel) { 
        // Walks the three component groups indexed 0 to 2 and flags each component the selection
        // contains.
        for (int i=0; i < 3; i++) {
            for (int j=0; j < rxmol.getComponentCount(i); j++) { 
                Molecule m = rxmol.getComponent(i,j);
                if (sel.contains(m)) {
                    m.setAbsStereo(isStereoToSet);
                }
            }
        }
    }
}
