package beldetia.marvin.sketch;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.iterator.IteratorFactory;

import com.beldetia.marvin.editor.molecule.fusion.MolJoin;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The main class for 2D molecule editing.
 */
public class MolEditor implements Serializable, StereoConstants {

    private EditorTool currentTool;
    private int moveMode;
    private boolean persistentMoveMode;
    private MDocument document;
    private MSelectionDocument selectionDoc;
    private History history;
    private boolean isAxisSet;
    private int rotation3DMode = -1;

	public synchronized boolean edit(int cmd, MObject mo, Color arg) {
		int i = document.indexOf(mo);
		if (i < 0) {
		    return false;
		}
		// Acts on the connected object, not on mo itself; false if mo is not in the document or
		// nothing is connected.
		MObject mo1 = document.getConnectedObject(i);
		if (mo1 != null) {
		    // Commands 0, 1 and 2 set the color, line color and background. Any other command
		    // changes nothing but still records history and returns true.
		    switch (cmd) {
			case 0:
			    mo1.setColor(arg);
			    break;
			case 1:
			    mo1.setLineColor(arg);
			    break;
			case 2:
			    mo1.setBackground(arg);
			    break;
		    }
		    historize(false);
		    return true;
		}
		return false;
	}

	public synchronized boolean edit(int cmd, MObject mo, double arg) {
		int i = document.indexOf(mo);
		if (i < 0) {
		    return false;
		}

		MObject mo1 = document.getConnectedObject(i);
		if (mo1 != null) {
		    switch (cmd) {
			case 0:
			    ((MPolyline) mo1).setThickness(arg);
			    break;
			case 1:
			    if (mo1 instanceof MPolyline) {
				MPolyline pl = (MPolyline) mo1;
				// An arc angle is applied only to two-point polylines; other objects are left as
				// they are.
				if (pl.getPointCount() == 2) {
				    pl.setArcAngle(arg);
				}
			    }
			    break;
			case 2:
			case 3:
			    // Paired commands pick end 0 or 1: 2 and 3 for skip, 4 and 5 for arrow length, 6
			    // and 7 for arrow width.
			    int j = cmd - 2;
			    ((MPolyline) mo1).setSkip(j, arg);
			    break;
			case 4:
			case 5:
			    j = cmd - 4;
			    ((MPolyline) mo1).setArrowLength(j, arg);
			    break;
			case 6:
			case 7:
			    j = cmd - 6;
			    ((MPolyline) mo1).setArrowWidth(j, arg);
			    break;
			case 8:
			    MTextDocument text = ((MTextBox) mo1).getTextDocument();
			    MFont f = text.getDefaultFont();
			    // Only the size changes; the family and style of the default font are kept.
			    text.setDefaultFont(new MFont(f.getFamily(), f.getStyle(), arg));
		    }
		    historize(false);
		    return true;
		}
		return false;
	}

    /** Selects all objects and atoms */
	public void select() {
		final Molecule mol = getMol();
		synchronized (mol.getLock()) {
			// Objects are deselected in the document but selected in the selection document, under
			// the molecule lock.
			getDocument().selectAllObjects(false);
			getSelectionDoc().selectAllObjects(true);
			rationalizeSelection();
		}
	}

