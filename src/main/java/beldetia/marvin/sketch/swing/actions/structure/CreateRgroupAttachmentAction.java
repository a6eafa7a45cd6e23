/*
 * Sketch-mode action for placing attachment-point atoms. It keeps one template atom inside a
 * one-atom molecule and hands that atom to a new AtomSM when the mode is created. It is enabled
 * only while the editor allows that molecule. It reports the mode as selected when the panel's
 * current tool is an AtomSM holding an equal atom with the same attachment order.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.uif.util.Utils;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Creates r-group attachment point.
 */
public class CreateRgroupAttachmentAction extends AbstractSketchModeAction{

    private MolAtom atom;
    private Molecule mol;

    public CreateRgroupAttachmentAction(){
        // 138: attachment point atom type
        atom = new MolAtom(138);
        // Order -1 on the template; isModeSelected compares this order as well as atom equality.
        atom.setRgroupAttachmentPointOrder(-1);
        // The wrapping molecule is what isAllowed hands to the editor.
        mol = new Molecule();
        mol.add(atom);
    }

    @Override
    protected EditorTool createSketchMode(){
        return new AtomSM(getEditor(), getPanel(), atom);
    }

    @Override
    protected void update(){
        // The base update runs first, then enabling is recomputed from the editor.
        super.update();
        setEnabled(isAllowed());
    }

    private boolean isAllowed(){
        return getEditor().isAllowed(mol);
    }

    @Override
    protected boolean isModeSelected(){
        EditorTool editorMode = getPanel().getTool();
        if( !(editorMode instanceof AtomSM) ){
           return false;
        }
        MolAtom smAtom = ((AtomSM)editorMode).getAtom();
        // Both conditions must hold, so an equal atom with a different attachment order does not
        // count as this mode.
        return Utils.equals(smAtom, atom) &&
                atom.getRgroupAttachmentPointOrder() == smAtom.getRgroupAttachmentPointOrder();
    }
    
}
