/*
 * Editor tool that places one template atom, which may be a superatom S-group atom, and decides
 * from the pointed object whether to put it on empty space, sprout or spiro it onto an existing
 * atom, replace that atom, or draw a bond to it. A gesture runs buttonDown, then pointerMove or
 * pointerDrag, then buttonUp. The case is chosen on press and kept in editor state: the piece, the
 * atom branch piece and the shown possible molecule. Release finishes it by ending the preview,
 * putting the piece, joining, or ending the bond. A press on a bond is handed to a lazily built
 * BondSM, and bond drawing from the atom goes through the inner MyBondSM helper. Changes to the
 * molecule are made while holding the molecule's lock.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.cache.ChiralityMapCache;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.util.join.PeptideAttachmentUtil;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.marvin.editor.molecule.fusion.MolJoin;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtomSM extends SketchMode {
    private static final Logger LOG = LoggerFactory.getLogger(AtomSM.class);

    private static final long serialVersionUID = -5009627643303957609L;
    /**
     * Template atom placed by this tool; getMol works on a clone of it, while moveTo changes this
     * instance directly.
     */
    private transient MolAtom atom;
    /**
     * Built on the first press that lands on a bond and reused for later bond presses.
     */
    private transient BondSM bondSM;
    /**
     * Bond-drawing helper that carries a bond started in buttonDown through pointerDrag to
     * buttonUp; its bond flags are read once, at construction.
     */
    private transient BondSM drawBondWithAtomToolHelper;
    /**
     * Set when the press landed on a bond, so buttonUp sends the release to bondSM; pointerMove
     * and pointerDrag reset it.
     */
    private transient boolean inBondMode;
    /**
     * Atomic numbers for which a bond between two atoms of the same number is refused, checked on
     * press and on release; filled once in the static block.
     */
    private static final List<Integer> ATOMS_CAN_NOT_BOUND_THEMSELVES = new ArrayList<>();

    static {
        ATOMS_CAN_NOT_BOUND_THEMSELVES.add(138);
    }

    public AtomSM(MolEditor e, ToolOwner owner, MolAtom a) {
        super(e, owner);
        atom = a;
        drawBondWithAtomToolHelper = new MyBondSM(editor, getOwner(), BondSM.createBond(editor.getLastBondFlags()));
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[]{Collectors.atomCollector(), Collectors.bondCollector()};
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        // Compares by reference, so two tools are equal only when they hold the very same atom
        // instance, not an equal copy.
        return o != null && o instanceof AtomSM && ((AtomSM) o).getAtom() == atom;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public Molecule getMol() {
        // The clone is zeroed, wrapped in a one-atom molecule and then moved back to the
        // template's location, so the template itself is never changed.
        MolAtom a = atom.clone();
        DPoint3 o = a.getLocation();
        a.setXYZ(0, 0, 0);
        Molecule m = new Molecule(null, a);
        m.moveTo(o);
        return m;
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
    public boolean isCurrentJoinHighlighted() {
        PointedObject po = editor.getPointedObject();
        // No pointed object counts as highlighted; only a pointed bond turns the highlight off.
        return po == null || !(po instanceof BondPO);
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public void moveTo(DPoint3 o) {
        atom.setLocation(o);
    }

    /**
     * True only when the piece is a single atom with nonzero atomic number that can take more
     * bonds, and the pointer is over nothing or over an atom that can take more bonds or is a
     * superatom; pointing at a bond gives false.
     */
    private boolean willBranchAtButtonPress() {
        Molecule piece = editor.getPiece();
        if (MoleculeDrawingUtil.isAtom(piece)) {
            MolAtom a = piece.getAtom(0);
            PointedObject po = editor.getPointedObject();
            if (po == null || po instanceof AtomPO) {
                MolAtom pnta = (po != null) ? ((AtomPO) po).getAtom() : null;
                if (a != null && a.getAtno() != 0) {
                    if (pnta == null || MoleculeRelatedUtilities.canHaveMoreBonds(pnta) || (pnta instanceof SgroupAtom)) {
                        return MoleculeRelatedUtilities.canHaveMoreBonds(a);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        // Selection and pntAB are cleared before any case is chosen, so nothing left from an
        // earlier gesture reaches the press.
        editor.getContext().unselect();
        editor.pntAB(false);
        Molecule piece = editor.getPiece();
        MolAtom a = (MoleculeDrawingUtil.isAtom(piece)) ? piece.getAtom(0) : null;
        PointedObject po = editor.getPointedObject();
        // Pointed bond: the whole press is handled by bondSM, and inBondMode routes the matching
        // release there too.
        if (po instanceof BondPO) {
            BondSM sm = bondSM;
            if (sm == null)
                bondSM = sm = new BondSM(editor, getOwner(), editor.getLastBond(null, null));
            inBondMode = true;
            return sm.buttonDown(dblClick, modifiers, ev);
        }

        // A press that opens an S-group URL consumes the event and returns 0.
        if (tryOpenSgroupURL(dblClick, modifiers, po)) {
            return 0;
        }

        final MolAtom pnta = (po != null && po instanceof AtomPO) ? ((AtomPO) po).getAtom() : null;
        // Same listed atomic number on both sides, for example piece atom and pointed atom both
        // holding a number from the list, ignores the press.
        if (pnta != null && a != null
                && ATOMS_CAN_NOT_BOUND_THEMSELVES.contains(a.getAtno()) && pnta.getAtno() == a.getAtno()) {
            return 0;
        }

        // The piece is not a single atom, so it is put unchanged.
        if (a == null) {
            editor.putPiece();
            return 1;
        } else {
            synchronized (editor.getMol().getLock()) {
                // Sprout case: the branch piece is cleared so that buttonUp takes the
                // show-molecule path and ends the preview built by pointerMove.
                if (pnta != null && atom.getAtno() != 138 &&
                        (canBeSproutTo(atom, pnta) || ((modifiers & 1) != 0 && !(atom instanceof SgroupAtom)))) {
                    if (editor.isShowMoleculeSet()) {
                        editor.setPaintOnlyShowMolecule(false);
                    }
                    editor.setAtomBranchPiece(null);
                    return 1;
                } else if (pnta != null && canBeSpiroTo(atom, pnta)) {
                    editor.setAtomBranchPiece(null);
                    editor.setPaintOnlyShowMolecule(false);
                    return 1;
                } else if (atom instanceof SgroupAtom
                        && (pnta == null || isValidReplacement(atom, pnta))
                        && (pnta == null || !canJoinByBond(atom, pnta))) {
                    editor.putPiece();
                    // If the target is an atom, move the atom branch to the current insert position, but only do it at the first time
                    // The first mouse move will move molecule, not the atom
                    if (editor.getAtomBranchPiece() != null) {
                        editor.getAtomBranchPiece().moveTo(editor.getPointerPos());
                        editor.setPiece0(editor.getAtomBranchPiece(), null); // Do not clear the show molecule
                        editor.setAtomBranchPiece(null);
                    }
                    editor.clearShowMolecule();
                    return 1;
                } else if (a.getAtno() == 0 || a.getAtno() == 209 || a.getAtno() == 210) {
                    editor.putPiece();
                    return 1;
                } else {								// drawing a bond
                    MolAtom a1;
                    // Over an existing atom a1 is only a placeholder; over empty space a1 is a new
                    // atom and becomes the pointed object so the bond starts from it.
                    if (pnta != null) {
                        a1 = new MolAtom(0);
                        a1.setXYZ(0, 0, 0); // existing atom - the location is not used at bond create
                    } else {
                        a1 = piece.getAtom(0).clone(); // new atom
                        editor.setPointedObject(new AtomPO(a1));
                    }
                    MolAtom a2 = piece.getAtom(0).clone();
                    // The two-atom bond molecule becomes the piece, while the lone-atom molecule
                    // is kept as the atom branch piece, so that a release without a drag can still
                    // place just the atom.
                    if (willBranchAtButtonPress()) {
                        Molecule m = BondSM.createMolFromBond(editor.getLastBond(a1, a2), a1, a2);
                        editor.setAtomBranchPiece(getMol());
                        a2.setXYZ(0.,0.,0.); 		// atom's location is set to origin to avoid identical atom locations
                        Molecule newMol = m.clone();
                        MDocument mdoc = newMol.getDocument();
                        if (mdoc == null)
                            mdoc = new MDocument(newMol);
                        // The new piece takes over the sets of the old piece's document, creating
                        // a document first if the clone has none.
                        mdoc.cloneSets(piece.getDocument());
                        editor.setPiece0(newMol, m);
                        drawBondWithAtomToolHelper.beginBondDrawing(m.clone());
                        return 1;
                    } else {
                        // Branching is not possible here, so the press does nothing.
                        return 0;
                    }
                }
            }
        }
    }

    /**
     * A superatom may replace the host only if the host's bond count does not exceed its free
     * attachment points; for example, a host with 2 bonds and a group with 1 free point gives
     * false. Any non-superatom gives true.
     */
    private boolean isValidReplacement(MolAtom newAtom, MolAtom hostAtom) {
        if (newAtom instanceof SgroupAtom) {
            return (hostAtom.getBondCount() <= ((SgroupAtom) newAtom).getSgroup().getFreeAttachmentPointCount());
        }
        return true;
    }

    /**
     * Length is taken from the first bond of the molecule; with no bonds it is 0, and the new atom
     * in pointerMove then shares a1's position.
     */
    private double bondDesiredLength(Molecule mol) {
        if (mol.getBondCount() > 0) {
            MolBond bond = mol.getBond(0);
            return MolBond.desiredLength(bond.getAtom1().getAtno(), bond.getAtom2().getAtno(),
                    bond.getType(), mol.getDim());
        }
        return 0.0;
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        // In persistent move mode the release is ignored.
        if (editor.isMoveModePersistent()) {
            return 0;
        }
        Object molLock = editor.getMol().getLock();
        int ret = 0;
        if (inBondMode) {
            inBondMode = false;
            if (bondSM != null) {
                return bondSM.buttonUp(modifiers, doHist, ev);
            }
        }
        MDocument cf = editor.getCurfrag();
        // Refused self bond: the flying bond and move mode are dropped and the atom branch piece
        // becomes the piece again.
        if (isNotAllowedSelfBounding()) {
            editor.setFlyingBondMol(null);
            editor.setMoveMode(0, false);
            editor.setDragged(false);
            editor.setPiece0(editor.getAtomBranchPiece(), null); // Do not clear the show molecule
            editor.setAtomBranchPiece(null);
            return 0;
        }
        final MolAtom patom = getPointedAtom();
        // Ends a sprout or spiro preview; history is written only when endShowMoleculeDrawing
        // returns 2.
        if (patom != null && editor.getAtomBranchPiece() == null && editor.isShowMoleculeSet()
                && (canBeSproutTo(atom, patom) || canBeSpiroTo(atom, patom) || !(atom instanceof SgroupAtom))) {
            ret = editor.endShowMoleculeDrawing();
            pointerMove(modifiers, ev);
            if (doHist && ret == 2)
                editor.historize(true);
            return ret;
        } else if (patom != null && (modifiers & 1) != 0
                && !(atom instanceof SgroupAtom) && patom instanceof SgroupAtom) {
            if (editor.getAtomBranchPiece() != null) {
                editor.getAtomBranchPiece().moveTo(editor.getPointerPos());
                editor.setPiece0(editor.getAtomBranchPiece(), null); // Do not clear the show molecule
                editor.setAtomBranchPiece(null);
            }
            editor.setFlyingBondMol(null);
            editor.setMoveMode(0, false);
            editor.setDragged(false);
            return 0;
        } else if (!cf.isEmpty() && editor.getAtomBranchPiece() != null && cf.getMainMoleculeGraph().getBondCount() > 0) {
            synchronized (molLock) {
                // The first bond atom's position is transformed to screen coordinates in place, to
                // be compared with the screen pointer against the stick distance.
                DPoint3 pa1 = cf.getMainMoleculeGraph().getBond(0).getAtom1().getLocation();
                editor.getPainter().getTransformations().getViewTransform().transform(pa1);
                double sr = editor.getStickdst();
                // Over an atom, a release without a drag, or one within stick distance of the
                // bond's first atom, counts as a click and places the single atom instead of the
                // bond.
                if (patom != null && (!editor.isDragged() || !(pa1.distance(editor.getScreenPointerPos()) > sr))) {
                    editor.getAtomBranchPiece().moveTo(editor.getScreenPointerPos());
                    if (editor.getPiece().getDocument() != null) {
                        MDocument mdoc = editor.getAtomBranchPiece().getDocument();
                        if (mdoc == null) {
                            mdoc = new MDocument(editor.getAtomBranchPiece());
                        }
                        mdoc.cloneSets(editor.getPiece().getDocument());
                    }
                    editor.setPiece0(editor.getAtomBranchPiece(), getMol());
                    editor.setAtomBranchPiece(null);
                    editor.setFlyingBondMol(null);

                    // The atom is put and historized only when it may replace the pointed atom;
                    // the result is 2 in both cases.
                    if (isValidReplacement(atom, patom)) {
                        editor.putPiece();
                        editor.historize(true);
                        editor.clearCurfrag();
                    }
                    return 2;
                } else if (drawBondWithAtomToolHelper.endBondOrChainDrawing(ev == null ? null : ev.getComponent()))  {
                    editor.setDragged(false);
                    if ((modifiers & 1) != 0 && atom instanceof SgroupAtom) {
                        changeSketchModeInCaseOfSgroup();
                        pointerMove(modifiers, ev);
                    }
                    return 2;
                } else if (patom != null && !editor.isDragged()) {
                    ret = drawBondWithAtomToolHelper.branch(patom, ev != null ? ev.getComponent() : null);
                }
            }
        }
        // Emptiness is taken before cf.clear below, since the history step after the lock depends
        // on it.
        boolean cfempty = cf.isEmpty();
        synchronized (molLock) {
            MolJoin j = editor.getCurfragJoin();
            ret = 2;
            if (editor.isDragged() && cfempty && j != null) {
                editor.join(j, cf, 0);
                // we can restore non reaction, because there is no fragment
                RxnActions.restoreNonReactionIfPossible(editor.getContext());
            } else if (!editor.isDragged()) {
                // A click that left a single unbonded atom over an atom it may not replace removes
                // that atom, skips history and returns 1.
                MoleculeGraph m = cf.getMainMoleculeGraph();
                if (MoleculeDrawingUtil.isAtom(m)) {
                    MolAtom a = m.getAtom(0);
                    if (a.getBondCount() == 0) {
                        if (patom != null && !isValidReplacement(a, patom)) {
                            editor.getDocument().removeAtom(a);
                            doHist = false;
                            ret = 1;
                        }
                    }
                }
            }
            // Fragment, flying bond, move mode and joint atom are reset on each path that reaches
            // this block.
            cf.clear();
            editor.setFlyingBondMol(null);
            editor.setMoveMode(0, false);
            editor.setJointAtom(null);
        }
        if (doHist && !cfempty) {
            editor.historize(true);
        }

        // When the pointed atom's electron property is 0, the document's electron containers are
        // recomputed with the painter's lone pair settings.
        if (patom != null && patom.getElectronProp() == 0) {
            MDocument.fixElectronContainers(editor.getDocument(),
                    editor.getPainter().getCommon().areLonePairsAutoCalc(), editor.getPainter().getCommon().areLonePairsVisible());
        }

        editor.setDragged(false);
        // The chirality cache entry is removed after each release that reaches this point.
        ChiralityMapCache.getInstance().remove();
        return ret;
    }

    /**
     * @return true if sprouting/spiroing to itself is not allowed for current atom
     */
    private boolean isNotAllowedSelfBounding() {
        // True only for a current fragment of exactly two atoms that share a listed atomic number.
        if (editor.getCurfrag().getMainMoleculeGraph().getAtomCount() == 2) {
            MolAtom a1 = editor.getCurfrag().getMainMoleculeGraph().getAtom(0);
            MolAtom a2 = editor.getCurfrag().getMainMoleculeGraph().getAtom(1);
            if (a1.getAtno() == a2.getAtno()) {
                return ATOMS_CAN_NOT_BOUND_THEMSELVES.contains(a1.getAtno());
            }
        }
        return false;
    }

    @Override
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        inBondMode = false;
        editor.pntAB(false);
        MolAtom pnta = getPointedAtom();
        // Sprout preview needs a branchable pointed atom and a non-alias template, plus either the
        // sprout rule or modifier bit 1 with a plain template of positive atomic number.
        if (pnta != null && MoleculeRelatedUtilities.isBranchable(pnta) && !isAliasAtom()
                && (canBeSproutTo(atom, pnta) || ((modifiers & 1) != 0 && atom.getAtno() > 0 && !(atom instanceof SgroupAtom)))) {
            MolAtom a1 = pnta.clone();
            int bocopnta = pnta.getBondCount();
            int implhpnta = pnta.getImplicitHcount();
            // Implicit hydrogens left on a1 are implicit count minus bond count, floored at 0; for
            // example, 3 implicit and 1 bond gives 2, and 1 implicit and 2 bonds gives 0.
            int implha1 = (implhpnta > bocopnta) ? implhpnta - bocopnta : 0;
            MolAtom a2 = atom.clone();
            // Attachment points occupied on the original are removed from the clone before the
            // bond is built, then added back afterwards.
            if (a1 instanceof SgroupAtom) {
                fixClonedAttachmentPoints((SgroupAtom)a1, (SgroupAtom)pnta);
            }
            Molecule m = BondSM.createBondMol(1, a1, a2);
            if (a1 instanceof SgroupAtom) {
                openPreviouslyOccupiedAttachmentPoints((SgroupAtom) a1, (SgroupAtom) pnta);
            }
            double desired = bondDesiredLength(editor.getMol());
            // The new atom sits one desired bond length along x from a1, using the first bond of
            // the editor molecule.
            a2.setXYZ(a1.getX() + desired, a1.getY(), a1.getZ());
            a1.setImplicitHcount(implha1);
            editor.showPossibleMolecule(m, true);
        } else if (pnta != null && (canBeSpiroTo(atom, pnta) || atom instanceof SgroupAtom && isValidReplacement(atom, pnta))) {
            Molecule m = getMol();
            m.moveTo(pnta.getLocation());
            editor.showPossibleMolecule(m, true);
        } else {
            editor.clearShowMolecule();
        }
        return true;
    }

    private boolean isAliasAtom() {
        // An alias atom here has atomic number 0 and a non-empty alias string.
        return atom.getAtno() == 0 && atom.getAliasstr() != null && !atom.getAliasstr().isEmpty();
    }

    /**
     * Relies on the clone's S-group keeping the original's atom order: each occupied point's atom
     * is found by index and re-added at the same order.
     */
    private void openPreviouslyOccupiedAttachmentPoints(SgroupAtom clone, SgroupAtom original) {
        List<Integer> orders = original.getSgroup().getAttachmentPointOrders();
        for (final Integer i : orders) {
            if (! original.getSgroup().getAttachmentPoint(i).isFree()) {
                MolAtom originalAtom = original.getSgroup().getAttachmentPoint(i).getAtom();
                int indexOfOriginalAtom = original.getSgroup().indexOf(originalAtom);
                MolAtom clonedAtom = clone.getSgroup().getAtom(indexOfOriginalAtom);
                clone.getSgroup().addAttachmentPoint(clonedAtom, i);
            }
        }
    }

    /**
     * Every attachment order occupied on the original is removed from the clone.
     */
    private void fixClonedAttachmentPoints(SgroupAtom clone, SgroupAtom original) {
        List<Integer> orders = original.getSgroup().getAttachmentPointOrders();
        for (final Integer i : orders) {
            if (! original.getSgroup().getAttachmentPoint(i).isFree()) {
                clone.getSgroup().removeAttachmentPoint(i);
            }
        }
    }

    @Override
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        LOG.debug("{}", atom);
        inBondMode = false;
        // A branch piece holding one atom of number 0, 209 or 210 ignores drags; the else branch
        // runs only when no single-atom branch piece exists.
        if (editor.getAtomBranchPiece() != null && MoleculeDrawingUtil.isAtom(editor.getAtomBranchPiece())) {
            final MolAtom at = editor.getAtomBranchPiece().getAtom(0);
            if (at.getAtno() == 209 || at.getAtno() == 210 || at.getAtno() == 0) {
                return false;
            }
        }
        else if (! (atom instanceof SgroupAtom) && editor.moveOrRotateCurfrag(modifiers, false)) {
            return true;
        }
        MolAtom pnta = getPointedAtom();
        // Sprout target, or a shown preview between two plain atoms, starts possible-molecule
        // drawing.
        if (pnta != null &&
                (canBeSproutTo(atom, pnta) || (!(atom instanceof SgroupAtom) && !((pnta instanceof SgroupAtom)) && editor.isShowMoleculeSet()) )) {
            return editor.beginPossibleMoleculeDrawing(modifiers);
        } else if (pnta != null && atom instanceof SgroupAtom && !canJoinByBond(atom, pnta)) {
            if (editor.getAtomBranchPiece() != null) {
                editor.getAtomBranchPiece().moveTo(editor.getPointerPos());
                editor.setPiece0(editor.getAtomBranchPiece(), null); // Do not clear the show molecule
                editor.setAtomBranchPiece(null);
            }
            return false;
        }
        // Bond drawing goes on only while the single-atom fallback exists and the peptide
        // connection check passes.
        if (editor.getAtomBranchPiece() != null && PeptideAttachmentUtil.isValidPeptideConnection(atom, pnta)) {
            editor.clearShowMolecule();
            return drawBondWithAtomToolHelper.doBondDrawing(modifiers);
        }
        return false;
    }

    /**
     * Null when nothing is pointed or the pointed object is not an atom.
     */
    private MolAtom getPointedAtom() {
        PointedObject po = editor.getPointedObject();
        final MolAtom pnta = (po != null && po instanceof AtomPO) ? ((AtomPO) po).getAtom() : null;
        return pnta;
    }

    @Override
    public int modkeyChange(int mod) {
        int oldmod = editor.getModifiers();
        // Modifier bit 1 newly pressed: a superatom template switches to MoleculeSM unless bit
        // 0x10 is set while over an atom, or the pointed object is not an atom; a plain template
        // refreshes the preview unless bit 0x10 is set.
        if ((mod & 1) != 0 && (oldmod & 1) == 0) {
            if (atom instanceof SgroupAtom) {
                PointedObject po = editor.getPointedObject();
                if (po != null) {
                    if (po instanceof AtomPO && (mod & 0x10) == 0) {
                        changeSketchModeInCaseOfSgroup();
                        pointerMove(mod, null);
                        return 1;
                    }
                    return 0;
                }
                changeSketchModeInCaseOfSgroup();
                return 1;
            } else if ((mod & 0x10) == 0) {
                pointerMove(mod, null);
                return 1;
            }
        } else if ((mod & 1) == 0 && (oldmod & 1) != 0) {
            if ((mod & 0x10) != 0) {
                editor.rotateCurrentMoleculeTo3DegreesLine();
                return 1;
            }
            PointedObject po = editor.getPointedObject();
            if (po instanceof AtomPO) {
                pointerMove(mod, null);
                return 1;
            }
        }
        return 0;
    }

    private void changeSketchModeInCaseOfSgroup() {
        // The superatom's parent molecule is cloned, expanded and marked as expanded, centred on
        // itself, moved to the template atom and handed to a MoleculeSM that gets this tool as its
        // last argument.
        SuperatomSgroup sg = ((SgroupAtom) atom).getSgroup();
        Molecule m = sg.getParentMolecule().clone();
        m.expandSgroups();
        m.setProperty("sgroupstate", "expand");
        DPoint3 center = new DPoint3();
        m.calcCenter(center);
        m.setLocation(center);
        m.moveTo(atom.getLocation());
        EditorTool sm = new MoleculeSM(editor, getOwner(), m, this);
        getOwner().setTool(sm, false, true);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Writes a format byte 0, then only the atom; readObject rejects any higher format byte
        // and restores only the atom.
        oos.writeByte(0);
        oos.writeObject(atom);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        atom = (MolAtom) ois.readObject();
    }

    public void handleAminoAcidBond(Component dialogParent) {
        MoleculeGraph currfrag = editor.getCurfrag().getMainMoleculeGraph();
        // The user picks the attachment orders in a dialog; null leaves the molecule untouched.
        AminoAcidSgroup connectingGroup = PeptideAttachmentUtil.getFirstContainedAminoAcidGroup(currfrag);
        AminoAcidSgroup targetGroup = PeptideAttachmentUtil.asAminoAcidGroup(getPointedAtom());
        int[] attachorders = PeptideAttachmentUtil.getDesiredAttachmentPointOrders(
                connectingGroup, targetGroup, SwingUtilities.getWindowAncestor(dialogParent));
        if (attachorders == null) {
            return;
        }
        // The connecting group's crossing bonds are removed before its superatom joins the target
        // molecule through one new bond, recorded at attachorders[0] for the connecting group and
        // attachorders[1] for the target.
        for (MolBond b : connectingGroup.findCrossingBonds()) {
            connectingGroup.removeBond(b);
        }
        targetGroup.getParentMolecule().add(connectingGroup.getSuperAtom());

        MolBond newBond = new MolBond(connectingGroup.getSuperAtom(), targetGroup.getSuperAtom());
        targetGroup.getParentMolecule().add(newBond);
        connectingGroup.setCrossingBond(attachorders[0], newBond);
        targetGroup.setCrossingBond(attachorders[1], newBond);
    }

    private static boolean canJoinByBond(MolAtom sga, MolAtom toa) {

        // A null target or a non-superatom template gives true; a superatom needs free attach
        // atoms, and the target needs free attach atoms if it is a superatom, otherwise at least
        // one implicit hydrogen.
        if (toa != null && sga instanceof SgroupAtom) {

            SgroupAtom sa = (SgroupAtom) sga;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeAttachAtoms();

            if (attach.length == 0) {
                return false;
            }

            if (toa instanceof SgroupAtom) {
                SgroupAtom stoa = (SgroupAtom) toa;
                SuperatomSgroup sgtoa = stoa.getSgroup();
                MolAtom[] attachtoa = sgtoa.getFreeAttachAtoms();
                return attachtoa.length > 0;
            }

            return (toa.getImplicitHcount() > 0);
        }
        return true;
    }

    private static boolean canBeSproutTo(MolAtom a, MolAtom aa) {
        // Sprouting needs a superatom template with exactly one free attach atom and a
        // non-superatom target that has more than one bond.
        if (aa.getBondCount() > 1 && !(aa instanceof SgroupAtom) && a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) a;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeAttachAtoms();
            return attach.length == 1;
        }
        return false;
    }

    private static boolean canBeSpiroTo(MolAtom sga, MolAtom toa) {
        if (sga instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) sga;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeAttachAtoms();
            // Spiro needs a superatom template with exactly one free attach atom and a target with
            // exactly one bond.
            if (toa.getBondCount() == 1) {
                return attach.length == 1;
            }
        }
        return false;
    }

    /**
     * Bond helper that detects an amino acid connection and sends its creation back to the outer
     * tool.
     */
    private class MyBondSM extends BondSM {
        private static final long serialVersionUID = 1L;

        private MyBondSM(MolEditor editor, ToolOwner owner, MolBond bond) {
            super(editor, owner, bond);
        }

        @Override
        public SgroupAtom[] tryAminoAcidBond(MDocument fragment) {
            if (isConnectingAminoAcids()) {
                MoleculeGraph g = editor.getCurfrag().getMainMoleculeGraph();
                MolAtom a = AtomSM.this.getPointedAtom();
                // Pair returned is the pointed superatom, then the first amino acid superatom in
                // the current fragment; null when not connecting amino acids.
                return new SgroupAtom[] { (SgroupAtom)a, PeptideAttachmentUtil.getFirstContainedAminoAcidGroup(g).getSuperAtom() };
            } else {
                return null;
            }
        }

        private boolean isConnectingAminoAcids() {
            MoleculeGraph g = editor.getCurfrag().getMainMoleculeGraph();
            MolAtom a = AtomSM.this.getPointedAtom();
            // True when the pointed atom is an amino acid group and the current fragment contains
            // one.
            return PeptideAttachmentUtil.isAminoAcidGroup(a) && PeptideAttachmentUtil.containsAminoAcidGroup(g);
        }

        @Override
        public void handleAminoAcidBond(SgroupAtom a1, SgroupAtom a2, Component dialogParent) {
            AtomSM.this.handleAminoAcidBond(dialogParent);
        }
    }
}
