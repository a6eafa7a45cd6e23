/*
 * Callback through which a CallableSketchCommand is handed over for execution.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.command.CallableSketchCommand;

public interface CommandCaller {

    void execute(CallableSketchCommand c);

}
