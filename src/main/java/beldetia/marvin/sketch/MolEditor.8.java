package beldetia.marvin.sketch;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import com.beldetia.marvin.editor.sgroup.utils.SgroupUpdate;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants {

    /**
     * The current editor tool.
     */
    private EditorTool currentTool;

    private MDocument document;

    private MSelectionDocument selectionDoc;

    private MDocument prevCurfrag;

    private int atomSelectionMode;

    private boolean isAxisSet;

    private boolean deleteRemovesTerminalAtoms = true;

    private boolean newKeyboardMotion = true;
    /**
     * The graphic points of the selection.
     */
    private DPoint3[] selectionHPoints = new DPoint3[4];
    /**
     * The state of the user input.
     */
    private transient EditorInput inputState = new EditorInput();
    /**
     * Listener notified of editor events.
     */
    private transient EditorListener listener;

    void invokeRgroupCreatedEvent() {
        if (listener != null) {
            listener.rgroupCreated();
        }
    }

    public boolean isReactionArrowMidPoint(MObject o) {
        boolean isRMidPoint = false;
        if ((Object) o instanceof MMidPoint) {
            MPolyline parentLine = ((MMidPoint) (Object) o).getParentLine();
            if (parentLine != null) {
                // Counts as a reaction arrow either an MRArrow or an arrow whose flag at index 1
                // differs from 128.
                isRMidPoint = (parentLine instanceof MRArrow) || (parentLine.isArrow() && parentLine.getArrowFlags(1) != 128);
            }
        }
        return isRMidPoint;
    }

    public boolean canTransformStructure() {
        // With no selection the whole structure is transformed. A selection with several fragments
        // qualifies only if nothing joins it to the rest. A single fragment may have one join
        // atom, provided it holds selected points or the selection holds no NoStructure objects.
        if (!hasSelection()) return true;

        List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        int fragCount = sel.getFragCount(1);

        if (fragCount > 1) return na == 0;
        return na <= 1 && (MoleculeRelatedUtilities.getSelectedPointCount(getSelectionDoc()) != 0 || NoStructure.getAllFromDocument(getSelectionDoc()).isEmpty());
    }

    public boolean can3DRotateStructure() {
        if (!hasSelection()) return false;

        List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();

        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        int fragCount = sel.getFragCount(1);
        // Up to two join atoms are allowed here, since they can serve as rotation origin and axis.
        if (fragCount > 1) return na == 0;
        return na <= 2;
    }


    /**
     * Setting up a fixed axis during a 3D rotating action.
     */
    public int setRotationAxisPoint() {
        if (isAxisSet) return 0;
        if (getSelectionDoc() != null) {
            List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
            int na = al.size();
            if (na == 1) {
                setRotationOrigoPoint(al.get(0).getLocation());
                int nb = setRotAxisPoint(getSelectionDoc(), al.get(0));
                if (nb >= 3) {
                    return -1;
                }
            }
            if (na == 2) {
                setRotationOrigoPoint(al.get(0).getLocation());
                setRotationAxisPoint(al.get(1).getLocation());
            }
            return na;
        }
        return 0;
    }

    /**
     * Sets the axis point from the bonds that leave the selection at the single join atom. One
     * outgoing bond uses its far atom. Two use the midpoint of both far atoms taken at equal
     * distance. With zero or three or more, no axis point is set, and the count is returned.
     */
    private int setRotAxisPoint(MDocument doc, MolAtom a) {
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        List<MolBond> bonds = new ArrayList<MolBond>(); //the bonds going away from the selection
        for (int k = a.getBondCount() - 1; k >= 0; k--) {
            if (!molg.contains(a.getLigand(k))) bonds.add(a.getBond(k));
        }
        int nb = bonds.size();
        if (nb == 1) {
            MolAtom oa = bonds.get(0).getOtherAtom(a);
            setRotationAxisPoint(oa.getLocation()); //the axis point is the location of the 
            // other atom
        } else if (nb == 2) {
            MolAtom oa0 = bonds.get(0).getOtherAtom(a);
            MolAtom oa1 = bonds.get(1).getOtherAtom(a);
            DPoint3 pa = a.getLocation(); //the selected atom location is the other points location
            DPoint3 pa0 = oa0.getLocation(); //the other atoms locations
            DPoint3 pa1 = oa1.getLocation(); //the other atoms locations
            // here we change the position of the pa1
            // to be strictly belaong to 3d rotation action and to be visible
            double d0 = pa.distance(pa0);
            double d1 = pa.distance(pa1);
            // The farther neighbour is pulled along its own bond to the distance of the nearer
            // one, and the new point is written into pa1. For example, pa=(0,0,0), pa0=(1.5,0,0)
            // and pa1=(0,3,0) give pa1=(0,1.5,0) and an axis point of (0.75,0.75,0).
            if (d0 != d1) {
                double p1x = pa.x + (pa1.x - pa.x) * d0 / d1;
                double p1y = pa.y + (pa1.y - pa.y) * d0 / d1;
                double p1z = pa.z + (pa1.z - pa.z) * d0 / d1;
                pa1.set(new DPoint3(p1x, p1y, p1z));
            }

            setRotationAxisPoint(new DPoint3((pa0.x + pa1.x) / 2, (pa0.y + pa1.y) / 2, (pa0.z + pa1.z) / 2));
        }

        return nb;

    }

    /**
     * Checks if the currfrag can be planed (works only if the currfrag containes 3 atoms)
     *
     * @return true if the currfrag can be planed
     */
    public boolean canFragmentPlanedIn3D() {
        if (!hasSelection()) return false;

        MSelectionDocument selectionDocument = MoleculeRelatedUtilities.createSelectionDoc(document);
        SelectionMolecule selMol = (SelectionMolecule) selectionDocument.getMainMoleculeGraph();

        MolAtom[] aa = selMol.getAtomArray();
        //This functionality in the current version will function only if the currfrag contains three atoms
        if (aa.length != 3) return false;

        MoleculeGraph molg = getMol().getGraphUnion();
        int[] fragIds = molg.getFragIds(1);
        int ind1 = molg.indexOf(aa[0]);
        int ind2 = molg.indexOf(aa[1]);
        int ind3 = molg.indexOf(aa[2]);
        if ((fragIds[ind1] == fragIds[ind2]) && (fragIds[ind2] == fragIds[ind3])) return true;
        return false;
    }

    /**
     * Plans the currfrag in 3D space.Works only if the currfrag contains 3 atoms.
     *
     * @return true
     */
    private boolean plane3DFragment() {
        final double PI = 3.14159265358979323846;
        //first rotate around the y axis
        CTransform3D t = new CTransform3D();

        MolAtom[] aa = getSelectionDoc().getMainMoleculeGraph().getAtomArray();
        MoleculeGraph umol = getMol().getGraphUnion();
        SelectionMolecule frag = new SelectionMolecule();
        umol.findFrag(umol.indexOf(aa[0]), 1, frag);

        //get the vector from the three atoms in the current molecule graph
        CTransform3D tinv = getPainterViewTransform();
        DPoint3[] p = new DPoint3[3];
        double minz = Double.MAX_VALUE;
        int mini = 0; // first transl to the atom p[mini]
        for (int i = 0; i < 3; i++) {
            p[i] = aa[i].getLocation();
            tinv.transform(p[i]);
            if (Math.abs(p[i].z) < minz) {
                minz = p[i].z;
                mini = i;
            }
        }

        //putting the minmum z plane to the z=0
        t.setTranslation(0, 0, -minz);
        // Each step is wrapped as inverse-view × step × view, so translations and rotations act in
        // screen coordinates while the fragment keeps model coordinates. All atoms of the fragment
        // containing the first selected atom move, not only the three selected ones.
        CTransform3D t2 = getPainterInvViewTransform();
        t2.mul(t);
        t2.mul(getPainterViewTransform());

        frag.transform(t2);

        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);
        // The first atom other than the reference one. Line 271 picks the last one, so all three
        // indices always differ: mini 0 gives 1 and 2, mini 1 gives 0 and 2, mini 2 gives 0 and 1.
        int ind1 = (mini == 0) ? 1 : 0;
        p[1] = aa[ind1].getLocation();
        tinv.transform(p[1]);
        // The angle is folded into [-π/2, π/2] so the fragment turns by the smaller of the two
        // rotations that flatten the line. For example, atan2(1, -1) = 3π/4 becomes -π/4.
        double phi = Math.atan2(p[1].z - p[0].z, p[1].x - p[0].x);
        if (phi > PI / 2)
            phi -= PI;
        else if (phi < -PI / 2)
            phi += PI;

        //getting the angle between the vector (1,0,0) and the vector(p[0], p[1])

        CTransform3D t1 = new CTransform3D();
        t1.setRotation(0, 1, 0, phi);
        t1.setRotationCenter(p[0]);

        t2 = getPainterInvViewTransform();
        t2.mul(t1);
        t2.mul(getPainterViewTransform());

        frag.transform(t2);

        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);
        p[1] = aa[ind1].getLocation();
        tinv.transform(p[1]);

        // Rotating by -alpha lays the p[0]-p[1] line along the x axis, so the following x-axis
        // turn only lifts p[2] into the plane. The rotation at line 290 then restores the in-plane
        // direction.
        double alpha = Math.atan2(p[0].y - p[1].y, p[0].x - p[1].x);
        //second, to rotate around the z axis
        t.setIdentity();
        t.setRotation(0, 0, 1, -alpha);
        t.setRotationCenter(p[0]);
        t2 = getPainterInvViewTransform();
        t2.mul(t);
        t2.mul(getPainterViewTransform());

        frag.transform(t2);

        //third, to rotate around the x axis
        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);


        int ind2 = (mini == 2) ? 1 : 2;
        p[2] = aa[ind2].getLocation();
        tinv.transform(p[2]);
        phi = Math.atan2(p[2].z - p[0].z, p[2].y - p[0].y);
        if (phi > PI / 2)
            phi -= PI;
        else if (phi < -PI / 2)
            phi += PI;
        t1.setIdentity();
        t1.setRotation(1, 0, 0, -phi);
        t1.setRotationCenter(p[0]);
        t2 = getPainterInvViewTransform();
        t2.mul(t1);
        t2.mul(getPainterViewTransform());


        frag.transform(t2);

        t.setIdentity();
        t.setRotation(0, 0, 1, alpha);
        t.setRotationCenter(p[0]);
        t2 = getPainterInvViewTransform();
        t2.mul(t);
        t2.mul(getPainterViewTransform());
        frag.transform(t2);


        return true;
    }

    /**
     * Checks whether the given mirror action can be performed.
     *
     * @param cmd One of the flip action constants.
     * @return true if the action can be performed
     */
    public boolean canMirror(int cmd) {
        // Codes 18, 19 and 32 follow the whole-structure rule and 33 the selection rule. Any other
        // code throws.
        switch (cmd) {
            case 18:
            case 19:
            case 32: {
                return canTransformStructure();
            }
            case 33: {
                return canMirrorSelection();
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    private boolean canMirrorSelection() {
        if (!hasSelection()) return false;

        SelectionMolecule sel = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
        // The selection must be one connected fragment with a bond leading out of it.
        if (sel.getFragCount(1) != 1) return false;
        return MoleculeRelatedUtilities.findOneOutGoingBond(sel) != null;
    }

    public boolean canFlipSelection() {
        if (!hasSelection()) return false;

        return MoleculeRelatedUtilities.findOneOutGoingBond(getSelectionDoc().getMainMoleculeGraph()) != null;
    }


    /**
     * Updates the molecule in the editor.
     */
    public void updateMolecule() {
        Molecule mol = getMol();
        // The count is read again on each pass.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            SgroupUpdate.adjustSgroupContentToBrackets(mol, mol.getSgroup(i));
        }
    }

    public Vector<MolAtom[]> getAssignments(SelectionMolecule from, SelectionMolecule to,  boolean remove) {

        Vector<MolAtom[]> atomPairs = new Vector<MolAtom[]>();
        MDocument document = getMol().getDocument();
        ArrayList<MAssigner> schouldRemove = new ArrayList<>();
        for (MObject object : document.getAllObjects()) {
            if (object instanceof MAssigner) {
                MAssigner assigner = (MAssigner) object;
                schouldRemove.add(assigner);
                MolAtom[] atomPair = null;
                // Points are read from last to first. The first single-atom point found fills slot
                // 0 and every later one overwrites slot 1. Every assigner is queued for removal,
                // even one that yields no pair.
                for (int pairIndex = object.getPointCount() - 1; pairIndex >= 0; pairIndex--) {
                    MPoint point = object.getPoint(pairIndex);
                    if (point instanceof MAtomSetPoint) {
                        MAtomSetPoint atomSetPoint = (MAtomSetPoint) point;
                        MolAtom[] atoms = atomSetPoint.getAtoms();
                        if (atoms.length == 1) {
                            if (atomPair == null) {
                                atomPair = new MolAtom[2];
                                atomPair[0] = atoms[0];
                            } else {
                                atomPair[1] = atoms[0];
                            }
                        }
                    }
                }
                boolean atomPairIsPresent = (atomPair != null);
                if (atomPairIsPresent) {
                    atomPairs.add(atomPair);
                }
            }
        }
        // Only the first pair decides the fragments written into from and to. The other pairs are
        // only returned.
        if (atomPairs.size() > 0) {
            MolAtom[] firstAtomPair = atomPairs.get(0);
            MolAtom firstSideOfThePair = firstAtomPair[0];
            MolAtom secondSideOfThePair = firstAtomPair[1];
            MoleculeGraph molecule = firstSideOfThePair.getParent();
            int indexOfTheFirstSideOfThePair = molecule.indexOf(firstSideOfThePair);
            int indexOfTheSecondSideOfThePair = molecule.indexOf(secondSideOfThePair);
            molecule.findFrag(indexOfTheFirstSideOfThePair, 1, from);
            molecule.findFrag(indexOfTheSecondSideOfThePair, 1, to);
        }
        if (remove) {
            for (MAssigner arrow : schouldRemove) {
                document.removeObject(arrow);
            }
        }

        return atomPairs;
    }

    public boolean isDirectedMergeEnabled() {
        MDocument document = getMol().getDocument();
        List<MObject> objects = document.getAllObjects();
        int assignerCount = 0;
        for (MObject object : objects) {
            if (object instanceof MPolyline) {
                MPolyline polyline = (MPolyline) object;
                if (polyline instanceof MAssigner) {
                    assignerCount++;
                }
            }
        }
        // Directed merge needs between one and three assigners.
        return ((assignerCount > 0) && (assignerCount < 4));
    }


    public void setDeleteRemovesTerminalAtoms(boolean deleteRemovesTerminalAtoms) {
        this.deleteRemovesTerminalAtoms = deleteRemovesTerminalAtoms;
    }

    public boolean isDeleteRemovesTerminalAtoms() {
        return deleteRemovesTerminalAtoms;
    }

    
    /**
     * Setting the current mode again does nothing. On entering from mode 0, the selection is saved
     * and shown as the shadowed fragment, then cleared so that atoms can be picked. Switching
     * between nonzero modes keeps the picked atoms.
     */
    private void setAtomSelectionMode(int atomSelectionMode) {
        if (this.atomSelectionMode == atomSelectionMode) return;
        if (!isAtomSelectionMode()) {
            prevCurfrag = getSelectionDoc().cloneDocument();
            currentTool.setShadowedFragment(prevCurfrag);
            clearSelection();
        }
        this.atomSelectionMode = atomSelectionMode;
    }

    /**
     * Mode 1 picks one centre atom and mode 2 picks two axis atoms. Mode 0 allows none.
     */
    private int getMaxSelectedAtomCount() {
        switch (atomSelectionMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }
    
    public boolean isAtomSelectionMode() {
        return atomSelectionMode != 0;
    }

    public boolean canEndAtomSelectionMode() {
        SelectionMolecule selectionMolecule = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
        // Ending is allowed only when exactly the required number of atoms is picked.
        return getMaxSelectedAtomCount() == selectionMolecule.getAtomCount();
    }
    public void addToAtomSelection(MolAtom... atoms) {
        // The whole batch is ignored if it would exceed the limit. For example, in mode 2 with one
        // atom already picked, adding two atoms selects neither.
        if (atoms.length + ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomCount() > getMaxSelectedAtomCount())
            return;
        for (MolAtom a : atoms) {
            MoleculeRelatedUtilities.selectAtom(a, getSelectionDoc().getMainMoleculeGraph());
        }
        
        getDocument().setObjectContainingSelection(null);
        getSelectionDoc().setObjectContainingSelection(null);
        // Prepare to the selection change.
        
        clearCurfrag();
    } 
    public void endAtomSelectionMode() {
        if (atomSelectionMode == 0) return;

        // The mode is reset only after the end action has run. An unknown mode throws before the
        // reset.
        synchronized (getMol().getLock()) {
            switch (atomSelectionMode) {
                case 1:
                    endCenterSelection();
                    break;
                case 2:
                    endAxisSelection();
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        setAtomSelectionMode(0);
    }

    
    /**
     * The atom array is taken before the previous selection is fused back, so aa[0] is the picked
     * centre atom, not an atom of the restored fragment.
     */
    private void endCenterSelection() {
        MolAtom[] aa = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomArray();
        
        fusePrevCurf();
        Mirror.mirror(getSelectionDoc().getMainMoleculeGraph(), aa[0]);

    }

    private void endAxisSelection() {
        MolAtom[] aa = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomArray();

        // Origin and axis come from the two picked atoms and must be set before fusing replaces
        // the selection.
        setRotationOrigoPoint(aa[0].getLocation());
        setRotationAxisPoint(aa[1].getLocation());
        
        fusePrevCurf();

        setMoveMode(3, true);
        setActualRotate3dPhiX_Y(false);
    }

    /**
     * Reverts the current fragment to the previos state it was before the first change.
     */
    private void fusePrevCurf() {
        // Relies on prevCurfrag saved when atom selection mode was entered.
        MDocument prevCurf = prevCurfrag;
        unselect();
        MoleculeGraph prevsel = prevCurf.getMainMoleculeGraph();
        ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).fuse(prevsel);
        setCurfrag(prevCurf);
        select();
    }

    /**
     * Inverts the selection or replaces the selection by two new selections.
     *
     * @param isAxis : <code>true</code> on axis invertion, <code>false</code> on reflection
     * @return the new selection state.
     */
    boolean invertSelection(boolean isAxis) {
        // With true, no mirroring happens yet: the editor waits for a centre atom. With false,
        // each fragment of the selection is mirrored on its own.
        if (isAxis) {
            setAtomSelectionMode(1);
        } else {
            MoleculeGraph[] fragments = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getFragCount(1) > 1 ? ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).findFrags(SelectionMolecule.class, 1) : new MoleculeGraph[]{(SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()};
            for (MoleculeGraph fragment : fragments) {
                Mirror.mirror(fragment);
            }
        }
        return isAxis;
    }

    /**
     * Deselects the selection.
     */
    private void clearSelection() {
        getSelectionDoc().clear();
    }

    /**
     * Returns the <code>SelectionMoleculeHandler</code>.
     *
     * @return the <code>SelectionMoleculeHandler</code>.
     */
    public MSelectionDocument getSelectionDoc() {
        return selectionDoc;
    }

    /**
     * Tells is the ctrl is needed to be pushed for selection or not.
     *
     * @return <code>true</code> if the molecule can be selected and marked without pushing the ctrl key,
     * <code>false</code>
     * otherwise.
     */
    public boolean isNewKeyboardMotion() {
        return newKeyboardMotion;
    }

    /**
     * Tells is the ctrl is needed to be pushed for selection or not.
     *
     * @param newKbMov : <code>true</code> if the molecule can be selected and marked without pushing the ctrl key,
     * <code>false</code>
     * otherwise.
     */
    public void setNewKeyboardMotion(boolean newKbMov) {
        newKeyboardMotion = newKbMov;
    }

    DPoint3[] getSelectionHPoints() {
        return selectionHPoints;
    }

    /**
     * Returns the calculated selection points after the screen rotation.
     */
    public DPoint3[] getScreenSelectionHPoints() {
        CTransform3D trot = getPainterViewTransform();
        // With a view transform the caller gets copies. Otherwise it gets the editor's own array,
        // and changes to it change the editor state.
        if (trot != null) {
            DPoint3[] p = new DPoint3[4];
            for (int i = 0; i < 4; i++) {
                p[i] = selectionHPoints[i].clone();
            }
            return p;
        } else {
            return getSelectionHPoints();
        }
    }


    /**
     * Updates the rectangle coordinates of the selection.
     */
    public void updateSelectionHPoints() {
        if (hasSelection()) {
            MSelectionDocument selectionDocument = MoleculeRelatedUtilities.createSelectionDoc(document);
            SelectionMolecule selMol = (SelectionMolecule) selectionDocument.getMainMoleculeGraph();
            // we concider as actual selection the document that contain currfrag
            // because currfrag can differ from the selection
            boolean isSelecting = currentTool != null && currentTool.isSelector();
            // Corner order is (x0,y4), (x0,y1), (x3,y1), (x3,y4) from the bounds array. Without a
            // selection the previous corners stay.
            if (isSelecting || !selMol.isEmpty()) {
                double[] borders = getPainter().preCalcBounds(selMol);
                selectionHPoints[0] = new DPoint3(borders[0], borders[4], 0);
                selectionHPoints[1] = new DPoint3(borders[0], borders[1], 0);
                selectionHPoints[2] = new DPoint3(borders[3], borders[1], 0);
                selectionHPoints[3] = new DPoint3(borders[3], borders[4], 0);
            }
        }

    }


    /**
     * Nullifies the selection points.
     */
    private void clearSelectionHPoints() {
        if (selectionHPoints != null) {
            for (int i = 0; i < 4; i++) {
                selectionHPoints[i] = null;
            }
        }
    }

    /**
     * Cancellate a running drag and drop action. Resets the editor to the initial state.
     */
    public synchronized void resetEditor() {
        setPointedObject(null);
        setPntbond(null);
        setPointedSgroups(new ArrayList<>());
        setCurrfragRotateEnabled(false);
        setCurrfragTranslateEnabled(false);
        setMoveMode(0, false);
        if (currentTool != null) {
            currentTool.reset();
        }
        setJointAtom(null);
        inputState.setDragged(false);
    	setAtomSelectionMode(0);

        // The saved fragment is emptied but still handed to the tool, so no stale shadow stays
        // drawn.
        if (prevCurfrag != null) {
            prevCurfrag.clear();
            currentTool.setShadowedFragment(prevCurfrag);
        }
    }

    /**
     * Finds an atom pair on the one side of an input coordinates.
     *
     * @param pairs the atom pairs to search.
     * @param x current coordinates.
     * @param y current coordinates.
     * @param mindist the average bond lenght which is helpful to find an appropriate atom pair.
     * @param mindistrel relative minimum atom distance from the current point.
     * @return the atom pair.
     */
    private static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double mindist, double mindistrel, CTransform3D transform) {
        if (pairs == null) return null;
        double dpom;
        double dp;
        int ipom = -1;
        dp = mindist;
        for (int i = 0; i < pairs.length; i++) {
            double pairdist = DistanceCalculations.calculate2DDistance(pairs[i][0], pairs[i][1], transform);
            // A pair is skipped unless it is shorter than 1.54 in 2D or the point lies near its
            // second atom. With pairdist 2.0 and mindistrel 0.5, the point must lie within 1.0 of
            // pairs[i][1].
            if (!(pairdist < 1.54 || DistanceCalculations.calculate2DDistance(pairs[i][1], x, y, transform) <= pairdist * mindistrel)) {
                continue;
            }
            dpom = DistanceCalculations.distanceFromAtomPair(pairs[i][0], pairs[i][1], transform, x, y);
            // Only pairs closer than mindist can win. The result is null if none does.
            if (dp > dpom) {
                dp = dpom;
                ipom = i;
            }
        }
        return (ipom > -1) ? pairs[ipom] : null;
    }

    private boolean isOriginAFile(Molecule mol) {
        // Reading consumes the property, so a later call on the same molecule answers false.
        MProp prop = mol.properties().get("ClipboardOriginIsFile");
        mol.properties().remove(prop);
        return (prop != null && prop.getPropValue().equals("true"));
    }



    /**
     * Returns weather the cursor is inside the editor panel.
     *
     * @return <code>true</code> if the cursor is inside the editor panel, <code>false</code> otherwise.
     */
    public boolean isMouseInside() {
        return inputState.isMouseInside();
    }
}
