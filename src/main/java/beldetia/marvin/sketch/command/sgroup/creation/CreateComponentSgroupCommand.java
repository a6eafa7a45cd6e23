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

public class CreateComponentSgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;
    private final int type;
    private final boolean hasCharge;
    private final int bracketType;
    
    /**
     * Creates a component Sgroup (ie. Gen, Mix, etc.)
     * @param type  type of the Sgroup
     * @param arg  Argument of the Sgroup
     * @param hasCharge  the dialog's charge checkbox is selected or not
     * @param bracketType The dialog's bracket type setting
     */
    public CreateComponentSgroupCommand(int type, String arg, boolean hasCharge, int bracketType) {
        this.type = type;
        this.arg = arg;
        this.hasCharge = hasCharge;
        this.bracketType = bracketType;
    }
    
    @Override
    boolean executeSpecificCommand(EditorContext context) {
        // The argument is the subscript followed by one trailing character reserved for the charge
        // location.
        int length = arg.length();
        
        final MSelectionDocument selection = context.getSelection();
        final MoleculeGraph selGraph = selection.getMainMoleculeGraph();
        // Assumes a non-empty selection; getAtom(0) fails when nothing is selected.
        final Molecule p = (Molecule)selGraph.getAtom(0).getParent();
        
        //a fragment can't be partially selected ... we extend the selection to the component fragments
        SgroupUpdate.extendSgroupSelectionToWholeFragments(selGraph, selection, p);
        
        final Sgroup sg = SgroupFactory.createSgroup(p, SgroupTypeExchanger.getType(type));
        SgroupUtilShadow.addToSgroupHierarchy(p, sg, null, context);
        // For "Mix1", for example, the subscript becomes "Mix" and the last character is dropped.
        if (length > 0)
        {
            sg.setSubscript(arg.substring(0, length - 1));
        }
        // With an empty argument, substring(-1, 0) throws when the charge is requested;
        // Integer.valueOf also throws if the last character is not a digit.
        if (hasCharge)
        {
            // the last character of the argument is the charge location
            sg.setChargeLocation(Integer.valueOf(arg.substring(length - 1, length)));
        }
        
        // Only atoms of the extended selection are added, since the extension above mutates
        // selGraph first.
        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom a = selGraph.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        
        SgroupBracketGenerator.generateBracketCoords(sg, bracketType, true);
        return true;
    }
}
