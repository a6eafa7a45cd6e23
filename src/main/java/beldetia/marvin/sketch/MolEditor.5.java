package beldetia.marvin.sketch;

import beldetia.formats.MolExporter;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {

    private EditorTool currentTool;
    /**
     * Transient fields are not serialized.
     */
    private transient PointedObject pntObject;
    private int moveMode;
    private MDocument document; 

    private History history;

    //CurFrag
    private MDocument curfrag;
    /** Pattern fragment behined the actual curfrag */
    private MDocument prevCurfrag;
    private MoleculeGraph flyingBondMol;

    //rotate.. (shadowselection)
    private boolean canRotCurfrag;
    private boolean canMovCurfrag;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;
    private double rotateZPhi;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private int rotate3direction;
    private Molecule atomBranchPiece;
    private Molecule piece;
    private Molecule pieceOriginalObject;
    private Molecule showMolecule;
    private MolAtom jointAtom;
    private boolean bondDraggedAlong = true;
    private boolean historizeEnabled = true;
    private boolean documentEdited;
    private transient boolean deserializing;
    /**
     * Holds four scroll bar values. Undo and redo replace the array with the one from history.
     */
    private int[] scrollBarVals = new int[4];
    private MDocument lastSelectionDoc;
    private Point lastSelectionCorner;
    private double lastSelectionScale = 0.0;
    private boolean selectionHistorized;
    private boolean historizeUnSelection;
    private transient EditorInput inputState = new EditorInput();
    private transient EditorListener listener;
    
    /**
     * Creates an {@link SgroupPO} for the objects in the current selection doc.
     * Returns <code>null</code> if none of them belongs to an sgroup.
     * @return an {@link SgroupPO} for the objects in the current selection doc.
     */
    private SgroupPO getSgroupPOForObjects() {
        final List<MObject> list = getSelectionDoc().getAllObjects();
        SgroupPO result;
        // The first object that resolves to an sgroup wins. The others are not examined.
        for (final MObject mObject : list) {
            result = getSgroupPOFor(mObject);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private SgroupPO getSgroupPOFor(final MObject mObject) {
        // A rectangle corner point stands for its parent rectangle, which is then resolved the
        // same way.
        if (mObject instanceof MRectanglePoint) {
            return getSgroupPOFor(((MRectanglePoint) mObject).getParentRect());
        }
        if (mObject instanceof MBracket) {
            return createPOFor(SgroupUtilShadow.findContainingSgroup((MBracket) mObject, getMol()));
        }
        return null;
    }

    private SgroupPO createPOFor(Sgroup sg) {
        return sg != null ? new SgroupPO(sg) : null;
    }

    SgroupPO getSgroupPOfor(BondPO bpo) {
        final MolBond bond = bpo.getBond();
        // The sgroup of the first atom is preferred. The second atom is tried only if the first
        // has none.
        SgroupPO spo = getSgroupPOfor(bond.getAtom1());
        if (spo == null) {
            spo = getSgroupPOfor(bond.getAtom2());
        }
        return spo;
    }

    /** 
     * Returns a pointed or menurequested SgroupPO.
     * @see #getSgroupPOForMenu()
     * @see #getPointedSgroupPO()
     */
    public SgroupPO getSgroupPO() {
        // The selection takes precedence over the pointed object.
        SgroupPO spo = getSgroupPOForMenu();
        if (spo == null) {
            spo = getPointedSgroupPO();
        }
        return spo;
    }

    private SgroupPO getPointedSgroupPO() {
        // Pointed sgroups are reported only when nothing is selected. With a selection,
        // getSgroupPOForMenu() applies instead.
        if (!getSelectionDoc().isEmpty()) {
            return null;
        }
        final PointedObject po = getPointedObject();
        if (po instanceof SgroupPO) {
            return (SgroupPO) po;
        }
        else if (po instanceof AtomPO) {
            return getSgroupPOfor(((AtomPO) po).getAtom());
        }
        else if (po instanceof BondPO) {
            return getSgroupPOfor((BondPO) po);
        }
        else if (po instanceof MObjectPO) {
            return getSgroupPOFor(((MObjectPO) po).getMObject());
        }
        return null;
    }
    
        public AtomPO getAtomPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            final MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
            // A menu atom is offered only when the selection is a single atom.
            if (MoleculeDrawingUtil.isAtom(m)) {
                return new AtomPO(m.getAtom(0));
            }
        }
        return null;
    }

    public BondPO getBondPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            final MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
            // A menu bond is offered only when the selection is exactly one bond with at most two
            // atoms.
            if (m.getAtomCount() <= 2 && m.getBondCount() == 1) {
                return new BondPO(m.getBond(0));
            }
        }
        return null;
    }
    
    public SgroupPO getSgroupPOForMenu() {
        final MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
        // Sgroups are looked up first through the selected atoms. If that fails, brackets and
        // bracket corner points in the selection are used.
        SgroupPO result = getSgroupPO(m);
        if (result == null) {
            result = getSgroupPOForObjects();
        }
        return result;
    }
    
    /**
     * Returns an SgroupPO containing all of the atoms in the given <code>m</code>
     * molgraph provided there is one.
     * If the atoms lie in nested SGroups, the enclosing one is returned.
     * Returns <code>null</code> otherwise (when the atoms of <code>m</code> are parts
     * of <em>different</em> SGroups).
     *
     * @param m is a molgraph should be contained by an sgoup
     * @return an SgroupPO for <code>m</code>; <code>null</code> if there is no
     *      SGroup containing the atoms of <code>m</code> or if the atoms of
     *      <code>m</code> are from different SGroups
     */
    public SgroupPO getSgroupPO(final MoleculeGraph m) {
        Sgroup sg = null;
        Sgroup g;
        final Molecule mol = getMol();
        // The first atom's smallest enclosing sgroup seeds the result. A later atom may widen it
        // to an sgroup that encloses it; any other mismatch gives null, including a mix of atoms
        // with and without an sgroup. For example, atoms in S1 and in S2, with S1 nested in S2,
        // yield S2. An empty graph yields null.
        for (int i = 0; i < m.getAtomCount(); i++) {
            g = mol.findSmallestSgroupContaining(m.getAtom(i));
            if (i == 0) {
                sg = g;
            }
            else if (sg != g) {
                if (g != null && sg != null && sg.isDescendantOf(g)) {
                    sg = g;
                }
                else if (g != null && sg != null && g.isDescendantOf(sg)) {
                    // noop, we keep sg
                }
                else {
                    return null;
                }
            }
        }
        return sg != null ? new SgroupPO(sg) : null;
    }

    public PointedObject getObjectForMenu() {
        final MDocument seldoc = getSelectionDoc();
        PointedObject po;
        // With nothing selected, the focused text box is the menu target, if there is one.
        if (seldoc.isEmpty()) {
            final MTextBox tbox = getFocusedMTextBox();
            return tbox != null ? new MObjectPO(tbox) : null;
        }
        if (seldoc.isSimpleMolecule()) {
            po = null;
            if ((po = getAtomPOForMenu()) != null) {
                return po;
            }
            if ((po = getBondPOForMenu()) != null) {
                return po;
            }
            if ((po = getSgroupPOForMenu()) != null) {
                return po;
            }
        }
        else if (seldoc.getObjectCount() == 2 && seldoc.getMainMoleculeGraph().isEmpty()) {
            // last chanche: a single non-molecule object
            for (int i = 0; i < 2; i++) {
                final MObject mo = seldoc.getObject(i);
                if (!(mo instanceof MChemicalStruct)) {
                    return createMObjectPO(mo);
                }
            }
        }
        return null;
    }

    public PointedObject getObjectForPopup() {
        final PointedObject po = getObjectForMenu();
        if (po != null) {
            return po;
        }
        // The pointed object is used only when nothing is selected. A selection that yields no
        // menu object gives null.
        return getSelectionDoc().isEmpty() ? getPointedObject() : null;
    }

    
    /**
     * Returns the dimension of the current mol.
     * @return the dimension of the current mol
     */
    public int getMolDim() {
        final Molecule mol = getMol();
        // Never less than 2. A null or 0D molecule reports 2, while 3D stays 3.
        int d = mol != null ? mol.getDim() : 0;
        return d >= 2 ? d : 2;
    }
    
    
    public int getUndo() {
        return history.getCapacity();
    }

    public void setUndo(int capacity) {
        history.setCapacity(capacity);
        // The current state is recorded at once, so the history starts under the new capacity.
        historize(false);

    }

    public void clearHistory() {
        history.clear();
    }
    
    public void setHistory(History hist) {
        history = hist;
    }
    
    public History getHistory() {
        return history;
    }
    
    public boolean hasChanged() {
        return history.hasChanged();
    }
    
    public boolean isDocumentEdited() {
        return documentEdited;
    }
    
    public void setDocumentEdited() {
        documentEdited = true;
    }

    public boolean isUndoEnabled() {
        return history.isUndoable();
    }

    public synchronized boolean isRedoEnabled() {
        return history.isRedoable();
    }

    public synchronized boolean backInHistory() {
        if (history.isUndoable()) {
            history.back();
            return true;
        }
        return false;
    }

    public synchronized boolean undo() {
        // A pending keyboard move is recorded before undoing, so undo reverts that move rather
        // than skipping it.
        if (!isNewKeyboardMotion()) {
            historize(false);
            setNewKeyboardMotion(true);
        }
        
        final MObject focusedo = document.getFocus();
        // Typed text in a focused, non-empty text box is recorded first, so it is not lost by
        // going back.
        if (focusedo != null && focusedo instanceof MTextBox && !focusedo.isEmpty()) {
            historize(false);
        }
        if (history.isUndoable()) {
            // The molecule is read before back(), so the listener gets the state before and after
            // the undo.
            Molecule oldMolecule = history.getMolecule();
            MDocument doc = history.back();
            
            final Point2D newCorner = history.getCorner();
            // The view corner is restored before the document is replaced.
            getPainter().setCorner(newCorner);

            setDocument(doc, true);
            resetEditor();

            Molecule newMolecule = getMol();
            fireMolPropertyChange(oldMolecule, newMolecule);
            updateName(newMolecule);
            
            // If the restored state has a selection, the next unselection is marked to be
            // historized.
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());
            
            // The scroll bar values are replaced by the array stored in the history entry.
            scrollBarVals = history.getScrollBarHist();
            
            // The view rotation is restored along with the document.
            getPainter().setRTransform(history.getRotationMatrix());
            updateSelectionHPoints();
            return true;
        }
        return false;
    }
    
    /**
     * Stores the given scale in the history if historizing is enabled.
     * @param scale the scale to store
     */
    public void saveScaleToHistory(double scale) {
        // The scale is dropped silently while historizing is disabled.
        if (historizeEnabled) {
            history.setScale(scale);
        }
    }

    public int[] getScrollBarVals() {
        return scrollBarVals;
    }

    public synchronized boolean redo() {
        if (history.isRedoable()) {
            // The corner is read before forward(), so the zoom step below runs only if the view
            // position changed.
            Point oldCorner = history.getCorner();
            MDocument doc = history.forward();
            Point2D newCorner = history.getCorner();
            
            getPainter().setCorner(newCorner);
            scrollBarVals = history.getScrollBarHist();
            setDocument(doc, true);
            resetEditor();
            
            Molecule oldMolecule = history.getMolecule();
            Molecule newMolecule = getMol();
            fireMolPropertyChange(oldMolecule, newMolecule);
            updateName(newMolecule);
            
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());
            
            MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
            boolean selectionToZoom = history.getSelectionToZoom();
            
            getPainter().setRTransform(history.getRotationMatrix());
            
            if (!(oldCorner.equals(newCorner))) {
                if (selectionToZoom || (molgToZoom != null)) {
                    MoleculeGraph[] mg = null;
                    if (selectionToZoom) {
                        mg = new MoleculeGraph[] {getSelectionDoc().getMainMoleculeGraph()};
                    } else {
                        mg = molgToZoom;
                    }
                    // Restoring the zoom expects exactly one graph. Otherwise a message and a
                    // stack trace are printed, and the first graph is used if there is an array.
                    if ((mg == null) || (mg.length != 1)) {
                        System.err.println("unsupportedOldBehaviour");
                        new Exception().printStackTrace();
                        if (mg != null) {
                            getPainter().setBoundsFor(mg[0]);
                        }
                    } else {
                        getPainter().setBoundsFor(mg[0]);
                    }
                }
            } 
            updateSelectionHPoints();
            return true;
        }
        return false;
    }

    public void updateName(Molecule mol) {
        final MDocument doc = mol.getDocument();
        // Every MNameTextBox in the document gets the graph invariant and a regenerated name.
        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            if (doc.getObject(i) instanceof MNameTextBox) {
                final MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
                textBox.setGrinv(mol.getGrinvCC());
                String name;
                try {
                    name = MolExporter.exportToFormat(mol, "name:ascii");
                } catch(Exception e) {
                    name = "Name cannot be generated.\nReason:\t" + e.getMessage() + ".";
                }
                textBox.setText(name);
                getPainter().setToAlignNameTextBox();
            }
        }
    }

    private void fireMolPropertyChange(Molecule oldMolecule, Molecule newMolecule) {
        if (listener != null) {
            listener.moleculeChanged(oldMolecule, newMolecule);
        }
    }

    /**
     * Informal molecule changed notification. 
     * Just fires a {@link EditorListener#moleculeChanged(String, Molecule)}
     * event with the given property and a <code>null</code> molecule.
     * 
     * @param property the property name to fire
     */
    public void fireMoleculeChanged(String property) {
        if (listener != null) {
            listener.moleculeChanged(property, null);
        }
    }
        
    /**
     * Informal molecule changed notification.
     * Just fires a {@link EditorListener#moleculeChanged(String, Molecule)}
     * event with the given property and the given <code>newMol</code> molecule.
     * 
     * @param property the property name to fire
     * @param newMol the hypothetically new molecule
     */
    public void fireMoleculeChanged(String property, Molecule newMol) {
        if (listener != null) {
            listener.moleculeChanged(property, newMol);
        }
    }

    /**
     * Sets whether the history features are enabled ('turned on')
     * 
     * @param enabled <code>true</code> = turns on the history features
     *      <code>false</code> = turns off the history features
     * @return the previous value of the history feature switch
     */
    public boolean setHistorizeEnabled(boolean enabled) {
        // Returns the old value so a caller can restore it after a batch of edits.
        boolean old = historizeEnabled;
        historizeEnabled = enabled;
        return old;
    }

    public void historizeAfterZoom(boolean isSel, MoleculeGraph[] molg) {
        if (!historizeEnabled) {
            return;
        }
        // The zoom flags are set after historize(), which resets them, so they stay attached to
        // the new entry.
        historize(false);        
        history.setSelectionToZoom(isSel);
        history.setMolGraphToZoom(molg);
    }
    
    /**
     * Resets the pending selection snapshot. A scale of 0 together with null fields means there is
     * no snapshot.
     */
    void clearLastSelectionToPrepareHistorizing() {
        lastSelectionDoc = null;
        lastSelectionCorner = null;
        lastSelectionScale = 0;
        selectionHistorized = false;
    }

    public void setLastSelectionToPrepareHistorizing() {
        if (!historizeEnabled) {
            return;
        }
        // The document and view are captured when a selection starts, for historize() to push
        // later. The snapshot counts only if cloning returned a document.
        lastSelectionDoc = document.cloneDocument();
        lastSelectionCorner = getPainter().getCorner();
        lastSelectionScale = getPainter().getScale();
        selectionHistorized = (lastSelectionDoc != null);
    }
    
    public void setHistorizeUnSelection(boolean histUnSel) {
        historizeUnSelection = histUnSel;
    }
    
    public boolean getHistorizeUnSelection() {
        return historizeUnSelection;
    }

    public void historize(boolean isChemicalChange) {
        if (!historizeEnabled) {
            return;
        }
        
        final MDocument doc = document;
        final MoleculeGraph mol = doc.getMainMoleculeGraph();
        final double scale = getPainter().getScale();
        
        // A snapshot taken when the selection was made is pushed first, so undo can go back to the
        // state before the selection. It is cleared right after, so it is pushed only once.
        if (hasSelection()) {
            if (selectionHistorized) {
                history.historize(lastSelectionDoc, lastSelectionCorner, 0, lastSelectionScale, getPainterViewTransform());
                history.setSelectionToZoom(false);
                history.setMolGraphToZoom(null);
                setHistorizeUnSelection(true);
            }
        }
        clearLastSelectionToPrepareHistorizing();
        
        // The document is recorded while holding the main molecule graph's lock, so a concurrent
        // edit cannot change it midway.
        synchronized (mol.getLock()) {
            history.historize(doc, getPainter().getCorner(), 0, scale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
        }
        
        final Molecule newMolecule = getMol(); 
        // While deserializing, no listener is notified and selection handle points are not
        // updated. The name box is still refreshed.
        if (!deserializing) {
            if (isChemicalChange) {
                final Molecule oldMolecule = history.getMolecule();
                fireMolPropertyChange(oldMolecule, newMolecule);
            }
            updateSelectionHPoints();
        }
        updateName(newMolecule);
        // The document counts as edited whenever the history can move in either direction.
        // Otherwise the flag is reset here.
        documentEdited = history.isUndoable() || history.isRedoable();

        // The molecule name is cleared only after the snapshot has been recorded.
        if (isChemicalChange) {
            handleChemicalChange();
        }
    }

    private void handleChemicalChange() {
        if (document.getMainMoleculeGraph() instanceof Molecule) {
            ((Molecule) document.getMainMoleculeGraph()).setName("");
        }
    }

    /**
     * Same steps as historize(boolean), but it never notifies the listener and never updates
     * selection handle points.
     */
    void historizeWithNoMolPropertyChange(boolean isChemicalChange) {
        if (!historizeEnabled) {
            return;
        }
        
        final MDocument doc = document;
        final MoleculeGraph mol = doc.getMainMoleculeGraph();
        final double scale = getPainter().getScale();
        
        if (hasSelection()) {
            if (selectionHistorized) {
                history.historize(lastSelectionDoc, lastSelectionCorner, 0, lastSelectionScale, getPainterViewTransform());
                history.setSelectionToZoom(false);
                history.setMolGraphToZoom(null);
                setHistorizeUnSelection(true);
            }
        }
        clearLastSelectionToPrepareHistorizing();
        
        synchronized (mol.getLock()) {
            history.historize(doc, getPainter().getCorner(), 0, scale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
        }
        
        updateName(getMol());
        documentEdited = history.isUndoable() || history.isRedoable();

        if (isChemicalChange) {
            handleChemicalChange();
        }
    }

    public void resetDocumentEdited() {
        documentEdited = false;
    }
    
    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    public void setBondDraggedAlong(boolean draggedAlong) {
        bondDraggedAlong = draggedAlong;
    }
    
    public void setDragged(boolean dragged) {
        inputState.setDragged(dragged);
    }

    public boolean isDragged() {
        return inputState.isDragged();
    }

    public int getModifiers() {
        return inputState.getModifiers();
    }


    /**
     * Sets the current tool and passes the editor's fragment and rotation state to it.
     * @param mode the new tool of the editor, may be <code>null</code>
     */
    public void setTool(EditorTool mode) {
        EditorTool oldTool = currentTool;    
        currentTool = mode;
        // Passing null leaves the editor without a tool. Otherwise the editor's fragment and
        // rotation state is copied into the new tool.
        if (currentTool != null) {
            currentTool.setPointedSgroups(getPointedSgroups());
            currentTool.setShadowedFragment(prevCurfrag);
            // The "paint only the sprouted fragment" flag carries over from the previous tool. It
            // is false when there was none.
            currentTool.setPaintOnlyTheSproutedFragment(oldTool != null ? oldTool.isPaintOnlyTheSproutedFragment() : false);
            currentTool.setSproutedFragment(showMolecule);
            currentTool.setFlyingBondMol(flyingBondMol);
            currentTool.setJointAtom(jointAtom);
            currentTool.setCurrentFragment(curfrag);
            currentTool.setPiece(piece);
            currentTool.setMoveMode(moveMode);
            currentTool.setAtomBranchPiece(atomBranchPiece);
            currentTool.setCurrentFragmentRotationEnabled(canRotCurfrag);
            currentTool.setCurrentFragmentTranslationEnabled(canMovCurfrag);
            currentTool.setRotationCenter(rotO);
            currentTool.setRotationAxisPoint(rotAxisPoint);
            currentTool.setCurrentFragmentRadius(curfragR);
            currentTool.setRotateZPhi(rotateZPhi);
            currentTool.setRotate3DPhiVector(rotate3dPhiX, rotate3dPhiY);
            currentTool.set3DRotationAngle(rotate3dPhi);
            currentTool.set3DRotationDirection(rotate3direction);
        }
    }

    /**
     * Sets the 'sprouted' fragment to be drawn on the drawing area.
     * The fragment (its document if it has one) is transformed by the
     * inverse view transform, then passed to the current tool.
     * 
     * @param pieceMol the new 'sprouted' fragment, may be <code>null</code>
     * @param origMol the original molecule of the piece.
     *      Can be <code>null</code>.
     */
    public void setPiece0(Molecule pieceMol, Molecule origMol) {
        // The piece is transformed in place. If it has a document, the whole document moves, so
        // its other objects stay aligned. Passing the same piece twice transforms it twice.
        if (pieceMol != null) {
            final MDocument pieceDoc = pieceMol.getDocument();
            if (pieceDoc != null) { 
                pieceDoc.transform(getPainterInvViewTransform());
            } else {
                pieceMol.transform(getPainterInvViewTransform());
            }
        }
        piece = pieceMol;

        if (currentTool != null) {
            currentTool.setPiece(piece); 
        }

        pieceOriginalObject = origMol;
    }

    public void setPntbond(MolBond bond) {
        final PointedObject po = getPointedObject();
        final BondPO bpo = po instanceof BondPO ? (BondPO) po : null;
        // A null bond clears the pointed object only when a bond is currently pointed. A new
        // BondPO is made only for a different bond.
        if (bond == null && bpo != null) {
            setPointedObject(null);
        }
        else if (bond != null && (bpo == null || bpo.getBond() != bond)) {
            setPointedObject(new BondPO(bond));
        }
    }
    
    public PointedObject getPointedObject() {
        return pntObject;
    }

    public void setPointedObject(PointedObject po) {
        pntObject = po;
    }
    
    
    public void clearCurfrag() {
        // Any NoStructure placeholders are also removed, and the flying bond graph is dropped.
        curfrag.clear();
        NoStructure.removeAllFromDocument(curfrag);
        setFlyingBondMol(null);
    }

}
