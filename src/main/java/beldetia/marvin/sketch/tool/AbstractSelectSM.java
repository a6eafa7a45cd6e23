/*
 * Handles mouse selection and dragging in the molecule editor. A press picks what lies under the
 * pointer: an atom, bond, group, graphic object or non-structure item. It then either toggles that
 * item in the selection or puts it into the editor's current fragment. Drags move the text cursor,
 * a detached data label, an arrow endpoint or the current fragment, or grow a selection through
 * the select helper. The release joins a moved fragment back, toggles what was clicked, ends the
 * selection and records history. The fields carry state from buttonDown through pointerDrag to
 * buttonUp, so these calls are expected in that order for each gesture.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.cache.ChiralityMapCache;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.selection.SelectHelper;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSelectSM extends SketchMode {

    /**
     * Starts as noSelectHelper and is put back to it by resetSelectHelper after every endSelection
     * and on reset. pointerDrag, paintTemps1, prepareMolPaint and isSelectHelperSelecting all
     * delegate to whichever helper is current at the time.
     */
    protected SelectHelper<?> selectHelper = noSelectHelper;
    /**
     * Set only by buttonDownOnSgroup, when a detached data label is pressed with the plain first
     * button. While it is true, pointerDrag first tries editor.moveDataSgroupLabel. buttonUp
     * clears it together with the editor's data group object.
     */
    private boolean dataSgroupLabelMoving;
    /**
     * The object under the pointer that is moved along with polyline. pointerDrag fills it in from
     * the pointed object on the first drag. buttonUp clears it only on its branch where no
     * fragment moved and move mode is not persistent.
     */
    private MObject draggedObject;
    /**
     * The reaction arrow whose endpoints follow a dragged point. buttonDownOnObject sets it from a
     * highlighted MRArrow, and buttonUp sets it back to null at every release that gets past the
     * text cursor branch.
     */
    private MPolyline polyline;
	/**
	 * True from a press that placed the cursor inside the focused text box until a release inside
	 * that box. While it is set, pointerDrag extends the text selection instead of moving
	 * anything.
	 */
	private boolean selectingText;

    AbstractSelectSM(MolEditor e, ToolOwner owner) {
        super(e, owner);
    }

    private final void resetSelectHelper() {
        selectHelper = noSelectHelper;
    }

    /**
     * Builds a new array on each call from the painter that is current at that moment. The
     * collectors that measure labels get the painter's atom labeller and font settings.
     */
    protected TargetCollector[] getHitTargetCollectors() {
        MolPainter painter = editor.getPainter();
        return new TargetCollector[] {
                Collectors.chargeCollector(painter.getAtomLabeller(), painter.getFontSettings()),
                Collectors.atomCollector(),
                Collectors.bondCollector(),
                Collectors.sgroupCollector(painter.getFontSettings()),
                Collectors.noStructureCollector(painter.getFontSettings()),
                Collectors.mPointCollector(),
                Collectors.mObjectCollector()
        };
    }

    /**
     * Called by buttonDown when the press hits nothing and the editor is not in atom selection
     * mode.
     */
    protected abstract void beginSelection();

    /**
     * pointerDrag consults this to run the select helper, and buttonUp consults it to decide
     * whether the release ends a selection.
     */
    protected abstract boolean isSelecting();

    public boolean isSelector() {
        return true;
    }

    /**
     * Tries these handlers in turn and returns true from the first one that reports a change: text
     * selection, data label move, arrow endpoint drag, fragment move or rotate, then the selection
     * helper. Single-bond drawing runs before the fragment move, but its result is ignored.
     */
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
		if (selectingText) {
			MTextBox t = editor.getFocusedMTextBox();
			if (t != null) {
				DPoint3 ptr = editor.getPointerPos();
				// Passing true while dragging marks the cursor position as extending the
				// selection. A negative index means the pointer is outside the text, so the drag
				// falls through to the other handlers.
				int i = t.determinePosition(ptr, true);
				if (i >= 0) {
                    t.setCursorPos(i, true);
                    return true;
                }
			}
		}
        if (dataSgroupLabelMoving && editor.moveDataSgroupLabel()) {
            return true;
        }
        if (polyline != null) {
            // The dragged object is taken lazily on the first drag event, and only when the
            // pointed object wraps an MObject.
            if (draggedObject == null) {
                PointedObject po = editor.getPointedObject();
                if (po != null && po instanceof MObjectPO) {
                    draggedObject = ((MObjectPO) po).getMObject();
                }
            }
            // Midpoints are excluded, so dragging an arrow midpoint never moves the arrow's ends
            // through this path.
            if (draggedObject != null && !(draggedObject instanceof MMidPoint)) {
                CTransform3D t = editor.getPainter().getTransformations().getViewTransform();
                MPoint[] aps = polyline.getPoints();
                DPoint3 o = null;
                int i = -1;
                // i records which arrow end is being dragged and o the opposite, fixed end in view
                // coordinates. If the dragged object is neither end, i stays -1.
                if (draggedObject.equals(aps[1])) {
                    o = aps[0].getLocation(t);
                    i = 1;
                } else if (draggedObject.equals(aps[0])) {
                    o = aps[1].getLocation(t);
                    i = 0;
                }
                // Without shift, the dragged end keeps its distance r from o but its direction is
                // rounded. Example: o=(0,0) and pointer (-10,-1) give dx=10, dy=1, f=0.0997 rad.
                // Then f/df=1.90 rounds to 2, so phi=0.1047 and r=10.05, which puts the end at
                // (-9.99,-1.05).
                if (o != null && !isShiftDown(modifiers) && i != -1) {
                    DPoint3 pa = editor.getPointerPos();
                    double dx = o.x - pa.x;
                    double dy = o.y - pa.y;
                    // atan2 is skipped when the pointer sits exactly on o, so a zero-length vector
                    // gets angle 0.
                    double f = (dx == 0.0 && dy == 0.0) ? 0.0 : Math.atan2(dy, dx);
                    // snap the direction to 3 degree steps
                    double df = Math.PI / 60;
                    double phi = Math.round(f / df) * df;
                    double r = Math.hypot(dx, dy);
                    DPoint3 pm = new DPoint3(o.x - r * Math.cos(phi), o.y - r * Math.sin(phi), o.z);
                    aps[i].setLocation(pm, t);
                    ((MPoint) draggedObject).setLocation(pm, t);
                } else {
                    // With shift held, or when the dragged object is not an arrow end, the object
                    // is simply translated by the pointer movement since the previous event.
                    DPoint3 dpos = editor.getPointerPosDiff();
                    CTransform3D T = new CTransform3D();
                    T.setTranslation(dpos);
                    draggedObject.transform(T, 1, t);
                    // An arrow end copies the point's new location into the matching arrow point.
                    // A dragged arrow itself (i is -1) copies both of its points.
                    if (i > -1) {
                        aps[i].setLocation(((MPoint) draggedObject).getLocation(), t);
                    } else {
                        if (draggedObject instanceof MRArrow) {
                            DPoint3 p0 = draggedObject.getPoint(0).getLocation();
                            DPoint3 p1 = draggedObject.getPoint(1).getLocation();
                            aps[0].setLocation(p0, t);
                            aps[1].setLocation(p1, t);
                        }
                    }
                }
                // The edited point array is written back on every branch, so the arrow always
                // reflects this event's positions.
                polyline.setPoints(aps);
                return true;
            }
        }
        // When the current fragment is a single atom with exactly one bond, that atom is moved to
        // the pointer and its bond direction is regularized. The method still continues to the
        // fragment move afterwards.
        MoleculeGraph cf = getCurrentFragment().getMainMoleculeGraph();
        if (!cf.isEmpty() && MoleculeDrawingUtil.isAtom(cf)
                && (cf.getAtom(0)).getBondCount() == 1) {
            MolAtom secondAtom = cf.getAtom(0);
            doBondDrawing(modifiers, secondAtom);
        }
        if (editor.moveOrRotateCurfrag(modifiers, true)) {
            return true;
        }
        if (isSelecting()) {
            boolean dirty = false;
            // Without shift, any existing selection is dropped before the helper extends the new
            // one. The non-short-circuit | makes sure doSelection runs even when dirty is already
            // true.
            if (!isShiftDown(modifiers) && !editor.getSelectionDoc().isEmpty()) {
                editor.getContext().unselect();
                dirty = true;
            }
            return dirty | selectHelper.doSelection();
        }
        return false;
    }

    /**
     * Moves secondAtom to the pointer and measures the bond vector to its single neighbour in view
     * coordinates. It then hands MoleculeRelatedUtilities.regularize the raw angle when shift is
     * held, or the snapped angle otherwise. The result reports whether the input state saw pointer
     * movement.
     */
    private boolean doBondDrawing(int mod, MolAtom secondAtom) {
        secondAtom.setLocation(editor.getPointerPos());
        MolAtom firstAtom = (secondAtom.getBond(0)).getOtherAtom(secondAtom);
        DPoint3 secondAtomLocation = secondAtom.getLocation();
        DPoint3 firstAtomLocation = firstAtom.getLocation();
        MolPainterTransformations transformations = editor.getPainter().getTransformations();
        CTransform3D trot = transformations.getViewTransform();
        trot.transform(secondAtomLocation);
        trot.transform(firstAtomLocation);
        double bondVectorX = secondAtomLocation.x - firstAtomLocation.x;
        double bondVectorY = secondAtomLocation.y - firstAtomLocation.y;
        // The zero check keeps a collapsed bond from calling atan2(0,0), and uses 0 as its
        // direction.
        double bondVectorDirection = (bondVectorX == 0.0 && bondVectorY == 0.0) ? 0.0 : Math
                .atan2(bondVectorY, bondVectorX);
        double l = secondAtomLocation.distance2D(firstAtomLocation);
        if ((mod & InputEvent.SHIFT_MASK) != 0) {
            MoleculeRelatedUtilities.regularize(firstAtom, secondAtom, l, bondVectorDirection, transformations);
        } else {
            // snap the bond direction to 7.5 degree steps
            double step = Math.PI / 24;
            // Example: a direction of 0.30 rad divided by a step of 0.1309 gives 2.29, which
            // rounds to 2, so the bond is laid at 0.2618 rad.
            double relAngle = Math.round(bondVectorDirection / step) * step;
            MoleculeRelatedUtilities.regularize(firstAtom, secondAtom, l, relAngle, transformations);
        }
        return editor.getInputState().isPointerMoved();
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    public boolean canPointToMObject() {
        return true;
    }

    /**
     * Returns 1 when the press lands inside the focused text box and starts a text selection, and
     * 0 in every other case. Text hits are ignored while move mode is persistent.
     */
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        MSelectionDocument seldoc = editor.getSelectionDoc();
        if (!editor.isMoveModePersistent()) {
            MTextBox t = editor.getFocusedMTextBox();
            if (t != null) {
                DPoint3 ptr = editor.getPointerPos();
                // Passing false here sets a plain cursor position; pointerDrag passes true to
                // extend from it.
                int i = t.determinePosition(ptr, false);
                if (i >= 0) {
                    t.setCursorPos(i, false);
                    selectingText = true;
                    return 1;
                }
            }
        }
        Molecule mol = editor.getMol();
        // The selection document's main graph is cast to SelectionMolecule, and regenBonds and
        // clonelesscopy below depend on that type.
        SelectionMolecule selmol = (SelectionMolecule) seldoc.getMainMoleculeGraph();
        synchronized (mol.getLock()) {
            PointedObject po = getPointedObject(editor.getPainter().getTransformations());
            // The press picks a single object when move mode is not persistent and either fragment
            // rotation and translation are both off, or the hit is an internally selectable
            // MObject. Otherwise the whole current selection is copied into the current fragment
            // so it can be moved.
            if (!editor.isMoveModePersistent() && ((!isCurrentFragmentRotationEnabled()
                                                   && !isCurrentFragmentTranslationEnabled())
                || (po != null && po instanceof MObjectPO
                    && ((MObjectPO) po).getMObject().isInternalSelectable()))) {
                if (po != null) {
                    if (po instanceof AtomPO) {
                        buttonDownOnAtom(((AtomPO) po).getAtom(), modifiers);
                    } else if (po instanceof BondPO) {
                        buttonDownOnBond(((BondPO) po).getBond(), modifiers);
                    } else if (po instanceof SgroupPO) {
                        Sgroup o = ((SgroupPO) po).getContainedObject();
                        buttonDownOnSgroup(o, modifiers, ((SgroupPO) po).isDataLabelPointed, 
                                dblClick && !editor.isAtomSelectionMode());
                    } else if (po instanceof MObjectPO && isDraggableMObjectPO(po, mol)) {
                        buttonDownOnObject(((MObjectPO) po).getMObject(), modifiers);
                    } else if (po instanceof NoStructurePO) {
                    	NoStructure o = ((NoStructurePO) po).getContainedObject();
						buttonDownOnNoStructure(o, modifiers);
                    }
                } else {
                    // A press on empty space starts an area selection and clears the rotation axis
                    // point. Atom selection mode skips both.
                    if (!editor.isAtomSelectionMode()) {
                        beginSelection();
                        editor.setRotationAxisPoint(null);
                    }
                }
            } else {
                if (!editor.isMoveModePersistent()) {
                    // Move mode becomes 2 when rotation is enabled, 1 when only translation is
                    // enabled, and 0 otherwise.
                    editor.setMoveMode(isCurrentFragmentRotationEnabled() ? 2  
                                       : (isCurrentFragmentTranslationEnabled() ? 1 : 0), false); 
                }
                // The current fragment is built fresh from the selection. Selected atoms go in
                // through clonelesscopy, every selected object except MChemicalStruct wrappers is
                // added, and selected non-structures are added last.
                selmol.regenBonds();
                editor.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(editor.getDocument()));
                MDocument cf = editor.getCurfrag();
                selmol.clonelesscopy(cf.getMainMoleculeGraph());
                for (int i = 0; i < seldoc.getObjectCount(); i++) {
                    MObject o = seldoc.getObject(i);
                    if (!(o instanceof MChemicalStruct)) {
                        cf.addObject(o);
                    }
                }
                NoStructure.addToSelection(cf, seldoc);
            }
            // A double click is handled after either branch, still inside the molecule lock.
            if (dblClick) {
                handleDoubleClick();
            }
        }
        return 0;
    }

    /**
     * Returns false only when all three hold: the object is a reaction sign, automatic reaction
     * handling is enabled, and the molecule is a reaction.
     */
    private boolean isDraggableMObjectPO(PointedObject po, Molecule mol) {
        return !(po.getContainedObject() instanceof MReactionSign) 
                || !editor.getPainter().getCommon().isAutomaticReactionEnabled() 
                || !mol.isReaction();
    }

    /**
     * A double click selects the whole fragment under the pointer, except in atom selection mode.
     */
    private void handleDoubleClick() {
        if (editor.isAtomSelectionMode()) {
            return;
        }
        selectFragment();
    }

	/**
	 * Looks for a target in this order: an atom near the pointer, the first atom of a pointed
	 * group, the first atom of a nearby bond, and finally a graphic object at the pointer. An atom
	 * target toggles its whole connected fragment in the selection. An object target is only
	 * added.
	 */
	protected final void selectFragment() {
		MSelectionDocument seldoc = editor.getSelectionDoc();
		Molecule mol = editor.getMol();
		synchronized (mol.getLock()) {
			SelectionMolecule selmol = (SelectionMolecule) editor
					.getSelectionDoc().getMainMoleculeGraph();
			DPoint3 ptr = editor.getPointerPos();
			double sr = editor.getStickdst();
			MolAtom[] potatoms = mol.getAtomArray();
			CTransform3D trot = editor.getPainter().getTransformations()
					.getViewTransform();
			// The atom and bond searches use the pointer transformed into view coordinates.
			// findObjectAt gets the untransformed position instead.
			DPoint3 p = ptr.clone();
			trot.transform(p);
			MolAtom a = Distance2D.findNearAtom(potatoms, p.x, p.y, sr, true,
					trot);
			MoleculeGraph pmol;
			MObject pobj = null;
			boolean selectedPointingAtABond = false;
			MolBond pointedBond = null;
			if (a == null && editor.getPointedObject() instanceof SgroupPO) {
				Sgroup sgroup = (Sgroup) editor.getPointedObject()
						.getContainedObject();
				// A pointed group with no atoms leaves a as null, so the search goes on to bonds.
				if (sgroup.getAtomCount() > 0) {
					a = sgroup.getAtom(0);
				}
			}
            if (a == null) {
                MolBond[] potbonds = mol.getBondArray();
                if ((pointedBond = Distance2D.findNearBond(potbonds, p.x, p.y, sr, trot)) != null) {
                    a = pointedBond.getAtom1();
                    // selectedPointingAtABond is true only when the bond actually yields a first
                    // atom.
                    selectedPointingAtABond = a != null;
                }
            }
			if (a == null) {
				double[] dist = new double[1];
				pobj = findObjectAt(ptr.x, ptr.y, dist);
			}

			// Rotation, translation, move mode, the current fragment, object selection and the
			// helper are all reset before the fragment selection is applied.
			if (a != null || pobj != null) {
				editor.setCurrfragRotateEnabled(false);
				editor.setCurrfragTranslateEnabled(false);
				editor.setMoveMode(0, false);
				editor.clearCurfrag();
				seldoc.selectAllObjects(false);
				selectHelper.reset();
				if (a != null) {
					MoleculeGraph frag = MoleculeRelatedUtilities.createSelectionMol(mol);
					pmol = a.getParent();
					pmol.findFrag(pmol.indexOf(a), 1, frag);
					boolean hasSelected = false;
					// When the target came from a bond, the bond's own two atoms do not count as
					// already selected. Example: a five-atom fragment where only those two atoms
					// are selected gives hasSelected false, so the whole fragment is fused into
					// the selection.
					if (selectedPointingAtABond && pointedBond != null) {
                        int selAtom1 = selmol.indexOf(pointedBond.getAtom1());
                        int selAtom2 = selmol.indexOf(pointedBond.getAtom2());
                        for (int i = 0; i < frag.getAtomCount() && !hasSelected; ++i) {
                            int idx = selmol.indexOf(frag.getAtom(i));
                            hasSelected = idx >= 0 && idx != selAtom1 && idx != selAtom2;
                        }
						
					} else {
	                    for (int i = 0; i < frag.getAtomCount() && !hasSelected; ++i) {
	                        hasSelected = selmol.indexOf(frag.getAtom(i)) >= 0;
	                    }
					}
					boolean isPointedAtomSelected = selmol.indexOf(a) >= 0;
					// The fragment is unselected only when some other atom of it is selected and
					// the pointed atom is too. Otherwise the whole fragment is fused, so a second
					// double click clears what the first one added.
					if (hasSelected && isPointedAtomSelected) {
						for (int i = 0; i < frag.getAtomCount(); i++) {
							editor.unselectAtom(frag.getAtom(i));
						}
					} else {
						selmol.fuse(frag);
					}
					// Brackets of every group touching the fragment are added to the selection in
					// both branches, including the one that unselects the atoms.
					List<Sgroup> sgroups = SgroupUtilShadow.findContainingSgroups(frag.atoms(), mol);
					sgroups.forEach(sgroup -> addBracketsOfSgroup(sgroup, seldoc));
				} else {
					// An object target is added only if it is not already present. It is never
					// removed here.
					if (pobj != null && !seldoc.contains(pobj)) {
						seldoc.addObject(pobj);
					}
				}
				editor.select();
			}
		}
	}

    /**
     * Skips a null group or one without brackets. Otherwise it adds each bracket to the selection
     * document and marks it selected.
     */
    private void addBracketsOfSgroup(Sgroup sg, MSelectionDocument seldoc) {
        if (sg != null && sg.getBracketCount() != 0) {
			ArrayList<MBracket> brackets = sg.getBrackets();
			brackets.forEach(bracket -> {
                seldoc.addObject(bracket);
                bracket.setSelected(true);
			});
		}
    }

    /**
     * Returns 1 when a text selection ends or a click on empty space clears the selection. It
     * returns 2 when a fragment was joined, a dragged object was released or atom selection mode
     * ended, and 0 otherwise. Historizing is turned off during the call and restored before each
     * return.
     */
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MDocument doc = editor.getDocument();
        editor.updateMolecule();

        boolean histEnabled = editor.setHistorizeEnabled(false);
        doc.setDraggedObject(null);
        MTextBox t = editor.getFocusedMTextBox();
        // A release inside the focused text box ends the text selection. If the release falls
        // outside the text, selectingText stays set and the normal handling below runs.
        if (!editor.isMoveModePersistent() && t != null && selectingText) {
            DPoint3 ptr = editor.getPointerPos();
            int i = t.determinePosition(ptr, false);
            if (i >= 0) {
                t.setCursorPos(i, true);
                selectingText = false;
                editor.setHistorizeEnabled(histEnabled);
                return 1;
            }
        }
        int ret = 0;
        Object molLock = editor.getMol().getLock();
        MoleculeGraph selmol = editor.getSelectionDoc().getMainMoleculeGraph();
        // Only one of these branches runs per release, in this order: label move, area selection,
        // then fragment or object release.
        if (dataSgroupLabelMoving) {
            dataSgroupLabelMoving = false;
            editor.setDataSgroupObject(null);
            ret = 0;
        } else if (!editor.isMoveModePersistent() && editor.getCurfrag().isEmpty() && isSelecting()) {
            ret = endSelection(modifiers);
        } else if (!editor.isAtomSelectionMode()) {
            if (editor.curfragMoved) {
                synchronized (molLock) {
                    // The moved fragment is joined into its join target. A null result clears the
                    // current fragment instead of keeping the moved copy.
                    MDocument scf = editor.join(editor.getCurfragJoin(), editor.getCurfrag(), 3);
                    if (scf != null) {
                        editor.setCurfrag(scf);
                    } else {
                        editor.clearCurfrag();
                    }
                    RxnActions.restoreNonReactionIfPossible(editor.getContext());
                    RxnActions.rebuildReaction(editor.getContext().getContainedMolecule());
                    MDocument cf = editor.getCurfrag();
                    MoleculeGraph mcf = cf.getMainMoleculeGraph();
                    // If the moved fragment is part of the selection, the pointed atom and bond
                    // are cleared. Move mode 3 then drops to 1 when 3D rotation is impossible, or
                    // otherwise resets its rotation axis. A single moved atom or bond becomes the
                    // pointed object instead.
                    if (selmol.contains(mcf)) {
                        editor.setPointedObject(null);
                        editor.setPntbond(null);
                        if (getMoveMode() == 3) {
							if (!editor.can3DRotateStructure()) {
								editor.setMoveMode(1, false);
							} else {
								editor.setRotationAxisPoint();
								editor.setActualRotate3dPhiX_Y(false);
							}
                        }
                    } else {
                        if (MoleculeDrawingUtil.isAtom(mcf)) {
                            MolAtom a = mcf.getAtom(0);
                            editor.setPointedObject(new AtomPO(a));
                        } else {
                            editor.setPointedObject(null);
                        }
                        editor.setPntbond(MoleculeDrawingUtil.isBond(mcf) ? mcf.getBond(0) : null);
                    }
                    editor.setDragged(false);
                    editor.fireMoleculeChanged("SketchEvent-MoleculeJoined");
                    ret = 2;
                }
            } else if (editor.isMoveModePersistent()) {
                if (!editor.isDragged()) {
                    editor.setMoveMode(0, false);
                    handleButtonRelease(modifiers);
                }  
            } else if (draggedObject != null) {
                ret = 2;
                draggedObject = null;
            } else {
                // A release after a press without movement toggles whatever the press put into the
                // current fragment.
                handleButtonRelease(modifiers);
            }
            if (!editor.isMoveModePersistent()) {
                editor.clearCurfrag();
            }
        }
        // Atom selection mode can end here whichever branch ran above, and that always yields 2.
        if (editor.isAtomSelectionMode() && editor.canEndAtomSelectionMode()) {
            editor.endAtomSelectionMode();
            ret = 2;
        }
        if (!editor.isMoveModePersistent()) {
            editor.setCurrfragRotateEnabled(false);
            editor.setCurrfragTranslateEnabled(false);
            editor.setMoveMode(0, false);
        }
        editor.setDragged(false);
        polyline = null;
        editor.invokeSelectionChangedEvent();
        editor.setHistorizeEnabled(histEnabled);
        EditorContext context = editor.getContext();
        // Only a result of 2, meaning the structure changed, re-checks the reaction through
        // ReactionEditUtils.
        if (ret == 2) {
        	ReactionEditUtils.fixReaction(context.getContainedMolecule(),
                  editor.getPainter().getCommon().isAutomaticReactionEnabled(), editor);
        }
        // With doHist set, a result of 2 records history and 0 remembers the last selection for
        // later. A result of 1 records history only when an unselection is pending.
        if (doHist && ret == 2) {
            context.histrorizeWithNoMolPropertyChange(false);
        } else if (doHist && ret != 1) {
            editor.setLastSelectionToPrepareHistorizing();
        } else if (doHist && editor.getHistorizeUnSelection()) {
            context.histrorizeWithNoMolPropertyChange(false);
            editor.setHistorizeUnSelection(false);
        }
        // The chirality cache entry is removed on every release except the early return that ends
        // a text selection.
        ChiralityMapCache.getInstance().remove();
        return ret;
    }

    /**
     * Toggles each item of the current fragment in the selection. Without shift, chemical
     * structures already held by the selection lose their atoms; otherwise their atoms are added.
     * Other objects and non-structures flip their membership, and a pointed polyline is added in
     * every case.
     */
    protected void handleButtonRelease(int modifiers) {
        MDocument selectionDocument = editor.getSelectionDoc();
        MoleculeGraph selectedMolecule = selectionDocument.getMainMoleculeGraph();
        synchronized (editor.getMol().getLock()) {
            MDocument cf = editor.getCurfrag();
            for (int i = 0; i < cf.getObjectCount(); i++) {
                MObject o = cf.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mm = (MChemicalStruct) o;
                    MoleculeGraph m = mm.getMoleculeGraph();
                    int na = m.getAtomCount();
                    // Example: a plain click on an atom first clears the selection in
                    // buttonDownOnAtom. The selection then cannot contain the atom, so the release
                    // selects it.
                    if (selectedMolecule.contains(m) && !isShiftDown(modifiers)) {
                        for (int j = 0; j < na; j++) {
                            MolAtom a = m.getAtom(j);
                            selectedMolecule.removeAtom(a);
                        }
                    } else if (na != 0) {
                        for (int j = 0; j < na; j++) {
                            MoleculeRelatedUtilities.selectAtom(m.getAtom(j), selectedMolecule);
                        }
                        unselectSubSelection();
                    }
                } else {
                    if (!selectionDocument.contains(o)) {
                        selectionDocument.addObject(o);
                    } else {
                        selectionDocument.removeObject(o);
                        o.setSelected(false);
                    }
                }
            }
            List<NoStructure> noStructuresInSelection = NoStructure.getAllFromDocument(selectionDocument);
            for (NoStructure struct : NoStructure.getAllFromDocument(cf)) {
                if (noStructuresInSelection.contains(struct)) {
                    struct.setSelected(false);
                    NoStructure.removeFromDocument(struct, selectionDocument);
                } else {
                    struct.setSelected(true);
                    NoStructure.storeInDocument(struct, selectionDocument);
                }
            }
            PointedObject po = editor.getPointedObject();
            if (po != null) {
                Object contained = po.getContainedObject();
                if (contained instanceof MPolyline) {
                    selectionDocument.addObject((MObject) contained);
                }
            }
            editor.select();
        }
    }

    /**
     * Closes the helper and puts back the default one. A press and release on empty space without
     * a drag, shift or atom selection mode clears the selection and returns 1.
     */
    protected int endSelection(int modifiers) {
        selectHelper.endSelection();
        resetSelectHelper();
        if (!editor.isDragged() && !isShiftDown(modifiers) && !editor.isAtomSelectionMode()) {
            editor.getContext().unselect();
            return 1;
        }
        return 0;
    }

    private boolean isShiftDown(int modifiers) {
        return (modifiers & InputEvent.SHIFT_MASK) != 0;
    }

    /**
     * Two tools count as equal only when their runtime classes are identical.
     */
    public boolean containedObjectEquals(EditorTool o) {
        return (o != null) && (o.getClass() == getClass());
    }

    public boolean pointerMove(int modifiers, MouseEvent ev) {
        return false;
    }

    public void reset() {
        resetSelectHelper();
    }

    public void paintTemps1(Graphics2D g) {
        selectHelper.paintTemporaries(g);
    }

    public void prepareMolPaint() {
        selectHelper.prepareMolPaint();
    }

    public boolean isSelectHelperSelecting() {
        return (selectHelper.isSelecting());
    }

    /**
     * Reacts to three modifier changes and returns 1 for each, or 0 for anything else. Releasing
     * shift while bit 0x10 is set rotates the current molecule. Pressing or releasing shift in
     * move mode 3 switches the 3D rotation flag on or off. The first test is checked before the
     * third, so a shift release with that bit set never reaches it.
     */
    public int modkeyChange(int mod) {
        int oldmod = editor.getModifiers();
        if (
                ((mod & InputEvent.SHIFT_MASK) == 0) &&
                ((oldmod & InputEvent.SHIFT_MASK) != 0) &&
                ((mod & 0x10) != 0)
        ) {
            editor.rotateCurrentMoleculeTo3DegreesLine();
            return 1;
        } else if (
                ((mod & InputEvent.SHIFT_MASK) != 0) &&
                ((oldmod & InputEvent.SHIFT_MASK) == 0) &&
				(getMoveMode() == 3)
        ) {
            editor.setActualRotate3dPhiX_Y(true);
            return 1;
        } else if (
                ((mod & InputEvent.SHIFT_MASK) == 0) &&
                ((oldmod & InputEvent.SHIFT_MASK) != 0) &&
				(getMoveMode() == 3)
        ) {
            editor.setActualRotate3dPhiX_Y(false);
            return 1;
        } else {
            return 0;
        }
    }

	/**
	 * Modifiers are compared for equality, so any other combination, such as with ctrl, leaves
	 * selection alone. Shift toggles the atom directly in the selection and empties the current
	 * fragment. A plain press clears the selection and holds the atom in a new current fragment,
	 * which the release then selects or a drag moves.
	 */
	protected void buttonDownOnAtom(MolAtom a, int modifiers) {
		boolean wasSelected = a.isSelected();
		if (editor.isAtomSelectionMode()) {
			editor.addToAtomSelection(a);
		} else if (modifiers == (MouseEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK)) {
			if (wasSelected) {
				editor.unselectAtom(a);
			} else {
				MoleculeRelatedUtilities.selectAtom(a, editor.getSelectionDoc().getMainMoleculeGraph());
				unselectSubSelection();
			}
			editor.clearCurfrag();
		} else if (modifiers == MouseEvent.BUTTON1_MASK) {
			editor.unselect();
			editor.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(editor.getDocument()));
			MoleculeGraph mcf = editor.getCurfrag().getMainMoleculeGraph();
			MoleculeRelatedUtilities.selectAtom(a, mcf);
			unselectSubSelection();
		}
	}

	protected void buttonDownOnBond(MolBond b, int modifiers) {
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
		// The bond counts as selected only when both of its atoms are selected. Example: with one
		// atom selected, a shift press selects both.
		boolean wasSelected = a1.isSelected() && a2.isSelected();
		if (editor.isAtomSelectionMode()) {
			editor.addToAtomSelection(a1, a2);
		} else if (modifiers == (MouseEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK)) {
			if (wasSelected) {
				editor.unselectAtom(a1);
				editor.unselectAtom(a2);
			} else {
				MoleculeRelatedUtilities.selectAtom(a1, editor.getSelectionDoc().getMainMoleculeGraph());
				MoleculeRelatedUtilities.selectAtom(a2, editor.getSelectionDoc().getMainMoleculeGraph());
				unselectSubSelection();
			}
			editor.clearCurfrag();
		} else if (modifiers == MouseEvent.BUTTON1_MASK) {
			editor.unselect();
			editor.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(editor.getDocument()));
			MoleculeGraph mcf = editor.getCurfrag().getMainMoleculeGraph();
			MoleculeRelatedUtilities.selectAtom(a1, mcf);
			MoleculeRelatedUtilities.selectAtom(a2, mcf);
			unselectSubSelection();
		}
	}

	private void buttonDownOnSgroup(Sgroup sg, int modifiers,
			boolean isDataLabelPointed, boolean dblClick) {
		// wasSelected starts true and stays true for a group with no atoms, so a shift press on
		// such a group takes the unselect branch and changes nothing.
		boolean wasSelected = true;
		for (int i = 0; i < sg.getAtomCount(); i++) {
			wasSelected &= sg.getAtom(i).isSelected();
		}
		if (modifiers == (MouseEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK)) {
			if (wasSelected) {
				for (int i = 0; i < sg.getAtomCount(); i++) {
					MolAtom a = sg.getAtom(i);
					editor.unselectAtom(a);
				}
			} else {
				for (int i = 0; i < sg.getAtomCount(); i++) {
					MolAtom a = sg.getAtom(i);
					MoleculeRelatedUtilities.selectAtom(a,
							editor.getSelectionDoc().getMainMoleculeGraph());
					unselectSubSelection();
				}
			}
			editor.clearCurfrag();
		} else if (isDataLabelPointed
				&& (modifiers == (MouseEvent.BUTTON1_MASK | InputEvent.CTRL_MASK) || dblClick)) {
			DataSgroup dsg = (DataSgroup) sg;
			if (dsg.getFieldType() == 4) {
				NetUtil.openURL(dsg.getData());
			}
		} else if (modifiers == MouseEvent.BUTTON1_MASK) {
			// A plain press on a detached data label clears the selection and starts the label
			// move without building a current fragment.
			if (isDataLabelPointed) {
				DataSgroup dsg = (DataSgroup) sg;
				if (dsg.isDataDetached()) {
					editor.unselect();
					dataSgroupLabelMoving = true;
					editor.setDataSgroupObject(dsg);
					return;
				}
			}
			editor.unselect();
			editor.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(editor
							.getDocument()));
			MoleculeGraph mcf = editor.getCurfrag().getMainMoleculeGraph();
			for (int i = 0; i < sg.getAtomCount(); i++) {
				MolAtom a = sg.getAtom(i);
				MoleculeRelatedUtilities.selectAtom(a, mcf);
				unselectSubSelection();
			}
			// The fragment's bonds are rebuilt after all of the group's atoms have been added to
			// it.
			mcf.regenBonds();
		}

	}

    /**
     * A shift press toggles the object in the selection document and may link a highlighted arrow
     * for dragging. A plain press puts the object into a new current fragment as the document's
     * dragged object, and the last highlighted arrow becomes polyline.
     */
    private void buttonDownOnObject(MObject o, int modifiers) {
        boolean wasSelected = o.isSelected();
        MDocument seldoc = editor.getSelectionDoc();
        if (modifiers == (MouseEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK)) {
            if (wasSelected) {
                seldoc.removeObject(o);
                o.setSelected(false);
            } else {
                boolean contains = false;
                // The loop runs backwards so that removing by index does not skip items. Children
                // of o are removed because o now covers them. If o or one of its ancestors is
                // already selected, o is not added again.
                for (int i = seldoc.getObjectCount() - 1; i >= 0; i--) {
                    MObject oo = seldoc.getObject(i);
                    if (oo.isChildOf(o)) {
                        seldoc.removeObject(i);
                    } else {
                        if (o == oo || o.isChildOf(oo)) {
                            contains = true;
                        }
                    }
                }
                if (!contains) {
                    seldoc.addObject(o);
                    unselectSubSelection();
                }
            }
            editor.updateFocus();
            editor.clearCurfrag();
            // After a shift press on a point that is not a reaction arrow midpoint, each
            // highlighted arrow rebuilds the current fragment around the point. The last arrow
            // found is the one kept.
            if ((o instanceof MPoint) && !editor.isReactionArrowMidPoint(o)) {
                MDocument doc = editor.getDocument();
                List<MObject> objs = doc.getAllObjects();
                List<MObject> hobjs = new ArrayList<>();
                int n = objs.size();
                for (int i = 0; i < n; i++) {
                    if (doc.isHighlighted(objs.get(i))) {
                        hobjs.add(objs.get(i));
                    }
                }
                n = hobjs.size();
                for (int i = 0; i < n; i++) {
                    if (hobjs.get(i) instanceof MRArrow) {
                        polyline = (MRArrow) hobjs.get(i);
                        editor.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(editor.getDocument()));
                        editor.getCurfrag().addObject(o);
                        doc.setDraggedObject(o);
                    }
                }
            }
        } else if (modifiers == MouseEvent.BUTTON1_MASK) {
            PointedObject po = editor.getPointedObject();
            MObject mo = editor.getTheSelectedMObject();
            // The selection is cleared unless the pointed object is a child of the single selected
            // MObject, or that selected object is a text box.
            if ((po == null) 
                || (mo == null) 
                || (!(po instanceof MObjectPO)) 
                || !(((MObjectPO) po).getMObject().isChildOf(mo))) {
                if (!(mo instanceof MTextBox)) {
                    editor.unselect();
                }
            }
            // Reaction arrow midpoints are never put into the current fragment or marked as
            // dragged.
            if (!editor.isReactionArrowMidPoint(o)) {
                editor.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(editor.getDocument()));
                editor.getCurfrag().addObject(o);
                MDocument doc = editor.getDocument();
                doc.setDraggedObject(o);
                List<MObject> objs = doc.getAllObjects();
                List<MObject> hobjs = new ArrayList<>();
                int n = objs.size();
                for (int i = 0; i < n; i++) {
                    if (doc.isHighlighted(objs.get(i))) {
                        hobjs.add(objs.get(i));
                    }
                }
                n = hobjs.size();
                for (int i = 0; i < n; i++) {
                    MObject ho = hobjs.get(i);
                    if (ho instanceof MRArrow) {
                        polyline = (MRArrow) ho;
                    }
                }
            }
        }
    }

    /**
     * A shift press toggles the item in the selection and, on removal, also drops it from the
     * current fragment. A plain press clears the selection and stores the item in the current
     * fragment for the release to toggle.
     */
    private void buttonDownOnNoStructure(NoStructure structure, int modifiers) {
		boolean wasSelected = structure.isSelected();
        if (modifiers == (MouseEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK)) {
            if (wasSelected) {
            	NoStructure.removeFromDocument(structure, editor.getSelectionDoc());
				NoStructure.removeFromDocument(structure, editor.getCurfrag());
				structure.setSelected(false);
            } else {
                NoStructure.storeInDocument(structure, editor.getSelectionDoc());
				structure.setSelected(true);
                unselectSubSelection();
            }
        } else if (modifiers == MouseEvent.BUTTON1_MASK) {
            editor.unselect();
            NoStructure.storeInDocument(structure, editor.getCurfrag());
			unselectSubSelection();
        }
    }

    /**
     * Clears the sub-selection container in both the document and the selection document. It is
     * called wherever something is newly selected.
     */
    private void unselectSubSelection() {
        editor.getDocument().setObjectContainingSelection(null);
        editor.getSelectionDoc().setObjectContainingSelection(null);
    }
}
