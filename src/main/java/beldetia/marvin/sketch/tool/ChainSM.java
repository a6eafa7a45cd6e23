/*
 * Sketch tool that draws a chain of single bonds by dragging. On a button press over empty space
 * or an allowed atom, a two-atom chain becomes the current fragment, and a clone is kept as the
 * flying bond molecule. Each drag regenerates the chain's coordinates, either as a straight zigzag
 * through ChainPainter or, for the curved tool, by this class's own regenerateChain, which grows
 * or shrinks the chain one atom at a time. On release the drawing is finished or branched from the
 * pointed atom. Presses on a bond go to BondSM's handling.
 */
package beldetia.marvin.sketch.tool;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.util.validation.BondDrawing;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class ChainSM extends BondSM {

    private static final long serialVersionUID = 6282033706405196916L;

    /**
     * Chooses which regenerator pointerDrag calls; the first layout made in beginChainDrawing
     * always uses the straight one.
     */
    private boolean curvedchainTool;

    /**
     * Constructor.
     *
     * @param e an editor belonging to this sketch mode
     */
    public ChainSM(final MolEditor e, final ToolOwner owner, final boolean isCurved) {
        super(e, owner, BondSM.createBond(1));
        curvedchainTool = isCurved;
    }

    @Override
    public Molecule getMol() {
        // Each call builds a fresh four-atom chain and moves it to origin, so callers never share
        // the returned molecule.
        Molecule m = createChainMol();
        m.moveTo(origin);
        return m;
    }

    public boolean getTool() {
        return this.curvedchainTool;
    }

    @Override
    public boolean containedObjectEquals(final EditorTool o) {
        // Besides the type check, the superclass comparison must also agree.
        return o != null && o instanceof ChainSM && super.containedObjectEquals(o);
    }

    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        // A persistent move mode or an opened Sgroup URL ends the press before anything is edited.
        if (editor.isMoveModePersistent()) {
            return 0;
        }
        Molecule mol = editor.getMol();
        PointedObject po = editor.getPointedObject();

        if (tryOpenSgroupURL(dblClick, modifiers, po)) {
            return 0;
        }

        // ret is never reassigned, so this method returns 0 on every path.
        int ret = 0;
        editor.setMoveMode(0, false);
        // An empty current fragment means no chain is in progress, so the press starts one;
        // otherwise the press finishes the current drawing.
        if (editor.getCurfrag().isEmpty()) {
            synchronized (mol.getLock()) {
                editor.getContext().unselect();
                // The pointed object is read again under the molecule lock, because the read above
                // was taken before the lock.
                po = editor.getPointedObject();
                MolBond pbond = po != null && po instanceof BondPO ? 
                        ((BondPO) po).getBond() : null;
                if (pbond != null) {
                    super.buttonDown(dblClick, modifiers, ev);
                } else {
                    DPoint3 p = editor.getPointerPos();
                    MolAtom a1 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom a = po != null && po instanceof AtomPO ? ((AtomPO)po).getAtom() : null;
                    // The chain starts in empty space or from an atom that BondDrawing allows
                    // bonds from; a disallowed atom ignores the press.
                    if (a == null || BondDrawing.isAllowedFrom(a)) {
                        beginChainDrawing(a1);
                    }
                }
            }
        } else {
            endBondOrChainDrawing(ev.getComponent());
        }
        return ret;
    }

    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MDocument cf = editor.getCurfrag();
        int ret = 0;

        // The fragment's first bond's first atom is the chain start; it is mapped into view
        // coordinates so it can be compared with the pointer position.
        if (!cf.isEmpty()) {
            double dx, dy;
            synchronized (editor.getMol().getLock()) {
                MoleculeGraph mcf = cf.getMainMoleculeGraph();
                MolBond b = mcf.getBond(0);
                MolAtom a1 = b.getAtom1();
                DPoint3 pa1 = a1.getLocation();

                editor.getPainter().getTransformations().getViewTransform().transform(pa1);
                DPoint3 p = editor.getPointerPos();
                dx = p.x - pa1.x;
                dy = p.y - pa1.y;
            }
            double sr = editor.getStickdst();

            // Drawing ends when nothing is pointed at, or when a drag went beyond the stick
            // distance, comparing squared lengths so no root is needed. Returning 2 needs
            // endBondOrChainDrawing to succeed as well.
            if ((editor.getPointedObject() == null ||
                editor.isDragged() && dx * dx + dy * dy > sr * sr) &&
                endBondOrChainDrawing(ev.getComponent())) {
                editor.setDragged(false);
                return 2;
            }
            PointedObject po = editor.getPointedObject();
            // A click without a drag on an atom branches from that atom instead of ending the
            // drawing.
            if (po != null && po instanceof AtomPO && !editor.isDragged()) {
                ret = branch(((AtomPO)po).getAtom(), ev.getComponent());
            }
        }
        // The dragged flag is cleared on every path, so the next gesture starts clean.
        editor.setDragged(false);
        return ret;
    }

    public boolean pointerMove(int modifiers, MouseEvent ev) {
        setPointer(modifiers);
        return true;
    }

    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        MDocument cf = editor.getCurfrag();
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        // Drag updates need a tree-shaped fragment: at least two atoms and exactly one bond fewer
        // than atoms, as every chain built here has.
        if (mcf.getAtomCount() >= 2 && mcf.getBondCount() == mcf.getAtomCount() - 1) {
            return doChainDrawing(curvedchainTool);
        }
        return false;
    }

    void beginChainDrawing(final MolAtom a1) {
        PointedObject po = editor.getPointedObject();

        // The second atom starts as a copy of the new atom at the pointer; if an atom is pointed
        // at, the first atom is then snapped onto that atom's location.
        MolAtom a2 = a1.clone();

        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO)po).getAtom();
            a1.setLocation(a.getLocation());
        }

        // Sets the bond length to 1.54 before the fragment and its flying clone are built.
        thisBondlen = 1.54;
        Molecule chainMol = BondSM.createBondMol(1, a1, a2);

        editor.setCurfrag(new MDocument(chainMol));
        editor.setFlyingBondMol(chainMol.clone());
        editor.bondDrawMode = true;

        doChainDrawing();
    }

    public boolean doChainDrawing() {
        return doChainDrawing(false);
    }

    boolean doChainDrawing(boolean curvedchainTool) {
        DPoint3 pointer = editor.getPointerPos();
        Molecule chainMol = (Molecule) editor.getCurfrag().getMainMoleculeGraph();
        // The atom count is taken before regeneration, so the flying copy can be updated in place
        // when the count is unchanged.
        int n = chainMol.getAtomCount();

        CTransform3D tRot = editor.getPainter().getTransformations().getViewTransform();
        CTransform3D tRotInv = editor.getPainter().getTransformations().getInvViewTransform();

        if (curvedchainTool) {
            MoleculeGraph mol = editor.getDocument().getMainMoleculeGraph();
            regenerateChain(mol, chainMol, pointer, tRot, tRotInv);
        } else {
            ChainPainter.regenerateChain(chainMol, pointer, tRot, tRotInv);
        }

        // With the same count, only the coordinates are copied into the flying molecule; after an
        // atom is added or removed, a fresh clone replaces it.
        if (chainMol.getAtomCount() == n) {
            for (int i = 0; i < n; i++) {
                DPoint3 pi = chainMol.getAtom(i).getLocation();
                editor.getFlyingBondMol().getAtom(i).setLocation(pi);
            }
        } else {
            editor.setFlyingBondMol(chainMol.clone());
        }

        return (editor.getInputState().isPointerMoved());
    }

    private Molecule createChainMol() {
        MolAtom a1 = new MolAtom(0);
        MolAtom a2 = new MolAtom(0);
        MolAtom a3 = new MolAtom(0);
        MolAtom a4 = new MolAtom(0);
        Molecule m = new Molecule();

        m.add(a1);
        m.add(a2);
        m.add(a3);
        m.add(a4);

        m.add(new MolBond(a1, a2, 1));
        m.add(new MolBond(a2, a3, 1));
        m.add(new MolBond(a3, a4, 1));

        regularizeChainInHand(m, 0);

        return m;
    }

    /**
     * Lays out the first four atoms as a zigzag that ends on atom 3's current location, then
     * rotates them by phi about the z axis around that point. With c 0.5, dx is about 0.433 and dy
     * is 0.25, so an end atom at the origin gives (-1.299, -0.25), (-0.866, 0), (-0.433, -0.25)
     * and (0, 0). The graph must have at least four atoms.
     */
    public void regularizeChainInHand(MoleculeGraph m, double phi) {
        CTransform3D t = new CTransform3D();
        double c = 0.5;
        double dx = c * Math.sqrt(3.0) / 2;
        double dy = c / 2;

        MolAtom a1 = m.getAtom(0);
        MolAtom a2 = m.getAtom(1);
        MolAtom a3 = m.getAtom(2);
        MolAtom a4 = m.getAtom(3);

        DPoint3 o = a4.getLocation();

        t.setRotation(0, 0, 1, phi);
        t.setRotationCenter(o);

        a1.setXYZ(o.x - 3 * dx, o.y - dy, o.z);
        a2.setXYZ(o.x - 2 * dx, o.y, o.z);
        a3.setXYZ(o.x - dx, o.y - dy, o.z);
        a4.setXYZ(o.x, o.y, o.z);

        m.transform(t);
    }

    /*
     * Curved chain tool related
     */
    static void regenerateChain(final MoleculeGraph mol, final Molecule chainMol, 
            final DPoint3 pointer, final CTransform3D tRot, final CTransform3D tRotInv) {
        int bn, cn = chainMol.getAtomCount();

        MolAtom a0 = chainMol.getAtom(0);
        DPoint3 start = a0.getLocation();
        tRot.transform(start);
        tRot.transform(pointer);
        // dlon is about 1.334, the along-the-line step of a 1.54 bond at 30 degrees. m is the
        // straight-line atom count for the drag, never below 2.
        double dlon = 1.54 * Math.sqrt(3d) / 2;
        int m = Math.max(2, (int) Math.round(start.distance(pointer) / dlon) + 1);
        MolAtom an2 = chainMol.getAtom(cn - 2);
        DPoint3 pn2 = an2.getLocation();
        tRot.transform(pn2);
        // dpn2 is the distance in view coordinates from the second-to-last chain atom to the
        // pointer; it drives growth and shrinking below.
        double dpn2 = pn2.distance(pointer); // drawing bond len

        // Places the second atom of a new two-atom chain. If the start atom is found in the
        // document, the direction depends on its bond count and the method returns. Otherwise the
        // direction is snapped and the growth check still runs.
        if (cn == 2 && m == cn) {
            MolAtom a = findAtomInMol(mol, a0);
            if (a != null) {
                double beta = 0;
                bn = a.getBondCount();
                // With several bonds, the angle is the first value from getLargestBondAngle2D plus
                // half the second; with none, beta stays 0 and the bond points along x.
                if (bn > 1) {
                    double[] largest0 = GeomUtil.getLargestBondAngle2D(a);
                    beta = largest0[0] + largest0[1] / 2;
                } else if (bn == 1) {
                    DPoint3 p1 = a.getBond(0).getOtherAtom(a).getLocation();
                    tRot.transform(p1);
                    // Both angles below pi/2 are shifted up by 2 pi, so that phi and alpha are
                    // compared on the same range. The new bond turns 60 degrees from the
                    // neighbor-to-start direction, toward the side the pointer lies on.
                    double phi = Math.atan2(pointer.y - start.y, pointer.x - start.x);
                    phi = phi < Math.PI / 2 ? phi + 2 * Math.PI : phi;
                    double alpha = Math.atan2(start.y - p1.y, start.x - p1.x);
                    alpha = alpha < Math.PI / 2 ? alpha + 2 * Math.PI : alpha;
                    if (phi >= alpha) {
                        beta = Math.PI / 3 + alpha;
                    } else {
                        beta = -Math.PI / 3 + alpha;
                    }
                }
                DPoint3 p = new DPoint3();
                p.x = start.x + Math.cos(beta) * dlon;
                p.y = start.y + Math.sin(beta) * dlon;
                tRotInv.transform(p);
                MolAtom achain = chainMol.getAtom(1);
                achain.setLocation(p);
                return;
            } else {
                double phi = Math.atan2(pointer.y - start.y, pointer.x - start.x);
                // Without a matching atom, the pointer direction is rounded to a multiple of 30
                // degrees; for example, phi 0.6 rad gives 0.6 / 0.524, about 1.15, which rounds to
                // 1, so 30 degrees.
                double beta = Math.round(phi / (Math.PI / 6)) * (Math.PI / 6);
                DPoint3 p = new DPoint3();
                p.x = start.x + Math.cos(beta) * dlon;
                p.y = start.y + Math.sin(beta) * dlon;
                tRotInv.transform(p);
                MolAtom achain = chainMol.getAtom(1);
                achain.setLocation(p);
            }
        }
        // Growth: when the pointer is more than 1.5 dlon, about 2.0, from the second-to-last atom,
        // one new atom is bonded to the last atom.
        if (dpn2 > dlon * 1.5) {
            MolAtom aprev = chainMol.getAtom(cn - 1);
            MolAtom a = new MolAtom(0);
            chainMol.add(a);
            chainMol.add(new MolBond(aprev, a, 1));

            DPoint3 pprev = aprev.getLocation();
            tRot.transform(pprev);
            // alpha is measured before the swap below. The swap orders the pair by y, then by x,
            // and d corrects the sign of getBondSideToPoint, so the side choice does not depend on
            // the chain's direction.
            double alpha = pn2.angle2D(pprev.x, pprev.y);
            int d = 1;
            if (pprev.y < pn2.y || Math.abs(pprev.y - pn2.y) == 0 && pprev.x < pn2.x) {
                DPoint3 tp = pn2;
                pn2 = pprev;
                pprev = tp;
                d = -1;
            }
            int side = d * DrawingUtil.getBondSideToPoint(pn2, pprev, pointer);
            double beta = 0;
            if (side < 0) {
                beta = Math.PI / 3 + alpha;
            } else {
                beta = -Math.PI / 3 + alpha;
            }
            DPoint3 p = new DPoint3();
            // In both branches the new atom is placed dlon from the original last atom, because
            // after a swap pn2 holds it.
            if (d == -1) {
                p.x = pn2.x + Math.cos(beta) * dlon;
                p.y = pn2.y + Math.sin(beta) * dlon;
            } else {
                p.x = pprev.x + Math.cos(beta) * dlon;
                p.y = pprev.y + Math.sin(beta) * dlon;
            }
            tRotInv.transform(p);
            a.setLocation(p);
        } else if (cn > 2 && dpn2 > 0 && dpn2 < dlon * 0.5) {
            chainMol.removeAtom(cn - 1);
        }
    }

    /**
     * Return the atom form the mol having the same coordinates as "a". there
     * are Atoms which cannot identified by location solely. For these, the
     * neighbor bonds must also match.
     */
    public static MolAtom findAtomInMol(final MoleculeGraph mol, final MolAtom a) {
        DPoint3 pa = a.getLocation();
        DPoint3 paa = new DPoint3(0, 0, 0);
        List<MolAtom> v = new ArrayList<MolAtom>();

        // The search covers the whole graph union. Finding the very same object returns it at
        // once, even if atoms at the same location were already collected.
        MoleculeGraph umol = mol.getGraphUnion();
        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom aa = umol.getAtom(i);
            if (aa == a) {
                return a;
            }
            aa.getLocation(paa);
            if (paa.equals(pa)) {
                v.add(aa);
            }
        }
        // A single atom at the same location is returned directly. Several are narrowed to those
        // with similar bonds, and null is returned when none or more than one remain.
        if (v.size() == 1) {
            return v.get(0);
        }
        // The loop runs backwards so that removing by index does not skip entries.
        for (int i = v.size() - 1; i >= 0; i--) {
            MolAtom aa = v.get(i);
            if (!aa.haveSimilarBonds(a)) {
                v.remove(i);
            }
        }
        if (v.size() == 1) {
            return v.get(0);
        }
        return null;
    }
}
