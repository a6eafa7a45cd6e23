/*
 * Contract for sketch commands that act on an editor context without returning a result.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;

public interface RunnableSketchCommand {

    void execute(EditorContext context);
}
