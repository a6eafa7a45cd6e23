package beldetia.marvin.util.text;

public class NameConverter {
	
	/**
	 * Checks if text contains single-level superscript which is necessary for the super-scripted text conversion.
	 * @param text the text to check, may be null
	 * @return if a single-level superscript is found.
	 */
	public static boolean containsSuperscript(String text){
		if (text == null) return false;
		int i = text.indexOf("^{");
		int j = text.indexOf("}",i);
		return (i != -1 && j != -1 && i < j) ;
	}
	
	/**
	 * converts z notations for superscript "^{n}"  (e.g. stereocentre 1^{R} 2^{S}) to superscripted text in HTML format
	 * @param s text whose superscripts are to be converted
	 * @return HTML text with superscripted z notations
	 */
	public static String convertToSuperscriptedString(String s){
        int fromIndex = 0;
        final StringBuilder result = new StringBuilder("<html><body><b>");
        int begin = 0;
        int end = 0;
        // Stops once a "^{" has no closing "}" after it; the tail is then not appended.
        while (fromIndex < s.length() && begin != -1 && end != -1){
            begin = s.indexOf("^{", fromIndex);
            if (begin != -1) {
                end = s.indexOf("}", begin);
                result.append(s.substring(fromIndex, begin));
                if(end != -1 && begin < end){
                    result.append("<sup>").append(s.substring(begin+2, end))
                        .append("</sup>");
                }
                // With no "}", fromIndex stays put and the loop ends on end == -1, leaving the
                // text after the last matched group out.
                if(end != -1) fromIndex = end + 1;
            }
        }
        // The rest of the text is appended only when the last search found no further "^{".
        if (begin == -1) {
            result.append(s.substring(fromIndex, s.length()));
        }
        result.append("</b></body></html>");
        
        String resultString = result.toString().replace("$l", "&#955;");// $l is a place holder for the greek lambda character
        // Line breaks become <br> after wrapping, so they show in the HTML label.
        resultString = resultString.replaceAll("\n", "<br>");
        return resultString;
	}
	
	public static String convertToSimpleText(String text) {
		// Reverses convertToSuperscriptedString except the html/body/b wrapper and the removed
		// line breaks.
		String text1 = text.replaceAll("<sup>", "^{");
		String text2 = text1.replaceAll("</sup>", "}");
		text1 = text2.replace("&#955;", "$l");
		return text1.replaceAll("\n", "");
	}
	
}
