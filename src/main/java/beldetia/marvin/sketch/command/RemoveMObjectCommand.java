/*
 * Removes one graphical object, resets the editor and the view transform if the document is now
 * empty, and repairs the reaction when the object was a reaction sign. It is flagged as a
 * non-chemical change.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MReactionSign;

public class RemoveMObjectCommand extends DefaultRunnableSketchCommand {

    private final MObject object;
    private final boolean automaticReactionCalculation;

    public RemoveMObjectCommand(MObject object, boolean automaticReactionCalculation) {
        this.object = object;
        this.isChemicalChange = false;
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    public void execute(EditorContext context) {
        AtomActions.removeObject(object, context);
        context.resetEditor();
        if (context.getDocument().isEmpty()) {
            context.setIdentityTransform();
        }
        if (object instanceof MReactionSign) {
            ReactionEditUtils.fixReaction(context.getContainedMolecule(), automaticReactionCalculation, context.getEditor());
        }
        doHistorize(context);
    }
}
