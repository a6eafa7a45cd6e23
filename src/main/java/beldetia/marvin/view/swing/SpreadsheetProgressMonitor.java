/*
 * Drives a Swing progress bar and writes into its text a percentage, an estimated remaining time
 * and an estimated total time. initProgressMonitor resets the range and timing state and has to
 * run before a series of setProgressValue calls. Each update moves the bar and turns the value
 * into a scaled integer. The text is only rewritten when that integer changes. The number of
 * decimals adapts to the update rate: updates less than 100 ms apart for over 500 ms drop a
 * decimal, and a gap of more than a second adds one back. Cancellation is a shared flag read on
 * every update; without a bar, an update only reports that flag.
 */
package beldetia.marvin.view.swing;

import beldetia.common.util.MProgressMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

public class SpreadsheetProgressMonitor implements MProgressMonitor {
    /**
     * Returned negated by setProgressValue, so setting it through setCanceled makes the next
     * update return false.
     */
    protected boolean cancel = false;
    private JProgressBar progressBar;
    private int minimum = 0;
    private int maximum = 0;
    /**
     * Last scaled value the text was built from; set to -1 by init and on finish, so the first
     * value of a new run always counts as a change.
     */
    private int prevScaledProgress;
    private long initialTime;
    private long prevTime;
    /**
     * Time at which updates were first seen arriving too fast; a decimal is only dropped once fast
     * updates continue more than 500 ms past it.
     */
    private long firstTimeWithTooHighPrec;
    private boolean decreasePrec;
    /**
     * Always moved together with precision and kept at 10^(precision+2), so scaledProgress /
     * factor is the fraction done and the percent shows precision decimals; it stays between 10
     * and 10^9.
     */
    private long factor = 1000000000L;
    private int precision = 7;
    /**
     * False until the first setProgressValue after init; that first call only records a baseline
     * time and value.
     */
    private boolean started;
    /**
     * Until an update keeps the current precision, the timing logic runs even when the scaled
     * value has not changed.
     */
    private boolean foundFactor;

    public SpreadsheetProgressMonitor(JProgressBar pbar) {
        this.progressBar = pbar;
    }

    /**
     * The note argument is not used; the start time taken here is the base for every later time
     * estimate.
     */
    public void initProgressMonitor(String note, int min, int max) {
        this.prevScaledProgress = -1;
        this.minimum = min;
        this.maximum = max;
        if (this.progressBar != null) {
            this.progressBar.setStringPainted(true);
            this.progressBar.setMinimum(min);
            this.progressBar.setMaximum(max);
        }

        this.started = false;
        this.foundFactor = false;
        this.decreasePrec = false;
        this.initialTime = System.currentTimeMillis();
    }

    public boolean setProgressValue(int x) {
        // Reads the flag through isCanceled, so an overriding subclass decides cancellation here.
        this.cancel = this.isCanceled();
        if (this.progressBar == null) {
            return !this.cancel;
        } else {
            this.progressBar.setValue(x);
            if (!this.started) {
                this.progressBar.setString("");
            }

            // With min 0, max 200, x 50 and factor 10^9 this gives 250,000,000. An empty or
            // inverted range counts as complete.
            int scaledProgress = this.maximum > this.minimum ? (int)(this.factor * (long)(x - this.minimum) / (long)(this.maximum - this.minimum)) : (int)this.factor;
            String s;
            if (scaledProgress != this.prevScaledProgress || !this.foundFactor) {
                long time = System.currentTimeMillis();
                if (this.started) {
                    long dt = time - this.prevTime;
                    // Updates closer than 100 ms are too frequent for the current precision,
                    // unless it is already at its coarsest factor of 10.
                    if (dt < 100L && this.factor != 10L) {
                        // Fast updates lasted beyond the 500 ms window. One decimal is dropped and
                        // the stored value is rescaled to the new factor. The text is left alone
                        // in this call.
                        if (this.decreasePrec && time - this.firstTimeWithTooHighPrec > 500L) {
                            --this.precision;
                            this.factor /= 10L;
                            this.prevScaledProgress /= 10;
                            this.decreasePrec = false;
                        } else {
                            // The first fast update opens the 500 ms window; its value is recorded
                            // without repainting, so bursts of updates do not redraw the text.
                            if (!this.decreasePrec) {
                                this.decreasePrec = true;
                                this.firstTimeWithTooHighPrec = time;
                            }

                            this.prevScaledProgress = scaledProgress;
                            this.prevTime = time;
                        }
                    } else if (dt > 1000L && this.factor != 1000000000L) {
                        // A gap over a second adds one decimal. The current value is multiplied
                        // into the new scale: at factor 10^4, a scaled value of 2500 becomes 25000
                        // of 10^5, and the text shows 25.000%.
                        ++this.precision;
                        this.factor *= 10L;
                        this.prevScaledProgress /= 10;
                        scaledProgress *= 10;
                        double p = (double)scaledProgress / (double)this.factor;
                        s = this.message(p, this.precision, time);
                        this.progressBar.setString(s);
                        this.prevScaledProgress = scaledProgress;
                        this.prevTime = time;
                    } else {
                        // The rate fits the current precision: the precision is accepted and the
                        // text is shown.
                        this.foundFactor = true;
                        double p = (double)scaledProgress / (double)this.factor;
                        s = this.message(p, this.precision, time);
                        this.progressBar.setString(s);
                        this.prevScaledProgress = scaledProgress;
                        this.prevTime = time;
                    }
                } else {
                    this.started = true;
                    this.prevScaledProgress = scaledProgress;
                    this.prevTime = time;
                }
            }

            // Reaching the maximum or being canceled clears the bar and its text; the -1 makes a
            // later run start with a change.
            if (x == this.maximum || this.cancel) {
                this.progressBar.setValue(0);
                this.progressBar.setString("");
                this.prevScaledProgress = -1;
            }

            return !this.cancel;
        }
    }

