package beldetia.marvin.sketch.swing.modules.periodic;

/**
 * Presentation model of the periodic system: the element buttons report to it.
 */
public interface PeriodicSystemPM {

    /** Called when the button of the element with this atomic number is pressed. */
    void atomActionPerformed(int atomNumber);
}
