/*
 * Implements a sketcher tool that draws new bonds and edits existing ones in response to mouse and
 * modifier-key events. A press on a bond changes that bond in place. A press on an atom or on
 * empty space starts a two-atom fragment, which the editor holds as its current fragment along
 * with a cloned flying copy and the bondDrawMode flag. Pointer moves and drags send the flying
 * copy through doBondDrawing, which snaps its direction and sets its length from thisBondlen,
 * computed when drawing began. A release, or a second press, calls endBondOrChainDrawing, which
 * joins the fragment into the host molecule with MolJoin, records history and clears the drawing
 * state. Hover feedback is cached per pointed atom and modifier set.
 */
package beldetia.marvin.sketch.tool;

import beldetia.core.calculations.Parity;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.BondFeedback;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.actions.template.BondType;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.AttachmentPointChooserDialog;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.AttachmentPointChooserResponse;
import beldetia.marvin.sketch.swing.modules.attachmentpointchooser.DefaultAminoAcidViewCreator;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.sketch.util.validation.BondDrawing;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.moleculeutil.BondCrossingUtil;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.beldetia.marvin.editor.molecule.fusion.MolJoin;
import com.beldetia.marvin.editor.molecule.fusion.filter.JoinPointFilter;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool state: the prototype bond whose type and flags define what gets drawn, the hotspot origin
 * of the template molecule, the bond-type rotor for repeated clicks, and the cached hover
 * feedback.
 */
public class BondSM extends SketchMode implements BondFeedbackSupport {

    private static final Logger LOG = LoggerFactory.getLogger(BondSM.class);

    /**
     * Prototype bond supplied by the toolbar. Its flags and query string are copied into every
     * bond this tool creates or edits; it is never inserted into a molecule itself.
     */
    private transient MolBond bond;
    /**
     * Holds the cycling state for repeated clicks on one bond. It is kept per tool instance, so
     * switching tools starts the cycle over.
     */
    private BondTypeRotor bondTypeRotor = new BondTypeRotor();
    /**
     * Transient like bond; both are written and read by hand in writeObject and readObject.
     */
    protected transient DPoint3 origin = new DPoint3(0.0, 0.0, 0.0); // hotspot
    // location for template
    double thisBondlen;
    /**
     * The atom the hover feedback was last built for. Together with lastModifiers it lets
     * updateBondFeedback skip rebuilding when nothing has changed.
     */
    private MolAtom lastPointedAtom = null;
    /**
     * Preview bond returned by getBondFeedback. It is null while no atom is pointed at and during
     * drags.
     */
    private MolBond bondFeedback = null;
    private int lastModifiers = 0;

/**
* Construct new BondSM.
*/
    public BondSM(MolEditor e, ToolOwner owner, MolBond b) {
        super(e, owner);
        bond = b;
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        // Both atoms and bonds are hit-tested, because a press on a bond edits it and a press on
        // an atom starts a new bond from it.
        return new TargetCollector[]{
            Collectors.atomCollector(),
            Collectors.bondCollector()
        };
    }

/**
* Returns the type of the contained bond.
*/
    public int getType() {
        return bond.getType();
    }

