package beldetia.marvin.view;

import com.beldetia.common.annotations.PublicAPI;

import java.lang.reflect.InvocationTargetException;

/**
 * <code>TaskScheduler</code> allows to invoke a Runnable later (extracting it from the thread
 * that invokes it, to prevent blockings.
 */
@PublicAPI
public interface TaskScheduler {
    
    /**
     * Queues the runnable so the it will be executed in the TaskScheduler's own thread, depending on the priority of
     * the task to be invoked.
     * 
     * @param r Runnable to queue.
     * @param i the priority of the task.
     */
    public void invokeLater(Runnable r, int i);

    
    /**
     * Queues the runnable so it gets executed in the own thread.
     * The call will not return until the runnable is executed.
     * 
     * @param r Runnable to queue.
     * @throws InterruptedException
     * @throws InvocationTargetException
     * @see java.lang.reflect.InvocationTargetException
     * @see java.lang.InterruptedException
     */
    public void invokeAndWait(Runnable r) throws InterruptedException, InvocationTargetException;

    /**
     * Wait until all tasks have finished.
     * @throws InterruptedException
     */
    public void waitForAll() throws InterruptedException;

}
