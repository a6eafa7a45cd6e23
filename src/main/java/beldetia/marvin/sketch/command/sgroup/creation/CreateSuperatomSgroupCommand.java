/*
 * Collapses the selection into a superatom Sgroup labelled with the argument. The Sgroup is
 * created on the parent of the first selected atom, registered in the hierarchy and labelled. Each
 * selected atom becomes a member and is linked to the document objects that contain it. Attachment
 * points are computed after all atoms are added, and it returns true so the base class records
 * history.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.sgroup.SuperatomSgroup;

public class CreateSuperatomSgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;
    
    /**
     * Creates a superatom Sgroup labelled by the given argument.
     * @param arg  Argument of the Sgroup
     */
    public CreateSuperatomSgroupCommand(String arg) {
        this.arg = arg;
    }
    
    @Override
    boolean executeSpecificCommand(EditorContext context) {
        MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        Molecule p = (Molecule)sel.getAtom(0).getParent();
        // Only the document of the first selected atom is scanned for objects, for every selected
        // atom.
        MDocument doc = MDocumentUtil.getDocumentOfAtom(sel.getAtom(0));
        SuperatomSgroup sg = new SuperatomSgroup(p);
        
        SgroupUtilShadow.addToSgroupHierarchy(p, sg, null, context);
        
        SgroupUtilShadow.addSuperAtomLabel(arg, sg);
        
        //add selected atoms to sgroup
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            p.setSgroupParent(a, sg, true);
            this.addSGroupToMobjects(doc, a, sg);
        }
        // Attachment points are computed once, after every selected atom has joined the Sgroup.
        sg.calculateAttachmentPoints();
        return true;
    }
    
    private void addSGroupToMobjects(MDocument doc, MolAtom a, SuperatomSgroup sg) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            // Chemical-structure and molecule-movie objects are skipped; any other object that
            // contains the atom is connected to the Sgroup.
            if (!(mo instanceof MChemicalStruct) && !(mo instanceof MMoleculeMovie)) {
                if (mo.containsAtom(a)) {
                    mo.connectToSgroupOfAtom(sg, a);
                }
            }
        }
    }
}
