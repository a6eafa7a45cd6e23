package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.event.MouseEvent;

/**
 * A temporary mode that drags an atom's charge label around it and then returns to the previous
 * tool.
 */
public class ChargeSketchMode extends SketchMode {

    private static final long serialVersionUID = 1793417579342606477L;
    
    private final MolAtom atom;
    private EditorTool prevTool;

    /**
     * Constructor.
     *
     * @param e an editor belonging to this sketch mode
     */
    public ChargeSketchMode(final MolEditor e, final ToolOwner owner, final EditorTool prevTool, final MolAtom atom) {
        super(e, owner);
        this.atom = atom;
        this.prevTool = prevTool;
    }

    @Override
    public boolean containedObjectEquals(final EditorTool tool) {
        // Two instances are equal only if they act on the same atom instance.
        return tool != null && tool instanceof ChargeSketchMode && 
                ((ChargeSketchMode) tool).atom == atom;
    }

    @Override
    public int buttonDown(final boolean dblClick, final int mod, final MouseEvent ev) {
        return 0;
    }

    @Override
    public int buttonUp(final int mod, final boolean doHist, final MouseEvent ev) {
        double angle = calculateAngle(ev.getX(), ev.getY());
        atom.setChargeAngle(angle);
        restoreSelectionMode();
        // The previous tool is restored before the charge angle change is recorded in history.
        editor.historize(false);
        return 0;
    }

    /**
     * Calculates angle of the coordinates on the document coordinate system. The center of the system in the center of the atom.
     *
     * @param chargeX x-coordinate of the charge cursor in the ChemEdit component system.
     * @param chargeY y-coordinate of the charge cursor in the ChemEdit component system.
     * @return Angle of the cursor. 2 -PI based angle vector.
     */
    private double calculateAngle(final int chargeX, final int chargeY) {
        DPoint3 atomPos = atom.getLocation().clone();
        MolPainter painter = editor.getPainter();
        // The atom position is converted to component coordinates so it can be compared with mouse
        // coordinates. The clone keeps the atom's own location unchanged.
        painter.calcGP(atomPos);
        // The sign is negated because screen y points down while document y points up.
        return -atomPos.angle2D(chargeX, chargeY);
    }

    private void restoreSelectionMode() {
        getOwner().setTool(prevTool);
    }

    @Override
    public boolean pointerMove(final int mod, final MouseEvent ev) {
        // No core behaviour is implemented for move
        return false;
    }

    @Override
    public boolean pointerDrag(final int mod, final MouseEvent ev) {
        double angle = calculateAngle(ev.getX(), ev.getY());
        atom.setChargeAngle(angle);
        return true;
    }
    
    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        MolPainter painter = editor.getPainter();
        return new TargetCollector[] { 
            Collectors.chargeCollector(painter.getAtomLabeller(), painter.getFontSettings()) }; 
    }

}
