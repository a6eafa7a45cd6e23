/*
 * Drives a sketch tool that carries a template molecule as a floating piece and places it on the
 * editor's structure. A symmetric ring can be joined in spiro position on an atom, placed at the
 * end of a new bond from an atom, or fused onto a bond, and a superatom S-group can be attached to
 * an atom. The mouse handlers share the editor's pointed object, pointer position and preview:
 * pointerMove builds the preview, buttonDown drops a floating piece or prepares the preview, and
 * buttonUp fuses rings onto bonds, joins dragged fragments and historizes. isFloatingObjectPainted
 * decides whether the piece floats freely or snaps to a target, and atom and bond pointing follow
 * that decision. Releasing Shift, or a button-up without Shift, hands control back to
 * parentSketchMode.
 */
package beldetia.marvin.sketch.tool;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.paint.cache.ChiralityMapCache;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.marvin.editor.molecule.fusion.MolJoin;
import com.beldetia.marvin.editor.molecule.fusion.MolJoinBuilder;
import com.beldetia.marvin.editor.molecule.fusion.merge.BondMerger;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps only the template molecule and an optional parent tool; the pointed object, pointer
 * position, preview and current fragment all live in the editor, which is why most handlers call
 * editor.pntAB before reading them.
 */
public class MoleculeSM extends SketchMode {

    private static final long serialVersionUID = 879978814934682047L;

    /**
     * Template placed by this tool; it is transient because writeObject and readObject serialize
     * it by hand behind a version byte.
     */
    protected transient Molecule molecule;
    /**
     * Tool to return to when Shift is released or the button goes up without Shift; when it is
     * null, this tool stays active.
     */
    private SketchMode parentSketchMode;

    public MoleculeSM(MolEditor e, ToolOwner owner, Molecule m, SketchMode parent) {
        super(e, owner);
        molecule = m;
        parentSketchMode = parent;
    }

    /**
     * Leaves molecule and parentSketchMode null, so a subclass must set molecule before any
     * handler dereferences it.
     */
    protected MoleculeSM(MolEditor e, ToolOwner owner) {
        super(e, owner);
    }

