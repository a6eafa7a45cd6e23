/*
 * Pauses a script: parsing reads an optional number of seconds, and execution repaints the target
 * cell and then blocks the calling thread for that many milliseconds.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Handles the <tt>delay [seconds]</tt> command
 *
 *
 */

public class DelayCommand extends AbstractCommand {

	private int delay = 0;


	public void parseAttributes(StreamTokenizer tokenizer) throws IOException {
		tokenizer.nextToken();
		if (tokenizer.ttype != StreamTokenizer.TT_NUMBER) {
			// With no number, the token is returned to the stream and the delay defaults to one
			// second.
			tokenizer.pushBack();
			delay = 1000;
		} else {
			// Rounds to whole milliseconds; for example, 1.5 gives 1500 and 0.0004 gives 0.
			delay = (int) (1000 * tokenizer.nval + 0.5);
		}
	}

	
	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		executor.rasmolRepaint(getTargetCellIndex());

		 try {
			 Thread.sleep(delay);
		 } catch (InterruptedException ex) { }
		
	}


	/**
	 * Sleeping here would block the event dispatch thread, so this command asks to run elsewhere.
	 */
	public boolean shoudRunOnEDT() {
		return false;
	}

}
