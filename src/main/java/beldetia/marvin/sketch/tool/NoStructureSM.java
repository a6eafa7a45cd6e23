/*
 * Places a "No Structure" placeholder. The pointer position is tracked on every move and drag and
 * painted as a bold, centered gray label. Releasing the button creates a NoStructure at the
 * pointer position in the document and makes it the pointed object. It then fixes up the reaction,
 * records history and returns MOV_TRANSLATE.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.struc.DPoint3;
import beldetia.struc.NoStructure;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class NoStructureSM extends SketchMode {

    /**
     * Model-space pointer position, taken from the editor on construction and on each move or
     * drag, and read by paintTemps1.
     */
    private DPoint3 location;

    public NoStructureSM(MolEditor editor, ToolOwner toolowner) {
        super(editor, toolowner);
        location = editor.getPointerPos();
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        // An empty array gives hit detection nothing to collect.
        return new TargetCollector[0];
    }

    @Override
    public boolean containedObjectEquals(EditorTool tool) {
        // Only the same instance counts as equal.
        return tool == this;
    }

    @Override
    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        return EditorTool.MOV_NONE;
    }

    @Override
    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        // The object is created at the editor's current pointer position rather than from the
        // stored location field.
        NoStructure newNoStructure = NoStructure.createInDocumentAt(editor.getPointerPos(), editor.getDocument());
        editor.setPointedObject(new NoStructurePO(newNoStructure));
        ReactionEditUtils.fixReaction(editor.getContext().getContainedMolecule(), editor.getPainter().getCommon().isAutomaticReactionEnabled(), editor);
        editor.historize(true);
        return EditorTool.MOV_TRANSLATE;
    }

    @Override
    public boolean pointerMove(int mod, MouseEvent ev) {
        location = editor.getPointerPos();
        return true;
    }

    @Override
    public boolean pointerDrag(int mod, MouseEvent ev) {
        location = editor.getPointerPos();
        return true;
    }

    @Override
    public void paintTemps1(Graphics2D graphics) {
        // A new point built from location is transformed to screen coordinates, so the stored
        // model position stays unchanged.
        DPoint3 screenLoc = new DPoint3(location);
        editor.getPainter().getTransformations().transform(screenLoc);
        //this text is bold and centered
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, "\\bold{No Structure}", editor.getPainter().getFontSettings(graphics), LabelPosition.CENTER);
        TeXGraphics texGraphics = TeXGraphicsFactory.getTeXGraphics(conf);
        texGraphics.paintComponent(screenLoc.toPoint2D(), graphics, new Color(104, 104, 104));
    } 
    
}
