package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.ScriptCommand;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Skeleton of <tt>ScriptCommand</tt> interface. Subclasses should implement
 * the {@link #execute(beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor, beldetia.struc.CTransform3D, beldetia.struc.DPoint3)}
 * method.
 *
 *
 */

abstract class AbstractCommand implements ScriptCommand {

	/**
	 * Cell the command acts on; stays 0 until setTargetCellIndex is called, so commands target the
	 * first cell by default.
	 */
	private int cellIndex = 0;


	/**
	 * Default implementation. Does nothing.
	 *
	 * @see ScriptCommand#parseAttributes(StreamTokenizer) 
	 */

	public void parseAttributes(StreamTokenizer tokenizer) throws IOException {
		 
	}


	/**
	 * {@inheritDoc}
	 * Default implementation: @param cellIndex the cell index to apply this command on.
	 */

	public final void setTargetCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
	}

	
	public final int getTargetCellIndex() {
		return this.cellIndex;
	}


	/**
	 * Commands run on the Swing event dispatch thread unless a subclass returns false, as a
	 * blocking command must.
	 */
	public boolean shoudRunOnEDT() {
		return true;
	}

}
