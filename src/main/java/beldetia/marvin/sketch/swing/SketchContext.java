/*
 * Builds the context that editor actions read. At construction it binds the object under the
 * popup, the pointed S-group and the current data S-group when each is present, and always binds a
 * selection document. That document is the editor's own selection when one exists; otherwise a new
 * document is assembled from the pointed object alone.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

class SketchContext extends SimpleContext {

    SketchContext(SketchPanel panel) {
        PointedObject po = panel.getEditor().getObjectForPopup();
        if (po != null) {
            bind(po.getContainedObject());
        }

        SgroupPO sgroupPo = panel.getEditor().getSgroupPO();
        if (sgroupPo != null) {
            bind(Sgroup.class, sgroupPo.getContainedObject());
        }

        DataSgroup dataSgroup = panel.getEditor().getCurrentDataSgroup();
        if (dataSgroup != null) {
            bind(DataSgroup.class, dataSgroup);
        }

        // Never null: without a selection or a pointed object, this binds an empty document.
        bind(MSelectionDocument.class, getSelectionDocument(panel));
    }

    private MSelectionDocument getSelectionDocument(SketchPanel sketchPanel) {
        if (sketchPanel.getEditor().hasSelection()) {
            return sketchPanel.getEditor().getSelectionDoc();
        }

        MSelectionDocument document = new MSelectionDocument(new SelectionMolecule());
        PointedObject po = sketchPanel.getEditor().getObjectForPopup();
        if (po == null) {
            return document;
        }
        Object object = po.getContainedObject();
        // The checks run in this order and the first match wins. A bond brings both end atoms
        // before itself, an S-group contributes only its atoms, and any other object type leaves
        // the document empty.
        if (object instanceof MObject) {
            document.addObject((MObject) object);
        } else if (object instanceof MolBond) {
            MolBond bond = (MolBond) object;
            document.getMainMoleculeGraph().add(bond.getAtom1());
            document.getMainMoleculeGraph().add(bond.getAtom2());
            document.getMainMoleculeGraph().add(bond);
        } else if (object instanceof MolAtom) {
            document.getMainMoleculeGraph().add((MolAtom) object);
        } else if (object instanceof Sgroup) {
            Sgroup sgroup = (Sgroup) object;
            MolAtom[] atoms = sgroup.getAtomArray();
            for (int i = 0; i < atoms.length; i++) {
                document.getMainMoleculeGraph().add(atoms[i]);
            }
        }
        return document;
    }
}
