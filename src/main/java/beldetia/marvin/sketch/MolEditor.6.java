package beldetia.marvin.sketch;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.BondCrossingUtil;

import com.beldetia.marvin.editor.molecule.fusion.MolJoin;
import com.beldetia.marvin.editor.molecule.fusion.MolJoinBuilder;
import com.beldetia.marvin.editor.molecule.fusion.filter.JoinPointFilter;
import com.beldetia.marvin.editor.molecule.fusion.filter.MulticenterSgroupJoinFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {

    private EditorTool currentTool;

    private MDocument document;

    private double stickdst;
    private double mergedst;


    private MolPainter painter;

    /**
     * The fragment being dragged in the editor to join it to the molecule being edited.
     */
    private MDocument curfrag;

    /**
     * The current drawing piece.
     */
    private Molecule piece;

    private Molecule pieceOriginalObject;

    /**
     * The temporary molecule painted in the editor before it is joined.
     */
    private Molecule showMolecule;

    public boolean bondDrawMode;

    /**
     * Rotation center atom used when joining the piece in putPiece.
     */
    private MolAtom jointAtom;

    private MolJoin curfragJoin;

    private transient EditorInput inputState = new EditorInput();


    /**
     * Begin to join/merge the moveable fragment to the molecule being edited.
     */
    public void putPiece() {
        if (piece == null) {
            return;
        }
        // Copy taken before anything changes the piece; the normal path ends by handing it back to
        // the tool, so the next put starts from an unjoined piece.
        Molecule pieceInHand = piece.cloneMoleculeWithDocument();
        ReactionEditUtils.prepareForJoin((Molecule) document.getMainMoleculeGraph(), piece);
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            // Checked again under the molecule lock because the check above ran without it. This
            // return, and the one for atoms that cannot be joined, leave piece as it is, without
            // the copy.
            if (piece == null) {
                return;
            }
            if (!(piece.isEmpty())) {
                document.moveMainMoleculeGraphToFront();
            }

            // A piece with S-group ligands is rebuilt from its original object, moved to the
            // pointer and given the document's default colors before it is joined.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = MoleculeRelatedUtilities.cloneMol(pieceOriginalObject);
                if (currentTool != null) {
                    currentTool.setPiece(piece);
                }
                MoleculeRelatedUtilities.moveTo(getPointerPos(), piece);
                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            // The join works on this clone, so piece itself keeps its own atoms.
            Molecule mcf = MoleculeRelatedUtilities.cloneMol(piece);

            // Atomic number 7 is nitrogen. These atoms are collected before the join so that their
            // aromatic bonds can be fixed once the join has changed their neighbors.
            List<MolAtom> nitrogensToFix = findNitrogens(mcf);

            String sgrs = MPropHandler.convertToString(mcf.properties(), "sgroupState");

            CleanAfterSgroupJoinHelper cleanHelper = null;
            if (MoleculeDrawingUtil.isSgroup(piece)) {
                // The value "expand" expands the S-groups and any other value contracts them. With
                // no value, the S-groups stay as they are and no clean helper is made.
                if (sgrs != null) {
                    cleanHelper = new CleanAfterSgroupJoinHelper(mol, MoleculeDrawingUtil.getSgroup(piece));
                    if (sgrs.equals("expand")) {
                        mcf.expandSgroups();
                    } else {
                        mcf.contractSgroups();
                    }
                }
            }

            MDocument mcfdoc = mcf.getDocument();
            if (mcfdoc == null) {
                mcfdoc = new MDocument(mcf);
            }
            setCurfrag(mcfdoc);


            // Colors are merged only when both molecules have a document.
            if ((mol.getDocument() != null) && (mcf.getDocument() != null)) {
                ColorSetUtil.mergeSets(mcf.getDocument(), mol.getDocument());
            }
            MolJoinBuilder molJoinBuilder = MolJoin.builder()
                                                   .setHostMolecule(mol)
                                                   .setGuestMolecule(mcf)
                                                   .setStickDistance(stickdst)
                                                   .setMergeDistance(mergedst)
                                                   .setRotationCenter(jointAtom)
                                                   .setViewTranformation(getPainterViewTransform());
            MolJoin j = molJoinBuilder.createMolJoin();
            this.curfragJoin = j;

            List<MolAtom> pri = j.getPrimaryJoinPoints(new JoinPointFilter[] {new MulticenterSgroupJoinFilter(mol, mcf)});

            // Any primary join point means the guest is fused to the host, so its superatom
            // attachment points are removed.
            if (pri != null) {
                //Need to remove attachment points for Sgroups, when they fuze together
                removeSuperfluousAttachmentPoints(mcf);
            }

            boolean isAtom = MoleculeDrawingUtil.isAtom(piece);
            if (isAtom) {
                MolAtom a = piece.getAtom(0);
                int atno = a.getAtno();
                // With no primary join point, a single atom with one of these atomic numbers is
                // not joined. The curfrag is cleared and the method returns.
                if ((pri == null) && ((atno == 0) || (atno == 209) || (atno == 210) || ((atno == 138) && (a.getRgroupAttachmentPointOrder() == -1)))) { //  R# atom without attach point
                    bondDrawMode = false;
                    clearCurfrag(); // restore editor state without joining
                    curfragJoin = null;
                    mcf = null;
                    return;
                }
            }

            MolAtom atom = null;
            MolAtom patom = null;
            if (isAtom) {
                // With two or more primary join points, atom and patom are the first two.
                // Otherwise both are the guest's first atom.
                atom = (pri != null && pri.size() > 1) ? pri.get(0) : mcf.getAtom(0);
                patom = (pri != null && pri.size() > 1) ? pri.get(1) : mcf.getAtom(0);
            }

            int flag = MoleculeDrawingUtil.isAtom(piece) ? 3 : 1;

            // A non-null result becomes the new curfrag. A null result means only the atom's
            // valence is rechecked below.
            MDocument scf = join(j, curfrag, flag); // scf == secondary curfrag, cf == primary curfrag
            nitrogensToFix.forEach(BondUtil::fixAromaticBondsOfNitrogen);
            if (scf != null) {
                setCurfrag(scf);

                //In reaction mode check for consistency because of the rgroup connections
                RxnActions.restoreNonReactionIfPossible(getContext());
                if (patom != null && isAttachmentPointChanged(patom, atom)) {
                    AtomActions.addRgroupAttachment(atom);
                }
            } else {
                if (atom != null && atom.getParent() != null && atom.getParent().isValenceCheckEnabled()) {
                    ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                    // Local aromatic checking is turned off before the valence check, as in
                    // removeSuperfluousAttachmentPoints.
                    builder.setLocalAromaticChecking(false);
                    atom.getParent().setValenceCheckOptions(builder.build());
                    atom.valenceCheck();
                }
            }

            if (isAtom) {
                // Whichever of atom and patom the main graph still holds after the join.
                MolAtom a = document.getMainMoleculeGraph().contains(atom) ? atom : patom;

                PointedObject po = getPointedObject();
                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO) po).getAtom();
                    // Another atom object at the same place as the joined atom is replaced as the
                    // pointed object by the joined atom.
                    if (a != null && pa != a && pa.getLocation().equals(a.getLocation())) {
                        setPointedObject(new AtomPO(a));
                    }
                }
            }
            setMoveMode(0, false);

            Object[] g = calcRotGeom(curfrag); // { DPoint3 loc[, Double Float], [Double Float] }

            // The rotation geometry is used only when calcRotGeom returned a radius in g[1].
            if (pri != null && pri.size() > 0) {
                if (g.length > 1) {
                    boolean is3D = mol.getDim() == 3 || getPainterViewTransform().is3d();
                    List<MolAtom> sec = j.getSecondaryJoinPoints(new JoinPointFilter[] {});
                    // A 2D join on exactly two primary points and no secondary ones rotates around
                    // the second primary point.
                    if (pri.size() == 2 && sec.isEmpty() && !is3D) {
                        setMoveMode(2, false);
                        setJointAtom(pri.get(1));
                        setRotationOrigoPoint(jointAtom.getLocation());
                        setCurfragRadius(((Double) g[1]).doubleValue());
                        setRotateZPhi(0);
                        if (cleanHelper != null) {
                            cleanHelper.clean();
                        }
                    } else if (is3D) {
                        setRotationOrigoPoint(pri.get(1).getLocation());
                        if (pri.size() == 2 && sec == null) {
                            setMoveMode(3, false);
                            setRotAxisPoint(curfrag, pri.get(1));
                            setActualRotate3dPhiX_Y(false);
                            setCurfragRadius(((Double) g[1]).doubleValue());
                        } else if (pri.size() == 2 && sec != null && sec.size() == 2) {
                            setMoveMode(3, false);
                            MolAtom axis = sec.get(1);
                            setRotationAxisPoint(new DPoint3(axis.getX(), axis.getY(), axis.getZ()));
                            setActualRotate3dPhiX_Y(false);
                            setCurfragRadius(((Double) g[1]).doubleValue());
                        }
                    }
                }

            } else if (g != null && g.length > 1) { // free stickings (drop)
                setMoveMode(2, false);
                if (g[0] instanceof DPoint3) {
                    setRotationOrigoPoint((DPoint3) g[0]);
                }
                setCurfragRadius(((Double) g[1]).doubleValue());
            } else {
                setRotationOrigoPoint(new DPoint3());
                setCurfragRadius(0);
            }

            MolPainterCommon common = getPainter().getCommon();
            ReactionEditUtils.fixReaction(mol, common.isAutomaticReactionEnabled(), this);
            fireMoleculeChanged("SketchEvent-MoleculeAdded", piece);
        }
        piece = pieceInHand;
        currentTool.setPiece(piece);
    }

    private List<MolAtom> findNitrogens(Molecule fragment) {
        List<MolAtom> result = new ArrayList<>();
        for (MolAtom a : fragment.getAtomArray()) {
            if (a.getAtno() == 7) {
                result.add(a);
            }
        }
        return result;
    }

    private boolean isAttachmentPointChanged(MolAtom patom, MolAtom atom) {
        // Because && binds tighter than ||, this is (A && B) || (C && D).
        return (patom.getAtno() == 134) && (rgroupIdOf(atom) == patom.getRgroup())
               ||
               (patom.getRgroupAttachmentPointOrder() == -1) && (patom.getAtno() == 138);
    }

    /**
     * Every atom of the graph union that is attached to a superatom S-group loses its attachment
     * points. The valence options are set first, so each valence check afterwards runs without
     * local aromatic checking.
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {
        MoleculeGraph umol = g.getGraphUnion();
        if (umol.isValenceCheckEnabled()) {
            ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
            builder.setLocalAromaticChecking(false);
            umol.setValenceCheckOptions(builder.build());
        }
        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);
            Sgroup sg = a.getAttachParentSgroup();
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sasg = (SuperatomSgroup) sg;
                sasg.removeAttachmentPoints(a);
                a.valenceCheck();
            }
        }
    }

    public void setPaintOnlyShowMolecule(boolean onlyShow) {
        if (currentTool != null) {
            currentTool.setPaintOnlyTheSproutedFragment(onlyShow);
        }
    }

    /**
     * Sets the temporary molecule to paint to the editor.
     * A reaction is simplified to a molecule. The passed molecule is transformed in place,
     * so it should not be the molecule being edited.
     *
     * @param showMol the molecule to show
     * @param onlyShow whether only the shown molecule is painted
     */
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow) {
        showPossibleMolecule(showMol, onlyShow, false);
    }

    public void showPossibleMolecule(Molecule showMol, boolean onlyShow, boolean spiroSg) {
        // A reaction is replaced by a plain molecule here. A plain molecule is kept and
        // transformed in place.
        showMolecule = simplifyReactionToMolecule(showMol);
        PointedObject po = currentTool.getPointedObject(painter.getTransformations());
        // When an atom is pointed at and this is not a spiro S-group, the shown molecule is
        // rotated about its first atom to the initial angle.
        if (po instanceof AtomPO && !spiroSg) {
            MolAtom a = ((AtomPO) po).getAtom();
            MolAtom a1 = showMolecule.getAtom(0);
            DPoint3 pa1 = a1.getLocation();
            double phi = getInitialRotationAngle(a, a1);
            CTransform3D t = new CTransform3D();
            t.setRotation(0, 0, 1, phi);
            t.setRotationCenter(pa1);
            showMolecule.transform(t);
        }
        inputState.setDragged(onlyShow);
        setPaintOnlyShowMolecule(onlyShow);
        currentTool.setSproutedFragment(showMolecule);
        setAtomBranchPiece(this.getPiece());
    }


    /**
     * The reaction arrow is removed before simplifying, so a reaction passed in is changed.
     */
    private Molecule simplifyReactionToMolecule(MoleculeGraph moleculeGraph) {
        if (moleculeGraph instanceof RxnMolecule) {
            ((RxnMolecule) moleculeGraph).removeReactionArrow();
            return ((RxnMolecule) moleculeGraph).simplifyToMolecule();
        }
        return (Molecule) moleculeGraph;
    }

    public boolean beginPossibleMoleculeDrawing(int mod) {
        DPoint3 pa = getPointerPos();
        if (isShowMoleculeSet()) {
            inputState.setDragged(true);
            setPaintOnlyShowMolecule(false);
            // The points come from a clone, so transforming them below leaves showMolecule in
            // place.
            DPoint3[] p = getPointsForRotationAngle();
            CTransform3D tinv = getPainterViewTransform();
            CTransform3D t = new CTransform3D();
            t.setTranslation(-p[0].x, -p[0].y, -p[0].z);
            tinv.setTranslation(p[0]);
            tinv.mul(t); // tinv = getPainterViewTransform() * translation(-p[0])
            tinv.transform(pa);
            tinv.transform(p[0]);
            tinv.transform(p[1]);
            double alpha = pa.angle2D(p[0].x, p[0].y);
            double beta = p[1].angle2D(p[0].x, p[0].y);
            CTransform3D t1 = new CTransform3D();
            // Bit 1 of mod gives free rotation. Without it, the angle snaps to steps of PI/60 (3
            // degrees). For example, 0.1 rad divided by 0.05236 gives 1.91, which rounds to 2, so
            // the rotation is 0.1047 rad (6 degrees).
            if ((mod & 1) != 0) { // free rotation, no snapping to steps
                t1.setRotation(0, 0, 1, alpha - beta);
            } else {
                double df = Math.PI / 60; // the rotation step angle
                t1.setRotation(0, 0, 1, Math.round((alpha - beta) / df) * df);
            }
            t1.setRotationCenter(p[0]);
            CTransform3D t2 = getPainterInvViewTransform();
            // The angle is measured in view coordinates, so the z rotation is wrapped between the
            // inverse view transform and the view transform before it is applied to the model.
            t2.mul(t1); // simply: t2 = inv(getPainterViewTransform()) * z_rot(alpha-beta) * getPainterViewTransform()
            t2.mul(getPainterViewTransform());
            t2.setRotationCenter(p[0]);
            t1 = t2;
            showMolecule.transform(t1);
            return true;
        }
        return false;
    }


    /**
     * Returns the locations of the first and second atoms, so the molecule needs at least two
     * atoms. When the whole molecule is one superatom S-group, the first free attachment atom and
     * its first ligand are used instead, and that S-group needs a free attachment atom.
     */
    private DPoint3[] getPointsForRotationAngle() {
        DPoint3[] points = new DPoint3[2];
        Molecule showMol = showMolecule.clone();
        MolAtom ao = showMol.getAtom(0);
        MolAtom a = showMol.getAtom(1);
        if (showMol.getSgroupCount() > 0) {
            int sgatno = showMol.getSgroup(0).getAtomCount();
            int paratno = showMol.getSgroup(0).getParentMolecule().getAtomCount();
            if (paratno == sgatno) { // the whole molecule is one superatom S-group: use its free attachment atom
                SuperatomSgroup sg = (SuperatomSgroup) showMol.getSgroup(0);
                MolAtom[] attach = sg.getFreeAttachAtoms();
                ao = attach[0];
                a = ao.getLigand(0);
            }
        }
        points[0] = ao.getLocation();
        points[1] = a.getLocation();
        return points;
    }

    /**
     * Ends drawing the molecule and the join.
     *
     * @return draw molecule end code
     */
    public int endShowMoleculeDrawing() {
        // Returns 0 when nothing was shown. Only a pending atom branch piece is moved to the
        // pointer and becomes the piece.
        if (showMolecule == null) {
            if (getAtomBranchPiece() != null) {
                getAtomBranchPiece().moveTo(getPointerPos());
                setPiece0(getAtomBranchPiece(), null);
                setAtomBranchPiece(null);
            }

            return 0;
        }

        double sr = stickdst;
        double mr = mergedst;
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            CTransform3D trot = getPainterViewTransform();
            // The first S-group is cast to SuperatomSgroup, so a shown molecule with S-groups must
            // have a superatom as its first one.
            if (showMolecule.getSgroupCount() > 0) {
                SuperatomSgroup sas = (SuperatomSgroup) showMolecule.getSgroup(0);
                if (sas.isExpanded()) {
                    CleanAfterSgroupJoinHelper cleanHelper = null;
                    PointedObject po = getPointedObject();
                    MolAtom pnta = (po instanceof AtomPO) ? ((AtomPO) po).getAtom() : null;
                    if (pnta != null && pnta.getBondCount() == 1) {
                        // After a drag, the shown coordinates are saved before the join and
                        // written back onto the joined S-group graph, so the dragged layout is
                        // kept.
                        if (inputState.isDragged()) {
                            double[] savedmcoords = CleanUtil.createSavedCoordsArray(showMolecule);
                            CleanUtil.saveCoords(showMolecule, savedmcoords);
                            cleanHelper = joinSgroup(sr, mr, mol, trot, pnta, true);
                            CleanUtil.restoreCoords(cleanHelper.getSgroup().getSgroupGraph(), savedmcoords);
                        } else {
                            cleanHelper = joinSgroup(sr, mr, mol, trot, pnta, true);
                        }
                    } else {
                        cleanHelper = joinSgroup(sr, mr, mol, trot, pnta, false);
                    }
                    cleanHelper.clean();
                } else {
                    MolJoinBuilder builder = MolJoin.builder()
                                                    .setHostMolecule(mol)
                                                    .setGuestMolecule(showMolecule)
                                                    .setStickDistance(sr)
                                                    .setMergeDistance(mr)
                                                    .setViewTranformation(trot);
                    MolJoin j = builder.createMolJoin();
                    j.join(showMolecule, 1);
                }
            } else {
                MolJoinBuilder builder = MolJoin.builder()
                                                .setHostMolecule(mol)
                                                .setGuestMolecule(showMolecule)
                                                .setStickDistance(sr)
                                                .setMergeDistance(mr)
                                                .setViewTranformation(trot);
                MolJoin j = builder.createMolJoin();
                j.join(showMolecule, 1);
            }
        }

        if (getAtomBranchPiece() != null) {
            getAtomBranchPiece().moveTo(getPointerPos());
            setPiece0(getAtomBranchPiece(), null);
            setAtomBranchPiece(null);
        }
        inputState.setDragged(false);
        clearShowMolecule();
        // 2 reports that the shown molecule was joined.
        return 2;
    }

    /**
     * The S-groups are contracted for the join. When reCenter is true, the molecule is moved onto
     * the pointed atom. After the join, the last S-group of mol is taken as the joined one: the
     * clean helper is made first, then the S-group is expanded.
     */
    private CleanAfterSgroupJoinHelper joinSgroup(double sr, double mr, Molecule mol, CTransform3D trot, MolAtom pnta, boolean reCenter) {
        showMolecule.contractSgroups();
        if (reCenter) {
            DPoint3 center = new DPoint3();
            showMolecule.calcCenter(center);
            showMolecule.setLocation(center);
            showMolecule.moveTo(pnta.getLocation());
        }
        MolJoinBuilder builder = MolJoin.builder()
                                        .setHostMolecule(mol)
                                        .setGuestMolecule(showMolecule)
                                        .setStickDistance(sr)
                                        .setMergeDistance(mr)
                                        .setViewTranformation(trot);
        MolJoin j = builder.createMolJoin();
        j.join(showMolecule, 1);
        int sgroupCount = mol.getSgroupCount();
        SuperatomSgroup sgroup = (SuperatomSgroup) mol.getSgroup(sgroupCount - 1);
        CleanAfterSgroupJoinHelper cleanHelper = new CleanAfterSgroupJoinHelper(mol, sgroup);
        sgroup.expand(0);
        return cleanHelper;
    }

    public void clearShowMolecule() {
        showMolecule = null;
        if (currentTool != null) {
            currentTool.setSproutedFragment(null);
        }
    }

    /**
     * Returns {@literal true} when showMolecule is not null.
     *
     * @return whether a molecule to show is set
     */
    public boolean isShowMoleculeSet() {
        return showMolecule != null;
    }

    /**
     * Only in 2D. how 0 checks bonds after b in the graph union, and how 1 checks bonds before it.
     * Any other value gives false.
     */
    public boolean canArrangeCrossingBond(MolBond b, int how) {
        if (getMolDim() == 2) {
            MoleculeGraph m = getMol().getGraphUnion();
            if (how == 0) {
                return hasCrossing(b, m, m.indexOf(b) + 1, m.getBondCount());
            } else if (how == 1) {
                return hasCrossing(b, m, 0, m.indexOf(b));
            }
        }
        return false;
    }

    /**
     * Checks the bonds with an index from start up to, but not including, end.
     */
    private static boolean hasCrossing(MolBond b, MoleculeGraph m, int start, int end) {
        for (int i = start; i < end; i++) {
            MolBond bb = m.getBond(i);
            DPoint3 p = MolPainter.crossing(m, b, bb);
            if (p != null) {
                return true;
            }
        }
        return false;
    }

    public void arrangeCrossingBond(MolBond bond, int how) {
        // how 0 passes true. The change is then recorded in the history.
        BondCrossingUtil.arrangeCrossingBonds(bond, getMol(), how == 0);
        historize(true);
    }

}