    /**
     * Equality of the tools' contents rather than of the tools: the same concrete class, a
     * prototype bond equal by equals, and identical flag words. The flags are compared separately
     * so that tools whose bonds differ only in flag bits are still told apart.
     */
    public boolean containedObjectEquals(EditorTool o) {
        if (this == o) return true;
        if (!(o != null && getClass() == o.getClass())) return false;

	if (!bond.equals(((BondSM)o).bond)) return false;
	return bond.getFlags() == ((BondSM)o).bond.getFlags();
    }
/**
* Generate and return the contained molecule.
*/
    public Molecule getMol() {
        // Query bonds are rebuilt from their query string so the template keeps the query; every
        // other bond is rebuilt from its flag word alone.
        Molecule m = null;
        if (bond instanceof QueryBond) {
            m = createQueryBondMol(bond.getQuerystr());
        } else {
            m = createBondMol(bond.getFlags());
        }
        // The template is created centred on the coordinate origin and then shifted to the hotspot
        // most recently set by moveTo.
        m.moveTo(origin);
        return m;
    }
/**
* SketchMode abstract method.
* @see SketchMode#moveTo
*/
    public void moveTo(DPoint3 o) {
        LOG.debug("{}", bond);
        // The point is cloned so that later changes to the caller's object do not move the stored
        // hotspot.
        origin = o.clone();
    }

/**
* Create a bond molecule,
* @param pb the prototype bond.
* @param a1 first atom of the new bond.
* @param a2 second atom of the new bond.
*/
    static Molecule createMolFromBond(MolBond pb, MolAtom a1, MolAtom a2) {
        Molecule bondMol = null;
        // Picks a QueryBond or a plain MolBond according to the prototype. The given atoms become
        // the new bond's ends and are also added to the returned molecule.
        if (pb instanceof QueryBond) {
            bondMol = createQueryBondMol(pb.getQuerystr(), a1, a2);
        } else {
            bondMol = createBondMol(pb.getFlags(), a1, a2);
        }
        return bondMol;
    }

/**
* Static creator method.
*/
    public static Molecule createQueryBondMol(String qs) {
        // Default end atoms lie on the x axis at -0.77 and +0.77, so the bond is 1.54 long and
        // centred on the origin, which is what lets getMol move it by origin alone.
        MolAtom a1 = new MolAtom(0, -0.77, 0.0, 0.0);
        MolAtom a2 = new MolAtom(0,  0.77, 0.0, 0.0);
        return createQueryBondMol(qs, a1, a2);
    }

/**
* Create a query bond molecule.
* @param qs the query string of the bond.
*/
    public static Molecule createQueryBondMol(String qs, MolAtom a1, MolAtom a2) {
        // The molecule is constructed around the bond, and the two atoms are added after it; the
        // bond already points at a1 and a2.
        Molecule m = new Molecule(null, new QueryBond(a1, a2, qs));
        m.add(a1);
        m.add(a2);
        return m;
    }
/**
* Static creator method.
*/
    public static Molecule createBondMol(int f) {
        MolAtom a1 = new MolAtom(0, -0.77, 0.0, 0.0);
        MolAtom a2 = new MolAtom(0,  0.77, 0.0, 0.0);
        return createBondMol(f, a1, a2);
    }

/**
* Create a common bond molecule.
* @param f the bond molecule's bond's flags. Its type is contained in flags.
*/
    public static Molecule createBondMol(int f, MolAtom a1, MolAtom a2) {
        // The flag word f carries the bond type together with any stereo or topology bits, so each
        // is copied to the new bond unchanged.
        MolBond b = new MolBond(a1, a2, f);
        Molecule m = new Molecule(null, b);
        m.add(a1);
        m.add(a2);
        return m;
    }

/**
* Create a common bond.
* @param flags the bond's flags. Its type is contained in flags.
*/
    public static MolBond createBond(int flags) {
        // Builds a throwaway two-atom molecule and returns its only bond, which remains attached
        // to the default atoms at ±0.77.
        return createBondMol(flags).getBond(0);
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
    public boolean canPointToSgroup() {
        return true;
    }

    public boolean isFloatingObjectPainted() {
        // The floating template is painted only when the base class allows it and the editor is
        // set to drag the bond along with the pointer.
        return super.isFloatingObjectPainted() && editor.isBondDraggedAlong();
    }

    /**
     * Mouse button was pressed.
     * If there is a bond under the mouse pointer, the bond gets selected. If there is already a selected bond,
     * then the bonds geometry changes according to the chosen (draw) bondtype.
     * If there is an atom under the mouse pointer, a new bond is drawn.
     * If there is a sgroup at the mouse pointer, then the atom, where the mouse pointer is will be the new atom of the bond.
     */
    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        // While move mode is persistent the tool gives up the press and reports no change.
        if (editor.isMoveModePersistent()) {
            return 0;
        }
        Molecule mol = editor.getMol();
        PointedObject po = editor.getPointedObject();
        // Pressing on a superatom S-group atom that still has free attachment points turns on the
        // painter's amino-acid mode; buttonUp turns it off again at its first step.
        if ((po != null) && (po instanceof AtomPO) && (((AtomPO) po).getAtom() instanceof SgroupAtom)
                && (((SgroupAtom) ((AtomPO) po).getAtom()).getSgroup().getFreeAttachmentPointCount() > 0)) {
            editor.getPainter().getCommon().setAminoAcidMode(true);
        }
        // A press that opens an S-group's URL uses up the event, and no bond work follows.
        if (tryOpenSgroupURL(dblClick, modifiers, po)) {
            return 0;
        }
        // ret is the return code, 2 when the molecule changed and 0 otherwise. changed,
        // bondTypeChanged and bondSwapped decide the listener notification and the history entry
        // at the end of the method.
        int ret = 0;
        boolean changed = false;
        boolean bondTypeChanged = false;
        boolean bondSwapped = false;
        // Move mode is cleared before the edit so that the press is read as a bond action rather
        // than a move.
        editor.setMoveMode(0, false);
        // An empty current fragment means no bond is being drawn, so this press either edits a
        // pointed bond or starts a new one. Otherwise the press finishes the drawing already under
        // way.
        if (editor.getCurfrag().isEmpty()) { // no ongoing bondfrag
            // The whole edit runs under the molecule's lock so that painting and other editor
            // threads never see a bond in a half-changed state.
            synchronized (mol.getLock()) {
                editor.getContext().unselect();
                MolBond pointedBond = getPointedBond();
                if (pointedBond != null) { // pointed to bond
                    // Alignment cycling applies only when neither the tool's bond nor the pointed
                    // bond is query-like, so a double query tool still replaces the bond.
                    boolean noChangeToQuery = !isQueryLikeBond(bond) && !isQueryLikeBond(pointedBond);
                    // Double bond tool on a double bond: the bond's order is left alone and only
                    // the drawn alignment of its second line is cycled.
                    if (bond.getType() == 2 && pointedBond.getType() == 2 && noChangeToQuery) {
                        // double bond tool on a double bond
                        // ALIGNMENT CHANGE
                        setManualDoubleBondAlignment(pointedBond);
                        ret = 2;
                        changed = true;
                    } else if (editor.canArrangeCrossingBond(pointedBond, 0)) {
                        BondCrossingUtil.arrangeCrossingBonds(pointedBond, mol, true);
                        ret = 2;
                        changed = true;
                    } else {
                        // A query tool swaps the pointed bond for a new QueryBond between the same
                        // atoms with the tool's query string. The flag logic below still works on
                        // the pointedBond object.
                        if (bond instanceof QueryBond) {
                            MoleculeGraph parent = pointedBond.getParent();
                            if (parent != null) {
                                parent.removeBond(pointedBond);
                                parent.add(new QueryBond(pointedBond.getAtom1(), pointedBond.getAtom2(), bond.getQuerystr()));
                            }
                        }
                        // The flag words of the tool bond and the pointed bond are split by the
                        // same masks into type, stereo, topology and stereo-care fields, so that
                        // each field can be compared and toggled on its own.
                        int flags = bond.getFlags();
                        int type = flags & 0xf;
                        int stereo = flags & 0x3f0;
                        int topo = flags & 0xc00;
                        int stereoCare = flags & 0x200;
                        int flagsOfPointed = pointedBond.getFlags();
                        int typeOfPointed = flagsOfPointed & 0xf;
                        int stereoOfPointed = flagsOfPointed & 0x3f0;
                        int stereo1OfPointed = flagsOfPointed & 0x3f0;
                        int topologyOfPointed = flagsOfPointed & 0xc00;
                        int stereoCareOfPointed = flagsOfPointed & 0x200;
                        // Stereo tool. If the stereo-care bit in the tool's flags is clear, the
                        // stereo bond is swapped or applied; if it is set, only the pointed bond's
                        // stereo-care bit is toggled.
                        if (stereo != 0) {
                            if (stereoCare == 0) {
                                // Clicking a stereo bond with a tool of the same type and stereo
                                // reverses the bond's direction rather than setting it again.
                                if (bond.getType() == pointedBond.getType()
                                        && stereoOfPointed == stereo
                                        && stereo1OfPointed != 0) {
                                    // swap existing stereo bond
                                    pointedBond.swap();
                                    bondSwapped = true;
                                } else {
                                    // toggle stereo
                                    MoleculeGraph parent = pointedBond.getParent();
                                    MolAtom a1 = pointedBond.getAtom1();
                                    MolAtom a2 = pointedBond.getAtom2();
                                    // Before applying a stereo bond, the parent's chiral atoms are
                                    // looked up so that the bond can be turned to start at a
                                    // chiral atom. Both atoms must belong to parent, because their
                                    // indexes pick entries from the returned array.
                                    boolean[] chir = Parity.chiralAtoms(parent);
                                    boolean chir1 = chir[parent.indexOf(a1)];
                                    boolean chir2 = chir[parent.indexOf(a2)];
                                    // Only the case where atom 2 is chiral and atom 1 is not calls
                                    // for a swap; if both or neither are chiral the direction is
                                    // kept.
                                    if (chir2 && !chir1) {
                                        // swap and revert bond stereo flag
                                        pointedBond.swap();
                                        bondSwapped = true;
                                    }
                                    // Bonds registered as S-group bonds keep their type and flags,
                                    // so bondTypeChanged is set only when the write actually
                                    // happens.
                                    if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                        pointedBond.setType(type);
                                        pointedBond.setFlags(flags, -1073741328);
                                        bondTypeChanged = true;
                                    }
                                }
                            } else {
                                // With stereo care, the pointed bond keeps all its own flags
                                // except that a non-single tool type replaces its type field. The
                                // care bit then flips: it is cleared if set and set if clear.
                                if (type != MolBond.SINGLE) {
                                    flagsOfPointed = (flagsOfPointed & ~0xf) | type;
                                }
                                pointedBond.setFlags((stereoCareOfPointed != 0) ? flagsOfPointed & ~stereoCare : flagsOfPointed | stereoCare);
                            }
                        } else if (topo != 0) {
                            // toggle cis/trans
                            pointedBond.setFlags((topologyOfPointed == topo ? 0 : topo), 3072);
                            if (type != MolBond.SINGLE) {
                                pointedBond.setType(type);
                                bondTypeChanged = true;
                            }
                        } else if (!bond.isBold() && !bond.isHashed()) {

                            if (stereoOfPointed != 0 || pointedBond.isBold() || pointedBond.isHashed() || type == MolBond.ANY || SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                // Single and type-6 tools drop the pointed bond's stereo-care
                                // value. Further down, that value is both written to the bond and
                                // compared with the tool's field.
                                if (type == MolBond.SINGLE || type == 6) {
                                    stereoCareOfPointed = 0;
                                }
                                // The tool's bits inside the mask are combined with the pointed
                                // bond's bits outside it, so the bold or hashed style is replaced
                                // while the rest of the pointed bond's state is kept.
                                if (pointedBond.isBold() || pointedBond.isHashed()) {
                                    int mask = -1073741313;
                                    flags = bond.getFlags() & mask;
                                    flagsOfPointed = pointedBond.getFlags() & ~mask;
                                    pointedBond.setFlags(flagsOfPointed | flags);
                                } else if (flags != flagsOfPointed && !SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                    // Writes the stereo-care value computed above into the bits
                                    // selected by 1008, which leaves the other fields as they
                                    // were.
                                    pointedBond.setFlags(stereoCareOfPointed, 1008);
                                } else if (type == MolBond.ANY) {
                                    // swap only for "any" type
                                    pointedBond.swap();
                                    bondSwapped = true;
                                }
                                if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                    pointedBond.setType(type);
                                    bondTypeChanged = true;
                                }
                            } else {
                                // Stereo bits are cleared first, then the rotor decides the new
                                // type. The rotor moves only when the tool is single and the
                                // pointed bond is single, double or triple.
                                pointedBond.setFlags(0, 1008);
                                changed = bondTypeRotor.rotate(pointedBond);
                                if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)) {
                                    // When the rotor moved, its current type is written. For
                                    // example, a single tool clicked three times on one single
                                    // bond gives double, then triple, then single again.
                                    if (changed) {
                                        pointedBond.setType(bondTypeRotor.getCurrentTypeValue());
                                    } else {
                                        // When the rotor did not move, the tool's own type is
                                        // written. The aromatic check touches only bonds that have
                                        // an atom with atomic number 7.
                                        if (type == MolBond.AROMATIC
                                                && (pointedBond.getAtom1().getAtno() == 7 || pointedBond.getAtom2().getAtno() == 7)) {
                                            pointedBond.setType(BondType.DOUBLE.ordinal());
                                        }
                                        pointedBond.setType(type);

                                    }
                                    bondTypeChanged = true;
                                }
                            }
                        } else {
                            // Bold or hashed tool: same merge of flags inside and outside the mask
                            // as above, followed by setting the tool's type.
                            int mask = -1073741313;
                            flags = bond.getFlags() & mask;
                            flagsOfPointed = pointedBond.getFlags() & ~mask;
                            pointedBond.setFlags(flagsOfPointed | flags);
                            pointedBond.setType(type);
                            bondTypeChanged = true;
                        }
                        // Any difference between the tool's fields and the pointed bond's original
                        // fields, or a swap, makes the bond's S-group be ungrouped through the
                        // editor context.
                        if (type != typeOfPointed
                                || stereo != stereoOfPointed
                                || topo != topologyOfPointed
                                || stereoCare != stereoCareOfPointed
                                || bondSwapped) {
                            SgroupUtilShadow.ungroupSgroupOf(pointedBond, editor.getContext());
                        }
                        // The change is reported, and ret becomes 2, only for bonds outside
                        // S-groups whose flags or type differed or that were swapped.
                        if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(pointedBond)
                                && (flags != flagsOfPointed || type != typeOfPointed || bondSwapped)) {
                            changed = true;
                            ret = 2;
                        }
                    }
                } else { // maybe point to an atom --> start new bond from it
                    // Both new atoms start at the pointer. beginBondDrawing moves a1 onto a
                    // pointed atom, and doBondDrawing later moves a2.
                    DPoint3 p = editor.getPointerPos();
                    MolAtom a1 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom a2 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom pointedAtom = getPointedAtom();
                    if (pointedAtom != null && pointedAtom instanceof SgroupAtom) {
                        // When starting from an S-group atom, its atomic number is put on the new
                        // first atom as a temporary object so that later steps can tell the bond
                        // began there.
                        a1.storeTemporaryObject("atomicNumberFlag", pointedAtom.getAtno());
                    }
                    // A new bond starts from empty space, or from an atom that BondDrawing allows
                    // bonds to be drawn from.
                    if (pointedAtom == null
                            || BondDrawing.isAllowedFrom(pointedAtom)) {
                        beginBondDrawing(a1, a2);
                    }
                }
            }
        } else { // finish the ongoing bond drawing
            // A second press ends the bond being drawn. The component is passed on so that any
            // attachment-point dialog has a parent window.
            if (endBondOrChainDrawing(ev.getComponent())) {
                ret = 2;
            }
        }
        // Listeners are told about type changes and swaps only; an alignment change or a crossing
        // rearrangement only marks the edit as changed.
        if (bondTypeChanged || bondSwapped) {
            fireBondChanged();
        }
        if (changed || bondTypeChanged || bondSwapped) {
            // One history entry covers all the changes made by this press.
            editor.historize(changed);
        }
        return ret;
    }

    private void setManualDoubleBondAlignment(MolBond pointedBond) {
        // The alignment is stored as a non-visible string property on the bond. A bond with no
        // property gets the centre alignment on its first click.
        Object alignment = pointedBond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString());
        if (alignment == null) {
            pointedBond.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString(),
                    DoubleBondAlignment.Value.ALIGN_CENTER.toString());
        } else {
            DoubleBondAlignment.Value[] alignments = DoubleBondAlignment.Value.values();
            // The stored name is looked up among the enum's values. Because values() is in ordinal
            // order and enums compare by ordinal, the binary search finds its position.
            int index = Arrays.binarySearch(alignments, DoubleBondAlignment.Value.valueOf((String) alignment));
            // Moves to the next alignment and wraps at the end: from the last value, (index + 1) %
            // length gives 0, back to the first.
            pointedBond.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString(),
                    alignments[(index + 1) % alignments.length].toString());
        }
    }

    private boolean isQueryLikeBond(MolBond bond) {
        return BondType.isQueryLike(bond);
    }

    /**
        Finish bond drawing or branch from the pointed atom.
    */
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        // Releasing the button ends or continues drawing only while a fragment exists; otherwise
        // the only effect is resetting the dragged flag.
        MDocument cf = editor.getCurfrag();
        editor.getPainter().getCommon().setAminoAcidMode(false);
        if (!cf.isEmpty()) {
            double dx;
            double dy;
            // The screen offset from the fragment's first atom to the pointer is read under the
            // lock. That atom's location is moved into view coordinates so that it can be compared
            // with the pointer position.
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
            // The bond is ended when nothing is pointed at, or when the pointer was dragged
            // further than the stick distance. For example, with sr = 10, dx = 6 and dy = 9, 36 +
            // 81 = 117 > 100, so the bond is placed.
            if (((editor.getPointedObject() == null) || (editor.isDragged() && dx * dx + dy * dy > sr * sr))
                && endBondOrChainDrawing(ev.getComponent())) {
                editor.setDragged(false);
                updateBondFeedback(ev.getModifiers());
                return 2;
            } else {
                PointedObject po = editor.getPointedObject();
                // A click without a drag on an atom branches from that atom instead of drawing to
                // the pointer.
                if (po != null && (po instanceof AtomPO) && !editor.isDragged()) {
                    MolAtom a = ((AtomPO) po).getAtom();
                    // The new bond branches from the atom unless the molecule is 3D and the atom
                    // has explicit but no implicit hydrogens; then the outermost explicit H is
                    // replaced instead.
                    if (editor.getMolDim() != 3 || a.getExplicitHcount() == 0 || a.getImplicitHcount() != 0) {
                        int branch = branch(a, ev.getComponent(), getType(), ev.getModifiers());
                        updateBondFeedback(ev.getModifiers());
                        return branch;
                    } else {
                        // Here the press is left as it was, and the method falls through to return
                        // 0.
                        replaceOutermostH(a);
                    }
                }
            }
        }
        editor.setDragged(false);
        return 0;
    }


    /**
     * A new carbon takes the place of the hydrogen chosen by getBestHPosition. It is placed at
     * that hydrogen's location through the editor's atom-branch piece and put into the document,
     * after which this tool is reinstalled.
     */
    private void replaceOutermostH(MolAtom a0) {
        MoleculeGraph mol = editor.getDocument().getMainMoleculeGraph();
        // The graph union is used so that distances are summed over every fragment of the document
        // and not over the main graph alone.
        mol = mol.getGraphUnion();
        MolAtom best_H = getBestHPosition(a0, mol);
        Molecule m = new Molecule(null, new MolAtom(6));
        editor.setAtomBranchPiece(m);
        editor.getAtomBranchPiece().moveTo(best_H.getLocation());
        editor.setPiece0(m, m);
        editor.setAtomBranchPiece(null);
        editor.putPiece();
        getOwner().setTool(this, false, false);
    }

    /**
     * Among the ligands of a0 with atomic number 1, returns the one whose summed squared distance
     * to the molecule is largest, so the most exposed hydrogen wins. It returns null when a0 has
     * no such ligand.
     */
    private MolAtom getBestHPosition(MolAtom a0, MoleculeGraph mol) {
        MolAtom best_H = null;
        // Starting at -1 lets the first hydrogen found win even if its distance sum is 0.
        double best_d = -1;
        for (int i = 0; i < a0.getBondCount(); ++i) {
            MolAtom a = a0.getLigand(i);
            if (a.getAtno() == 1) {
                double d = CleanUtil.sumDistanceSquare(mol, a.getLocation());
                if (d > best_d) {
                    best_H = a;
                    best_d = d;
                }
            }
        }
        return best_H;
    }

    public boolean pointerMove(int modifiers, MouseEvent ev) {
        // setPointer moves the flying bond first, so the feedback is built against the current
        // pointer position.
        setPointer(modifiers);
        updateBondFeedback(modifiers);
        return true;
    }

    /**
        Begin/continue bond drawing.
    */
    protected void setPointer(int modifiers) {
        // Bond drawing goes on only while the current fragment is a bond; any other fragment
        // leaves the pointer handling to other code.
        MDocument cf = editor.getCurfrag();
        editor.pntAB(false);
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        if (MoleculeDrawingUtil.isBond(mcf)) {
            doBondDrawing(modifiers);
        }
    }

    private void updateBondFeedback(int modifiers) {
        MolAtom pointedAtom = getPointedAtom();
        // Rebuilding the feedback on every mouse move is skipped unless the pointed atom or the
        // modifier keys have changed since the last build.
        if (pointedAtom == lastPointedAtom && modifiers == lastModifiers) {
            return;
        }
        lastPointedAtom = pointedAtom;
        lastModifiers = modifiers;
        if (pointedAtom == null) {
            bondFeedback = null;
        } else {
            // The feedback bond is built from the tool's type, the pointed atom and the modifier
            // keys, so holding a key can change the preview.
            BondFeedback bf = new BondFeedback(editor, getType(), lastPointedAtom, modifiers);
            bondFeedback = bf.getBondFeedback();
        }
    }

    /**
     * Clearing lastPointedAtom makes the next updateBondFeedback call rebuild the preview even if
     * the same atom is pointed at.
     */
    private void clearBondFeedback() {
        bondFeedback = null;
        lastPointedAtom = null;
    }

    public void checkPointedObject(PointedObject pointedObject) {
        // When the pointer leaves every object, the highlight and the cached preview are dropped,
        // so no stale feedback is painted.
        if (pointedObject == null) {
            editor.pntAB(false);
            lastPointedAtom = null;
            bondFeedback = null;
        }
    }

    /**
        Continue bond drawing while dragging.
    */
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        MDocument cf = editor.getCurfrag();
        // No hover preview is shown during a drag, since the flying bond itself shows the result.
        clearBondFeedback();
        editor.pntAB(false);
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        MolAtom pointedAtom = getPointedAtom();
        // The atom under the pointer is recorded on the fragment's second atom, which moves with
        // the pointer.
        flagAtomForDrawingBond(mcf, pointedAtom);
        // Only a plain two-atom, one-bond fragment follows the pointer here; larger fragments are
        // not redrawn by this tool.
        if (mcf.getAtomCount() == 2 && mcf.getBondCount() == 1) {
            return doBondDrawing(modifiers);
        }
        return false;
    }

    private void flagAtomForDrawingBond(MoleculeGraph mcf, MolAtom pointedAtom) {
        if (pointedAtom != null && mcf != null && mcf.getAtomCount() > 1) {
            // Puts the pointed atom's atomic number on atom index 1 as a temporary object; the
            // earlier count check makes sure that index exists.
            mcf.getAtom(1).storeTemporaryObject("atomicNumberFlag", pointedAtom.getAtno());
        }
    }