    public int getMaximum() {
        return this.maximum;
    }

    /**
     * Only the upper bound changes; the next update scales against the old minimum and this
     * maximum.
     */
    public void setMaximum(int max) {
        this.maximum = max;
        if (this.progressBar != null) {
            this.progressBar.setMaximum(max);
        }

    }

    public void setCanceled(boolean v) {
        this.cancel = v;
    }

    public boolean isCanceled() {
        return this.cancel;
    }

    /**
     * No nested monitors or dialog: the child and a new instance are null, and the level is 0.
     */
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
        return null;
    }

    /**
     * The estimated total in seconds is elapsed ms / (1000 * progress). For 30,000 ms at 0.25 that
     * is 120 s, so the text reads "ETA: 02:00 (total ~ 02:00)" with 90 s in the first slot, i.e.
     * "ETA: 01:30  (total ~ 02:00)".
     */
    private String message(double progress, int prec, long time) {
        StringBuilder sb = new StringBuilder();
        sb.append(formatPercent(100.0 * progress, prec));
        int estimated = -1;
        long t = time - this.initialTime;
        if (progress != 0.0) {
            estimated = (int)Math.round((double)t / (1000.0 * progress));
        }

        // The estimate stays -1 at zero progress and rounds to 0 on very short runs; in both cases
        // no time is appended.
        if (estimated > 0) {
            if (progress != 1.0) {
                sb.append("  ETA: ");
                // Whether to show hours is decided from the total, so the remaining and total
                // times share one layout.
                boolean hours = estimated >= 3600;
                sb.append(this.formatTime(estimated - (int)(t / 1000L), hours));
                sb.append("  (total ~ ");
                sb.append(this.formatTime(estimated, hours));
                sb.append(')');
            } else {
                sb.append(' ');
                sb.append(this.formatTime(estimated, false));
            }
        }

        return sb.toString();
    }

    /**
     * Precision 2 builds the pattern "##0.00", so 37.126 prints as "37.13%". A precision of zero
     * or less prints whole percents. The separator follows the default locale, because no locale
     * is passed.
     */
    private static String formatPercent(double x, int prec) {
        StringBuilder sb = new StringBuilder("##0");
        if (prec > 0) {
            sb.append('.');
        }

        for(int i = 0; i < prec; ++i) {
            sb.append('0');
        }

        DecimalFormat df = new DecimalFormat(sb.toString());
        return df.format(x) + "%";
    }

    /**
     * t is in seconds: 125 gives "02:05" and 3725 gives "1:02:05". The hour form is used when
     * requested or when t is at least 3600.
     */
    public String formatTime(int t, boolean hours) {
        int m = t / 60;
        int s = t - 60 * m;
        int h = m / 60;
        if (!hours && t < 3600) {
            return MINFMT_LONG.format((long)m) + ":" + SECFMT.format((long)s);
        } else {
            return HOURFMT.format((long)h) + ":" + MINFMT.format((long)(m % 60)) + ":" + SECFMT.format((long)s);
        }
    }

    /**
     * The US locale is fixed, and seconds and minutes are padded to two digits. This initializer
     * precedes the static block textually, so SECFMT exists when the block configures it.
     */
    private static final NumberFormat SECFMT = NumberFormat.getIntegerInstance(Locale.US);
    private static final NumberFormat MINFMT;
    private static final NumberFormat HOURFMT;
    private static final NumberFormat MINFMT_LONG;

    static {
        SECFMT.setMinimumIntegerDigits(2);
        MINFMT = NumberFormat.getIntegerInstance(Locale.US);
        MINFMT.setMinimumIntegerDigits(2);
        HOURFMT = NumberFormat.getIntegerInstance(Locale.US);
        MINFMT_LONG = NumberFormat.getIntegerInstance(Locale.US);
        MINFMT_LONG.setMinimumIntegerDigits(2);
    }
}
