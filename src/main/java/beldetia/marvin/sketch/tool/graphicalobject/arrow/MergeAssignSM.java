/*
 * Arrow tool variant that links two atoms with an MAssigner instead of drawing a free arrow. When
 * a drag starts on one atom and ends on another, the MAssigner objects already in the document are
 * counted. If isAllowedAssigner accepts the pair, an assigner whose order equals that count is
 * built and added with automatic reaction calculation switched off. The drag end point comes
 * straight from the event's screen point through the inverse transform, with no angle snapping.
 */
package beldetia.marvin.sketch.tool.graphicalobject.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.graphical.arrow.AddArrowCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.event.MouseEvent;
import java.util.Vector;

public class MergeAssignSM extends ArrowSM {

    private static final long serialVersionUID = 3284403799254320188L;

    public MergeAssignSM(MolEditor e, ToolOwner owner, MolPainterTransformations transformations, boolean automaticReactionCalculation) {
        super(e, owner, ArrowRepresentationFactory.createMergeAssigner(), transformations, automaticReactionCalculation);
    }

    @Override
    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        PointedObject po = editor.getContext().getPointedObject();
        if (startAtom != null && po instanceof AtomPO) {
            // The count becomes the new assigner's order, so the first, second and third assigners
            // get orders 0, 1 and 2.
            int assignerNumber = getAssignerNumber(editor.getContext().getDocument());

            if(isAllowedAssigner(assignerNumber, new MolAtom[]{startAtom, (MolAtom) po.getContainedObject()})){
                MAssigner mpl = new MAssigner(new MAtomSetPoint(new MolAtom[]{startAtom}), new MAtomSetPoint(new MolAtom[]{(MolAtom) po.getContainedObject()}));
                mpl.setOrder(assignerNumber);
                // The tool's representation is replaced by one built for this assigner, and later
                // drags work on that object.
                arrowRepresentation = ArrowRepresentationFactory.createMergeAssigner(mpl, transformations);
                AddArrowCommand command = new AddArrowCommand(arrowRepresentation, false);
                command.execute(editor.getContext());
            }
        }
        // Both points are cleared even when no assigner was added.
        arrowRepresentation.setStartPoint(null);
        arrowRepresentation.setEndPoint(null);
        return 0;
    }

    @Override
    public boolean pointerDrag(int mod, MouseEvent ev) {
        arrowRepresentation.setEndPoint(transformations.invTransform(ev.getPoint()));
        return true;
    }


    /**
     * endPoints[0] is the atom where the drag started and endPoints[1] is the atom where it ended.
     */
    private boolean isAllowedAssigner(int nrOfAssigners, MolAtom[] endPoints){
        if(nrOfAssigners > 2){
            //the document can hold at most 3 assigners
            return false;
        }

        if(nrOfAssigners > 0){
            //an atom may take part in only one existing assignment
            SelectionMolecule fromMol = new SelectionMolecule();
            SelectionMolecule toMol = new SelectionMolecule();
            // If any existing pair uses either atom, in either role, the new assigner is rejected.
            Vector<MolAtom[]> atomList = editor.getAssignments(fromMol,toMol,false);
            for(int i = 0; i < atomList.size(); i++){
                if(atomList.get(i)[0] == endPoints[1] || atomList.get(i)[1] == endPoints[0] || atomList.get(i)[1] == endPoints[1] || atomList.get(i)[0] == endPoints[0]){
                    return false;
                }
            }
            // After the overlap check, the pair is accepted only if fromMol contains the end atom
            // and toMol contains the start atom.
            return fromMol.contains(endPoints[1]) && toMol.contains(endPoints[0]);
        }else if(nrOfAssigners == 0){
            //both atoms must be in the same molecule and outside each other's fragment
            SelectionMolecule fromMol = new SelectionMolecule();
            SelectionMolecule toMol = new SelectionMolecule();
            MoleculeGraph molecule0 = endPoints[0].getParent();
            MoleculeGraph molecule1 = endPoints[1].getParent();
            // Each atom's fragment is gathered into its own selection. The pair is accepted only
            // if both atoms share one parent molecule and neither atom lies in the other's
            // fragment, so two atoms in the same fragment fail.
            molecule0.findFrag(molecule0.indexOf(endPoints[0]), 1 , fromMol);
            molecule1.findFrag(molecule1.indexOf(endPoints[1]), 1 , toMol);
            return molecule0 == molecule1 && !(toMol.contains(endPoints[0])) && !(fromMol.contains(endPoints[1]));
        }else{
            return nrOfAssigners >= 0 && nrOfAssigners < 3;
        }
    }


    private int getAssignerNumber(MDocument doc){
        int n = 0;
        // Every MAssigner in the document is counted, whichever atoms it links.
        for(MObject object : doc.getAllObjects()){
            if(object instanceof MAssigner){
                n++;
            }
        }
        return n;
    }
}
