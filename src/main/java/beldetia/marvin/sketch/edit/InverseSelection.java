/*
 * Inverts the current selection of a document against a separate selection document. Each
 * top-level object is visited once: chemical structures are handled atom by atom, and any other
 * object has both its selected flag and its membership in the selection document flipped. After
 * that pass, NoStructure items gathered from the whole document get their flags toggled, and the
 * selection is rebuilt through NoStructure's own helpers. Both documents are fixed at
 * construction, and invoke runs the whole pass.
 */
package beldetia.marvin.sketch.edit;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.graphics.MChemicalStruct;

import java.util.List;

public class InverseSelection {
    private final MDocument document;
    private final MSelectionDocument selectionDocument;

    public InverseSelection(MDocument document, MSelectionDocument selectionDocument) {

        this.document = document;
        this.selectionDocument = selectionDocument;
    }

    public void invoke() {
        iterateOverObjectsAndAtoms(document, selectionDocument);
    }

    private void iterateOverObjectsAndAtoms(MDocument doc, MSelectionDocument selectionDoc) {
        for (MObject docObject : doc.getAllObjects()) {
            if (docObject instanceof MChemicalStruct) {
                MChemicalStruct struct = (MChemicalStruct) docObject;
                iterateOverMoleculeGraphAndSwapAtoms(struct, selectionDoc);
            } else {
                swapMobjectSelections(selectionDoc, docObject);
            }
        }
        // Runs once after the loop rather than per object, because it collects the NoStructure
        // items from the whole document itself.
        swapNoStructureSelections(doc, selectionDoc);
    }

    private void swapNoStructureSelections(MDocument doc, MSelectionDocument selectionDoc) {
        List<NoStructure> noStructuresFromDoc = NoStructure.getAllFromDocument(doc);
        for (NoStructure noStructure : noStructuresFromDoc) {
            // Selected items are unselected and taken out of the selection document; unselected
            // ones only get their flag set in this loop, and nothing here adds them before
            // addToSelection runs.
            if (noStructure.isSelected()) {
                noStructure.setSelected(false);
                NoStructure.removeFromDocument(noStructure, selectionDoc);
            } else {
                noStructure.setSelected(true);
            }
        }
        NoStructure.addToSelection(doc, selectionDoc);
    }

    private void swapMobjectSelections(MSelectionDocument selectionDoc, MObject docObject) {
        // Membership is decided by the selection document, not by the object's own flag, and both
        // are then set to the opposite state so they agree.
        if (selectionDoc.contains(docObject)) {
            docObject.setSelected(false);
            selectionDoc.removeObject(docObject);
        } else {
            docObject.setSelected(true);
            selectionDoc.addObject(docObject);
        }
    }

    private void iterateOverMoleculeGraphAndSwapAtoms(MChemicalStruct struct, MSelectionDocument selectionDoc) {
        MoleculeGraph moleculeGraph = struct.getMoleculeGraph();
        // Each atom of the document structure is checked against every chemical structure in the
        // selection document, so the work grows with atoms times selection objects.
        for (MolAtom docMolAtom : moleculeGraph.getAtomArray()) {
            iterateOverSelectionDocObjects(selectionDoc, docMolAtom);
        }
    }

    private void iterateOverSelectionDocObjects(MSelectionDocument selectionDoc, MolAtom docMolAtom) {
        for (MObject selectionDocObject : selectionDoc.getAllObjects()) {
            if (selectionDocObject instanceof MChemicalStruct) {
                MChemicalStruct selectionStruct = (MChemicalStruct) selectionDocObject;
                swapAtoms(docMolAtom, selectionStruct);
            }
        }
    }

    /**
     * Toggles one atom in one selection graph: a present atom is removed and an absent one is
     * added. With several selection structures, the atom is toggled in each of them independently.
     */
    private void swapAtoms(MolAtom docMolAtom, MChemicalStruct selectionStruct) {
        MoleculeGraph selectionMoleculeGraph = selectionStruct.getMoleculeGraph();
        if (selectionMoleculeGraph.contains(docMolAtom)) {
            selectionMoleculeGraph.removeAtom(docMolAtom);
        } else {
            selectionMoleculeGraph.add(docMolAtom);
        }
    }
}
