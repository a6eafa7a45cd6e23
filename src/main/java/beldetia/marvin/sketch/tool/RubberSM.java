/*
 * Implements the eraser tool of the sketch editor, which deletes whatever the pointer is over on
 * mouse press, or drags a rectangle and deletes its contents on release. buttonDown dispatches on
 * the kind of pointed object to removeAtom, removeBond, removeSgroup, removeMObject or the
 * no-structure path. Each of these then tidies the neighbouring atoms through handleAtoms, which
 * drops lone atoms and re-runs valence and stereo checks. With no pointed object, a
 * RectangleSelectHelper is started; the pointer handlers grow it, and buttonUp deletes the
 * selection through a command. The cursor fields let the rubber cursor be shown while active and
 * the earlier cursor be restored by release.
 */
package beldetia.marvin.sketch.tool;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.command.RemoveMObjectCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.graphical.arrow.RemoveArrowCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.selection.RectangleSelectHelper;
import beldetia.marvin.sketch.tool.selection.SelectHelper;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* The Rubber tool. (Handles rubber mode)
 * Deletes the PointedObject and selects the area where mouse dragged if no
 * PointedObject.
 */
public class RubberSM extends SketchMode {

    private static final Logger LOG = LoggerFactory.getLogger(RubberSM.class);

    private static final int NOT_FOUND = -1;

    /**
     * Holds the inherited no-op helper except during a rubber band drag; reset puts the no-op
     * helper back, so every selectHelper call is safe at any time.
     */
    private SelectHelper<?> selectHelper = noSelectHelper;
    private Cursor cursor;
    private Cursor previousCursor;
    private Component cursorOwner;

    /**
     * cursorOwner must be non-null here, since its current cursor is read at once so that release
     * can restore it later.
     */
    public RubberSM(MolEditor editor, ToolOwner owner, Component cursorOwner) {
        super(editor, owner);
        this.previousCursor = cursorOwner.getCursor();
        this.cursorOwner = cursorOwner;
    }

