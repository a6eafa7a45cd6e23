package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.ArrayList;

/**
 * The abstract superclass for commands aiming to remove, contract, or expand
 * sgroups.
 */
public abstract class AbstractSgroupCommand extends DefaultRunnableSketchCommand {

    private final PointedObject pointedObject;

    AbstractSgroupCommand(PointedObject pointedObject) {
        this.pointedObject = pointedObject;
    }

    /**
     * Removes, contracts or expands the sgroup that currently points to the specified context.
     *
     * @param context The editor context.
     */
    @Override
    public void execute(EditorContext context) {
        // A null result means nothing usable was pointed at, so the no-argument overload acts on
        // every sgroup of the molecule instead of one.
        Sgroup sgroup = findSgroup(context);
        // A data sgroup is cleared from the context before the action runs, so the context keeps
        // no reference to a group that may be removed or changed.
        if (sgroup instanceof DataSgroup) {
            context.setDataSgroupObject(null);
        }
        if (sgroup == null) {
            performSgroupAction(context);
        } else {
            performSgroupAction(context, sgroup);
        }
        // cleanup
        context.setPointedSgroups(new ArrayList<Sgroup>());
        context.unselect();
        doHistorize(context);
    }

    /**
     * Removes, contracts or expands all sgroup of the specified context.
     *
     * @param context The editor context.
     */
    abstract void performSgroupAction(EditorContext context);

    /**
     * Acts on the single sgroup found for the pointed object; it is never called with null.
     */
    abstract void performSgroupAction(EditorContext context, Sgroup sgroup);

    /**
     * Tries to find the corresponding sgroup of the pointed object.
     *
     * @param context The editor context.
     * @return The sgroup or <code>null</code> otherwise.
     */
    private Sgroup findSgroup(EditorContext context) {
        // Resolution order: a pointed sgroup wins, then the context's current sgroup object, then
        // one derived from a bond, and finally the sgroup of an atom.
        Sgroup sgroup = null;
        if (pointedObject != null) {
            if (pointedObject.isSGroup()) {
                sgroup = ((SgroupPO) pointedObject).getSgroup();
            } else {
                SgroupPO spo = context.getSgroupPO();
                if (spo == null) {
                    if (pointedObject.isBond()) {
                        spo = context.getSgroupPOfor((BondPO) pointedObject);
                    }
                    if (spo == null) {
                        if (pointedObject.isAtom()) {
                            sgroup = context.getContainedMolecule().findSgroupOf(((AtomPO) pointedObject).getAtom());
                        }
                    } else {
                        sgroup = spo.getSgroup();
                    }
                } else {
                    sgroup = spo.getSgroup();
                }
                // If the atom is itself an sgroup atom, its own sgroup overrides whatever the
                // earlier steps found.
                if (pointedObject.isAtom()) {
                    MolAtom atom = ((AtomPO) pointedObject).getAtom();
                    if (atom instanceof SgroupAtom) {
                        sgroup = ((SgroupAtom) atom).getSgroup();
                    }
                }
            }
        }

        return sgroup;
    }

}
