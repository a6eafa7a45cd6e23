/*
 * Builds a multiple Sgroup from the current selection as the specific step of the base creation
 * flow. The selection is first extended, and a MultipleSgroup is created on the parent molecule of
 * the first selected atom and registered in the Sgroup hierarchy. The whole argument becomes its
 * subscript. Every selected atom is made a member and a repeating-unit atom, and then brackets of
 * the chosen type are generated. It always returns true, so the base class unselects and records
 * history.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import com.beldetia.marvin.editor.sgroup.utils.SgroupUpdate;

public class CreateMultipleSgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;
    private final int type;
    
    /**
     * Creates a multiple Sgroup (ie. any multiplication with different bracket types)
     * @param arg Argument of the Sgroup
     * @param type THe dialog's Bracket Type setting
     */
    public CreateMultipleSgroupCommand(String arg, int type) {
        this.arg = arg;
        this.type = type;
    }
    
    @Override
    boolean executeSpecificCommand(EditorContext context) {
        final MSelectionDocument selection = context.getSelection();
        final MoleculeGraph selGraph = selection.getMainMoleculeGraph();
        // The first selected atom supplies the owner molecule, so the selection must hold at least
        // one atom.
        final Molecule p = (Molecule)selGraph.getAtom(0).getParent();
        
        SgroupUpdate.extendSgroupSelectionToSubgraph(selGraph, selection, p);
        
        MultipleSgroup sg = new MultipleSgroup(p, false);
        SgroupUtilShadow.addToSgroupHierarchy(p, sg, null, context);
        // The argument is used whole as the subscript; no trailing character is held back for a
        // charge location.
        sg.setSubscript(arg);
        
        //add selected atoms to SGroup
        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom a = selGraph.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        
        //mark selected atoms as repeating unit atoms
         for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom a = selGraph.getAtom(i);
            sg.setRepeatingUnitAtom(a, true);
        }

        // Brackets are generated last, after membership and repeating-unit marks are set.
        SgroupBracketGenerator.generateBracketCoords(sg, type, true);
        return true;
    }
    
}
