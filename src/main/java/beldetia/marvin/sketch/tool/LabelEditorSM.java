/*
 * Atom-label editing tool. Pressing on an atom opens a label editor widget on the sketch canvas
 * and docks the label editor toolbar; the next press first tries to save the open widget. The
 * target atom comes from the editor's pointed atom, or on activation from the pointed object or a
 * one-atom selection. A sketch change of type 5 reopens the widget on that atom while this tool is
 * the panel's tool, and clears the atom otherwise. Releasing removes the widget, valence checks
 * the molecule, records history and hides the toolbar, while reset only drops the widget.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorContext;
import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorWidget;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.awt.event.MouseEvent;

/**
 * Edits the label of the pointed atom.
 */
public class LabelEditorSM extends SketchMode implements SketchChangeListener {

    private static final long serialVersionUID = 8992256723742808143L;
    private final SketchPanel panel;
    private final LabelEditorToolBar toolbar;
    private MolAtom atom;
    /**
     * Widget currently on the canvas, or null when none is open; initAtAtom removes any previous
     * one before adding a new one.
     */
    private LabelEditorWidget currentEditor;

    /**
     * Constructor of the editor mode.
     * @param editor The molecule editor component. This is used to access basic
     * functions of the molecule editor class.
     * @param toolowner the owner of the tool
     * @param panel the sketcher panel
     */
    public LabelEditorSM(MolEditor editor, ToolOwner toolowner, SketchPanel panel) {
        super(editor, toolowner);
        this.panel = panel;
        // The toolbar is looked up by name and cast, so the GUI module must return a
        // LabelEditorToolBar for "LabelEditorToolBar".
        this.toolbar = (LabelEditorToolBar) panel.getGUIModule().getToolBar("LabelEditorToolBar");
        // Registering here makes stateChanged run for each later sketch change reported by the
        // panel.
        panel.addSketchChangeListener(this);

        if (editor.getAtomPO() != null) {
            this.atom = editor.getAtomPO().getAtom();
        }
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[]{Collectors.atomCollector()};
    }

    public void activate(ToolOwner toolowner, EditorContext ec) {
        super.activate(toolowner, ec);
        PointedObject pointedObject = getPointedObject(editor.getPainter().getTransformations());

        if (editor.getAtomPO() != null) {
            this.atom = editor.getAtomPO().getAtom();
        }
        // With a non-empty selection, a pointed atom other than the stored one wins; otherwise a
        // still-missing atom is taken as the first atom of a main molecule graph that
        // MoleculeDrawingUtil.isAtom accepts.
        if (!ec.getSelection().isEmpty()) {
            if (pointedObject != null && atom != pointedObject.getContainedObject() && pointedObject.getContainedObject() instanceof MolAtom) {
                atom = (MolAtom) pointedObject.getContainedObject();
            } else if (atom == null && MoleculeDrawingUtil.isAtom(ec.getSelection().getMainMoleculeGraph())) {
                atom = ec.getSelection().getMainMoleculeGraph().getAtom(0);
            }
        }
    }

    public boolean containedObjectEquals(EditorTool tool) {
        return false;
    }

    /* Mouse listener */

    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        AtomPO apo = editor.getAtomPO();
        // Saving comes first: if the open widget fails to save, currentEditor stays non-null and
        // no new widget is opened for the pointed atom.
        tryRelease();
        if (apo != null && currentEditor == null) {
            initAtAtom(apo.getAtom());
        }
        return EditorTool.MOV_NONE;
    }

    /**
     * Synchronized on the tool, the same monitor stateChanged takes, so opening a widget from a
     * press and from a change event do not interleave.
     */
    private synchronized void initAtAtom(MolAtom atom) {
        // Atoms that belong to no document are ignored and get no widget.
        if (atom == null || MDocumentUtil.getDocumentOfAtom(atom) == null) {
            return;
        }

        LabelEditorContext context = new LabelEditorContext(atom, panel, toolbar);
        LabelEditorWidget editorWidget = new LabelEditorWidget(context);
        if (this.currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        panel.getCanvas().add(editorWidget);
        this.currentEditor = editorWidget;
        toolbar.setUseLargeIcons(panel.getGUIModule().getUseLargeIcons());

        // A stored alignment property must be the name of a LabelPosition constant, since valueOf
        // throws otherwise; without the property the toolbar alignment is reset.
        Object align = atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString());
        if (align != null) {
            toolbar.setAtomLabelAlignment(LabelPosition.valueOf(align.toString()));
        } else {
            toolbar.resetAtomLabelAlignment();
        }
        panel.dockPositionable("LabelEditorToolBar");
        panel.getCanvas().invalidate();

    }

    /**
     * Runs even when no widget is open, and then still valence checks the whole molecule and adds
     * a history entry.
     */
    public void release() {
        if (currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        panel.getEditor().getMol().valenceCheck();
        panel.getEditor().historize(true);
        currentEditor = null;
        panel.hidePositionable("LabelEditorToolBar");
        panel.getCanvas().requestFocus();
    }

    /**
     * Releases only after a successful save; a failed save leaves the widget and toolbar in place.
     */
    public void tryRelease() {
        if (currentEditor != null) {
            if (currentEditor.save()) {
                release();
            }
        }
    }

    /**
     * Unlike release, drops the widget without saving, valence checking or history, and leaves the
     * toolbar docked.
     */
    public void reset() {
        if (this.currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        currentEditor = null;
        panel.repaint();
    }

    /* other mouse listener */
    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        return MOV_NONE;
    }

    public boolean pointerMove(int mod, MouseEvent ev) {
        return false;
    }

    public boolean pointerDrag(int mod, MouseEvent ev) {
        return false;
    }

    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean isFloatingObjectPainted() {
        // True exactly while a label widget is open.
        return currentEditor != null;
    }

    @Override
    public void stateChanged(SketchChangeEvent event) {
        synchronized (this) {
            if (event.getType() == 5) {
                //only the active tool reopens the editor, otherwise the atom is dropped
                EditorTool sm = panel.getTool();
                if (sm == this) {
                    initAtAtom(this.atom);
                } else {
                    this.atom = null;
                }

            }
        }

    }

    @Override
    public boolean isClipboardEnabled() {
        return false;
    }
    
    MolAtom getAtom() {
        return atom;
    }
}
