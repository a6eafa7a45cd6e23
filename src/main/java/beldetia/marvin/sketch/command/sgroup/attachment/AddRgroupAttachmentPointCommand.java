/*
 * Adds an Rgroup attachment to the given atom only when that atom is found in the contained
 * molecule's graph union. It records a history step whether or not anything was added, and returns
 * a new, unconfigured worker.
 */
package beldetia.marvin.sketch.command.sgroup.attachment;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultCallableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The command to add an attachment point to an Rgroup atom.
 */
public class AddRgroupAttachmentPointCommand extends DefaultCallableSketchCommand {

    private final MolAtom atom;

    public AddRgroupAttachmentPointCommand(MolAtom atom) {
        this.atom = atom;
    }

    @Override
    public SketchCommandWorker call(EditorContext context) {
        // A negative index means the atom is not part of the contained molecule, so no attachment
        // is added.
        int i = indexOf(atom, context);
        if (i >= 0) {
            AtomActions.addRgroupAttachment(atom);
        }
        doHistorize(context);
        SketchCommandWorker worker = new SketchCommandWorker();
        return worker;
    }

    private int indexOf(MolAtom atom, EditorContext context) {
        Molecule m = context.getContainedMolecule();
        // The lookup holds the molecule's lock, so the graph union is not changed during the
        // search by other code that takes the same lock.
        synchronized (m.getLock()) {
            return m.getGraphUnion().indexOf(atom);
        }
    }

}
