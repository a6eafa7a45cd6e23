/*
 * Removes the editor's current selection and repairs what depends on it. call holds lockObject and
 * the molecule lock while deleteSelection runs. deleteSelection removes the selected atoms,
 * ungroups the Sgroups they make removable, drops non-structure objects and splits reaction
 * components the deletion may disconnect. call then fires selection and molecule-change events and
 * fixes the reaction, and historizes after both locks are released. componentIds is shared between
 * deleteSelection and unMergeComponents and is cleared at the start of each deletion.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.graphical.arrow.RemoveArrowCommand;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteSelectionCommand extends DefaultCallableSketchCommand {

    private final Object lockObject;
    private final boolean automaticReactionCalculation;
    /**
     * Reaction component IDs of deleted atoms, collected in the atom loop and split again by
     * unMergeComponents.
     */
    private final Set<Long> componentIds = new HashSet<>();

    public DeleteSelectionCommand(Object lockObject, boolean automaticReactionCalculation) {
        this.lockObject = lockObject;
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    public SketchCommandWorker call(EditorContext context) {
        SketchCommandWorker worker = new SketchCommandWorker();
        synchronized (lockObject) {
            if (!context.hasSelection()) {
                // Without a selection, the empty worker returns before any change or history
                // entry.
                return worker;
            }
            Molecule mol = context.getContainedMolecule();
            synchronized (mol.getLock()) {
                deleteSelection(context);
                context.invokeSelectionChangedEvent();
                context.clearLastSelectionToPrepareHistorizing();
                ReactionEditUtils.fixReaction(context.getContainedMolecule(), automaticReactionCalculation, context.getEditor());
                context.getEditor().fireMoleculeChanged("SketchEvent-Delete");
            }
            worker.resetTool();
        }
        doHistorize(context);
        return worker;
    }

    private void deleteSelection(EditorContext context) {
        componentIds.clear();
        final int NOT_FOUND = -1;

        MDocument document = context.getDocument();
        MSelectionDocument selection = context.getSelection();
        RxnMolecule rxnMolecule = RxnMolecule.getReaction(context.getContainedMolecule());
        boolean reactionMoleculeIsPresent = rxnMolecule != null;
        SelectionMolecule selectionMolecule = (SelectionMolecule) selection.getMainMoleculeGraph();
        List<Molecule> connectedComponents = new ArrayList<>();
        Set<Sgroup> removableSgroups = new HashSet<>();

        // Goes from the last atom down, so if removal also shrinks the selection molecule, the
        // indices not yet visited stay put.
        for (int atomIndex = selectionMolecule.getAtomCount() - 1; atomIndex >= 0; atomIndex--) {
            MolAtom atomFromSelection = selectionMolecule.getAtom(atomIndex);
            // Sgroups are gathered for each atom before it is removed and ungrouped together after
            // the loop; the set drops duplicates shared by several atoms.
            Set<Sgroup> removableSgroup = getRemovableSGroup(context, atomFromSelection);
            removableSgroups.addAll(removableSgroup);
            AtomActions.updateAttachmentPointOrder(atomFromSelection);
            AtomActions.removeRgroupAttachmentPointOnAtomDeletion(atomFromSelection, context);
            AtomActions.removeAtom(document, atomFromSelection);
            if (reactionMoleculeIsPresent) {
                // The component lookup runs after removeAtom, and an atom with no component (-1)
                // is skipped.
                long componentID = rxnMolecule.getComponentID(atomFromSelection);
                boolean selectedAtomIsRepresentInReaction = componentID != NOT_FOUND;
                if (selectedAtomIsRepresentInReaction) {
                    storeComponentId(componentID);
                    Molecule molecule = rxnMolecule.getComponent(componentID);
                    // Each component molecule is listed once, however many of its atoms were
                    // deleted.
                    if (!connectedComponents.contains(molecule)) {
                        connectedComponents.add(molecule);
                    }
                }
            }

        }
        SgroupUtilShadow.ungroupSgroups(removableSgroups, context);
        // The selection graph is emptied once all its atoms are gone from the document.
        selectionMolecule.removeAll();

        for (int i = selection.getObjectCount() - 1; i >= 0; i--) {
            MObject selectionObject = selection.getObject(i);
            // Chemical structure objects stay; every other selected object is removed through
            // AtomActions.
            boolean isNotChemicalStruct = !(selectionObject instanceof MChemicalStruct);
            if (isNotChemicalStruct) {
                AtomActions.removeObject(selectionObject, context);
            }
        }

        // Goes backwards over the touched components and splits each one that still has an ID;
        // without a reaction the list is empty, so the loop never runs.
        for (int componenetIndex = connectedComponents.size() - 1; componenetIndex >= 0 && reactionMoleculeIsPresent; componenetIndex--) {
            Molecule molecule = connectedComponents.get(componenetIndex);
            long componentID = rxnMolecule.getComponentID(molecule);
            if (componentID != NOT_FOUND) {
                rxnMolecule.splitDisconnectedComponent(componentID);
            }
        }

        // Splits the recorded IDs again, removes the reaction arrow if it was selected, and
        // rebuilds the reaction structures.
        if (reactionMoleculeIsPresent) {
            rebuildReactionComponents(rxnMolecule, context);
        }

        // An emptied document resets the view transform; otherwise every remaining non-empty
        // molecule gets a valence check.
        if (document.isEmpty()) {
            context.setIdentityTransform();
        } else {
            for (Molecule molecule : document.getAllNonEmptyMolecules()) {
                molecule.valenceCheck();
            }
        }
        // NoStructure items are cleared from the document's selected content and from the
        // selection before the editor is reset.
        NoStructure.removeSelectedFrom(document);
        NoStructure.removeAllFromDocument(selection);
        context.resetEditor();
    }

    private void storeComponentId(long componentId) {
        componentIds.add(componentId);
    }

    private Set<Sgroup> getRemovableSGroup(EditorContext context, MolAtom atomFromSelection) {
        // The atom's broken Sgroups are removed first, then removable ones are requested with
        // multi-center ungrouping on.
        SgroupUtilShadow.removeBrokenSgroup(atomFromSelection);
        boolean ungroupMultiCenter = true;
        return SgroupUtilShadow.getRemovableSgroupOf(atomFromSelection, ungroupMultiCenter, context);
    }

    private void rebuildReactionComponents(RxnMolecule rxnMolecule, EditorContext context) {
        MSelectionDocument selection = context.getSelection();
        unMergeComponents(rxnMolecule);
        MRArrow arrow = rxnMolecule.getReactionArrow(false);
        // The arrow is removed only when it is part of the selection, by running
        // RemoveArrowCommand directly.
        if (selection.contains(arrow)) {
            new RemoveArrowCommand(arrow, automaticReactionCalculation).execute(context);
        }
        rxnMolecule.rebuildStructures();
    }

    private void unMergeComponents(RxnMolecule reaction) {
        for (long id : componentIds) {
            reaction.splitDisconnectedComponent(id);
        }
    }
}