/** Handles a change of the modifier keys.
    Updates the bond feedback and, when shift is released while the first mouse button is held,
    rotates the current molecule to the nearest regular line.
    @return 1 if a repaint is needed, 0 otherwise
*/
    public int modkeyChange(int mod) {

        int result = 0;
        // A modifier change matters to the preview only while an atom is pointed at; a return
        // value of 1 asks for a repaint.
        if (lastPointedAtom != null) {
            updateBondFeedback(mod);
            result = 1;
        }
        int oldmod = editor.getModifiers();
        // Rotation happens only on the edge where shift goes from pressed to released while button
        // 1 is still down.
        if (((mod & InputEvent.SHIFT_MASK) == 0) && ((oldmod & InputEvent.SHIFT_MASK) != 0)
                && (( mod & InputEvent.BUTTON1_MASK ) != 0)) {
            editor.rotateCurrentMoleculeTo3DegreesLine();
            result = 1;
        }
        return result;
    }

    private void writeObject(ObjectOutputStream oos)
        throws IOException {
    // version
        oos.writeByte(0);
        oos.writeObject(bond);
        oos.writeDouble(origin.x);
        oos.writeDouble(origin.y);
        oos.writeDouble(origin.z);
    }
    private void readObject(ObjectInputStream ois)
    throws ClassNotFoundException, IOException {
        // version
        int version = ois.readByte();

        // Version 0 is the only one written. Higher versions are rejected, because the fields that
        // follow could be laid out differently.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }

        bond = (MolBond) ois.readObject();
        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();
        // A fresh point is built from the three doubles read from the stream.
        origin = new DPoint3(x, y, z);
    }
    /**
    Check if the atom pointed. If it pointed the atom is returned, otherwise null
    @return            the pointed atom
    */

    private MolAtom getPointedAtom() {
        // Returns null unless the editor's pointed object is an atom hit, so callers can treat
        // bonds and empty space alike.
        return ((editor.getPointedObject() instanceof AtomPO)) ? ((AtomPO) editor.getPointedObject()).getAtom() : null;
    }

    /**
    Check if the bond pointed. If it pointed the bond is returned, otherwise null
    @return            the pointed bond
    */
    private MolBond getPointedBond() {
        // Returns null unless the pointed object is a bond hit; buttonDown uses this to choose
        // between editing a bond and starting one.
        return ((editor.getPointedObject() instanceof BondPO)) ? ((BondPO) editor.getPointedObject()).getBond() : null;
    }

    /**
     *
     * @param fragment The actual fragment.
     * @return an array containing the two possible subgroups. If the fragment is not a potential subgroup, then null is returned.
     */
    public SgroupAtom[] tryAminoAcidBond(MDocument fragment) {
        // Only a one-bond, two-atom fragment whose flag word is exactly single, with no stereo or
        // other bits, can link two S-groups.
        MoleculeGraph drawnMol = fragment.getMainMoleculeGraph();
        if ((drawnMol.getAtomCount() == 2) && (drawnMol.getBondCount() == 1)) {
            MolBond drawnBond = drawnMol.getBond(0);
            if (drawnBond.getFlags() != MolBond.SINGLE) {
                return null;
            }

            MolAtom a1 = null, a2 = null;
            // Every host atom within the stick distance of a fragment end is matched to that end.
            // When several are in range, the last one in the atom array wins.
            for (MolAtom a : editor.getMol().getAtomArray()) {

                if (a.getLocation().distance2D(drawnBond.getAtom1().getLocation()) < editor.getStickdst()) {
                    a1 = a;
                }

                if (a.getLocation().distance2D(drawnBond.getAtom2().getLocation()) < editor.getStickdst()) {
                    a2 = a;
                }
            }

            // A result is returned only when both ends land on S-group atoms; otherwise null makes
            // the caller do an ordinary join.
            if ((a1 instanceof SgroupAtom) && (a2 instanceof SgroupAtom)) {
                return new SgroupAtom[]{(SgroupAtom) a1, (SgroupAtom) a2};
            }
        }
        return null;
    }

    /**
     *
     * @param a1 The first atom.
     * @param a2 The second atom.
     */
    public void handleAminoAcidBond(SgroupAtom a1, SgroupAtom a2, Component dialogParent) {
        // The From attachment point is chosen first. The To choice is asked for only if the first
        // was not cancelled, since a cancelled dialog gives -1.
        int order1 = getSelectedAttachOrder(a1, "From", dialogParent);
        if (order1 > 0) {
            int order2 = getSelectedAttachOrder(a2, "To", dialogParent);
            if (order1 > 0 && order2 > 0) {
                MolAtom atom1 = a1.getSgroup().getAttachmentPoint(order1).getAtom();
                MolAtom atom2 = a2.getSgroup().getAttachmentPoint(order2).getAtom();
                // The new bond links the two attachment atoms inside the S-groups, passed together
                // with the S-group atoms, and is added to a1's parent molecule.
                SuperatomSgroupUtil.addBondToSgroupAtoms((Molecule) a1.getParent(), a1, a2, atom1, atom2);
            }
        }
    }

    private int getSelectedAttachOrder(MolAtom atom, String titlePostfix, Component dialogParent) {
        // A dialog opens only when the S-group calls for a choice. Its title gets the From or To
        // suffix and the S-group's subscript, so the user can tell the two dialogs apart.
        if (AttachmentPointChooserDialog.isAttachmentPointChoiceNeeded(atom)) {
            AttachmentPointChooserDialog ad = new AttachmentPointChooserDialog(
                    dialogParent == null ? null : SwingUtilities.getWindowAncestor(dialogParent),
                    ((SgroupAtom) atom).getSgroup(),
                    new DefaultAminoAcidViewCreator());
            ad.setTitle(ad.getTitle() + " " + titlePostfix + " ("
                    + ((SgroupAtom) atom).getSgroup().getSubscript() + ")");
            ad.open();
            AttachmentPointChooserResponse apcr = ad.getUserResponse();
            if (apcr.isApproved()) {
                return apcr.getSelectedAttachPointOrder();
            } else {
                return -1;
            }

        } else {
            // Without a dialog, the first free attachment point order is used.
            return ((SgroupAtom) atom).getSgroup().getFreeAttachmentPointOrders().get(0);
        }
    }

    void beginBondDrawing(MolAtom a1, MolAtom a2) {
        beginBondDrawing(a1, a2, null);
    }

    void beginBondDrawing(MoleculeGraph bondMol) {
        beginBondDrawing(bondMol.getAtom(0), bondMol.getAtom(1), bondMol);
    }

    private void beginBondDrawing(MolAtom a1, MolAtom a2, MoleculeGraph bondMolecule) {

        // bondMolecule may be null; in that case a new two-atom molecule is built from the piece's
        // first bond.
        MoleculeGraph bondMol = bondMolecule;
        // A piece without bonds cannot set the bond type, so drawing does not start.
        if (editor.getPiece().getBondCount() < 1) {
            return;
        }
        Molecule mol = getMol();
        MolBond pieceBond = editor.getPiece().getBond(0);
        // An end atom with atomic number 0 is treated as carbon, atomic number 6, when the desired
        // length is worked out.
        int atno2 = a2.getAtno();
        if (atno2 == 0) {
            atno2 = 6;
        }

        PointedObject po = editor.getPointedObject();
        // Starting on an atom snaps the first end onto it and bases the bond length on that atom's
        // element; from empty space a carbon start is assumed.
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO) po).getAtom();
            a1.setLocation(a.getLocation());
            thisBondlen = MolBond.desiredLength(a.getAtno(), atno2, pieceBond.getType(), mol.getDim());
        } else {
            thisBondlen = MolBond.desiredLength(6, atno2, pieceBond.getType(), mol.getDim());
        }

        if (bondMol == null) {
            bondMol = createMolFromBond(pieceBond, a1, a2);
        }

        // The current fragment and the flying copy are separate molecules. endBondOrChainDrawing
        // may switch to the flying copy when the fragment's join points don't fit.
        editor.setCurfrag(new MDocument(bondMol));
        editor.setFlyingBondMol(bondMol.clone());
        // The mode flag is set before the first drawing step so that the editor treats the next
        // events as bond drawing.
        editor.bondDrawMode = true;
        doBondDrawing(0);
    }

