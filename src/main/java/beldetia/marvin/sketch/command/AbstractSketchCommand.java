/*
 * Holds the history flags shared by sketch commands: doHistorize records a step, passing
 * isChemicalChange, unless disableHistorization was called.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;

abstract class AbstractSketchCommand {

    protected boolean shouldHistorize = true;

    protected boolean isChemicalChange = true;

    protected void doHistorize(EditorContext context) {
        if (shouldHistorize) {
            context.doHistorize(isChemicalChange);
        }
    }

    public void disableHistorization() {
        shouldHistorize = false;
    }
}
