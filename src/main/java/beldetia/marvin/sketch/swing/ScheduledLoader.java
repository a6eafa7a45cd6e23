/*
 * A daemon thread that, after sleeping, drains a Scheduler and runs the loader task for each
 * polled module name at most once per process, skipping names with no task. setScheduler must be
 * called before start, because run polls the scheduler without a null check. Tasks run one after
 * another on this thread.
 */
package beldetia.marvin.sketch.swing;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deferred module loader.
 * Waits for the given delay, then polls the scheduler and runs the
 * loader task of each module that has not been loaded yet.
 */
public class ScheduledLoader extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduledLoader.class.getName());
    /**
     * Passed to Thread.sleep, so the unit is milliseconds.
     */
    private static final long DEFAULT_DELAY = 5;
    private final long delay;
    private Scheduler scheduler = null;

    public ScheduledLoader() {
        this(DEFAULT_DELAY);
    }

    public ScheduledLoader(long delay) {
        this(delay, 5); // normal
    }

    public ScheduledLoader(long delay, int priority) {
        super("ScheduledLoader");
        this.delay = delay;
        setPriority(priority);
        setDaemon(true);
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }
    /**
     * Static, so every loader shares it. A name is recorded before its task runs, so a task that
     * throws is not retried when the name is polled again.
     */
    private static Vector<String> cachedModules = new Vector<String>();

    @Override
    public void run() {
        String modname;
        try {
            Thread.sleep(delay);
            modname = null;
        } catch (InterruptedException ignored) {
            return;
        }
        while ((modname = scheduler.pollFromHighest()) != null) {
            if (cachedModules.contains(modname)) { // module already loaded
                continue;
            }
            Runnable task = SketchModuleLoaderTask.getTask(modname);
            if (task == null) {
                continue;
            }
            cachedModules.add(modname);
            try {
                task.run();
                Thread.yield();
            } catch (Throwable t) {
                LOG.warn("Failed to run task: {} {}", task, t);
            }
            // Interrupt status is checked only between tasks, and the check clears it; an
            // interrupt during the initial sleep ends the thread before any polling.
            if (Thread.interrupted()) {
                return;
            }
        }
    }
}
