/*
 * Adds or removes an attachment point on an atom by delegating to a SgroupAttachmentStrategy. It
 * first calls SgroupUtilShadow.ungroupSgroupOfAPO for the atom, then applies the strategy only if
 * the atom's attach parent sgroup is a SuperatomSgroup.
 */
package beldetia.marvin.sketch.command.sgroup.attachment;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultCallableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

public class SgroupAttachmentPointCommand extends DefaultCallableSketchCommand {

    private final MolAtom atom;
    private final SgroupAttachmentStrategy strategy;

    public SgroupAttachmentPointCommand(MolAtom atom, SgroupAttachmentStrategy strategy) {
        this.atom = atom;
        this.strategy = strategy;
    }

    @Override
    public SketchCommandWorker call(EditorContext context) {
        SgroupUtilShadow.ungroupSgroupOfAPO(atom, true, context);
        // The parent sgroup is read after the ungroup call, so it reflects the state that call
        // left; any sgroup that is not a superatom sgroup is skipped.
        Sgroup sg = atom.getAttachParentSgroup();
        if (sg instanceof SuperatomSgroup) {
            strategy.applyAttachmentAction((SuperatomSgroup) sg, atom);
        }
        // History is recorded with false here, and the returned worker asks for a canvas reset.
        context.doHistorize(false);
        SketchCommandWorker worker = new SketchCommandWorker();
        worker.resetCanvas();
        return worker;
    }

}
