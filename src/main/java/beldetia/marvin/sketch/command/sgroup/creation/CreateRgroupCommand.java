/*
 * Replaces the selection with a new R-group atom. It extends the selection over the fragments of
 * its atoms and reads an R-group id from the argument. That id is set on a new atom held in a
 * one-atom molecule. changeSelection then copies the absolute-stereo flag onto the selection,
 * wraps the contained molecule in an RgMolecule if it is not one yet, and replaces the selected
 * atoms with the R-group.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

public class CreateRgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;
    
    /**
     * Creates a R group with the given id.
     * @param arg  Argument of the Sgroup
     */
    public CreateRgroupCommand(String arg) {
        this.arg = arg;
    }
    
    @Override
    boolean executeSpecificCommand(EditorContext context) {
        MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
            
        // For each selected atom, findFrag is run from that atom's index in the graph union with
        // sel as its target graph.
        extendMolGraph(sel, p);
        MolAtom a = new MolAtom(134);
        int rgid = 0;
        // "R" gives id 0, while "R3" and "3" both give 3. Any other text makes parseInt throw
        // NumberFormatException.
        if (!arg.equals("R")) {
            String s = arg.startsWith("R") ? arg.substring(1) : arg;
            rgid = Integer.parseInt(s);
        }
        a.setRgroup(rgid);
        // The one-atom molecule only carries the id; changeSelection reads it back through
        // getAtom(0).
        Molecule m = new Molecule(null, a);
        changeSelection(m, context);
        isChemicalChange = false;
        return true;
    }
    
    private void extendMolGraph(MoleculeGraph molGraph, Molecule molecule) { 
        MoleculeGraph umol = molecule.getGraphUnion();
        for(int i = 0; i < molGraph.getAtomCount(); i++) {
            umol.findFrag(umol.indexOf(molGraph.getAtom(i)), 1, molGraph);
        }
    }
    
    private void changeSelection(Molecule m, EditorContext context) {
        if (m.isValenceCheckEnabled()) {
            ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
            builder.setLocalAromaticChecking(false);
            m.setValenceCheckOptions(builder.build());
        }            

        MolAtom aa = m.getAtom(0);
            
        RgMolecule rgmol = null;
        Molecule mol = context.getContainedMolecule();

        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
        }
        SelectionMolecule sel = (SelectionMolecule) context.getSelection().getMainMoleculeGraph();
        
        // When the document already holds an RgMolecule, the selection takes its absolute-stereo
        // flag from the root if the root contains it. Otherwise it takes the flag from each
        // R-group member that contains it, and the last match wins.
        if (rgmol != null) {    
            if (rgmol.getRoot().contains(sel)) {                 
                sel.setAbsStereo(rgmol.isAbsStereo());
            } else {  
                int n = rgmol.getRgroupCount();
                for (int i=0; i<n; i++) {
                    int k = rgmol.getRgroupMemberCount(i);
                    for (int j=0; j<k; j++) {
                        if (rgmol.getRgroupMember(i,j).contains(sel)) {    
                            sel.setAbsStereo(rgmol.getRgroupMember(i,j).isAbsStereo());
                        }
                    }
                }
            }
        }

        // If there is no RgMolecule, the current molecule becomes the root of a new one, which is
        // installed as the document's main graph before the replacement.
        if (rgmol == null) {
            rgmol = new RgMolecule();
            
            rgmol.setRoot(mol);

            context.getDocument().setMainMoleculeGraph(rgmol);

            mol = rgmol;
        }

        rgmol.replaceAtomsWithNewRgroup(sel, aa.getRgroup()); //selection replaced by Rn atom
    }
}
