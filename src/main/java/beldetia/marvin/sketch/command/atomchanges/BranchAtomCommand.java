/*
 * Branches an atom when the command is called. It looks the atom up in the context and, only if it
 * is found, lets an AtomActions built on the editor branch it on the sketch panel. In both cases
 * it returns a worker that asks for a canvas reset.
 */
package beldetia.marvin.sketch.command.atomchanges;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.DefaultCallableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.AtomUtil;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

/**
 * Command for branching an atom
 */
public class BranchAtomCommand extends DefaultCallableSketchCommand {

    private final MolAtom atom;
    private final MolEditor editor;
    private final SketchPanel sketchPanel;


    public BranchAtomCommand(MolAtom atom, MolEditor editor, SketchPanel sketchPanel) {
        this.atom = atom;
        this.editor = editor;
        this.sketchPanel = sketchPanel;
    }

    @Override
    public SketchCommandWorker call(final EditorContext context) {
        final int i = AtomUtil.indexOf(atom, context);
        // A negative index means the atom is not in the context: the branch is skipped, but the
        // reset worker is still returned.
        if (i >= 0) {
            final AtomActions action = new AtomActions(editor);
            // The same sketch panel is passed for both panel arguments of branch.
            action.branch(atom, sketchPanel, sketchPanel);
        }
        final SketchCommandWorker worker = new SketchCommandWorker();
        worker.resetCanvas();
        return worker;
    }
}