    /**
     * Hit testing considers atoms and bonds only.
     */
    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[]{Collectors.atomCollector(), Collectors.bondCollector()};
    }

    /**
     * Two tools count as equal only when they hold the very same template instance, compared by
     * reference, not an equal-looking copy.
     */
    @Override
    public boolean containedObjectEquals(EditorTool o) {
        return o != null && o instanceof MoleculeSM && ((MoleculeSM) o).molecule == molecule;
    }

    /**
     * Returns a variant of the template that matches the dimension of the editor's molecule,
     * cached in the template's own property container under "mol3d" or "mol2d".
     */
    @Override
    public Molecule getMol() {
        Molecule mdef = molecule;
        int dim = editor.getContext().getContainedMolecule().getDim();
        MPropertyContainer mprops = mdef.properties();
        // A variant cached by an earlier call is returned at once.
        Molecule m = (Molecule) mprops.getObject(dim == 3 ? "mol3d"
                : "mol2d");
        if (m != null) {
            return m;
        }
        // Without a cached variant, a command property builds one from a clone: for 3D, "clean"
        // runs a 3D clean; for 2D, "z=0" flattens the clone and "clean" runs a 2D clean. Any other
        // command still caches an unchanged clone. Example: in 2D the command " z=0 " is trimmed
        // to "z=0", every atom gets z = 0, the clone is marked 2D and stored as "mol2d".
        String cmd = MPropHandler.convertToString(mprops, dim == 3 ? "mol3dcmd"
                : "mol2dcmd");
        if (cmd != null) {
            cmd = cmd.trim();

            m = mdef.clone();
            if (dim == 3) {
                if (cmd.equals("clean")) {
                    Cleaner.clean(m, 3);
                }
                mprops.setObject("mol3d", m);
            } else {
                if (cmd.equals("z=0")) {
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        m.getAtom(i).setZ(0);
                    }
                    m.setDim(2);
                } else if (cmd.equals("clean")) {
                    Cleaner.clean(m, 2);
                }
                mprops.setObject("mol2d", m);
            }
        }
        // With neither a cached variant nor a command, the template itself is returned.
        if (m == null) {
            m = mdef;
        }
        return m;
    }

    /**
     * Moves the template; buttonUp and modkeyChange call this on the parent tool to carry the
     * template's location over.
     */
    @Override
    public void moveTo(DPoint3 o) {
        MoleculeRelatedUtilities.moveTo(o, molecule);
    }

    /**
     * A single-bond template counts as floating only while the editor drags bonds along; in 3D
     * every template floats once the superclass allows it.
     */
    @Override
    public boolean isFloatingObjectPainted() {
        MolBond bond = MoleculeDrawingUtil.isBond(molecule) ? molecule.getBond(0) : null;
        if (super.isFloatingObjectPainted() && (bond == null || editor.isBondDraggedAlong())) {
            boolean is3D = editor.getMol().getDim() == 3 || editor.getPainter().getTransformations()
                    .getViewTransform().is3d();
            if (is3D) {
                return true;
            } else {
                // 2D rules: a superatom template floats unless it has exactly one free attachment
                // atom, and any non-S-group template floats unless it is a symmetric ring. The
                // remaining cases (a single-attachment superatom, other S-groups, a symmetric
                // ring) float only when no atom or bond is near the pointer.
                if (MoleculeDrawingUtil.isSgroup(molecule)) {
                    Sgroup s = molecule.getSgroup(0);
                    if (s instanceof SuperatomSgroup) {
                        SuperatomSgroup sg = (SuperatomSgroup) molecule.getSgroup(0);
                        MolAtom[] attach = sg.getFreeAttachAtoms();
                        if (attach.length != 1) {
                            return true;
                        }

                    }

                }
                else if (!isRing(molecule) || !molecule.isSymmetric()) {
                    return true;
                }
                // test if we point to a valid target
                return !isAtomOrBondPointed();
            }
        }
        return false;
    }

    /**
     * Atom pointing is on exactly when the piece is not floating, so it follows
     * isFloatingObjectPainted.
     */
    @Override
    public boolean canPointToAtom() {
        return !isFloatingObjectPainted();
    }

    /**
     * Same rule as canPointToAtom, applied to bonds.
     */
    @Override
    public boolean canPointToBond() {
        return !isFloatingObjectPainted();
    }

    /**
     * S-groups can be pointed at whether or not the piece floats.
     */
    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    /**
     * Clears the selection, then either drops a floating piece through putPiece or, in 2D, sets up
     * the merge preview that later moves and buttonUp complete; the result is always 1.
     */
    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        editor.getContext().unselect();

        boolean is3D = editor.getMol().getDim() == 3 || editor.getPainter().getTransformations()
                .getViewTransform().is3d();
        if (isFloatingObjectPainted()) {
            editor.putPiece();
        } else if (!is3D) {
            // determine positions of atoms/bonds
            editor.pntAB(false);
            // pntAB has just refreshed the pointed object, and the preview below is built from a
            // clone of the editor's piece.
            Molecule piece = editor.getPiece().clone();
            PointedObject po = editor.getPointedObject();
            // A symmetric ring over an atom that is not an S-group atom: show is true only for a
            // branchable atom and is passed on to the preview.
            if (po != null && po instanceof AtomPO && isRing(molecule) && molecule.isSymmetric()
                    && isRing(piece)) {
                MolAtom pnta = ((AtomPO) po).getAtom();
                if (pnta != null && !(pnta instanceof SgroupAtom)) {
                    boolean show;
                    if (!MoleculeRelatedUtilities.isBranchable(pnta)) {
                        show = false;
                    } else {
                        show = true;
                    }
                    // Under the molecule lock: with Shift held or a terminal atom (one bond), the
                    // ring goes spiro on the atom. Otherwise a bond molecule is built from the
                    // atom and the ring is merged at its atom 1. Example: an atom with two bonds
                    // and no Shift gets the bond-then-ring preview.
                    synchronized (editor.getMol().getLock()) {
                        if (!((modifiers & InputEvent.SHIFT_MASK) == 0 && pnta.getBondCount() != 1)) {
                            prepareSpiroDrawingOfSymmetricRing(piece, pnta, show);
                        } else {
                            Molecule m = createBondmolFromAtoms(pnta, null);
                            CTransform3D trot = editor.getPainter().getTransformations()
                                    .getViewTransform();
                            mergeRingWithAtom(m, piece, m.getAtom(1), trot);
                            editor.showPossibleMolecule(m, show);
                        }
                        editor.setPaintOnlyShowMolecule(false);
                    }
                }
            } else if (po instanceof BondPO && isRing(molecule) && molecule.isSymmetric()) {
                editor.setPaintOnlyShowMolecule(false);
            } else if (po != null && po instanceof AtomPO
                    && MoleculeDrawingUtil.isSgroup(molecule)) {
                MolAtom pnta = ((AtomPO) po).getAtom();
                if (pnta.getBondCount() > 1 && !MoleculeRelatedUtilities.isBranchable(pnta)) {
                    Molecule m = prepareSproutDrawingOfSgroup(pnta);
                    if (m != null) {
                        editor.showPossibleMolecule(m, false);
                    }
                }
                editor.setPaintOnlyShowMolecule(false);
            }
            return 1;
        }
        return 1;
    }

    /**
     * Switches historization off while the molecule changes and restores the earlier setting
     * before the single optional historize(true) call; persistent move mode only restores the flag
     * and returns 0.
     */
    @Override
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        boolean histEnabled = editor.setHistorizeEnabled(false);
        // In persistent move mode the method restores the history flag and returns early.
        if (editor.isMoveModePersistent()) {
            editor.setHistorizeEnabled(histEnabled);
            return 0;
        }
        // All merging and fragment joining runs under the editor molecule's lock; afterwards the
        // current fragment, move mode and joint atom are reset and the result is 2.
        Object molLock = editor.getMol().getLock();
        int ret = 0;
        synchronized (molLock) {
            PointedObject po;
            // Fusing a symmetric ring onto the pointed bond uses a fresh clone of the template and
            // an identity view transform; a pending atom-branch piece then becomes the floating
            // piece at the pointer position.
            if ((po = editor.getPointedObject()) != null && po instanceof BondPO
                    && isRing(molecule) && molecule.isSymmetric()) {
                Molecule mol = editor.getMol();

                Molecule ring = molecule.clone();
                CTransform3D trot = new CTransform3D();
                trot.setIdentity();
                MolBond b = ((BondPO) po).getBond();
                mergeRingWithBond(mol, ring, b, trot);
                // set piece
                if (editor.getAtomBranchPiece() != null) {
                    editor.getAtomBranchPiece().moveTo(editor.getPointerPos());
                    editor.setPiece0(editor.getAtomBranchPiece(), null);
                    editor.setAtomBranchPiece(null);
                }
                editor.clearShowMolecule();
            } else if (editor.getAtomBranchPiece() != null && (po = editor.getPointedObject()) != null
                    && po instanceof AtomPO) {
                editor.endShowMoleculeDrawing();
                pointerMove(modifiers, ev);
            } else if (editor.isDragged() && !editor.getCurfrag().isEmpty()) {
                // restore good positions, preserve orientation
                editor.join(editor.getCurfragJoin(), editor.getCurfrag(), 1);
                // select reactants if atoms count changed
                RxnActions.restoreNonReactionIfPossible(editor.getContext());
            }
            editor.clearCurfrag();
            editor.setMoveMode(0, false);
            editor.setJointAtom(null);
            ret = 2;
        }
        // end editing mode
        // return to whole object mode
        if ((modifiers & InputEvent.SHIFT_MASK) == 0 && parentSketchMode != null) {
            // Without Shift, the parent tool takes over at the template's location and the pointer
            // state is refreshed for it; holding Shift keeps this tool for further placements.
            parentSketchMode.moveTo(molecule.getLocation());
            getOwner().setTool(parentSketchMode, false, true);
            pointerMove(modifiers, ev);
        }

        editor.setHistorizeEnabled(histEnabled);
        if (doHist) {
            editor.historize(true);
        }
        // The chirality map cache is cleared on every path that gets past the persistent-move
        // check.
        ChiralityMapCache.getInstance().remove();

        return ret;
    }

    /**
     * Recomputes the pointed object and updates the preview; the result is always true.
     */
    @Override
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        editor.pntAB(false);
        boolean is3D = editor.getMol().getDim() == 3 || editor.getPainter().getTransformations()
                .getViewTransform().is3d();
        // A floating piece ignores targets: the pointed object is cleared and any pending
        // atom-branch piece becomes the piece at the pointer.
        if (isFloatingObjectPainted()) {
            editor.setPointedObject(null);
            // set piece
            if (editor.getAtomBranchPiece() != null) {
                editor.getAtomBranchPiece().moveTo(editor.getPointerPos());
                editor.setPiece0(editor.getAtomBranchPiece(), null);
                editor.setAtomBranchPiece(null);
                editor.clearShowMolecule();
            }
        } else if (!is3D) {
            PointedObject po = editor.getPointedObject();
            Molecule piece = editor.getPiece().clone();
            if (po != null && po instanceof AtomPO) {
                MolAtom pnta = ((AtomPO) po).getAtom();
                // A symmetric ring over an atom makes the same choice as buttonDown (Shift or one
                // bond gives spiro, otherwise a ring on a new bond), but a non-branchable or
                // S-group atom clears the preview instead.
                if (isRing(molecule) && molecule.isSymmetric() && isRing(piece)) {
                    if (!MoleculeRelatedUtilities.isBranchable(pnta) || pnta instanceof SgroupAtom) {
                        editor.clearShowMolecule();
                    } else if (!((modifiers & InputEvent.SHIFT_MASK) == 0 && pnta.getBondCount() != 1)) {
                        prepareSpiroDrawingOfSymmetricRing(piece, pnta, true);
                    } else {
                        Molecule m = createBondmolFromAtoms(pnta, null);
                        CTransform3D trot = editor.getPainter().getTransformations()
                                .getViewTransform();
                        mergeRingWithAtom(m, piece, m.getAtom(1), trot);
                        editor.showPossibleMolecule(m, true);
                    }
                } else if (MoleculeDrawingUtil.isSgroup(molecule)
                        && MoleculeRelatedUtilities.isBranchable(pnta)) {
                    // A superatom template over a branchable atom needs exactly one free
                    // attachment atom. Then an atom with more than one bond gets a sprout preview
                    // and a terminal atom gets a spiro preview; this clone is used only for the
                    // type and attachment checks.
                    Molecule mol = molecule.clone();
                    Sgroup s = mol.getSgroup(0);
                    if (s instanceof SuperatomSgroup) {
                        SuperatomSgroup sg = (SuperatomSgroup) s;
                        MolAtom[] attach = sg.getFreeAttachAtoms();
                        if (attach.length != 1) {
                            return true;
                        }
                        if (pnta.getBondCount() > 1) {
                            Molecule m = prepareSproutDrawingOfSgroup(pnta);
                            if (m == null) {
                                return true;
                            }
                        } else if (pnta.getBondCount() == 1) {
                            prepareSpiroDrawingOfSgroup(pnta);
                        }
                    }
                }
            } else if (po != null && po instanceof BondPO && isRing(molecule)
                    && molecule.isSymmetric()) {
                // A symmetric ring over a bond: the ring's first bond in ring order is aligned
                // with the pointed bond, reversed first when the two point more than 90 degrees
                // apart. A mirror about the bond is kept only if it lowers the badness score, as
                // in mergeRingWithBond, but the result is shown rather than joined.
                MolBond b = ((BondPO) po).getBond();
                CTransform3D trot = new CTransform3D();
                trot.setIdentity();
                // create merger info here from bond b & piece
                piece = molecule.clone();
                MolAtom[] ratoms = sortRingAtoms(piece);
                MolBond[] rbonds = sortRingBonds(piece, ratoms);
                MolBond rb = rbonds[0];
                if (areInOppositeDirection(b, rb)) { // antiparallel: reverse
                    rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
                }
                BondMerger bm = new BondMerger(b, rb, trot);
                CTransform3D t = bm.getTransform();
                piece.transform(t);
                // 2. check if rotate helps
                Molecule mol = editor.getMol();
                double[] badness = new double[1];
                badness[0] = CleanUtil.calcBadness(mol, piece, null, null);
                double[] savedCoords = CleanUtil.createSavedCoordsArray(piece);
                CleanUtil.saveCoords(piece, savedCoords);
                mirrorIfNotWorse(badness, mol, piece, b, savedCoords);
                // set piece
                editor.showPossibleMolecule(piece, true);
            } else if (po != null && po instanceof BondPO) {
                editor.clearShowMolecule();
            }
        }
        return true; // means that we've done everything
    }

    /**
     * In 2D an atom under the pointer starts the possible-molecule drawing; otherwise the current
     * fragment is moved or rotated, and false means nothing could be dragged.
     */
    @Override
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        // test if we are dragging a ring onto an atom.
        PointedObject po = editor.getPointedObject();
        boolean is3D = editor.getMol().getDim() == 3 || editor.getPainter().getTransformations()
                .getViewTransform().is3d();
        if (po instanceof AtomPO && !is3D) {
            return editor.beginPossibleMoleculeDrawing(modifiers);
        } else if (editor.moveOrRotateCurfrag(modifiers, false)) {
            return true;
        } else {
            return false; // cannot drag anything here
        }
    }

    /**
     * Reacts only to Shift edges, comparing mod with the editor's previous modifiers. A release
     * without a mouse button returns to the parent tool, or just refreshes the pointer when there
     * is none; a release with the button held calls rotateCurrentMoleculeTo3DegreesLine.
     */
    @Override
    public int modkeyChange(int mod) {
        // test if we have pushed or released the shift modifier
        int oldmod = editor.getModifiers();
        if ((mod & InputEvent.SHIFT_MASK) == 0 && (oldmod & InputEvent.SHIFT_MASK) != 0) {
            if ((mod & InputEvent.BUTTON1_MASK) == 0) {
                // end editing mode
                if (parentSketchMode != null) {
                    parentSketchMode.moveTo(molecule.getLocation());
                    getOwner().setTool(parentSketchMode, false, true);
                    pointerMove(mod, null);
                    return 1;
                } else {
                    pointerMove(mod, null);
                    return 1;
                }
            } else {
                editor.rotateCurrentMoleculeTo3DegreesLine();
                return 1;
            }
        } else if ((mod & InputEvent.SHIFT_MASK) != 0 && (oldmod & InputEvent.SHIFT_MASK) == 0) {
            //if molecule is a sgroup, switch between extend and contract mode
            if (molecule.getSgroupCount() > 0) {
                // On a Shift press with an S-group template and the button held, nothing changes
                // and 0 is returned.
                if ((mod & InputEvent.BUTTON1_MASK) != 0) {
                    return 0;
                }
                // The S-group state toggles on a clone: a successful contraction records
                // "contract", otherwise the groups are expanded and "expand" is recorded. The
                // copy's location is reset to its own centre and moved to the template's location.
                // A new MoleculeSM with this tool as parent then takes over, so releasing Shift
                // returns here.
                Molecule m = molecule.clone();
                if (m.contractSgroups()) {
                    m.setProperty("sgroupstate", "contract");
                } else {
                    m.expandSgroups();
                    m.setProperty("sgroupstate", "expand");
                }
                DPoint3 center = new DPoint3();
                m.calcCenter(center);
                m.setLocation(center);
                m.moveTo(molecule.getLocation());
                EditorTool sm = new MoleculeSM(editor, getOwner(), m, this);
                getOwner().setTool(sm, false, true);
                return 1;
            }
            // Shift pressed over a template without S-groups and without a button only refreshes
            // the preview.
            if ((mod & InputEvent.BUTTON1_MASK) == 0) {
                pointerMove(mod, null);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Moves the ring so that its first atom lies on the pointed atom and shows it.
     * @param piece the ring to show
     * @param pnta the pointed atom
     * @param show passed to the editor when showing the ring
     */
    private void prepareSpiroDrawingOfSymmetricRing(Molecule piece, MolAtom pnta, boolean show) {
        DPoint3 ppnta = pnta.getLocation();
        CTransform3D t = new CTransform3D();
        MolAtom a = piece.getAtom(0);
        DPoint3 pa = a.getLocation();
        // Example: a pointed atom at (1.5, 2, 0) and ring atom 0 at (0, 0, 0) give a translation
        // of (1.5, 2, 0).
        double dx = ppnta.x - pa.x;
        double dy = ppnta.y - pa.y;
        double dz = ppnta.z - pa.z;
        t.setTranslation(dx, dy, dz);
        piece.transform(t);
        editor.showPossibleMolecule(piece, show);
    }

    /**
     * Creates a Molecule containing a single bond with its two end point atoms.
     * The first end point atom is a clone of the given atom with atom number 0,
     * the other one is the given other atom or a newly created atom, placed at
     * the desired bond length from the first one.
     * @param pnta the atom to clone
     * @param otherAtom the other end point atom, or null to create a new one
     * @return a new molecule containing the bond
     */
    private Molecule createBondmolFromAtoms(MolAtom pnta, MolAtom otherAtom) {
        MolAtom other = otherAtom;
        MolAtom a1 = pnta.clone();
        // The clone gets atom number 0, and the desired bond length below is computed from that
        // number and the other atom's number.
        a1.setAtno(0);
        if (other == null) {
            other = new MolAtom(0, 0., 0., 0.);
        }
        Molecule m = BondSM.createBondMol(1, a1, other);
        MolBond b = m.getBond(0);
        double desired = MolBond.desiredLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b
                .getType(), m.getDim());
        // The other atom is placed on the +x side of the clone, at the same y and z; a passed
        // otherAtom loses its previous position.
        other.setXYZ(a1.getX() + desired, a1.getY(), a1.getZ());
        return m;
    }

    /**
     * Prepares molecule shown while sprouting chain from an atom of an sgroup.
     * @param pnta atom from which the sprouting action starts
     * @return shown molecule, null if the first sgroup is not a SuperatomSgroup
     */
    private Molecule prepareSproutDrawingOfSgroup(MolAtom pnta) {
        Molecule mol = molecule.clone();
        Sgroup s = mol.getSgroup(0);
        if (s instanceof SuperatomSgroup) {
            SuperatomSgroup sg = (SuperatomSgroup) s;
            // The clone's first S-group is contracted, and its superatom becomes the far end of
            // the bond drawn from the pointed atom.
            sg.contract(0);
            MolAtom a = sg.getSuperAtom();

            Molecule bondm = createBondmolFromAtoms(pnta, a);
            editor.showPossibleMolecule(bondm, true);
            Molecule cmg = editor.getMol().clone();
            Molecule cbondm = bondm.clone();
            CTransform3D trot = editor.getPainter().getTransformations().getViewTransform();

            // The join uses clones of the editor molecule and of the bond molecule, with the
            // editor's stick and merge distances and its view transform.
            MolJoinBuilder builder = MolJoin.builder()
                    .setHostMolecule(cmg)
                    .setGuestMolecule(cbondm)
                    .setStickDistance(editor.getStickdst())
                    .setMergeDistance(editor.getMergedst())
                    .setViewTranformation(trot);

            MolJoin j = builder.createMolJoin();
            j.join(cbondm, 0);

            // The returned bond molecule has its S-groups expanded after it has been shown.
            bondm.expandSgroups();
            return bondm;
        }
        return null;
    }

    /**
     * Nothing happens unless the first S-group of a template clone is a SuperatomSgroup. The group
     * is contracted, its superatom is placed on the pointed atom, and the result is shown as the
     * spiro preview. Another clone is then joined with a clone of the editor molecule, and its
     * S-group is expanded into mol.
     */
    private void prepareSpiroDrawingOfSgroup(MolAtom pnta) {
        Molecule mol = molecule.clone();
        Sgroup s = mol.getSgroup(0);
        if (s instanceof SuperatomSgroup) {
            SuperatomSgroup sg = (SuperatomSgroup) s;
            sg.contract(0);
            MolAtom a = sg.getSuperAtom();
            a.setLocation(pnta.getLocation());
            editor.showPossibleMolecule(mol, true, true);

            Molecule cmg = editor.getMol().clone();
            Molecule cmol = mol.clone();
            SuperatomSgroup csg = (SuperatomSgroup) cmol.getSgroup(0);
            CTransform3D trot = editor.getPainter().getTransformations().getViewTransform();

            MolJoinBuilder builder = MolJoin.builder()
                    .setHostMolecule(cmg)
                    .setGuestMolecule(cmol)
                    .setStickDistance(editor.getStickdst())
                    .setMergeDistance(editor.getMergedst())
                    .setViewTranformation(trot);

            MolJoin j = builder.createMolJoin();
            j.join(cmol, 0);
            csg.expandOther(0, mol);
        }
    }

    /**
     * @return true if there is either free or occupied atom/bond near pointer
     */
    private boolean isAtomOrBondPointed() {
        Molecule mol = editor.getMol();
        // Uses the stick distance as the search radius around the pointer's screen position under
        // the current view transform. Atoms are searched with both flag values before bonds, and
        // the first hit ends the search.
        double sr = editor.getStickdst();
        MolAtom[] pa = mol.getAtomArray();
        CTransform3D trot = editor.getPainter().getTransformations().getViewTransform();
        DPoint3 p = editor.getScreenPointerPos();
        double ptrX = p.x;
        double ptrY = p.y;
        if (Distance2D.findNearAtom(pa, ptrX, ptrY, sr, true, trot) != null) {
            return true;
        }
        if (Distance2D.findNearAtom(pa, ptrX, ptrY, sr, false, trot) != null) {
            return true;
        }
        MolBond[] pb = mol.getBondArray();
        if (Distance2D.findNearBond(pb, ptrX, ptrY, sr, trot) != null) {
            return true;
        }
        return false;
    }


    /**
     * Called when merging a floating ring in spiro position at an atom.
     * The first ring atom is moved onto the given atom, then the ring is rotated
     * about the z axis around that atom by an angle computed from the largest
     * bond angles of both atoms, and finally the ring is joined to the molecule.
     * @param mol the host molecule
     * @param ring the floating ring
     * @param a the atom on which we spiro merge the ring
     * @param trot the view transformation used for joining
     */
    private void mergeRingWithAtom(Molecule mol, MoleculeGraph ring, MolAtom a, CTransform3D trot) {
        MolAtom ra = ring.getAtom(0);
        DPoint3 pra = ra.getLocation();
        DPoint3 pa = a.getLocation();
        CTransform3D t = new CTransform3D();
        CTransform3D t1 = new CTransform3D();
        double dx = pa.x - pra.x;
        double dy = pa.y - pra.y;
        double dz = pa.z - pra.z;
        t.setTranslation(dx, dy, dz);
        double phi = getInitialRotationAngle(a, ra);
        t1.setRotation(0., 0., 1., phi);
        t1.setRotationCenter(pa);
        t1.mul(t);
        ring.transform(t1);
        MolJoinBuilder builder = MolJoin.builder()
                .setHostMolecule(mol)
                .setGuestMolecule(ring)
                .setStickDistance(editor.getStickdst())
                .setMergeDistance(editor.getMergedst())
                .setViewTranformation(trot);

        MolJoin j = builder.createMolJoin();
        j.join(ring, 1);
    }

    /**
     * For each atom, the first value returned by getLargestBondAngle2D plus half the second is
     * taken as a direction angle. The result, π + beta0 − beta1, turns beta1 into beta0 + π.
     * Example: beta0 = π/2 and beta1 = π give phi = π/2, and beta1 + phi = 3π/2.
     */
    private double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
        double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
        double beta0 = largest0[0] + largest0[1] / 2;
        double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
        double beta1 = largest1[0] + largest1[1] / 2;
        return Math.PI + beta0 - beta1;
    }

    /**
     * Fuses the ring onto b through its first bond in ring order, reversed when antiparallel to b.
     * The alignment comes from BondMerger, the mirror is tried with the coordinates saved right
     * after alignment, and MolJoin then merges the ring; sortRingAtoms throws for a non-ring.
     */
    private void mergeRingWithBond(Molecule mol, MoleculeGraph ring, MolBond b, CTransform3D trot) {
        MolAtom[] ratoms = sortRingAtoms(ring);
        MolBond[] rbonds = sortRingBonds(ring, ratoms);
        MolBond rb = rbonds[0];
        if (areInOppositeDirection(b, rb)) { // antiparallel: reverse
            rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
        }
        // create merger info here from bond b & molecule
        BondMerger bm = new BondMerger(b, rb, trot);
        CTransform3D t = bm.getTransform();
        // transform
        ring.transform(t);
        // 2. check if rotate helps
        double[] badness = new double[1];
        badness[0] = CleanUtil.calcBadness(mol, ring, null, null);
        double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);
        CleanUtil.saveCoords(ring, savedCoords);
        // rotate along the bond (that is mirror) and then calc badness
        mirrorIfNotWorse(badness, mol, ring, b, savedCoords);
        // 3. merge rings
        MolJoinBuilder builder = MolJoin.builder()
                .setHostMolecule(mol)
                .setGuestMolecule(ring)
                .setStickDistance(editor.getStickdst())
                .setMergeDistance(editor.getMergedst())
                .setViewTranformation(trot);

        MolJoin j = builder.createMolJoin();
        j.join(ring, 1);
    }

    /**
     * badness is a one-element in/out holder. The ring is rotated by π about b and kept only if
     * the new score is strictly lower, which also updates badness[0]; an equal or higher score
     * restores savedCoords, which must hold the coordinates from before the rotation. Example: 4.0
     * before and 2.5 after keeps the mirror, while 4.0 after restores.
     */
    private void mirrorIfNotWorse(double[] badness, MoleculeGraph mol,
            MoleculeGraph ring, MolBond b, double[] savedCoords) {
        CTransform3D t1 = CleanUtil.createRotationAboutBond(b, Math.PI);
        ring.transform(t1);
        double badness2 = CleanUtil.calcBadness(mol, ring, null, null);
        if (badness2 < badness[0]) {
            badness[0] = badness2;
        } else {
            CleanUtil.restoreCoords(ring, savedCoords);
        }
    }

    /***
     * Return ring atoms of the given cyclic molecule (no hydrogens!) in ring 
     * order (e.g. of atoms of cyclohexane) according to the current ctab.
     * @param mol cyclic molecule
     * @return ring atoms in order
     */
    private MolAtom[] sortRingAtoms(MoleculeGraph mol) {
        int n_all = mol.getAtomCount();
        // count all atoms which are not hydrogen 
        int n_without_H = 0;
        MolAtom a0 = null;
        int i0 = -1;
        // Scanning downward leaves a0 and i0 at the non-hydrogen atom with the lowest index, while
        // every non-hydrogen atom is counted.
        for (int i = n_all - 1; i >= 0; --i) {
            MolAtom aa = mol.getAtom(i);
            if (aa.getAtno() != 1) {
                ++n_without_H;
                a0 = aa;
                i0 = i;
            }
        }
        // Each outer pass moves at most one step, from the current atom k to its first unvisited
        // non-hydrogen neighbour in connection-table order. With no non-hydrogen atom, sorted is
        // empty and the first store throws ArrayIndexOutOfBoundsException.
        boolean[] visited = new boolean[n_all];
        int k = 0;
        int[][] ctab = mol.getCtab();
        MolAtom[] sorted = new MolAtom[n_without_H];
        int l = 0;
        sorted[l++] = a0;
        visited[i0] = true;
        for (int i = i0 + 1; i < n_all; ++i) {
            for (int j = 0; j < ctab[i].length; ++j) {
                int k2 = ctab[k][j];
                if (!visited[k2]) {
                    MolAtom a = mol.getAtom(k2);
                    if (a.getAtno() != 1) {
                        k = k2;
                        visited[k2] = true;
                        sorted[l++] = a;
                        break; //NOTE: continue with other atoms
                    }
                }
            }
        }
        // If the walk stops early, fewer atoms than the non-hydrogen count are collected and a
        // RuntimeException is thrown.
        if (l != n_without_H) {
            throw new RuntimeException("sortRingAtoms called for non-ring");
        }
        return sorted;
    }

    /**
     * Bond i connects sorted atoms i and i+1, and the modulo closes the ring: for six atoms, bond
     * 5 joins atoms 5 and 0. Indices are looked up in mol, so sortedatoms must belong to it; a
     * missing bond gives a negative index, which is printed to standard error before the lookup.
     */
    private MolBond[] sortRingBonds(MoleculeGraph mol, MolAtom[] sortedatoms) {
        int n = sortedatoms.length;
        MolBond[] sortedbonds = new MolBond[n];
        BondTable btab = mol.getBondTable();
        for (int i = 0; i < n; ++i) {
            int i1 = mol.indexOf(sortedatoms[i]);
            int i2 = mol.indexOf(sortedatoms[(i + 1) % n]);
            int k = btab.getBondIndex(i1, i2);
            if (k < 0) {
                System.err.println("sortedRingBonds: i1=" + i1 + " i2=" + i2 + " k=" + k);
            }
            sortedbonds[i] = mol.getBond(k);
        }
        return sortedbonds;
    }

    /**
     * Writes a format version byte of 0 and then the transient template; parentSketchMode is not
     * written by this method.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.writeObject(molecule);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        // Versions above 0 are rejected with an IOException; the template is then read in the
        // order writeObject wrote it.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException(
                    "Cannot deserialize sketcher object with future version ("
                    + version + ")");
        }
        molecule = (Molecule) ois.readObject();
    }

    /**
     * Compares the atom1-to-atom2 direction vectors of both bonds, and an angle above 90 degrees
     * counts as opposite. Example: b1 along +x and b2 along −x form an angle of π, giving true;
     * perpendicular bonds give exactly π/2 and so false.
     */
    private boolean areInOppositeDirection(MolBond b1, MolBond b2) {
        DPoint3 b1a1 = b1.getAtom1().getLocation();
        DPoint3 b1a2 = b1.getAtom2().getLocation();
        DPoint3 b2a1 = b2.getAtom1().getLocation();
        DPoint3 b2a2 = b2.getAtom2().getLocation();
        b1a2.subtract(b1a1);
        b2a2.subtract(b2a1);
        return b1a2.angle3D(b2a2) > Math.PI / 2;
    }

    /**
     * True only for a single cycle: at least three atoms, every atom with exactly two neighbours,
     * and all atoms reached by walking from atom 0. The degree test rejects chains, branches and
     * any atom with one bond, including a bonded hydrogen.
     */
    private boolean isRing(MoleculeGraph mg) {
        int[][] localCtab = mg.getCtab();
        // test if the fragment is a ring.
        final int n = localCtab.length;
        if (n < 3) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (localCtab[i].length != 2) {
                return false;
            }
        }
        // travelling along ring atoms.
        int k = 0;
        // With every degree equal to 2, the walk keeps finding an unvisited neighbour until it
        // closes a cycle. Example: two separate triangles (six atoms, all of degree 2) close after
        // three atoms, leave three unvisited and give false.
        boolean[] visited = new boolean[n];
        visited[0] = true;
        for (int i = 1; i < n; ++i) {
            for (int j = 0; j < 2; ++j) {
                int k2 = localCtab[k][j];
                if (!visited[k2]) {
                    k = k2;
                    visited[k] = true;
                    break; //NOTE: continue with other atoms
                }
            }
        }
        for (int i = 0; i < n; ++i) {
            if (!visited[i]) {
                return false;
            }
        }
        return true;
    }
}
