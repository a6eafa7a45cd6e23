package beldetia.common.util;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Interface for controlling the progress of different background processes.
 * 
 */
@PublicAPI
public interface MProgressMonitor {

    /**
     * Initializes the object and starts the action.
     *
     * @param progressInfo short description of the progess.
     * @param minValue minimal value of the progress, usually zero.
     * @param maxValue maximal value of the progress.
     */
    public void initProgressMonitor(String progressInfo, int minValue, int maxValue);

    /**
     * Sets the actual progress value between minValue and maxValue.
     *
     * @param value the actual value of the progress.
     * @return true to continue the progress.
     */
    public boolean setProgressValue(int value);

    /**
     * Gets the maximal progress value.
     *
     * @return maximum value to reach.
     */
    public int getMaximum();

    /**
     * Sets the maximum value the progress have to reach.
     * @param maximum maximum value.
     */
    public void setMaximum(int maximum);

    /**
     * Signals to the monitor that the user want to stop the progress.
     *
     * @return true if the progress is stopped.
     */
    public boolean isCanceled();

    /**
     * Support of monitor pipelines,
     * returning a straightforward descendant if there is.
     *
     * @return the first child instance from the chain or <code>null</code> if work is not linked.
     */
    public MProgressMonitor getChild();

    /**
     * Handling identifers common for linked monitor instances,
     * allowing designation and implementation of dialog backgrounds,
     * except updating contents in them.
     *
     * @return usually an integer value between 0...n,
     *         indicating that it is the n-th element within the hierarchy (by indexing).
     */
    public int getLevel();

    /**
     * @return true, if the source will show a dialog.
     */
    public boolean isDialogVisible();

    /**
     * Clones the object.
     *
     * @return a new instance with the same configuration but without any progress value and state.
     */
    public MProgressMonitor newInstance();

}
