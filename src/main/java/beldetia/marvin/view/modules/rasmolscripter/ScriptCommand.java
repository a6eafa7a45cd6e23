package beldetia.marvin.view.modules.rasmolscripter;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * The parser creates a command, calls parseAttributes right after its keyword and sets the target
 * cell. ScriptRunner then calls execute and afterwards pushes the transform and repaints.
 */
public interface ScriptCommand {

    /**
     * This method can be implemented if parsing of additional attributes is
     * needed
     * 
     * @param streamTokenizer
     * @throws IOException
     */
    public void parseAttributes(StreamTokenizer streamTokenizer) throws IOException;

    /**
     * Execute the command on the passed executor
     * 
     * @param executor
     * @param scriptTransformation
     *            the cumulative transformation of the MoleculePortion,
     *            including transformations applied by previous script commands.
     *            We need it for RASMOL compatible behavior of rotate execution.
     * @param rotationCenter
     *            the rotation center to be transformed by the
     *            scriptTransformation
     */
    public void execute(RasmolScriptExecutor executor, CTransform3D scriptTransformation, DPoint3 rotationCenter);

    /**
     * This index denotes for which Rasmol cell this command will be applied
     * @param targetCellIndex
     */
    public void setTargetCellIndex(int targetCellIndex);
    
    /**
     * Returns cellIndex (=moleculePortion index) for which this script
     * command is direected
     */
    public int getTargetCellIndex();

    /**
     * When true, ScriptRunner runs execute on the Swing event dispatch thread; when false, it runs
     * it directly on the script thread.
     */
    public boolean shoudRunOnEDT();
}
