package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;

import java.awt.Graphics2D;

/**
 * Base type for whatever the pointer is over; subclasses wrap one model object and paint their own
 * hit marker.
 */
public abstract class PointedObject {

    /**
     * Type checks use instanceof, so a subclass of a listed type also counts as that type.
     */
    public static boolean isAtom(PointedObject point) {
        return point instanceof AtomPO;
    }

    public static boolean isAtomPair(PointedObject point) {
        return point instanceof AtomPairPO;
    }

    public static boolean isBond(PointedObject point) {
        return point instanceof BondPO;
    }


    public static boolean isCharge(PointedObject point) {
        return point instanceof ChargePO;
    }

    public static boolean isMObject(PointedObject point) {
        return point instanceof MObjectPO;
    }

    public static boolean isNoStructure(PointedObject point) {
        return point instanceof NoStructurePO;
    }

    public static boolean isRGroup(PointedObject point) {
        return point instanceof RgroupPO;
    }

    public static boolean isSGroup(PointedObject point) {
        return point instanceof SgroupPO;
    }

    /**
     * Instance forms delegate to the static checks and are final so the two can never disagree.
     */
    public final boolean isAtom() {
        return isAtom(this);
    }

    public final boolean isAtomPair() {
        return isAtomPair(this);
    }

    public final boolean isBond() {
        return isBond(this);
    }

    public final boolean isCharge() {
        return isCharge(this);
    }

    public final boolean isMObject() {
        return isMObject(this);
    }

    /**
     * Is PointedObject NoStructure
     *
     * @return boolean
     */
    public final boolean isNoStructure() {
        return isNoStructure(this);
    }

    /**
     * Is pointed object Rgroup
     * @return boolean
     */
    public final boolean isRGroup() {
        return isRGroup(this);
    }

    /**
     * Is pointed object S-group
     * @return  boolean 
     */
    public final boolean isSGroup() { 
        return isSGroup(this);
    }

    /**
     * Get object contained in PO
     * @return Object
     */
    public abstract Object getContainedObject();

    /**
     * Get MPoint position of the contained object
     *
     * @return the MPoint position
     */
    public abstract MPoint getContainedObjectMPointerPos();

    /**
     * Paint hit marker
     *
     * @param g
     * @param common MolPainterCommon
     * @param trans MolPainterTransformations
     * @param doc MDocument
     */
    public abstract void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations trans, MDocument doc);
}
