/*
 * Base for tools that hold one graphical MObject, which must not be null. Subclasses supply
 * createTempObject, and while it returns non-null the tool paints that temporary object with the
 * held transformations and paint settings. Mouse handlers do nothing and report no move mode. The
 * held object is what getMol exposes, as a clone in a new document, and what decides equality
 * between tools.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public abstract class MObjectSM extends SketchMode {

    private static final long serialVersionUID = 8408081115999010988L;

    private transient MObject object;
    /**
     * Transient and not written by writeObject, so after deserialization transformations and
     * paintSettings are null.
     */
    protected transient MolPainterTransformations transformations;
    protected transient PaintSettings paintSettings;

    public MObjectSM(MolEditor editor, ToolOwner toolowner, MObject mObject, PaintSettings paintSettings, MolPainterTransformations transformations) {
        super(editor, toolowner);
        this.transformations = transformations;
        this.paintSettings = paintSettings;
        // getMol and containedObjectEquals use the object directly, so a null object is rejected
        // during construction.
        if (mObject == null) {
            throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
        }

        this.object = mObject;
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[]{
                Collectors.atomCollector(),
                Collectors.bondCollector(),
                Collectors.mPointCollector(),
                Collectors.mObjectCollector()
        };
    }

    @Override
    public Molecule getMol() {
        // Returns a fresh molecule whose new document holds a clone of the object, so the held
        // object itself is not added to that document.
        Molecule m = new Molecule();
        MDocument doc = new MDocument(m);
        doc.addObject(object.clone());
        return m;
    }

    // targets

    public boolean canPointToMObject() {
        return true;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    public boolean containedObjectEquals(EditorTool tool) {
        if (tool != null && tool instanceof MObjectSM) {
            MObjectSM mso = (MObjectSM) tool;
            // Equal only when both tools hold the same MObject instance.
            return mso.object == object;
        }
        return false;
    }

    public MObject getMObject() {
        return object;
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        return MOV_NONE;
    }

    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        return MOV_NONE;
    }

    public boolean pointerMove(int modifiers, MouseEvent ev) {
        return false;
    }

    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        return false;
    }

    protected abstract MObject createTempObject();

    private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException {
        // Writes a version byte of 0 followed by the object; readObject rejects a version byte
        // above 0.
        oos.writeByte(0);
        oos.writeObject(object);
    }

    private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, java.io.IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new java.io.IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        object = (MObject) ois.readObject();
    }

    @Override
    public final boolean isTemporaryObjectPaintingNeeded() {
        // createTempObject runs here and again inside paintTemporaryObject, once per call.
        return createTempObject() != null;
    }

    @Override
    public final void paintTemporaryObject(Graphics2D graphics) {
        super.paintTemporaryObject(graphics);
        MObjectPainter painter = new MObjectPainter();
        // The painter is chosen by whether it accepts the held object, but it paints the newly
        // created temporary object.
        if (painter.accept(object)) {
            painter.paint(graphics, getContext().getDocument(), paintSettings, new MolPainterCommon(), transformations, createTempObject(), false);
        }
    }
}