/** Bond placement while dragging the mouse. The once begun bond should follow the mouse pointer.
    The bond direction snaps to multiples of 7.5 degrees unless shift is pressed.
    @param mod the states of modifiers
    @return true if the bond should be relocated after the mouse pointer
*/
    boolean doBondDrawing(int mod) {
        // Needs both end atoms, because atom index 1 is the end that follows the pointer.
        if (editor.getCurfrag().getMainMoleculeGraph().getAtomCount() < 2) {
            return false;
        }
        MolAtom secondAtom = editor.getCurfrag().getMainMoleculeGraph().getAtom(1);
        // The fragment's second atom follows the raw pointer, while the flying copy is regularised
        // below to the snapped direction and length.
        secondAtom.setLocation(editor.getPointerPos());
        MolAtom firstAtom = editor.getFlyingBondMol().getAtom(0);
        DPoint3 secondAtomLocation = secondAtom.getLocation();
        DPoint3 firstAtomLocation = firstAtom.getLocation();
        if (firstAtom.isPseudo() ) {
            secondAtom.setAliasstr(firstAtom.getAliasstr());
        }

        MolPainterTransformations transformations = editor.getPainter().getTransformations();
        CTransform3D trot = transformations.getViewTransform();
        // Both locations are put into screen space, so the direction is measured as the user sees
        // it on screen.
        trot.transform(secondAtomLocation); // screen location of pointer
        trot.transform(firstAtomLocation); // screen location of first point
        double bondVectorX = secondAtomLocation.x - firstAtomLocation.x;
        double bondVectorY = secondAtomLocation.y - firstAtomLocation.y;
        // A zero vector has no atan2 direction, so 0 is used, which points along the x axis.
        double bondVectorDirection = (bondVectorX == 0 && bondVectorY == 0) ? 0 : Math.atan2(bondVectorY, bondVectorX);
        double l = thisBondlen;
        if ((mod & InputEvent.SHIFT_MASK) != 0) {
            MoleculeRelatedUtilities.regularize(firstAtom, editor.getFlyingBondMol().getAtom(1), l, bondVectorDirection, transformations);
        } else {
            // Without shift the angle snaps to multiples of π/24, which is 7.5°. For example, 0.5
            // rad / 0.1309 = 3.82, which rounds to 4 and gives 30°.
            double step = Math.PI / 24;
            double relAngle = Math.round(bondVectorDirection / step) * step;
            MoleculeRelatedUtilities.regularize(firstAtom, editor.getFlyingBondMol().getAtom(1), l, relAngle, transformations);
        }
        // Returns whether the pointer actually moved, which callers use to tell whether a repaint
        // is needed.
        return editor.getInputState().isPointerMoved();
    }

