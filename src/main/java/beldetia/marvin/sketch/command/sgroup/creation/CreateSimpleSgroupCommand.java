package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import com.beldetia.marvin.editor.sgroup.utils.SgroupTypeExchanger;
import com.beldetia.marvin.editor.sgroup.utils.SgroupUpdate;
import com.beldetia.marvin.editor.sgroup.utils.SgroupValidate;

public class CreateSimpleSgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;
    private final int cmd;
    private final int type;
    
    /**
     * Creates a simple Sgroup.
     * @param arg Argument of the Sgroup
     * @param cmd Execution command depending on the invoking button
     * @param type The dialog's Bracket Type settings
     */
    public CreateSimpleSgroupCommand(String arg, int cmd, int type) {
        this.arg = arg;
        this.cmd = cmd;
        this.type = type;
    }
    
    @Override
    boolean executeSpecificCommand(EditorContext context) {
        final MSelectionDocument selection = context.getSelection();
        final MoleculeGraph selGraph = selection.getMainMoleculeGraph();
        final Molecule p = (Molecule)selGraph.getAtom(0).getParent();
        
        //a fragment can't be partially selected ... we extend the selection depending on the command
        if (cmd == 28 || cmd == 30) {
            SgroupUpdate.extendSgroupSelectionToWholeFragments(selGraph, selection, p);
        } else if (cmd == 26) {
            SgroupUpdate.extendSgroupSelectionToSubgraph(selGraph, selection, p);
        }
        final Sgroup sg = SgroupFactory.createSgroup(p, SgroupTypeExchanger.getType(SgroupValidate.getSgroupType(cmd)));
        SgroupUtilShadow.addToSgroupHierarchy(p, sg, null, context);
        
        //add selected atoms to sgroup
        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom a = selGraph.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        
        SgroupBracketGenerator.generateBracketCoords(sg, type, true);
        // The last argument character must be a digit giving the charge location; an empty or
        // non-numeric argument throws.
        sg.setChargeLocation(Integer.valueOf(arg.substring(arg.length() - 1, arg.length())));
        return true;
    }
    
}