    /**
     * Each collector selects one kind of hit target; the sgroup and no-structure collectors need
     * the painter's font settings, presumably to measure text labels.
     */
    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] {
            Collectors.atomCollector(),
            Collectors.bondCollector(),
            Collectors.sgroupCollector(editor.getPainter().getFontSettings()),
            Collectors.noStructureCollector(editor.getPainter().getFontSettings()),
            Collectors.mPointCollector(),
            Collectors.mObjectCollector()
        };
    }

    public void setCursorOwner(Component cursorOwner) {
        this.cursorOwner = cursorOwner;
    }

    /**
     * Shows the rubber cursor as soon as the tool is notified, not only after the first mouse
     * event.
     */
    @Override
    public void setNotifiy() {
        super.setNotifiy();
        setRubberCursor();
    }

    /**
     * Puts back the cursor saved before the rubber cursor was set, so switching tools does not
     * leave the delete cursor visible.
     */
    @Override
    public void release() {
        if (cursorOwner != null) {
            cursorOwner.setCursor(previousCursor);
        }
    }

    @Override
    public boolean isRubber() {
        return true;
    }

    /**
     * Any two RubberSM instances count as equal, because the tool keeps no per-instance settings
     * that matter here; the instanceof test also rejects null.
     */
    @Override
    public boolean containedObjectEquals(EditorTool o) {
        return o != null && o instanceof RubberSM;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public boolean canPointToMObject() {
        return true;
    }

    /**
     * The double-click flag and the raw event are ignored; a double click erases exactly like a
     * single one.
     */
    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        return buttonDown(modifiers);
    }

    /**
     * <p>If there is a pointed object, then removes that object,
     * and surrounding objects if necessary.</p>
     *
     * <p>Otherwise prepares for rubber band selection</p>
     *
     */
    public int buttonDown(int modifiers) {
        // Returns 2 when an atom, bond, Sgroup or removable graphical object was deleted, and 0
        // otherwise. This includes the persistent move mode case, a rectangle start and the
        // no-structure removal. Electron containers are never removed by this tool. History
        // recording is switched off during the edit and restored afterwards, so a single history
        // step is recorded, and only if something changed. Local aromatic checking is turned off
        // before editing when valence checking is on.
        setRubberCursor();
        boolean automaticReactionCalculation = editor.getPainter().getCommon().isAutomaticReactionEnabled();
        if (editor.isMoveModePersistent()) {
            return 0;
        }

        Molecule editorMolecule = editor.getMol();
        RxnMolecule reactionMolecule = RxnMolecule.getReaction(editorMolecule);
        if (editorMolecule.isValenceCheckEnabled()) {
            ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
            builder.setLocalAromaticChecking(false);
            editorMolecule.setValenceCheckOptions(builder.build());
        }
        MSelectionDocument selectionDoc = editor.getSelectionDoc();
        SelectionMolecule selectionMolecule = (SelectionMolecule) selectionDoc.getMainMoleculeGraph();
        int returnValue = 0;
        boolean changed = false;
        boolean persistent = false;
        editor.setMoveMode(0, false);
        boolean historise = editor.setHistorizeEnabled(false);
        Molecule reactionComponent = null;
        boolean unMergeNeeded = true;
        boolean hasReaction;
        // Every structural change happens under the molecule lock so painting and other threads
        // never see a half-removed atom or bond.
        synchronized (editorMolecule.getLock()) {
            PointedObject pointedObject = editor.getPointedObject();
            if (pointedObject == null) {
                selectHelper = new RectangleSelectHelper(editor);
                selectHelper.beginSelection();
            } else if (pointedObject instanceof BondPO) {
                // removeBond and removeAtom already split their reaction component internally, so
                // the later split after the lock is skipped for them.
                unMergeNeeded = false;
                BondPO bondPO = (BondPO)pointedObject;
                reactionComponent = removeBond(modifiers, editorMolecule, selectionMolecule, bondPO);
                changed = true;
                returnValue = 2;
            } else if (pointedObject instanceof AtomPO) {
                unMergeNeeded = false;
                AtomPO atomPO = (AtomPO)pointedObject;
                reactionComponent = removeAtom(modifiers, reactionMolecule, selectionMolecule, atomPO.getAtom());
                changed = true;
                returnValue = 2;
            } else if (pointedObject instanceof SgroupPO) {
                SgroupPO sgroupPO = (SgroupPO)pointedObject;
                reactionComponent = removeSgroup(modifiers, editorMolecule, selectionMolecule, sgroupPO);
                changed = true;
                returnValue = 2;
            } else if (pointedObject instanceof MObjectPO) {
                MObject pointedMObject = ((MObjectPO)pointedObject).getMObject();
                boolean isRemovableMObject = !(pointedMObject instanceof MElectronContainer);
                if (isRemovableMObject) {
                    removeMObject(pointedMObject, automaticReactionCalculation);
                    changed = true;
                    returnValue = 2;
                }
            } else if (pointedObject instanceof NoStructurePO) {
                // The no-structure object is removed from both the selection document and the main
                // document. This sets changed, so a change event and a history step follow.
                NoStructure.removeFromDocument(((NoStructurePO)pointedObject).getContainedObject(), selectionDoc);
                NoStructure.removeFromDocument(((NoStructurePO)pointedObject).getContainedObject(), editor.getDocument());
                changed = true;
            }
            // The reaction is repaired after any pointed-object deletion, including the
            // no-structure case and an electron container that was left in place.
            if (pointedObject != null) {
                ReactionEditUtils.fixReaction(editor.getContext().getContainedMolecule(), automaticReactionCalculation, editor);
            }
            hasReaction = reactionMolecule != null;
        }
        // Only the Sgroup path reaches this split, because it leaves unMergeNeeded true and
        // returns a component, while removeMObject yields no component. A component ID of -1 means
        // the component was not found, so every disconnected component is split instead.
        if (reactionComponent != null && hasReaction && unMergeNeeded) {
            long componentID = reactionMolecule.getComponentID(reactionComponent);
            if (componentID != -1) {
                reactionMolecule.splitDisconnectedComponent(componentID);
            } else {
                reactionMolecule.splitAllDisconnectedComponents();
            }
            reactionMolecule.rebuildStructures();
            ReactionEditUtils.fixReaction(reactionMolecule, automaticReactionCalculation, editor);
        }

        editor.setHistorizeEnabled(historise);
        if (changed) {
            editor.fireMoleculeChanged("SketchEvent-Delete");
            // When the last object is gone, the view transform is reset so a new drawing starts
            // unscaled and unshifted.
            if (editor.isEmpty()) {
                editor.setIdentityTransform();
            }
            editor.historize(changed);
        }
        return returnValue;
    }

    /**
     * Removes the specified object from the document of the editor.
     *
     * @param pointedMObject the object to remove
     * @param automaticReactionCalculation whether automatic reaction calculation is being performed or not
     */
    private void removeMObject(MObject pointedMObject, boolean automaticReactionCalculation) {
        // Arrows get their own command, presumably because an arrow defines reaction sides,
        // whereas other graphics use the generic removal. The owner's tool is reset afterwards.
        RunnableSketchCommand command;
        if (isArrowPointed(pointedMObject)) {
            command = new RemoveArrowCommand((MPolyline)pointedMObject, automaticReactionCalculation);
        } else {
            command = new RemoveMObjectCommand(pointedMObject, automaticReactionCalculation);
        }
        command.execute(editor.getContext());
        getOwner().getTool().reset();
    }

    /**
     * The reaction component is looked up through the Sgroup's parent before any atom is removed.
     * Once the atoms are gone, the lookup might no longer find it.
     */
    private Molecule removeSgroup(int modifiers, Molecule editorMolecule, SelectionMolecule selectionMolecule, SgroupPO pointedObject) {
        RxnMolecule reactionMolecule = RxnMolecule.getReaction(editorMolecule);
        boolean reactionMoleculeIsPresent = reactionMolecule != null;
        Molecule reactionComponent = null;
        MDocument document = editor.getDocument();
        Sgroup pointedSgroup = pointedObject.getSgroup();
        Molecule pointedSgroupParent = pointedSgroup.getParentMolecule();
        if (reactionMoleculeIsPresent) {
            long componentID = reactionMolecule.getComponentID(pointedSgroupParent);
            if (componentID != -1) {
                reactionComponent = reactionMolecule.getComponent(componentID);
            }
        }
        Vector<MolAtom> neighbors = new Vector<MolAtom>();
        DataSgroup dataSgroup;
        // A pointed data Sgroup is only ungrouped: its atoms stay, neighbors stays empty, and
        // handleAtoms then only restores the non-reaction state.
        if ((dataSgroup = editor.getPointedDataSgroup()) != null) {
            Molecule dataSgroupParentMolecule = dataSgroup.getParentMolecule();
            dataSgroupParentMolecule.ungroupSgroup(dataSgroup);
        } else {
            // Always removes atom 0 rather than indexing forward, because removing an atom shrinks
            // the Sgroup. The loop ends only once removal takes the atom out of the Sgroup.
            // Ligands are collected first, without duplicates, since their bonds vanish with the
            // atom.
            while (pointedSgroup.getAtomCount() > 0) {
                MolAtom firstAtomInSgroup = pointedSgroup.getAtom(0);
                for (int bondIndex = 0; bondIndex < firstAtomInSgroup.getBondCount(); bondIndex++) {
                    MolAtom firstAtomInDataSgroupLigand = firstAtomInSgroup.getLigand(bondIndex);
                    if (firstAtomInDataSgroupLigand != null && !neighbors.contains(firstAtomInDataSgroupLigand)) {
                        neighbors.addElement(firstAtomInDataSgroupLigand);
                    }
                }
                selectionMolecule.removeAtom(firstAtomInSgroup);
                AtomActions.removeAtom(document, firstAtomInSgroup);
            }
        }
        // Clears the pointed references so no stale hit to the deleted Sgroup or its atoms
        // remains.
        editor.setPointedObject(null);
        editor.setPointedSgroups(new ArrayList<Sgroup>());
        // remove the undrawn and disconnected atoms:
        handleAtoms(modifiers, neighbors);
        return reactionComponent;
    }

    /**
     * Removes the given atom (pointedAtom) from the graph of the editor.
     * At the end of the method the atom will not be included in the graph of the editor
     * and there will be no references which involves the deleted atom.
     *
     * @param modifiers for the atom removal
     * @param pointedAtom the atom which should be deleted from the graph of the editor
     * @return component from the model
     */
    private Molecule removeAtom(int modifiers, RxnMolecule reactionMolecule, SelectionMolecule selectionMolecule, MolAtom pointedAtom) {
        // The component is found and split while the atom still exists; afterwards it could no
        // longer be located.
        boolean reactionMoleculeIsPresent = reactionMolecule != null;
        Molecule reactionComponent = null;
        MDocument document = editor.getDocument();
        if (reactionMoleculeIsPresent) {
            long componentID = reactionMolecule.getComponentID(pointedAtom);
            if (componentID != -1) {
                reactionComponent = reactionMolecule.getComponent(componentID);
                unMergeComponent(reactionMolecule, componentID);
            }
        }
        // Ligands are gathered before removal because the atom's bonds, and so the way to reach
        // them, are gone afterwards.
        Vector<MolAtom> neighbors = new Vector<MolAtom>();
        for (int bondIndex = 0; bondIndex < pointedAtom.getBondCount(); bondIndex++) {
            MolAtom ligandAtom = pointedAtom.getLigand(bondIndex);
            if (ligandAtom != null) {
                neighbors.addElement(ligandAtom);
            }
        }
        selectionMolecule.removeAtom(pointedAtom);
        SgroupUtilShadow.removeBrokenSgroup(pointedAtom);
        AtomActions.updateAttachmentPointOrder(pointedAtom);
        handleRGroupAttachments(neighbors);
        // The Sgroups to dissolve are computed before the atom is removed, since membership can
        // only be checked while the atom exists, and they are ungrouped afterwards.
        Set<Sgroup> removableSgroups = SgroupUtilShadow.getRemovableSgroupOf(pointedAtom, true, editor.getContext());
        AtomActions.removeAtom(document, pointedAtom);
        SgroupUtilShadow.ungroupSgroups(removableSgroups, editor.getContext());
        editor.setPointedObject(null);
        // remove the undrawn and disconnected atoms:
        handleAtoms(modifiers, neighbors);
        return reactionComponent;
    }

    /**
     * Splits the given component into its disconnected parts, for example after an atom linking
     * two fragments is deleted.
     */
    private void unMergeComponent(RxnMolecule reaction, long componentID) {
        reaction.splitDisconnectedComponent(componentID);
    }

    /**
     * Removes the pointed bond from the editor molecule.
     *
     * @return
     *  component from the model
     */
    private Molecule removeBond(int modifiers, Molecule editorMolecule, SelectionMolecule selectionMolecule, BondPO pointedObject) {
        // Both end atoms are recorded before the bond goes, so they can be checked afterwards.
        // With the ALT and delete-terminal rules in removeLonelyAtoms, an end left with no bonds
        // may itself be deleted.
        RxnMolecule reactionMolecule = RxnMolecule.getReaction(editorMolecule);
        boolean reactionMoleculeIsPresent = reactionMolecule != null;
        Molecule reactionComponent = null;
        MolBond bond = pointedObject.getBond();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        atoms.add(bond.getAtom1());
        atoms.add(bond.getAtom2());
        if (reactionMoleculeIsPresent) {
            long componentID = reactionMolecule.getComponentID(bond);
            if (componentID != -1) {
                reactionComponent = reactionMolecule.getComponent(componentID);
                unMergeComponent(reactionMolecule, componentID);
            }
        }
        // A bond registered as an Sgroup bond is also taken out of its Sgroup bond container, so
        // that container holds no reference to the deleted bond.
        if (SgroupBondUtil.isBondRegisteredAsSgroupBond(bond)) {
            SgroupBondContainer bondContainer = SgroupBondUtil.initBondContainerFromMoleculeGraph(bond.getParent());
            bondContainer.removeBond(bond);
        }
        handleRGroupAttachments(atoms);
        selectionMolecule.removeBond(bond);
        // The enclosing Sgroup is dissolved only when the bond is not treated as an attachment
        // bond; see isBondConnectedToAttachmentPoint.
        if (!isBondConnectedToAttachmentPoint(bond)) {
            SgroupUtilShadow.ungroupSgroupOf(bond, editor.getContext());
        }
        editorMolecule.removeBond(bond);
        // Refreshes the editor molecule and clears the pointed bond before the end atoms are
        // tidied, so nothing still points at the deleted bond.
        editor.updateMolecule();
        editor.setPntbond(null);
        handleAtoms(modifiers, atoms);
        return reactionComponent;
    }

    /**
     * Returns true if the given object is arrow, else returns false
     */
    private boolean isArrowPointed(MObject mo) {
        return mo instanceof MPolyline && ((MPolyline)mo).isArrow();
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        boolean automaticReactionCalculation = editor.getPainter().getCommon().isAutomaticReactionEnabled();
        // A finished rubber band selection is deleted through a command run by the panel under its
        // lock. The owner must be a SketchPanel here, or the cast fails.
        if (selectHelper.hasSelection()) {
            selectHelper.endSelection();
            reset();
            SketchPanel sketchPanel = (SketchPanel) getOwner();
            Object panelLock = sketchPanel.getMolPanelLock();
            DeleteSelectionCommand cmd = new DeleteSelectionCommand(panelLock, automaticReactionCalculation);
            sketchPanel.execute(cmd);
        }
        editor.setDragged(false);
        // After any release, valence checking runs on the whole molecule with local aromatic
        // checking off and traditional nitrogen allowed.
        setValenceCheckOptionsIfNeeded();
        editor.getMol().valenceCheck();
        setRubberCursor();
        return 0;
    }

    private void setValenceCheckOptionsIfNeeded() {
        Molecule molecule = editor.getMol();
        if (!molecule.isValenceCheckEnabled()) {
            return;
        }
        ValenceCheckOptions opts = new ValenceCheckOptions.Builder()
            .setLocalAromaticChecking(false)
            .setTraditionalNitrogenAllowed(true)
            .build();
        molecule.setValenceCheckOptions(opts);
    }

    @Override
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        return handlePointerMove(true);
    }

    @Override
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        return handlePointerMove(false);
    }

    /**
     * Plain moves always update the rectangle, while drags do so only when the current fragment is
     * empty. An existing selection is cleared before the rectangle is applied. The result is true
     * when the selection was cleared or changed.
     */
    private boolean handlePointerMove(boolean ignoreCurFragEmtyCheck) {
        boolean dirty = false;
        if (ignoreCurFragEmtyCheck || editor.getCurfrag().isEmpty()) {
            if (selectHelper.hasSelection()) {
                MoleculeGraph selectedMolecules = editor.getSelectionDoc().getMainMoleculeGraph();
                dirty = !selectedMolecules.isEmpty();
                if (dirty) {
                    editor.getContext().unselect();
                }
                dirty |= selectHelper.doSelection();
            }
        }
        setRubberCursor();
        return dirty;
    }

    @Override
    public void reset() {
        selectHelper = noSelectHelper;
    }

    @Override
    public void paintTemps1(Graphics2D graphics) {
        selectHelper.paintTemporaries(graphics);
    }

    @Override
    public void prepareMolPaint() {
        selectHelper.prepareMolPaint();
    }

    @Override
    public boolean isSelectHelperSelecting() {
        return selectHelper.isSelecting();
    }

    /**
     * Saves the cursor in place first, then shows the rubber cursor; with no owner nothing is
     * shown.
     */
    public void setRubberCursor() {
        savePreviousCursorIfNeeded();
        Cursor currentCursor = getCursor();
        if (cursorOwner != null) {
            cursorOwner.setCursor(currentCursor);
        }
    }

    /**
     * Saves the owner's cursor only when it is not already the rubber cursor. This way repeated
     * calls never overwrite the saved cursor with the rubber one, and release can restore the real
     * previous cursor.
     */
    private void savePreviousCursorIfNeeded() {
        Cursor cursor = null;
        if (cursorOwner != null) {
            cursor = cursorOwner.getCursor();
        }
        if (cursor != getCursor()) {
            previousCursor = cursor;
        }
    }

    /**
     * Loads the cursor image once and caches it, using the owner's toolkit when there is one, with
     * the hotspot at the top-left corner. If creation throws, the error is logged and the previous
     * cursor is cached instead.
     */
    private Cursor getCursor() {
        if (cursor != null) {
            return cursor;
        }
        URL url = getClass().getResource("/com/beldetia/icons/marvin/delete_cursor32.png");
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        if (cursorOwner != null) {
            toolkit = cursorOwner.getToolkit();
        }
        Image image = toolkit.getImage(url);
        try {
            cursor = toolkit.createCustomCursor(image, new Point(0, 0), "delete");
        } catch (Exception ex) {
            LOG.error("RubberSM.getCursor", ex);
            cursor = previousCursor;
        }
        return cursor;
    }

    /**
     * Returns true if the specified bond (<code>rBond</code>) is connected to an attachment point,
     * else returns false.
     */
    private boolean isBondConnectedToAttachmentPoint(MolBond rBond) {
        // True when either end is an Sgroup atom, or when both ends are freely attachable. For
        // example, a bond between two atoms in no superatom Sgroup gives true for both ends, so
        // its Sgroup is not dissolved.
        MolAtom a1 = rBond.getAtom1();
        MolAtom a2 = rBond.getAtom2();
        if (a1 instanceof SgroupAtom || a2 instanceof SgroupAtom) {
            return true;
        } else if (isFreelyAttachabeAtom(a1) && isFreelyAttachabeAtom(a2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An atom in no superatom Sgroup counts as freely attachable. Inside one, it counts only when
     * listed among the Sgroup's attach atoms; a null list is treated as no attach atoms.
     */
    private boolean isFreelyAttachabeAtom(MolAtom molAtom) {
        SuperatomSgroup superatomSgroup = findSuperatomSgroupOf(molAtom);
        if (superatomSgroup == null) {
            return true;
        } else {
            MolAtom[] attachAtoms = superatomSgroup.getAllAttachAtoms();
            for (int i = 0; attachAtoms != null && i < attachAtoms.length; i++) {
                if (attachAtoms[i] == molAtom) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first Sgroup containing the atom is examined. If that one is not a superatom
     * Sgroup, null is returned even when a later superatom Sgroup also contains the atom.
     */
    private SuperatomSgroup findSuperatomSgroupOf(MolAtom molAtom) {
        if (molAtom.getParent() instanceof Molecule) {
            Molecule molecule = (Molecule) molAtom.getParent();
            Sgroup sgroup = findSgroupOfAtom(molAtom, molecule);
            if (sgroup instanceof SuperatomSgroup) {
                return (SuperatomSgroup)sgroup;
            }
        }
        return null;
    }

    /*
     * find the SGroup that contains molAtom, and return it,
     * or else return null
     */
    private Sgroup findSgroupOfAtom(MolAtom molAtom, Molecule molecule) {

        // Scans in index order and returns the first match.
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            Sgroup sgroup = molecule.getSgroup(i);
            if (sgroup.contains(molAtom)) {
                return sgroup;
            }
        }
        return null;
    }

    private void handleRGroupAttachments(Collection<MolAtom> atoms) {
        /*
         * Attachment point order is updated for the affected R-group atoms:
         */
        for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
            MolAtom a = it.next();
            // Only atoms with atomic number 138 get their attachment point order updated; all
            // others are left as they are.
            if (a.getAtno() == 138) {
                AtomActions.updateAttachmentPointOrder(a);
            }
        }
    }

    /**
     * The atoms are either removed from the atom collection if they are
     * disconnected, or valence check is performed on them if they are still
     * connected.
     */
    private void handleAtoms(int modifiers, Collection<MolAtom> atoms) {
        // Removal must come first so that valence and stereo checks run only on atoms that
        // survive.
        Collection<MolAtom> molAtoms = atoms;
        molAtoms = removeLonelyAtoms(molAtoms, modifiers);
        valanceCheckAtoms(molAtoms);
    }

    private Collection<MolAtom> removeLonelyAtoms(Collection<MolAtom> atoms, int modifiers) {
        MDocument doc = editor.getDocument();
        MoleculeGraph selection = editor.getSelectionDoc().getMainMoleculeGraph();
        // ALT inverts the editor's delete-terminal setting. With the setting on, ALT held gives
        // false; with it off, ALT held gives true.
        boolean removeTerminals = ((modifiers & InputEvent.ALT_MASK) != 0) ^ editor.isDeleteRemovesTerminalAtoms();
        for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
            MolAtom a = it.next();
            // A bondless atom is removed when removeTerminals is set, unless its atomic number is
            // 137. Atoms with atomic number 138 are removed whatever their bonds.
            if (((a.getBondCount() == 0) && (a.getAtno() != 137) && removeTerminals) || a.getAtno() == 138) {
                selection.removeAtom(a);
                SgroupUtilShadow.removeBrokenSgroup(a);
                AtomActions.removeAtom(doc, a);
                // Removes the atom through the iterator, so the caller's collection itself
                // shrinks; the same instance is returned.
                it.remove();
            }
        }
        return atoms;
    }

    private void valanceCheckAtoms(Collection<MolAtom> atoms) {
        for (MolAtom a : atoms) {
            Molecule mol = editor.getMol();
            // Neighbours already deleted elsewhere are skipped by this membership test.
            if (mol.contains(a)) {
                a.valenceCheck();
                // A stereo group mark is kept only if the atom is still chiral. Otherwise it is
                // reset to type 0 with group number 1.
                if (a.getStereoGroupType() != 0) {
                    int chirality;
                    try {
                        // Chirality is read on the expanded molecule, and the finally block
                        // contracts it again even if the calculation throws. An index of -1 counts
                        // as non-chiral.
                        GUIContracter.setExpanded(mol);
                        int index = mol.indexOf(a);
                        chirality = index >= 0 ? mol.getChirality(index) : 0;
                    } finally {
                        GUIContracter.setContracted(mol);
                    }

                    if (chirality == 0) {
                        a.setStereoGroupType(0);
                        a.setStereoGroupNumber(1);
                    }
                }
            }
        }
        // Runs even when the collection is empty, so every deletion path ends by trying to turn a
        // reaction back into a plain molecule.
        RxnActions.restoreNonReactionIfPossible(editor.getContext());
    }
}
