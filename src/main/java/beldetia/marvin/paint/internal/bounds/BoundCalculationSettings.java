/*
 * Holds seven boolean options for bound calculation, with getters, setters and a clone that yields
 * an independent copy. calcRlogic and calcSelectionDotsOnCarbons default to true, and all the
 * others default to false.
 */
package beldetia.marvin.paint.internal.bounds;

import java.io.Serializable;

public class BoundCalculationSettings implements Serializable, Cloneable {

    private static final long serialVersionUID = -8687265753799609963L;
    private boolean inToolbar = false;
    private boolean enlargeFor3dRot = false;
    private boolean calcDoc = false;
    private boolean calcAbs = false;
    private boolean calcRlogic = true;
    private boolean cacheAtoms = false;
    private boolean calcSelectionDotsOnCarbons = true;

    public boolean isInToolbar() {
        return inToolbar;
    }

    public void setInToolbar(boolean inToolbar) {
        this.inToolbar = inToolbar;
    }

    public boolean isEnlargeFor3dRot() {
        return enlargeFor3dRot;
    }

    public void setEnlargeFor3dRot(boolean enlargeFor3dRot) {
        this.enlargeFor3dRot = enlargeFor3dRot;
    }

    public boolean isCalcDoc() {
        return calcDoc;
    }

    public void setCalcDoc(boolean calcDoc) {
        this.calcDoc = calcDoc;
    }

    public boolean isCalcAbs() {
        return calcAbs;
    }

    public void setCalcAbs(boolean calcAbs) {
        this.calcAbs = calcAbs;
    }

    public boolean isCalcRlogic() {
        return calcRlogic;
    }

    public void setCalcRlogic(boolean calcRlogic) {
        this.calcRlogic = calcRlogic;
    }

    public boolean isCacheAtoms() {
        return cacheAtoms;
    }

    public void setCacheAtoms(boolean cacheAtoms) {
        this.cacheAtoms = cacheAtoms;
    }

    public boolean isCalcSelectionDotsOnCarbons() {
        return calcSelectionDotsOnCarbons;
    }

    public void setCalcSelectionDotsOnCarbons(boolean calcSelectionDotsOnCarbons) {
        this.calcSelectionDotsOnCarbons = calcSelectionDotsOnCarbons;
    }

    @Override
    public BoundCalculationSettings clone() {
        // Object.clone copies the fields, and since every field is a primitive, the copy shares
        // nothing with the original. The class implements Cloneable, so the catch branch is never
        // reached.
        try {
            return (BoundCalculationSettings) super.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new IllegalStateException("Object can not be cloned", cnse);
        }
    }
}
