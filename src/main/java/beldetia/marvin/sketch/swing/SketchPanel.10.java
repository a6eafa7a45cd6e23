package beldetia.marvin.sketch.swing;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RotationContext;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.ChargePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.marvin.sketch.modules.ChangeSelection;
import beldetia.marvin.sketch.swing.actions.ZoomModel;
import beldetia.marvin.sketch.swing.modules.MObjectPropertiesDialog;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.ChargeSketchMode;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.QueryBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;

import com.beldetia.marvin.editor.molecule.fusion.merge.atom.AtomMergeContext;
import com.beldetia.marvin.editor.molecule.fusion.merge.atom.AtomMerger;
import java.awt.Toolkit;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

/**
 * A Swing-based 2D chemical structure editor.
 */

public class SketchPanel extends MolPanel implements WindowListener, ComponentListener, AncestorListener,
    ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {

    private SketchCanvas sketchCanvas;

    private MolPainter mpainter;

    private EditorTool currentTool;

    private boolean isViewRotated = false;

    private boolean popupTriggeredOnUnixLikeSystems = false;

    private final MolEditor editor;

    /**
     * Sets the active sketch tool
     * @param tool       the tool to activate
     * @param changeSel  changes the selection in the sketcher
     * @param modChanged true if a structural change is initiated
     */
    @Override
    public void setTool(EditorTool tool, boolean changeSel, boolean modChanged) {
      EditorTool prevTool = currentTool;

      boolean selectionChanged = false;

      // A null tool yields an empty molecule, so it always takes the no-molecule branch below.
      Molecule originalMol = tool != null ? tool.getMol() : new Molecule();

      MolEditor e = getEditor();
      e.clearCurrentFragment();
      getEditor().setAtomBranchPiece(null);
      getEditor().clearShowMolecule();

      // The old tool is released only when a different, non-null tool replaces it.
      if (tool != null && currentTool != null && currentTool != tool) {
        currentTool.release();
      }

      // By operator precedence this reads (non-null and non-empty molecule) or MoleculeSM, so a
      // MoleculeSM takes this branch even when it carries no atoms.
      if (originalMol != null && !originalMol.isEmpty() || tool instanceof MoleculeSM) {

        // When an object is pointed at, the tool is not switched at all. The pointed atom or bond
        // is rewritten instead, and currentTool stays as it was.
        if (canHandleObjectOverwriteChange(originalMol, modChanged)) {
          if(overwritePointedObject(originalMol)) {
            firePropertyChange("mol", null, originalMol);
            selectionChanged = true;
          }
        } else {
          // deactivate old tool
          if (currentTool != null) {
            currentTool.deactivate(this);
          }
          // activate new tool
          currentTool = tool;
          if (currentTool != null) {
            currentTool.activate(this, getEditor().getContext());
          }
          // set new tool to canvas
          getCanvas().setTool(currentTool);
          // set new tool to the editor
          getEditor().setTool(currentTool);

          // Editing works on a clone, so positioning the bond below leaves the tool's own molecule
          // untouched.
          Molecule clonedMol = MoleculeRelatedUtilities.cloneMol(originalMol);
          getEditor().setPiece0(clonedMol, originalMol);
          MDocument mdoc = originalMol != null ? originalMol.getDocument() : null;

          if (((mdoc == null) || mdoc.isSimpleMolecule()) &&
              (MoleculeDrawingUtil.isAtom(clonedMol) || MoleculeDrawingUtil.isBond(clonedMol))) {

            if (MoleculeDrawingUtil.isBond(clonedMol)) {
              MolAtom a1 = clonedMol.getAtom(0);
              MolAtom a2 = clonedMol.getAtom(1);

              DPoint3 p = clonedMol.getLocation();
              a1.setXY(p.x, p.y);
              // The bond is laid out horizontally from the molecule location, with the atoms 1.54
              // apart along x.
              a2.setXY(p.x + 1.54, p.y);

              // For a query bond only the query string is remembered. lastBondFlags keeps its
              // previous value in that case.
              int f = clonedMol.getBond(0).getFlags();
              if (clonedMol.getBond(0) instanceof QueryBond) {
                getEditor().lastQueryBondString = clonedMol.getBond(0).getQuerystr();
              } else {
                getEditor().lastQueryBondString = null;
                getEditor().lastBondFlags = f;
              }
            } // isBond
            if (changeSel && getEditor().hasSelection()) {
              selectionChanged = new ChangeSelection(getEditor()).changeSelection(clonedMol);

              if (selectionChanged) {
                // Nitrogen atoms (atno 7) get their aromatic bonds fixed after the selection
                // changed.
                getMol().atoms().stream()
                    .filter(atom -> atom.getAtno() == 7)
                    .forEach(BondUtil::fixAromaticBondsOfNitrogen);
              }
            } // if changeSel
          } // simple molecule and a single atom or bond
        }
      } else {
        // deactivate old tool
        if (currentTool != null) {
          currentTool.deactivate(this);
        }
        // the tool carries no molecule

        currentTool = tool;
        if (currentTool != null) {
          currentTool.activate(this, getEditor().getContext());
        }
        getCanvas().setTool(currentTool);
        getEditor().setTool(currentTool);
        getEditor().setPiece0(null, null);
        int dispopts = getEditor().getPainter().getCommon().getDispopts();
        // Selection handling runs only when none of the 0x38 display-option bits are set.
        if ((dispopts & 0x38) == 0 && tool != null) {

          if (tool.isRubber()) {
            boolean hasSelectedNoStructure = !NoStructure.getAllFromDocument(getEditor().getSelectionDoc()).isEmpty();
            // Picking the eraser deletes the current selection, or any selected NoStructure even
            // when changeSel is false.
            if ((changeSel && getEditor().hasSelection()) || hasSelectedNoStructure) {
              CallableSketchCommand cmd = new DeleteSelectionCommand(getMolPanelLock(), this.isAutomaticReactionEnabled());
              this.execute(cmd);
              selectionChanged = true;
            }
          } else {
            // the arrow tool finishes its pending operation
            if (tool instanceof ArrowSM) {
              ArrowSM arrow = (ArrowSM) tool;
              arrow.doButtonUp();
              selectionChanged = true;
            } else if (!tool.isSelector()) {
              getEditor().unselect();
            }
          }
        }

        // Highlight and focus are cleared only if nothing above altered the selection.
        if (!selectionChanged) {
          getEditor().getDocument().unhighlightAll();
          getEditor().setFocus(null);
        }
      }

      if (!(tool instanceof StructureScaleSM)) {
        getEditor().initAtNewPos();
      }
      // A history entry is taken only for a selection change.
      if (selectionChanged) {
        getEditor().historize(false);
        if (currentTool != null) {
          currentTool.setNotifiy();
        }
      }

      boolean warn = tool instanceof RubberSM;

      getEditor().getPainter().setPaintWaring(warn);
      resetMoveMode();

      // The reset is skipped on the overwrite path, where currentTool is unchanged.
      if (currentTool != prevTool) {
        resetCurrentTool();
        getEditor().resetEditor();
      }
      repaint();
      if (selectionChanged) {
        getEditor().invokeSelectionChangedEvent();
      }
      updateControls();
      updateCanvas();

      SketchChangeEvent event = new SketchChangeEvent(this, 5);
      fireChangeEvent(event);
    }

    /**
     * Overwriting needs a pointed object and a simple-molecule document, or none. Dropping a
     * single S-group atom on a pointed atom during a structural change is excluded, so that case
     * switches tools instead.
     */
    private boolean canHandleObjectOverwriteChange(Molecule m, boolean modchanged) {
      MDocument mdoc = m.getDocument();
      return getEditor().getPointedObject() != null &&
          ((mdoc == null) || mdoc.isSimpleMolecule()) &&
          !(MoleculeDrawingUtil.isAtom(m) && m.getAtom(0) instanceof SgroupAtom &&
              getEditor().getPointedObject() instanceof AtomPO && modchanged);
    }

    private boolean overwritePointedObject(Molecule molecule) {
      boolean hasChanged = false;
      PointedObject po = this.editor.getPointedObject();
      MolEditor editor = getEditor();
      boolean currentToolIsNotStructureScaleSM = !(currentTool instanceof StructureScaleSM);

      if (MoleculeDrawingUtil.isAtom(molecule) && PointedObject.isAtom(po) && currentToolIsNotStructureScaleSM) {
        AtomPO atomPO = (AtomPO) po;
        MolAtom sourceAtom = molecule.getAtom(0);
        MolAtom pointedAtom = atomPO.getAtom();

        hasChanged = overwriteAtom(pointedAtom, sourceAtom, editor);
        // This event fires even when overwriteAtom reported no change.
        editor.fireMoleculeChanged("SketchEvent-AtomChanged");

      } else if (MoleculeDrawingUtil.isBond(molecule) && PointedObject.isBond(po)) {
        BondPO bondPO = (BondPO) po;
        MolBond sourceBond = molecule.getBond(0);
        MolBond targetBond = bondPO.getBond();

        int sourceBondFlags = sourceBond.getFlags();
        int targetBondFlags = targetBond.getFlags();

        boolean flagsAreDifferent = targetBondFlags != sourceBondFlags;
        // The flags command runs only when the target bond is found in the editor context and its
        // flags differ from the source bond's.
        boolean targetBondIsNotTheFirst = BondUtil.indexOf(targetBond, editor.getContext()) >= 0;

        if (flagsAreDifferent && targetBondIsNotTheFirst) {
          RunnableSketchCommand cmd = new BondChangeFlagsCommand(targetBond, sourceBondFlags, false);
          this.execute(cmd);
          hasChanged = true;
        }

        // This repaint runs for any bond-on-bond case, even when no flags changed.
        editor.pntAB(false);
      }
      return hasChanged;
    }

  /**
   * This is synchronized on the editor so the merge is not interleaved with other edits guarded by
   * the same lock. It returns false, leaving everything untouched, when the source would change
   * nothing.
   */
  public boolean overwriteAtom(MolAtom pointedAtom, MolAtom source, MolEditor molEditor) {
      synchronized (molEditor) {
        if (!isChange(source, pointedAtom)) {
          return false;
        }

      // The source takes the pointed atom's location before the merge, so the merged atom stays
      // where the pointed one was.
      source.setLocation(pointedAtom.getLocation());

      // Handle being in an S-group
      MoleculeGraph pointedAtomParent = pointedAtom.getParent();
      // The attached S-group is ungrouped first, and only when the parent is a Molecule.
      if (pointedAtom.getAttachParentSgroup() != null && pointedAtomParent instanceof Molecule) {
        Molecule pointedAtomParentAsMolecule = (Molecule) pointedAtomParent;
        pointedAtomParentAsMolecule.ungroupSgroup(pointedAtom.getAttachParentSgroup());
      }

      AtomMergeContext atomMergeContext = new AtomMergeContext(pointedAtomParent, new Molecule(null, source),
          new SelectionMolecule(), pointedAtom, source);
      AtomMerger atomMerger = new AtomMerger(atomMergeContext);
      atomMerger.merge();

      // Both the merged atom and the source are valence-checked, since either may be the one left
      // in the structure.
      atomMerger.getMergedAtom().valenceCheck();
      source.valenceCheck();
      if (source.getAtno() == 7) {
        BondUtil.fixAromaticBondsOfNitrogen(source);
      }
      molEditor.pntAB(false);
        return true;
      }
    }

    /**
     * Any source atom whose atno is not 134 always counts as a change. For atno 134, a change
     * needs a different atno, symbol or R-group number from the pointed atom.
     */
    private boolean isChange(MolAtom source, MolAtom pointedAtom) {
      return source.getAtno() != pointedAtom.getAtno() ||
            !source.getSymbol().equals(pointedAtom.getSymbol()) ||
            source.getAtno() != 134 || source.getRgroup() != pointedAtom.getRgroup();
    }

    @Override
    public void setTool(EditorTool mode) {
      // The default applies the tool to the selection and is not treated as a structural change.
      setTool(mode, true, false);
    }

    @Override
    public EditorTool getTool() {
      return currentTool;
    }

    public double[] getBoundRectSize() {
      // The bounds array holds the minimum corner in 0..2 and the maximum in 3..5. With scale 20,
      // x from 100 to 300 gives a width of 10.
      double[] borders = getEditor().getPainter().preCalcBounds(getEditor().getDocument().getPrimaryMolecule());
      DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
      DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
      MolPainter painter = getEditor().getPainter();
      double scale = painter.getScale();
      double size[] = new double[2];
      size[0] = (point2.x - point1.x) / scale;
      size[1] = (point2.y - point1.y) / scale;
      return size;
    }

    /**
     * Sets the position of the (mouse) pointer in the editor in screen
     * coordinates. For editor functions like dragging objects and moving the
     * pointer.
     *
     * @param x the x coordinate of the pointer in screen coordinates
     * @param y the y coordinate of the pointer in screen coordinates
     */
    public boolean setScreenPointerPos(int x, int y) {
      // Screen pixels are converted to molecule coordinates through the painter's current
      // transform.
      DPoint3 p = getEditor().getPainter().calcMolP(x, y);
      return getEditor().setPointerPos(p);
    }

    /**
     * {@link #setScreenPointerPos(int, int)}
     *
     * @return pointer position
     */
    public DPoint3 getPointerPos() {
      return getEditor().getPointerPos();
    }

    /*----------------- public methods for PopupMenu actions ---------------*/

    private MObject extractObject(MObject object) {
      MObject result = object;
      // An internally selectable object is replaced by its container, so dialogs and z-order act
      // on the whole container.
      if (result.isInternalSelectable()) {
        result = result.getContainerMObject(getEditor().getContext().getDocument());
      }
      return result;
    }

    /**
     * Shows an MObjectPropertiesDialog for the specified object.
     */
    public void showObjectPropertiesDialog(MObject object) {
      showObjectPropertiesDialog(new MObject[]{extractObject(object)});
    }

    /**
     * Shows an MObjectPropertiesDialog for the given objects.
     */
    private void showObjectPropertiesDialog(MObject[] objects) {
      MObjectPropertiesDialog mopDialog = new MObjectPropertiesDialog(this, objects);
      mopDialog.show();
      // repaint the canvas
      getCanvas().repaint();
    }

    /**
     * Move the given MObject to the top of the z-order stack.
     */
    public void moveObjectToFront(MObject object) {
      // The last index is the top of the z-order and index 0 the bottom.
      getEditor().edit(0, extractObject(object), getEditor().getDocument().getObjectCount() - 1);
      getCanvas().repaint();
    }

    /**
     * Move the given MObject to the bottom of the z-order stack.
     */
    public void moveObjectToBack(MObject object) {
      getEditor().edit(0, extractObject(object), 0);
      getCanvas().repaint();
    }

  /**
   * The sketch panel's mouse listener. It is responsible for basic UI events.
   * It delegates the event to the specific sketch tool implementation.
   */
  private class SketchMouseListener extends MouseAdapter {

      private final SketchPanel panel;

      SketchMouseListener(SketchPanel sketchPanel) {
        panel = sketchPanel;
      }

      @Override
      public void mouseWheelMoved(MouseWheelEvent e) {
        // The promoter is notified before the enabled check, so it sees every wheel event.
        CalculationPromoter.mouseWheelMoved();
        if (!currentTool.isEnabled()) {
          return;
        }
        // Holding the platform menu-shortcut modifier turns the wheel into zoom around the
        // pointer, with an upward turn zooming in.
        if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) ==
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) {

          ZoomModel model = new ZoomModel(panel, MolPainterCommon.DEFAULT_PAINT_SCALE);
          if (e.getWheelRotation() < 0) {
            model.zoomIn(e.getX(), e.getY());
          } else {
            model.zoomOut(e.getX(), e.getY());
          }

        } else {
          updateCanvas();
        }

        // Pass the wheel event on to the parent component as well.
        e.getComponent().getParent().dispatchEvent(e);
        repaint();

      }

      @Override
      public void mouseEntered(MouseEvent ev) {
        if (!getCanvas().isEnabled()) {
          return;
        }
        if (getCanvas().popupVisible()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        setScreenPointerPos(ev.getX(), ev.getY());

        getEditor().pointerEnterExit(true);
        getCanvas().repaint();
      }

      @Override
      public void mouseExited(MouseEvent ev) {
        if (!getCanvas().isEnabled()) {
          return;
        }
        if (getCanvas().popupVisible()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        setScreenPointerPos(ev.getX(), ev.getY());
        getEditor().pointerEnterExit(false);
        getCanvas().repaint();
      }

      @Override
      public void mouseClicked(MouseEvent ev) {
        if (!getCanvas().isEnabled()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        int mod = ev.getModifiers();

        // plain left click (no shift or ctrl) in a navigation mode resets the current tool
        if (getCanvas().getNavMode() != 0 && (mod & 0x10) != 0 &&
            (mod & 3) == 0) {
          if (!ev.isPopupTrigger()) {
            // Re-setting the same tool with changeSel false resets its state without touching the
            // selection.
            setTool(currentTool, false, false);
          }
        }
      }

      @Override
      public void mousePressed(MouseEvent ev) {
        CalculationPromoter.mousePressed(getTool(), editor.getPointedObject());

        if (!getCanvas().isEnabled()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        requestFocusInWindow();
        setScreenPointerPos(ev.getX(), ev.getY());

        // The rotation start is recorded for every button, before the popup and button checks.
        RotationContext.setBegin(getPointerPos());

        if (ev.isPopupTrigger()) {
          // On some platforms the popup trigger comes on press, not release. The flag carries it
          // over to mouseReleased, which shows the popup and clears it.
          popupTriggeredOnUnixLikeSystems = true;
        }

        // Destroy current popup, if exists
        if (sketchCanvas.popupVisible()) {
          sketchCanvas.popupHidden();
        }

        // Non-left buttons stop here, after pointer and popup bookkeeping.
        if (ev.getButton() != MouseEvent.BUTTON1) {
          // other buttons only get the popup handling above
          return;
        }

        // Handle currentTool sketch tool
        if (getCanvas().getNavMode() == 0) {
          getEditor().curfragMoved = false;
          currentTool.buttonDown(ev.getClickCount() > 1, ev.getModifiers(), ev);
          repaint();
        }


        // This runs after the tool has handled the press, so the pointed object reflects the new
        // pointer position.
        setSketchModeIfChargeHit();

        //INPUT STATE handling
        getCanvas().initDrag(ev);
      }

    /**
     * When the user pressed a charge symbol, then automatically switch to the the charge sketch tool.
     */
    private void setSketchModeIfChargeHit() {
      PointedObject pointedObject = currentTool
          .getPointedObject(panel.getCanvas().getPainter().getTransformations());

      if (!(pointedObject instanceof ChargePO)) {
        return;
      }

      setTool(new ChargeSketchMode(editor, SketchPanel.this, currentTool, ((ChargePO) pointedObject).getContainedObject()));
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        // The label register is reset before the enabled checks, so it happens on every release.
        if (mpainter != null) {
          mpainter.resetLabelRegister();
        }

        CalculationPromoter.mouseReleased();

        if (!getCanvas().isEnabled()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        setScreenPointerPos(ev.getX(), ev.getY());

        if ((popupTriggeredOnUnixLikeSystems || ev.isPopupTrigger()) && arePopupMenusEnabled()) {
          // Reset the flag set in mousePressed.
          popupTriggeredOnUnixLikeSystems = false;

          // Show popup
          sketchCanvas.popupShown(showPopup(ev));
          return;
        }

        // Leaving rotation mode (24) ends the current rotation run.
        if (getCanvas().getNavMode() != 24) {
          isViewRotated = false;
        }

        if (ev.getButton() != MouseEvent.BUTTON1) {
          return;
        }

        if (getCanvas().getNavMode() == 0) {//no move/rotate, just drawing
          int result = currentTool.buttonUp(ev.getModifiers(), true, ev);
          if ((currentTool instanceof AbstractSelectSM) || (currentTool instanceof RubberSM)) {
            setEnableInsertAnalysisBoxActionOnSelection();
          }
          if (currentTool instanceof ArrowSM) {
            execute(createUpdateAnalysisBoxCommand());
            getEditor().unselect(); //Unselects after creating an arrow
          }

          getEditor().getInputState().setDragged(false);

          if (result > 0) {
            /*enlarge the canvas if needed*/
            DPoint3 atomicCenter = getAtomicViewPortCenter();
            Rectangle2D currentFragmentBounds = getCurrentFragmentBounds();

            //building new rect with mouse pointer in the center
            currentFragmentBounds =
                new Rectangle2D.Double(ev.getX() - currentFragmentBounds.getWidth(),
                    ev.getY() - currentFragmentBounds.getHeight(),
                    currentFragmentBounds.getWidth() * 2,
                    currentFragmentBounds.getHeight() * 2);

            if (increaseCanvasIfNeeded(currentFragmentBounds)) {
              restoreViewPortCenterFromAtomic(atomicCenter);
            }
          }

          updateCanvas();
          updateControls();
          repaint();

        } else { // navigation mode
          if (getCanvas().getNavMode() == 24) {
            getEditor().setActualRotate3dPhiX_Y(false);
            // The first rotation release adds a history entry. Later ones step back and
            // re-historize, so a run of rotations collapses into one undo step.
            if (!isViewRotated) {
              getEditor().historize(false);
              isViewRotated = true;
            } else {
              getEditor().backInHistory();
              getEditor().historize(false);
            }
          }

          // After navigation the panel scale is resynced from the painter.
          setScale(getCanvas().getPainter().getScale());

        }
        sketchCanvas.revalidate();
        sketchCanvas.repaint();
      }
    }

}
