/*
 * Collects the rest of the command line as raw text and passes it to the executor's echo on
 * execution.
 */
package beldetia.marvin.view.modules.rasmolscripter.command;

import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Handles the <tt>echo [text]</tt> command
 *
 *
 */

public class EchoCommand extends AbstractCommand {

	private String toEcho = null;


	public void parseAttributes(StreamTokenizer tokenizer) throws IOException {
		// These characters are made ordinary so that spaces, digits, dots and minus signs come
		// back one character at a time and keep their exact spelling, instead of being dropped or
		// parsed as numbers.
		tokenizer.ordinaryChar(' ');
		tokenizer.ordinaryChar('.');
		tokenizer.ordinaryChar('-');
		tokenizer.ordinaryChars('0', '9');
		StringBuilder str = new StringBuilder();
		tokenizer.nextToken();
		while (tokenizer.ttype != StreamTokenizer.TT_EOF && tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != ';' ) {
			String s;
			// A null sval marks an ordinary single-character token, which is rebuilt from ttype.
			if (tokenizer.sval == null) {
				s = String.valueOf((char) tokenizer.ttype);
			} else {
				s = tokenizer.sval;
			}
			str.append(s);
			tokenizer.nextToken();
		}
		toEcho = str.toString().trim();
		// Restores number parsing and space as whitespace, so later commands tokenize normally.
		tokenizer.parseNumbers();
		tokenizer.whitespaceChars(' ', ' ');
	}


	public void execute(RasmolScriptExecutor executor, CTransform3D baseTransform, DPoint3 rotationCenter) {
		executor.rasmolEcho(toEcho);
	}

}
