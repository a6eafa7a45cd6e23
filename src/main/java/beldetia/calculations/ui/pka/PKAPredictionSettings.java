/*
 * Typed access to the pKa prediction settings, which the PredictionSettings base class keeps as
 * string properties and which is given a per-user dot file and a bundled default resource. Each
 * getter returns a fixed default when its key is absent and otherwise parses the stored string;
 * each setter reads the old value, stores the new one as text and fires a property change named
 * after the key. A malformed stored value makes the matching getter throw NumberFormatException.
 */
package beldetia.calculations.ui.pka;

import beldetia.calculations.ui.PredictionSettings;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.io.File;

public class PKAPredictionSettings extends PredictionSettings {

    /**
     * Resolved once, when the class loads.
     */
    private static final File PROPERTY_FILE = DotfileUtil.getDotFile("/calculations/pka/pka.properties");

    /**
     * A classpath resource path, unlike PROPERTY_FILE, which is a file on disk.
     */
    private static final String DEFAULT_PROPERTY_PATH = "/beldetia/calculations/ui/pka/pka.properties";

    /**
     * Each key is both the property name in the store and the event name passed to
     * firePropertyChange; renaming one makes values stored under the old name invisible to these
     * getters.
     */
    public static final String PROPERTY_KEY_SELECTION_BACKGROUND = "selectionBackground";
    public static final String PROPERTY_KEY_SELECTION_FOREGROUND = "selectionForeground";
    public static final String PROPERTY_KEY_BACKGROUND = "background";
    public static final String PROPERTY_KEY_FOREGROUND = "foreground";
    public static final String PROPERTY_KEY_PH_MIN = "phMin";
    public static final String PROPERTY_KEY_PH_MAX = "phMax";
    public static final String PROPERTY_KEY_PH_STEP = "phStep";
    public static final String PROPERTY_KEY_ACIDIC_MAX = "acidicMax";
    public static final String PROPERTY_KEY_BASIC_MIN = "basicMin";
    public static final String PROPERTY_KEY_MAX_ION_COUNT = "ionCount";
    public static final String PROPERTY_KEY_DISTRIBUTION_GATE = "distributionGate";

    /* (non-Javadoc)
     * @see beldetia.calculations.ui.PredictionSettings#getPropertyFile()
     */
    @Override
    public File getPropertyFile() {
        return PROPERTY_FILE;
    }

    /* (non-Javadoc)
     * @see beldetia.calculations.ui.PredictionSettings#getDefaultPropertyFile()
     */
    @Override
    public String getDefaultPropertyFile() {
        return DEFAULT_PROPERTY_PATH;
    }

    /**
     * No stored value gives white; otherwise the string goes to Color.decode, so "#FF0000" or
     * "0xFF0000" yields red and a malformed string throws NumberFormatException.
     */
    public Color getSelectionBackground() {
        if (getProperties().getProperty(PROPERTY_KEY_SELECTION_BACKGROUND) == null) {
            return Color.white;
        }
        return Color.decode(getProperties().getProperty(PROPERTY_KEY_SELECTION_BACKGROUND));
    }

