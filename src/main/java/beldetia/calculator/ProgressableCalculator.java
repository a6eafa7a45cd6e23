package beldetia.calculator;

import beldetia.common.util.MProgressMonitor;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.license.LicenseHandler;
import beldetia.license.Licensable;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

/**
 * Base of the calculators that report their progress ("Progress" property changes, 0 to 1) and can
 * be cancelled. A calculation runs between {@link #startCalculation()} and
 * {@link #finishCalculation()}, after the licence check.
 */
public abstract class ProgressableCalculator<I, R> implements Calculator<I, R>, Licensable {

    /**
     * Passed to the LicenseHandler on every licence check; empty unless set.
     */
    protected String licenseEnvironment = "";

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    /**
     * These flags are volatile because cancel() and isRunning() can be called from threads other
     * than the one running the calculation.
     */
    private volatile boolean running = false;
    private volatile boolean cancelled = false;
    private volatile float progress = 0;

    /**
     * The licence product of the calculator.
     */
    public abstract String getProductName();

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * Refuses the calculation (LicenseException) if the calculator is not licensed.
     */
    protected void checkLicense() {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }

    protected void startCalculation() {
        // Reset before the run is marked running, so a cancel left over from an earlier run does
        // not stop this one.
        cancelled = false;
        running = true;
        // The old value is the last progress of the previous run, so listeners see a change back
        // to 0.
        sendProgress(0);
    }

    protected void finishCalculation() {
        // Fires no event; listeners learn of the end only through progress or "Cancelled".
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Asks the running calculation to stop.
     */
    public void cancel() {
        cancelled = true;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called by the calculation when it stops on a cancel request.
     */
    protected void cancelCalculation() {
        running = false;
        // Old and new values differ, so this event always fires.
        support.firePropertyChange("Cancelled", false, true);
    }

    protected void sendProgress(float value) {
        float old = progress;
        progress = value;
        // PropertyChangeSupport fires nothing when old and new are equal, so sending the same
        // value twice gives one event.
        support.firePropertyChange("Progress", Float.valueOf(old), Float.valueOf(value));
    }

    /**
     * Throws IllegalArgumentException, after logging it, if the input fails the checks.
     */
    protected void checkData(I data, String name, CalculatorLogger logger) {
        // An empty list means the input is accepted.
        List<CalculatorError> errors = check(data);
        if (!errors.isEmpty()) {
            IllegalArgumentException e = new IllegalArgumentException(getErrorMessage(errors));
            if (logger != null) {
                // Only Molecule inputs reach the log entry; any other input is logged with a null
                // molecule.
                logger.log(data instanceof Molecule ? (Molecule) data : null, name, e);
            }
            throw e;
        }
    }

    /**
     * The messages of the errors, one per line.
     */
    protected String getErrorMessage(List<CalculatorError> errors) {
        StringBuilder s = new StringBuilder();
        for (CalculatorError e : errors) {
            // Every message ends with a newline, including the last one.
            s.append(e.getMessage()).append('\n');
        }
        return s.toString();
    }

    /**
     * Hands the progress of a step (a clean, say) on to the calculator: the step's range is
     * mapped onto fromPercent..toPercent of the calculation, and the step is cancelled with it.
     */
    protected static class CalculatorMProgressMonitor implements MProgressMonitor {
        private final ProgressableCalculator<?, ?> calc;
        private final int fromPercent;
        private final int toPercent;
        /**
         * The step range stays 0..100 until initProgressMonitor sets it.
         */
        private int min = 0;
        private int max = 100;

        public CalculatorMProgressMonitor(ProgressableCalculator<?, ?> calc, int fromPercent, int toPercent) {
            this.calc = calc;
            this.fromPercent = fromPercent;
            this.toPercent = toPercent;
        }

        public void initProgressMonitor(String progressInfo, int minValue, int maxValue) {
            min = minValue;
            max = maxValue;
        }

        public boolean setProgressValue(int value) {
            // An empty or inverted range gives part 0, which avoids dividing by zero. Values
            // outside min..max are not clamped. Example: 20..60 percent, range 0..10, value 5:
            // part 0.5, progress (20 + 0.5 * 40) / 100 = 0.4.
            double part = max > min ? (double) (value - min) / (max - min) : 0;
            calc.sendProgress((float) ((fromPercent + part * (toPercent - fromPercent)) / 100));
            // Returning false tells the step to stop once the calculator is cancelled.
            return !calc.isCancelled();
        }

        public int getMaximum() {
            return max;
        }

        public void setMaximum(int maximum) {
            max = maximum;
        }

        public boolean isCanceled() {
            return calc.isCancelled();
        }

        public MProgressMonitor getChild() {
            return null;
        }

        public int getLevel() {
            return 0;
        }

        public boolean isDialogVisible() {
            return false;
        }

        public MProgressMonitor newInstance() {
            // The new monitor keeps the percent range but restarts with min 0 and max 100.
            return new CalculatorMProgressMonitor(calc, fromPercent, toPercent);
        }
    }
}
