package beldetia.calculations.training;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Template class for all long running tasks that return an object 
 * of the specified type.
 *
 * @param <CT> the type of the result.
 */
public abstract class FutureCalculation<CT> {
    /**
     * The name of the property Progress for property change listener.
     */
    public static final String PROGRESS = "Progress";

    /**
     * Monitors the progress of tasks that doesn't provide property 
     * change handling. Generates change events at Progress property if 
     * the calculation gives a new progress ratio by querying the 
     * external task in every 0.5 second. 
     */
    protected class ProgressMonitor implements Runnable {
        /**
         * Polls the task every 500 ms until the future is done. It fires a Progress event only
         * when the value changes, then a final event of 1 unless the future was cancelled.
         */
        private final PropertyChangeSupport propertyChangeSupport;
        private final LongRunningTask <CT>task;
        private final Future <CT> future;
        /**
         * -1 means no progress has been reported yet, so the first real value always differs from
         * it and fires an event.
         */
        private float lastProgress = -1;
        
        /**
         * Creates a new monitor for the given task.
         * 
         * @param propertyChangeSupport preferred property change support for 
         * the property change event
         * @param task the tracked task that provide the returned value
         * @param future the future result of the task that provides an isDone() 
         * method.
         */
        public ProgressMonitor( 
                PropertyChangeSupport propertyChangeSupport,
                LongRunningTask <CT>task, 
                Future <CT> future) {
            this.propertyChangeSupport = propertyChangeSupport;
            this.task = task;
            this.future = future;
        }
        
        @Override
        public void run() {
            try {
                // Without Progress listeners the monitor returns at once and does not poll.
                if (propertyChangeSupport != null && 
                        propertyChangeSupport.hasListeners(PROGRESS)) {
                    float progress = lastProgress;
                    // The loop ends only when the future completes, fails or is cancelled, or when
                    // the thread is interrupted during sleep.
                    while (!future.isDone()) {
                        progress = task.getProgress();
                        if (progress != lastProgress) {
                            propertyChangeSupport.firePropertyChange(
                                    PROGRESS, 
                                    lastProgress,
                                    progress);
                            lastProgress = progress;
                        }
                        Thread.sleep(500);
                    }
                    // A cancelled future ends without the final 1 event, so listeners do not see a
                    // cancelled run reported as complete.
                    if (!isCancelled()) {
                        propertyChangeSupport.firePropertyChange(
                                PROGRESS, 
                                lastProgress, 
                                1f);
                    }
                }
            } catch (InterruptedException e) {
                // Interrupted externally.
            }
        }
    }
    
    /**
     * Object for handling property change events.
     */
    protected final PropertyChangeSupport propertyChangeSupport = 
        new PropertyChangeSupport(this);

    /**
     * The defered result returned by the long running task.
     */
    protected FutureTask<CT> result = null;

    /**
     * The long running task.
     */
    protected LongRunningTask<CT> longRunningTask = null;
    
    /**
     * Starts the task without waiting for the result and start the monitor
     * task if necessary.
     */
    protected void start() {
        // Any earlier future is cancelled and replaced before the new thread starts.
        initializeFuture();
        Thread futureResultTask = new Thread(result);
        futureResultTask.start();
        // The monitor thread is started only if some listener is registered, of any property.
        if (propertyChangeSupport.getPropertyChangeListeners().length > 0) {
            Thread progressMonitorTask = new Thread(new ProgressMonitor(
                    propertyChangeSupport, longRunningTask, result));
            progressMonitorTask.start();
        }
    }

    /**
     * Waits for the result after the task has been started or returns 
     * the result if already calculated.
     * 
     * @return the returned result of the long running task.
     */
    protected CT getAndWait() {
        // Stays null if get() throws, so an interrupted, cancelled or failed task returns null
        // rather than an exception.
        CT result = null;
        // Starts the task only when no future exists. Setting result to null elsewhere forces a
        // fresh run on the next call.
        if (this.result == null) {
            start();
        }
        try {
           result = this.result.get();
        } catch (Exception e) {
                // Either the task got interrupted or this class has bug. 
        }
        return result;
    }

    /**
     * Initializes the future task object which represents the result.  
     */
    protected void initializeFuture() {
        // Cancels a still-running previous task, with interruption, so two runs do not share
        // longRunningTask.
        if (result != null) {
            cancel();
            result = null;
        }
        result = new FutureTask<CT>(longRunningTask);
    }

    /**
     * Returns whether or not the calculation is finished.
     * 
     * @return true if the calculation is completed or cancelled 
     * otherwise false.
     */
    public boolean isDone() {
        if (result != null) {
            return result.isDone();
        }
        return false;
    }

    /**
     * Returns whether or not the calculation has been canceled.
     * 
     * @return true if the calculation has cancelled otherwise false.
     */
    public boolean isCancelled() {
        if (result != null) {
            return result.isCancelled();
        }
        return false;
    }

    /** 
     * Reports progress within interval [0, 1] or < 0 if progress is unknown.
     * @return the ratio of the completed work with respect to the 
     * whole work, or -1 if it is isn't known or the task is done.
     */
    public float getProgress() {
        // Before start, or once the future is done, this returns -1 instead of the task's own
        // progress.
        if (result != null && !result.isDone()) {
                return longRunningTask.getProgress();
        }
        return -1;
    }

    /**
     * Cancels the task.
     */
    public void cancel() {
        if (result != null) {
            // true interrupts the worker thread if the task is running.
            result.cancel(true);
        }
    }
    
    /**
     * Adds a listener to the list that is notified each time a change to the
     * progress ratio occurs. The listener receives <i>Progress</i> property 
     * types.
     *
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Adds a PropertyChangeListener for a specific property. The listener will
     * be invoked only when a call on firePropertyChange names that specific
     * property.
     *
     * @param propertyName The name of the property to listen on
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Returns an array containing all the listeners added to the
     * PropertyChangeSupport object.
     *
     * @return All of the PropertyChangeListeners added or an empty array if
     *         no listeners have been added
     */
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return propertyChangeSupport.getPropertyChangeListeners();
    }

    /**
     * Returns an array of all the listeners which have been associated with
     * the named property.
     *
     * @param propertyName The name of the property being listened to
     *
     * @return All of the PropertyChangeListeners associated with the named
     *         property. If no such listeners have been added, or if property is
     *         null, an empty array is returned
     */
    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        return propertyChangeSupport.getPropertyChangeListeners(propertyName);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     *
     * @param listener The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener for a specific property.
     *
     * @param propertyName The name of the property listened on
     * @param listener The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(String propertyName,
                                             PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(
                propertyName, listener);
    }

}