    public void setSelectionBackground(Color background) {
        final Color old = getSelectionBackground();
        getProperties().setProperty(PROPERTY_KEY_SELECTION_BACKGROUND, colorToString(background));
        // The old value is the previous decoded color, or the default when none was stored;
        // PropertyChangeSupport sends nothing when old and new are equal.
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_SELECTION_BACKGROUND, old, background);
    }

    public Color getSelectionForeground() {
        if (getProperties().getProperty(PROPERTY_KEY_SELECTION_FOREGROUND) == null) {
            return Color.black;
        }
        return Color.decode(getProperties().getProperty(PROPERTY_KEY_SELECTION_FOREGROUND));
    }

    public void setSelectionForeground(Color foreground) {
        final Color old = getSelectionForeground();
        getProperties().setProperty(PROPERTY_KEY_SELECTION_FOREGROUND, colorToString(foreground));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_SELECTION_FOREGROUND, old, foreground);
    }

    /**
     * Defaults differ per key: light gray here, black for both foregrounds and white for the
     * selection background.
     */
    public Color getBackground() {
        if (getProperties().getProperty(PROPERTY_KEY_BACKGROUND) == null) {
            return Color.lightGray;
        }
        return Color.decode(getProperties().getProperty(PROPERTY_KEY_BACKGROUND));
    }

    public void setBackground(Color background) {
        final Color old = getBackground();
        getProperties().setProperty(PROPERTY_KEY_BACKGROUND, colorToString(background));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_BACKGROUND, old, background);
    }

    public Color getForeground() {
        if (getProperties().getProperty(PROPERTY_KEY_FOREGROUND) == null) {
            return Color.black;
        }
        return Color.decode(getProperties().getProperty(PROPERTY_KEY_FOREGROUND));
    }

    public void setForeground(Color foreground) {
        final Color old = getForeground();
        getProperties().setProperty(PROPERTY_KEY_FOREGROUND, colorToString(foreground));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_FOREGROUND, old, foreground);
    }


    public int getMaxIons() {
        if (getProperties().getProperty(PROPERTY_KEY_MAX_ION_COUNT) == null) {
            return 6;
        }
        // Default 6; the text must be a plain integer, so a stored "6.0" makes parseInt throw.
        return Integer.parseInt(getProperties().getProperty(PROPERTY_KEY_MAX_ION_COUNT));
    }

    public void setMaxIons(int ions) {
        final int old = getMaxIons();
        getProperties().setProperty(PROPERTY_KEY_MAX_ION_COUNT, String.valueOf(ions));
        // The int overload fires only when the old and new counts differ.
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_MAX_ION_COUNT, old, ions);
    }

    public double getBasicpKaMin() {
        if (getProperties().getProperty(PROPERTY_KEY_BASIC_MIN) == null) {
            // Passed to the plugin as its basic pKa lower limit.
            return -10;
        }
        return Double.parseDouble(getProperties().getProperty(PROPERTY_KEY_BASIC_MIN));
    }

    public void setBasicpKaMin(double min) {
        final double old = getBasicpKaMin();
        getProperties().setProperty(PROPERTY_KEY_BASIC_MIN, String.valueOf(min));
        // The doubles are boxed to Double here, so setting an unchanged value fires no event.
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_BASIC_MIN, old, min);

    }

    public double getAcidicpKaMax() {
        if (getProperties().getProperty(PROPERTY_KEY_ACIDIC_MAX) == null) {
            // Passed to the plugin as its acidic pKa upper limit.
            return 20;
        }
        return Double.parseDouble(getProperties().getProperty(PROPERTY_KEY_ACIDIC_MAX));
    }

    public void setAcidicpKaMax(double max) {
        final double old = getAcidicpKaMax();
        getProperties().setProperty(PROPERTY_KEY_ACIDIC_MAX, String.valueOf(max));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ACIDIC_MAX, old, max);
    }

    public double getpHMin() {
        if (getProperties().getProperty(PROPERTY_KEY_PH_MIN) == null) {
            // Minimum and maximum pH are stored separately; nothing here keeps the minimum below
            // the maximum.
            return 0;
        }
        return Double.parseDouble(getProperties().getProperty(PROPERTY_KEY_PH_MIN));
    }

    public void setpHMin(double min) {
        final double old = getpHMin();
        getProperties().setProperty(PROPERTY_KEY_PH_MIN, String.valueOf(min));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_PH_MIN, old, min);
    }

    public double getpHMax() {
        if (getProperties().getProperty(PROPERTY_KEY_PH_MAX) == null) {
            return 14;
        }
        return Double.parseDouble(getProperties().getProperty(PROPERTY_KEY_PH_MAX));
    }

    public void setpHMax(double max) {
        final double old = getpHMax();
        getProperties().setProperty(PROPERTY_KEY_PH_MAX, String.valueOf(max));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_PH_MAX, old, max);
    }

    public double getpHStep() {
        if (getProperties().getProperty(PROPERTY_KEY_PH_STEP) == null) {
            // Stored through String.valueOf, so 0.1 is written as "0.1" and parses back to the
            // same double.
            return 0.1D;
        }
        return Double.parseDouble(getProperties().getProperty(PROPERTY_KEY_PH_STEP));
    }

    public void setpHStep(double step) {
        final double old = getpHStep();
        getProperties().setProperty(PROPERTY_KEY_PH_STEP, String.valueOf(step));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_PH_STEP, old, step);
    }

    public double getDistributionGate() {
        if (getProperties().getProperty(PROPERTY_KEY_DISTRIBUTION_GATE) == null) {
            // The settings view labels this value as a percentage, so the default reads as 3 %.
            return 3.0D;
        }
        return Double.parseDouble(getProperties().getProperty(PROPERTY_KEY_DISTRIBUTION_GATE));
    }

    public void setDistributionGate(double gate) {
        final double old = getDistributionGate();
        getProperties().setProperty(PROPERTY_KEY_DISTRIBUTION_GATE, String.valueOf(gate));
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_DISTRIBUTION_GATE, old, gate);
    }

}
