package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.tool.pointer.Pointer;
import beldetia.marvin.sketch.tool.pointer.PointerHandle;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.List;

/**
 * Base tool that keeps the editor context only while the tool is active, plus the shared drag,
 * rotate and sprout state, which is stored without any checks.
 */
public abstract class AbstractTool implements EditorTool {
	private EditorContext context = null;
	private Pointer pointer;
	
	private boolean enabled = true;

    public AbstractTool() {
		pointer = new PointerHandle();
	}

	void setPointerHandle(Pointer pointer) {
		this.pointer = pointer;
	}

	/**
	 * The context is stored before the listeners are added, so pointer callbacks can already see
	 * it.
	 */
	@Override
	public void activate(ToolOwner owner, EditorContext context) {
        this.context = context;
        pointer.addListeners(owner);
    }

	@Override
	public void deactivate(ToolOwner owner) {
		// After deactivation the context is null, so getPointedObject throws until the tool is
		// activated again.
		pointer.removeListeners(owner);
		context = null;
    }

	@Override
	public PointedObject getPointedObject(MolPainterTransformations transformations) {
		return pointer.getPointedObject(context.getDocument(), transformations, 
			context.getStickDistance(), getHitTargetCollectors());
	}

	protected abstract TargetCollector[] getHitTargetCollectors();

	@Override
	public void updatePointerLocation(int x, int y) {
		pointer.setPointerLocation(x, y);
	}

    @Override
	public void enable() {
		enabled = true;
	}

