/*
 * Opens the analysis box editing dialog. Each execute builds a new EditAnalysisBoxUI and shows it
 * for the given context, handing it the executor and owner window that were stored at
 * construction.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.CommandExcecutor;
import beldetia.marvin.sketch.swing.modules.analysisbox.EditAnalysisBoxUI;

import java.awt.Window;

public class ShowEditAnalysisBoxDialogCommand implements RunnableSketchCommand {

    private final CommandExcecutor excecutor;
    private final Window window;
    
    public ShowEditAnalysisBoxDialogCommand(CommandExcecutor excecutor, Window window) {
        this.excecutor = excecutor;
        this.window = window;
    }
    
    @Override
    public void execute(EditorContext context) {
        EditAnalysisBoxUI ui = new EditAnalysisBoxUI();
        ui.showDialog(context, excecutor, window);
    }
}
