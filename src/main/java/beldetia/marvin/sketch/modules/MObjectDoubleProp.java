/*
 * Holds one floating-point editor setting together with its action-command string and editor
 * command number. A null value stands for the default; setDefault and a setValue that stores a new
 * number both mark the property as set. setValue parses the text, checks it against the allowed
 * range and stores it only when it differs from the current value by at least epsilon.
 */
package beldetia.marvin.sketch.modules;

public class MObjectDoubleProp {

    final public static int REAL = 0;
    
    private final static int NONNEGATIVE = 1;
    
    final public static int POSITIVE = 2;
    
    // String used in action-command
    private final String actionCommand;
    
    // Command for the molecule editor
    private final int meditCommand;
    
    private Double value;
    
    private final double defaultValue;
    private final double defaultValueToSet;
    
    // 0:real, 1:nonneg, 2:positive
    private final int allowedValues;
    
    private boolean valueSet;
   
    /**
     * Smallest difference from the current value that setValue counts as a change.
     */
    private final double epsilon;

    public MObjectDoubleProp(String cmd, int medcmd, Double v,
            double defv, double defv2set, int allowed, double epsilon) {
        actionCommand = cmd;
        meditCommand = medcmd;
        value = v;
        defaultValue = defv;
        defaultValueToSet = defv2set;
        allowedValues = allowed;
        valueSet = false;
        this.epsilon = epsilon;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public int getMolEditorCommand() {
        return meditCommand;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public Double getValue() {
        return value;
    }

    public boolean isSet() {
        return valueSet;
    }
    
    public double getDefaultValueToSet() {
        return defaultValueToSet;
    }
    
    // Set value to default
    public void setDefault() {
        // The property is marked as set even though value becomes null, so isSet is true and
        // getValue returns null afterwards.
        value = null;
        valueSet = true;
    }
    
    // Set new value
    public void setValue(String s) throws IllegalArgumentException {
        double v;
        try {
            // "NaN" parses, and every comparison with it is false, so it passes the sign checks
            // and is never stored.
            v = Double.valueOf(s);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("\"" + s
                    + "\" is not a real number");
        }
        if (allowedValues == NONNEGATIVE && (v < 0)) {
            throw new IllegalArgumentException("\"" + s
                    + "\" is not a nonnegative number");
        }
        if (allowedValues == POSITIVE && (v <= 0)) {
            throw new IllegalArgumentException("\"" + s
                    + "\" is not a positive number");
        }
        // Store v only if it differs from the current value
        // (a null value stands for the default)
        if ((value == null && Math.abs(v - defaultValue) >= epsilon)
                || (value != null && Math.abs(value - v) >= epsilon)) {
            valueSet = true;
            value = new Double(v);
        }
    }
}