	/** Deselects all objects and atoms */
	public void unselect() {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            final MTextBox t = getTheSelectedMTextBox();
            // Drops focus from the single selected text box first, so setFocus can remove it if it
            // is empty.
            if ((t != null) && t == document.getFocus()) {
                setFocus(null);
            }
            
            getSelectionDoc().selectAllObjects(false);
            clearSelection();
            document.setObjectContainingSelection(null);
            NoStructure.removeAllFromDocument(getSelectionDoc());
            for (NoStructure s : NoStructure.getAllFromDocument(getDocument())) {
                s.setSelected(false);
            }
            clearSelectionHPoints();
        }
	}

	public void updateFocus() {
	    final MTextBox t = null;
		setFocus(t);
    }

	public void setFocus(MObject o) {
		final MDocument doc = document;

		MObject old = doc.getFocus();
		// An empty text box is removed from both documents once focus leaves it, so abandoned text
		// boxes do not remain.
		if ((old != null) && (old != o)) {
			if (old instanceof MTextBox && old.isEmpty()) {
			    doc.removeObject(old);
			    getSelectionDoc().removeObject(old);
			    old = null;
			}
		}

		doc.setFocus(o);
		selectionDoc.setFocus(o);

		final MTextBox t = ((o != null) && (o instanceof MTextBox)) ? (MTextBox) o : null;
		doc.setObjectContainingSelection((t != null) && t.hasSelection() ? t : null);
		selectionDoc.setObjectContainingSelection((t != null) && t.hasSelection() ? t : null);

		// An empty text box that lost focus was already removed and old set to null, so that case
		// never records history.
		if (old != null && old != o && old instanceof MTextBox) {
		    String s = ((MTextBox) old).getText();
		    int i = doc.indexOf(old);
		    MDocument prevdoc = history.getPreviousDocument(1);

		    // Compares against the object at the same index in the previous history document;
		    // history is recorded only when the text changed or there is no text box there to
		    // compare with.
		    if (prevdoc != null && i < prevdoc.getObjectCount() && i >= 0
			    && prevdoc.getObject(i) instanceof MTextBox) {
			String prevs = ((MTextBox) prevdoc.getObject(i)).getText();
			if (!prevs.equals(s)) {
			    historize(false);
			}
		    } else {
			historize(false);
		    }
		}
	}
    
    /**
     * Returns a selected MTextBox if the selection consists of exactly one
     * MTextBox. Otherwise returns null.
     */
    private MTextBox getTheSelectedMTextBox() {
        MObject o = getTheSelectedMObject();
        return ((o != null) && o instanceof MTextBox)
                ? (MTextBox) o : null;
    }
    
    public MObject getTheSelectedMObject() {
        MObject o = null;
        int nm = 0;

        for (int i = 0; i < getSelectionDoc().getObjectCount(); i++) {
            MObject mo = getSelectionDoc().getObject(i);
            if (mo instanceof MChemicalStruct) {
                if (!mo.isEmpty()) {
                    return null;
                }
                nm++;
            } else {
                if (o != null) {
                    return null;
                }
                o = mo;
            }
        }
        // Empty chemical structures are tolerated, but more than one of them, any non-empty one,
        // or a second other object gives null.
        return nm < 2 ? o : null;
    }
    
    /** 
     * Returns all selected MObjects except for Molecular Objects
     */
    public MObject[] getSelectedMObjects() {
        return getMObjects(getSelectionDoc());
    }

    public MObject[] getMObjects() {
        return getMObjects(document);
    }
    
    private static MObject[] getMObjects(MDocument document) {
        List<MObject> v = new ArrayList<MObject>();
        List<MObject> list = document.getAllObjects();

        // Walks backward, so the array is in reverse document order; chemical structures and
        // internally selectable objects are left out.
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = list.get(i);
            if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                v.add(o);
            }
        }
        MObject[] objs = new MObject[v.size()];
        v.toArray(objs);
        return objs;
    }
    
    public MDocument join(MolJoin j, MDocument gdoc, int options) {
        MoleculeGraph g = (gdoc == null) ? null : gdoc.getMainMoleculeGraph();
        SelectionMolecule sg = (j != null) ? j.join(g, options) : null;
        SgroupUtilShadow.removeUngroupedSgroups(getContext());
        // With nothing to join but more than one object in the fragment, an empty selection is
        // still created so the graphics in it are returned.
        if (sg == null && gdoc != null && gdoc.getObjectCount() > 1) {
            sg = new SelectionMolecule();
        }
        if (sg != null && gdoc != null) {
            MDocument doc = new MSelectionDocument(sg);
            for (int i = 0; i < gdoc.getObjectCount(); i++) {
                MObject o = gdoc.getObject(i);
                if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                    doc.addObject(o);
                }
            }
            final MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
            final Molecule mol = getMol();
            // Drops selected atoms that the join left outside the molecule; the loop runs downward
            // so removals do not shift indexes still to be visited.
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                if (!mol.contains(sel.getAtom(i))) {
                    sel.removeAtom(i);
                }
            }
            return doc;
        }
        return null;
    }

    public void rationalizeSelection() {
        MDocument seldoc = getSelectionDoc();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        // A selection with more than one object or any atom cannot stay inside a single object's
        // selection.
        if (seldoc.getObjectCount() > 1 || !sel.isEmpty()) {
            getDocument().setObjectContainingSelection(null);
            getSelectionDoc().setObjectContainingSelection(null);
        }

        // Clears focus, which may remove an empty text box and record history.
        this.updateFocus();
    }

    /**
     * Unselects an atom.
     * @param a the atom
     */
    public void unselectAtom(MolAtom a) {
        // Removes the atom from the selection graphs and clears its own flag, so both stay
        // consistent.
        getSelectionDoc().removeAtomFromGraphs(a);
        a.setSelected(false);
    }

    /**
     * Returns the object belonging to the pointer.
     */
    public Object getObjectAtPointer() {
        PointedObject po = getPointedObject();
        return (po != null) ? po.getContainedObject() : null;
    }

    
    public MPoint getMPointerPos() {
        PointedObject po = getPointedObject();
        MPoint p = null;
        if (po != null) {
            p = po.getContainedObjectMPointerPos();
        }
        // Falls back to the raw pointer position when the pointed object gives none.
        return (p != null) ? p : new MPoint(getPointerPos());
    }

    private int rgroupIdOf(MolAtom atom) {
    	Molecule mol = getMol();
    	
        if ((mol instanceof RgMolecule) && (atom != null)) {
        	RgMolecule rmol = (RgMolecule)mol;
        	synchronized (mol.getLock()) {
        		return rmol.rgroupIdOf(atom);
        	}
        }
        // -1 when the molecule has no R-groups or the atom is null.
        return -1;
    }

    /**
     * Returns the molecule being edited. If the Rgroup definitions are not
     * drawn, then the root declared in the RgGraph will be returned.
     */
    public Molecule getMol() {
    	Molecule mol =  (document != null) ? (Molecule) document.getMainMoleculeGraph(): null;
        MolPainterCommon painterCommon = getPainter().getCommon();
        // With R-group definitions hidden, the root graph is edited; a null document gives null.
        if (!painterCommon.isRgDefinitionVisible() && mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule) ((RgMoleculeGraphIface)mol).getRootG();
        }
        return mol;
    }

    
    
    public MDocument getDocument() {
        return document;
    }
    
    public void setDocument(final MDocument doc, final boolean keepView) {
        // The view is reset unless keepView is set and the new document has content.
        if (!keepView || doc.isEmpty()) {
            setIdentityTransform();
        }
        final MDocument old = document;
        // Setting the same document keeps the current selection document; a new one gets a fresh,
        // empty selection document.
        if (old != doc) {
            document = doc;
            final MSelectionDocument sd = MoleculeRelatedUtilities.createSelectionDoc(doc);
            selectionDoc = sd;
            setNewKeyboardMotion(true);
        }
    }

    /*
     * 1. Removes the brackets of partly selected SGroups
     * 2. Returns all the other brackets
     */
    private List<MObject> removeExtraObjects(MDocument document) {
        Molecule molecule = document.getPrimaryMolecule();
        List<MObject> removedObjects = new ArrayList<MObject>();
        for (MObject object : document.getAllObjects()) {
            if (object instanceof MBracket) {
                MBracket mBracket = (MBracket) object;
                Sgroup sgroup = SgroupUtilShadow.findContainingSgroup(mBracket, molecule);
                boolean thereIsSgroupPresent = sgroup != null;
                if (thereIsSgroupPresent) {
                    // Selects every bracket of the S-group; a partly selected S-group loses this
                    // bracket from the document, and all other brackets, including those without
                    // an S-group, are returned.
                    for (MBracket bracket : sgroup.getBrackets()) {
                        bracket.setSelected(true);
                    }
                }
                boolean sgroupPartlySelected = thereIsSgroupPresent && !sgroup.isTotalSelected(molecule);
                if (sgroupPartlySelected) {
                    document.removeObject(object);
                } else {
                    removedObjects.add(object);
                }
            }
        }
        return removedObjects;
    }
    
    private void deselectReactionArrow(Molecule molecule) {
        if (molecule instanceof RxnMolecule) {
            RxnMolecule rxnmol = (RxnMolecule) molecule;
            List<MRArrow> reactionArrows = rxnmol.getReactionArrowList();
            for (MRArrow arrow : reactionArrows) {
                if (arrow != null) {
                    arrow.setSelected(false);
                }
            }
        }
    }

    public Molecule getMolSelection() {
    	if (getSelectionDoc().isEmpty()) {
    		return new Molecule();
    	}
    	
        // Works on a clone so the document being edited is left unchanged; an empty selection
        // gives a new empty Molecule.
        MDocument documentClone = (MDocument) getDocument().clone();
        List<MObject> extraObjects = removeExtraObjects(documentClone);
        Molecule primaryMolecule = documentClone.getPrimaryMolecule();
        removeUnselectedSgroup(primaryMolecule);
        Molecule molecule = setMolToRgOrRxn(primaryMolecule);
        documentClone.setMainMoleculeGraph(molecule);
        ColorSetUtil.copySets(documentClone, document);
        MolPainterCommon common = getPainter().getCommon();
        ReactionEditUtils.fixReaction(molecule, common.isAutomaticReactionEnabled(), this);
        for (MObject  object : documentClone.getAllObjects()) {
            boolean objectIsNotSelected = !object.isSelected();
            boolean objectIsNotMChemicalStruct = !(object instanceof MChemicalStruct);
            // Unselected brackets kept in the extra-object list survive, except for simple
            // graphical brackets, which are removed like other unselected objects.
            boolean objectIsNotBelongsToExtraObjectsNeitherBrackets = !extraObjects.contains(object) || isSimpleGraphicalBracket(object);
            
            if (objectIsNotSelected && objectIsNotMChemicalStruct && objectIsNotBelongsToExtraObjectsNeitherBrackets) {
                documentClone.removeObject(object);
            }
        }
        // Selected atoms are kept but deselected in the copy; every other atom is removed.
        for (final MolAtom a : documentClone.getMainMoleculeGraph().getAtomArray()) {
            if (a.isSelected()) {
                a.setSelected(false);
            } else {
                documentClone.getMainMoleculeGraph().removeAtom(a);
            }
        }
        documentClone.selectAllObjects(false);
        NoStructure.removeUnSelectedFrom(documentClone);
        NoStructure.unSelectInDocument(documentClone);
        this.deselectReactionArrow(documentClone.getPrimaryMolecule());
        this.deselectObjects(documentClone.getAllObjects());
        return documentClone.getPrimaryMolecule();
    }

    private boolean isSimpleGraphicalBracket(MObject o) {
        return o instanceof MBracket && ((MBracket)o).getBracketOrientation() == 5;
    }

    private void deselectObjects(final Iterable<MObject> objects) {
        for (MObject object : objects) {
            object.setSelected(false);
        }
    }

    private Molecule setMolToRgOrRxn(Molecule molecule) {
        Molecule mol = molecule;
        final RgMolecule rgmol = mol instanceof RgMolecule ? (RgMolecule)mol : null;
        final RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            rxmol.removeEmptyComponents();
            boolean isAbs = this.getAbsoluteFlagFromReactionSelection(rxmol);
            MRArrow reactionArrow = rxmol.getReactionArrow(false);
            // A reaction whose arrow exists but is not selected is reduced to a plain molecule;
            // for an R-group molecule it replaces the root, so the R-group wrapper is kept.
            if (reactionArrow != null && !reactionArrow.isSelected()) {
                Molecule m = rxmol.simplifyToMolecule();
                m.setAbsStereo(isAbs);
                if (rgmol == null) {
                    mol = m;
                } else {
                    rgmol.setRoot(m);
                }
            }
        }
        return mol;
    }

    private boolean getAbsoluteFlagFromReactionSelection(RxnMolecule rxmol) {
        boolean isAbs = false;
        for (Molecule molecule : rxmol.getAllFragments()) {
            for (MolAtom atom : molecule.getAtomArray()) {
                // True if any selected atom lies in a fragment with absolute stereo; false when
                // nothing is selected.
                isAbs = isAbs || (atom.isSelected() && molecule.isAbsStereo());
            }
        }
        return isAbs;
    }

    private void removeUnselectedSgroup(Molecule molecule) {
        if (molecule instanceof RgMolecule) {
            Molecule m;
            IteratorFactory.RgComponentIterator rci;
            final RgMolecule rgmol = (RgMolecule)molecule;
            
            m = rgmol.getRoot();
            removeSgroups(m);
            rci = new IteratorFactory(molecule).createRgComponentIterator();
            while (rci.hasNext()) {
                removeSgroups(rci.next());
            }
        } else {
            removeSgroups(molecule);
        }
    }

    private void removeSgroups(final Molecule m) {
        for (int i = m.getSgroupCount() - 1; i >= 0; i--) {
            final Sgroup sg = m.getSgroup(i);
            // Multiple, superatom and amino acid groups are always kept; other groups are
            // ungrouped unless fully selected. The loop runs downward because ungrouping removes
            // entries.
            if (sg.getSgroupType() != SgroupType.MULTIPLE && sg.getSgroupType() != SgroupType.SUPERATOM && sg.getSgroupType() != SgroupType.AMINOACID && !isSelectedSgroup(sg)) {
                m.ungroupSgroup(sg, 0);
            }
        }
    }

    private boolean isSelectedSgroup(final Sgroup sg) {
        for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = sg.getAtom(i);
            if (!a.isSelected()) {
                return false;
            }
        }
        // A multicenter group also needs its central atom selected; a group with no atoms counts
        // as selected.
        if (sg instanceof MulticenterSgroup) {
            MolAtom center = ((MulticenterSgroup)sg).getCentralAtom();
            if (center != null) {
                return center.isSelected();
            }
        }
        return true;
    }

    
    public boolean isAllSelected() {
        MDocument doc = document;
        MDocument sel = getSelectionDoc();
        // Compares only counts: connected objects, atoms of the graph unions and NoStructure
        // objects, not which items they are.
        if (doc.getConnectedObjectCount() == sel.getObjectCount()) {
            MoleculeGraph m = doc.getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
            return (m.getAtomCount() == sm.getAtomCount()) && (NoStructure.getAllFromDocument(doc).size() == NoStructure.getAllFromDocument(sel).size());
        }
        return false;
    }


    private MDocument curfrag;

    /**
     * Sets the document of the current fragment.
     * @param doc the document.
     */
    public void setCurfrag(MDocument doc) {
        MDocument old = curfrag;
        // A replaced fragment document is cleared; the tool is told the current fragment even when
        // it did not change.
        if (old != doc) {
            curfrag = doc;
            old.clear();
        }
        if (currentTool != null) {
            currentTool.setCurrentFragment(curfrag);
        }
    }

    public MDocument getCurfrag() {
        return curfrag;
    }

    private MolJoin curfragJoin;
    
    /**
     * Returns the join of the current fragment.
     * @return the join
     */
    public MolJoin getCurfragJoin() {
        return curfragJoin;
    }
    
    public void setCurfragJoin(MolJoin j) {
        curfragJoin = j;
    }


    /**
     * Sets the moving mode.
     * @param mode the move mode
     * @param persistent true to persist this mode.
     */
	public void setMoveMode(int mode, boolean persistent) {
	moveMode = mode;
	if (currentTool != null) {
	    currentTool.setMoveMode(mode);
	}
	persistentMoveMode = persistent;
		if (mode == 3) {
			// Exactly two join atoms define the rotation axis.
			if (MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc()).size() == 2) {
				setRotationAxisPoint();
			}
	    setActualRotate3dPhiX_Y(false);
	    setRotate3direction(0);
		}
		if (mode == 0) {
			// Going back to plain move mode also sets the persistent flag to false, overriding the
			// value just stored above.
			set3DRotationMode(-1, false);
		}
    }

    /**
     * Returns true if the move mode is persistent.
     */
    public boolean isMoveModePersistent() {
	return persistentMoveMode;
    }

	/**
	 * Returns the 3D rotation mode.
	 */
	public int get3DRotationMode() {
		return rotation3DMode;
	}

	/**
	 * Sets the 3D rotation mode and whether the move mode is persistent.
	 */
	public void set3DRotationMode(int rot3dMode, boolean b) {
		rotation3DMode = rot3dMode;
		persistentMoveMode = b;
		switch (rot3dMode) {
			case -1:
				// The axis point is kept if it was set explicitly.
				if (!isAxisSet) {
					setRotationAxisPoint(null);
				}
				break;
			case 0:
				final List<MolAtom> jal = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
				final int na = jal.size();
				if (na == 1) {
					setAtomSelectionMode(2);
					final SelectionMolecule selmol = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
					final MolAtom a = jal.get(0);
					MoleculeRelatedUtilities.selectAtom(a, selmol);
					setRotationOrigoPoint(a.getLocation());
					// setMoveMode(0, false) calls back into this method with -1, so after the one-
					// or zero-atom branches rotation3DMode ends at -1 and the persistent flag is
					// false.
					setMoveMode(0, false);
					setRotationAxisPoint(null);
				} else if (na == 0) {
					setAtomSelectionMode(2);
					setMoveMode(0, false);
					setRotationAxisPoint(null);
				} else if (na == 2) {
					setRotationOrigoPoint(jal.get(0).getLocation());
					setRotationAxisPoint(jal.get(1).getLocation());
					setActualRotate3dPhiX_Y(false);
				}
				break;
			case 1:
				setRotationAxisPoint(null);
				// Direction 1 with the phi vector (1, 0); case 2 uses (0, 1) with direction -1.
				setRotate3DPhiVector(1.0, 0.0);
				setRotate3direction(1);
				break;
			case 2:
				setRotationAxisPoint(null);
				setRotate3DPhiVector(0.0, 1.0);
				setRotate3direction(-1);
				break;
			case 3:
				// Sets the move mode directly rather than through setMoveMode, so the
				// mode-specific steps there do not run.
				moveMode = 2;
				if (currentTool != null) {
					currentTool.setMoveMode(moveMode);
				}
				break;
			case 4:
				final List<MolAtom> jl = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
				if (jl.size() == 1) {
					setRotationOrigoPoint(jl.get(0).getLocation());
				}
				setRotationAxisPoint(null);
				break;
			case 5:
				setActualRotate3dPhiX_Y(false);
				// Lets a later reset to -1 clear the axis point again.
				isAxisSet = false;
				break;
		}
	}
}
