package beldetia.marvin.sketch;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;

import com.beldetia.marvin.editor.molecule.fusion.MolJoin;
import com.beldetia.marvin.editor.molecule.fusion.MolJoinBuilder;
import java.awt.event.InputEvent;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;

public class MolEditor implements Serializable, StereoConstants {

    private EditorTool currentTool;

    private int moveMode;
    private MDocument document;



    private double stickdst; // distance to add molecule fragments into a molecule
    private double mergedst; // distance to merge atoms
    private History history;



    private transient CTransform3D transformMatrix;
    private MDocument curfrag;
    private MoleculeGraph flyingBondMol;

    public boolean curfragMoved;


    private DPoint3 rotO = new DPoint3();


    private DPoint3 rotAxisPoint;

    private double rotateZPhi;
    private double rotate3dPhiX, rotate3dPhiY, rotate3dPhi;
    private double rotate3dx, rotate3dy;
    private int rotate3direction;


    private Molecule piece;

    private Molecule showMolecule;

    public boolean bondDrawMode;
    private MolAtom jointAtom;
    private MolJoin curfragJoin;

    private int rotation3DMode = -1;

    private transient EditorInput inputState = new EditorInput();


    public Rectangle2D calcMolBoundingRectangle() {


        double[] borders = getPainter().preCalcBounds(getDocument().getPrimaryMolecule());
        // An empty rectangle at the origin stands in for missing bounds; otherwise indices 0 and 1
        // give the left and top edges, and 3 and 4 the right and bottom edges.
        if (borders == null) {
            return new Rectangle2D.Double(0, 0, 0, 0);
        } else {
            return new Rectangle2D.Double(borders[0], borders[1], borders[3] - borders[0], borders[4] - borders[1]);
        }
    }



    /**
     * Returns null when the document holds nothing; otherwise element 0 is the pivot (an atom or a
     * mean point) and element 1, present only when more than one point was counted, is the RMS
     * spread as a Double.
     */
    private Object[] calcRotGeom(MDocument doc)
    {
        double x = 0, y = 0, z = 0;
        MolAtom aa = null;
        int nrotc = 0;
        int n = 0, n2 = 0;
        {
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                    MoleculeGraph u = m.getGraphUnion();

                    for (int j = 0; j < u.getAtomCount(); j++) {
                        MolAtom a = u.getAtom(j);
                        x += a.getX();
                        y += a.getY();
                        z += a.getZ();
                        // Counts an atom once when any of its ligands lies outside the graph
                        // union; setting k to 0 ends the scan after the first such ligand.
                        for (int k = a.getBondCount() - 1; k >= 0; k--) {
                            if (!u.contains(a.getLigand(k))) {
                                aa = a;
                                nrotc++;
                                k = 0;
                            }
                        }
                        n++;
                        n2++;
                    }
                } else {
                    // A non-structure object adds its centre once to the mean (n) but all its
                    // points to the spread count (n2).
                    DPoint3 p = new DPoint3();
                    o.calcCenter(p, null);
                    x += p.x;
                    y += p.y;
                    z += p.z;
                    n++;
                    n2 += o.getPointCount();
                }
            }

            for (NoStructure struct : NoStructure.getAllFromDocument(doc)) {
                x += struct.getLocation().x;
                y += struct.getLocation().y;
                z += struct.getLocation().z;
                n++;
                n2++;
            }

            if (n == 0) {
                return null;
            }
            x /= n;
            y /= n;
            z /= n;

            Object[] g = new Object[n2 == 1 ? 1 : 2];
            // With exactly one atom bonded outside the union, that atom becomes the pivot and the
            // mean is replaced by its coordinates, so the spread is measured around it.
            if (nrotc == 1 && aa != null) {
                x = aa.getX();
                y = aa.getY();
                z = aa.getZ();
                g[0] = aa;
            } else {
                g[0] = new DPoint3(x, y, z);
            }

