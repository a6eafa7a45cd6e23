/*
 * Declares the contract for sketcher editing tools. The owner activates and deactivates a tool and
 * feeds it mouse press, release, move, drag and modifier-key events. It asks which kinds of
 * objects the tool can point to, and lets it paint temporary objects over the structure. Press,
 * release and modifier handlers return one of the MOV_ constants to say which move mode follows,
 * while move and drag handlers return a boolean. Most other members hold shared drag state: the
 * current, sprouted and shadowed fragments, the joint atom, and the rotation centre, axis, angles
 * and radius used while a fragment moves.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.List;

public interface EditorTool {
    /**
     * Move-mode codes returned by buttonDown, buttonUp and modkeyChange and passed to setMoveMode;
     * MOV_NONE is 0, so a handler that returns an untouched int of 0 reports no move.
     */
    public static final int MOV_NONE = 0;
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;

    public void activate(ToolOwner toolowner, EditorContext ec);

    public void deactivate(ToolOwner toolowner);

    public PointedObject getPointedObject(MolPainterTransformations trans);

    public void updatePointerLocation(int px, int py);

    public void disable();

    public void enable();

    public boolean isEnabled();

    public void setPointedSgroups(List<Sgroup> v);

    public List<Sgroup> getPointedSgroups();

    public MDocument getShadowedFragment();

    public void setShadowedFragment(MDocument pieceDoc);

    public void setPaintOnlyTheSproutedFragment(boolean chk);

    public boolean isPaintOnlyTheSproutedFragment();

    public Molecule getSproutedFragment();

    public void setSproutedFragment(Molecule m);

    public void setFlyingBondMol(MoleculeGraph m);

    public MoleculeGraph getFlyingBondMol();

    public void setJointAtom(MolAtom a);

    public MolAtom getJointAtom();

    public MDocument getCurrentFragment();

    public void setCurrentFragment(MDocument curfrag);

    public void setPiece(Molecule m);

    public Molecule getPiece();

    public void setMoveMode(int mode);

    public int getMoveMode();

    public boolean isAtomBranchPieceSet();

    public void setAtomBranchPiece(Molecule pie);

    public void setCurrentFragmentRotationEnabled(boolean flag);

    public boolean isCurrentFragmentRotationEnabled();

    public void setCurrentFragmentTranslationEnabled(boolean flag);

    public boolean isCurrentFragmentTranslationEnabled();

    public void setRotationCenter(DPoint3 p);

    public DPoint3 getRotationCenter();

    public void setRotationAxisPoint(DPoint3 p);

    public DPoint3 getRotationAxisPoint();

    public void setCurrentFragmentRadius(double r);

    public double getCurrentFragmentRadius();

    public void setRotateZPhi(double a);

    public double getRotateZPhi();

    public void setRotate3DPhiVector(double x, double y);

    public double getRotate3DPhiVectorX();

    public double getRotate3DPhiVectorY();

    public void set3DRotationAngle(double a);

    public double get3DRotationAngle();

    public void set3DRotationDirection(int dir);

    public int get3DRotationDirection();

    public void reset();

    public void release();

    public void setNotifiy();

    public Molecule getMol();

    public ToolOwner getOwner();

    /**
     * Implementations shown here compare the class plus the identity of what they hold, such as
     * the same MObject instance or the same dialog handler; one returns false for every argument
     * and another accepts only the same instance.
     */
    public boolean containedObjectEquals(EditorTool tool);

    /**
     * The two button handlers take their boolean and modifier arguments in opposite orders;
     * implementations name the boolean of buttonDown dblClick and the boolean of buttonUp doHist.
     */
    public int buttonDown(boolean ctrl, int modifiers, MouseEvent e);

    public int buttonUp(int modifiers, boolean ctrl, MouseEvent e);

    public boolean pointerMove(int modifiers, MouseEvent e);

    public boolean pointerDrag(int modifiers, MouseEvent e);

    public int modkeyChange(int modifiers);

    public boolean isSelectHelperSelecting();

    public boolean isClipboardEnabled();

    /**
     * These flags tell hit detection which object kinds the tool accepts; implementations here
     * override the ones they handle to return true.
     */
    public boolean canPointToAtom();

    public boolean canPointToAtomPair();

    public boolean canPointToBond();

    public boolean canPointToMMidPoint();

    public boolean canPointToMObject();

    public boolean canPointToSgroup();

    public boolean detectMObjectHit(double x, double y);

    public MolAtom[][] getPointableAtomPairs(Molecule m);

    public MolAtom[] getPointableAtoms(Molecule m);

    public MolBond[] getPointableBonds(Molecule m);

    public MObject getPointedMObject();

    public MObject getPointedMObjectParent();

    public double getPointedAtomPairMinDstRatio();

    public double[] getAtomPairLocationWeights();

    public boolean isFloatingObjectPainted();

    public void prepareMolPaint();

    public boolean isCurrentJoinHighlighted();

    public boolean isTemporaryObjectPaintingNeeded();

    public void paintTemporaryObject(Graphics2D g);

    public void paintScaleFactor(Graphics2D g, DPoint3 p);

    public void paintTemps1(Graphics2D g);

    boolean isRubber();

    boolean isSelector();
}