/** Actions for the pressed or released mousebutton at the end of bond drawing
*/

    public  boolean endBondOrChainDrawing(Component dialogParent ) {
        boolean changed = false;
        double stickRange = editor.getStickdst();
        double mergeRange = editor.getMergedst();
        Molecule mol = editor.getMol();

        // The whole join runs under the host molecule's lock; historizing and clearing the drawing
        // state follow after the lock is released.
        synchronized (mol.getLock()) {
        MoleculeGraph fragmentGraph = editor.getCurfrag().getMainMoleculeGraph();

        MolAtom[] atoms = null;
        CTransform3D trot = editor.getPainter().getTransformations().getViewTransform();

        // Chain fragments with more than two atoms may hold atoms that overlap within the merge
        // distance, so both copies are merged before the join points are computed.
        if ((this instanceof ChainSM) && (fragmentGraph.getAtomCount() > 2)) {
            removeDuplicatedAtomsAndBondsInMol(fragmentGraph , mergeRange);
            removeDuplicatedAtomsAndBondsInMol(editor.getFlyingBondMol() , mergeRange);
        }
        // Two joins are prepared with the same distances and view transform, one for the fragment
        // and one for the flying copy, so either can be used below.
        MolJoin joinForFragment = MolJoin.builder()
                .setHostMolecule(mol)
                .setGuestMolecule(fragmentGraph)
                .setStickDistance(stickRange)
                .setMergeDistance(mergeRange)
                .setRotationCenter(editor.getJointAtom())
                .setViewTranformation(trot)
                .setOptions(0)
                .createMolJoin();
        MolJoin joinForFlyingBondMol = MolJoin.builder()
                .setHostMolecule(mol)
                .setGuestMolecule(editor.getFlyingBondMol())
                .setStickDistance(stickRange)
                .setMergeDistance(mergeRange)
                .setRotationCenter(editor.getJointAtom())
                .setViewTranformation(trot)
                .setOptions(0)
                .createMolJoin();

        List<MolAtom> primaryOfFragment = joinForFragment.getPrimaryJoinPoints(new JoinPointFilter[0]);
        List<MolAtom> primaryOfFlyingBondMol = joinForFlyingBondMol.getPrimaryJoinPoints(new JoinPointFilter[0]);

        atoms = fragmentGraph.getAtomArray();
        MolAtom a1 = atoms[0], a2 = atoms[1];

        // The flying copy is used when the fragment has no join points, or when its single pair of
        // join points ends at the fragment's own first atom.
        if (primaryOfFragment == null || (primaryOfFragment.size() == 2 && primaryOfFragment.get(1) == a1)) {
            editor.setCurfrag(new MDocument(editor.getFlyingBondMol()));
            fragmentGraph = editor.getFlyingBondMol();
            joinForFragment = joinForFlyingBondMol;
            primaryOfFragment = primaryOfFlyingBondMol;
        }

        atoms = fragmentGraph.getAtomArray();

        // Any atom of the flying copy that has atomic number 138 and no attachment point order
        // gets a new order before the join.
        checkRgroupAttachmentpoints(mol);

        // A third join point that bonds may not be drawn from cancels the drawing, and false is
        // returned.
        if (primaryOfFragment != null && primaryOfFragment.size() > 2 && !BondDrawing.isAllowedFrom(primaryOfFragment.get(2))) {
            return false;
        }

        if (fragmentGraph.getBondCount() < 1) {
            return false;
        }
        MolBond b = fragmentGraph.getBond(0);
        a1 = b.getAtom1();
        a2 = b.getAtom2();
        DPoint3 pa1 = a1.getLocation();
        DPoint3 pa2 = a2.getLocation();
        trot.transform(pa1);
        trot.transform(pa2);
        // The drawn length and the pointer's distance from the first atom are both taken in screen
        // space, so they compare directly with the stick distance.
        double lscr = pa1.distance(pa2);
        double drsq1 = Math.pow(pa1.distance2D(editor.getInputState().getPointerLocation()), 2);
        // Join points come in pairs, so their count divided by two is the number of connections.
        // The odd entries are compared with the fragment's own atoms.
        int connections = primaryOfFragment != null ? primaryOfFragment.size() / 2 : 0;
        boolean a2isjoin = connections != 0 && primaryOfFragment != null && (
                primaryOfFragment.get(1) == a2 || (connections == 2 && primaryOfFragment.get(3) == a2));
        // With no connections, ends that still have atomic number 0 become carbon.
        if (connections == 0) {
            if (a1.getAtno() == 0) {
                a1.setAtno(6);
            }
            if (a2.getAtno() == 0) {
                a2.setAtno(6);
                PointedObject po = editor.getPointedObject();
                // A click that ends near the first atom, away from any atom, places a2 at a fixed
                // 30° offset. For example, with lscr = 40 px, x drops by 40 × (1 − cos 30°) ≈ 5.36
                // and y grows by 20.
                if (drsq1 < (stickRange * stickRange)
                        && (po == null || !(po instanceof AtomPO))
                        && ((!(this instanceof ChainSM)) || fragmentGraph.getAtomCount() <= 2)) {
                    pa2.x -= (lscr - Math.cos(Math.PI / 6) * lscr);
                    pa2.y += Math.sin(Math.PI / 6) * lscr;
                    // The offset is worked out in screen space and then mapped back to model
                    // coordinates before a2 is moved.
                    editor.getPainter().getTransformations().getInvViewTransform().transform(pa2);
                    a2.setLocation(pa2);
                }
            }
        } else {
            // a1 becomes carbon only if neither pair of join points ends at it; an atom that will
            // merge into a host atom keeps 0.
            if (primaryOfFragment != null && primaryOfFragment.get(1) != a1
        && (connections == 1 || primaryOfFragment.get(3) != a1)
        && a1.getAtno() == 0) {
                a1.setAtno(6);
            }
            if (!a2isjoin && a2.getAtno() == 0) {
                a2.setAtno(6);
            }
        }
        // remove 0's'
        if (atoms.length > 2) {
            for (int i = 1; i < atoms.length; ++i) {
                if (atoms[i].getAtno() == 0) {
                    atoms[i].setAtno(6);
                }
            }
        }

        // do the merge:
        if (lscr > stickRange) {

            SgroupAtom[] sgaEndpoints = null;

            // A single bond between two S-groups goes through the attachment-point dialogs and not
            // through a MolJoin.
            sgaEndpoints = tryAminoAcidBond(editor.getCurfrag());
            if (sgaEndpoints != null) {
                handleAminoAcidBond(sgaEndpoints[0], sgaEndpoints[1], dialogParent);
            } else {
                // If the editor's join returns a document, that document becomes the current
                // fragment.
                MDocument scf = editor.join(joinForFragment, editor.getCurfrag(), 0);
                if (scf != null) {
                    editor.setCurfrag(scf);
                }
            }
            RxnActions.restoreNonReactionIfPossible(editor.getContext());
            // Local aromatic checking is switched off for the fragment before each atom still in a
            // molecule has its valence checked.
            if (fragmentGraph.isValenceCheckEnabled()) {
                ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                builder.setLocalAromaticChecking(false);
                fragmentGraph.setValenceCheckOptions(builder.build());
            }
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i].getParent() != null) {
                    atoms[i].valenceCheck();
                }
            }
            // A first end that does not merge takes the z coordinate of a merging second end when
            // its own z is 0.
            if (!joinForFragment.isJoin(a1) && a1.getZ() == 0 && joinForFragment.isJoin(a2) ) {
                a1.setZ(a2.getZ());
            }
            if (primaryOfFragment != null) {
                for (int i =0; i < primaryOfFragment.size(); i++) {
                    MolAtom a = primaryOfFragment.get(i);
                    // Host atoms that take part in the join, apart from the bond's ends and the
                    // fragment's own atoms, lose their implicit hydrogens and then have their
                    // valence checked again.
                    if (a != a1 && a != a2 && a.getParent() != null && a.getParent() != fragmentGraph) {
                        a.setImplicitHcount(0);
                        ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                        builder.setLocalAromaticChecking(false);
                        a.getParent().setValenceCheckOptions(builder.build());
                        a.valenceCheck();
                    }
                }
            }
            // After the join, S-groups left ungrouped are removed and any reaction is fixed up,
            // before the change is reported.
            SgroupUtilShadow.removeUngroupedSgroups(editor.getContext());
            fixReaction();
            changed = true;
        }
    }
        // A 2D molecule edited while the 3D transform is on is promoted to 3D.
        if (mol.getDim() < 3 && editor.isTransform3D()) {
            mol.setDim(3);
        }
        if (changed) {
            editor.historize(changed);
        }
        // Drawing state is reset whatever the outcome, so the next press starts with no fragment.
        editor.pntAB(false);
        editor.clearCurfrag();
        editor.setCurfragJoin(null);
        editor.setPntbond(null);
        editor.bondDrawMode = false;
        // A pending atom-branch piece is moved to the pointer and becomes the editor's piece, then
        // the slot is cleared.
        if (editor.getAtomBranchPiece() != null) {
            editor.getAtomBranchPiece().moveTo(editor.getPointerPos());
            editor.setPiece0(editor.getAtomBranchPiece(), null);
            editor.setAtomBranchPiece(null);
        }

        return changed;
    }

    private void fixReaction() {
        MolPainter painter = editor.getPainter();
        MolPainterCommon common = painter.getCommon();
        boolean automaticReactionEnabled = common.isAutomaticReactionEnabled();
        boolean reactionSupported = editor.isReactionSupported();
        // Automatic reaction handling is passed on only when the editor supports reactions and the
        // painter has it enabled.
        boolean automaticReactionIsSupportedAndEnabled =
                reactionSupported && automaticReactionEnabled;
        RxnMolecule reactionMolecule = RxnMolecule.getReaction(editor.getMol());
        boolean reactionMoleculeIsPresent = reactionMolecule != null;
        // Nothing is done when the molecule is not a reaction.
        if (reactionMoleculeIsPresent) {
            ReactionEditUtils.fixReaction(reactionMolecule, automaticReactionIsSupportedAndEnabled, editor);
        }
    }

    /**
     * Merges atoms lying within mr of each other in 2D. Each close atom is removed, and its bonds
     * are rebuilt onto the kept atom unless the kept atom already has a neighbour within mr of
     * that bond's other end.
     */
    private void removeDuplicatedAtomsAndBondsInMol(MoleculeGraph mcf  , double mr) {
        MolAtom[] atoms = mcf.getAtomArray();
        // atomlist collects the removed atoms, so a removed atom is never used as the kept atom
        // later in the outer loop.
        List<MolAtom> atomlist = new ArrayList<MolAtom>();
        for (MolAtom atom : atoms) {
            if (!atomlist.contains(atom)) {
                // The atom array is read again for each kept atom, so atoms removed in earlier
                // passes are not looked at again.
                MolAtom[] ratoms = mcf.getAtomArray();
                for (MolAtom a : ratoms) {
                    if (a != atom && a.getLocation().distance2D(atom.getLocation()) < mr) {
                        int bcount = a.getBondCount();
                        // The bonds are copied out before removeAtom so that they can still be
                        // walked once the atom is gone.
                        List<MolBond> bondlista = new ArrayList<MolBond>();
                        for (int i = 0; i < bcount; i++) {
                            bondlista.add(a.getBond(i));
                        }
                        mcf.removeAtom(a);
                        List<MolBond> bondlistatom = new ArrayList<MolBond>();
                        int bn = atom.getBondCount();
                        for (int i = 0; i < bn; i++) {
                            bondlistatom.add(atom.getBond(i));
                        }
                        for (MolBond bond : bondlista) {
                            MolAtom othera = bond.getOtherAtom(a);
                            boolean addbond = true;
                            for (MolBond b : bondlistatom) {
                                MolAtom otheratom = b.getOtherAtom(atom);
                                // Skips rebuilding a bond whose other end lies within mr of an
                                // existing neighbour, so no near-duplicate parallel bond is made.
                                if (otheratom != othera && otheratom.getLocation().distance2D(othera.getLocation()) < mr) {
                                    addbond = false;
                                }
                            }
                            if (addbond) {
                                MolBond b = new MolBond(othera, atom);
                                mcf.add(b);
                            }
                        }
                        atomlist.add(a);
                    }
                }
            }
        }
    }

    private void checkRgroupAttachmentpoints(MoleculeGraph molecule) {
        if (editor.getFlyingBondMol() == null) {
            return;
        }
        // New orders continue after the molecule's highest one. For example, with a maximum of 2,
        // two unnumbered atoms get 3 and 4.
        int order = molecule.getMaxRgroupAttachmentPointOrder();
        MolAtom[] atoms = editor.getFlyingBondMol().getAtomArray();
        for (MolAtom atom : atoms) {
            if (atom.getAtno() == 138 && atom.getRgroupAttachmentPointOrder() == -1) {
                atom.setRgroupAttachmentPointOrder(order + 1);
                order++;
            }
        }
    }

    @Override
    public MolBond getBondFeedback() {
        return bondFeedback;
    }

    /**
     * Cycles the type of one pointed bond on repeated clicks with the single tool: single, then
     * double, then triple, then single again. Clicking a different bond starts the cycle from that
     * bond's own type.
     */
    private class BondTypeRotor {

        private BondType currentType;
        private MolBond rotatingBond;

        BondTypeRotor() {
            reset();
        }

        boolean rotate(MolBond bond) {
            // rotation perform only on change from default
            if (getType(BondSM.this.bond) != BondType.SINGLE) {
                return false;
            }
            BondType incomingType = getType(bond);
            // Bonds of other types, such as aromatic or query-like, are never cycled.
            if (!isRotatingType(incomingType)) {
                return false;
            }
            if (!isInProgress(bond)) {
                // A new bond starts from its current type. For example, double moves to triple on
                // the first click.
                reset(getType(bond), bond);
            }
            BondType prev = currentType;
            currentType = getNext();
            // getNext always gives a different type, so once this line is reached the result is
            // true; false comes only from the early exits.
            return prev != currentType;
        }

        private boolean isInProgress(MolBond bond) {
            return bond == rotatingBond;
        }

        private void reset(BondType type, MolBond bond) {
            currentType = type;
            rotatingBond = bond;
        }

        private void reset() {
            // The initial state is single with no bond, so the first bond clicked always resets
            // the cycle.
            reset(BondType.SINGLE, null);
        }

        private boolean isRotatingType(BondType type) {
            switch (type) {
                case SINGLE:
                case DOUBLE:
                case TRIPLE:
                    return true;
                default:
                    return false;
            }
        }

        private BondType getType(MolBond bond) {
            return BondType.getType(bond);
        }

        int getCurrentTypeValue() {
            return currentType.getValue();
        }

        private BondType getNext() {
            // Triple, and any unexpected type, wrap back to single.
            switch (currentType) {
                case SINGLE:
                    return BondType.DOUBLE;
                case DOUBLE:
                    return BondType.TRIPLE;
                default:
                    return BondType.SINGLE;
            }
        }
    }
}
