/*
 * Joins input lines with "\n" until their ISO-8859-1 encoding reaches 123 bytes. It then
 * recognizes "vmn" if the bytes at offsets 119 to 122 hold the expected values and removes it
 * otherwise, clearing the buffer either way.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class VmnRecognizer extends Recognizer{
	
	private String readline = "";

	@Override
	public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
		needsMore = false;

		if (lineNumber > 1) {
			readline = readline + "\n";
		}
		readline = readline + line;

		if (readline != null && readline.getBytes(Charset.forName("ISO-8859-1")).length >= 123) {
			byte[] linebytes = readline.getBytes(Charset.forName("ISO-8859-1"));
			readline = "";
			// Java bytes are signed, so any byte at offset 121 from 0x80 up is negative and passes
			// the < 0x64 test.
			if ((linebytes[120] == (byte) 0x59 || linebytes[120] == (byte) 0x4E) // in Java bytes are signed 
                    && linebytes[119] == (byte) 0x00 
                    && linebytes[121] < 0x64 
                    && linebytes[122] == (byte) 0x00) {
				return new Pair<Boolean, Collection<String>>(true, Arrays.asList("vmn"));
			}
			return new Pair<Boolean, Collection<String>>(false, Arrays.asList("vmn"));
		}

		needsMore = true;
		if (isLastLine()) {
			return new Pair<Boolean, Collection<String>>(false, Arrays.asList("vmn"));
		}
		return new Pair<Boolean, Collection<String>>(false, new ArrayList<String>());
	}

}
