/*
 * Sketch tool that draws reaction arrows, reaction plus signs, or atom-to-atom mappings, using an
 * ArrowRepresentation that holds the start and end points during a drag. Moving the pointer
 * records the atom under it as startAtom. A press stores the start point and switches on mapping
 * mode if an atom was under the pointer. A drag updates the end point, snapping it to a regular
 * angle unless Shift is held. On release, at most one action runs: changing the type of a pointed
 * or selected arrow, adding a plus sign, adding an arrow, or giving two atoms a shared atom map
 * number.
 */
package beldetia.marvin.sketch.tool.graphicalobject.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.MapStrategy;
import beldetia.marvin.sketch.command.graphical.arrow.AddArrowCommand;
import beldetia.marvin.sketch.command.graphical.arrow.AddReactionPlusCommand;
import beldetia.marvin.sketch.command.graphical.arrow.ChangeArrowCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchMode;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class ArrowSM extends SketchMode {
    protected ArrowRepresentation arrowRepresentation;
    /**
     * Set by pointerMove and read by buttonDown and buttonUp, so it reflects the last pointer
     * position before the press.
     */
    protected MolAtom startAtom;
    protected MolPainterTransformations transformations;
    /**
     * Passed to every arrow and plus-sign command this tool creates.
     */
    private boolean automaticReactionCalculation;

    public ArrowSM(MolEditor e, ToolOwner owner, ArrowRepresentation representation,
                   MolPainterTransformations transformations, boolean automaticReactionCalculation) {
        super(e, owner);
        this.arrowRepresentation = representation;
        this.transformations = transformations;
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    public void setAutomaticReactionCalculation(boolean automaticReactionCalculation) {
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    public boolean isTemporaryObjectPaintingNeeded() {
        // The preview is painted only while both end points are set.
        return arrowRepresentation.hasStartAndEndPoint();
    }

    @Override
    public void paintTemporaryObject(Graphics2D g) {
        // A copy of the graphics is used so the stroke and colour changes do not leak into the
        // caller; it is disposed afterwards.
        Graphics2D graphics = (Graphics2D) g.create();
        graphics.setStroke(new BasicStroke(1));
        graphics.setColor(arrowRepresentation.getColor());
        graphics.fill(arrowRepresentation.getShape(editor.getPainter().getTransformations().getTransformMatrix()));
        graphics.dispose();
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        if (o == null || !(o instanceof ArrowSM)) {
            return false;
        } else {
            String selected = ((ArrowSM) o).arrowRepresentation.getClass().getName();
            String current = this.arrowRepresentation.getClass().getName();
            return selected.equals(current);
        }
    }

    /**
     * Starting a new arrow.
     */
    @Override
    public int buttonDown(boolean b, int mod, MouseEvent ev) {
        MPoint p = editor.getMPointerPos();
        arrowRepresentation.setStartPoint(p.getLocation());
        // Mapping mode depends on whether an atom was under the pointer when the press happened.
        boolean isAtomMappingMode = startAtom != null;
        arrowRepresentation.setAtomMappingMode(isAtomMappingMode);
        return 0;
    }


    public void doButtonUp() {
        // Finishes the gesture as if the button were released with no modifiers, no history flag
        // and no event.
        buttonUp(0, false, null);
    }

    /**
     * Either changing the arrow type (if an arrow was pointed or selected),
     * adding a reaction plus sign, adding a new arrow (if no atom was pointed) or
     * mapping the start atom and the pointed atom.
     */
    @Override
    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        if (handleArrowTypeChange()) {
            return 0;
        }

        PointedObject po = editor.getContext().getPointedObject();
        // Plus-sign support is checked first, so a tool that supports plus signs never adds arrows
        // or mappings.
        if (arrowRepresentation.isPlusSignSupported()) {
            AddReactionPlusCommand command = new AddReactionPlusCommand(arrowRepresentation.getStartPoint(), automaticReactionCalculation);
            command.execute(editor.getContext());
        } else if (startAtom == null && !(po instanceof AtomPO)) {
            // creating a new arrow
            AddArrowCommand command = new AddArrowCommand(arrowRepresentation, automaticReactionCalculation);
            command.execute(editor.getContext());
        } else if (startAtom != null && po instanceof AtomPO) {
            int aaMap = startAtom.getAtomMap();
            // Zero means the start atom has no map yet, so a free number is found in the contained
            // molecule. Otherwise the existing number is reused: a start atom mapped as 3 gives
            // the end atom 3 as well.
            if (aaMap == 0) {
                aaMap = MoleculeRelatedUtilities.findFreeAtomMap(editor.getContext().getContainedMolecule());
            }
            DefaultRunnableSketchCommand command;
            command = new AtomChangeCommand(startAtom, aaMap, new MapStrategy());
            command.execute(editor.getContext());
            command = new AtomChangeCommand(((MolAtom)po.getContainedObject()), aaMap, new MapStrategy());
            command.execute(editor.getContext());
        }
        // Every path except an arrow type change clears both points here, which ends the preview.
        arrowRepresentation.setStartPoint(null);
        arrowRepresentation.setEndPoint(null);
        return 0;
    }

    /**
     * Arrow type change is required if another arrow tool is selected and an arrow
     * was selected or pointed.
     * Otherwise arrow type change is not required.
     *
     * @return true if arrow type change has been done.
     */
    private boolean handleArrowTypeChange() {
        MObject arrow = getPointedOrSelectedArrow();
        if (arrow == null) {
            return false;
        }

        if (!isArrowTypeChange(arrow)) {
            return false;
        }

        // The pointed or selected arrow is converted to this tool's representation type.
        ChangeArrowCommand command = new ChangeArrowCommand((MPolyline)arrow, arrowRepresentation, automaticReactionCalculation);
        command.execute(editor.getContext());
        return true;

    }

    private MObject getPointedOrSelectedArrow() {
        MObject a = getPointedArrow();
        if (a != null) {
            return a;
        } else if (isOnlyOneArrowSelected()) {
            return editor.getSelectedMObjects()[0];
        }

        return null;
    }

    private MObject getPointedArrow() {
        PointedObject po = editor.getContext().getPointedObject();
        if (po != null) {
            if (po.getContainedObject() instanceof MObject) {
                MObject o = (MObject) po.getContainedObject();
                if (hasArrowRepresentation(o)) {
                    return o;
                }
            }
        }
        return null;
    }

    public boolean hasSelectedArrow() {
        return isOnlyOneArrowSelected();
    }

    /**
     * Has the object 'o' an arrow representation?
     *
     * @param o the object to be check.
     * @return true if the object has an arrow representation.
     */
    private boolean hasArrowRepresentation(MObject o) {
        // An object counts as an arrow whenever the factory can build a representation for it.
        return ArrowRepresentationFactory.createFor(o) != null;
    }

    private boolean isOnlyOneArrowSelected() {
        MObject[] selections = editor.getSelectedMObjects();
        // A null selection or one with more than one object never counts.
        boolean onlyOneSelection = selections != null && selections.length == 1;
        return onlyOneSelection && hasArrowRepresentation(selections[0]);
    }

    /**
     * Is the arrow tool types are different from the arrows tool type?
     *
     * @param arrow the arrow.
     * @return true if the arrow types are different.
     */
    private boolean isArrowTypeChange(MObject arrow) {
        ArrowRepresentation pointedOrSelectedArrowRepresentation = ArrowRepresentationFactory.createFor(arrow);
        // A type change is needed only when the arrow's representation class is neither the tool's
        // class nor a subclass of it. With the same class, the result is false and no change
        // happens.
        return !this.arrowRepresentation.getClass().isAssignableFrom(pointedOrSelectedArrowRepresentation.getClass());
    }


    @Override
    public boolean pointerMove(int mod, MouseEvent ev) {
        // Reset on every move, so startAtom holds only an atom that is currently under the
        // pointer.
        startAtom = null;
        PointedObject po = editor.getContext().getPointedObject();
        if (po instanceof AtomPO) {
            startAtom = ((MolAtom) po.getContainedObject());
        }
        return false;
    }

    @Override
    public boolean pointerDrag(int mod, MouseEvent ev) {
        MPoint pointerPosition = editor.getMPointerPos();
        arrowRepresentation.setEndPoint(pointerPosition.getLocation());
        // Holding Shift keeps the exact pointer position; otherwise the end point snaps.
        boolean shiftIsNotHold = (mod & MouseEvent.SHIFT_MASK) == 0;
        if (shiftIsNotHold) {
            arrowRepresentation.setEndpointToTheClosestRegularAngle();
        }
        return true;
    }

    /**
     * If an atom is pointed the base of the arrow is this atom.
     *
     * @return collectors that have to be used for calculating the pointed objects.
     */
    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        // Both atoms and graphical objects are hit targets, so an atom can be pointed for mapping
        // and an arrow for a type change.
        return new TargetCollector[]{Collectors.atomCollector(), Collectors.mObjectCollector()};
    }

}
