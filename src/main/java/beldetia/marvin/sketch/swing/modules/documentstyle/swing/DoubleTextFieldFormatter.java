/*
 * Converts doubles to text and back for a JFormattedTextField, using US symbols so the decimal
 * separator is a dot in every default locale. Formatting uses the current pattern and shows a
 * fixed placeholder for null. Parsing accepts Double.valueOf syntax and rejects negative numbers.
 * In both directions, bad input is reported as a ParseException.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle.swing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFormattedTextField;

/**
 * Formatter for JFormattedTextField that represents a double value.
 */
class DoubleTextFieldFormatter extends JFormattedTextField.AbstractFormatter{
	
	private	static final long	serialVersionUID	= 1L;


    /**
     * Text shown for an undefined value.
     */
    private static final String NULL_AS_STRING = "0.0000";
    
	/**
	 * Default format for an input field
	 */	
	private	static final String DEFAULT_FORMAT = "#.####";

	/**
	 * String used for formatting.
	 */
	private String format;
	
	/**
	 * Default constructor. It uses the default format.
	 */
	public	DoubleTextFieldFormatter(){
		this(DEFAULT_FORMAT);
	}
	
	public	DoubleTextFieldFormatter(String format){
		this.format	= format;
	}
	
	public	void	setFormat(String format){
		this.format	= format;
	}

	public String valueToString(Object object) throws ParseException {
		if (object == null) {
			return NULL_AS_STRING;
		}
		try {
			// A new DecimalFormat is built on each call, so a pattern set by setFormat takes
			// effect on the next call; with "#.####", 1.5 gives "1.5" and 2.123456 gives "2.1235".
			DecimalFormat formatter = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
			return formatter.format(object);
		} catch (IllegalArgumentException iae) {
			ParseException e = createParseException(iae);
			throw e;
		}
	}

    public	Object	stringToValue(String text) throws ParseException {
    	try {
    		// NumberFormatException extends IllegalArgumentException, so text such as "abc" ends
    		// up in the same catch as the negative check.
    		Double d = Double.valueOf(text);
    		// Zero passes this check, and "-0.5" is rejected.
    		if (d < 0) {
    			throw new IllegalArgumentException("Negative value specified to a value field.");
    		}
    		return d;
		} catch (IllegalArgumentException iae) {
			ParseException e = createParseException(iae);
			throw e;
		}
    }
	
	private ParseException createParseException(IllegalArgumentException iae) {
        // The offset is always 0 because the failing position is unknown; the original exception
        // is kept as the cause.
        ParseException e = new ParseException(iae.getMessage(), 0);
        e.initCause(iae);
		return e;
	}
	
}
