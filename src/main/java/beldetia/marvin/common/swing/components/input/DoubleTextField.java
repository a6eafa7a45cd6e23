package beldetia.marvin.common.swing.components.input;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JFormattedTextField;

/**
 * A double precision alphanumeric textfield with US decimal separator.
 *
 */
public class DoubleTextField extends JFormattedTextField {
    
    //SUPPRESS CHECKSTYLE MissingSerialVersion FOR NEXT 1 LINE
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the last valid number, kept when invalid text is set.
     */
    private double value = 0.0d;
    
    /**
     * Default constructor.
     */
    public DoubleTextField() {
        // Passing a DecimalFormatSymbols uses it as the field's initial value, not as a formatter.
        super(DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * Sets the textfield text and the stored double value.
     * @param t the new double value
     */
    public void setText(Double t) {
        // Unboxing a null Double throws NullPointerException here.
        value = t;
        super.setText(formatDoubleValue(t));
    }

    /**
     * Sets the text and the stored double value,
     * if the string not represents a valid double 
     * value, the previous double value is kept.
     * @param t the new value text
     */
    @Override
    public void setText(String t) {
        try {
            value = Double.valueOf(t);
        } catch (NumberFormatException e) {
            // do nothing
        }
        // Text is always rewritten with up to four decimals in US notation, so 1.23456 is shown as
        // 1.2346 while value keeps 1.23456.
        super.setText(formatDoubleValue(value));
    }
    
    private String formatDoubleValue(double val) {
        return (new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US))).format(val);
    }
    
    /**
     * Returns the double value represented by the text.
     * @return the double value 
     */
    public double getDoubleValue() {
        // The full-precision value is replaced by the shown text only when the text is not the
        // stored value rounded to four decimals, so rounding does not lose precision; text that is
        // not a number throws NumberFormatException.
        if (!formatDoubleValue(value).equals(getText())) {
            value = Double.valueOf(getText());
        }
        return value;
    }

}
