/*
 * Holds the atom, view transform, charge sign shape and atom label area that the charge position
 * calculator reads, and derives the transformed atom location, the label's larger side and the
 * scale from them.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge;

import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class ChargeContext implements PositionCalculatorContext {
    private LabelingSubject atom;
    private CTransform3D transform;
    private Area chargeSign;
    private Area atomLabelArea;

    public ChargeContext(LabelingSubject atom, CTransform3D transform, Area chargeSign, Area atomLabelArea) {
        this.transform = transform;
        this.atom = atom;
        this.chargeSign = chargeSign;
        this.atomLabelArea = atomLabelArea;
    }

    /**
     * Passes the point returned by getLocation through the transform and returns that point.
     */
    public DPoint3 getTransformedAtomLocation() {
        DPoint3 loc = getAtom().getLocation();
        transform.transform(loc);
        return loc;
    }

    public Area getAtomLabelArea() {
        return atomLabelArea;
    }

    public Area getChargeSignArea() {
        return chargeSign;
    }

    public boolean hasCharge() {
        return getAtom().hasCharge();
    }

    public LabelingSubject getAtom() {
        return atom;
    }

    public CTransform3D getTransform() {
        return transform;
    }

    /**
     * Larger side of the label area's bounds, e.g. 12 by 8 gives 12.
     */
    public double getAtomAreaMaxBound() {
        Rectangle2D r = atomLabelArea.getBounds2D();
        return r.getWidth() > r.getHeight() ? r.getWidth() : r.getHeight();
    }

    /**
     * Replaces only the atom; the areas and transform from construction stay as they are.
     */
    public void setAtom(LabelingSubject atom) {
        this.atom = atom;
    }

    /**
     * The same transform serves as view transform and as the source of the scale.
     */
    @Override
    public CTransform3D getViewTransform() {
        return transform;
    }

    @Override
    public double getScale() {
        return transform.getScale();
    }
}
