package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.formats.MFileFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class CxonRecognizer extends Recognizer {
	
	private String content = "";

	@Override
	public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
		if (lineNumber == 1) {
			content = "";
		}
		content = content + line;

		if (content.trim().startsWith("{") && content.contains("title")) {
			needsMore = false;
			return new Pair<Boolean, Collection<String>>(true, Arrays.asList("cxon"));
		}
		
		if(isLastLine() || lineNumber >= 10) {
			needsMore = false;
			return new Pair<Boolean, Collection<String>>(false, Arrays.asList("cxon"));
		}
				
		needsMore = true;
		return new Pair<Boolean, Collection<String>>(false, new ArrayList<String>());
	}

	/**
	 * Checks only the given line, not the accumulated buffer.
	 */
	@Override
	public String guessFormat(String line) {
		if (line.trim().startsWith("{") && line.contains("title")) {
			needsMore = false;
			return MFileFormat.CXON.getName();
		}		
		return null;
	}
}