	@Override
	public void disable() {
		enabled = false;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

    /** The whole fragment which is being rotated resp. moved */
    private MDocument shadowedFragment = null;
    /** The current whole fragment which fragment the mouse pointer is on */ 
    private MDocument currentFragment = null;
    /** The previous whole fragment which fragment is being sprouted */
    private Molecule sproutedFragment = null;
    /** The joint atom of moved or expanded fragments */
    private MolAtom jointAtom = null;
    /** The moved atom or bond */
    private Molecule piece = null;
    /** The move mode which specifies the moved object */
    private int moveMode = 0;
    /** The container of the pasted molecule pieces which fly around the mouse pointer */
    private Molecule atomBranchPiece = null;
    /** True if the pieceMol can be rotated inside the boundingRectangle */
    private boolean isCurrentFragmentRotationEnabled = false;
    /** True if the pieceMol can be translated inside the boundingRectangle */
    private boolean isCurentFragmentTranslationEnabled = false;
    /** The center of the rotation */
    private DPoint3 rotationCenter = null;
    /** A point on the rotation axis */
    private DPoint3 rotationAxisPoint;
    /** The max distance of an atom's coordinate from the rotation center */
    private double currentFragmentRadius;
    /** The angle of rotation along the z axis */
    private double rotateZPhi;
    /** The x coordinate of the (onscreen) drag vector */
    private double rotate3DPhiX;
    /** The y coordinate of the (onscreen) drag vector */
    private double rotate3DPhiY;
    /** The angle phi */
    private double rotationAngleIn3D;
    /** The direction of the 3D rotation */
    private int rotationDirectionIn3D;
    /** BEGIN EXPLODE METHOD GROUP */
    /** The Sgroups under the mouse pointer to explode */
    private List<Sgroup> pointedSgroups;
    /** Paints only the sprouted fragment when set to true */
    private boolean paintOnlyTheSproutedFragment;
    /** The bond molecule which is attached to the current (minimal)fragment under the flying circle*/
    private MoleculeGraph flyingBondMol;

    @Override
	public void setPointedSgroups(List<Sgroup> groups) {
        pointedSgroups = groups;
    }

    @Override
	public List<Sgroup> getPointedSgroups() {
        return pointedSgroups;
    }
    
    @Override
	public MDocument getShadowedFragment() {
        // An empty document is reported as null, so callers only need a null check.
        return (shadowedFragment != null && !shadowedFragment.isEmpty()) ? 
        		shadowedFragment : null;
    }

    @Override
	public void setShadowedFragment(MDocument fragment) {
        shadowedFragment = fragment;
    }

    @Override
	public void setPaintOnlyTheSproutedFragment(boolean onlyTheSprouted) {
        paintOnlyTheSproutedFragment = onlyTheSprouted;
    }

    @Override
	public boolean isPaintOnlyTheSproutedFragment() {
        return paintOnlyTheSproutedFragment;
    }

    @Override
	public Molecule getSproutedFragment() {
        return sproutedFragment;
    }

    @Override
	public void setSproutedFragment(Molecule fragment) {
        sproutedFragment = fragment;
    }

    @Override
	public void setFlyingBondMol(MoleculeGraph bondMol) {
        flyingBondMol = bondMol;
    }

    @Override
	public MoleculeGraph getFlyingBondMol() {
        return flyingBondMol;
    }
    /** END EXPLODE METHOD GROUP */

    @Override
	public MolAtom getJointAtom() {
        return jointAtom;
    }

    @Override
	public void setJointAtom(MolAtom atom) {
        jointAtom = atom;
    }
    
    @Override
	public void setCurrentFragment(MDocument frag) {
    	currentFragment = frag;
    }

    @Override
	public MDocument getCurrentFragment() {
    	return currentFragment;
    }
    
    @Override
	public void setPiece(Molecule pieceMol) {
        piece = pieceMol;
    }

    @Override
	public Molecule getPiece() {
        return piece;
    }

    @Override
	public void setMoveMode(int mode) {
        moveMode = mode;
    }

    @Override
	public int getMoveMode() {
        return moveMode;
    }
    
    @Override
	public boolean isAtomBranchPieceSet() {
        return atomBranchPiece != null;
    }

    @Override
	public void setAtomBranchPiece(Molecule mol) {
        atomBranchPiece = mol;
    }

    @Override
	public void setCurrentFragmentRotationEnabled(boolean isEnabled) {
        isCurrentFragmentRotationEnabled = isEnabled;
    }

    @Override
	public boolean isCurrentFragmentRotationEnabled() {
        return isCurrentFragmentRotationEnabled;
    }

    @Override
	public void setCurrentFragmentTranslationEnabled(boolean isEnabled) {
        isCurentFragmentTranslationEnabled = isEnabled;
    }

    @Override
	public boolean isCurrentFragmentTranslationEnabled() {
        return isCurentFragmentTranslationEnabled;
    }

    @Override
	public void setRotationCenter(DPoint3 p) {
        rotationCenter = p;
    }

    @Override
	public DPoint3 getRotationCenter() {
        return rotationCenter;
    }

    @Override
	public void setRotationAxisPoint(DPoint3 p) {
        rotationAxisPoint = p;
    }

    @Override
	public DPoint3 getRotationAxisPoint() {
        return rotationAxisPoint;
    }

    @Override
	public void setCurrentFragmentRadius(double radius) {
        currentFragmentRadius = radius;
    }

    @Override
	public double getCurrentFragmentRadius() {
        return currentFragmentRadius;
    }

    @Override
	public double getRotateZPhi() {
        return rotateZPhi;
    }

    @Override
	public void setRotateZPhi(double phi) {
        rotateZPhi = phi;
    }

    @Override
	public void setRotate3DPhiVector(double x, double y) {
        rotate3DPhiX = x;
        rotate3DPhiY = y;
    }

    @Override
	public double getRotate3DPhiVectorX() {
        return rotate3DPhiX;
    }

    @Override
	public double getRotate3DPhiVectorY() {
        return rotate3DPhiY;
    }

    @Override
	public void set3DRotationAngle(double angle) {
        rotationAngleIn3D = angle;
    }

    @Override
	public double get3DRotationAngle() {
        return rotationAngleIn3D;
    }

    @Override
	public void set3DRotationDirection(int dir) {
        rotationDirectionIn3D = dir;
    }

    @Override
	public int get3DRotationDirection() {
        return rotationDirectionIn3D;
    }
}
