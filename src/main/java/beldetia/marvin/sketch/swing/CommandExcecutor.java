/*
 * Receives a RunnableSketchCommand and carries it out; the manner is left to implementations.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.command.RunnableSketchCommand;

public interface CommandExcecutor {

    void execute(RunnableSketchCommand command);

}
