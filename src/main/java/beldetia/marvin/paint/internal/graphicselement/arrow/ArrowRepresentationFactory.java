/*
 * Chooses the concrete ArrowRepresentation for an enum arrow type, an MRArrow, an MPolyline or a
 * generic MObject. The overloads without a transformations argument pass a new default
 * MolPainterTransformations to the two-argument versions. MRArrow objects are matched on getType,
 * and polylines first on their runtime class and then on their arrow flags. The MObject overload
 * only dispatches on runtime type to the other two. The enum overload and createMergeAssigner()
 * build representations with no points yet, which the caller sets later through setStartPoint and
 * setEndPoint.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.swing.actions.graphics.InsertArrowAction;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

public class ArrowRepresentationFactory {

    /**
     * Uses a fresh default MolPainterTransformations, which affects how the control points of the
     * polyline are transformed.
     */
    public static ArrowRepresentation createFor(MRArrow arrow) {
        return createFor(arrow, new MolPainterTransformations());
    }

    public static ArrowRepresentation createFor(MPolyline arrow) {
        return createFor(arrow, new MolPainterTransformations());
    }

    public static ArrowRepresentation createFor(MObject arrow) {
        return createFor(arrow, new MolPainterTransformations());
    }

    /**
     * Each listed type maps to a no-argument constructor; any other enum value throws
     * IllegalArgumentException rather than returning null.
     */
    public static ArrowRepresentation createFor(InsertArrowAction.Type type) {
        switch (type) {
            case Regular:
                return new SingleArrowRepresentation();
            case GrRetrosynthetic:
                return new RetrosyntheticArrowRepresentation();
            case GrEquilibrium:
                return new EquilibriumArrowRepresentation();
            case Resonance:
                return new ResonanceArrowRepresentation();
            case Curved:
                return new CurvedArrowRepresentation();
            case Dashed:
                return new DashedArrowRepresentation();
            case Crossed:
                return new CrossedArrowRepresentation();
            default:
                throw new IllegalArgumentException("No supported representation for arrow type " + type);
        }
    }

    /**
     * Type 1 gives resonance, 2 retrosynthetic and 3 equilibrium; every other value, including 0,
     * falls back to a single arrow, so this overload never returns null.
     */
    public static ArrowRepresentation createFor(MRArrow arrow, MolPainterTransformations transformations) {
        switch (arrow.getType()) {
            case 1:
                return new ResonanceArrowRepresentation(arrow, transformations);
            case 2:
                return new RetrosyntheticArrowRepresentation(arrow, transformations);
            case 3:
                return new EquilibriumArrowRepresentation(arrow, transformations);
            default:
                return new SingleArrowRepresentation(arrow, transformations);
        }            
    }

    /**
     * Returns null when the polyline is neither an MAssigner nor an MEFlow and either isArrow() is
     * false or the flags of end 1 match no listed case.
     */
    public static ArrowRepresentation createFor(MPolyline arrow, MolPainterTransformations transformations) {
        // The class checks come before the flag switch, so an assigner or electron flow is never
        // classified by its arrow flags.
        if (arrow instanceof MAssigner)
            return new MergeAssignArrowRepresentation(arrow, transformations);
        if (arrow instanceof MEFlow)
            return new ElectronFlowArrowRepresentation((MEFlow)arrow, transformations);

        if (arrow.isArrow() && !(arrow instanceof MEFlow)) {
            // Only the flags of end 1 choose the kind; for example, a value of 16 gives an
            // equilibrium arrow, and a value of 0 defers to the flags of end 0.
            switch (arrow.getArrowFlags(1)) {
                case 0: {
                    // single or resonance arrow, decided by the flags of the other end
                    if (arrow.getArrowFlags(0) == 1)
                        return new ResonanceArrowRepresentation(arrow, transformations);
                    else
                        return new SingleArrowRepresentation(arrow, transformations);
                }
                case 128:
                    return new CurvedArrowRepresentation(arrow, transformations);
                case 8:
                    return new RetrosyntheticArrowRepresentation(arrow, transformations);
                case 16:
                    return new EquilibriumArrowRepresentation(arrow, transformations);
                case 64:
                    return new CrossedArrowRepresentation(arrow, transformations);
                case 32:
                    return new DashedArrowRepresentation(arrow, transformations);
                default:
                    break;
            }
        }        
        return null;   
    }
    
    /**
     * MRArrow is tested before MPolyline; any other MObject yields null.
     */
    public static ArrowRepresentation createFor(MObject arrow, MolPainterTransformations transformations) {
        if (arrow instanceof MRArrow) {
            return createFor((MRArrow) arrow, transformations);
        } else if (arrow instanceof MPolyline) {
            return createFor((MPolyline) arrow, transformations);
        }
        return null;
    }
    
    /**
     * The resulting arrow has no points and no order, so its label is "1" until it is changed.
     */
    public static ArrowRepresentation createMergeAssigner() {
        return new MergeAssignArrowRepresentation();
    }

    public static ArrowRepresentation createMergeAssigner(MAssigner assigner, MolPainterTransformations transformations) {
        return new MergeAssignArrowRepresentation(assigner, transformations);
    }
}
