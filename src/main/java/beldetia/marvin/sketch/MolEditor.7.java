package beldetia.marvin.sketch;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.DataSgroupPaintingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.AtomPairPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MolEditor is responsible for controlling the user interactivity
 * of a Molecule object on a MolPainter object.
 */
@SuppressWarnings("rawtypes")
public class MolEditor
        implements Serializable, StereoConstants {

    private EditorTool currentTool;

    /**
     * The current move mode. 0 means that nothing is moved.
     */
    private int moveMode;
    private MDocument document;
    private double stickdst; // stick distance

    private MolPainter painter;
    private transient CTransform3D transformMatrix;

    private boolean canRotCurfrag;
    private boolean canMovCurfrag;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private boolean isAxisSet;
    private double rotateZPhi;

    private transient boolean deserializing;

    // if data sgroup label is pointed
    private boolean isDataSgroupLabelPointed;
    // selected data sgroup object
    private DataSgroup dataSgroupObject;

    /**
     * Starts true, so the first call with an empty selection fires an "unselected" event.
     */
    private boolean hadSelection = true;

    /**
     * Handle points of the selection, read by findSelectionHPointsAt.
     */
    private DPoint3[] selectionHPoints = new DPoint3[4];

    private transient EditorInput inputState = new EditorInput();

    /**
     * Dispatches editor events such as selection changes.
     */
    private transient EditorListener listener;

    /**
     * Updates the pointing. Finds out which object(s) the current tool should
     * operate on.
     *
     * @param initAtNewPosOrIsSelectionTransformed whether the rotation center and radius of the
     * selection may be recalculated.
     * @return true if pointing was invalidated because of either pointing changed or center of rotation is invalidated.
     */
    public boolean pntAB(boolean initAtNewPosOrIsSelectionTransformed) {
        Molecule mol = getMol();
        double stickdst = this.stickdst;

        synchronized (mol.getLock()) {
            boolean isDirty = false;

            // Snapshot of the pointing state before it is reset, compared at the end to decide
            // whether a repaint is needed.
            boolean oldRotCurfrag = canRotCurfrag;
            boolean oldMovCurfrag = canMovCurfrag;

            double oldRotateZPhi = rotateZPhi;
            double oldcurfragR = curfragR;
            double oldRotOx = this.rotO.x;
            double oldRotOy = this.rotO.y;
            double oldRotOz = this.rotO.z;

            PointedObject oldPinfo = getPointedObject();
            int oldNofPointedSgroups = this.getContext().getPointedSgroups().size();

            MolAtom pointedAtom = null;
            MolBond pointedBond = null;
            MolAtom[] pointedAtoms = null;
            Sgroup pointedSgroup = null;
            MObject pointedObject = null;
            MObject pointedObjectParent = null;

            // Clear everything first so that a pointer over empty space leaves no stale pointing,
            // highlight or rotate/move flag.
            setPointedObject(null);
            document.unhighlightAll();
            setCurrfragRotateEnabled(false);
            setCurrfragTranslateEnabled(false);

            // nothing is moved and the selection helper is not selecting
            if (this.moveMode == 0 && !this.currentTool.isSelectHelperSelecting()) {
                CTransform3D painterViewTransform = getPainterViewTransform();

                // handle all objects in the following order:
                // atom, bond, atom pair, rotation, mobject, sgroup

                // find atom near (x, y)
                MolAtom atom2 = null;
                double x = inputState.getPointerLocation().x;
                double y = inputState.getPointerLocation().y;
                if (this.currentTool.canPointToAtom()) {
                    MolAtom[] pointableAtoms = this.currentTool.getPointableAtoms(mol);
                    // Two lookups with different flags: pointedAtom becomes the pointed object,
                    // while atom2 only gates the later bond, atom pair and rotation checks.
                    pointedAtom = Distance2D.findNearAtom(pointableAtoms, x, y, stickdst, true, painterViewTransform);
                    atom2 = Distance2D.findNearAtom(pointableAtoms, x, y, stickdst, false, painterViewTransform);
                }

                // Bond, atom pair and rotate/translate checks run only when the second lookup
                // found no atom.
                boolean shouldRotateOrMoveCurrentFragment = atom2 == null;

                // select bond
                if (shouldRotateOrMoveCurrentFragment && pointedAtom == null && this.currentTool.canPointToBond()) {
                    MolBond[] pointableBonds = this.currentTool.getPointableBonds(mol);
                    pointedBond = Distance2D.findNearBond(pointableBonds, x, y, this.stickdst, painterViewTransform);
                }

                // point atom pair if any
                if (shouldRotateOrMoveCurrentFragment && pointedBond == null && this.currentTool.canPointToAtomPair()) {
                    MolAtom[][] pointableAtomPairs = this.currentTool.getPointableAtomPairs(mol);
                    double pointedTolerance = this.currentTool.getPointedAtomPairMinDstRatio();
                    pointedAtoms = findNearAtomPair(pointableAtomPairs, x, y, this.stickdst, pointedTolerance, painterViewTransform);
                }

                // if no atom is pointed then check rotation
                if (shouldRotateOrMoveCurrentFragment && pointedAtom == null && initAtNewPosOrIsSelectionTransformed
                        && inputState.isDragged() == false && hasSelection()) {

                    // set rotO and radius
                    Object[] geom = this.calcRotGeom(this.getSelectionDoc());
                    // geom[1] is cast to Double below and treated as the squared radius; geom[0]
                    // may be a DPoint3 or a MolAtom.
                    if (geom != null && geom.length == 2) {
                        setRotateZPhi(0.);
                        Object gObj0 = geom[0];
                        Object gObj1 = geom[1]; // gObj1 should be double
                        DPoint3 location;
                        // While an axis is set, the existing rotation origin and joint atom are
                        // kept.
                        if (gObj0 instanceof DPoint3 && isAxisSet == false) {
                            location = (DPoint3) gObj0;
                            setRotationOrigoPoint(location);
                            setJointAtom(null);
                        } else if (gObj0 instanceof MolAtom && isAxisSet == false) {
                            MolAtom atom = (MolAtom) gObj0;
                            location = atom.getLocation();
                            setRotationOrigoPoint(location);
                            setJointAtom(atom);
                        }

                        // calc "radius" and set "canRotate/Translate"
                        double dx = x - this.rotO.x;
                        double dy = y - this.rotO.y;
                        double rsq = Math.sqrt(dx * dx + dy * dy); // current mouse rotO distance
                        double r = ((Double) gObj1).doubleValue(); // squared radius around current center
                        // r holds the squared radius, so r = 4 gives a radius of 2.
                        this.setCurfragRadius(Math.sqrt(r));

                        MTextBox sgmtb = this.getTheSelectedMTextBox();
                        if (sgmtb == null) {
                            // Translation wins over rotation: with r = 4, rsq = 1.5 enables
                            // translate only, while rsq = 3 enables rotate only, and only if
                            // canTransformStructure() allows it. With a selected text box both
                            // flags stay false.
                            boolean canTranslate = (rsq < 0.5 * r);
                            this.setCurrfragTranslateEnabled(canTranslate);
                            boolean canRotate = (rsq < r) && this.canMovCurfrag == false && canTransformStructure();
                            this.setCurrfragRotateEnabled(canRotate);
                        }
                        // Rotating or moving the fragment takes priority over bond and atom pair
                        // pointing.
                        if (this.canRotCurfrag || this.canMovCurfrag) {
                            pointedBond = null;
                            pointedAtoms = null;
                        }
                    } else { // no rotation geometry -> no rotation is possible
                        this.setRotationOrigoPoint(new DPoint3());
                        double r = 0.;
                        this.setCurfragRadius(r);
                    }
                }

                // tracking mObject
                //////////////////////
                MObject focusObject = document.getFocus();
                // isDirty may already be true from the hit detection here; the check at the end
                // can only set it to true, never clear it.
                if (this.currentTool.canPointToMObject() && (focusObject == null || focusObject.isSelected())) {
                    isDirty = this.currentTool.detectMObjectHit(x, y);
                    pointedObject = this.currentTool.getPointedMObject();
                    pointedObjectParent = this.currentTool.getPointedMObjectParent();
                }

                // tracking sgroup with label
                /////////////////////////////
                if (this.currentTool.canPointToSgroup() && this.canRotCurfrag == false && this.canMovCurfrag == false) {
                    pointedSgroup = this.findSgroupAt(x, y);
                }
            }

            // The joint atom is cleared unless rotation is enabled or moveMode is 2.
            if (this.canRotCurfrag == false && this.moveMode != 2) {
                this.setJointAtom(null);
            }

            // bracket pointing priority
            ///////////////////////////
            if (pointedObject instanceof MBracket || pointedObjectParent instanceof MBracket) {
                if (pointedObject != null && pointedBond != null) {
                    pointedBond = null;
                    pointedSgroup = null;
                }
            }

            // construct pointed object
            ///////////////////////////
            PointedObject pinfo = null;

            // Priority: atom, bond, atom pair, sgroup, mobject; only the first non-null one is
            // used.
            if (pointedAtom != null) {
                pinfo = new AtomPO(pointedAtom);
            } else if (pointedBond != null) {
                pinfo = new BondPO(pointedBond);
            } else if (pointedAtoms != null) {
                pinfo = new AtomPairPO(pointedAtoms, this.currentTool.getAtomPairLocationWeights());
            } else if (pointedSgroup != null) {
                pinfo = new SgroupPO(pointedSgroup);
                if (this.isDataSgroupLabelPointed) {
                    ((SgroupPO) pinfo).isDataLabelPointed = true;
                }
            } else if (pointedObject != null) {
                pinfo = createMObjectPO(pointedObject);
                document.highlight(pointedObject);

                // Both the object and its parent are highlighted; the parent becomes the pointed
                // object unless the tool can point to mid points.
                if (pointedObjectParent != null) {
                    if (this.currentTool.canPointToMMidPoint() == false) {
                        pinfo = createMObjectPO(pointedObjectParent);
                    }
                    document.highlight(pointedObjectParent);
                }

            }

            // set tool's Pinfo
            if ((this.currentTool instanceof RubberSM) == false) {
                pinfo = this.currentTool.getPointedObject(painter.getTransformations());
            }
            this.setPointedObject(pinfo);

            // invalidation checks
            ///////////////////////
            if ((oldPinfo == null && pinfo != null) || (oldPinfo != null && (pinfo == null || (oldPinfo.getContainedObject() != pinfo.getContainedObject()))) || (oldNofPointedSgroups != this.getContext().getPointedSgroups().size()) || (oldRotCurfrag != this.canRotCurfrag) || (oldMovCurfrag != this.canMovCurfrag) || oldRotateZPhi != this.rotateZPhi || oldRotOx != this.rotO.x || oldRotOy != this.rotO.y || oldRotOz != this.rotO.z || oldcurfragR != this.curfragR) {

                isDirty = true;
            }

            return isDirty;
        }
    }

    public void resetMoveModeFeedBack() {
        Object[] geom = this.calcRotGeom(getSelectionDoc());
        // Without rotation geometry the origin is reset to zero and the radius to 0. If only the
        // origin is given, the old radius is kept.
        if (geom != null && geom.length > 0) {
            DPoint3 location;
            if (geom.length > 0) {
                if (geom[0] instanceof MolAtom) {
                    MolAtom atom = (MolAtom) geom[0];
                    location = atom.getLocation();
                    this.setRotationOrigoPoint(location);
                } else if (geom[0] instanceof DPoint3) {
                    location = (DPoint3) geom[0];
                    this.setRotationOrigoPoint(location);
                }
            }

            if (geom.length > 1) {
                this.setCurfragRadius(Math.sqrt((Double) geom[1]));
            }
        } else { // no rotation geometry -> no rotation is possible
            this.setRotationOrigoPoint(new DPoint3());
            double r = 0.;
            this.setCurfragRadius(r);
        }
    }

    private static MObjectPO createMObjectPO(MObject mobject) {
        return new MObjectPO(mobject);
    }

    public MTextBox getFocusedMTextBox() {
        MObject focusObject = this.document.getFocus();
        if (focusObject instanceof MTextBox) {
            return (MTextBox) focusObject;
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the nearest selection handle point within
     * a distance of 0.3 or -1 if none found.
     * @param pointer The pointer position
     * @return The index of the nearest selection handle point within
     * a distance of 0.3 or -1 if none found.
     */
    public int findSelectionHPointsAt(DPoint3 pointer) {
        int closest = -1;
        double dmin = Double.MAX_VALUE;
        if (this.selectionHPoints == null) {
            return closest;
        }
        CTransform3D trot = getPainterViewTransform();

        // Fixed at 4 handle points; null entries are skipped.
        for (int i = 0; i < 4; ++i) {
            if (this.selectionHPoints[i] != null) {
                DPoint3 p = selectionHPoints[i].clone();
                // The clone is inverse-transformed, so the stored handle points are left
                // untouched.
                if (trot != null) {
                    this.getPainter().getTransformations().invTransform(p);
                }
                double dx = p.x - pointer.x;
                double dy = p.y - pointer.y;
                double d = Math.sqrt(dx * dx + dy * dy);
                // Only points closer than 0.3 count. On a tie the lower index is kept, since the
                // comparison is strict.
                if (d < dmin) {
                    if (d < 0.3) {
                        dmin = d;
                        closest = i;
                    }
                }
            }
        }
        return closest;
    }

    private Sgroup findSgroupAt(double x, double y) {
        this.isDataSgroupLabelPointed = false;
        Molecule mol = getMol();
        double smallestarea = Double.MAX_VALUE;
        Sgroup smallest = null;
        List<Sgroup> pointedGroups = new ArrayList<Sgroup>();
        synchronized (mol.getLock()) {
            DPoint3 p = new DPoint3();
            Sgroup sgroupObj;

            CTransform3D trot = getPainterViewTransform();
            for (int i = 0; i < mol.getSgroupCount(); ++i) {
                sgroupObj = mol.getSgroup(i);
                if (!sgroupObj.isVisible()) {
                    continue;
                }
                // A superatom sgroup is skipped while its superatom atom is part of the molecule.
                if (sgroupObj instanceof SuperatomSgroup) {
                    SuperatomSgroup supsg = (SuperatomSgroup) sgroupObj;
                    if (mol.contains(supsg.getSuperAtom())) {
                        continue;
                    }
                }
                if (sgroupObj instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) sgroupObj;
                    // A label hit sets the area to 0. Box areas are compared with a strict "<", so
                    // no bounding box can replace it, though a later label hit still does.
                    if (isInDataSgroupLabel(dsg, x, y)) {
                        smallestarea = 0.;
                        smallest = sgroupObj;
                        pointedGroups.add(sgroupObj);
                        this.isDataSgroupLabelPointed = true;
                    }

                }
                // An sgroup without atoms keeps these extremes, so its box stays empty and it can
                // never be hit.
                double minxi = Double.MAX_VALUE;
                double minyi = Double.MAX_VALUE;
                double maxxi = -Double.MAX_VALUE;
                double maxyi = -Double.MAX_VALUE;
                //calculate bounding box for the sgroup in view-transformed coordinates
                for (int j = 0; j < sgroupObj.getAtomCount(); ++j) {
                    MolAtom atom = sgroupObj.getAtom(j);
                    atom.getLocation(p);
                    trot.transform(p);

                    if (p.x < minxi) {
                        minxi = p.x;
                    }
                    if (p.y < minyi) {
                        minyi = p.y;
                    }
                    if (p.x > maxxi) {
                        maxxi = p.x;
                    }
                    if (p.y > maxyi) {
                        maxyi = p.y;
                    }

                }
                // Pad the box by the stick distance. Atoms spanning x 1..3 with stickdst 0.5 give
                // x 0.5..3.5.
                double d = this.stickdst;
                minxi -= d;
                minyi -= d;
                maxxi += d;
                maxyi += d;

                // if x/y is inside BB then keep the smallest one
                if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
                    pointedGroups.add(sgroupObj);
                    double area = (maxxi - minxi) * (maxyi - minyi);
                    if (area < smallestarea) {
                        smallestarea = area;
                        smallest = sgroupObj;
                    }
                }
            }

            // The list of pointed sgroups is stored even when empty, replacing the previous one.
            Sgroup[] array = pointedGroups.toArray(new Sgroup[pointedGroups.size()]);
            Sgroup.sort(array, 2);
            this.setPointedSgroups(new ArrayList(Arrays.asList(array)));

            // May be null when no sgroup box or label contains the point.
            return smallest;
        }
    }

    private boolean isInDataSgroupLabel(DataSgroup dsg, double x, double y) {
        DPoint3 p = new DPoint3();

        boolean isInDsgLabel = false;
        Rectangle2D labelBounds = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, this.getPainter().getFontSettings());
        if (dsg.isDataDetached()) {
            p = dsg.getAbsoluteXY();
            if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                isInDsgLabel = true;
            }
        } else {
            // An attached label is tested at each atom location; any single hit is enough.
            for (int j = 0; j < dsg.getAtomCount(); ++j) {
                MolAtom atom = dsg.getAtom(j);
                atom.getLocation(p);
                if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                    isInDsgLabel = true;
                }
            }
        }
        return isInDsgLabel;
    }

    private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle2D labelBounds, double x, double y) {
        CTransform3D trot = getPainterViewTransform();
        // Transforms p in place, so the caller's point is changed as well.
        trot.transform(p);

        double scale = this.getPainter().getScale();

        // Label bounds are divided by the painter scale, and their y is subtracted. With p = (2,
        // 3), bounds x 0, y -10, w 20, h 10 and scale 10, this gives p1 = (2, 4) and p2 = (4, 3),
        // and the hit area is x in (2, 4), y in (3, 4).
        DPoint3 p1 = new DPoint3(p.x + labelBounds.getX() / scale, p.y - labelBounds.getY() / scale, 0.);

        double p2x = p.x + (labelBounds.getX() + labelBounds.getWidth()) / scale;
        double p2y = p.y - (labelBounds.getY() + labelBounds.getHeight()) / scale;
        DPoint3 p2 = new DPoint3(p2x, p2y, 0.);

        boolean insideLabel = p1.x < x && x < p2.x && p2.y < y && y < p1.y;

        return insideLabel;
    }

    private CTransform3D getPainterViewTransform() {
        return this.getPainter().getTransformations().getViewTransform();
    }

    private CTransform3D getPainterInvViewTransform() {
        return this.getPainter().getTransformations().getInvViewTransform();
    }

    @SuppressWarnings({"SuspiciousNameCombination"})
    private static double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
        double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
        // Bisector of the largest bond angle. With largest0 = {0, PI/2} and largest1 = {PI, PI},
        // beta0 = PI/4 and beta1 = 1.5*PI, so the result is -PI/4.
        double beta0 = largest0[0] + largest0[1] / 2.;
        double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
        double beta1 = largest1[0] + largest1[1] / 2.;
        return Math.PI + beta0 - beta1;
    }

    public void setIdentityTransform() {
        this.getPainter().setIdentityTransform();
        this.transformMatrix.setIdentity();
    }

    public boolean isTransform3D() {
        CTransform3D transform = getPainterViewTransform();
        // Any non-zero term coupling z with x or y counts as 3D; the comparison is exact, so tiny
        // rounding residues also count.
        return transform.m02 != 0. || transform.m12 != 0. ||
                transform.m20 != 0. || transform.m21 != 0.;
    }


    /**
     * Called after deserialization.
     */
    private void initTransient() {
        this.transformMatrix = new CTransform3D();

        this.setPointedSgroups(new ArrayList<Sgroup>());
        // transient fields are not initialized by deserialization
        if (this.inputState == null) {
            this.inputState = new EditorInput();
        }
        this.inputState.reset();
    }

    private void readObject(java.io.ObjectInputStream stream) throws ClassNotFoundException, IOException {
        // Transient fields come back null or default and field initializers do not run, so they
        // must be rebuilt here. The listener stays null until it is set again.
        stream.defaultReadObject();
        this.deserializing = true;
        this.initTransient();
        this.deserializing = false;
    }

    //-----------------------------------------------------------------
    // move data sgroup label
    //-----------------------------------------------------------------
    /**
     * Moves the label of the selected data sgroup.
     *
     * @return true if the position of label changed
     */
    public boolean moveDataSgroupLabel() {
        DPoint3 diff = getPointerPosDiff();
        // A zero pointer offset leaves the label alone. A non-zero one requires dataSgroupObject
        // to be set.
        if ((diff.x != 0.) || (diff.y != 0.)) {
            DPoint3 origin = this.dataSgroupObject.getAbsoluteXY();
            origin.x += diff.x;
            origin.y += diff.y;
            origin.z += diff.z;
            this.dataSgroupObject.setAbsoluteXY(origin);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the currently selected, edited data sgroup.
     *
     * @param dataSgroupObject the data sgroup object
     */
    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }

    //---------------------------------------------------------------------------
    // Multipage
    //---------------------------------------------------------------------------
    /**
     * Updates the multipage cells in the view.
     *
     * @param size Size of the view
     */
    public void updateMultipage(java.awt.Dimension size) {
        if (isMultipageEnabled()) {
            getPainter().updateMultipage(this.document.getPageSettings(), size);
        }

    }

    /**
     * Returns the multipage scale that fits the molecule into the height of the view.
     *
     * @param size Size of the view
     * @return the multipage scale that fits the molecule into the height of the view.
     *
     * @see beldetia.marvin.paint.internal.MolPainter#getHeightFitScale(java.awt.Dimension, beldetia.struc.MDocument)
     */
    public double getHeightFitScale(java.awt.Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getHeightFitScale(size, document);
        } else {
            // 1.0 means no scaling when multipage is off.
            return 1.0;
        }
    }

    /**
     * Returns the indexes of the selected cell in the multipage array.
     *
     * @return the indexes of the selected
     * cell in the multipage array
     */
    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = this.document.getPageSettings();
            return getPainter().getSelectedMultipageCell(ps);
        } else {
            // Cell (0, 0) when multipage is off.
            return new DPoint3(0., 0., 0.);
        }
    }

    /**
     * Returns the multipage scale that fits the molecule into the width of the view.
     *
     * @param size Size of the view
     * @return the multipage scale that fits the molecule into the width of the view.
     *
     * @see beldetia.marvin.paint.internal.MolPainter#getWidthFitScale(java.awt.Dimension, beldetia.struc.MDocument)
     */
    public double getWidthFitScale(java.awt.Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getWidthFitScale(size, document);
        } else {
            return 1.0;
        }
    }

    /**
     * Returns the bounds of the multipage cells.
     *
     * @return the bounds of the multipage cells
     */
    public java.awt.Dimension getMultipageCellBounds() {
        Dimension bounds = new Dimension(0, 0);
        if (isMultipageEnabled()) {
            PageSettings ps = this.document.getPageSettings();
            return getPainter().getMultipageCellBounds(ps);
        }
        return bounds;
    }

    /**
     * Returns the bounding rect of the contents of the visible multipage cells.
     *
     * @return the bounding rect of the contents of the visible multipage cells
     */
    public Rectangle2D calcMultipageBoundingRectangle() {
        PageSettings ps = this.document.getPageSettings();
        Rectangle2D molBounds = this.calcMolBoundingRectangle();
        // With no rows or columns there is no page grid, and only the molecule bounds are
        // returned.
        if (ps.getColumnCount() != 0 && ps.getRowCount() != 0) {
            Point corner = this.getCorner();
            DPoint3 point1 = new DPoint3(ps.getUpperLeftPoint().x, ps.getUpperLeftPoint().y, 0);
            // The far corner of the grid: upper left (0, 0) with 2 columns of width 10 gives x =
            // 20 before conversion by calcGP.
            DPoint3 point2 = new DPoint3(ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(), ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(), 0);

            getPainter().calcGP(point1);
            getPainter().calcGP(point2);

            double xmin = point1.x + corner.x;
            double width = point2.x - point1.x;
            double ymin = point1.y + corner.y;
            double height = point2.y - point1.y;
            // The result is the union of the page grid and the molecule bounds.
            double xmax = Math.max(xmin + width, molBounds.getX() + molBounds.getWidth());
            double ymax = Math.max(ymin + height, molBounds.getY() + molBounds.getHeight());
            xmin = Math.min(xmin, molBounds.getX());
            ymin = Math.min(ymin, molBounds.getY());

            Rectangle2D.Double pageCellsBounds = new Rectangle2D.Double(xmin, ymin, Math.abs(xmax - xmin), Math.abs(ymax - ymin));
            return pageCellsBounds;
        } else {
            return molBounds;
        }
    }

    /**
     * Returns true if multi page mode is enabled. When it is true, the molecule is drawn on multiple
     * cells, the outlines of the cells are also painted.
     *
     * @return true if multi page mode is enabled. When it is true, the molecule is drawn on
     * multiple cells, the outlines of the cells are also painted
     */
    public boolean isMultipageEnabled() {

        //Note: multipage state is stored in the document
        if (this.document == null) {
            return false;
        } else {
            return this.document.getPageSettings().isMultiPageEnabled();
        }
    }

    public void invokeSelectionChangedEvent() {
        boolean b = !this.getSelectionDoc().isEmpty();
        // "&&" binds tighter than "||": the event fires when the document has changed while
        // something is selected, or whenever the selection turns on or off.
        if (this.hasChanged() && b || this.hadSelection != b) {
            String msg = b ? "selected" : "unselected";
            this.hadSelection = b;
            if (b) {
                // All selection objects are marked selected before the handle points are
                // recomputed.
                this.getSelectionDoc().selectAllObjects(true);
            }
            this.updateSelectionHPoints();
            // The listener may be null, for example after deserialization.
            if (this.listener != null) {
                this.listener.selectionChanged(msg, this.hasSelection());
            }
        }
    }
}