            // variance calculation
            double x2 = 0;
            double y2 = 0;
            double z2 = 0;
            CTransform3D trot = getPainterViewTransform();
            CTransform3D tinvrot = getPainterInvViewTransform();

            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                    MoleculeGraph u = m.getGraphUnion();

                    for (int j = 0; j < u.getAtomCount(); j++) {
                        DPoint3 p = u.getAtom(j).getLocation();
                        double dx = p.x - x;
                        double dy = p.y - y;
                        double dz = p.z - z;
                        x2 += dx * dx;
                        y2 += dy * dy;
                        z2 += dz * dz;
                    }
                } else {
                    // Object points are read in view space and mapped back with the inverse view
                    // transform, so they share the frame of the atom coordinates.
                    for (int j = 0; j < o.getPointCount(); j++) {
                        DPoint3 p = o.getPoint(j).getLocation(trot);
                        tinvrot.transform(p);
                        double dx = p.x - x;
                        double dy = p.y - y;
                        double dz = p.z - z;
                        x2 += dx * dx;
                        y2 += dy * dy;
                        z2 += dz * dz;
                    }
                }
            }

            for (NoStructure struct : NoStructure.getAllFromDocument(doc)) {
                DPoint3 p = struct.getLocation();
                double dx = p.x - x;
                double dy = p.y - y;
                double dz = p.z - z;
                x2 += dx * dx;
                y2 += dy * dy;
                z2 += dz * dz;
            }

            // RMS distance from the pivot. Atoms at (0,0,0) and (2,0,0) give pivot (1,0,0) and
            // sqrt((1+1)/2) = 1.
            if (n2 > 1) {
                g[1] = new Double(Math.sqrt((x2 + y2 + z2) / n2));
            }
            return g;
        }
    }

    public boolean isEmpty() {
        // A null document counts as empty; otherwise the document must have no content, its object
        // count must equal its connected object count, and it must hold no non-structure items.
        return document == null || (document.isEmpty() && document.getObjectCount() == document.getConnectedObjectCount()
                && NoStructure.getAllFromDocument(document).isEmpty());
    }

    public boolean hasSelection() {
        return !getSelectionDoc().isEmpty() || !NoStructure.getAllFromDocument(getSelectionDoc()).isEmpty();
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getStickdst() {
        return stickdst;
    }

    public DPoint3 getPointerPos() {
        DPoint3 p = getScreenPointerPos();
        getPainterInvViewTransform().transform(p);
        return p;
    }

    public DPoint3 getScreenPointerPos() {
        return inputState.getPointerLocation();
    }

    public DPoint3 getPointerPosDiff() {
        return inputState.getPointerMovementVector();
    }

    public double getPointerAngleDiff() {
        DPoint3 o = new DPoint3(rotO);
        getPainterViewTransform().transform(o);
        return inputState.getPointerMovementAngleFromPoint(o);
    }

    public double getAngleDiffTo3Degrees() {
        double df = 0.0;
		MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
		// Yields 0 unless the fragment has at least two atoms and contains the joint atom; the
		// angle is taken from the first bond of the joint atom's clone.
		if (cmg != null && cmg.getAtomCount () > 1 &&	cmg.contains(jointAtom)) { 

			MolAtom cja = cmg.findAtomClone(jointAtom);
			MolBond cb = (cja != null && cja.getBondCount() > 0) ? cja.getBond(0) : null;
			if (cb != null) {
				DPoint3 pc = cb.getOtherAtom(cja).getLocation();
				double beta = pc.angle2D(rotO.x, rotO.y);
				// snap to the nearest multiple of 3 degrees (in radians)
				df = -1.0 * Math.IEEEremainder(beta, 0.05235987755982988);
			}
        }
		return df;
	}

    public boolean setPointerPos(DPoint3 point) {
        DPoint3 p = new DPoint3(point);
        getPainterViewTransform().transform(p);
        return setScreenPointerPos((float) p.x, (float) p.y, (float) p.z);
    }

    private synchronized boolean setScreenPointerPos(float x, float y, float z) {
        DPoint3 loc = new DPoint3(x, y, z);
        inputState.setPointerLocation(loc);
        getPainter().getTransformations().transform(loc);
        currentTool.updatePointerLocation((int) loc.x, (int) loc.y);
        // The join is recomputed while holding the main molecule lock, so the molecule cannot
        // change during the update.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return initAtNewPos();
        }
    }

    public boolean initAtNewPos() {
        Molecule mol = getMol();
        MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
        CTransform3D trot = getPainterViewTransform();

        if (curfrag.isEmpty()) {
            curfragJoin = null;
        } else {
            // The join is rebuilt on every pointer move from the current stick and merge
            // distances; it is null while the fragment is empty.
            MolJoinBuilder builder = MolJoin.builder()
                    .setHostMolecule(mol)
                    .setGuestMolecule(mcf)
                    .setStickDistance(stickdst)
                    .setMergeDistance(mergedst)
                    .setRotationCenter(jointAtom)
                    .setViewTranformation(trot);
            curfragJoin = builder.createMolJoin();
        }

        // With a piece attached, returns true only when the fragment's first bond type was changed
        // to match the piece.
        if (piece == null) {
            return pntAB(true);
        } else {
            MoleculeRelatedUtilities.moveTo(getPointerPos(), piece);

            setCurrfragRotateEnabled(false);
            setCurrfragTranslateEnabled(false);
            if (bondDrawMode) {
                if (MoleculeDrawingUtil.isBond(piece) || MoleculeDrawingUtil.isChain(piece) ||
                        (getAtomBranchPiece() != null && MoleculeDrawingUtil.isAtom(getAtomBranchPiece()))) {
                    int t;
                    if (piece.getBondCount() > 0 && curfrag.getMainMoleculeGraph().getBondCount() > 0
                            && curfrag.getMainMoleculeGraph().getBond(0).getType() != (t = piece.getBond(0).getType())) {
                        flyingBondMol.getBond(0).setType(t);
                        curfrag.getMainMoleculeGraph().getBond(0).setType(t);
                        return true;
                    }
                } else
                    clearCurrentFragment();
            }
            return false;
        }
    }

    public boolean moveOrRotateCurfrag(int mod, boolean isTranslate) {

        // Rotation needs a nonzero move mode, but a translate request goes through even in mode 0.
        if ((curfrag.isEmpty() && NoStructure.getAllFromDocument(curfrag).isEmpty()) || (moveMode == 0 && !isTranslate)) {
            return false;
        }

        DPoint3 dptr = getPointerPosDiff();

        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }
        // The shared matrix is reset because it still holds the previous drag step.
        CTransform3D t = transformMatrix;
        t.setIdentity();

        // Branch order matters: in modes 2 and 3 a translate request still rotates.
        if (moveMode == 2) {
            prepareToRotateCurfrag(t, mod);
            // The z rotation is built in screen space and then placed between the inverse view and
            // view transforms, so it turns about the screen normal whatever the 3D view is.
            CTransform3D t2 = getPainterInvViewTransform();
            t2.mul(t);
            t2.mul(getPainterViewTransform());
            t2.setRotationCenter(rotO);
            t = t2;

        } else if (moveMode == 3) {
            prepare3DRotateCurfrag(t, mod);
            Molecule m = getMol();
            // A 3D rotation gives the atoms z coordinates, so the molecule is promoted to 3D.
            if (m.getDim() < 3)
                m.setDim(3);

        } else if (moveMode == 1 || isTranslate) {
            prepareToMoveCurfrag(t, dptr);
        }

        int opts = 0;
        if (curfrag.getObjectCount() == 2
                && curfrag.getMainMoleculeGraph().isEmpty())
            opts |= 1;
        
        // wrap text in text box during resizing if required
        updateTextBoxAtResizing();
        
        curfrag.transform(t, opts, getPainterViewTransform());
        // Runs after the transform because it compares the moved atoms with the history molecule.
        ungroupChemicallyChangedSgroups();
        updateSelectionHPoints();
        curfragMoved = true;
        return true;
    }

    private void updateTextBoxAtResizing() {
        MObject draggedObject = getDocument().getDraggedObject();
        if (isTextBoxResizing(draggedObject)) {
            MTextBox textBox = (MTextBox) ((MRectanglePoint)draggedObject).getParentRect();
            textBox.setAutoSize(false);
            BoundCalculator.wrapTextAndCalculateTextBoxCorners(
                    textBox,
                    getPainter().getTransformations().getTransformMatrix(),
                    getPainter().getCommon()
            );
        }
    }

    private boolean isTextBoxResizing(MObject draggedObject) {
        if (!(draggedObject instanceof MRectanglePoint)) {
            return false;
        } else {
            MRectanglePoint point = (MRectanglePoint)draggedObject;
            return (point.getParentRect() instanceof MTextBox);
        }
    }

    private void ungroupChemicallyChangedSgroups() {
       StereoChangedAtomUngroupper scau = new StereoChangedAtomUngroupper(history.getMolecule(), getMol(), curfrag);
       scau.ungroupStereoChangedSgroups();
    }

    public void setActualRotate3dPhiX_Y(boolean toVertical) {
        // The y difference is negated relative to the view-space coordinates; without an axis
        // point, or when vertical is requested, the vector is reset to (1, 0).
        if (rotAxisPoint != null && !toVertical) {
            DPoint3 o = new DPoint3(rotO);
            DPoint3 a = new DPoint3(rotAxisPoint);
            getPainter().getTransformations().viewTransform(o);
            getPainter().getTransformations().viewTransform(a);
            setRotate3DPhiVector(a.x - o.x, -(a.y - o.y));
        } else {
            setRotate3DPhiVector(1, 0);
        }
    }

    private void prepare3DRotateCurfrag(CTransform3D t, int mod) {
        double phi = 0;

        // With Shift held the rotation is locked to a single screen axis.
        if ((mod & InputEvent.SHIFT_MASK) == 0) {
            // Pointer movement is halved into angles; vertical movement turns about the screen x
            // axis and horizontal movement about the y axis.
            double xphi = inputState.getPointerDeltaY() / 2.0;
            double yphi = inputState.getPointerDeltaX() / 2.0;

            if (rotAxisPoint != null) {
                phi = rot3DAtomAxis();

            } else switch (rotation3DMode) {
                case -1:
                case 4:
                case 5:
                    phi = Math.sqrt(xphi * xphi + yphi * yphi);
                    t.setRotation(-xphi, yphi, 0.0, phi);
                    t.setRotationCenter(rotO);
                    // Exponential smoothing with weights 0.95 and 0.05, so one jerky move barely
                    // changes the stored vector.
                    setRotate3DPhiVector(rotate3dPhiX * 0.95 + xphi * 0.05,
                                                  rotate3dPhiY * 0.95 + yphi * 0.05);
                    setRotate3direction(0);
                    break;

                // Modes 1 and 2 rotate the fragment's graph directly about a screen-aligned axis
                // through rotO and leave t as identity.
                case 1: {
                    DPoint3 a = new DPoint3(rotO.x - 1.0, rotO.y, rotO.z);
                    phi = xphi;
                    CTransform3D tinv = getPainterInvViewTransform();
                    CTransform3D tt = new CTransform3D();
                    tt.setTranslation(-rotO.x, -rotO.y, -rotO.z);
                    tinv.setTranslation(rotO);
                    tinv.mul(tt);
                    tinv.transform(a);
                    Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, a, phi);
                    break;
                }
                case 2: {
                    DPoint3 a = new DPoint3(rotO.x, 1.0 - rotO.y, rotO.z);
                    phi = yphi;
                    CTransform3D tinv = getPainterInvViewTransform();
                    CTransform3D tt = new CTransform3D();
                    tt.setTranslation(-rotO.x, -rotO.y, -rotO.z);
                    tinv.setTranslation(rotO);
                    tinv.mul(tt);
                    tinv.transform(a);
                    Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, a, phi);
                    break;
                }
                default:
                    break;
            }
        } else
            phi = rot3DX_YAxis();

        CTransform3D t2 = getPainterInvViewTransform();
        t2.mul(t);
        t2.mul(getPainterViewTransform());
        t2.setRotationCenter(rotO);
        setRotate3DPhi(rotate3dPhi + phi);
    }

    private double rot3DX_YAxis() {
        // Nothing is rotated without a selection.
        if (!hasSelection()) return 0.0;

        double phi = 0;
        // Until a direction is chosen, motion is only accumulated; once the total passes 0.2 on
        // either axis the direction is fixed, with vertical checked first.
        if (rotate3direction == 0) {
            rotate3dx += inputState.getPointerDeltaX();
            rotate3dy += inputState.getPointerDeltaY();
            if (Math.abs(rotate3dy) > 0.2)
                setRotate3direction(1);
            else if (Math.abs(rotate3dx) > 0.2)
                setRotate3direction(-1);
        } else {
            MDocument doc = getSelectionDoc();
            MoleculeGraph sel = doc.getMainMoleculeGraph();

            double xphi = inputState.getPointerDeltaX();
            double yphi = inputState.getPointerDeltaY();

            DPoint3 a = null;

            if (rotate3direction == -1) {
                if (Math.abs(yphi) > Math.abs(xphi))
                    rotate3dy += yphi;
                else {
                    rotate3dy = 0;
                    a = new DPoint3(rotO.x, rotO.y - 1.0, rotO.z);
                    phi = -xphi;
                    setRotate3DPhiVector(0,
                                                  rotate3dPhiY * 0.95 + xphi * 0.05);
                }
                // Crossing movement that adds up past 1.0 switches the locked axis and restarts
                // the count.
                if (Math.abs(rotate3dy) > 1.0) {
                    setRotate3direction(1);
                    rotate3dy = 0;
                }
            } else {
                if (Math.abs(xphi) > Math.abs(yphi))
                    rotate3dx += xphi;
                else {
                    rotate3dx = 0;
                    a = new DPoint3(rotO.x - 1.0, rotO.y, rotO.z);
                    phi = yphi;
                    setRotate3DPhiVector(rotate3dPhiX * 0.95 + yphi * 0.05,
                                                  0);
                }
                if (Math.abs(rotate3dx) > 1.0) {
                    setRotate3direction(-1);
                    rotate3dx = 0;
                }
            }
            // The axis point is defined in screen space and mapped through the inverse view about
            // rotO before rotating.
            if (phi != 0) {
                CTransform3D tinv = getPainterInvViewTransform();
                CTransform3D t = new CTransform3D();
                t.setTranslation(-rotO.x, -rotO.y, -rotO.z);
                tinv.setTranslation(rotO);
                tinv.mul(t);
                tinv.transform(a);
                Rotate.rotate(sel, rotO, a, phi);
            }
        }
        return phi;
    }

    /**
     * Rotates the fragment about the axis from rotO to rotAxisPoint; the angle comes from the
     * pointer delta weighted by the projected axis direction.
     */
    private double rot3DAtomAxis() {
        DPoint3 o = new DPoint3(rotO);
        DPoint3 a = new DPoint3(rotAxisPoint);
        getPainter().getTransformations().viewTransform(o);
        getPainter().getTransformations().viewTransform(a);
        setRotate3DPhiVector(-(a.x - o.x), a.y - o.y);
        double df = inputState.getPointerDeltaX() * rotate3dPhiY +
                inputState.getPointerDeltaY() * rotate3dPhiX;
        Rotate.rotate(curfrag.getMainMoleculeGraph(),
                rotO, rotAxisPoint, df);
        return df;
    }

    private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr) {
        t.setTranslation(dptr);
        // The rotation origin moves with the fragment so later rotations pivot on the same point
        // of it.
        setRotationOrigoPoint(rotO.x + dptr.x,
                rotO.y + dptr.y, rotO.z + dptr.z);
    }

    private void prepareToRotateCurfrag(CTransform3D t, int mod) {
        RotationContext.setCenter(rotO);
        double angleDelta = RotationContext.getAngleAndSetBegin(getPointerPos());
        t.setRotation(0, 0, 1, angleDelta);
        t.setRotationCenter(rotO);
        setRotateZPhi(rotateZPhi + angleDelta);
    }

    public void rotateCurrentMoleculeTo3DegreesLine() {
        CTransform3D t = transformMatrix;
        t.setIdentity();
        if (!curfrag.isEmpty()) {
			// A flying bond is snapped by turning it about atom 0, so that end stays put.
			if (flyingBondMol != null) {
				MolAtom fa = flyingBondMol.getAtom(1);
				MolAtom fo = flyingBondMol.getAtom(0);
				if (fa != null && fo != null)
				{
					DPoint3 pa = fa.getLocation();
					DPoint3 po = fo.getLocation();
					double beta = pa.angle2D(po.x, po.y);
					// IEEEremainder returns the signed offset from the nearest 3-degree multiple,
					// within plus or minus 1.5 degrees. A bond at 10 degrees gives 1 degree, so df
					// = -1 and the bond ends at 9 degrees.
					double df = -1.0 * Math.IEEEremainder(beta, 0.05235987755982988);
					t.setRotation(0, 0, 1, df);
					t.setRotationCenter(po);
					flyingBondMol.transform(t);
				}
			} else {
				double df = 0.0;
				if (jointAtom != null) {
					df = getAngleDiffTo3Degrees();
				} else if (moveMode == 2) {
					df = -1.0 * Math.IEEEremainder(rotateZPhi, 0.05235987755982988);
				}
				t.setRotation(0, 0, 1, df);
				t.setRotationCenter(rotO);
				setRotateZPhi(rotateZPhi + df);
				curfrag.transform(t);
				curfragMoved = true;
			}

        } else if (isShowMoleculeSet()) {
            DPoint3[] p = getPointsForRotationAngle();
            double beta = p[1].angle2D(p[0].x, p[0].y);
            double gamma = -1.0 * Math.IEEEremainder(beta, 0.05235987755982988);
            t.setRotation(0, 0, 1, gamma);
            t.setRotationCenter(p[0]);
            showMolecule.transform(t);
        }
    }

    public int pointerEnterExit(boolean enter) {
        // Hover state is cleared on both entry and exit; the result is always 1.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            inputState.setMouseInside(enter);
            setPointedObject(null);
            setPntbond(null);
            setPointedSgroups(new ArrayList<>());
            if (piece != null) {
				if (MoleculeDrawingUtil.isBond(piece) || MoleculeDrawingUtil.isChain(piece)) {
					pntAB(false);
				}
			}
            return 1;
        }
    }

    public Molecule getPiece() {
        return piece;
    }

    public AtomPO getAtomPO() {
        // An atom chosen for the menu wins; a pointed atom is used only when nothing is selected.
        AtomPO apo = getAtomPOForMenu();
        if (apo == null) {
            PointedObject po;
            po = (getSelectionDoc().isEmpty()) ? getPointedObject() : null;
            apo = (po instanceof AtomPO) ? (AtomPO) po : null;
        }

        return apo;
    }

    private SgroupPO getSgroupPOfor(MolAtom atom) {
        return createPOFor(getMol().findSgroupOf(atom));
    }
}
