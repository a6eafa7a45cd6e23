/*
 * Contract for sketch commands that run against an editor context and return a worker.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;

public interface CallableSketchCommand {

    public SketchCommandWorker call(EditorContext context);
}
