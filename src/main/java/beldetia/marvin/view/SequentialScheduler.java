/*
 * Runs queued Runnable tasks one at a time on a single worker thread, ordered by ascending
 * priority value. Callers add tasks under the shared lock; the first add creates a TreeSet and
 * starts a worker. The worker takes the lowest-ordered task through next() until the set is empty,
 * then clears both the thread and the set, so the next add starts fresh. The lock object also
 * carries wait/notify signals: the worker notifies once on start and after each task, and waitFor
 * polls on it to block invokeAndWait and waitForAll callers until their work is done.
 */
package beldetia.marvin.view;

import beldetia.license.LicenseThread;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SequentialScheduler implements TaskScheduler {
    /**
     * Worker thread, null while no worker runs; it is set under the lock and reset by the worker
     * itself when it finds the queue empty.
     */
    private Thread taskThread = null;
    /**
     * Pending tasks sorted by compareTo, null until the first add and again after the worker
     * drains it. A task is removed before it runs, so a running task is no longer in the set.
     */
    private SortedSet<CmpRunnable> tasks = null;
    /**
     * Guards tasks and taskThread and is the monitor for every wait and notify in this class.
     */
    private Object lock = new Object();
    private boolean debug = false;

    
    /**
     * Wraps a task with its priority and description, keeps anything it throws and marks itself
     * stopped when finished, so waiters can tell a completed task from one that was only taken off
     * the queue.
     */
    private class CmpRunnable implements Runnable, Comparable<Object> {
        private Runnable runnable;
        private int priority;
        private String description;
        private boolean stopped;
        private Throwable throwable;

        public CmpRunnable(final Runnable r, final int p, final String desc) {
            this.runnable = r;
            this.priority = p;
            this.description = desc;
            this.stopped = false;
            this.throwable = null;
        }

        
        public void run() {
            // Any Throwable, errors included, is caught and kept, so the worker thread goes on and
            // invokeAndWait can rethrow it wrapped.
            try {
                this.runnable.run();
            } catch (Throwable t) {
                this.throwable = t;
            }
            // stopped is set under the lock, and the notify wakes a thread blocked in waitFor.
            synchronized (lock) {
                stopped = true;
                lock.notify();
            }
        }

        /**
         * Orders by priority, lower value first; equal priorities are split by hashCode, so two
         * distinct tasks never compare equal and the TreeSet keeps both. For example, with
         * priorities 5 and 2 the task with 2 sorts first and runs first.
         */
        public int compareTo(final Object o) {
            CmpRunnable c = (CmpRunnable) o;
            if (c == this) {
                return 0;
            }
            if (this.priority < c.priority) {
                return -1;
            }
            if (this.priority > c.priority) {
                return 1;
            }
            if (this.hashCode() < c.hashCode()) {
                return -1;
            }
            return 1;
        }

        
        /**
         * Returns the runnable object
         * 
         * @return Runnable
         */
        public Runnable getRunnable() {
            return runnable;
        }

        
        /**
         * Gives for example task@1a2b[MAX,desc] when the priority is Integer.MAX_VALUE, or
         * task@1a2b[3] when the description is null or empty.
         */
        public String toString() {
            int h = this.runnable.hashCode();
            StringBuilder sb = new StringBuilder("task@");
            sb.append(Integer.toHexString(h));
            sb.append("[");
            if (this.priority == Integer.MAX_VALUE) {
                sb.append("MAX");
            } else {
                sb.append(this.priority);
            }
            if (this.description != null && this.description.length() != 0) {
                sb.append(",");
                sb.append(this.description);
            }
            sb.append(']');
            return sb.toString();
        }
    }

    
    /**
     * returns the number of tasks enqueued.
     * 
     * @return int
     */
    public int getTaskCount() {
        // The field is read once into a local, so the null check and size() use the same set even
        // if the worker resets the field in between.
        Set<CmpRunnable> set = tasks;
        return (set != null) ? set.size() : 0;
    }

    
    /**
     * returns true if the current thread is the task thread. To check if we are in paint dispatching
     * thread use <code>SwingUtilities.isEventDispatchThread() </code>
     * 
     * @return boolean
     */
    public boolean isTaskThread() {
        synchronized (lock) {
            Thread t = Thread.currentThread();
            return (t == this.taskThread);
        }
    }

    
    /**
     * Uses the fixed description "user task".
     */
    public void invokeLater(final Runnable r, final int i) {
        invokeLater(r, i, "user task");
    }

    /**
     * Queues the runnable so that is executes in the task thread.
     * 
     * @param r Runnable to queue.
     * @param i the priority of the task. Tasks with lower priority values get executed sooner.
     * @param desc the description of the task.
     */
    public void invokeLater(final Runnable r, final int i, final String desc) {
        // A runnable already in the queue (same reference) is not added again; the call is dropped
        // and the first priority stays.
        synchronized (lock) {
            if (this.tasks == null) {
                this.tasks = new TreeSet<CmpRunnable>();
            }
            if (isEnqueued(r)) {
                return;
            }
            this.tasks.add(new CmpRunnable(r, i, desc));
            // Called with the lock held; it starts a worker only if none is running.
            recreateTaskThreadIfNeeded();
        }
    }

    
    public void invokeAndWait(final Runnable r) throws InterruptedException, InvocationTargetException {
        CmpRunnable task;
        // On the worker thread nothing else could run the task, so it runs here directly.
        if (isTaskThread()) {
            task = new CmpRunnable(r, 0, "urgent");
            task.run();
            if (task.throwable != null) {
                throw new InvocationTargetException(task.throwable);
            }
            return;
        }
        synchronized (lock) {
            if (this.tasks == null) {
                this.tasks = new TreeSet<CmpRunnable>();
            }
            // If the same runnable is already queued, the method returns at once without waiting
            // for it to run.
            if (isEnqueued(r)) {
                return;
            }
            // Priority 0 puts this task ahead of tasks with positive priority and behind negative
            // ones.
            task = new CmpRunnable(r, 0, "urgent");
            this.tasks.add(task);
            recreateTaskThreadIfNeeded();
            // waitFor releases the lock while it waits, so the worker can take tasks; it returns
            // once this task has left the set and is stopped.
            waitFor(task);
        }
        // Checked after leaving the lock; the throwable was stored by CmpRunnable.run.
        if (task.throwable != null) {
            throw new InvocationTargetException(task.throwable);
        }
    }

    
    /**
     * Must be called with the lock held. After start() it waits on the lock, which releases it so
     * the new thread can enter and notify, and the caller goes on only once the worker runs.
     */
    private void recreateTaskThreadIfNeeded() {
        if (taskThread != null) {
            return;
        }
        this.taskThread = new LicenseThread(){
            public void run() {
                if (debug) {
                    System.err.println(SequentialScheduler.this.toString() + ": taskThread.run");
                }
                
                // Wakes the creating thread blocked in lock.wait() below.
                synchronized (lock) {
                    lock.notify();
                }
                boolean again;
                do {
                    again = false;
                    String msg = SequentialScheduler.this.toString();
                    CmpRunnable r;
                    // next() removes each task under the lock, but the task itself runs outside
                    // the lock, so callers can add tasks while it runs.
                    while ((r = next()) != null) {
                        if (debug) {
                            System.err.println(msg + ": " + r.toString());
                        }
                        r.run();
                        if (debug) {
                            System.err.println(msg + ": ...end task@" + Integer.toHexString(r.runnable.hashCode()));
                        }
                        
                        // one task has finished:
                        synchronized (lock) {
                            lock.notify();
                        }
                        msg = SequentialScheduler.this.toString();
                    }
                    if (debug) {
                        System.err.println(SequentialScheduler.this.toString() + ": no more tasks");
                    }
                    // Checked again under the lock: a task added after next() returned null is
                    // picked up by looping again; otherwise the thread and set are cleared
                    // together, so the next invokeLater starts a new worker.
                    synchronized (lock) {
                        if (getTaskCount() != 0) {
                            again = true;
                        } else {
                            taskThread = null;
                            tasks = null;
                        }
                    }
                } while (again);
                if (debug) {
                    System.err.println(SequentialScheduler.this.toString() + ": taskThread.run ended");
                }
            }
        };
        this.taskThread.start();
        // wait until the task thread has started
        try {
            // An interrupt here is printed and not passed on.
            lock.wait();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    
    /**
     * Returns the lock object to concurrentize the access to the tasks.
     * 
     * @return Object
     */
    public Object getLock() {
        return lock;
    }

    
    public void setDebug(final boolean v) {
        this.debug = v;
    }

    
    /**
     * Passing null waits until the worker has cleared the task set, that is, until the queue has
     * drained and the worker is exiting.
     */
    public void waitForAll() throws InterruptedException {
        synchronized (lock) {
            waitFor(null);
        }
    }

    
    /**
     * Caller must hold the lock. Loops while a task set exists and, for a given task, while it is
     * still queued or not yet stopped. Each wait lasts at most 250 ms; if the condition still
     * holds afterwards it calls notify, passing the signal on to another thread waiting on the
     * lock.
     */
    private void waitFor(final CmpRunnable task) throws InterruptedException {
        while (tasks != null && (task == null ||
                tasks.contains(task) || !task.stopped)) {
            lock.wait(250);
            if (tasks != null && (task == null ||
                    tasks.contains(task) || !task.stopped)) {
                lock.notify();
            }
        }
    }

    /**
     * Returns true if the specified Runnable is enqueued and has not been started yet.
     * 
     * @param r Runnable
     * @return true if the runnable is in the queue and hasn't been started yet.
     */
    public boolean isEnqueued(final Runnable r) {
        Set<CmpRunnable> set = tasks;
        if (set == null) {
            return false;
        }
        synchronized (lock) {
            Iterator<CmpRunnable> it = set.iterator();
            while (it.hasNext()) {
                CmpRunnable t = it.next();
                // Matches by reference identity, not by equals.
                if (t.getRunnable() == r) {
                    return true;
                }
            }
        }
        return false;
    }

    
    /**
     * Removes and returns the lowest-ordered task, or null when none is left; only the worker
     * calls it, while tasks is non-null.
     */
    private CmpRunnable next() {
        synchronized (lock) {
            if (this.tasks.size() != 0) {
                CmpRunnable r = this.tasks.first();
                this.tasks.remove(r);
                return r;
            }
            return null;
        }
    }

    
    /**
     * Produces for example SequentialScheduler@1a2b[3], where 3 is the current task count.
     */
    public String toString() {
        int h = this.hashCode();
        StringBuilder sb = new StringBuilder("SequentialScheduler@");
        sb.append(Integer.toHexString(h));
        sb.append("[");
        sb.append(getTaskCount());
        sb.append("]");
        return sb.toString();
    }
}
