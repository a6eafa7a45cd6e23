package beldetia.marvin.sketch.swing;

import java.util.LinkedList;

/**
 * Scheduler with priority (higher/lower) possibility.
 * <p/>
 * Two priority queues:
 * <ol>
 * <li>Lower - default without priorities </li>
 * <li>Higher - with priorities</li>
 * </ol>
 * The higher priority queue can be created optionally at construction time.
 */
public class Scheduler {

    /**
     * Null when constructed without priority; putHigher then throws NullPointerException.
     */
    private final LinkedList<String> highqueue;
    private final LinkedList<String> lowqueue;

    /**
     * Creates a non-priority scheduler.
     */
    public Scheduler() {
        this(false);
    }

    /**
     * Creates a scheduler having a higher priority queue or not depending
     * on the parameter.
     *
     * @param priority if the priority is set the queue will have higher priority queue.
     */
    public Scheduler(boolean priority) {
        lowqueue = new LinkedList<String>();
        if (priority) {
            highqueue = new LinkedList<String>();
        } else {
            highqueue = null;
        }
    }

    public boolean isPriority() {
        return highqueue != null;
    }

    /**
     * Moves a name into the high queue, taking it out of the low queue; names already in the high
     * queue are not queued twice.
     */
    public synchronized void putHigher(String elem) {
        if (!highqueue.contains(elem)) {
            highqueue.add(elem);
            lowqueue.remove(elem);
        }
    }

    /**
     * Skips names already queued in either queue, so each name is pending at most once.
     */
    public synchronized void put(String elem) {
        if ((highqueue == null || !highqueue.contains(elem)) && !lowqueue.contains(elem)) {
            lowqueue.add(elem);
        }
    }

    /**
     * Drains the high queue first; returns null when both queues are empty.
     */
    public synchronized String pollFromHighest() {
        if (highqueue != null && !highqueue.isEmpty()) {
            return highqueue.poll();
        } else {
            return lowqueue.poll();
        }
    }
}
