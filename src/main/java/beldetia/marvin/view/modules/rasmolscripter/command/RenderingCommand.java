/*
 * Maps a style keyword to a RenderingStyle and, unless it is switched off, applies that style to
 * the target cell.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Hashtable;

/**
 * Handles the rendering style related commands: the style names known by
 * <tt>RenderingStyle</tt> and <tt>cpk</tt>.
 *
 *
 */

public class RenderingCommand extends AbstractCommand {

	/**
	 * Each instance builds its own keyword-to-style table in the constructor.
	 */
	private Hashtable<String, RenderingStyle> styles = new Hashtable<String, RenderingStyle>();

	private String style= "";
	private boolean isTurningOn = false;


	public RenderingCommand() {
		for (int i = 0; i < RenderingStyle.values().length; i++) {
			// Assumes styles() and values() list names and constants in the same order.
			styles.put(RenderingStyle.styles()[i], RenderingStyle.values()[i]);
		}
		// "cpk" is a quasi-rendering-style:
		styles.put("cpk", RenderingStyle.SPACEFILL);
	}


	public void parseAttributes(StreamTokenizer tokenizer) throws IOException {
		// The style is the command word itself, so the tokenizer must still be positioned on that
		// word when parsing begins.
		style = tokenizer.sval;
		// Unknown keywords fail here with an IOException before any argument is read.
		checkStyleExistence(style);

		tokenizer.nextToken();
		if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
			String s = StringUtil.toLowerCase(tokenizer.sval);
			if (s.equals("on") || s.equals("true")) {
				isTurningOn = true;
			} else if ((style.equals("cpk") || style.equals("spacefill")) &&
					   (s.equals("temperature") || s.equals("user"))) {
				isTurningOn = true;	
			} else if (s.equals("off") || s.equals("false")) {
				isTurningOn = false;
			} else {
				isTurningOn = true;
				// Any other word is treated as the next command, so it is pushed back and the
				// style is switched on.
				tokenizer.pushBack();
			}
		} else if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
			// A numeric argument is consumed and ignored; for example, spacefill 300 simply turns
			// spacefill on.
			isTurningOn = true;
		} else {
			isTurningOn = true;
			tokenizer.pushBack();
		}
	}


	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		if (isTurningOn) {
			// An off argument does nothing here; it does not restore any previous style.
			executor.rasmolSetRendering(getTargetCellIndex(), styles.get(style));
		}
	}


	private void checkStyleExistence(String styl) throws IOException {
		if (styles.get(styl) == null) {
            throw new IOException("Rendering style is not known by Marvin.");
		}
	}

}
